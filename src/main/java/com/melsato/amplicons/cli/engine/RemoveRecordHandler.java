/*
 * Implements a generic command that removes one named record, or every record when the name is
 * '*', from a project. The name comes from a single positional argument or from the -name option.
 * The record resolver supplied at construction finds the records and adds its own options to the
 * argument spec, and each found record is passed to the project's remove.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RemoveRecordHandler<T extends ProjectDataRecord
                                     & PrimaryProjectDataRecord>
    extends AbstractProjectHandler
    implements HasArgSpec
{
    private static final String OPT_NAME = "-name";

    private final RecordResolver<T> _resolver;

    public RemoveRecordHandler(Context context,
                               String commandName,
                               RecordResolver<T> resolver)
    {
        super(context, commandName);

        _resolver = resolver;
    }

    /**
     * '*' is compared exactly and returns whatever getAllRecords yields for the options; any other
     * name is resolved to a single record through getRecord, which also receives the command name,
     * options and arguments.
     */
    private Collection<T> getRecordsToRemove(
        Map<String,String> options,
        List<String> args,
        String nameArg,
        CliFeedback feedback)
    {
        if(nameArg.equals("*"))
        {
            return _resolver.getAllRecords(options);
        }
        else
        {
            Collection<T> records = new LinkedList<T>();
            records.add(_resolver.getRecord(_commandName, options, args, nameArg, feedback));

            return records;
        }
    }

    private void removeRecords(
        Map<String,String> options,
        List<String> args,
        String nameArg,
        AmpliconProject project,
        CliFeedback feedback
    )
    {
        // The records to remove are collected in full before the first removal.
        Collection<T> records = getRecordsToRemove(options, args, nameArg, feedback);

        for(T record : records)
        {
            project.remove(record);
        }
    }


    @Override
    protected final HandlerResult execute(Map<String,String> options,
                                          AmpliconProject project,
                                          Command command)
    {
        List<String> args = command.getArguments();
        int numArgs = args.size();
        CliFeedback feedback = command.getFeedback();
        
        if(numArgs == 0)
        {
            if(options.containsKey(OPT_NAME))
            {
                String name = options.get(OPT_NAME);

                removeRecords(options, args, name, project, feedback);

                return new HandlerResultImpl();
            }
            else
            {
                throw new CommandException(
                    "You must supply an argument to the '"
                        + _commandName + "' command which is"
                        + " the name of the record to remove"
                );
            }
        }

        // With one positional argument the -name option must be absent, and the argument is
        // checked as a record name under the -name label before removal.
        if(numArgs == 1)
        {
             _cliUtils.exclude(
                options,
                OPT_NAME,
                "The " + OPT_NAME
                    + " option must not be specified when a"
                    + " name is given as an argument"
            );

            String name = args.get(0);

            ArgValidators.RECORD_NAME.validate(OPT_NAME, name);

            removeRecords(options, args, name, project, feedback);

            return new HandlerResultImpl();
        }

        // Two or more positional arguments are rejected.
        throw new CommandException(
            _cliUtils.getExtraNonKeywordsErrorMessage(
                _commandName,
                "record name",
                args
            )
        );
    }

    @Override
    public final ArgSpec getArgSpec()
    {
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();

        spec.addOption(OPT_NAME, ArgValidators.RECORD_NAME);

        // Resolver options are added after -name, so a command accepts both the common option and
        // the record-type-specific ones.
        _resolver.buildArgSpec(spec);

        return spec;
    }
}
