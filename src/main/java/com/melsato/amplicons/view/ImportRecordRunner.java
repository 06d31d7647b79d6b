/*
 * Runs an interactive record import: a file chooser picks a file, the file is classified, and tab-
 * or comma-separated files are passed as a built command line to a table command handler made by
 * the supplied factory, against the current project. The handler's result, or the behavior carried
 * by an input-aware failure, is walked to collect created records, which are then selected in the
 * project tables. Project events raised while the command runs are batched on the project's event
 * hub. Errors are shown in modal dialogs on the main frame, and run is the only entry point.
 */
package com.melsato.amplicons.view;

import com.melsato.Closure;
import com.melsato.F2;
import com.melsato.FileClassifier;
import com.melsato.Optional;
import com.melsato.OptionalUtils;
import com.melsato.OptionalUtilsImpl;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.CreateUpdateArgMapper;
import com.melsato.amplicons.cli.engine.ArgMapper;
import com.melsato.amplicons.cli.engine.BasicTableCommandHandler;
import com.melsato.amplicons.cli.engine.Behavior;
import com.melsato.amplicons.cli.engine.BehaviorVisitor;
import com.melsato.amplicons.cli.engine.Behaviors;
import com.melsato.amplicons.cli.engine.CliConstants;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.CommandHandler;
import com.melsato.amplicons.cli.engine.CommandImpl;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ContextImpl;
import com.melsato.amplicons.cli.engine.DummyReader;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.cli.engine.InputAwareCommandException;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.amplicons.cli.engine.SilentCliFeedback;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.readData.readsFile.sff.SFFHeader;
import com.melsato.analysis.FileChooserRootManager;
import com.melsato.observer.EventHub;
import com.melsato.rochesynth.IconFileChooserHack;
import com.melsato.ui.Resources;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T must both handle commands and expose its argument spec, because getHandler wraps it with an
 * argument mapper built from that spec.
 */
public class ImportRecordRunner<T extends CommandHandler & HasArgSpec>
		implements Runnable {
	private static final Log LOG = LogFactory.getLog(ImportRecordRunner.class);
	private final Resources commonResources;
	private final FileChooserRootManager fileChooserRootManager;
	private final String fileChooserTitleResource;
	/**
	 * Builds the specific handler from the CliUtils and Context created for each import, so it is
	 * called once per imported file.
	 */
	private final F2<CliUtils, Context, T> handlerFactory;
	private final ProjectView2 projectViews;
	private final Resources resources;

	public ImportRecordRunner(Resources commonResources, Resources resources,
			ProjectView2 projectViews, String fileChooserTitleResource,
			F2<CliUtils, Context, T> handlerFactory) {
		this.commonResources = commonResources;
		this.resources = resources;
		this.projectViews = projectViews;
		this.fileChooserTitleResource = fileChooserTitleResource;
		this.handlerFactory = handlerFactory;
		// Remembers the last chosen location under the given config key, so the next chooser opens
		// there.
		this.fileChooserRootManager = new FileChooserRootManager(
				TransientConfig.getInstance(), "app.import.record.dir");
	}

	private Context getCliContext(CliUtils cliUtils) {
		Context context = new ContextImpl(cliUtils.getSysLibDirProperty(),
				cliUtils.getUserDir(), CliConstants.DEFAULT_MAX_STACK_DEPTH);
		// The import runs non-interactively, stops at the first error, and works on whatever
		// project is current when the import starts.
		context.setInteractive(false);
		context.setContinueOnErrors(false);
		context.setProject(AmpGlobal.getCurrentProject());
		return context;
	}

	/**
	 * Builds the arguments for a command such as '-file /data/x.csv -format csv': a Csv file at
	 * /data/x.csv yields the four arguments -file, /data/x.csv, -format and csv. Both readers are
	 * DummyReader instances and feedback is silent, so the command gets no typed input and prints
	 * nothing.
	 */
	private Command getCommand(File file, FileClassifier.FileType fileType) {
		List<String> args = new ArrayList<>();
		args.add("-file");
		args.add(file.getAbsolutePath());
		switch (fileType) {
			case Tsv:
				args.add("-format");
				args.add("tsv");
				break;
			case Csv:
				args.add("-format");
				args.add("csv");
				break;
			default:
				LOG.error("Unexpected fileType " + fileType
						+ " to getCommand on file " + file);
				break;
		}
		Reader userInput = new DummyReader();
		Reader input = new DummyReader();
		return new CommandImpl("", args, userInput, input,
				new InputDescriptionImpl(), new SilentCliFeedback());
	}

	/**
	 * Wraps the specific handler in a BasicTableCommandHandler whose arguments are mapped by a
	 * CreateUpdateArgMapper built from the handler's own spec.
	 */
	private CommandHandler getHandler(CliUtils cliUtils, Context cliContext) {
		T handler = handlerFactory.call(cliUtils, cliContext);
		ArgMapper argMapper = new CreateUpdateArgMapper(handler
				.getArgSpec());
		return new BasicTableCommandHandler<T>(cliUtils, cliContext, handler,
				argMapper);
	}

	/**
	 * Walks a behavior tree recursively: a composite recurses into each child in order and a
	 * create-record behavior appends its record, so records are collected depth-first. Any other
	 * behavior kind is left to BehaviorVisitorAdapter's own handling.
	 */
	private void accumulateAdded(Behavior b, final List<ProjectDataRecord> added) {
		BehaviorVisitor<Void> v = new BehaviorVisitorAdapter<Void>((Void) null) {
			public Void visitComposite(Behaviors.CompositeBehavior cb) {
				for (Behavior each : cb.getBehaviors()) {
					accumulateAdded(each, added);
				}
				return null;
			}

			public Void visitCreateRecord(Behaviors.CreateRecordBehavior crb) {
				LOG.debug(crb.getRecord());
				added.add(crb.getRecord());
				return null;
			}
		};
		b.accept(v);
	}

	/**
	 * When the optional holds a behavior, its created records are collected; selectInTables is
	 * called either way, with an empty list when there is none.
	 */
	private void handleOptBehavior(Optional<Behavior> optBehavior) {
		final List<ProjectDataRecord> added = new LinkedList<>();
		Closure<Behavior> onBehavior = new Closure<Behavior>() {

			@Override
			public void execute(Behavior b) {
				accumulateAdded(b, added);
			}
		};
		OptionalUtils optUtils = new OptionalUtilsImpl();
		optUtils.onSome(optBehavior, onBehavior);
		projectViews.selectInTables(added);
	}

	private void importRecords(File file, FileClassifier.FileType fileType) {
		CliUtils cliUtils = new CliUtilsImpl();
		Command command = getCommand(file, fileType);
		Context cliContext = getCliContext(cliUtils);
		CommandHandler tableHandler = getHandler(cliUtils, cliContext);
		try {
			EventHub<AmpliconProject> eventHub = cliContext.getProject()
					.getEventHub();
			// The batch is popped exactly once: on success it is popped before handleOptBehavior
			// runs, and the finally block pops it only when execute threw.
			boolean poppedBatch = false;
			eventHub.pushBatch();
			try {
				HandlerResult result = tableHandler.execute(command);
				eventHub.popBatch();
				poppedBatch = true;
				handleOptBehavior(result.getBehavior());
			} finally {
				if (!poppedBatch) {
					eventHub.popBatch();
					poppedBatch = true;
				}
				// Detaches the project from the CLI context whether execution succeeded or not.
				cliContext.clearProject(false);
			}
		} catch (InputAwareCommandException e) {
			handleOptBehavior(e.getBehavior());
			showError(cliUtils.getText(e));
		} catch (CommandException e) {
			showError(e.getMessage());
		}
	}

	private void importRecords(String titleResource) {
		File root = fileChooserRootManager.getRoot();
		// Sets the look-and-feel default that makes the chooser read-only before the chooser is
		// built, so it applies to this dialog.
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		JFileChooser chooser = new IconFileChooserHack(root);
		String nameOfTypeToImport = resources.getString(titleResource);
		// The title is the prefix, the text named by titleResource and the suffix, joined by
		// single spaces.
		StringBuilder titleBuilder = new StringBuilder(
				resources.getString("IMPORT_FILE_ACTION_PREFIX"));
		titleBuilder.append(' ');
		titleBuilder.append(resources.getString(titleResource));
		titleBuilder.append(' ');
		titleBuilder.append(resources.getString("IMPORT_FILE_PHRASE_SUFFIX"));
		chooser.setDialogTitle(titleBuilder.toString());
		int result = chooser.showDialog(
				com.melsato.analysis.AllGlobal.mainFrame,
				commonResources.getString("OK"));
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// The chosen location is stored as the new root before the file is examined, so it is
			// remembered even when the import then fails.
			fileChooserRootManager.storeNewRoot(file);
			try {
				// Only Tsv and Csv go on to import; any other type gets an error dialog, which
				// points to the read data import when the file has an SFF header.
				FileClassifier.FileType fileType = FileClassifier.classify(file);
				switch (fileType) {
					case Tsv:
					case Csv:
						importRecords(file, fileType);
						break;
					default:
						if (SFFHeader.isSFFFile(file)) {
							JOptionPane
									.showMessageDialog(
											com.melsato.analysis.AllGlobal.mainFrame,
											new StringBuilder()
													.append("'")
													.append(file.getName())
													.append("' appears to be an SFF file, but you chose to import ")
													.append(nameOfTypeToImport)
													.append(":\n")
													.append("To import Read Data, first highlight the Read Data Tree or Table and then click the 'Import data' button")
													.toString(), "Error",
											JOptionPane.ERROR_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(
									com.melsato.analysis.AllGlobal.mainFrame,
									"'"
											+ file.getName()
											+ "' is not in the required format to import "
											+ nameOfTypeToImport
											+ "\n(a tab- or comma-separated value text file)",
									"Error", JOptionPane.ERROR_MESSAGE);
						}
						break;
				}
			} catch (CommandException e) {
				JOptionPane.showMessageDialog(
						com.melsato.analysis.AllGlobal.mainFrame,
						e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (IOException ioe) {
				// Covers I/O failures while classifying or probing the chosen file.
				JOptionPane.showMessageDialog(
						com.melsato.analysis.AllGlobal.mainFrame,
						"Problem reading " + file.getName(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void showError(String message) {
		JOptionPane.showMessageDialog(
				com.melsato.analysis.AllGlobal.mainFrame, message,
				resources.getString("IMPORT_FAILED"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Starts the chooser-driven import for the record type named by the title resource given at
	 * construction.
	 */
	@Override
	public void run() {
		importRecords(fileChooserTitleResource);
	}
}
