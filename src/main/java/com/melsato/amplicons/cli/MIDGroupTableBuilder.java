/*
 * Lays out MID groups as a two-column table, Name then Annotation, with each row filled from the
 * record's getName and getAnnotation in that order.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.MIDGroup;

public final class MIDGroupTableBuilder extends AbstractTableBuilder<MIDGroup>
{
    public MIDGroupTableBuilder(final CliUtils cliUtils)
    {
        super(cliUtils);
    }

    public String[] getHeader()
    {
        return new String[] { "Name", "Annotation" };
    }

    public String[] getRow(final MIDGroup record)
    {
        return new String[] { record.getName(), record.getAnnotation() };
    }
}
