/*
 * Implements the 'rename project' command, which sets the name in the project's description to a
 * new value given as the one positional argument or through the -newName option.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;

import java.util.List;
import java.util.Map;

public class RenameProject
    extends AbstractProjectHandler
{
    private static final String OPT_NEW_NAME = "-newName";

    public RenameProject(Context context)
    {
        super(context, "rename project");
    }

    @Override
    protected final ArgSpec getArgSpec()
    {
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        // -newName is checked as a record name when supplied as an option.
        spec.addOption(OPT_NEW_NAME, ArgValidators.RECORD_NAME);
        return spec;
    }

    @Override
    protected final HandlerResult execute(Map<String,String> options,
                                          AmpliconProject project,
                                          Command command)
    {
        List<String> args = command.getArguments();
        int numArgs = args.size();
        String newName;

        // With no positional arguments -newName is required; with exactly one, that argument is
        // the new name and -newName is not consulted; any other count throws the same usage error.
        if(numArgs == 0)
        {
            if(options.containsKey(OPT_NEW_NAME))
            {
                newName = options.get(OPT_NEW_NAME);
            }
            else
            {
                throw new CommandException(
                    "You must supply an argument to the '"
                        + _commandName + "' command; this argument will be the"
                        + " new name of the project"
                );
            }
        }
        else if(numArgs == 1)
        {
            newName = args.get(0);
        }
        else
        {
            throw new CommandException(
                "You must supply an argument to the '"
                    + _commandName + "' command; this argument will be the"
                    + " new name of the project"
            );
        }

        project
           .getAmpliconProjectDescription()
           .setName(newName);

        return new HandlerResultImpl();
    }
}
