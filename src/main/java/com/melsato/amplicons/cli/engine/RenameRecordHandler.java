/*
 * Implements a generic command that renames one record found by its resolver. The current and new
 * names come from two positional arguments or from the -name and -newName options. The resolver
 * looks up the record by the current name and must approve the new name before setName is called,
 * so a rejected rename leaves the record unchanged.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;

import java.util.List;
import java.util.Map;

public class RenameRecordHandler<T extends PrimaryProjectDataRecord>
    extends AbstractProjectHandler
    implements HasArgSpec
{
    private static final String OPT_NAME = "-name";
    private static final String OPT_NEW_NAME = "-newName";

    private final RecordResolver<T> _resolver;

    public RenameRecordHandler(Context context,
                               String commandName,
                               RecordResolver<T> resolver)
    {
        super(context, commandName);

        _resolver = resolver;
    }

    @Override
    protected final HandlerResult execute(Map<String,String> options,
                                          AmpliconProject project,
                                          Command command)
    {
        List<String> args = command.getArguments();
        int numArgs = args.size();
        CliFeedback feedback = command.getFeedback();
        String name;
        String newName;

        // With no positional arguments both options are required; with exactly two, the arguments
        // are used and the options are not read; any other count throws.
        if(numArgs == 0)
        {
            if(options.containsKey(OPT_NAME)
                   && options.containsKey(OPT_NEW_NAME))
            {
                name = options.get(OPT_NAME);
                newName = options.get(OPT_NEW_NAME);
            }
            else
            {
                throw new CommandException(
                    "You must supply two arguments to the '"
                        + _commandName + "' command; the first is "
                        + "the name of the record to rename, the second is "
                        + "the new name"                );
            }
        }
        else if(numArgs == 2)
        {
            name = args.get(0);
            newName = args.get(1);
        }
        else
        {
            throw new CommandException(
                "You must supply two arguments to the '"
                    + _commandName + "' command; the first is "
                    + "the name of the record to rename, the second is the "
                    + "new name"
            );
        }

        // getRecord receives the full argument list along with the chosen current name.
        T record = _resolver.getRecord(
            _commandName,
            options,
            args,
            name,
            feedback
        );

        // The check runs before setName, and the error message quotes the record's current name
        // read from the record itself.
        if(!_resolver.isValidToRename(record, newName))
        {
            throw new CommandException(
                "It is illegal to rename record '"
                    + record.getName() + "' to '"
                    + newName + "'; "
                    + "check that the uniqueness constraints for "
                    + "this record are not being violated"
            );
        }

        record.setName(newName);

        return new HandlerResultImpl();
    }

    @Override
    public final ArgSpec getArgSpec()
    {
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();

        spec.addOption(OPT_NAME, ArgValidators.RECORD_NAME);
        spec.addOption(OPT_NEW_NAME, ArgValidators.RECORD_NAME);

        // The resolver adds its own options after the two name options.
        _resolver.buildArgSpec(spec);

        return spec;
    }
}
