/*
 * Serves the CLI help command by building a tree of help sections and walking it with the
 * command's arguments. Each node pairs an argument predicate with the name of a text resource. In
 * text mode, each argument picks the first matching child, and the text of the node reached is
 * sent to the feedback. In HTML mode, the same walk runs over name-sorted copies of the child
 * arrays, every section below the reached node is written out, and the page may be opened in a
 * browser. Section texts are class-relative resources, preferring a Sequence Blueprint variant
 * when the project allows it; the same flag decides which entries some section lists contain.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.Predicate;
import com.melsato.amplicons.cli.engine.AbstractHandler;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.ui.BrowserLauncher;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.xml.XMLUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Help extends AbstractHandler {

	private static final Resources RESOURCES = ResourceFactory.get(Help.class);

	/**
	 * Option keys that execute looks up in the options map; getArgSpec registers both under these
	 * names.
	 */
	private static final String OPT_HTML_FILE = "-helpHTMLFile";
	private static final String OPT_BROWSER = "-browser";

	private final CliUtils _cliUtils;
	/**
	 * Top of the section tree. Its empty resource name makes printSubTreeHTML skip it. process
	 * never stops on it, because execute handles zero arguments before any walk starts.
	 */
	private final Node _root;

	/**
	 * Inner rather than static because the name-based constructors call _cliUtils of the enclosing
	 * Help, which is why the Help constructor assigns _cliUtils before creating any node. Ordering
	 * compares resource names only, so two nodes with the same name compare equal.
	 */
	private class Node implements Comparable {

		private final Predicate<String> _matcher;
		private final String _textResourceName;
		private final Node[] _children;

		private Node(Predicate<String> matcher, String textResourceName,
				Node[] children) {
			_matcher = matcher;
			_textResourceName = textResourceName;
			_children = children;
		}

		/**
		 * Wraps the name in the plain matcher from CliUtils, so sections such as show, general and
		 * currDir are chosen by name rather than by an ArgPredicates predicate.
		 */
		private Node(String name, String textResourceName, Node[] children) {
			this(_cliUtils.getPlainMatcher(name), textResourceName, children);
		}

		/**
		 * Leaf constructors: with an empty child array, any further argument after this node
		 * reaches the CommandException in process or processHTML.
		 */
		private Node(Predicate<String> matcher, String textResourceName) {
			this(matcher, textResourceName, new Node[0]);
		}

		private Node(String name, String textResourceName) {
			this(name, textResourceName, new Node[0]);
		}

		/**
		 * Several children may accept the same argument; the walkers then take whichever comes
		 * first in their own iteration order.
		 */
		private boolean match(String s) {
			return _matcher.evaluate(s);
		}

		private String getTextResourceName() {
			return _textResourceName;
		}

		private Node[] getChildren() {
			return _children;
		}

		/**
		 * Used by Arrays.sort in the HTML paths; the cast holds there because only Node arrays are
		 * sorted.
		 */
		public int compareTo(Object o) {
			return getTextResourceName().compareTo(((Node) o).getTextResourceName());
		}
	}

	/**
	 * Static entry to the general command-line section, usable without a Help instance; it follows
	 * the same variant choice as every other section.
	 */
	public static String getCommandLineHelp() {
		return getHelpText("generalCommandLine");
	}

	/**
	 * Returns the whole text of a section resource, looked up relative to this class's package.
	 * For "create" with Sequence Blueprint allowed, it tries create_SequenceBlueprint.txt and
	 * falls back to create.txt; otherwise only create.txt is tried.
	 */
	private static String getHelpText(String resource) {
		// Each section may have two resources:
		//	 *.txt - When running with no Sequence Blueprint allowed
		//	 *_SequenceBlueprint.txt - When running with Sequence Blueprint allowed
		
		String resourceTxt = resource + ".txt";
		InputStream is = null;
		
		// First try "*_SequenceBlueprint.txt", if Sequence Blueprint is allowed
		if (AmpliconProject.allowSequenceBlueprint()) {
			resourceTxt = resource + "_SequenceBlueprint.txt";
			is = Help.class.getResourceAsStream(resourceTxt);	
		}
		
		// If not allowed (or file not found), then use "*.txt"
		if (is == null) {
			// Reassigned so the error below names the .txt resource even when the variant was
			// tried first.
			resourceTxt = resource + ".txt";
			is = Help.class.getResourceAsStream(resourceTxt);	
			}
		
		// A missing resource is an unchecked RuntimeException, while a read failure below becomes
		// a CommandException.
		if (is == null) {	// Neither resource found
			throw new RuntimeException(
					"Could not load resource '" + resourceTxt + "'");
		}
		
		StringBuilder textBuilder = new StringBuilder();
	    // InputStreamReader with no charset argument decodes with the platform default charset.
	    Reader r = new BufferedReader(new InputStreamReader(is));
	    try {
		    int c = 0;
		    // Reads one char at a time until -1 marks the end of the stream; the BufferedReader
		    // keeps each read from going straight to the stream.
		    for (c = r.read(); c != -1; c = r.read()) {
		        textBuilder.append((char) c);
		    }
		    return textBuilder.toString();
	    }
	    catch (IOException e) {
	    	throw new CommandException(
	    			"Error reading help resource '" + resource + "'", e);
	    }
	}

	/**
	 * Joins the strings with single spaces and no trailing space, so ["create", "foo"] becomes
	 * "create foo" and an empty collection gives an empty string. Used to quote the full argument
	 * list in error messages.
	 */
	private static String getConcatenation(Collection<String> strings) {
		StringBuilder builder = new StringBuilder();
		Iterator<String> stringsIter = strings.iterator();
		while (stringsIter.hasNext()) {
			String string = stringsIter.next();
			builder.append(string);
			if (stringsIter.hasNext()) {
				builder.append(' ');
			}
		}
		return builder.toString();
	}

	public Help(CliUtils cliUtils, Context context) {
		super(context);
		_cliUtils = cliUtils;
		// This order is the order process tests children in, so if two predicates accepted the
		// same word, the earlier entry would win in text mode; HTML mode sorts by resource name
		// instead.
		Node[] rootChildren = {
				new Node(ArgPredicates.CREATE_P, "create", getCreates()),
				new Node(ArgPredicates.UPDATE_P, "update", getUpdates()),
				new Node(ArgPredicates.PARAMETER_P, "parameter"),
				new Node(ArgPredicates.OPEN_P, "open"),
				new Node(ArgPredicates.SAVE_P, "save"),
				new Node(ArgPredicates.CLOSE_P, "close"),
				new Node(ArgPredicates.RENAME_P, "rename", getRenames()),
				new Node(ArgPredicates.REMOVE_P, "remove", getRemoves()),
				new Node(ArgPredicates.LOAD_P, "load"),
				new Node(ArgPredicates.ASSOCIATE_P, "associate"),
				new Node(ArgPredicates.DISSOCIATE_P, "dissociate"),
				new Node(ArgPredicates.COMPUTATION_P, "computation", getComputations()),
				new Node(ArgPredicates.REPORT_P, "report", getReports()),
				new Node(ArgPredicates.LIST_P, "list", getLists()),
				new Node(ArgPredicates.UTILITY_P, "utility", getUtilities()),
				new Node(ArgPredicates.SET_P, "set", getSets()),
				new Node("show", "show", getShows()),
				new Node(ArgPredicates.EXIT_P, "exit"),
				new Node("general", "general", getGenerals())
		};
		// Built once, so the section lists reflect allowSequenceBlueprint as it was read during
		// construction.
		_root = new Node("root", "", rootChildren);
	}
	
	/**
	 * The two lists differ only by the blueprint entry; the same holds in getUpdates, getRenames,
	 * getRemoves and getLists.
	 */
	private Node[] getCreates() {
		// If Sequence Blueprint is allowed then slightly different list
		if (AmpliconProject.allowSequenceBlueprint()) {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "createAmplicon"),
					new Node(ArgPredicates.BLUEPRINT_P, "createBlueprint"),
					new Node(ArgPredicates.MID_P, "createMid"),
					new Node(ArgPredicates.MIDGROUP_P, "createMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "createMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "createProject"),
					new Node(ArgPredicates.READ_GROUP_P, "createReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "createReference"),
					new Node(ArgPredicates.SAMPLE_P, "createSample"),
					new Node(ArgPredicates.VARIANT_P, "createVariant")	};
		} else {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "createAmplicon"),
					new Node(ArgPredicates.MID_P, "createMid"),
					new Node(ArgPredicates.MIDGROUP_P, "createMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "createMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "createProject"),
					new Node(ArgPredicates.READ_GROUP_P, "createReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "createReference"),
					new Node(ArgPredicates.SAMPLE_P, "createSample"),
					new Node(ArgPredicates.VARIANT_P, "createVariant")	};
		}
	}

	private Node[] getUpdates() {
		// If Sequence Blueprint is allowed then slightly different list
		if (AmpliconProject.allowSequenceBlueprint()) {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "updateAmplicon"),
					new Node(ArgPredicates.BLUEPRINT_P, "updateBlueprint"),
					new Node(ArgPredicates.MID_P, "updateMid"),
					new Node(ArgPredicates.MIDGROUP_P, "updateMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "updateMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "updateProject"),
					new Node(ArgPredicates.READ_DATA_P, "updateReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "updateReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "updateReference"),
					new Node(ArgPredicates.SAMPLE_P, "updateSample"),
					new Node(ArgPredicates.VARIANT_P, "updateVariant")	};
		} else {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "updateAmplicon"),
					new Node(ArgPredicates.MID_P, "updateMid"),
					new Node(ArgPredicates.MIDGROUP_P, "updateMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "updateMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "updateProject"),
					new Node(ArgPredicates.READ_DATA_P, "updateReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "updateReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "updateReference"),
					new Node(ArgPredicates.SAMPLE_P, "updateSample"),
					new Node(ArgPredicates.VARIANT_P, "updateVariant")	};
		}
	}

	private Node[] getRenames() {
		// If Sequence Blueprint is allowed then slightly different list
		if (AmpliconProject.allowSequenceBlueprint()) {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "renameAmplicon"),
					new Node(ArgPredicates.BLUEPRINT_P, "renameBlueprint"),
					new Node(ArgPredicates.MID_P, "renameMid"),
					new Node(ArgPredicates.MIDGROUP_P, "renameMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "renameMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "renameProject"),
					new Node(ArgPredicates.READ_DATA_P, "renameReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "renameReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "renameReference"),
					new Node(ArgPredicates.SAMPLE_P, "renameSample"),
					new Node(ArgPredicates.VARIANT_P, "renameVariant")	};
		} else {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "renameAmplicon"),
					new Node(ArgPredicates.MID_P, "renameMid"),
					new Node(ArgPredicates.MIDGROUP_P, "renameMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "renameMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "renameProject"),
					new Node(ArgPredicates.READ_DATA_P, "renameReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "renameReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "renameReference"),
					new Node(ArgPredicates.SAMPLE_P, "renameSample"),
					new Node(ArgPredicates.VARIANT_P, "renameVariant")	};
		}
	}

	/**
	 * Unlike the create, update and rename lists, this one has no PROJECT_P entry, so remove help
	 * offers no project section.
	 */
	private Node[] getRemoves() {
		// If Sequence Blueprint is allowed then slightly different list
		if (AmpliconProject.allowSequenceBlueprint()) {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "removeAmplicon"),
					new Node(ArgPredicates.BLUEPRINT_P, "removeBlueprint"),
					new Node(ArgPredicates.MID_P, "removeMid"),
					new Node(ArgPredicates.MIDGROUP_P, "removeMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "removeMultiplexer"),
					new Node(ArgPredicates.READ_DATA_P, "removeReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "removeReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "removeReference"),
					new Node(ArgPredicates.SAMPLE_P, "removeSample"),
					new Node(ArgPredicates.VARIANT_P, "removeVariant")	};
		} else { 
				return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "removeAmplicon"),
					new Node(ArgPredicates.MID_P, "removeMid"),
					new Node(ArgPredicates.MIDGROUP_P, "removeMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "removeMultiplexer"),
					new Node(ArgPredicates.READ_DATA_P, "removeReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "removeReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "removeReference"),
					new Node(ArgPredicates.SAMPLE_P, "removeSample"),
					new Node(ArgPredicates.VARIANT_P, "removeVariant")	};
		}
	}

	private Node[] getComputations() {
		return new Node[]{
				new Node(ArgPredicates.START_P, "computationStart"),
				new Node(ArgPredicates.STOP_P, "computationStop"),
				new Node(ArgPredicates.STATUS_P, "computationStatus"),
				new Node(ArgPredicates.LOAD_DETECTED_VARIANTS_P, "computationLoadDetectedVariants")
		};
	}

	private Node[] getReports() {
		return new Node[]{
				new Node(ArgPredicates.VARIANT_HITS_P, "reportVariantHits"),
				new Node(ArgPredicates.ALIGNMENT_P, "reportAlignment")
		};
	}

	private Node[] getLists() {
		// If Sequence Blueprint is allowed then slightly different list
		// NOTE: Does *not* include list Primer
		if (AmpliconProject.allowSequenceBlueprint()) {
			// Blueprint sits after Mid here, which matters only for text-mode matching order,
			// since HTML output is sorted.
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "listAmplicon"),
					new Node(ArgPredicates.MID_P, "listMid"),
					new Node(ArgPredicates.BLUEPRINT_P, "listBlueprint"),
					new Node(ArgPredicates.MIDGROUP_P, "listMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "listMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "listProject"),
					new Node(ArgPredicates.PARAMETER_P, "listParameter"),
					new Node(ArgPredicates.READ_DATA_P, "listReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "listReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "listReference"),
					new Node(ArgPredicates.SAMPLE_P, "listSample"),
					new Node(ArgPredicates.VARIANT_P, "listVariant")	};
		} else {
			return new Node[]{
					new Node(ArgPredicates.AMPLICON_P, "listAmplicon"),
					new Node(ArgPredicates.MID_P, "listMid"),
					new Node(ArgPredicates.MIDGROUP_P, "listMidGroup"),
					new Node(ArgPredicates.MULTIPLEXER_P, "listMultiplexer"),
					new Node(ArgPredicates.PROJECT_P, "listProject"),
					new Node(ArgPredicates.PARAMETER_P, "listParameter"),
					new Node(ArgPredicates.READ_DATA_P, "listReadData"),
					new Node(ArgPredicates.READ_GROUP_P, "listReadGroup"),
					new Node(ArgPredicates.REFERENCE_P, "listReference"),
					new Node(ArgPredicates.SAMPLE_P, "listSample"),
					new Node(ArgPredicates.VARIANT_P, "listVariant")	};
		}
	}

	private Node[] getUtilities() {
		return new Node[]{
				new Node(ArgPredicates.VALIDATE_NAME_P, "utilityValidateNames"),
				new Node(ArgPredicates.VALIDATE_FOR_COMPUTATION_P, "utilityValidateForComputation"),
				new Node(ArgPredicates.MAKE_SETUP_SCRIPT_P, "utilityMakeSetupScript"),
				new Node(ArgPredicates.CLONE_P, "utilityClone"),
				new Node(ArgPredicates.EXECUTE_P, "utilityExecute")
		};
	}

	private Node[] getSets() {
		return new Node[]{
				new Node(ArgPredicates.VERBOSE_P, "setVerbose"),			
				new Node(ArgPredicates.ON_ERRORS_P, "setOnErrors"),
				new Node("currDir", "setCurrDir"),
				new Node(ArgPredicates.OUTPUT_FILE_OVERWRITE_POLICY, "setOutputFileOverwritePolicy")
		};
	}

	private Node[] getShows() {
		return new Node[]{
				new Node(ArgPredicates.ENVIRONMENT_P, "showEnvironment")
		};
	}

	private Node[] getGenerals() {
		// Topics not tied to a command, matched by plain names; commandLine reaches the same
		// resource as getCommandLineHelp.
		return new Node[]{
				new Node("commandLine", "generalCommandLine"),
				new Node("parsing", "generalParsing"),
				new Node("filePaths", "generalFilePaths"),
				new Node("tabularCommands", "generalTabularCommands"),
				new Node("recordNames", "generalRecordNames"),
				new Node("abbreviations", "generalAbbreviations"),
				new Node("multiplexing", "generalMultiplexing")
		};
	}

	/**
	 * Recursive descent: the argument at index selects one child of node, and once every argument
	 * is consumed, the reached node's text is sent as a notification. For example, if args[0]
	 * satisfies CREATE_P and args[1] satisfies AMPLICON_P, the call at index 2 equals args.size()
	 * and shows createAmplicon.
	 */
	private void process(List<String> args, int index, Node node,
			CliFeedback feedback){
		if (index == args.size()) {
			feedback.notify(getHelpText(node.getTextResourceName()));
			return;
		}
		String arg = args.get(index);
		Node[] children = node.getChildren();
		for (int i = 0; i < children.length; i++) {
			Node child = children[i];
			if (child.match(arg)) {
				process(args, index + 1, child, feedback);
				return;
			}
		}
		// Thrown for an unmatched argument at any depth, including any argument past a leaf; the
		// message quotes every argument, not just the failing one.
		throw new CommandException(
				"There is no help section for '" + getConcatenation(args) + "'");
	}
	
	/**
	 * Same walk as process, but it ends by writing the whole subtree below the reached node, so an
	 * empty argument list writes every section.
	 */
	private void processHTML(Writer w, List<String> args, int index, Node node){
		if (index == args.size()) {
			printSubTreeHTML(w, node, index);
			return;
		}
		String arg = args.get(index);
		// Sorts a copy so the stored arrays keep their declaration order, which process relies on
		// for matching.
		Node[] children = node.getChildren().clone();
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			Node child = children[i];
			if (child.match(arg)) {
				processHTML(w, args, index + 1, child);
				return;
			}
		}
		throw new CommandException(
				"There is no help section for '" + getConcatenation(args) + "'");
	}

	/**
	 * Pre-order walk: a node's text is written before its children, which follow sorted by
	 * resource name. Text is escaped with XMLUtilities.toHTML and wrapped in code tags between
	 * horizontal rules.
	 */
	private void printSubTreeHTML(Writer w, Node node, int index) {
		try {
			String resourceName = node.getTextResourceName();
			// Skips the root, whose resource name is empty and has no text.
			if (!resourceName.equals("")) {
				w.write("<hr><code>");
				w.write(XMLUtilities.toHTML(getHelpText(resourceName)));
				w.write("<hr></code>");
			}
		} catch(IOException e) {
			throw new CommandException("I/O Error writing help file");
		}
		Node[] children = node.getChildren().clone();
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			Node child = children[i];
			printSubTreeHTML(w, child, index + 1);
		}
	}

	/**
	 * Declares one option taking a value that the validator requires to be nonempty, and one flag
	 * option. Each is registered with the two abbreviation parts listed in the notes at the end of
	 * the class.
	 */
	protected ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addOption(OPT_HTML_FILE, "-helpH", "TMLFile",
				ArgValidators.ANY_NONEMPTY);
		spec.addFlagOption(OPT_BROWSER, "-brow", "ser");
		return spec;
	}

	protected HandlerResult execute(
			Map<String, String> options, Command command) {
		List<String> args = command.getArguments();
		CliFeedback feedback = command.getFeedback();
		// Either option selects HTML mode; otherwise help goes out as plain text through the
		// feedback.
		boolean viewInBrowser = options.containsKey(OPT_BROWSER);
		if (options.containsKey(OPT_HTML_FILE) || viewInBrowser) {
			String userPath = options.get(OPT_HTML_FILE);
			String truePath = null;
			// Only -browser was given: write to a temporary file, deleted at JVM exit, which the
			// browser then opens.
			if (userPath == null) {
				try {
					File tempFile =
						File.createTempFile("AmpliconVariantAnalyzer_CLI", ".html");
					tempFile.deleteOnExit();
					truePath = tempFile.getAbsolutePath();
				} catch(IOException e) {
					// Failure is only a warning; truePath stays null, so nothing is written and no
					// browser starts.
					feedback.warn("Cannot create temporary file for html help: " +
						"Try explicitly using -helpHTMLFile to specify an area " +
						"of the disk where you have write permission.");
					truePath = null;
				}
			} else {
				// With an explicit path, the browser flag is recomputed. Any path but "-" opens
				// the browser even without -browser, while "-" turns it off and is passed to
				// withPathWriter unchanged.
				viewInBrowser = !userPath.equals("-");
				// Made absolute so the file URL built below carries a full path.
				truePath = viewInBrowser ? new File(userPath).getAbsolutePath() : userPath;
			}
			if (truePath != null) {
				// Captures args, so args must stay effectively final. The title block and the
				// top-level help text appear only for the full page, when no arguments were given.
				Closure<Writer> c = new Closure<Writer>() {
					public void execute(Writer writer) {
						try {
							writer.write("<html><head></head><body>");
							if (args.size() == 0) {
								writer.write("<h1 align=center>");
								writer.write(XMLUtilities.toHTML(
									RESOURCES.getString("APP_TITLE") + " - "));
								writer.write(XMLUtilities.toHTML(RESOURCES.getString("APP_CLI")));
								writer.write("</h1>");
								writer.write("<h2 align=center>");
								writer.write(XMLUtilities.toHTML(RESOURCES.getString("version")));
								writer.write("<br>");
								writer.write(XMLUtilities.toHTML(RESOURCES.getString("copyright")));
								writer.write("</h2>");
								writer.write("<code>");
								writer.write(XMLUtilities.toHTML(getHelpText("help")));
								writer.write("</code>");
								writer.write("<HR>");
							}
							// Starts at the root: with no arguments this writes every section;
							// otherwise the arguments select a subtree.
							processHTML(writer, args, 0, _root);
							writer.write("</body></html>");
						} catch(IOException e) {
							throw new CommandException("I/O Error writing help file");
						}
					}
				};
				// Writing finishes before the browser is asked to open the file.
				_cliUtils.withPathWriter(_context, feedback, truePath, c);
				if (viewInBrowser) {
					URL helpURL = null;
					try {
						// Builds a file URL with an empty host. Any failure here or in the
						// launcher only warns, naming the URL if it was built, or else the
						// exception message.
						helpURL = new URL("file", "", truePath);
						BrowserLauncher.openURL(helpURL.toString());
					} catch(Exception e) {
						feedback.warn("Cannot launch browser to open help file: " + 
							(helpURL == null ? e.getLocalizedMessage() : helpURL.toString()));
					}
				}
			}
		} else {
			// Text mode with no arguments shows the top-level help resource instead of walking the
			// tree.
			if (args.size() == 0) {
				feedback.notify(getHelpText("help"));
			} else {
				process(args, 0, _root, feedback);
			}
		}
		// Every path that gets here returns a fresh default result; failures leave through
		// exceptions instead.
		return new HandlerResultImpl();
	}
	//commandName: help
	//longDescription: Display interactive help, either within this session or in an HTML page

	//---------------------------------------------------------------------------------------
	//subSectionName helpOptions
	//---------------------------------------------------------------------------------------
	//optionName: helpHTMLFile
	//shortAbbreviation: -helpH
	//longAbbreviation: TMLFile
	//multiplicity: OPTIONAL
	//valueName: filePath
	//briefDescription: Write HTML page to filePath
	//---------------------------------------------------------------------------------------
	//optionName: browser
	//shortAbbreviation: -brow
	//longAbbreviation: ser
	//multiplicity: OPTIONAL
	//briefDescription: Open browser with resulting HTML page
	//---------------------------------------------------------------------------------------

}
