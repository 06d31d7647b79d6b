/*
 * Implements a project command that sets one computation parameter from a name and a value, given
 * either as two positional arguments or through the -name and -value options. The name is checked
 * with the parameter-name validator and then tested against four prefix/suffix matchers, one per
 * parameter. The first matcher that accepts it picks the value validator and the setter on the
 * project's ComputationParameters. For the two enum-valued parameters the value is matched the
 * same way to pick the constant. A name or value that passes validation but matches no branch ends
 * in an 'Internal Error' CommandException.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Predicate;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ComputationParameters;

import java.util.List;
import java.util.Map;

public class ParamSetHandler
    extends AbstractProjectHandler
    implements HasArgSpec
{
    private static final String OPT_NAME = "-name";
    private static final String OPT_VALUE = "-value";

    public ParamSetHandler(Context context,
                           String commandName)
    {
        super(context, commandName);
    }

    @Override
    protected HandlerResult execute(Map<String,String> options,
                                    AmpliconProject project,
                                    Command command)
    {
        List<String> args = command.getArguments();
        int numArgs = args.size();
        String name;
        String value;

        // With no positional arguments both options are required, and if either is missing the
        // same usage error is thrown as for a wrong argument count. With exactly two positional
        // arguments those are used and the options are not read.
        if(numArgs == 0)
        {
            if(!options.containsKey(OPT_NAME)
                   || !options.containsKey(OPT_VALUE))
            {
                throw new CommandException("You must supply two arguments to the '"
                                               + _commandName
                                               + "' command; the first is the name of the parameter "
                                               + "and the second its value");
            }

            name = options.get(OPT_NAME);
            value = options.get(OPT_VALUE);
        }
        else if(numArgs == 2)
        {
            name = args.get(0);
            value = args.get(1);
        }
        else
        {
            // One, three or more positional arguments are rejected here.
            throw new CommandException("You must supply two arguments to the '"
                                           + _commandName
                                           + "' command; the first is the name of the parameter "
                                           + "and the second its value");
        }

        // The option name is the validation label even when the name came from a positional
        // argument.
        ArgValidators.PARAMETER_NAME.validate(OPT_NAME, name);

        CliUtils utils = new CliUtilsImpl();

        Predicate<String> supportCountMatcher =
            utils.getPrefixSuffixMatcher("minReadC", "ount");

        Predicate<String> supportPercentNameMatcher =
            utils.getPrefixSuffixMatcher("minReadP", "ercentage");

        Predicate<String> supportDirectionNameMatcher =
            utils.getPrefixSuffixMatcher("direct", "ionalSupport");

        Predicate<String> nMerThresholdingNameMatcher =
            utils.getPrefixSuffixMatcher("nMerThr", "esholding");

        // Matchers are tried in this order and the first that accepts the name wins. The value is
        // validated before it is parsed, so the parse only sees text the matching validator
        // accepted.
        if(supportCountMatcher.evaluate(name))
        {
            ArgValidators.NON_NEGATIVE_INTEGER.validate(name, value);
            project.getComputationParameters().setMinimumReadCount(Integer.parseInt(value));
        }
        else if(supportPercentNameMatcher.evaluate(name))
        {
            ArgValidators.PERCENTAGE.validate(name, value);
            project.getComputationParameters().setMinimumReadPercentage(Double.parseDouble(value));
        }
        else if(supportDirectionNameMatcher.evaluate(name))
        {
            ArgValidators.PARAMETER_DIRECTION_VALUE.validate(name, value);

            // 'avail' with 'ableData' and 'any' correspond to the labels ParamListHandler prints
            // for BidirectionalAsAvailable and Any.
            if(utils.getPrefixSuffixMatcher("avail", "ableData").evaluate(value))
            {
                project.getComputationParameters()
                       .setDirectionalSupport(ComputationParameters.ConsensusVariantDirectionalSupport.BidirectionalAsAvailable);
            }
            else if(utils.getPrefixSuffixMatcher("any", "").evaluate(value))
            {
                project.getComputationParameters()
                       .setDirectionalSupport(ComputationParameters.ConsensusVariantDirectionalSupport.Any);
            }
            else
            {
                throw new CommandException(
                    "Internal Error:  Unexpected attempt to set computation parameter '"
                        + name + "' to '" + value + "'"
                );
            }
        }
        else if(nMerThresholdingNameMatcher.evaluate(name))
        {
            ArgValidators.PARAMETER_NMERTHRESHOLD_VALUE.validate(name, value);

            // This branch sets either Dynamic or Fixed, matching the listed labels 'dynamic' and
            // 'fixed'.
            if(utils.getPrefixSuffixMatcher("dyn", "amic").evaluate(value))
            {
                project.getComputationParameters()
                       .setNMerThresholding(ComputationParameters.NMerThresholding.Dynamic);
            }
            else if(utils.getPrefixSuffixMatcher("fix", "ed").evaluate(value))
            {
                project.getComputationParameters()
                       .setNMerThresholding(ComputationParameters.NMerThresholding.Fixed);
            }
            else
            {
                throw new CommandException(
                    "Internal Error:  Unexpected attempt to set computation parameter '"
                        + name + "' to '" + value + "'"
                );                
            }
        }
        else
        {
            throw new CommandException(
                "Internal Error:  Unexpected attempt to set computation parameter '"
                    + name + "' to '" + value + "'"
            );
        }

        return new HandlerResultImpl();
    }

    @Override
    public ArgSpec getArgSpec()
    {
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        // -value is checked later in execute, against the validator chosen by the matched
        // parameter name.
        spec.addOption(OPT_NAME, ArgValidators.PARAMETER_NAME);
        spec.addOption(OPT_VALUE, ArgValidators.ANY);
        return spec;
    }
}
