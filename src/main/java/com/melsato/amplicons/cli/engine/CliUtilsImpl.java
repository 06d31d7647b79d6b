/*
 * Shared helpers for the amplicon command-line engine: parsing raw command arguments into an
 * option map and leftover arguments, finding project records by name, checking and repairing name
 * uniqueness, sending output to stdout or to files as CSV or TSV, and formatting user-facing
 * messages with their chain of input locations. Most methods read the Map<String, String> built by
 * parseOptions, in which a key that is present with an empty value means the option was given with
 * no value and is often treated as clearing a setting. Interactive prompts read one line at a time
 * through getValidResponse. The only instance state is a FileUtils used by resolvePath; everything
 * else is computed from arguments.
 */
package com.melsato.amplicons.cli.engine;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.F1;
import com.melsato.FileUtils;
import com.melsato.FileUtilsImpl;
import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.Predicate;
import com.melsato.Some;
import com.melsato.SomeImpl;
import com.melsato.Transformer;
import com.melsato.Utilities;
import com.melsato.amplicons.cli.CliSaveCallback;
import com.melsato.amplicons.cli.ErrorBehavior;
import com.melsato.amplicons.cli.ReaderFactory;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.NucleotideSequence;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.PrimaryPdrWithMIDGroupIndex;
import com.melsato.amplicons.project.PrimaryPdrWithReferenceIndex;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SaveCallback;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;
import com.melsato.analysis.gui.util.FileUtil;
import com.melsato.collections.ListUtilsImpl;
import com.melsato.collections.TandemRepeat;
import com.melsato.io.csv.CSVWriterWrapper;
import com.melsato.ui.MultiMessageDialog;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CliUtilsImpl implements CliUtils {

    /**
     * Written to only by the reference and MID group disambiguation paths (error level) and by
     * applyReferenceSequence and applyMIDGroup (debug level).
     */
    private static final Log LOG = LogFactory.getLog(CliUtilsImpl.class);

    /**
     * System property that names the library directory directly; getSysLibDirProperty treats an
     * unset or empty value as absent and falls back to a class-path-derived location.
     */
    private static final String LIB_DIR_PROPERTY = "com.melsato.amplicons.cli.libDir";

    /**
     * Joins the parts as prefix, base name, suffix, then counter; for example prefix "p_", base
     * "amp", suffix "_dup" and index 2 give "p_amp_dup2". A null base becomes the text "null"
     * through string concatenation.
     */
    private static String makeCandidateName(final String prefix, final String suffix, final int index, final String base) {
        return prefix + base + suffix + index;
    }

    /**
     * Tries counters 1, 2, 3 and so on until the index reports no record under the candidate, then
     * renames the record to it. A counter is always appended, even when prefix plus base plus
     * suffix alone would be free, so with empty prefix and suffix "amp" becomes "amp1" if that is
     * unused. The loop ends only once a free name is found.
     */
    private static <T extends PrimaryProjectDataRecord> void makeNameUniqueAndNonEmpty(
            final T record, final PrimaryPdrIndex<T> index, final String prefix, final String suffix) {

        final String base = record.getName();
        int i = 1;
        String candidate = makeCandidateName(prefix, suffix, i, base);
        while (!index.getAll(candidate).isEmpty()) {
            ++i;
            candidate = makeCandidateName(prefix, suffix, i, base);
        }
        record.setName(candidate);
    }

    /**
     * Runs the closure on the feedback's output writer, then flushes it without closing, so the
     * shared stream stays open for later output; a flush failure becomes a CommandException.
     */
    private static void withFeedbackOutWriter(final CliFeedback feedback, final Closure<Writer> c) {
        final Writer writer = feedback.getOutWriter();
        c.execute(writer);
        try {
            writer.flush();
        } catch (final IOException e) {
            throw new CommandException("Error flushing stdout", e);
        }
    }

    /**
     * Produces a serial list with a comma before the final "or": each leading string is followed
     * by ", ", then the last three follow as "antepen, pen, or last".
     */
    private static String getOptionConjunction(final Iterable<String> firstStrings, final String antepen, final String pen,
                                               final String last) {
        final StringBuilder builder = new StringBuilder(200);
        for (final String s : firstStrings) builder.append(s).append(", ");
        builder
            .append(antepen).append(", ")
            .append(pen).append(", or ")
            .append(last);
        return builder.toString();
    }

    /**
     * Zero strings give "", one gives it unchanged, two give "a or b". For three or more the last
     * three are removed from the tail of a copy, each removal taking the current last index, so
     * for ["[Y]es", "[N]o", "[C]ancel"] the copy ends empty and the result is "[Y]es, [N]o, or
     * [C]ancel".
     */
    private static String getOptionConjunction(final List<String> strings) {
        final int numStrings = strings.size();
        switch (numStrings) {
            case 0: return "";
            case 1: return strings.get(0);
            case 2: return strings.get(0) + " or " + strings.get(1);
            default: {
                final List<String> firstStrings = new ArrayList<String>(strings);
                final String last = firstStrings.remove(numStrings - 1);
                final String pen = firstStrings.remove(numStrings - 2);
                final String antepen = firstStrings.remove(numStrings - 3);
                return getOptionConjunction(firstStrings, antepen, pen, last);
            }
        }
    }

    /**
     * Builds a reply matcher that accepts an exact case-insensitive match or any reply whose first
     * letter matches the first letter of matchString; with "yes", the replies "Y", "yup" and "YES"
     * all pass.
     */
    private static Predicate<String> getMatchOrFirst(final String matchString) {
        return new Predicate<String>() {
            public boolean evaluate(final String s) {
                // Handled first so charAt(0) is never called on an empty reply; an empty reply
                // matches only when matchString is also empty.
                if (s.isEmpty()) return matchString.isEmpty();
                if (matchString.equalsIgnoreCase(s)) return true;
                final int matchC = Character.toLowerCase(matchString.charAt(0));
                final int c = Character.toLowerCase(s.charAt(0));
                return matchC == c;
            }
        };
    }

    /**
     * Walks from the given description up through each getParent() Optional, with the visitor
     * recursing via accept(this) until a None is reached. The list is then reversed, so the
     * outermost ancestor comes first and the given description comes last. Recursion depth equals
     * the chain length.
     */
    private static List<InputDescription> flattenInputDescriptionChain(final InputDescription chain) {
        final List<InputDescription> flattened = new LinkedList<InputDescription>();
        final OptionalVisitor<Void, InputDescription> visitor = new OptionalVisitor<Void, InputDescription>() {
            public Void visitNone(final None<InputDescription> none) {
                return null;
            }
            public Void visitSome(final Some<InputDescription> some) {
                final InputDescription d = some.object();
                flattened.add(d);
                d.getParent().accept(this);
                return null;
            }
        };
        // Added before the parents are visited so that, once reversed, it is the last element.
        flattened.add(chain);
        chain.getParent().accept(visitor);
        Collections.reverse(flattened);
        return flattened;
    }

    /**
     * Used only by resolvePath to resolve a variable-expanded path against the context's working
     * directory.
     */
    private final FileUtils fileUtils = new FileUtilsImpl();

    /**
     * Opens the file through getFileWriter, runs the closure, and closes the writer on both paths.
     * If the closure throws, the writer is closed and the original throwable is rethrown, unless
     * the close itself fails, in which case that CommandException is thrown instead. A normal
     * close failure is also reported as a CommandException naming the file.
     */
    private void withFileWriter(final File file, final Closure<Writer> c) {
        final Writer writer = getFileWriter(file);
        try {
            c.execute(writer);
        } catch (final Throwable e) {
            try {
                writer.close();
            } catch (final IOException e1) {
                throw new CommandException("Error closing file '" + file.getName() + "'", e1);
            }
            throw e;
        }
        try {
            writer.close();
        } catch (final IOException e) {
            throw new CommandException("Error closing file '" + file.getName() + "'", e);
        }
    }

    /**
     * For command "create", allowed "record name" and leftovers ["a", "b"], the result is "The
     * only non-keyword argument to the 'create' command should be the record name.\nThe following
     * arguments were left over: a b". Leftovers are joined by single spaces, and the verb and
     * plural switch on a count of exactly one.
     */
    public String getExtraNonKeywordsErrorMessage(final String commandName, final String nonKeyWordAllowed,
                                                  final List<String> leftOverArgs) {
        final StringBuilder message = new StringBuilder(200);
        message.append("The only non-keyword argument to the '");
        message.append(commandName);
        message.append("' command should be the ");
        message.append(nonKeyWordAllowed);
        message.append(".\nThe following argument");
        message.append(leftOverArgs.size() == 1 ? " was" : "s were");
        message.append(" left over: ");
        boolean first = true;
        for (final String arg : leftOverArgs) {
            if (!first) message.append(' ');
            message.append(arg);
            first = false;
        }
        return message.toString();
    }

    /**
     * One leftover "x" gives "The 'cmd' command was given an unrecognized argument: x"; two give
     * "...given unrecognized arguments: x y", with no article in the plural form.
     */
    public String getExtraArgumentsErrorMessage(final String commandName, final List<String> leftOverArgs) {
        final StringBuilder message = new StringBuilder(200);
        message.append("The '");
        message.append(commandName);
        message.append("' command was given ");
        message.append(leftOverArgs.size() == 1 ? "an " : "");
        message.append("unrecognized argument");
        message.append(leftOverArgs.size() == 1 ? "" : "s");
        message.append(": ");
        boolean first = true;
        for (final String arg : leftOverArgs) {
            if (!first) message.append(' ');
            message.append(arg);
            first = false;
        }
        return message.toString();
    }

    /**
     * Asks whether to save a modified project, listing the choices through getOptionConjunction
     * and reading the answer with getValidResponse. YES saves through a CliSaveCallback and then
     * clears; NO clears without saving; CANCEL leaves the project selected. Returns true exactly
     * when the project was cleared.
     */
    private boolean interactiveClearProject(final Context context, final AmpliconProject project,
                                            final Reader userInput, final CliFeedback feedback) {

        final Writer writer = feedback.getOutWriter();
        final Collection<ResponseSpec<YesNoCancel>> specs = getYesNoCancelResponseSpecs();
        final List<String> options = new ArrayList<String>(specs.size());
        for (final ResponseSpec<YesNoCancel> spec : specs) options.add(spec.getDescription());
        try {
            final String name = project.getAmpliconProjectDescription().getName();
            writer.write(
                    (new StringBuilder())
                    .append("Modified project '").append(name).append("' was not ")
                    .append("saved.  Would you like to save it now? (")
                    .append(getOptionConjunction(options)).append(")\n")
                    .toString()
            );
            // Flushed so the prompt is visible before the read blocks waiting for input.
            writer.flush();
            final YesNoCancel response = getValidResponse(specs, userInput, writer);
            // The default branch is reached only if YesNoCancel gains a constant that no case
            // handles here.
            switch (response) {
                case YES: {
                    final SaveCallback callback = new CliSaveCallback(project, feedback);
                    project.userSave(callback);
                    context.clearProject();
                    return true;
                }
                case NO: {
                    context.clearProject();
                    return true;
                }
                case CANCEL: return false;
                default: throw new RuntimeException("Unknown response '" + response + "'");
            }
        } catch (final IOException e) {
            throw new CommandException("I/O problem during interaction", e);
        }

    }

    /**
     * Adapts the executor to an F1 so callers can pass command execution around as a function from
     * Command to HandlerResult.
     */
    public F1<Command, HandlerResult> getCommandClosure(final ScriptExecutor executor) {
        return new F1<Command, HandlerResult>() {
            public HandlerResult call(final Command command) {
                return executor.execute(command);
            }
        };
    }

    /**
     * Opening is deferred: each getReader call opens a new buffered reader on the file and pairs
     * it with the display name. A missing file is therefore reported as a CommandException when
     * getReader is called, not when the factory is created.
     */
    public ReaderFactory getFileReaderFactory(final String name, final File file) {
        return new ReaderFactory() {
            public Pair<String, Reader> getReader() {
                return new PairImpl<String, Reader>(name, getFileReader(file));
            }
        };
    }

    /**
     * The path string itself serves as the display name.
     */
    public ReaderFactory getFileReaderFactory(final String path) {
        return getFileReaderFactory(path, new File(path));
    }

    /**
     * Uses the file's path as given, not its absolute form, as the display name.
     */
    public ReaderFactory getFileReaderFactory(final File file) {
        return getFileReaderFactory(file.getPath(), file);
    }

    /**
     * Returns the recognized options keyed by their canonical name from spec.getOptionName,
     * together with the remaining positional arguments in their original order. For example
     * ["-format", "csv", "name"], where -format takes one value, gives {format option: "csv"} and
     * leftovers ["name"]. Flags that take no value are stored with "". Only options that take one
     * value reject repetition; a repeated flag simply overwrites its entry.
     */
    public Pair<Map<String, String>, List<String>> parseOptions(final ArgSpec spec, final List<String> s) {
        // Works on a copy so the caller's list is left untouched; a LinkedList makes removal
        // through the iterator cheap.
        final List<String> sCopy = new LinkedList<String>(s);
        final Map<String, String> options = new HashMap<String, String>(sCopy.size());
        {
            final Iterator<String> i = sCopy.iterator();
            while (i.hasNext()) {
                final String current = i.next();
                if (spec.hasOption(current)) {
                    final String optionName = spec.getOptionName(current);
                    final int numValues = spec.getNumValues(optionName);
                    // The option token is removed before its value is handled, so neither token
                    // remains among the leftovers.
                    i.remove();
                    switch (numValues) {
                        case 0: options.put(optionName, ""); break;
                        case 1: {
                            if (i.hasNext()) {
                                if (options.containsKey(optionName)) {
                                    throw new CommandException(
                                            "Multiple specification of the '" + optionName + "' option"
                                    );
                                }
                                // The next token is taken as the value even if it looks like
                                // another option, and it is checked by spec.validate before being
                                // stored.
                                final String optionValue = i.next();
                                i.remove();
                                spec.validate(optionName, optionValue);
                                options.put(optionName, optionValue);
                                break;
                            } else throw new CommandException("Expecting option value for '" + current + "'");
                        }
                        // Options declared with two or more values are rejected at parse time
                        // rather than partly consumed.
                        default: {
                            throw new RuntimeException(
                                    "This parser does not currently handle options that expect more than one value"
                            );
                        }
                    }
                }
            }
        }
        return new PairImpl<Map<String, String>, List<String>>(options, sCopy);
    }

    /**
     * A present key returns its stored value even when that value is empty; only an absent key
     * yields the default.
     */
    public String getOptional(final Map<String, String> options, final String optionName,
                              final String defaultValue) {
        return options.containsKey(optionName) ? options.get(optionName) : defaultValue;
    }

    /**
     * An empty stored value counts as absent here, so an option given with no value falls back to
     * the default, just like a missing option.
     */
    public String getNullableOptional(final Map<String, String> options,
                                      final String optionName, final String defaultValue) {
        if (options.containsKey(optionName)) {
            final String value = options.get(optionName);
            return value.isEmpty() ? defaultValue : value;
        } else return defaultValue;
    }

    /**
     * A present key with a null or empty value gives the default; any other value is parsed
     * strictly by getBooleanOption, which throws on anything but true or false.
     */
    public boolean getNullableBooleanOption(final Map<String, String> options, final String optionName,
                                            final boolean defaultValue) {
        if (options.containsKey(optionName)) {
            final String value = options.get(optionName);
            return value != null && !value.isEmpty() ? getBooleanOption(value) : defaultValue;
        } else return defaultValue;
    }

    /**
     * An absent option yields the empty string.
     */
    public String getOptional(final Map<String, String> options, final String optionName) {
        return getOptional(options, optionName, "");
    }

    /**
     * The closure runs only when the key is present, and it receives null for an empty value so
     * callers can read that as "clear this setting"; an absent key does not invoke it at all.
     */
    public void onNullableOption(final Map<String, String> options, final String optionName, final Closure<String> c) {
        if (options.containsKey(optionName)) {
            final String value = options.get(optionName);
            c.execute(value.isEmpty() ? null : value);
        }
    }

    /**
     * Matches the whole string, ignoring case.
     */
    public Predicate<String> getPlainMatcher(final String matchString) {
        return new Predicate<String>() {
            public boolean evaluate(final String s) {
                return s.equalsIgnoreCase(matchString);
            }
        };
    }

    /**
     * Accepts abbreviations: s must start with the prefix, and the rest of s must be a leading
     * part of the suffix, all ignoring case. With prefix "-of" and suffix "Ref", "-ofR" passes
     * ("r" starts "ref"), "-of" passes (empty rest), and "-ofRefs" fails. If s is shorter than the
     * prefix, startsWith fails first, so substring is never called with a bad index.
     */
    public Predicate<String> getPrefixSuffixMatcher(final String prefix, final String suffix) {
        return new Predicate<String>() {
            public boolean evaluate(final String s) {
                final String lowerS = s.toLowerCase();
                final String lowerPrefix = prefix.toLowerCase();
                final String lowerSuffix = suffix.toLowerCase();
                final int prefixLength = lowerPrefix.length();
                return lowerS.startsWith(lowerPrefix) && lowerSuffix.startsWith(lowerS.substring(prefixLength));
            }
        };
    }

    /**
     * Same as the four-argument form with null-object support off, so an empty name is looked up
     * like any other.
     */
    public <T> T getOneNamed(
            final String typeName, final PrimaryPdrIndex<T> index, final String name) {
        return getOneNamed(typeName, index, name, false);
    }

    /**
     * Requires exactly one record under the name; zero or several throw a CommandException that
     * uses typeName in the text. With supportNullObject set, a null or empty name returns null
     * before the index is consulted, which callers use to mean "no record", for instance to select
     * or clear a missing reference sequence.
     */
    public <T> T getOneNamed(
            final String typeName, final PrimaryPdrIndex<T> index,
            final String name, final boolean supportNullObject) {
        if (supportNullObject && (name == null || name.isEmpty())) return null;
        final Collection<T> matching = index.getAll(name);
        switch (matching.size()) {
            case 0:
                throw new CommandException("No " + typeName + " with name '" + name + "' exists");
            case 1:
                return matching.iterator().next();
            default:
                throw new CommandException((new StringBuilder())
                        .append("There is more than one ").append(typeName).append(" with ")
                        .append("the name '").append(name).append("'")
                        .toString());
        }
    }

    /**
     * Each of these lookups picks the matching index from ProjectIndices and supplies the
     * lowercase type name used in the error messages of getOneNamed.
     */
    public Amplicon getOneAmplicon(final ProjectIndices indices, final String name) {
        return getOneNamed("amplicon", indices.getAmpliconIndex(), name);
    }

    public SequenceBlueprint getOneSequenceBlueprint(final ProjectIndices indices, final String name) {
        return getOneNamed("blueprint", indices.getSequenceBlueprintIndex(), name);
    }

    public MIDGroup getOneMIDGroup(final ProjectIndices indices, final String name) {
        return getOneNamed("mid group", indices.getMIDGroupIndex(), name);
    }

    public MIDSequence getOneMIDSequence(final ProjectIndices indices, final String name) {
        return getOneNamed("mid", indices.getMIDSequenceIndex(), name);
    }

    public Mux getOneMux(final ProjectIndices indices, final String name) {
        return getOneNamed("multiplexer", indices.getMuxIndex(), name);
    }

    public ReadData getOneReadData(final ProjectIndices indices, final String name) {
        return getOneNamed("read data", indices.getReadDataIndex(), name);
    }

    public ReadDataGroup getOneReadDataGroup(final ProjectIndices indices, final String name) {
        return getOneNamed("read data group", indices.getReadDataGroupIndex(), name);
    }

    public ReferenceSequence getOneReferenceSequence(final ProjectIndices indices, final String name) {
        return getOneNamed("reference sequence", indices.getReferenceSequenceIndex(), name);
    }

    public Sample getOneSample(final ProjectIndices indices, final String name) {
        return getOneNamed("sample", indices.getSampleIndex(), name);
    }

    public Variant getOneVariant(final ProjectIndices indices, final String name) {
        return getOneNamed("variant", indices.getVariantIndex(), name);
    }

    /**
     * Used when several records share a name. Without ofRefOption it always throws, asking for
     * that option. With it, the reference name is resolved (an empty value resolves to null, so
     * records with no reference are selected), and records whose reference is that same object are
     * kept; exactly one is returned and none throws.
     */
    public <T extends HasReferenceSequence<?>> T resolveByReference(
            final String typeName, final String name,
            final String ofRefOption,
            final Collection<T> records,
            final PrimaryPdrIndex<ReferenceSequence> index,
            final Map<String, String> options) {
        if (options.containsKey(ofRefOption)) {
            final String refName = options.get(ofRefOption);
            final ReferenceSequence ref = getOneNamed("reference sequence", index, refName, true);
            final Collection<T> matching = new LinkedList<T>();
            // Compared by identity, so only the instance held by the index counts as a match.
            for (final T record : records) if (record.getReferenceSeq() == ref) matching.add(record);
            switch (matching.size()) {
                case 0:
                    throw new CommandException(
                        "No " + typeName + " '" + name + "' of reference sequence '" + refName + "' exists"
                    );
                case 1:
                    return matching.iterator().next();
                default:
                    LOG.error("Amplicon and reference should form primary key");
                    throw new CommandException("Multiple amplicons found");
            }
        }
        throw new CommandException(
                (new StringBuilder())
                .append("There is more than one ").append(typeName).append(" with ")
                .append("the name '").append(name).append("'; use '").append(ofRefOption).append("' option to ")
                .append("disambiguate")
                .toString()
        );
    }

    /**
     * Same procedure as resolveByReference, narrowing by MID group instead: the option is
     * required, an empty value selects records without a MID group, and matching is by object
     * identity.
     */
    public <T extends HasMIDGroup<?>> T resolveByMIDGroup(
            final String typeName, final String name,
            final String midGroupKey,
            final Collection<T> records,
            final PrimaryPdrIndex<MIDGroup> index,
            final Map<String, String> options) {
        if (options.containsKey(midGroupKey)) {
            final String midGroupName = options.get(midGroupKey);
            final MIDGroup midGroup = getOneNamed("mid group", index, midGroupName, true);
            final Collection<T> matching = new LinkedList<T>();
            for (final T record : records) if (record.getMIDGroup() == midGroup) matching.add(record);
            switch (matching.size()) {
                case 0:
                    throw new CommandException(
                        "No " + typeName + " '" + name + "' of mid group '" + midGroupName + "' exists"
                    );
                case 1: return matching.iterator().next();
                default:
                    LOG.error("Mid and Mid group should form primary key");
                    throw new CommandException("Multiple Mids found");
            }
        }
        throw new CommandException(
                (new StringBuilder())
                .append("There is more than one ").append(typeName).append(" with ")
                .append("the name '").append(name).append("'; use '").append(midGroupKey).append("' option to ")
                .append("disambiguate")
                .toString()
        );
    }

    /**
     * Uses "-ofMidGroup" as the disambiguating option key.
     */
    public <T extends HasMIDGroup<?>> T resolveByMIDGroup(
            final String typeName, final String name,  final Collection<T> records,
            final PrimaryPdrIndex<MIDGroup> index, final Map<String, String> options) {
        return resolveByMIDGroup(typeName, name, "-ofMidGroup", records, index, options);
    }

    /**
     * Exactly one positional argument is taken as the name; several produce the extra-arguments
     * message listing all of them; none produces a request for the record name.
     */
    public String getNameArgument(final String commandName, final List<String> args) {
        final int numArgs = args.size();
        if (numArgs == 1) return args.get(0);
        if (numArgs > 1) {
            throw new CommandException(getExtraNonKeywordsErrorMessage(commandName, "record name", args));
        }
        throw new CommandException(
            "You must supply an argument to the '" + commandName +
            "' command which is the name of the record to create"
        );
    }

    /**
     * Fetches every record with the name and wraps each through the transformer to read its
     * reference. None throws; one is returned, but if ofRefOption is given it must resolve to that
     * record's reference (an empty value matches a record with no reference); several are passed
     * to resolveByReference and the winner is unwrapped.
     */
    public <T> T getRecordByRefSeq(
            final String commandName, final String typeName, final String name,
            final String ofRefOption,
            final PrimaryPdrIndex<T> index, final PrimaryPdrIndex<ReferenceSequence> refIndex,
            final CliFeedback feedback,
            final Transformer<T, HasReferenceSequence<T>> transformer,
            final Map<String, String> options) {

        // The wrapped collection is built before the size check, so the transformer is applied to
        // each candidate even on the paths that throw.
        final Collection<T> byName = index.getAll(name);
        final Collection<HasReferenceSequence<T>> wrapped =
                new CollectionUtilsImpl().collect(byName, transformer);
        final T record;
        switch (byName.size()) {
            case 0:
                throw new CommandException(
                        "No " + typeName + " with name '" + name + "' exists"
                );
            case 1:
                final HasReferenceSequence<T> oneWrapped = wrapped.iterator().next();
                // Even a uniquely named record is rejected when the option names a different
                // reference, so the option never silently selects a record outside its scope.
                if (options.containsKey(ofRefOption)) {
                    final String refName = options.get(ofRefOption);
                    final ReferenceSequence refSeq = getOneNamed("reference sequence", refIndex, refName, true);
                    if (refSeq != oneWrapped.getReferenceSeq()) {
                        throw new CommandException(
                            typeName + " named '" + name + "' is unique, but is not associated " +
                            "with the reference sequence specified by the " + ofRefOption + " option"
                        );
                    }
                }
                record = byName.iterator().next();
                break;
            default:
                record = resolveByReference(typeName, name, ofRefOption, wrapped, refIndex, options).getWrapped();
                break;
        }
        return record;
    }

    public <T> T getRecordByMIDGroup(
            final String commandName, final String typeName, final String name,
            final PrimaryPdrIndex<T> index, final PrimaryPdrIndex<MIDGroup> midGroupIndex,
            final CliFeedback feedback,
            final Transformer<T, HasMIDGroup<T>> transformer,
            final Map<String, String> options) {
        return getRecordByMIDGroup(commandName, typeName, name, "-ofMidGroup",
                index, midGroupIndex, feedback, transformer, options);
    }

    /**
     * Same procedure as getRecordByRefSeq but keyed on the MID group: a unique name must still
     * agree with any midGroupKey option, and duplicate names are settled through
     * resolveByMIDGroup.
     */
    public <T> T getRecordByMIDGroup(
            final String commandName, final String typeName,
            final String name, final String midGroupKey,
            final PrimaryPdrIndex<T> index, final PrimaryPdrIndex<MIDGroup> midGroupIndex,
            final CliFeedback feedback,
            final Transformer<T, HasMIDGroup<T>> transformer,
            final Map<String, String> options) {

        final Collection<T> byName = index.getAll(name);
        final Collection<HasMIDGroup<T>> wrapped =
                new CollectionUtilsImpl().collect(byName, transformer);
        final T record;
        switch (byName.size()) {
            case 0:
                throw new CommandException(
                        "No " + typeName + " with name '" + name + "' exists"
                );
            case 1:
                final HasMIDGroup<T> oneWrapped = wrapped.iterator().next();
                if (options.containsKey(midGroupKey)) {
                    final String midGroupName = options.get(midGroupKey);
                    final MIDGroup midGroup = getOneNamed("mid group", midGroupIndex, midGroupName, true);
                    if (midGroup != oneWrapped.getMIDGroup()) {
                        throw new CommandException(
                            typeName + " named '" + name + "' is unique, but is not in " +
                            "the mid group specified by the " + midGroupKey + " option"
                        );
                    }
                }
                record = byName.iterator().next();
                break;
            default:
                record = resolveByMIDGroup(
                        typeName, name, midGroupKey, wrapped, midGroupIndex, options
                ).getWrapped();
                break;
        }
        return record;
    }

    /**
     * Uses "-ofRef" as the filtering option key.
     */
    public <T> Collection<T> getRecordsByRefSeq(
            final PrimaryPdrIndex<ReferenceSequence> refIndex, final Collection<T> all,
            final Transformer<T, HasReferenceSequence<T>> transformer,
            final Map<String, String> options) {
        return getRecordsByRefSeq("-ofRef", refIndex, all, transformer, options);
    }

    /**
     * When the option is present, keeps the records whose reference is the same object as the one
     * named (an empty value selects those without a reference) and returns them in a new list.
     * When absent, the input collection itself is returned unfiltered.
     */
    public <T> Collection<T> getRecordsByRefSeq(final String ofRefOptionKey,
            final PrimaryPdrIndex<ReferenceSequence> refIndex, final Collection<T> all,
            final Transformer<T, HasReferenceSequence<T>> transformer,
            final Map<String, String> options) {

        if (options.containsKey(ofRefOptionKey)) {
            final String refName = options.get(ofRefOptionKey);
            final ReferenceSequence ref = getOneNamed("reference sequence", refIndex, refName, true);
            final CollectionUtils collectionUtils = new CollectionUtilsImpl();
            final Collection<T> matching = new LinkedList<T>();
            final Collection<HasReferenceSequence<T>> wrappedAll =
                    collectionUtils.collect(all, transformer);
            for (final HasReferenceSequence<T> wrapped : wrappedAll) {
                if (wrapped.getReferenceSeq() == ref) matching.add(wrapped.getWrapped());
            }
            return matching;
        } else {
            return all;
        }

    }

    /**
     * Uses "-ofMidGroup" as the filtering option key.
     */
    public <T> Collection<T> getRecordsByMIDGroup(
            final PrimaryPdrIndex<MIDGroup> midGroupIndex, final Collection<T> all,
            final Transformer<T, HasMIDGroup<T>> transformer,
            final Map<String, String> options) {
        return getRecordsByMIDGroup("-ofMidGroup", midGroupIndex, all, transformer, options);
    }

    /**
     * Filters like getRecordsByRefSeq but on the MID group; an absent option returns the input
     * collection itself.
     */
    public <T> Collection<T> getRecordsByMIDGroup(final String midGroupKey,
            final PrimaryPdrIndex<MIDGroup> midGroupIndex, final Collection<T> all,
            final Transformer<T, HasMIDGroup<T>> transformer,
            final Map<String, String> options) {

        if (options.containsKey(midGroupKey)) {
            final String midGroupName = options.get(midGroupKey);
            final MIDGroup midGroup = getOneNamed("mid group", midGroupIndex, midGroupName, true);
            final CollectionUtils collectionUtils = new CollectionUtilsImpl();
            final Collection<T> matching = new LinkedList<T>();
            final Collection<HasMIDGroup<T>> wrappedAll =
                    collectionUtils.collect(all, transformer);
            for (final HasMIDGroup<T> wrapped : wrappedAll) {
                if (wrapped.getMIDGroup() == midGroup) matching.add(wrapped.getWrapped());
            }
            return matching;
        } else {
            return all;
        }

    }

    /**
     * Decides whether a new record called name could be created without clashing on (name,
     * reference). With -reference, a clash is a same-named record whose reference has that name;
     * without it the new record would have no reference, so a clash is a same-named record lacking
     * one. For example, with "amp" on "chr1", creating "amp" with -reference chr1 gives false,
     * with chr2 gives true, and with no -reference gives true.
     */
    public <T> boolean isValidToCreate(final Transformer<T, HasReferenceSequence<T>> transformer,
                                       final PrimaryPdrIndex<T> index, final String name,
                                       final Map<String, String> options) {

        final Collection<T> nameMatches = index.getAll(name);
        final Collection<HasReferenceSequence<T>> wrapped =
                (new CollectionUtilsImpl()).collect(nameMatches, transformer);
        if (nameMatches.isEmpty()) return true;   // No name matches; no possibility of containing duplicate
        if (options.containsKey("-reference")) {
            final String refName = options.get("-reference");
            if (options.containsKey("-ofRef")) {
                final String ofRefName = options.get("-ofRef");
                // When both are given they must be identical strings, since the lookup reference
                // and the new record's reference must agree.
                if (!ofRefName.equals(refName)) {
                    throw new CommandException("'-ofRef' and '-reference' option values must match");
                }
            }
            for (final HasReferenceSequence<T> record : wrapped) {
                final ReferenceSequence reference = record.getReferenceSeq();
                // Compared by name here rather than by resolving the reference object, so the
                // reference named in the option need not exist for this check to run.
                if (reference != null && reference.getName().equals(refName)) return false;
            }
            return true;    // We found no record that has a matching reference sequence name
        } else {
            for (final HasReferenceSequence<T> record : wrapped) {
                if (record.getReferenceSeq() == null) return false;
            }
            return true;    // We found no record without a reference sequence
        }
    }

    /**
     * Mirrors isValidToCreate for (name, MID group): with -midGroup a clash is a same-named record
     * in a group with that name, and without it a clash is a same-named record that has no group;
     * -ofMidGroup, if given, must equal -midGroup.
     */
    public <T> boolean isValidToCreateWithMIDGroup(
            final Transformer<T, HasMIDGroup<T>> transformer,
            final PrimaryPdrIndex<T> index, final String name,
            final Map<String, String> options) {

        final Collection<T> nameMatches = index.getAll(name);
        final Collection<HasMIDGroup<T>> wrapped =
                (new CollectionUtilsImpl()).collect(nameMatches, transformer);
        if (nameMatches.isEmpty()) return true; // No name matches; no possibility of containing duplicate
        if (options.containsKey("-midGroup")) {
            final String midGroupName = options.get("-midGroup");
            if (options.containsKey("-ofMidGroup")) {
                final String ofMidGroupName = options.get("-ofMidGroup");
                if (!ofMidGroupName.equals(midGroupName)) {
                    throw new CommandException("'-ofMidGroup' and '-midGroup' option values must match");
                }
            }
            for (final HasMIDGroup<T> record : wrapped) {
                final MIDGroup midGroup = record.getMIDGroup();
                if (midGroup != null && midGroup.getName().equals(midGroupName)) return false;
            }
            return true;    // We found no record that has a matching mid group name
        } else {
            for (final HasMIDGroup<T> record : wrapped) {
                if (record.getMIDGroup() == null) return false;
            }
            return true;    // We found no record without a mid group
        }

    }

    /**
     * Asks the composite index for records keyed by the new name together with the record's
     * current reference; the rename is allowed only when that lookup is empty.
     */
    public <T> boolean isValidToRename(
            final Transformer<T, HasReferenceSequence<T>> transformer,
            final PrimaryPdrWithReferenceIndex<T> index,
            final T record, final String newName) {
        final HasReferenceSequence<T> wrapped = transformer.transform(record);
        final Collection<T> matches = index.getAll(newName, wrapped.getReferenceSeq());
        return matches.isEmpty();
    }

    /**
     * Same test keyed by the new name together with the record's current MID group.
     */
    public <T> boolean isValidToRenameWithMIDGroup(
            final Transformer<T, HasMIDGroup<T>> transformer,
            final PrimaryPdrWithMIDGroupIndex<T> index,
            final T record, final String newName) {
        final HasMIDGroup<T> wrapped = transformer.transform(record);
        final Collection<T> matches = index.getAll(newName, wrapped.getMIDGroup());
        return matches.isEmpty();
    }

    /**
     * Unlike getOptionConjunction, no comma goes before the joining word: ["a", "b", "c"] with
     * "and" gives "a, b and c", two items give "a and b", one gives it unchanged, and none gives
     * "".
     */
    public String createCommaSeparatedList(final List<String> items, final String andOrWord) {
        final int size = items.size();
        switch (size) {
            case 0: return "";
            case 1: return items.get(0);
            default: {
                final StringBuilder sb = new StringBuilder(200);
                sb.append(items.get(0));
                for (int i = 1; i <= size - 2; ++i) sb.append(", ").append(items.get(i));
                sb.append(' ').append(andOrWord).append(' ');
                sb.append(items.get(size - 1));
                return sb.toString();
            }
        }
    }

    /**
     * Does nothing without -reference. An empty value clears the record's reference. Otherwise the
     * reference must exist uniquely, and the (name, reference) pair is checked in the record
     * index: no holder means the reference is set, the record itself already holding it means
     * nothing changes, and any other holder throws a uniqueness error.
     */
    public <T extends PrimaryProjectDataRecord> void applyReferenceSequence(
            final Transformer<T, HasReferenceSequence<T>> transformer,
            final ProjectIndices indices, final Map<String, String> options,
            final PrimaryPdrWithReferenceIndex<T> recordIndex, final T record) {
        if (options.containsKey("-reference")) {
            final String name = record.getName();
            final String refName = options.get("-reference");
            final HasReferenceSequence<T> wrapped = transformer.transform(record);
            LOG.debug(name + ": " + refName);
            if (refName.isEmpty()) wrapped.setReferenceSeq(null); else {
                final ReferenceSequence ref = getOneReferenceSequence(indices, refName);
                final Collection<T> matching = recordIndex.getAll(name, ref);
                switch (matching.size()) {
                    case 0: {
                        wrapped.setReferenceSeq(ref);
                        break;
                    }
                    case 1: {
                        // Identity with the wrapped record means the record already holds this
                        // reference, so reapplying it is allowed.
                        if (matching.iterator().next() == wrapped.getWrapped()) break;
                        else throw new CommandException(
                            "Setting the reference of '" + name + "' would result in a uniqueness " +
                            "constraint violation"
                        );
                    }
                    default: throw new CommandException(
                        "Setting the reference of '" + name + "' would result in a uniqueness " +
                        "constraint violation"
                    );
                }
            }
        }
    }

    /**
     * Same procedure as applyReferenceSequence using -midGroup: empty clears the group, otherwise
     * the (name, group) pair must be free or already held by this same record.
     */
    public <T extends PrimaryProjectDataRecord> void applyMIDGroup(
            final Transformer<T, HasMIDGroup<T>> transformer,
            final ProjectIndices indices, final Map<String, String> options,
            final PrimaryPdrWithMIDGroupIndex<T> recordIndex, final T record) {
        if (options.containsKey("-midGroup")) {
            final String name = record.getName();
            final String midGroupName = options.get("-midGroup");
            final HasMIDGroup<T> wrapped = transformer.transform(record);
            LOG.debug(name + ": " + midGroupName);
            if (midGroupName.isEmpty()) wrapped.setMIDGroup(null); else {
                final MIDGroup midGroup = getOneMIDGroup(indices, midGroupName);
                final Collection<T> matching = recordIndex.getAll(name, midGroup);
                switch (matching.size()) {
                    case 0: {
                        wrapped.setMIDGroup(midGroup);
                        break;
                    }
                    case 1: {
                        if (matching.iterator().next() == wrapped.getWrapped()) break;
                        else throw new CommandException(
                            "Setting the Mid Group of '" + name + "' would result in a uniqueness " +
                            "constraint violation"
                        );
                    }
                    default: throw new CommandException(
                        "Setting the Mid Group of '" + name + "' would result in a uniqueness " +
                        "constraint violation"
                    );
                }
            }

        }
    }

    /**
     * An alias registered in the context maps to its original read data name; any other name is
     * returned unchanged for a direct lookup.
     */
    public String getReadDataLookupName(final Context context, final String name) {
        return context.isReadDataAliasExist(name) ? context.getOriginalReadData(name) : name;
    }

    /**
     * Throws a CommandException explaining how to select a project when none is set.
     */
    public AmpliconProject getProject(final Context context) {
        if (context.isProjectSet()) return context.getProject();
        throw new CommandException(
                (new StringBuilder())
                .append("A project must first be selected; use command line '-project' option")
                .append(" or the 'open' or 'create project' commands")
                .toString()
        );
    }

    /**
     * Defaults to TSV; accepts "csv" or "tsv" in any letter case and rejects every other value.
     */
    public TableFormat getTableFormat(final Map<String, String> options) {
        if (options.containsKey("-format")) {
            final String formatString = options.get("-format");
            if (formatString.equalsIgnoreCase("csv")) {
                return TableFormat.CSV;
            } else if (formatString.equalsIgnoreCase("tsv")) {
                return TableFormat.TSV;
            } else {
                throw new CommandException(
                        "Format in '-format' option must be 'csv' or 'tsv'"
                );
            }
        } else {
            return TableFormat.TSV;
        }
    }

    public TableFormat getTableFormat(final Map<String, String> options, final File file) {
        // A ".csv" extension selects CSV only when -format is absent; an explicit -format always
        // decides. For example "out.csv" with -format tsv gives TSV, and "out.txt" without -format
        // gives TSV.
        return FileUtil.getExtension(file).equalsIgnoreCase("csv") && !options.containsKey("-format") ?
                TableFormat.CSV : getTableFormat(options);
    }

    /**
     * CSV uses the wrapper's default separator; TSV passes a tab as the separator.
     */
    public CSVWriter getCsvWriter(final TableFormat format, final Writer writer) {
        switch (format) {
            case CSV: return new CSVWriterWrapper(writer);
            case TSV: return new CSVWriterWrapper(writer, '\t');
            default:
                // Reached only if TableFormat gains a constant with no case here; with assertions
                // off, CSV output is used.
                assert false;   // We should not get here
                return new CSVWriterWrapper(writer);
        }
    }

    /**
     * Clears the current project without prompting, warning when unsaved changes are dropped; it
     * does nothing when no project is set.
     */
    public void clearProjectWarnModified(final Context context, final CliFeedback feedback) {
        if (context.isProjectSet()) {
            final AmpliconProject project = context.getProject();
            if (project.isModified()) {
                // The name is read before clearProject so it is still available for the warning.
                final String name = project.getAmpliconProjectDescription().getName();
                context.clearProject();
                feedback.warn(
                        (new StringBuilder())
                        .append("Modified project '").append(name).append("' was not ")
                        .append("saved")
                        .toString()
                );
            } else {
                context.clearProject();
            }
        }
    }

    /**
     * Returns whether the context ends up with no project. Only an interactive session with a
     * modified project prompts, and false arises only when the user cancels; non-interactive
     * sessions drop unsaved changes with a warning, as clearProjectWarnModified does.
     */
    public boolean safeClearProject(final Context context,
                                    final Reader userInput, final CliFeedback feedback) {
        if (context.isProjectSet()) {
            final AmpliconProject project = context.getProject();
            if (project.isModified()) {
                if (context.isInteractive()) return interactiveClearProject(context, project, userInput, feedback);
                else {
                    final String name = project.getAmpliconProjectDescription().getName();
                    context.clearProject();
                    feedback.warn(
                            (new StringBuilder())
                            .append("Modified project '").append(name).append("' was not ")
                            .append("saved")
                            .toString()
                    );
                    return true;
                }
            } else {
                context.clearProject();
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns a buffered reader that the caller must close; a missing or unreadable file becomes a
     * CommandException naming the absolute path.
     */
    public Reader getFileReader(final File file) {
        try {
            return new BufferedReader(new FileReader(file));
        } catch (final FileNotFoundException e) {
            throw new CommandException(
                    (new StringBuilder())
                    .append("Could not read file '").append(file.getAbsolutePath()).append("'")
                    .toString(), e
            );
        }
    }

    /**
     * FileOutputStream truncates an existing file, and OutputStreamWriter without a charset
     * encodes with the platform default. The caller must close the writer.
     */
    public Writer getFileWriter(final File file) {
        try {
            return new OutputStreamWriter(new FileOutputStream(file));
        } catch (final FileNotFoundException e) {
            throw new CommandException(
                    (new StringBuilder())
                    .append("Could not write to file '").append(file.getAbsolutePath()).append("'")
                    .toString(), e
            );
        }
    }

    /**
     * The path "-" writes to stdout via the feedback writer. Any other path has its variables
     * expanded and is resolved against the working directory, then the context's overwrite policy
     * is applied before the file is opened, so it runs before any truncation takes place.
     */
    public void withPathWriter(final Context context, final CliFeedback feedback,
                               final String path, final Closure<Writer> c) {
        if (path.equals("-")) withFeedbackOutWriter(feedback, c);
        else {
            final File file = resolvePath(context, path);
            context.getOutputFileOverwritePolicy().applyTo(file.getAbsolutePath(), feedback);
            withFileWriter(resolvePath(context, path), c);
        }
    }

    /**
     * -outputFile, including its "-" form, goes through withPathWriter; without that option output
     * goes to stdout.
     */
    public void withWriter(final Context context, final CliFeedback feedback,
                           final Map<String, String> options, final Closure<Writer> c) {
        if (options.containsKey("-outputFile")) {
            final String path = options.get("-outputFile");
            withPathWriter(context, feedback, path, c);
        } else withFeedbackOutWriter(feedback, c);
    }

    /**
     * The table format is fixed before any writing starts: for a file from its extension and
     * -format, for stdout from -format alone. Output is then delegated to withWriter, which
     * chooses and later closes or flushes the underlying writer.
     */
    public void withCsvWriter(final Context context, final CliFeedback feedback,
                              final Map<String, String> options, final Closure<CSVWriter> c) {
        final TableFormat format;
        if (options.containsKey("-outputFile")) {
            final String path = options.get("-outputFile");
            final File file = resolvePath(context, path);
            context.getOutputFileOverwritePolicy().applyTo(file.getAbsolutePath(), feedback);
            format = getTableFormat(options, file);
        } else format = getTableFormat(options);
        // Wraps the caller's closure so the CSVWriter is built over whichever writer withWriter
        // supplies; the CSVWriter itself is not closed here.
        final Closure<Writer> writerClosure = new Closure<Writer>() {
            public void execute(final Writer writer) {
                final CSVWriter csvWriter = getCsvWriter(format, writer);
                c.execute(csvWriter);
            }
        };
        withWriter(context, feedback, options, writerClosure);
    }

    /**
     * Returns null for a missing record, whereas the getCanonical overloads for records below
     * return "".
     */
    public String getCanonicalNameOrNull(final PrimaryProjectDataRecord pPdr) {
        if (pPdr == null) return null;
        return pPdr.getName();
    }

    /**
     * The record overloads map null to "" so a blank field is printed; the enum overloads map null
     * to null.
     */
    public String getCanonical(final ReferenceSequence r) {
        if (r == null) return "";
        return r.getName();
    }

    public String getCanonical(final Sample s) {
        if (s == null) return "";
        return s.getName();
    }

    public String getCanonical(final MIDGroup midGroup) {
        if (midGroup == null) return "";
        return midGroup.getName();
    }

    /**
     * Unlike the other enum overloads, a null status is not checked here, and a switch on null
     * throws NullPointerException. The trailing return exists because Java requires one after an
     * enum switch with no default.
     */
    public String getCanonical(final Variant.VariantStatus status) {
        switch (status) {
            case ACCEPTED: return "accepted";
            case PUTATIVE: return "putative";
            case REJECTED: return "rejected";
        }
        return "accepted";  // We should not get here
    }

    /**
     * Lowercase keyword for each encoding; the trailing null return satisfies the compiler for the
     * enum switch.
     */
    public String getCanonical(final MuxDesign.MuxDesignEncoding encoding) {
        if (encoding == null) return null;
        switch (encoding) {
            case BOTH: return "both";
            case EITHER: return "either";
            case PRIMER1: return "primer1";
            case PRIMER2: return "primer2";
        }
        return null;    // We should not get here
    }

    public String getCanonical(final MuxDesign.MuxDesignChemistry chemistry) {
        if (chemistry == null) return null;
        switch (chemistry) {
            case AMPLICON: return "amplicon";
            case ADAPTOR: return "adaptor";
        }
        return null;    // We should not get here
    }

    /**
     * These lowercase strings are returned unchanged for each linkage constant; null input gives
     * null.
     */
    public String getCanonical(final SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage) {
        if (adaptorPrimerLinkage == null) return null;
        switch (adaptorPrimerLinkage) {
            case A12B: return "a12b";
            case A21B: return "a21b";
            case AWWB: return "a**b";
            case AQQB: return "a??b";
        }
        return null;    // We should not get here
    }

    /**
     * Keyword form for each adaptor order constant; null input gives null.
     */
    public String getCanonical(final SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder) {
        if (readAdaptorOrder == null) return null;
        switch (readAdaptorOrder) {
            case AB: return "ab";
            case BA: return "ba";
            case WW: return "**";
            case QQ: return "??";
        }
        return null;    // We should not get here
    }

    public String getCanonical(final SequenceBlueprint.MIDLinkage midLinkage) {
        if (midLinkage == null) return null;
        switch(midLinkage) {
            case Primer: return "primer";
            case Adaptor: return "adaptor";
        }
        return null;    // We should not get here
    }

    /**
     * Unlike the record overloads above, a null blueprint gives null rather than "".
     */
    public String getCanonical(final SequenceBlueprint sequenceBlueprint) {
        if (sequenceBlueprint == null) return null;
        return sequenceBlueprint.getName();
    }

    /**
     * Puts a backslash before each double quote; in the regex replacement "\\\\\"" becomes the
     * text \" . For example say "hi" becomes say \"hi\". Existing backslashes are not doubled.
     */
    public String escape(final String s) {
        return s.replaceAll("\"", "\\\\\"");
    }

    /**
     * Quotes s when it is empty or contains a double quote, single quote, '#', whitespace or '<';
     * for example "my file" becomes "\"my file\"", "" becomes "\"\"", and "abc" is left bare.
     */
    public String quote(final String s) {
        return s.isEmpty() || !s.matches("[^\"'#\\s<]*") ? '"' + escape(s) + '"' : s;
    }

    /**
     * Each index is checked on its own key: amplicons and variants by (name, reference), MID
     * sequences by (name, MID group), and the rest by name alone. Evaluation stops at the first
     * index that fails.
     */
    public boolean areRecordsUniqueAndNonEmptyNamed(final ProjectIndices indices) {
        return  indices.getAmpliconIndex().areNameRefsUniqueAndNonEmpty() &&
                indices.getReadDataGroupIndex().areNamesUniqueAndNonEmpty() &&
                indices.getReadDataIndex().areNamesUniqueAndNonEmpty() &&
                indices.getReferenceSequenceIndex().areNamesUniqueAndNonEmpty() &&
                indices.getSampleIndex().areNamesUniqueAndNonEmpty() &&
                indices.getVariantIndex().areNameRefsUniqueAndNonEmpty() &&
                indices.getMIDGroupIndex().areNamesUniqueAndNonEmpty() &&
                indices.getMIDSequenceIndex().areNameMIDGroupsUniqueAndNonEmpty() &&
                indices.getSequenceBlueprintIndex().areNamesUniqueAndNonEmpty() &&
                indices.getMuxIndex().areNamesUniqueAndNonEmpty();
    }

    /**
     * Gathers every record with a null or blank name or a shared name before renaming any, so the
     * index is not changed while its names are being read. Every member of a duplicate group is
     * renamed, not only the extras. A blank name keeps itself as the base, so "" with prefix
     * "sample" and empty suffix becomes "sample1" if that is free.
     */
    public <T extends PrimaryProjectDataRecord> void makeNamesUniqueAndNonEmpty(
            final String prefix, final String suffix, final PrimaryPdrIndex<T> index) {
        final Collection<String> names = index.getNames();
        final Collection<T> nonUniqueRecordsOrEmpty = new LinkedList<T>();
        for (final String name : names) {
            final Collection<T> records = index.getAll(name);
            if (name == null || name.trim().isEmpty() || records.size() > 1) {
                nonUniqueRecordsOrEmpty.addAll(records);
            }
        }
        for (final T record : nonUniqueRecordsOrEmpty) {
            makeNameUniqueAndNonEmpty(record, index, prefix, suffix);
        }
    }

    /**
     * A null or blank name flags all of its records. Otherwise the same-named records are grouped
     * by reference, and every record whose reference is shared by another record of that name is
     * flagged. For example "amp" on chr1, chr1 and chr2 renames both chr1 records and keeps the
     * chr2 one. A null reference is a valid HashSet entry, so several same-named records without a
     * reference also count as duplicates.
     */
    public <T extends PrimaryProjectDataRecord>
    void makeNameRefsUniqueAndNonEmpty(
            final Transformer<T, HasReferenceSequence<T>> transformer,
            final String prefix, final String suffix,
            final PrimaryPdrWithReferenceIndex<T> index) {
        final CollectionUtils collectionUtils = new CollectionUtilsImpl();
        final Collection<String> names = index.getNames();
        final Collection<T> nonUniqueOrEmptyRecords = new LinkedList<T>();
        for (final String name : names) {
            final Collection<T> records = index.getAll(name);
            if (name == null || name.trim().isEmpty()) nonUniqueOrEmptyRecords.addAll(records); else {
                final Collection<HasReferenceSequence<T>> wrappedRecords =
                        collectionUtils.collect(records, transformer);
                // The first pass finds references seen more than once; the second pass collects
                // every record holding one of them, including the first occurrence.
                final Collection<ReferenceSequence> seen = new HashSet<ReferenceSequence>(wrappedRecords.size());
                final Collection<ReferenceSequence> withMultiple = new HashSet<ReferenceSequence>(wrappedRecords.size());
                for (final HasReferenceSequence<T> wrappedRecord : wrappedRecords) {
                    final ReferenceSequence ref = wrappedRecord.getReferenceSeq();
                    if (seen.contains(ref)) withMultiple.add(ref);
                    seen.add(ref);
                }
                for (final HasReferenceSequence<T> wrappedRecord : wrappedRecords) {
                    final ReferenceSequence ref = wrappedRecord.getReferenceSeq();
                    if (withMultiple.contains(ref)) nonUniqueOrEmptyRecords.add(wrappedRecord.getWrapped());
                }
            }
        }
        for (final T record : nonUniqueOrEmptyRecords) {
            makeNameUniqueAndNonEmpty(record, index, prefix, suffix);
        }
    }

    /**
     * Same procedure as makeNameRefsUniqueAndNonEmpty, grouping same-named records by MID group,
     * where a null group is itself a shared key.
     */
    public <T extends PrimaryProjectDataRecord>
    void makeNameMIDGroupsUniqueAndNonEmpty(
            final Transformer<T, HasMIDGroup<T>> transformer,
            final String prefix, final String suffix,
            final PrimaryPdrWithMIDGroupIndex<T> index) {
        final CollectionUtils collectionUtils = new CollectionUtilsImpl();
        final Collection<String> names = index.getNames();
        final Collection<T> nonUniqueOrEmptyRecords = new LinkedList<T>();
        for (final String name : names) {
            final Collection<T> records = index.getAll(name);
            if (name == null || name.trim().isEmpty()) nonUniqueOrEmptyRecords.addAll(records); else {
                final Collection<HasMIDGroup<T>> wrappedRecords =
                        collectionUtils.collect(records, transformer);
                final Collection<MIDGroup> seen = new HashSet<MIDGroup>(wrappedRecords.size());
                final Collection<MIDGroup> withMultiple = new HashSet<MIDGroup>(wrappedRecords.size());
                for (final HasMIDGroup<T> wrappedRecord : wrappedRecords) {
                    final MIDGroup midGroup = wrappedRecord.getMIDGroup();
                    if (seen.contains(midGroup)) withMultiple.add(midGroup);
                    seen.add(midGroup);
                }
                for (final HasMIDGroup<T> wrappedRecord : wrappedRecords) {
                    final MIDGroup midGroup = wrappedRecord.getMIDGroup();
                    if (withMultiple.contains(midGroup)) nonUniqueOrEmptyRecords.add(wrappedRecord.getWrapped());
                }
            }
        }
        for (final T record : nonUniqueOrEmptyRecords) {
            makeNameUniqueAndNonEmpty(record, index, prefix, suffix);
        }
    }

    /**
     * Accepts only "true" or "false" in any case; anything else is an internal error, because
     * values are expected to have passed the argument validator already.
     */
    public boolean getBooleanOption(final String value) {
        if (value.equalsIgnoreCase(Boolean.TRUE.toString())) return true;
        if (value.equalsIgnoreCase(Boolean.FALSE.toString())) return false;
        throw new RuntimeException(
                (new StringBuilder())
                .append("Unexpected boolean argument value '").append(value).append("'; ")
                .append("should have been validated by argument ")
                .append("validator")
                .toString()
        );
    }

    /**
     * Unlike getNullableBooleanOption, a present empty value is not defaulted; it reaches the
     * strict parser and throws.
     */
    public boolean getBooleanOption(final Map<String, String> options, final String optionName, final boolean defaultValue) {
        if (options.containsKey(optionName)) {
            final String value = options.get(optionName);
            return getBooleanOption(value);
        } else {
            return defaultValue;
        }
    }

    public String getBooleanOptionValue(final boolean b) {
        return Boolean.toString(b);
    }

    /**
     * Maps "ignore", "warn" and "error" in any case to ErrorBehavior; other values are treated as
     * an internal error, as with getBooleanOption.
     */
    public ErrorBehavior getErrorBehaviorOption(final String value) {
        if (value.equalsIgnoreCase("ignore")) return ErrorBehavior.IGNORE;
        if (value.equalsIgnoreCase("warn")) return ErrorBehavior.WARN;
        if (value.equalsIgnoreCase("error")) return ErrorBehavior.ERROR;
        throw new RuntimeException(
                (new StringBuilder())
                .append("Unexpected error behavior argument value '").append(value).append("'; ")
                .append("should have been validated by argument ")
                .append("validator")
                .toString()
        );
    }

    /**
     * A present key gives Some, even with an empty value; only absence gives None.
     */
    public Optional<String> getOptionalStringOptionValue(final Map<String, String> options, final String optionName) {
        if (options.containsKey(optionName)) return new SomeImpl<String>(options.get(optionName));
        return new NoneImpl<String>();
    }

    /**
     * Mere presence of the key is rejected, even with an empty value.
     */
    public void exclude(final Map<String, String> options, final String key, final String reason) {
        if (options.containsKey(key)) throw new CommandException(reason);
    }

    /**
     * Only a present, non-empty value is rejected; an empty value passes through
     * getNullableOptional as null.
     */
    public void excludeByNullableValue(final Map<String, String> options, final String key, final String reason) {
        if (getNullableOptional(options, key, null) != null) throw new CommandException(reason);
    }

    /**
     * Converts to the A/C/T/G/N form; a null result is treated as an internal error since the
     * sequence should have been validated earlier.
     */
    public String getCanonicalSequence(final String s) {
        final NucleotideSequence ns = new NucleotideSequence(s);
        final String convertedSequence = ns.getACTGNContents();
        if (convertedSequence == null) throw new RuntimeException("Sequence should have already been validated");
        return convertedSequence;
    }

    /**
     * Same conversion but to A/C/T/G only, so input that cannot be expressed without N yields null
     * and is treated the same way.
     */
    public String getCanonicalNonAmbiguousSequence(final String s) {
        final NucleotideSequence ns = new NucleotideSequence(s);
        final String convertedSequence = ns.getACTGContents();
        if (convertedSequence == null) throw new RuntimeException("Sequence should have already been validated");
        return convertedSequence;
    }

    /**
     * Repeats until a reply matches: reads one character at a time up to '\n' (a preceding '\r' is
     * removed by trim), tries the specs in iteration order and returns the first match's response;
     * otherwise it names the unrecognized reply, lists the descriptions and reads again. Reaching
     * end of input throws, even when part of a line was read, so a final line with no newline is
     * never evaluated.
     */
    public <T> T getValidResponse(final Collection<ResponseSpec<T>> responseSpecs,
                                  final Reader reader, final Writer writer) {

        try {
            while (true) {
                final StringBuilder line = new StringBuilder(200);
                int c = reader.read();
                while (c != '\n' && c != -1) {
                    line.append((char)c);
                    c = reader.read();
                }
                if (c == -1) throw new CommandException("Unexpected EOF");
                final String trimmed = line.toString().trim();
                for (final ResponseSpec<T> spec : responseSpecs) if (spec.matches(trimmed)) {
                    return spec.getResponse();
                }
                final List<String> options = new ArrayList<String>(responseSpecs.size());
                for (final ResponseSpec<T> responseSpec : responseSpecs) options.add(responseSpec.getDescription());
                writer.write(
                        "Did not understand response '" + trimmed + "'.  Please type " +
                         getOptionConjunction(options) + ".\n"
                );
                writer.flush();
            }
        } catch (final IOException e) {
            throw new CommandException("I/O exception", e);
        }

    }

    /**
     * With getMatchOrFirst, "y", "Yes" or "yeah" select true and "n" or "nope" select false.
     */
    public Collection<ResponseSpec<Boolean>> getYesNoResponseSpecs() {
        final ResponseSpec<Boolean> yes = new ResponseSpecImpl<Boolean>(
                "[Y]es", getMatchOrFirst("yes"), true
        );
        final ResponseSpec<Boolean> no = new ResponseSpecImpl<Boolean>(
                "[N]o", getMatchOrFirst("no"), false
        );
        final Collection<ResponseSpec<Boolean>> specs = new LinkedList<ResponseSpec<Boolean>>();
        specs.add(yes);
        specs.add(no);
        return specs;
    }

    /**
     * The three first letters y, n and c differ, so the order of the specs never decides between
     * them.
     */
    public Collection<ResponseSpec<YesNoCancel>> getYesNoCancelResponseSpecs() {
        final ResponseSpec<YesNoCancel> yes = new ResponseSpecImpl<YesNoCancel>(
                "[Y]es", getMatchOrFirst("yes"), YesNoCancel.YES
        );
        final ResponseSpec<YesNoCancel> no = new ResponseSpecImpl<YesNoCancel>(
                "[N]o", getMatchOrFirst("no"), YesNoCancel.NO
        );
        final ResponseSpec<YesNoCancel> cancel = new ResponseSpecImpl<YesNoCancel>(
                "[C]ancel", getMatchOrFirst("cancel"), YesNoCancel.CANCEL
        );
        final Collection<ResponseSpec<YesNoCancel>> specs = new LinkedList<ResponseSpec<YesNoCancel>>();
        specs.add(yes);
        specs.add(no);
        specs.add(cancel);
        return specs;
    }

    public String getInputDescriptionString(final InputDescription inputDescription) {
        final OptionalVisitor<String, String> nameVisitor = new OptionalVisitor<String, String>() {
            public String visitNone(final None<String> none) {
                return "";
            }
            public String visitSome(final Some<String> some) {
                return " in '" + some.object() + "'";
            }
        };
        final String name = inputDescription.getName().accept(nameVisitor);
        final OptionalVisitor<String, Integer> lineVisitor = new OptionalVisitor<String, Integer>() {
            public String visitNone(final None<Integer> none) {
                return "";
            }
            public String visitSome(final Some<Integer> some) {
                return " at line " + (some.object() + 1);
            }
        };
        final String lineNumber = inputDescription.getLineNumber().accept(lineVisitor);
        final OptionalVisitor<String, String> tableNameVisitor = new OptionalVisitor<String, String>() {
            public String visitNone(final None<String> none) {
                return "";
            }
            public String visitSome(final Some<String> some) {
                return "'" + some.object() + "' ";
            }
        };
        final String tableName = inputDescription.getTableName().accept(tableNameVisitor);
        final OptionalVisitor<String, Integer> tableRowVisitor = new OptionalVisitor<String, Integer>() {
            public String visitNone(final None<Integer> none) {
                return "";
            }
            public String visitSome(final Some<Integer> some) {
                final int row = some.object();
                // tableName already carries its trailing space, or is "" when absent, which gives
                // " (row 3)".
                final String rowString = row == 0 ? "table header" : "row " + row;
                return " (" + tableName + rowString + ")";
            }
        };
        final String tableRow = inputDescription.getTableRow().accept(tableRowVisitor);
        return (name + lineNumber + tableRow).trim();
    }

    /**
     * Output layout is "header: message", then each line of formattedMessage prefixed with
     * "header> ", then one line per non-empty input description indented by two spaces, and
     * finally a newline.
     */
    public String getMessageString(
            final String header,
            final InputDescription inputDescription, final String message,
            final String formattedMessage) {
        final StringBuilder messageBuilder = new StringBuilder(200);
        messageBuilder.append(header);
        messageBuilder.append(": ");
        messageBuilder.append(message);
        if (formattedMessage != null) {
            messageBuilder.append('\n');
            // With MULTILINE, "^" matches at the start of every line, so each line gets the
            // prefix; quoteReplacement keeps '$' or '\' in the header literal. For example header
            // "ERROR" and "a\nb" give "ERROR> a\nERROR> b".
            final Pattern pattern = Pattern.compile("^", Pattern.MULTILINE);
            final Matcher matcher = pattern.matcher(formattedMessage);
            final String indented = matcher.replaceAll(Matcher.quoteReplacement(header + "> "));
            messageBuilder.append(indented);
        }
        // The flattened chain runs from outermost to innermost, so it is reversed to print the
        // message's own input first, followed by each enclosing input.
        final List<InputDescription> reverseChain = flattenInputDescriptionChain(inputDescription);
        final List<InputDescription> chain = new ArrayList<InputDescription>(reverseChain);
        Collections.reverse(chain);
        // Consecutive repeated runs of descriptions are collapsed so each run is printed once,
        // followed by a note.
        final List<TandemRepeat<InputDescription>> tandemChain =
                new ListUtilsImpl().collectTandemRepeats(chain);
        for (final TandemRepeat<InputDescription> tr : tandemChain) {
            for (final InputDescription d : tr.getSequence()) {
                final String s = getInputDescriptionString(d);
                if (!s.isEmpty()) {
                    messageBuilder.append('\n');
                    messageBuilder.append("  ");
                    messageBuilder.append(s);
                }
            }
            // The repetition count excludes the printed occurrence, so a count of 2 on a single
            // line prints "...the previous line was repeated 3 times...".
            if (tr.getRepetitionCount() > 0) {
                messageBuilder.append('\n');
                messageBuilder.append("  ...the previous ");
                final int lines = tr.getSequence().size();
                if (lines == 1) messageBuilder.append("line was repeated ");
                else {
                    messageBuilder.append(tr.getSequence().size());
                    messageBuilder.append(" lines were repeated ");
                }
                messageBuilder.append(tr.getRepetitionCount() + 1);
                messageBuilder.append(" times...");
            }
        }
        messageBuilder.append('\n');
        return messageBuilder.toString();
    }

    /**
     * INFO messages go to outWriter and every other class to errWriter; each message is flushed
     * right away.
     */
    public void showMessage(final PrintWriter outWriter, final PrintWriter errWriter, final CliMessage message) {
        final PrintWriter writer = message.getMessageClass() == CliMessageClass.INFO ? outWriter : errWriter;
        writer.print(getText(message));
        writer.flush();
    }

    public String getText(final CliMessage message) {

        final String className;
        switch (message.getMessageClass()) {
            // INFO is printed as a single line with no location chain or formatted body.
            case INFO: return "INFO: " + message.getMessage() + "\n";
            case WARNING: className = "WARNING"; break;
            case IGNORED_ERROR: className = "ERROR (ignored)"; break;
            case ERROR: className = "ERROR"; break;
            // Classes without a case here, such as PROPAGATED_ERROR, are printed under this
            // default header.
            default: className = "UNKNOWN MESSAGE CLASS"; break;
        }

        return getMessageString(
                className,
                message.getInputDescription(), message.getMessage(),
                message.getFormattedMessage()
        );

    }

    /**
     * Concatenates each message's text in list order; each already ends with a newline.
     */
    public String getText(final List<CliMessage> messages) {
        final StringBuilder s = new StringBuilder(200);
        for (final CliMessage message : messages) {
            s.append(getText(message));
        }
        return s.toString();
    }

    public void guiShowInitializationError(final Component parent, final String message) {
        final MultiMessageDialog dialog = new MultiMessageDialog();
        final String headerMessage = "There was a problem while trying to initialize the project:";
        // Wrapping in <pre> keeps the message's line breaks and spacing inside the Swing dialog's
        // HTML rendering.
        final String htmlMessage = "<html><body><pre>" + message + "</pre></body></html>";
        dialog.showMessageDialog(
            parent, headerMessage, htmlMessage, "Project Initialization Problem",
            JOptionPane.WARNING_MESSAGE
        );
    }

    /**
     * Uses the property's directory when it is set and non-empty, otherwise "lib" under the
     * directory derived from the class path. If the chosen directory does not exist, the current
     * working directory (user.dir) is returned instead.
     */
    public File getSysLibDirProperty() {
        final String libDirProperty = System.getProperty(LIB_DIR_PROPERTY, "");
        final File libDir = libDirProperty.isEmpty() ?
                new File(Utilities.extractConfigDirectoryFromClassPath(), "lib") : new File(libDirProperty);
        return libDir.exists() ? libDir : getUserDir();
    }

    public File getUserHome() {
        return new File(System.getProperty("user.home"));
    }

    public File getUserDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Variables are expanded first so that a mapped absolute prefix is then resolved against the
     * context's working directory by FileUtils.
     */
    public File resolvePath(final Context context, final String path) {
        final String withVars = resolveVariables(context, path);
        return fileUtils.resolveFile(context.getWorkingDir(), withVars);
    }

    /**
     * Mappings are tried in order, and the first one whose variable matches returns at once, so at
     * most one substitution happens. A variable is "%NAME" at the very start, followed by "/" or
     * end of string, matched ignoring case. With mapping (home, /data), "%HOME/x.txt" becomes
     * "/data/x.txt" while "%homex" is left alone. A leading backslash escapes it: "\%home/x"
     * returns "%home/x" unchanged.
     */
    public String resolveVariables(final Collection<Pair<String, String>> mappings, final String s) {
        for (final Pair<String, String> mapping : mappings) {
            // On systems whose separator is "/" nothing extra is added; otherwise the quoted
            // platform separator becomes an alternative to "/" after the variable name.
            final String extraPathSeparatorPattern =
                    com.melsato.analysis.project.FileUtils.FILE_SEPARATOR.equals("/") ?
                    "" : "|" + Pattern.quote(com.melsato.analysis.project.FileUtils.FILE_SEPARATOR);
            final Pattern escapePattern =
                Pattern.compile("^\\\\(%" + mapping.getFirst() + "(/" + extraPathSeparatorPattern + "|$)(.*))", Pattern.CASE_INSENSITIVE);
            final Matcher escapeMatcher = escapePattern.matcher(s);
            // The escape check runs for each mapping before that mapping's substitution, so an
            // escaped variable is returned without its backslash and is not expanded.
            if (escapeMatcher.find()) return escapeMatcher.group(1);
            final Pattern pattern =
                Pattern.compile("^%" + mapping.getFirst() + "(/" + extraPathSeparatorPattern + "|$)", Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                // Group 1 is the separator that followed the variable, or empty at end of string,
                // and it is reattached after the mapped value; quoteReplacement keeps '$' and '\'
                // in the value literal.
                final String trailingCapture = matcher.group(1);
                return matcher.replaceFirst(Matcher.quoteReplacement(mapping.getSecond() + trailingCapture));
            }
        }
        return s;
    }

    public String resolveVariables(final Context context, final String s) {
        return resolveVariables(context.getVariableMappings(), s);
    }

    /**
     * ERROR and PROPAGATED_ERROR become a new IGNORED_ERROR message with the same input
     * description, message and formatted text; any other message is returned as the same object.
     */
    public CliMessage ignoreError(final CliMessage message) {
        switch (message.getMessageClass()) {
            case ERROR:
            case PROPAGATED_ERROR: {
                return new CliMessageImpl(
                        CliMessageClass.IGNORED_ERROR, message.getInputDescription(),
                        message.getMessage(), message.getFormattedMessage()
                );
            }
            default: return message;
        }
    }

}
