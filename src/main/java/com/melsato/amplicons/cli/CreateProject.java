/*
 * Creates a new amplicon project on disk for "create project", taking the path either from one
 * argument or from -path. The handler checks that nothing exists at the path and probes that a
 * directory can be made there. ProjectUtilsImpl then builds the folder tree, and createProject
 * builds and saves the project description. The library's initialization script runs next through
 * CreateProjectInitializationCallback, and its messages are returned in the HandlerResult. The new
 * project is set in the context only at the very end.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.ProjectUtils;
import com.melsato.amplicons.ProjectUtilsImpl;
import com.melsato.amplicons.cli.engine.AbstractHandler;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliProjectInitializerImpl;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.InitializeSequenceBlueprintEntities;
import com.melsato.amplicons.project.ProjectWriteOwnership;
import com.melsato.analysis.ProjectFileSystemException;
import com.melsato.observer.EventHubAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CreateProject extends AbstractHandler implements HasArgSpec {
	
	/**
	 * Used in the error messages about missing or extra arguments.
	 */
	private static final String _commandName = "create project";

	private final static String 
	  OPT_NAME = "-name",
	  OPT_PATH = "-path",
	  OPT_ANNOTATION = "-annotation";

	      private final ProjectUtils _projectUtils = new ProjectUtilsImpl(); 

	/**
	 * Supplies the message handler whose error text labels failures of project initialization.
	 */
	private final CliMessageHandlerFactory _handlerFactory;

	@Override
	public final ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addOption(OPT_NAME, ArgValidators.ANY);
		spec.addOption(OPT_PATH, ArgValidators.ANY_NONEMPTY);
		// -path must be nonempty while -name may be any value; -annotation also carries
		// ANNOTATION_OPTION_P alongside its validator.
		spec.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P,
				ArgValidators.ANY);
		return spec;
	}
	
	public CreateProject(CliMessageHandlerFactory handlerFactory, Context context) {
		super(context);
		_handlerFactory = handlerFactory;
	}
	
	/**
	 * Creates a project at the indicated path. Because of how certain failures behave, it is
	 * possible for this to throw an exception without cleaning up the failed project state.
	 * 
	 * @param path Path to a description-less project
	 */
	private static AmpliconProject createProject(
			CliUtils cliUtils, 
			Map<String, String> options, 
			String path, 
			CliFeedback feedback) {
		try {
			// Ownership is set first, and the description is added and the setup marked valid
			// before userSave runs.
			AmpliconProject project = new AmpliconProject(path, new EventHubAdapter<AmpliconProject>());
			project.setProjectWriteOwnership(ProjectWriteOwnership.create(project));
			AmpliconProjectDescription apd = project.makeAmpliconProjectDescription();
			File file = new File(path);
			String name = options.containsKey(OPT_NAME) 
			  ? options.get(OPT_NAME)
			  : file.getName();
			apd.setName(name);
			String annotation = options.containsKey(OPT_ANNOTATION) 
			  ? options.get(OPT_ANNOTATION)
			  : "";
			apd.setAnnotation(annotation);
			project.add(apd);
			project.setValidSetup(true);
			project.userSave(new CliSaveCallback(project, feedback));
			// Blueprint entities are added only when both library flags allow it, and only after
			// userSave has run.
			if (AmpliconProject.allowExtraProjInit() && AmpliconProject.allowSequenceBlueprint()) {
				InitializeSequenceBlueprintEntities.addEntities(project);
			}
			return project;
		} catch (Exception exception) {
			throw new CommandException(exception.getMessage(), exception);
		}
	}
	
	@Override
	protected HandlerResult execute(Map<String, String> options, Command command) {
		List<String> args = command.getArguments();
		int numArgs = args.size();
		// With no argument the path must come from -path; with exactly one argument,
		// _cliUtils.exclude rejects -path so the path has a single source; two or more arguments
		// are rejected.
		if (numArgs == 0) {
			if (options.containsKey(OPT_PATH)) {
				String path = options.get(OPT_PATH);
				return execute(command, options, path);
			} else {
				throw new CommandException(
						"You must supply an argument to the '" +
						_commandName + "' command which is the path of the project to create");
			}
		} else if (numArgs == 1) {
			_cliUtils.exclude(
					options, OPT_PATH,
					"The -path option must not be specified when a path is given as an argument");
			String path = args.get(0);
			return execute(command, options, path);
		} else {
			throw new CommandException(_cliUtils
				.getExtraNonKeywordsErrorMessage(
						_commandName, "project path", args));
		}
	}
	
	private HandlerResult execute(Command command, Map<String, String> options, String path) {
		// safeClearProject runs before any file-system check, using the command's user input and
		// feedback.
		_cliUtils.safeClearProject(_context, command.getUserInput(), command.getFeedback());
		File projectDir = _cliUtils.resolvePath(_context, path);
		// Refuses any existing entry, whether file or directory, and names which kind in the
		// message.
		if (projectDir.exists()) {
			throw new CommandException(
					"Cannot create project at location '" + projectDir + "': a " +
					(projectDir.isDirectory() ? "directory" : "file") + " with that name already exists"			
			);
		}
		// mkdir creates only the last path component, so this fails when the parent directory is
		// missing or cannot be written.
		boolean success = projectDir.mkdir();
		if (!success) {
			throw new CommandException(
				"Cannot create project at the location '" + projectDir +
				"': cannot create directory");
		}
		projectDir.delete(); // The directory was only a probe; _projectUtils creates it
		                     // together with its subfolders.
		try {
			_projectUtils.createFileSystem(projectDir);
		} catch (ProjectFileSystemException exception) {
			// The failure is reported through getErrorMessage alone, without the exception as
			// cause.
			throw new CommandException("Problem creating project: " + exception.getErrorMessage());
		}
		AmpliconProject project = createProject(_cliUtils, options, projectDir.getAbsolutePath(), 
				command.getFeedback());		
		// The library's project initialization script runs on the new project, as for a project
		// made with New in the GUI; its messages are nested under this command.
		InputDescription inputDescription = command.getInputDescription();
		List<CliMessage> messages = new CliProjectInitializerImpl(_cliUtils).initialize(
				new CreateProjectInitializationCallback(_cliUtils, inputDescription,
						_handlerFactory.newHandler(inputDescription, "Project initialization failed"),
						command.getFeedback()), project);
		// If initialize throws, this line is not reached, although the project files already exist
		// on disk.
		_context.setProject(project);
		// The initialization messages become the command's result.
		return new HandlerResultImpl(messages);
	}

}
