/*
 * Lists every record the resolver returns as CSV rows, for a command that takes no positional
 * arguments. execute rejects any argument, then hands a closure to withCsvWriter, which supplies
 * the writer built from the options and feedback. list sorts a copy of the records with the
 * project's record comparator and primes the table builder with them. It then writes one header
 * row followed by one row per record, in sorted order. When there are no records nothing is
 * written, not even the header.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.RecordResolver;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The single type parameter ties the resolver and the table builder to the same record type, so
 * every record the resolver returns can be passed to getRow.
 */
public final class ListRecordHandler<T extends PrimaryProjectDataRecord> extends AbstractProjectHandler
{
    private final RecordResolver<T> _resolver;
    private final TableBuilder<T>   _builder;

    public ListRecordHandler(final Context context, final String commandName, final RecordResolver<T> resolver,
                             final TableBuilder<T> builder)
    {
        super(context, commandName);
        _resolver = resolver;
        _builder = builder;
    }

    private void list(final CSVWriter csvWriter)
    {
        final Collection<T> unsortedRecords = _resolver.getAllRecords();
        // Copies into a new list so the sort works on any Collection the resolver returns and
        // leaves that collection's own order untouched.
        final List<T> records = new ArrayList<T>(unsortedRecords);
        Collections.sort(records, new PrimaryProjectDataRecordComparator());
        if (!records.isEmpty())
        {
            // Primes the builder with an iterator over the sorted records before any header or row
            // is requested. The rows below follow that same order, and this step is skipped
            // entirely for an empty list.
            _builder.initializeState(records.iterator());
            csvWriter.writeNext(_builder.getHeader());
            for (final T record : records)
            {
                csvWriter.writeNext(_builder.getRow(record));
            }
        }
    }

    @Override
    protected ArgSpec getArgSpec()
    {
        final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        // -outputFile must be non-empty when given, while -format accepts any value. Both reach
        // withCsvWriter only through the options map.
        spec.addOption("-outputFile", ArgValidators.ANY_NONEMPTY);
        spec.addOption("-format", ArgValidators.ANY);
        return spec;
    }

    @Override
    protected HandlerResult execute(final Map<String, String> options, final AmpliconProject project,
                                    final Command command)
    {
        final List<String> args = command.getArguments();
        final int numArgs = args.size();
        final CliFeedback feedback = command.getFeedback();
        // Any positional argument is an error. For example, one extra word after the command
        // throws a message naming this handler's command.
        if (numArgs == 0)
        {
            final Closure<CSVWriter> c = new Closure<CSVWriter>()
            {
                @Override
                public void execute(final CSVWriter csvWriter)
                {
                    list(csvWriter);
                }
            };
            // The closure defers writing until withCsvWriter has a writer ready, so list never
            // opens or closes the output itself.
            _cliUtils.withCsvWriter(_context, feedback, options, c);
        }
        else
        {
            throw new CommandException("The '" + _commandName + "' command expects no arguments");
        }
        return new HandlerResultImpl();
    }
}
