/*
 * Persisted record tying one Read Data, one Mux and one Amplicon together. When the project adds
 * or removes this record, its effects register or unregister it in the project's index keyed by
 * the (ReadData, Mux) pair. The setters only assign fields and never touch that index.
 */
package com.melsato.amplicons.project;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("RD_Mux_Amp")
public class ReadDataMuxAmpliconTuple extends ProjectDataRecord  
{
    private static final Log log = LogFactory.getLog(ReadDataMuxAmpliconTuple.class);

    @Persists
    private Amplicon amplicon;
    
    @Persists
    private ReadData readData;
    
    @Persists
    private Mux mux;
    
    public ReadDataMuxAmpliconTuple(final AmpliconProject ps) {
        this(ps, null);
    }
    
    public ReadDataMuxAmpliconTuple(final AmpliconProject ps, final String recId) {
        super(ps, recId);
    }
    
    public final Amplicon getAmplicon() {
        return amplicon;
    }

    public final void setAmplicon(final Amplicon amplicon) {
        this.amplicon = amplicon;
    }

    public final ReadData getReadData() {
        return readData;
    }

    public final void setReadData(final ReadData readData) {
        this.readData = readData;
    }

    public final Mux getMux() {
        return mux;
    }

    public final void setMux(final Mux mux) {
        this.mux = mux;
    }

    /**
     * Files this tuple under its current ReadData and Mux, so both should be set before the record
     * is added to the project.
     */
    @Override
    public final void doAddEffect() {
        final AmpliconProject ap = getAmpliconProject();
        ap.getReadDataMuxToReadDataMuxAmpliconTuple().add(getReadData(), getMux(), this);
    }

    /**
     * Removes the entry under the current ReadData and Mux; changing either field after the add
     * effect would make this look under a different key than the one used when adding.
     */
    @Override
    public final void doRemoveEffect() {
        final AmpliconProject ap = getAmpliconProject();
        ap.getReadDataMuxToReadDataMuxAmpliconTuple().remove(getReadData(), getMux(), this);
    }
}
