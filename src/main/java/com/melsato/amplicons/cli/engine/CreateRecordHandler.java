/*
 * Handles a command that creates one record of a fixed type in the open project, taking the name
 * either as the single argument or from the -name option. The protected execute checks the
 * argument count and picks the name. The private execute then asks the resolver whether creation
 * is allowed: if so it builds, names, configures and adds the record, otherwise it updates the
 * existing record when -orUpdate is given. getArgSpec gathers the accepted options, including
 * those of the resolver and the options applier.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordType;

import java.util.List;
import java.util.Map;

public class CreateRecordHandler<T extends ProjectDataRecord & PrimaryProjectDataRecord> extends AbstractProjectHandler implements HasArgSpec {
	private static final String OPT_NAME = "-name";
	
	private final ProjectDataRecordType _type;
	private final RecordResolver<T> _resolver;
	private final RecordOptionsApplier<T> _optionsApplier;
	
	public CreateRecordHandler(Context context, String commandName,
			ProjectDataRecordType type, RecordResolver<T> resolver,
			RecordOptionsApplier<T> optionsApplier) {
		super(context, commandName);
		_type = type;
		_resolver = resolver;
		_optionsApplier = optionsApplier;
	}
	
	/**
	 * The record is named and given its options before project.add, so it enters the project
	 * complete; only this branch returns a result with a CreateRecordBehavior.
	 */
	private HandlerResult execute(Map<String, String> options, List<String> args, AmpliconProject project, String name, CliFeedback feedback) {
		if (_resolver.isValidToCreate(name, options)) {
			T record = project.makeProjectDataRecord(_type);
			record.setName(name);
			_optionsApplier.applyOptions(options, record, feedback);
			project.add(record);
			return new HandlerResultImpl(new Behaviors.CreateRecordBehavior(record));
		} else {
			// With -orUpdate the resolver looks up the existing record and the same options are
			// applied to it; the result then carries no behavior.
			if (options.containsKey("-orUpdate")) {
				T record = _resolver.getRecord(_commandName, options, args, name, feedback);
				_optionsApplier.applyOptions(options, record, feedback);
				return new HandlerResultImpl();
			} else {
				throw new CommandException("It is illegal to create record '" + name + "'; "
						+ "check that the uniqueness constraints for this record are not being violated");
			}
		}
	}

	@Override
	protected final HandlerResult execute(Map<String, String> options, AmpliconProject project, Command command) {
		List<String> args = command.getArguments();
		int numArgs = args.size();
		CliFeedback feedback = command.getFeedback();
		// Exactly one source of the name is allowed: zero arguments need -name, one argument
		// forbids it, and two or more are rejected.
		if (numArgs == 0) {
			if (options.containsKey(OPT_NAME)) {
				String name = options.get(OPT_NAME);
				return execute(options, args, project, name, feedback);
			} else {
				throw new CommandException("You must supply an argument to the '"
						+ _commandName + "' command which is the "
						+ "name of the record to " + "create");
			}
		} else if (numArgs == 1) {
			_cliUtils.exclude(options, OPT_NAME, 
					"The -name option must not be specified when a name is given as an argument");
			String name = args.get(0);
			ArgValidators.RECORD_NAME.validate(OPT_NAME, name);
			return execute(options, args, project, name, feedback);
		} else {
			throw new CommandException(_cliUtils.getExtraNonKeywordsErrorMessage(_commandName, "record name", args));
		}
	}

	@Override
	public final ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addOption(OPT_NAME, ArgValidators.RECORD_NAME);
		spec.addFlagOption("-orUpdate");
		_resolver.buildArgSpec(spec);
		_optionsApplier.buildArgSpec(spec);
		return spec;
	}
}
