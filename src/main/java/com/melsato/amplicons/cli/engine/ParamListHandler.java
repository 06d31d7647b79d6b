/*
 * Implements a project command that takes no positional arguments and writes the project's
 * computation parameters as a CSV table. execute hands a closure to the CLI utilities'
 * withCsvWriter, which supplies the writer, and the closure calls the static list method. list
 * writes a Name/Value heading row and then one row per parameter, turning the two enum-valued
 * parameters into text through the getParameterValueLabel overloads. The row names are the strings
 * ParamSetHandler's name matchers are built from, for example 'minReadC' joined with 'ount'.
 */
package com.melsato.amplicons.cli.engine;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ComputationParameters;

import java.util.List;
import java.util.Map;

public class ParamListHandler
    extends AbstractProjectHandler
{
    public ParamListHandler(Context context,
                            String commandName)
    {
        super(context, commandName);
    }

    /**
     * Zero positional arguments produce the CSV listing; any positional argument throws a
     * CommandException built by getExtraArgumentsErrorMessage. project is final because the
     * anonymous closure captures it.
     */
    @Override
    protected HandlerResult execute(Map<String,String> options,
                                    final AmpliconProject project,
                                    Command command)
    {
        List<String> args = command.getArguments();
        int numArgs = args.size();
        CliFeedback feedback = command.getFeedback();

        if(numArgs == 0)
        {
            Closure<CSVWriter> c = new Closure<CSVWriter>()
            {
                @Override
                public void execute(CSVWriter csvWriter)
                {
                    list(csvWriter, project);
                }
            };

            // withCsvWriter receives the options map, which may carry the -outputFile and -format
            // options declared in getArgSpec, and runs the closure with its writer.
            _cliUtils.withCsvWriter(_context, feedback, options, c);

            return new HandlerResultImpl();
        }

        throw new CommandException(
            _cliUtils.getExtraArgumentsErrorMessage(_commandName, args)
        );
    }

    @Override
    protected ArgSpec getArgSpec()
    {
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        spec.addOption("-outputFile", ArgValidators.ANY_NONEMPTY);
        spec.addOption("-format", ArgValidators.ANY);
        return spec;
    }

    /**
     * BidirectionalAsAvailable gives 'availableData' and Any gives 'any', the same strings
     * ParamSetHandler's value matchers are built from; any other constant throws a
     * CommandException naming typeName.
     */
    private static String getParameterValueLabel(
        String typeName,
        ComputationParameters.ConsensusVariantDirectionalSupport ds)
    {
        switch(ds)
        {
            case BidirectionalAsAvailable:
                return "availableData";

            case Any:
                return "any";

            default:
                throw new CommandException("Unexpected "
                                               + typeName + " value "
                                               + ds.toString());            
        }
    }

    /**
     * Dynamic gives 'dynamic', Fixed gives 'fixed' and DynamicAggressive gives 'Aggressive'; any
     * other constant throws a CommandException naming typeName and the constant.
     */
    static String getParameterValueLabel(
        String typeName,
        ComputationParameters.NMerThresholding nt)
    {
        switch(nt)
        {
            case Dynamic:
                return "dynamic";

            case DynamicAggressive:
                return "Aggressive";

            case Fixed:
                return "fixed";

            default:
                throw new CommandException("Unexpected "
                                               + typeName + " value "
                                               + nt.toString());            
        }
    }

    /**
     * Writes the heading and then four rows in a fixed order. Numbers use Java's default text
     * form, so a count of 3 prints as '3' and a percentage of 5 prints as '5.0'.
     */
    public static void list(CSVWriter csvWriter, AmpliconProject project)
    {
        String supportCount = "minReadCount";
        String supportPercent = "minReadPercentage";
        String supportDirection = "directionalSupport";
        String nMerThresholding = "nMerThresholding";

        ComputationParameters compParams = project.getComputationParameters();

        // Headings

        csvWriter.writeNext(
            new String[]
            {
                "Name",
                "Value"
            }
        );

        // Support count

        csvWriter.writeNext(
            new String[]
            {
                supportCount,
                Integer.toString(compParams.getMinimumReadCount())
            }
        );

        // Support percent

        csvWriter.writeNext(
            new String[]
            {
                supportPercent,
                Double.toString(compParams.getMinimumReadPercentage())
            }
        );

        // DirectionalSupport

        csvWriter.writeNext(
            new String[]
            {
                supportDirection,
                getParameterValueLabel(supportDirection,
                                       compParams.getDirectionalSupport())
            }
        );

        // N-Mer Thresholding
        csvWriter.writeNext(
            new String[]
            {
                nMerThresholding,
                getParameterValueLabel(nMerThresholding,
                                       compParams.getNMerThresholding())
            }
        );
    }
}
