/*
 * Applies command-line options to an MIDGroup record, and the only option it handles is
 * -annotation. buildArgSpec registers that option with its predicate. applyOptions builds a
 * closure that sets the record's annotation and passes it to onNullableOption. That call decides
 * whether the closure runs and with what value.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractRecordOptionsApplier;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.MIDGroup;

import java.util.Map;

public class MIDGroupOptionsApplier extends AbstractRecordOptionsApplier<MIDGroup>
{
    private static final String OPT_ANNOTATION = "-annotation";

    public MIDGroupOptionsApplier(final CliUtils cliUtils, final Context context)
    {
        super(cliUtils, context);
    }

    @Override
    public void buildArgSpec(final ArgSpecBuilder builder)
    {
        // Registers -annotation with the shared annotation predicate and accepts any value.
        builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);
    }

    @Override
    public void applyOptions(final Map<String, String> options, final MIDGroup record, final CliFeedback feedback)
    {
        final Closure<String> setAnnotation = new Closure<String>()
        {
            @Override
            public void execute(final String s)
            {
                record.setAnnotation(s);
            }
        };
        // The closure captures the record, so any annotation set through it changes the record
        // passed in rather than a copy.
        _cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);
    }
}
