/*
 * Persisted association between a Read Data and a Mux, indexed in two project maps: one from
 * ReadData to its tuples and one from Mux to its tuples. While the record is active, the setters
 * keep those maps in step by unregistering under the old value, assigning, then registering under
 * the new value. Removing the tuple also removes every ReadDataMuxAmpliconTuple filed under the
 * same (ReadData, Mux) pair.
 */
package com.melsato.amplicons.project;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing an association between a ReadData and a Mux.
 */
@Persists("RD_Mux")
public class ReadDataMuxTuple extends ProjectDataRecord {
    private static final Log log = LogFactory.getLog(ReadDataMuxTuple.class);

    @Persists
    private ReadData readData;
    
    @Persists
    private Mux mux;
    
    public ReadDataMuxTuple(AmpliconProject ps) {
        this(ps, null);
    }
    
    public ReadDataMuxTuple(AmpliconProject ps, String recId) {
        super(ps, recId);
    }
    
    public final void setAssociation(final ReadData readData, final Mux mux) {
        setReadData(readData);
        setMux(mux);
    }
    
    public final ReadData getReadData() {
        return readData;
    }

    public final void setReadData(final ReadData readData) {
        boolean doAddEffect = false;
        
        // Old and new values are compared by reference. On an inactive record, or when the same
        // object is passed again, only the field changes and the indexes are left alone.
        if (isActiveRecord() && this.readData != readData) {
            doRemoveEffectReadData();
            doAddEffect = true;
        }
        
        // Assigning between the remove and add steps is what moves the tuple: the remove uses the
        // old ReadData and the add uses the new one. Passing null unregisters the tuple and skips
        // re-adding, because doAddEffectReadData ignores a null value.
        this.readData = readData;
        
        if(doAddEffect) {
            doAddEffectReadData();
        }
    }

    public final Mux getMux() {
        return mux;
    }

    /**
     * Same remove, assign, add sequence as setReadData, applied to the Mux index only.
     */
    public final void setMux(final Mux mux) {
        boolean doAddEffect = false;
        
        if (isActiveRecord() && this.mux != mux) {
            doRemoveEffectMux();
            doAddEffect = true;
        }
        
        this.mux = mux;
        
        if(doAddEffect) {
            doAddEffectMux();
        }
    }
    
    /*
     * Registers this tuple in the project's Mux index, if a Mux is set.
     */
    public final void doAddEffectMux() {
        Mux m = getMux();
        
        if (m != null) {
            getAmpliconProject().getMuxToReadDataMuxTuple().add(m, this);
        }
    }

    public final void doAddEffectReadData() {
        ReadData rd = getReadData();
        
        if (rd != null) {
            getAmpliconProject().getReadDataToReadDataMuxTuple().add(rd, this);
        }
    }
    
    @Override
    public final void doAddEffect() {
        doAddEffectReadData();
        doAddEffectMux();
    }
    
    /*
     * Removes this tuple from the project's ReadData index, if a ReadData is set.
     */
    public final void doRemoveEffectReadData() {
        ReadData rd = getReadData();
        if (rd != null) {
            getAmpliconProject().getReadDataToReadDataMuxTuple().remove(rd, this);
        }
    }

    /*
     * Removes this tuple from the project's Mux index, if a Mux is set.
     */
    public final void doRemoveEffectMux() {
        Mux m = getMux();
        if (m != null) {
            getAmpliconProject().getMuxToReadDataMuxTuple().remove(m, this);
        }
    }
    
    /*
     * Removes the ReadDataMuxAmpliconTuples belonging to this (ReadData,Mux) pair.
     */
    public final void doRemoveEffectReadDataMuxAmplicon() {
        final AmpliconProject ap = getAmpliconProject();
        final ReadData rd = getReadData();
        
        final Mux m = getMux();
        
        // The amplicon tuples are keyed by both values, so nothing is removed unless the ReadData
        // and the Mux are both set.
        if (rd != null && m != null) {
            final Set<ReadDataMuxAmpliconTuple> rdmaT = ap.getReadDataMuxToReadDataMuxAmpliconTuple().getReadDataMuxAmpliconTuples(rd, m);
            ap.remove(rdmaT);
        }
    }
    
    
    @Override
    public final void doRemoveEffect() {
        // The fields are not cleared by these calls, so the last step can still look up the
        // amplicon tuples under the same (ReadData, Mux) pair.
        doRemoveEffectReadData();
        doRemoveEffectMux();
        doRemoveEffectReadDataMuxAmplicon();
    }
}
