/*
 * Writes alignment reports for sample and reference-sequence pairs, from either command-line
 * options or in-memory objects handed over by the GUI. The CLI constructor uses context-backed
 * resolvers. The GUI path goes through delegateToPlugin, which builds in-memory resolver adapters,
 * turns its arguments into the same string options and amplicon-name arguments, and stores its
 * plugin, iterator and writer before calling execute. execute expands '*' wildcards into sorted
 * pairs that have alignment results and checks the output options against each other. It then
 * computes every output file name, optionally writes a CSV mapping file, and finally creates one
 * writer plugin per pair. execute also changes the options map it is given: it overwrites -sample,
 * -reference and -outputFile per pair so that resolvers and _cliUtils see the pair currently being
 * written.
 */
package com.melsato.amplicons.cli.reportalign;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.NumericalStringComparator;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.StringUtilities;
import com.melsato.amplicons.cli.AmpliconResolver;
import com.melsato.amplicons.cli.ReferenceResolver;
import com.melsato.amplicons.cli.SampleResolver;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.CommandImpl;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.GuiCliFeedback;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.cli.reportalign.plugins.AceWriter;
import com.melsato.amplicons.cli.reportalign.plugins.AlignmentWriterPlugin;
import com.melsato.amplicons.cli.reportalign.plugins.ClustalWriter;
import com.melsato.amplicons.cli.reportalign.plugins.SamBamWriter;
import com.melsato.amplicons.cli.reportalign.plugins.TableWriter;
import com.melsato.amplicons.cli.reportalign.plugins.WriterPluginRegistry;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.project.FileUtils;
import com.melsato.collections.registry.FileFilterPlugin;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for the "report alignment" command: writes the alignments of
 * sample / reference sequence combinations through an alignment writer plugin,
 * either from the CLI or on behalf of the GUI.
 */
public final class ReportAlignMediator
        extends AbstractProjectHandler
        implements HasArgSpec {
    /**
     * Shared by all instances; every warning sent to the user's feedback is also logged here, and
     * execute traces its inputs when trace logging is on.
     */
    private static final Log log = LogFactory.getLog( ReportAlignMediator.class );

    // ava GUI support fields /////////////////////////////////////////////////////////////////////
    private boolean callerIsAvaGui = false;

    /**
     * Fixed at construction: in-memory adapters from the GUI constructor, context-backed resolvers
     * from the CLI constructor. execute uses them the same way without knowing which kind it has.
     */
    final private SampleResolver sampleResolver;
    final private ReferenceResolver referenceResolver;
    final private AmpliconResolver ampliconResolver;

    /* 
     * some convenience members needed to fulfill both the HandlerResult execute(options, ampliconProject, command)
     * method signature ... when used in the CLI context, and yet something different when used in the Amplicon View GUI application context
     */
    private FileFilterPlugin pluginType = null;
    /**
     * Passed to every plugin instance that execute creates, so on the CLI path the plugin receives
     * null here.
     */
    private ResettableIterator<AlignLine> guiAlignmentIterator = null;
    /**
     * Only written to on the GUI path; on the CLI path _cliUtils opens the writer from the options
     * instead.
     */
    private PrintWriter outputWriter = null;


    // inner class to provide in-memory-only mapping of sample name to Sample instance
    class SampleResolverAdapter
            extends SampleResolver {
        /**
         * The single sample this adapter answers for, whatever name is asked.
         */
        private Sample sample;

        /**
         * Both base constructor arguments are null, so this adapter has no CLI utilities or
         * context of its own; its answers come from the overrides below.
         */
        public SampleResolverAdapter ( Sample sample ) {
            super ( null, null );
            this.sample = sample;
        }

        /**
         * A fresh one-element list on each call, so a '*' for -sample expands to just this one
         * sample.
         */
        @Override
        public Collection<Sample> getAllRecords () {
            ArrayList<Sample> records = new ArrayList<Sample> ( 1 );
            records.add ( this.sample );
            return records;
        }


        /**
         * With assertions disabled the name is not checked, and any name, even a mismatched one,
         * gets the stored sample back.
         */
        @Override
        /**
         * The name passed in <b>must match</b> that assigned at construction (checked by assertion).
         */
        public Sample getRecord ( String commandName,
                                  Map<String, String> options,
                                  List<String> args,
                                  String name ,
                                  CliFeedback feedback) {
            // Evaluated only when assertions are enabled; a null name then throws
            // NullPointerException instead of failing the assertion.
            assert name.equals ( this.sample.getName() );
            return this.sample;
        }
    }

    // inner class to provide in-memory-only mapping of reference name to ReferenceSequence instance
    class ReferenceResolverAdapter
            extends ReferenceResolver {
        /**
         * The only reference sequence this adapter knows; lookups and listings both return it.
         */
        private ReferenceSequence reference;

        /**
         * Like the sample adapter, it passes null utilities and context to the base class and
         * relies solely on its overrides.
         */
        public ReferenceResolverAdapter ( ReferenceSequence reference ) {
            super ( null, null );
            this.reference = reference;
        }

        /**
         * A '*' for -reference on this path therefore yields exactly one reference, and the pair
         * loop in execute has a single column.
         */
        @Override
        public Collection<ReferenceSequence> getAllRecords () {
            ArrayList<ReferenceSequence> records = new ArrayList<ReferenceSequence> ( 1 );
            records.add ( this.reference );
            return records;
        }


        /**
         * Every parameter except name is ignored, and name is checked only under assertions.
         */
        @Override
        /**
         * The name passed in <b>must match</b> that assigned at construction (checked by assertion).
         */
        public ReferenceSequence getRecord ( String commandName,
                                             Map<String, String> options,
                                             List<String> args,
                                             String name,
                                             CliFeedback feedback ) {
            // String.equals is case-sensitive, so a name that differs only in case fails the
            // assertion.
            assert name.equals ( this.reference.getName() );
            return this.reference;
        }
    }

    // inner class to provide in-memory-only mapping of amplicon name to Amplicon instance
    class AmpliconResolverAdapter
            extends AmpliconResolver {
        /**
         * The full set of amplicons obtainable from this instance.
         */
        private Collection<Amplicon> amplicons;

        /**
         * Stores the caller's collection reference itself; later changes to that collection show
         * through in getAllRecords and getRecord.
         */
        public AmpliconResolverAdapter ( Collection<Amplicon> amplicons ) {
            super ( null, null );
            this.amplicons = amplicons;
        }

        /**
         * Hands back the stored collection object, not a copy.
         */
        @Override
        public Collection<Amplicon> getAllRecords () {
            return this.amplicons;
        }

        /**
         * Matching uses case-sensitive String.equals; when two amplicons share a name, the first
         * one in the collection's iteration order is returned.
         */
        @Override
        /**
         * Gets the record whose name matches the one given.
         *
         * This does not take account any of its parameters except the name --
         * it just runs a loop over the internal collection
         * of amplicons and returns the one that has the given name, or null if none does.
         */
        public Amplicon getRecord ( String commandName ,
                                    Map<String, String> options,
                                    List<String> args,
                                    String name ,
                                    CliFeedback feedback) {
            // Stays null unless some amplicon's name equals the given name.
            Amplicon ampliconFound = null;
            for ( Iterator<Amplicon> it = this.amplicons.iterator(); it.hasNext(); ) {
                Amplicon a = it.next ();
                // An amplicon whose getName returns null makes this line throw
                // NullPointerException.
                if ( a.getName().equals ( name ) ) {
                    ampliconFound = a;
                    break;
                }
            }
            return ampliconFound;
        }
    }


    /**
     * Used only by delegateToPlugin; the handler's context is null here, so execute must not reach
     * code that needs a context on this path.
     */
    public ReportAlignMediator ( Sample sample,
                                 ReferenceSequence refSequence,
                                 Collection<Amplicon> amplicons ) {
        super ( null, "report alignment" );
        this.sampleResolver = new SampleResolverAdapter ( sample ) ;
        this.referenceResolver = new ReferenceResolverAdapter ( refSequence );
        this.ampliconResolver = new AmpliconResolverAdapter ( amplicons );
    }


    /**
     * Context-backed resolvers look up project records by name for command-line use; the amplicon
     * resolver is given the option name -reference.
     */
    public ReportAlignMediator ( CliUtils cliUtils ,
                                 Context context ) {
        super ( context, "report alignment" );
        this.sampleResolver = new SampleResolver ( cliUtils, context );
        this.referenceResolver = new ReferenceResolver ( cliUtils, context );
        this.ampliconResolver = new AmpliconResolver ( cliUtils, context, "-reference" );
    }

    /**
     * AVA GUI integration point.
     */
    public static void delegateToPlugin ( AmpliconProject ampliconProject,
                                          FileFilterPlugin pluginType,
                                          ResettableIterator<AlignLine> viewableAlignmentIterator,
                                          PrintWriter output,
                                          Sample sample ,
                                          ReferenceSequence reference ,
                                          String readType ,
                                          int startRefPos ,
                                          int endRefPos ,
                                          int margin ,
                                          int wrappingWidth ,
                                          ArgValidators.MakeDirectory makeDir ,
                                          ArgValidators.FileFilter fileFilter ,
                                          ArgValidators.TableOutputFormat tableOutputFormat ,
                                          Set<Amplicon> amplicons ) {
        // A new mediator is built per call, so the GUI fields set below never carry over between
        // reports.
        ReportAlignMediator mediator = new ReportAlignMediator ( sample, reference, amplicons );
        // create options from call parameters
        Map<String, String> options = new HashMap<String, String> ();
        // The GUI arguments are turned into the same string options the CLI would supply. Numbers
        // become decimal strings with "" + int, and execute parses them back, so an endRefPos of
        // -1 becomes "-1", which execute reads as "no end limit".
        options.put ( "-sample", sample.getName() );
        options.put ( "-reference", reference.getName() );
        options.put ( "-readType", readType );
        options.put ( "-start", "" + startRefPos );
        options.put ( "-end", "" + endRefPos );
        options.put ( "-margin", "" + margin );
        options.put ( "-wrappingWidth", "" + wrappingWidth );
        // Clustal and Ace, the only plugins execute accepts an annotation suffix with, get ".txt".
        // Table gets its table format. Any other plugin gets neither option.
        if ( pluginType instanceof ClustalWriter
                || pluginType instanceof AceWriter ) {
            options.put ( "-annotationFileSuffix", ".txt" );
        } else if ( pluginType instanceof TableWriter ) {
            options.put ( "-tableOutputFormat", tableOutputFormat.toString() );
        }
        options.put ( "-fileFilter", fileFilter.toString() );

        // create the command and its arguments from the amplicon objects
        ArrayList<String> ampliconList = new ArrayList<String> ();
        // The amplicon names become the command's positional arguments, which execute resolves
        // back to Amplicon objects through the adapter by name. An empty set gives no arguments,
        // and execute then takes all amplicons from the resolver.
        if ( null == amplicons ) {
            assert false
                    : "amplicons are missing!";
        } else {
            for ( Iterator<Amplicon> ampliconIt = amplicons.iterator(); ampliconIt.hasNext(); ) {
                ampliconList.add ( ampliconIt.next().getName() );
            }
        }
        // execute sends its warnings through command.getFeedback(), which on this path is this
        // object.
        GuiCliFeedback feedback = new GuiCliFeedback();
        Command command = new CommandImpl ( "amplicon", ampliconList, null, feedback );

        // set up GUI-provided reference variables
        mediator.setUniqueGuiInputs ( pluginType, viewableAlignmentIterator, output );
        // run the main execution driver with this information
        mediator.execute ( options, ampliconProject, command );
    }

    /**
     * AvaGUI support method.  Sets the non-CLI/handler inputs.  Tells the <code>execute</code>
     * method to prepare for GUI callbacks versus normal CLI callbacks.
     *
     * @param pluginType
     * @param guiAlignmentIterator
     * @param outputWriter
     */
    private void setUniqueGuiInputs ( FileFilterPlugin pluginType,
                                      ResettableIterator<AlignLine> guiAlignmentIterator,
                                      PrintWriter outputWriter ) {
        // Must run before execute: execute reads this flag to skip the plugin registry lookup and
        // asserts that pluginType is already set.
        this.callerIsAvaGui = true;
        this.pluginType = pluginType;
        this.guiAlignmentIterator = guiAlignmentIterator;
        this.outputWriter = outputWriter;
    }


    /**
     * Runs in fixed phases: required options and ranges, wildcard expansion into pairs,
     * option-combination checks that throw CommandException, file-name computation for every pair,
     * an optional mapping CSV, then one report per pair. All name and policy errors are raised
     * before any report is written, and the result carries no data.
     */
    @Override
    protected HandlerResult execute ( Map<String, String> options,
                                      AmpliconProject ampliconProject,
                                      Command command ) {
        // The guard keeps the string concatenation of options and arguments from running when
        // trace logging is off.
        if ( log.isTraceEnabled() ) {
            log.trace ( "report alignment execution" );
            log.trace ( "options: " + options );
            log.trace ( "args: " + command.getArguments() );
        }
        // Checked before anything else, so a missing -sample or -reference fails before any option
        // is parsed.
        if ( !options.containsKey ( "-sample" )
                || !options.containsKey ( "-reference" ) ) {
            throw new CommandException ( "Both sample and reference specifications must be provided" );
        }
        // The positional arguments are amplicon names; an empty list means every amplicon known to
        // the resolver.
        List<String> args = command.getArguments();

        String sampleName = options.get ( "-sample" );
        String referenceName = options.get ( "-reference" );
        // The read type defaults to Consensus and is matched to the enum ignoring case.
        String readTypeStr = this._cliUtils.getNullableOptional ( options,
                                                                  "-readType",
                                                                  ArgValidators.ReadType.Consensus.toStringPatternsRemoved() );
        ArgValidators.ReadType readType = ArgValidators.toEnumWhileIgnoreCaseAndUseStringBundle ( ArgValidators.ReadType.class,
                                                                                                  readTypeStr );
        // for custom validation, use option retrieval code that can retrieve the value or null but not throw an exception if the option is missing
        int wrappingWidthDefault = 50;
        // -1 stands for an absent width. The raw value is kept so later checks can tell whether
        // the user gave one. For example, no option gives -1 and a width of 50, while
        // "-wrappingWidth 0" stays 0 and is rejected only for Clustal.
        int wrappingWidthNullable = Integer.parseInt ( this._cliUtils.getNullableOptional ( options,
                                                                                            "-wrappingWidth",
                                                                                            "-1" ) );
        int wrappingWidth = -1 == wrappingWidthNullable ? wrappingWidthDefault : wrappingWidthNullable;
        // The margin defaults to 0.
        int reportMargin = Integer.parseInt ( this._cliUtils.getNullableOptional ( options,
                                                                                   "-margin",
                                                                                   "0" ) );
        // -1 for start or end means that end of the reference range is open.
        int refStart = Integer.parseInt ( this._cliUtils.getNullableOptional ( options,
                                                                               "-start",
                                                                               "-1" ) );
        int refEnd = Integer.parseInt ( this._cliUtils.getNullableOptional ( options,
                                                                             "-end",
                                                                             "-1" ) );
        // Open ends are replaced before comparing: start -1 becomes 1 and end -1 becomes
        // Integer.MAX_VALUE. So start 200 with end 100 throws, while start 200 with no end passes.
        if ( ( ( -1 == refStart ) ? 1 : refStart )
                > ( ( -1 == refEnd ) ? Integer.MAX_VALUE : refEnd ) ) {
            throw new CommandException ( "Reference sequence end position must be >= start position" );
        }
        CliFeedback feedback = command.getFeedback();
        // Becomes true if either -sample or -reference is '*'. It decides whether output names are
        // generated per pair and which output options are allowed.
        boolean wildcardUsed = false;

        // Keys are ordered by NumericalStringComparator, which also sets the order of pairs,
        // output files and mapping rows. Two samples count as duplicates when that comparator
        // returns 0 for their names, and a duplicate aborts the whole command.
        TreeMap<String, Sample> sortedSamples = new TreeMap<String, Sample> ( new NumericalStringComparator() );
        if ( "*".equals ( sampleName ) ) {
            wildcardUsed = true;
            Collection<Sample> samples = this.sampleResolver.getAllRecords();
            for ( Sample s : samples ) {
                Sample anyPreviousSample = sortedSamples.put ( s.getName(), s );
                if ( null != anyPreviousSample ) {
                    throw new CommandException ( "There is more than one sample with the name '" + s.getName() + "'; please correct before using this command" );
                }
            }
        } else {
            // A single named sample is resolved through the resolver. The assertion only documents
            // that the resolver returns a sample; the code has no other null check here.
            Sample sample = this.sampleResolver.getRecord ( this._commandName, options, args, sampleName, feedback );
            assert null != sample;
            sortedSamples.put ( sample.getName(), sample );
        }

        // Reference sequences follow the same rules as samples: sorted by the same comparator,
        // with duplicate names under '*' rejected.
        TreeMap<String, ReferenceSequence> sortedRefSeqs = new TreeMap<String, ReferenceSequence> ( new NumericalStringComparator() );
        if ( "*".equals ( referenceName ) ) {
            wildcardUsed = true;
            Collection<ReferenceSequence> refSeqs = this.referenceResolver.getAllRecords();
            for ( ReferenceSequence r : refSeqs ) {
                ReferenceSequence anyPreviousRefSeq = sortedRefSeqs.put ( r.getName(), r );
                if ( null != anyPreviousRefSeq ) {
                    throw new CommandException ( "There is more than one reference sequence with the name '" + r.getName() + "'; please correct before using this command" );
                }
            }
        } else {
            ReferenceSequence refSeq = this.referenceResolver.getRecord ( this._commandName, options, args, referenceName, feedback );
            assert null != refSeq;
            sortedRefSeqs.put ( refSeq.getName(), refSeq );
        }

        // Marks a pair that passed the checks below. The same instances are later keys of
        // filenameMap and are looked up again in the output loop, so the lookup works even if
        // equality is only identity.
        class ValidatedSampleRefSeqPair
                extends PairImpl<Sample, ReferenceSequence> {
            public ValidatedSampleRefSeqPair ( Sample sample, ReferenceSequence refSeq ) {
                super ( sample, refSeq );
            }
        }
        // Pairs are kept in sample-major order: each sample in sorted order, with every reference
        // in sorted order under it.
        LinkedList<ValidatedSampleRefSeqPair> validatedSampleRefSeqPairs = new LinkedList<ValidatedSampleRefSeqPair> ();
        // The nested loops form the cross product. For example, 2 samples and 3 references give up
        // to 6 pairs, fewer where the project has no global alignment result for a combination.
        for ( Iterator sampleIterator = sortedSamples.entrySet ().iterator(); sampleIterator.hasNext (); ) {
            Map.Entry<String, Sample> sampleEntry = ( Map.Entry<String, Sample> ) sampleIterator.next ();
            for ( Iterator refSeqIterator = sortedRefSeqs.entrySet ().iterator(); refSeqIterator.hasNext (); ) {
                Map.Entry<String, ReferenceSequence> refSeqEntry = ( Map.Entry<String, ReferenceSequence> ) refSeqIterator.next ();
                // Pairs without alignment data are dropped before the name checks, so a
                // blank-named sample with no alignments never causes an error.
                if ( !ampliconProject.hasGlobalAlignmentResult ( sampleEntry.getValue (), refSeqEntry.getValue () ) ) {
                    continue; // this combination of sample and reference sequence lacks alignment records, so treat this pair as non-existent
                }
                Sample sample = sampleEntry.getValue ();
                ReferenceSequence reference = refSeqEntry.getValue ();
                // A null, empty or whitespace-only name aborts the command. The message depends on
                // whether the blank name came from a '*' expansion or was asked for directly.
                if ( null == sample.getName ()
                        || sample.getName ().isEmpty ()
                        || sample.getName ().trim ().isEmpty () ) {
                    if ( "*".equals ( sampleName ) ) {
                        throw new CommandException ( "One or more empty sample names detected; this command cannot process them -- please name them" );
                    } else {
                        throw new CommandException ( "This command cannot process empty or blank sample names" );
                    }
                }
                if ( null == reference.getName ()
                        || reference.getName ().isEmpty ()
                        || reference.getName ().trim ().isEmpty () ) {
                    if ( "*".equals ( referenceName ) ) {
                        throw new CommandException ( "One or more empty reference sequence names detected; this command cannot process them -- please name them" );
                    } else {
                        throw new CommandException ( "This command cannot process empty or blank reference sequence names" );
                    }
                }
                // Only pairs that passed both name checks reach the file-naming and output phases.
                validatedSampleRefSeqPairs.add ( new ValidatedSampleRefSeqPair ( sample, reference ) );
            }
        }
        // Having no pairs is only a warning. The option checks below still run and may throw, the
        // per-pair loops do nothing, and a requested mapping file still gets its header row.
        if ( validatedSampleRefSeqPairs.isEmpty () ) {
            String message = "There are no alignment data for the combination of sample '"
                    + sampleName
                    + "' and reference sequence '"
                    + referenceName
                    + "'";
            feedback.warn ( message );
            log.warn ( message );
        }

        // file type lookup plugin strategy == output type lookup
        String outputFormat = this._cliUtils.getOptional ( options, "-outputFormat", "FASTA" );
        final WriterPluginRegistry writerPluginRegistry = WriterPluginRegistry.getSingleton ();
        // On the GUI path the plugin comes from setUniqueGuiInputs; on the CLI path it comes from
        // the registry by format name.
        if ( this.callerIsAvaGui ) {
            assert null != this.pluginType
                    : "GUI must set plugin type.";
        } else {
            this.pluginType = writerPluginRegistry.getOutputType ( outputFormat );
        }
        // Clustal needs a width in 1..60, so the default 50 passes and 80 throws. The warning for
        // Table, Ace and SamBam appears only when a width was given explicitly, since an absent
        // option leaves wrappingWidthNullable at -1.
        if ( pluginType instanceof ClustalWriter
                && ( wrappingWidth > 60 || wrappingWidth < 1 ) ) {
            throw new CommandException ( "The use of -outputFormat Clustal requires that wrappingWidth be in range [1..60]" );
        } else if ( wrappingWidthNullable != -1
                && ( pluginType instanceof TableWriter
                     || pluginType instanceof AceWriter
                     || pluginType instanceof SamBamWriter ) ) {
            String warning = "The use of -outputFormat " + outputFormat + " ignores any value given for wrappingWidth.";
            feedback.warn ( warning );
            log.warn ( warning );
        }
        // A prefix is only meaningful for generated names, so it requires a wildcard.
        String outputPrefixNullable = this._cliUtils.getNullableOptional ( options, "-outputPrefix", null );
        if ( null != outputPrefixNullable
                && !wildcardUsed ) {
            throw new CommandException ( "The use of -outputPrefix requires that a wildcard '*' has been used for -sample and/or -reference" );
        }
        // A trailing ".." without a separator only causes a warning; the value is still used as a
        // name prefix.
        if ( null != outputPrefixNullable
                && outputPrefixNullable.endsWith ( ".." ) ) {
            String msg = "The trailing " + StringUtilities.singleQuote ( ".." ) + " given in -outputPrefix must be followed by a slash (" + StringUtilities.singleQuote ( FileUtils.FILE_SEPARATOR ) + ") if it is to be interpreted as a parent directory operator and not a filename prefix.";
            feedback.warn ( msg );
            log.warn ( msg );
        }
        // A suffix, like the prefix, applies only to generated names and so requires a wildcard.
        String outputSuffixNullable = this._cliUtils.getOptional ( options, "-outputSuffix", null );
        if ( null != outputSuffixNullable
                && !wildcardUsed ) {
            throw new CommandException ( "The use of -outputSuffix requires that a wildcard '*' has been used for -sample and/or -reference" );
        }
        // An explicit output file and generated per-pair names cannot be combined.
        String outputFileNullable = this._cliUtils.getNullableOptional ( options, "-outputFile", null );
        if ( wildcardUsed
                && null != outputFileNullable ) {
            throw new CommandException ( "The -outputFile option may not be used if '*' is supplied for -sample and/or -reference, since output filenames will be automatically generated" );
        }
        // Without a wildcard, a directory is allowed only together with an explicit -outputFile.
        String preFilterOutputDirNullable = this._cliUtils.getNullableOptional ( options, "-outputDirectory", null );
        if ( ! wildcardUsed
                && null  != preFilterOutputDirNullable
                && null == outputFileNullable ) {
            throw new CommandException ( "You may not specify -outputDir if you have not also either: 1) specified an -outputFile or 2) used '*' with -sample and/or -reference" );
        }
        // The directory is made absolute here. A given directory that resolves to null is
        // rejected, and one that resolves to "" is treated as if no directory had been given.
        String filteredOutputDirNullable = resolveToFullyQualifiedAbsolutePath ( preFilterOutputDirNullable );
        if ( null != preFilterOutputDirNullable ) {
            if ( null == filteredOutputDirNullable ) {
                throw new CommandException ( "Bad path expression given in -outputDir: " + StringUtilities.singleQuote ( preFilterOutputDirNullable ) );
            }
            // an empty resolved directory is treated as no directory at all
            if ( filteredOutputDirNullable.equals ( "" ) ) {
                filteredOutputDirNullable = null;
            }
        }
        String resolvedAbsoluteOutputDirNullable = filteredOutputDirNullable;
        // With both a directory and a file given, the file is appended after the directory, so
        // variable shortcuts in it are no longer at the start of the path. Names are compared
        // lowercased, so a mapping named currDir matches "%CurrDir" anywhere in the file name.
        if ( null != resolvedAbsoluteOutputDirNullable
                && null != outputFileNullable ) {
            // warn about path prefix shortcuts that will be treated literally because of this combination of options
            Collection<Pair<String, String>> envVarMappings = this._context.getVariableMappings ();
            for ( Pair<String, String> p : envVarMappings ) {
                String envVar = "%" + p.getFirst ().toLowerCase ();
                if ( outputFileNullable.toLowerCase ().contains ( envVar ) ) {
                    String warning = "Because the -outputDir option was specified, the path prefix shortcut '" + envVar + "' found in -outputFile ('" + outputFileNullable + "') will be treated literally (not expanded) since it will not be at the beginning of the constructed path.";
                    feedback.warn ( warning );
                    log.warn ( warning );
                }
            }
        }
        // The policy defaults to None when -makeDirectory is absent. The raw string stays null so
        // the checks below can tell whether the user gave it.
        String makeDirStrNullable = this._cliUtils.getNullableOptional ( options, "-makeDirectory", null );
        ArgValidators.MakeDirectory makeDirValue = ArgValidators.toEnumWhileIgnoreCaseAndUseStringBundle ( ArgValidators.MakeDirectory.class,
                                                                                                           ( null == makeDirStrNullable )
                                                                                                           ? ArgValidators.MakeDirectory.None.toString ()
                                                                                                           : makeDirStrNullable );
        // Without a wildcard, a directory policy makes sense only if some output file will be
        // written.
        if ( null != makeDirStrNullable
                && ! wildcardUsed
                && null == outputFileNullable ) {
            throw new CommandException ( "You may not specify -makeDir if you have not also either: 1) specified an -outputFile or 2) used '*' with -sample and/or -reference" );
        }
        // "-" as -outputFile with no directory means standard output, where creating directories
        // has no target.
        if ( null != makeDirStrNullable
                && null  == preFilterOutputDirNullable
                && "-".equals ( outputFileNullable ) ) {
            throw new CommandException ( "You may not specify -makeDir if you are directing output to standard output by specifying -outputFile as '-'" );
        }
        // A mapping file needs a wildcard and a bare file name. It is placed in the output
        // directory when one is given, then resolved through the context.
        String mappingFileStr = this._cliUtils.getNullableOptional ( options, "-mappingFile", null );
        File mappingFileTemp = null;
        if ( null != mappingFileStr ) {
            if ( !wildcardUsed ) {
                throw new CommandException ( "-mappingFile may only be used if a wildcard '*' has been specified for -sample and/or -reference" );
            }
            // The separator check runs on the normalized name, so a path-prefixed name is caught
            // before it is joined to the output directory.
            mappingFileStr = FileUtils.PathTools.normalizeFileSeparatorInPath ( mappingFileStr );
            if ( mappingFileStr.contains ( FileUtils.FILE_SEPARATOR ) ) {
                throw new CommandException ( "Invalid mappingFile name '" + mappingFileStr + "'; only a non-path-prefixed filename is allowed" );
            }
            if ( null != resolvedAbsoluteOutputDirNullable ) {
                mappingFileStr = resolvedAbsoluteOutputDirNullable + FileUtils.FILE_SEPARATOR + mappingFileStr;
            }
            mappingFileTemp = this._cliUtils.resolvePath ( this._context, mappingFileStr );
        }
        // null means no mapping CSV is written.
        final File mappingFile = mappingFileTemp;
        // Defaults to the All filter. The same filter checks the annotation suffix and cleans
        // sample and reference names in generated file names.
        String fileFilterStr = this._cliUtils.getNullableOptional ( options,
                                                                    "-fileFilter",
                                                                    ArgValidators.FileFilter.All.toString() );
        ArgValidators.FileFilter fileFilter = ArgValidators.toEnumWhileIgnoreCaseAndUseStringBundle ( ArgValidators.FileFilter.class,
                                                                                                      fileFilterStr );
        // Decides whether file names are computed and whether -outputFile is set for each pair;
        // see isBoundForOutputFile for the cases.
        boolean cliMustOutputToFile = isBoundForOutputFile ( wildcardUsed, preFilterOutputDirNullable, outputFileNullable );
        String tableOutputFormatStrNullable = this._cliUtils.getNullableOptional ( options, "-tableOutputFormat", null );
        ArgValidators.TableOutputFormat tableOutputFormatNullable = null;
        // An explicit table format is accepted only with the Table plugin; with any other plugin
        // it aborts the command.
        if ( null != tableOutputFormatStrNullable ) {
            if ( ! ( pluginType instanceof TableWriter ) ) {
                throw new CommandException ( "Invalid use of -tableOutputFormat; may only be used with 'Table' (not '" + this.pluginType.getTypeAsStr() + "')" );
            }
            tableOutputFormatNullable = ArgValidators.toEnumWhileIgnoreCaseAndUseStringBundle ( ArgValidators.TableOutputFormat.class,
                                                                                                tableOutputFormatStrNullable );
        }
        // With the Table plugin and no explicit format, a suffix or output file ending in ".csv"
        // selects CSV. For example, "-outputSuffix _aln.csv" gives CSV tables and a ".csv" default
        // extension.
        if ( ( pluginType instanceof TableWriter )
                && ( null == tableOutputFormatStrNullable )
                && ( ( null != outputSuffixNullable && outputSuffixNullable.endsWith ( ".csv" ) )
                     || ( null != outputFileNullable && outputFileNullable.endsWith ( ".csv" ) ) ) ) {
            // a .csv suffix implies the CSV table format
            tableOutputFormatNullable = ArgValidators.TableOutputFormat.Csv;
        }
        String annotationFileSuffixNullable = this._cliUtils.getNullableOptional ( options,
                                                                                   "-annotationFileSuffix",
                                                                                   null );
        // An annotation suffix must contain a dot, may be used only with Clustal or Ace, must pass
        // the file filter unchanged, and on the CLI is allowed only when writing files.
        if ( null != annotationFileSuffixNullable ) {
            if ( ! annotationFileSuffixNullable.contains ( "." ) ) {
                throw new CommandException ( "Invalid -annotationFileSuffix (" + annotationFileSuffixNullable + "); must include a dot, i.e., '_annot." + annotationFileSuffixNullable + "'" );
            }
            if ( ! ( pluginType instanceof ClustalWriter )
                    && ! ( pluginType instanceof AceWriter ) ) {
                throw new CommandException ( "The use of -annotationFileSuffix must only be paired with Clustal or Ace; is not allowed with '" + this.pluginType.getTypeAsStr() + "'" );
            }
            // check the suffix against the file filter by filtering a dummy file name
            String dummyName = "dummy" + annotationFileSuffixNullable;
            FileUtils.SymbolSet invalidChars = new FileUtils.SymbolSet ();
            String filteredSuffix = FileUtils.getFilteredFileName ( invalidChars,
                                                                    fileFilter,
                                                                    dummyName );
            if ( !dummyName.equals ( filteredSuffix ) ) {
                throw new CommandException ( "Invalid file system characters (" + invalidChars.getSymbols() + ") found in '"
                                             + annotationFileSuffixNullable
                                             + "' for option " + "-annotationFileSuffix" );
            }
            // The GUI is exempt because its plugin already knows its target file.
            if ( ! this.callerIsAvaGui
                    && ! cliMustOutputToFile ) {
                throw new CommandException ( "The use of -annotationFileSuffix not permitted for console output; can only be used when writing files" );
            }
        }

        // fill in map of new file names
        LinkedHashMap<ValidatedSampleRefSeqPair, String> filenameMap = null;
        // Collects any characters the filter changes while building generated names.
        FileUtils.SymbolSet filenameSymbolSet = new FileUtils.SymbolSet ();
        // File names are computed for every pair up front, so a naming or policy error aborts
        // before any report or mapping file is written.
        if ( cliMustOutputToFile ) {
            String fileExt;
            // Table output uses ".csv" only for the CSV format and ".txt" otherwise. Other plugins
            // supply their own extension, which is asserted to start with a dot.
            if ( this.pluginType instanceof TableWriter ) {
                fileExt = ( null != tableOutputFormatNullable && tableOutputFormatNullable.equals ( ArgValidators.TableOutputFormat.Csv ) )
                        ? ".csv"
                        : ".txt";
                assert TableWriter.ACCEPTABLE_FILE_EXTENSIONS.contains ( fileExt ) : "unrecogized file extension";
            } else {
                fileExt = pluginType.getPreferredFileExtension ();
            }
            assert fileExt.startsWith ( "." ) : "file extension must start with '.' : " + fileExt;
            // A user suffix replaces the whole extension. For example, suffix "_aln.fa" with
            // sample S1 and reference R1 names the file S1 + filtered "_vs_" + R1 + "_aln.fa".
            String outputSuffix = ( null == outputSuffixNullable )
                    ? fileExt
                    : outputSuffixNullable;
            filenameMap = new LinkedHashMap<ValidatedSampleRefSeqPair, String> ();
            for ( ValidatedSampleRefSeqPair sampleRefSeqPair : validatedSampleRefSeqPairs ) {
                Sample sample = sampleRefSeqPair.getFirst ();
                ReferenceSequence refSeq = sampleRefSeqPair.getSecond ();
                String outputPath = "";
                String outputFilename ;
                String violationMsg;
                // Without a wildcard, the raw directory and file are joined and the directory part
                // is made absolute. The make-directory policy is then checked against that file's
                // parent.
                if ( ! wildcardUsed ) {
                    String errMsg = "constraint violation.";
                    assert null == outputPrefixNullable : errMsg;
                    assert null == outputSuffixNullable : errMsg;
                    // For example, directory "out" and file "a.fa" join to "out" + separator +
                    // "a.fa". "out" is then resolved under %currDir, and "a.fa" is appended.
                    outputFilename = resolveToFullyQualifiedAbsoluteFilepath ( makeDirpathFromCombinationOf ( preFilterOutputDirNullable, outputFileNullable ) );
                    violationMsg = makeDirValue.getAnyPolicyViolations ( new File(outputFilename).getParent() );
                } else {
                    // With a wildcard, each pair gets the relative directory
                    // filteredSample/filteredRef/. The prefix, which may contain directories or
                    // "..", is folded into that path before the file name is added.
                    String filteredSampleName = FileUtils.getFilteredFileName ( filenameSymbolSet, fileFilter, sample.getName() );
                    String filteredRefSeqName = FileUtils.getFilteredFileName ( filenameSymbolSet, fileFilter, refSeq.getName() );
                    outputPath = filteredSampleName + File.separator + filteredRefSeqName + File.separator;
                    File prefixFilenameSuffix = new File( ( null == outputPrefixNullable ? "" : outputPrefixNullable )
                                                          + filteredSampleName
                                                          + FileUtils.getFilteredFileName ( filenameSymbolSet, fileFilter, "_vs_" )
                                                          + filteredRefSeqName
                                                          + outputSuffix );
                    String outputFileParentDir  = FileUtils.PathTools.resolveParentDirectoryOperators ( outputPath + ( null == prefixFilenameSuffix.getParent () ? "" : prefixFilenameSuffix.getParent () ) );
                    // A resolved parent equal to the bare separator is treated as climbing above
                    // the output root, for example a prefix with enough ".." to leave S1/R1/, and
                    // is refused.
                    if ( outputFileParentDir.equals ( FileUtils.FILE_SEPARATOR ) ) {
                        throw new CommandException ( "Requested output file will not be written: "
                                                     + StringUtilities.singleQuote ( outputPath + prefixFilenameSuffix.getPath () )
                                                     + " because path is not under"
                                                     + ( null == resolvedAbsoluteOutputDirNullable ? " %currDir" : " -outputDir: " + StringUtilities.singleQuote ( resolvedAbsoluteOutputDirNullable ) ) );
                    }
                    outputFilename = outputFileParentDir + prefixFilenameSuffix.getName ();
                    assert ( outputFileParentDir.equals ( "" ) || ! FileUtils.FILE_SEPARATOR.equals ( outputFileParentDir.charAt ( 0 ) ) ): "Path must be relative.";
                    // Generated names are relative, so the policy is checked against the output
                    // directory, which may be null.
                    violationMsg = makeDirValue.getAnyPolicyViolations ( resolvedAbsoluteOutputDirNullable );
                }
                // see if results will violate the selected 'make directory' policy
                if ( null != violationMsg ) {
                    // Throwing here, inside the naming loop, keeps any output from being produced
                    // when one pair's target breaks the policy.
                    throw new CommandException ( violationMsg );
                }
                // The LinkedHashMap keeps pair order, which becomes the row order of the mapping
                // file.
                filenameMap.put ( sampleRefSeqPair, outputFilename );
            }
            // The mapping file is written before any report. Its parent directory is first created
            // according to the chosen policy.
            if ( null != mappingFile ) {
                makeDirValue.makeDirectory ( mappingFile.getParentFile (), "-outputDirectory", false );
                // filenameMap is assigned twice, so it is not final; this final alias lets the
                // anonymous closure capture it.
                final LinkedHashMap<ValidatedSampleRefSeqPair, String> filenameMapForUseByClosure = filenameMap;
                // Writes a header row, then one row per pair with the name computed above. For
                // wildcard runs these names are still relative to the output directory, because
                // the directory is prefixed only in the output loop.
                Closure<CSVWriter> closureObj = new Closure<CSVWriter> () {
                    @Override
                    public void execute ( CSVWriter csvWriter ) {
                        // Read when the closure runs. If withCsvWriter calls it before returning,
                        // this is the mapping file path placed into options just below.
                        String outputMappingFile = options.get ( "-outputFile" );
                        log.info ( "Writing Mapping file: " + outputMappingFile );
                        String[] row = { "Sample", "Reference", "OutputFile" };
                        csvWriter.writeNext ( row );
                        for ( Map.Entry<ValidatedSampleRefSeqPair, String> entry : filenameMapForUseByClosure.entrySet () ) {
                            Sample sample = entry.getKey ().getFirst ();
                            ReferenceSequence refSeq = entry.getKey ().getSecond ();
                            String filename = entry.getValue ();
                            row = new String[] { sample.getName (), refSeq.getName (), filename };
                            csvWriter.writeNext ( row );
                        }
                        log.info ( "FINISHED Writing Mapping file: " + outputMappingFile );
                    }
                };
                // update 'options' to contain data about the output filename
                // since this is its own output stream, need to update options so that _cliUtils can create a _Writer
                String bufferOutputFileIfAny = options.get ( "-outputFile" );
                options.put ( "-outputFile", mappingFile.getAbsolutePath () );
                // write out the CsvTable -- the manner in which the data is output
                // on the final target is determined by attributes found in 'options'
                this._cliUtils.withCsvWriter ( this._context,
                                               feedback,
                                               options,
                                               closureObj );
                options.put ( "-outputFile", bufferOutputFileIfAny );
            }
        }
        // produce output from the requested region of reference sequences for each valid combination of sample and refseq
        for ( ValidatedSampleRefSeqPair sampleRefSeqPair : validatedSampleRefSeqPairs ) {
            Sample sample = sampleRefSeqPair.getFirst ();
            ReferenceSequence refSeq = sampleRefSeqPair.getSecond ();
            // Replaces any '*' with this pair's concrete names, so the amplicon resolver and the
            // writer see the current pair.
            options.put ( "-sample", sample.getName () );
            options.put ( "-reference", refSeq.getName () );

            Collection<Amplicon> ampliconFilter;
            // With no positional arguments, all amplicons are taken from getAllRecords(options),
            // using the options just updated for this pair.
            if ( args.isEmpty () ) {
                ampliconFilter = this.ampliconResolver.getAllRecords ( options );
            } else {
                ampliconFilter = new LinkedList<Amplicon> ();
                for ( String arg : args ) {
                    Amplicon amplicon = this.ampliconResolver.getRecord ( this._commandName, options, args, arg, feedback );
                    ampliconFilter.add ( amplicon );
                }
            }
            // update 'options' to contain data about the output filename
            // since this is its own output stream, need to update options so that _cliUtils can create a _Writer
            if ( cliMustOutputToFile ) {
                // Wildcard names are prefixed with the resolved output directory when it is
                // non-empty. Without a directory, a name such as "S1/R1/S1_vs_R1.fa" stays
                // relative and is resolved through the context below.
                String outputFilename = filenameMap.get ( sampleRefSeqPair );
                if ( wildcardUsed ) {
                    outputFilename = ( ( null == resolvedAbsoluteOutputDirNullable )
                                       ? ""
                                       : resolvedAbsoluteOutputDirNullable.length () > 0
                                         ? resolvedAbsoluteOutputDirNullable + FileUtils.FILE_SEPARATOR
                                         : "" )
                            + outputFilename;
                }
                // create the parent directory of the target output in advance of writing it
                File outputFileParent = this._cliUtils.resolvePath ( this._context, outputFilename ).getParentFile ();
                // A bare file name has no parent, so no directory is created for it.
                if ( null != outputFileParent ) {
                    makeDirValue.makeDirectory ( outputFileParent,
                                                 "-outputFile",
                                                 false );
                }
                // Stays set after the loop step and is overwritten by the next pair; the plugin
                // and withWriter read it for this pair.
                options.put ( "-outputFile", outputFilename );
            }
            File alignmentFile;
            String alignGroupTypeString;
            // The read type selects which project alignment file to read and the group key passed
            // to AlignGroup. Any enum value not listed throws a RuntimeException.
            switch ( readType ) {
                case Consensus:
                    alignmentFile = ampliconProject.getGlobalAlignmentFile ( sample, refSeq );
                    alignGroupTypeString = "consensusId";
                    break;
                case Individual:
                    alignmentFile = ampliconProject.getConsensusAlignmentFile ( sample, refSeq );
                    alignGroupTypeString = "id";
                    break;
                default:
                    String msg = "unhandled enumeration value: " + readType.toString ();
                    log.error ( msg );
                    throw new RuntimeException ( msg );
            }
            // A new AlignGroup is built for each pair and tied to this pair's reference sequence.
            AlignGroup alignGroup = new AlignGroup ( ampliconProject, alignGroupTypeString );
            alignGroup.setReferenceSequence ( refSeq );

            // if GUI is calling, the plugin already knows its target output
            File targetOutput = null;
            // The GUI takes its target from the plugin, file output resolves this pair's
            // -outputFile, and console output leaves the target null.
            if ( this.callerIsAvaGui ) {
                targetOutput = this.pluginType.getTargetOutputFile ();
            } else if ( cliMustOutputToFile ) {
                String targetOutputStr = options.get ( "-outputFile" );
                targetOutput = this._cliUtils.resolvePath ( this._context, targetOutputStr );
            }
            // notes are instance-specific, because in this loop we are handling different sample-refseq combos
            final AlignmentReportNotes notes = new AlignmentReportNotes ( readType,
                                                                          alignmentFile,
                                                                          alignGroup,
                                                                          sample,
                                                                          refSeq,
                                                                          ampliconFilter,
                                                                          refStart,
                                                                          refEnd,
                                                                          reportMargin,
                                                                          wrappingWidth,
                                                                          targetOutput,
                                                                          annotationFileSuffixNullable,
                                                                          ( pluginType instanceof TableWriter ),
                                                                          tableOutputFormatNullable );

            // Checked only when assertions are on; otherwise a plugin that is not an
            // AlignmentWriterPlugin fails at the cast below with ClassCastException.
            assert this.pluginType instanceof AlignmentWriterPlugin
                    : "Expected AlignmentWriterPlugin but got " + this.pluginType.toString();
            // A new writer instance per pair carries that pair's notes, so no state is shared
            // between reports.
            AlignmentWriterPlugin closureObject = ( ( AlignmentWriterPlugin ) this.pluginType ).getNewInstance ( notes, callerIsAvaGui, this.guiAlignmentIterator );

            // The GUI writes straight to its own PrintWriter; the CLI lets _cliUtils open the file
            // or console named in options and passes the plugin to it.
            if ( this.callerIsAvaGui ) {
                closureObject.setTargetOutputFile ( targetOutput );
                // everything is written from the passed-in iterator to the GUI's writer
                closureObject.execute ( this.outputWriter );
            } else {
                closureObject.setTargetOutputFile ( targetOutput );
                // writes the AlignLines in the AlignGroup to the output location specified in 'options'
                this._cliUtils.withWriter ( this._context,
                                            feedback,
                                            options,
                                            closureObject );
            }
        }
        // The work is all side effects, so the result carries no data.
        return new HandlerResultImpl();
    }

    
    /**
     * Declares the options execute reads, then lets the sample and reference resolvers add their
     * own. Range order and option combinations are checked in execute, not by these validators.
     */
    @Override
    public ArgSpec getArgSpec () {
        // Options are added in order, with predicates where the option has one and a validator for
        // its value.
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();

        // sample name argument (may be wildcard)
        spec.addOption ( "-sample",
                         ArgPredicates.SAMPLE_OPTION_P,
                         ArgValidators.ANY ); /* implicit sample wildcard (* char) goes here */
        // '*' passes the ANY validator and is recognized as a wildcard only in execute.
        spec.addOption ( "-reference",
                         ArgPredicates.REFERENCE_OPTION_P,
                         ArgValidators.ANY ); /* implicit reference wildcard (* char) goes here */
        // target range for reference sequence
        spec.addOption ( "-start",
                         ArgValidators.TARGET_INDEX );
        // Start and end share one validator, which cannot compare them; execute checks that end is
        // not below start.
        spec.addOption ( "-end",
                         ArgValidators.TARGET_INDEX );
        spec.addOption ( "-readType",
                         ArgPredicates.READTYPE_OPTION_P,
                         ArgValidators.ReadType.NULLABLE_VALIDATOR );
        // NON_NEGATIVE_INTEGER accepts 0, which execute later rejects only for Clustal.
        spec.addOption ( "-wrappingWidth",
                         ArgPredicates.WRAPPINGWIDTH_OPTION_P,
                         ArgValidators.NON_NEGATIVE_INTEGER );
        spec.addOption ( "-margin",
                         ArgPredicates.REPORTMARGIN_OPTION_P,
                         ArgValidators.NON_NEGATIVE_INTEGER );
        // output path options
        spec.addOption ( "-outputFormat",
                         ArgPredicates.OUTPUT_FORMAT_OPTION_P,
                         ArgValidators.OUTPUT_FORMAT );
        spec.addOption ( "-outputDirectory",
                         ArgPredicates.OUTPUT_DIR_OPTION_P,
                         ArgValidators.ANY );
        spec.addOption ( "-outputPrefix",
                         ArgPredicates.OUTPUT_PREFIX_OPTION_P,
                         ArgValidators.ANY );
        spec.addOption ( "-outputSuffix",
                         ArgPredicates.OUTPUT_SUFFIX_OPTION_P,
                         ArgValidators.ANY );
        // No predicate is given; "-" is accepted here and means standard output in execute.
        spec.addOption ( "-outputFile",
                         ArgValidators.ANY );
        spec.addOption ( "-fileFilter",
                         ArgValidators.FileFilter.NULLABLE_VALIDATOR );
        spec.addOption ( "-mappingFile",
                         ArgValidators.ANY );
        spec.addOption ( "-makeDirectory",
                         ArgPredicates.MAKE_DIRECTORY_OPTION_P,
                         ArgValidators.MakeDirectory.NULLABLE_VALIDATOR );
        spec.addOption ( "-format",
                         ArgValidators.ANY_NONEMPTY);
        spec.addOption ( "-annotationFileSuffix",
                         ArgPredicates.ANNOTATION_FILE_SUFFIX_OPTION_P,
                         ArgValidators.ANY );
        // The validator for this option == TableOutputFormat.  This option is NULLABLE.
        spec.addOption ( "-tableOutputFormat",
                         ArgPredicates.TABLE_OUTPUT_FORMAT_OPTION_P,
                         ArgValidators.TableOutputFormat.NULLABLE_VALIDATOR );

        // The resolvers add their own option specs to the same builder after the options above.
        sampleResolver.buildArgSpec ( spec );
        referenceResolver.buildArgSpec ( spec );

        return spec;
    }

    /**
     * Expands variables in the given directory path, makes it absolute relative to %currDir
     * and resolves parent directory operators.
     * @param path
     * @return the resolved path, or null if the given path is null
     */
    private String resolveToFullyQualifiedAbsolutePath ( String path ) {
        // Expands variables, anchors a relative path at %currDir, then resolves ".." operators.
        // For example, "out" with %currDir "/home/u" becomes "/home/u" + separator + "out" before
        // resolution. The assertion expects a trailing separator, and a null path is returned as
        // null.
        if ( null  != path ) {
            path = this._cliUtils.resolveVariables ( this._context, path );
            boolean pathIsAbsolute = new File ( path ).isAbsolute ();
            if ( ! pathIsAbsolute ) {
                String currDirStr = this._cliUtils.resolveVariables ( this._context, "%currDir" );
                // relative output directories are taken relative to the current dir
                path = currDirStr + FileUtils.FILE_SEPARATOR + path;
            }
            path = FileUtils.PathTools.resolveParentDirectoryOperators ( path );
            assert FileUtils.FILE_SEPARATOR.charAt( 0 ) == path.charAt ( path.length () - 1 );
        }
        return path;
    }

    /**
     * Resolves the directory part of the given file path to an absolute path
     * and appends the file name to it.
     *
     * @param filepath
     * @return
     */
    private String resolveToFullyQualifiedAbsoluteFilepath ( final String filepath ) {
        // Only the directory part is resolved. A bare name such as "a.fa" and a null path are
        // returned unchanged, while "out/a.fa" becomes the resolved "out" directory followed by
        // "a.fa".
        File f;
        String resolvedFilepath = filepath;
        if ( null  != filepath ) {
            f = new File ( filepath );
            if ( null != f ) {
                final String dirPath = f.getParent();
                if ( null != dirPath ) {
                    // Plain concatenation works because resolveToFullyQualifiedAbsolutePath
                    // asserts that its result ends with a separator.
                    resolvedFilepath = resolveToFullyQualifiedAbsolutePath ( dirPath ) + f.getName ();
                }
            }
        }
        return resolvedFilepath;
    }

    /**
     * Given combination of command line arguments/options, determines if output will
     * be sent to file (true) or potentially not (false) 
     * @param wildcardUsed
     * @param dirNullable
     * @param fileNullable
     * @return 
     */
    private boolean isBoundForOutputFile ( boolean wildcardUsed, String dirNullable, String fileNullable ) {
        // Any wildcard means file output. Otherwise an absent file means console, "-" alone means
        // standard output, "-" together with a directory means a file named "-" in it, and any
        // other name means a file.
        return wildcardUsed
                || ( null != fileNullable
                     && ( ! "-".equals ( fileNullable )
                          || null != dirNullable ) );
    }

    /**
     * Does simple joining of path elements -- a friendly assumption about good input.
     * @param resolvedAbsoluteDirNullable
     * @param relativeDirNullable
     * @return combined directories, with the absolute listed first and the relative directories 
     */
    private String makeDirpathFromCombinationOf ( String resolvedAbsoluteDirNullable, String relativeDirNullable ) {
        // Both null gives null, and a null directory returns the file part as is. For example,
        // "out" and "a.fa" join to "out" + File.separator + "a.fa".
        String combinedDirs = null;
        if ( null == resolvedAbsoluteDirNullable ) {
            // no absolute dir, so just return simple relative path
            combinedDirs = relativeDirNullable;
        } else {
            // start with the absolute dir
            combinedDirs = resolvedAbsoluteDirNullable;
            if ( null != relativeDirNullable ) {
                combinedDirs += File.separator
                                + relativeDirNullable;
            }
        }
        return combinedDirs;
    }
}
