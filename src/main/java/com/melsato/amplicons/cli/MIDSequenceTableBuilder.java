/*
 * Turns MID sequence records into table rows of name, annotation, sequence and MID group, with the
 * group rendered as text through CliUtils.getCanonical.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.MIDSequence;

public final class MIDSequenceTableBuilder extends AbstractTableBuilder<MIDSequence> {
    public MIDSequenceTableBuilder(final CliUtils cliUtils) {
        super(cliUtils);        
    }

    @Override
    public final String[] getHeader() {
        return(new String[]{"Name", "Annotation", "Sequence", "MidGroup"});
    }

    @Override
    public final String[] getRow(final MIDSequence record) {
        // The column order must match getHeader; annotation and sequence are passed through as
        // stored.
        return(new String[]{record.getName(), 
                            record.getAnnotation(), 
                            record.getSequence(),
                            _cliUtils.getCanonical(record.getMIDGroup())});
    }
}
