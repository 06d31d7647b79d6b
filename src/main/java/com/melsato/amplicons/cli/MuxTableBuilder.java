/*
 * Builds table rows for Mux records, rendering chemistry and encoding through
 * CliUtils.getCanonical. The Chemistry column appears only when
 * AmpliconProject.allowAdaptorChemistry() is true. getHeader and getRow each test that flag
 * separately, so it must give the same answer for both calls or rows and header widths will
 * differ.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Mux;

public final class MuxTableBuilder extends AbstractTableBuilder<Mux> {
    public MuxTableBuilder(final CliUtils cliUtils) {
        super(cliUtils);        
    }

    @Override
    public final String[] getHeader() {
        if (AmpliconProject.allowAdaptorChemistry() == true) {
            // Four columns here against three in the else branch; getRow must follow the same
            // split.
            return(new String[]{"Name", "Annotation", "Chemistry", "Encoding"});
        } else {
            return(new String[]{"Name", "Annotation", "Encoding"});            
        }
    }

    @Override
    public final String[] getRow(final Mux record) {
        if (AmpliconProject.allowAdaptorChemistry() == true) {
            // Chemistry comes before encoding, matching the header order.
            return(new String[]{record.getName(), 
                                record.getAnnotation(), 
                                _cliUtils.getCanonical(record.getMuxDesignChemistry()), 
                                _cliUtils.getCanonical(record.getMuxDesignEncoding())});
        } else {
            return(new String[]{record.getName(), 
                                record.getAnnotation(), 
                                _cliUtils.getCanonical(record.getMuxDesignEncoding())});
        }
    }
}
