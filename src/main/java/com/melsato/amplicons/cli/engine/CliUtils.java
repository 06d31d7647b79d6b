/*
 * Declares the shared helper contract that command handlers call: wrapping command execution
 * around a ScriptExecutor, parsing and reading options, looking up named project records through
 * ProjectIndices and typed indices, writing files and tables, rendering project values as
 * canonical text, and building message text. Record lookups come in a plain form and in
 * reference-sequence or MID-group forms, where a Transformer adapts each T to
 * HasReferenceSequence<T> or HasMIDGroup<T> so one generic method serves many record types.
 * Methods taking a Context work against the project, indices, directories and variables that the
 * context carries; ContextImpl itself creates a CliUtilsImpl to obtain the user home directory.
 */
package com.melsato.amplicons.cli.engine;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.F1;
import com.melsato.Optional;
import com.melsato.Pair;
import com.melsato.Predicate;
import com.melsato.Transformer;
import com.melsato.amplicons.cli.ErrorBehavior;
import com.melsato.amplicons.cli.ReaderFactory;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.PrimaryPdrWithMIDGroupIndex;
import com.melsato.amplicons.project.PrimaryPdrWithReferenceIndex;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CliUtils {
    /**
     * Returns a function from Command to HandlerResult built around executor, so command execution
     * can be passed around as a value.
     */
    public F1<Command, HandlerResult> getCommandClosure(ScriptExecutor executor);

    /**
     * Three overloads build a ReaderFactory: from a labelled File, from a path string, or from a
     * File alone.
     */
    public ReaderFactory getFileReaderFactory(String label, File file);

    public ReaderFactory getFileReaderFactory(String path);

    public ReaderFactory getFileReaderFactory(File file);

    /**
     * The result pairs a map from option key to string value (first) with a list of strings
     * (second), both produced from values under argSpec.
     */
    public Pair<Map<String, String>, List<String>> parseOptions(ArgSpec argSpec, List<String> values);

    /**
     * Reads one key from an option map such as the first element of parseOptions; this overload
     * and getNullableOptional take a fallback def, the two-argument overload does not.
     */
    public String getOptional(Map<String, String> options, String key, String def);

    public String getNullableOptional(Map<String, String> options, String key, String def);

    public String getOptional(Map<String, String> options, String key);

    /**
     * Passes the option's value for key to closure instead of returning it.
     */
    public void onNullableOption(Map<String, String> options, String key, Closure<String> closure);

    /**
     * Both matchers yield a Predicate<String>, the type CreateDispatchCommandHandler pairs with a
     * CommandHandler to pick a delegate from the first argument.
     */
    public Predicate<String> getPlainMatcher(String key);

    public Predicate<String> getPrefixSuffixMatcher(final String prefix, final String suffix);

    /**
     * The typeName string is a caption for messages about the lookup; the four-argument overload
     * adds supportNullObject, so callers that accept a missing record must use that form.
     */
    public <T> T getOneNamed(String typeName, PrimaryPdrIndex<T> index, String name);

    public <T> T getOneNamed(String typeName, PrimaryPdrIndex<T> index, String name, boolean supportNullObject);

    /**
     * Each getOneX method resolves one record of a single project type by name from ProjectIndices
     * and returns it as that type.
     */
    public Amplicon getOneAmplicon(ProjectIndices indices, String name);

    public SequenceBlueprint getOneSequenceBlueprint(ProjectIndices indices, String name);

    public ReadData getOneReadData(ProjectIndices indices, String name);

    public ReadDataGroup getOneReadDataGroup(ProjectIndices indices, String name);

    public ReferenceSequence getOneReferenceSequence(ProjectIndices indices, String name);

    public Sample getOneSample(ProjectIndices indices, String name);

    public Variant getOneVariant(ProjectIndices indices, String name);

    public MIDSequence getOneMIDSequence(ProjectIndices indices, String name);

    public MIDGroup getOneMIDGroup(ProjectIndices indices, String name);

    public Mux getOneMux(ProjectIndices indices, String name);

    /**
     * Picks one record out of records using a reference sequence resolved through index;
     * options carries any further qualifiers the caller parsed.
     */
    public <T extends HasReferenceSequence<?>> T resolveByReference(String typeName, String name, String ofRefOption,
                                                                    Collection<T> records, PrimaryPdrIndex<ReferenceSequence> index,
                                                                    Map<String, String> options);

    /**
     * Two overloads differ only by the explicit midGroupKey; callers without a value to match use
     * the shorter form.
     */
    public <T extends HasMIDGroup<?>> T resolveByMIDGroup(String typeName, String name, Collection<T> records,
                                                          PrimaryPdrIndex<MIDGroup> index, Map<String, String> options);

    public <T extends HasMIDGroup<?>> T resolveByMIDGroup(String typeName, String name, String midGroupKey,
                                                          Collection<T> records, PrimaryPdrIndex<MIDGroup> index, Map<String, String> options);

    public String getNameArgument(final String commandNoun, final List<String> values);

    /**
     * Unlike resolveByReference, which picks from a given Collection, this takes the whole index,
     * a CliFeedback and a Transformer that views each T as HasReferenceSequence<T>, so the record
     * type need not implement that interface itself.
     */
    public <T> T getRecordByRefSeq(String commandName, String typeName, String name, String ofRefOption,
                                   PrimaryPdrIndex<T> index, PrimaryPdrIndex<ReferenceSequence> refIndex, CliFeedback feedback,
                                   Transformer<T, HasReferenceSequence<T>> transformer, Map<String, String> options);

    /**
     * MID-group counterpart of getRecordByRefSeq with the same index, feedback and Transformer
     * pattern; the next overload adds midGroupKey.
     */
    public <T> T getRecordByMIDGroup(String commandName, String typeName, String name,
                                     PrimaryPdrIndex<T> index, PrimaryPdrIndex<MIDGroup> midGroupIndex, CliFeedback feedback,
                                     Transformer<T, HasMIDGroup<T>> transformer, Map<String, String> options);

    public <T> T getRecordByMIDGroup(String commandName, String typeName, String name, String midGroupKey,
                                     PrimaryPdrIndex<T> index, PrimaryPdrIndex<MIDGroup> midGroupIndex, CliFeedback feedback,
                                     Transformer<T, HasMIDGroup<T>> transformer, Map<String, String> options);

    /**
     * Returns a collection of T built from all, with each record viewed through transformer; the
     * second overload adds ofRefOptionKey, a string beside the option map.
     */
    public <T> Collection<T> getRecordsByRefSeq(PrimaryPdrIndex<ReferenceSequence> refIndex, Collection<T> all,
                                                Transformer<T, HasReferenceSequence<T>> transformer, Map<String, String> options);

    public <T> Collection<T> getRecordsByRefSeq(String ofRefOptionKey, PrimaryPdrIndex<ReferenceSequence> refIndex, Collection<T> all,
                                                Transformer<T, HasReferenceSequence<T>> transformer, Map<String, String> options);

    public <T> Collection<T> getRecordsByMIDGroup(String midGroupKey, PrimaryPdrIndex<MIDGroup> midGroupIndex, Collection<T> all,
                                                  Transformer<T, HasMIDGroup<T>> transformer, Map<String, String> options);

    public <T> Collection<T> getRecordsByMIDGroup(PrimaryPdrIndex<MIDGroup> midGroupIndex, Collection<T> all,
                                                  Transformer<T, HasMIDGroup<T>> transformer, Map<String, String> options);

    /**
     * Create checks take the index, the proposed name and the option map arg; rename checks take
     * the typed reference or MID-group index plus the existing record pdr and its new name.
     */
    public <T> boolean isValidToCreate(Transformer<T, HasReferenceSequence<T>> transformer,
                                       PrimaryPdrIndex<T> index, String name, Map<String, String> arg);

    public <T> boolean isValidToCreateWithMIDGroup(Transformer<T, HasMIDGroup<T>> transformer,
                                                   PrimaryPdrIndex<T> index, String name, Map<String, String> arg);

    public <T> boolean isValidToRename(Transformer<T, HasReferenceSequence<T>> transformer,
                                       PrimaryPdrWithReferenceIndex<T> index, T pdr, String name);

    public <T> boolean isValidToRenameWithMIDGroup(Transformer<T, HasMIDGroup<T>> transformer,
                                                   PrimaryPdrWithMIDGroupIndex<T> index, T pdr, String name);


    /**
     * Applies reference-sequence options from options onto record and keeps recordIndex
     * consistent with the change; record must be a record of the indexed type.
     */
    public <T extends PrimaryProjectDataRecord> void applyReferenceSequence(Transformer<T, HasReferenceSequence<T>> transformer,
                                                                            ProjectIndices indices, Map<String, String> options, PrimaryPdrWithReferenceIndex<T> recordIndex, T record);

    /**
     * MID-group counterpart of applyReferenceSequence, with the same argument order.
     */
    public <T extends PrimaryProjectDataRecord> void applyMIDGroup(Transformer<T, HasMIDGroup<T>> transformer, ProjectIndices indices,
                                                                   Map<String, String> options, PrimaryPdrWithMIDGroupIndex<T> recordIndex, T record);

    /**
     * Takes the Context, which also carries the read-data aliases set through aliasReadData.
     */
    public String getReadDataLookupName(Context context, String name);

    public AmpliconProject getProject(Context context);

    /**
     * TableFormat comes from options, with an overload that also receives the target File;
     * getCsvWriter wraps a Writer for that format.
     */
    public TableFormat getTableFormat(Map<String, String> options);

    public TableFormat getTableFormat(Map<String, String> options, File target);

    public CSVWriter getCsvWriter(TableFormat format, Writer writer);

    /**
     * Both clearing methods take the context and feedback; safeClearProject also receives a Reader
     * in and reports a boolean outcome.
     */
    public void clearProjectWarnModified(Context context, CliFeedback feedback);

    public boolean safeClearProject(Context context, Reader in, final CliFeedback feedback);

    public Reader getFileReader(File file);

    public Writer getFileWriter(File file);

    /**
     * These methods lend a Writer or CSVWriter to a Closure instead of returning it;
     * withPathWriter names the target by path, the other two by the option map arg.
     */
    public void withPathWriter(final Context context, final CliFeedback feedback, String path, final Closure<Writer> closure);

    public void withWriter(final Context context, final CliFeedback feedback, final Map<String, String> arg,
                           final Closure<Writer> closure);

    public void withCsvWriter(final Context context, final CliFeedback feedback, final Map<String, String> arg,
                              final Closure<CSVWriter> closure);

    /**
     * Each getCanonical overload renders one project record, blueprint or enum value as a string;
     * getCanonicalNameOrNull accepts any PrimaryProjectDataRecord.
     */
    public String getCanonicalNameOrNull(PrimaryProjectDataRecord pdr);

    public String getCanonical(ReferenceSequence refSeq);

    public String getCanonical(MIDGroup midGroup);

    public String getCanonical(Sample sample);

    public String getCanonical(Variant.VariantStatus status);

    public String getCanonical(MuxDesign.MuxDesignEncoding encoding);

    public String getCanonical(SequenceBlueprint.AdaptorPrimerLinkage linkage);

    public String getCanonical(SequenceBlueprint.ReadAdaptorOrder order);

    public String getCanonical(SequenceBlueprint.MIDLinkage midLinkage);

    public String getCanonical(SequenceBlueprint sequenceBlueprint);

    public String getCanonical(MuxDesign.MuxDesignChemistry chemistry);

    public String escape(String opt);

    public String quote(String s);

    /**
     * Error-text builders: the first receives a description of the allowed non-keyword and the
     * leftover args, the second the full list of extra args.
     */
    public String getExtraNonKeywordsErrorMessage(String commandName, String nonKeyWordAllowed, List<String> leftOverArgs);

    public String getExtraArgumentsErrorMessage(String command, List<String> args);

    /**
     * Builds one string from a list of ids and a conjunction word.
     */
    public String createCommaSeparatedList(List<String> relevantIds, String conjunction);


    /**
     * The check covers all indices at once, while each make method works on one index with prefix
     * and suffix strings, plus a Transformer for reference or MID-group indices.
     */
    public boolean areRecordsUniqueAndNonEmptyNamed(ProjectIndices indices);

    public <T extends PrimaryProjectDataRecord> void makeNamesUniqueAndNonEmpty(String prefix, String suffix, PrimaryPdrIndex<T> index);

    public <T extends PrimaryProjectDataRecord> void makeNameRefsUniqueAndNonEmpty(Transformer<T, HasReferenceSequence<T>> transformer, String prefix, String suffix, PrimaryPdrWithReferenceIndex<T> index);

    public <T extends PrimaryProjectDataRecord> void makeNameMIDGroupsUniqueAndNonEmpty(Transformer<T, HasMIDGroup<T>> transformer, String prefix, String suffix, PrimaryPdrWithMIDGroupIndex<T> index);

    /**
     * The one-argument form reads a raw string, the map forms take a key and default, and
     * getBooleanOptionValue converts in the other direction, from boolean to string.
     */
    public boolean getBooleanOption(String value);

    public boolean getBooleanOption(Map<String, String> arg, String key, boolean def);

    public boolean getNullableBooleanOption(Map<String, String> arg, String key, boolean def);

    public String getBooleanOptionValue(boolean bool);

    public ErrorBehavior getErrorBehaviorOption(String value);

    /**
     * Returns an Optional<String> for key instead of taking a default value.
     */
    public Optional<String> getOptionalStringOptionValue(Map<String, String> arg, String key);

    public void exclude(Map<String, String> options, String key, String reason);

    public void excludeByNullableValue(Map<String, String> options, String key, String reason);

    public String getCanonicalSequence(String sequence);

    public String getCanonicalNonAmbiguousSequence(String sequence);

    /**
     * getValidResponse receives a set of ResponseSpec<T>, a Reader in and a Writer out, and
     * returns a T; the two getters supply ready-made spec sets whose T is Boolean or YesNoCancel.
     */
    public <T> T getValidResponse(final Collection<ResponseSpec<T>> responseSpecs, Reader in, Writer out);

    public Collection<ResponseSpec<Boolean>> getYesNoResponseSpecs();

    public Collection<ResponseSpec<YesNoCancel>> getYesNoCancelResponseSpecs();

    /**
     * getMessageString combines a header, an InputDescription and both a plain and a formatted
     * message; getText accepts a single CliMessage or a list.
     */
    public String getInputDescriptionString(InputDescription inputDescription);

    public String getMessageString(String header, InputDescription inputDescription, String message, String formattedMessage);

    public void showMessage(PrintWriter out, PrintWriter err, CliMessage message);

    public String getText(CliMessage m);

    public String getText(List<CliMessage> w);


    /**
     * The only method here that takes a java.awt.Component, as the parent for the shown error.
     */
    public void guiShowInitializationError(Component parent, String text);

    public File getSysLibDirProperty();


    /**
     * ContextImpl.getVariableMappings uses getUserHome for its homeDir entry.
     */
    public File getUserHome();

    public File getUserDir();

    /**
     * Takes the Context, whose working directory ContextImpl keeps separately for each stack
     * level.
     */
    File resolvePath(Context context, String path);


    /**
     * The first overload takes explicit name-value pairs; the Context overload takes a context,
     * which supplies pairs of the same type through getVariableMappings (libDir, currDir and
     * homeDir in ContextImpl).
     */
    public String resolveVariables(Collection<Pair<String, String>> inMappings, String value);

    public String resolveVariables(Context context, String value);

    public CliMessage ignoreError(CliMessage m);
}
