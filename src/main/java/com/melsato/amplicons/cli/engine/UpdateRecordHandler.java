/*
 * Generic command handler that updates one named project record. The record's name comes either
 * from a single argument or from the -name option. The resolver then finds the record, and the
 * options applier applies the remaining options to it. Both are supplied per record type and also
 * add their own options to the argument spec. Zero arguments without -name, or more than one
 * argument, end in a CommandException.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.List;
import java.util.Map;

public class UpdateRecordHandler<T extends ProjectDataRecord & PrimaryProjectDataRecord>
    extends AbstractProjectHandler
    implements HasArgSpec {

  private static final String OPT_NAME = "-name";
  private final RecordResolver<T> _resolver;
  private final RecordOptionsApplier<T> _optionsApplier;

  public UpdateRecordHandler(final Context context,
                             final String commandName,
                             final RecordResolver<T> resolver,
                             final RecordOptionsApplier<T> optionsApplier) {
    super(context, commandName);
    _resolver = resolver;
    _optionsApplier = optionsApplier;
  }

  /**
   * Delegates to the shared utilities, passing this handler's command name.
   */
  protected final String getNameArgument(final List<String> args) {
    return _cliUtils.getNameArgument(_commandName, args);
  }

  @Override
  protected final HandlerResult execute(final Map<String, String> options,
                                        final AmpliconProject project,
                                        final Command command) {

    // Get the arguments:
    final List<String> args = command.getArguments();
    final int numArgs = args.size();

    final CliFeedback feedback = command.getFeedback();

    // For example, the arguments [r1] resolve record r1 by argument, while no arguments with -name
    // r1 resolve the same record through the option.
    if (numArgs == 0) {
      // They've specified the name via an option
      if (options.containsKey(OPT_NAME)) {
        final String name = options.get(OPT_NAME);
        final T record = _resolver.getRecord(_commandName, options, args, name, feedback);

        _optionsApplier.applyOptions(options, record, feedback);

        // result status? (changes? changes+saved?)
        return new HandlerResultImpl();
      } else {
        // They have not specified options or arguments
        throw new CommandException("You must supply an argument to the '" + _commandName + "' " +
                                   "command which is the name of the record to " +
                                   "update");
      }
    } else if (numArgs == 1) {

      // The name option must not be set as well
      _cliUtils.exclude(options, OPT_NAME,
          "The -name option must not be specified when a name is given as an argument");

      // The user has supplied a name as a non-optional argument.
      final String name = args.get(0);
      // The argument is checked with the same validator the spec gives -name, with the option name
      // passed as the label.
      ArgValidators.RECORD_NAME.validate(OPT_NAME, name);

      final T record = _resolver.getRecord(_commandName, options, args, name, feedback);

      _optionsApplier.applyOptions(options, record, feedback);

      // result status? (changes? changes+saved?)
      return new HandlerResultImpl();
    }

    // They've supplied too many arguments
    throw new CommandException(
        _cliUtils.getExtraNonKeywordsErrorMessage(_commandName, "record name", args));
  }

  @Override
  public final ArgSpec getArgSpec() {
    final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
    // -name is declared here with record-name validation; the applier and then the resolver add
    // their own options to the same builder.
    spec.addOption(OPT_NAME, ArgValidators.RECORD_NAME);
    _optionsApplier.buildArgSpec(spec);

    _resolver.buildArgSpec(spec);

    return spec;
  }

}
