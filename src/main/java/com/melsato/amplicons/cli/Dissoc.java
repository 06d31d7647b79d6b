/*
 * Carries out the "dissociate" command, which removes links between a sample, amplicons, read
 * data, a multiplexer and MID sequences in the current project. execute rejects positional
 * arguments and then branches on -multiplexer. With a multiplexer, it resolves the MID options
 * through two MIDSequenceResolver instances, checks them against the multiplexer's encoding, and
 * removes sample-to-MID mappings or MID sequences. It then optionally removes
 * multiplexer/read-data or multiplexer/read-data/amplicon links. Without a multiplexer, it rejects
 * the MID options and removes sample/amplicon, sample/amplicon/read-data or sample/read-data
 * links. The two getAmplicons overloads turn an -amplicon value into concrete amplicons, and
 * getArgSpec declares every option that execute reads, including the resolvers' own options.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceAmplicon;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconIndex;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Dissociates things from one another; either a sample with a read data and amplicon, a multiplexer
 * with a read data (and optionally amplicon), a multiplexer and a (sequence of) mid(s).
 */
public final class Dissoc extends AbstractProjectHandler implements HasArgSpec {

    /**
     * These keys are used both when declaring options in getArgSpec and when reading the options
     * map in execute, so changing one string changes the accepted command syntax in both places;
     * "-ofRef" is written literally instead of having a constant.
     */
    private static final String OPT_SAMPLE = "-sample";
    private static final String OPT_AMPLICON = "-amplicon";
    private static final String OPT_READ_DATA = "-readData";
    private static final String OPT_MULTIPLEXER = "-multiplexer";
    private static final String OPT_PRIMER1MID = "-primer1Mid";
    private static final String OPT_PRIMER2MID = "-primer2Mid";
    /**
     * Each group option name is handed to one resolver, which adds its own keyword arguments to
     * the spec; execute checks those arguments through getKeyArgs when the matching -primerXMid
     * value is absent.
     */
    private static final String OPT_OF_PRIMER1MID_GROUP = "-ofPrimer1MidGroup";
    private static final String OPT_OF_PRIMER2MID_GROUP = "-ofPrimer2MidGroup";

    /**
     * One resolver per primer side, so that primer-1 and primer-2 MID names are looked up
     * independently, each with its own group option.
     */
    private final MIDSequenceResolver _primer1MidResolver;
    private final MIDSequenceResolver _primer2MidResolver;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     */
    public Dissoc(final Context context) {
        super(context, "dissociate");
        // The resolvers take _cliUtils, so they can only be built after the super call; execute
        // and getArgSpec share these same instances.
        _primer1MidResolver =
            new MIDSequenceResolver(_cliUtils, context, OPT_OF_PRIMER1MID_GROUP);
        _primer2MidResolver =
            new MIDSequenceResolver(_cliUtils, context, OPT_OF_PRIMER2MID_GROUP);
    }

    /**
     * Resolves an -amplicon value against the amplicons linked to the sample: "*" yields all of
     * them (optionally narrowed by -ofRef), while a name must match exactly one, or several that
     * -ofRef narrows to one. Every path that would produce an empty result throws CommandException
     * instead, so callers never receive an empty collection.
     */
    private Collection<Amplicon> getAmplicons(final AmpliconProject project,
        final Sample sample, final ProjectIndices indices, final String value,
        final Map<String, String> options, final List<String> args, final CliFeedback feedback) {
        // Determine the set of amplicons associated with the sample
        final Collection<Amplicon> amplicons = sample.getAmplicons();

        // Wildcard path: -ofRef filtering is delegated to _cliUtils.getRecordsByRefSeq with the
        // project's reference-sequence index, and an empty filtered set is reported with the
        // -ofRef value and the sample name.
        if (value.equals("*")) { // Wildcard amplicon
            if (amplicons.size() == 0)
                throw new CommandException("No amplicons are associated with sample '"
                    + sample.getName() + "'");

            if (options.containsKey("-ofRef")) {
                final Collection<Amplicon> filteredAmplicons = _cliUtils.getRecordsByRefSeq(
                    _context.getIndices().getReferenceSequenceIndex(), amplicons,
                    new ToHasReferenceSequenceAmplicon(), options);

                if (filteredAmplicons.size() == 0) {
                    final String ofRefName = options.get("-ofRef");
                    throw new CommandException("No amplicons of reference sequence '" + ofRefName
                        + "' are associated with sample '" + sample.getName() + "'");
                }
                return filteredAmplicons;
            }
            return amplicons;
        }
        // Get a list of all the amplicons with the amplicon name.
        final Collection<Amplicon> nameMatches = new LinkedList<>();

        // Matching uses String.equals, so it is exact and case-sensitive, and it only considers
        // amplicons already linked to this sample, which is why more than one match can occur.
        for (final Amplicon amplicon : amplicons)
            if (amplicon.getName().equals(value))
                nameMatches.add(amplicon);

        final AmpliconIndex index = indices.getAmpliconIndex();
        final Collection<Amplicon> c = new LinkedList<>();
        switch (nameMatches.size()) {
            // Both branches throw; the project-wide amplicon index is consulted only to choose
            // between "does not exist at all" and "exists but is not linked to this sample".
            case 0: // No amplicons of that name associated with sample; distinguish between the amplicon
                // that doesn't exist and the one that exists but isn't associated with the sample.
                if (index.getAll(value).size() == 0)
                    throw new CommandException("No amplicon with name '" + value + "' exists");
                throw new CommandException("Amplicon '" + value + "' is not associated "
                    + "with sample '" + sample.getName() + "'");
            // With a single match, -ofRef is not compared against it; the match is used even if
            // its reference sequence differs, and only a warning is printed.
            case 1: // An amplicon with the given name is associated with the sample
                if (options.containsKey("-ofRef")) {
                    feedback.warn("amplicon named '" + value + "' is unique; "
                        + "-ofRef" + " option ignored");
                }
                c.add(nameMatches.iterator().next());
                break;
            // Several same-named matches need -ofRef. For example, amplicons "X"(r1) and "X"(r2)
            // with -ofRef r2 select the r2 one. Without -ofRef the ambiguity is an error.
            default: // Amplicons with the given name are associated with the sample
                if (options.containsKey("-ofRef")) { // try to locate amplicon by ref seq
                    final String ofRefName = options.get("-ofRef");
                    final ReferenceSequence ref =
                        _cliUtils.getOneReferenceSequence(indices, ofRefName);

                    // The reference comparison uses identity (==), so it relies on
                    // getOneReferenceSequence returning the same instance the amplicon holds; the
                    // loop stops at the first hit, so at most one amplicon is returned.
                    boolean found = false;
                    for (final Amplicon amplicon : nameMatches) {
                        if (amplicon.getReferenceSeq() == ref) {
                            c.add(amplicon);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new CommandException("No amplicon '" + value
                            + "' of reference sequence '" + ofRefName + "' exists");
                    }
                    break;
                }
                throw new CommandException("There is more than one amplicon with the name '"
                    + value + "'");
        }
        return c;
    } // getAmplicons

    /**
     * Same resolution rules as the sample overload, but the candidates are the amplicons recorded
     * on the read data for this multiplexer, and messages name both the multiplexer and the read
     * data; keep the two overloads in step when changing either.
     */
    private Collection<Amplicon> getAmplicons(final AmpliconProject project,
        final Mux mux, final ReadData readData, final ProjectIndices indices,
        final String value, final Map<String, String> options, final List<String> args,
        final CliFeedback feedback) {
        // Determine the set of amplicons associated with the multiplexer on the read data
        final Collection<Amplicon> amplicons = readData.getAmpliconsForMux(mux);

        // Wildcard path: an empty candidate set, or an empty set after -ofRef filtering, is an
        // error rather than a silent no-op.
        if (value.equals("*")) { // Wildcard amplicon
            if (amplicons.size() == 0)
                throw new CommandException("No amplicons are associated with multiplexer '"
                    + mux.getName() + "' on read data '" + readData.getName() + "'");

            if (options.containsKey("-ofRef")) {
                final Collection<Amplicon> filteredAmplicons =
                    _cliUtils.getRecordsByRefSeq(
                        _context.getIndices().getReferenceSequenceIndex(),
                        amplicons, new ToHasReferenceSequenceAmplicon(), options);

                if (filteredAmplicons.size() == 0) {
                    final String ofRefName =
                        options.get("-ofRef");
                    throw new CommandException("No amplicons of reference sequence '"
                        + ofRefName + "' are associated with  multiplexer '" + mux.getName()
                        + "' on read data '" + readData.getName() + "'");
                }
                return filteredAmplicons;
            }
            return amplicons;
        }
        // Get a list of all the amplicons with the amplicon name.
        final Collection<Amplicon> nameMatches = new LinkedList<>();

        for (final Amplicon amplicon : amplicons)
            if (amplicon.getName().equals(value))
                nameMatches.add(amplicon);

        final AmpliconIndex index = indices.getAmpliconIndex();
        final Collection<Amplicon> c = new LinkedList<>();
        // Both branches throw; the global index only decides whether the amplicon is unknown or
        // merely not linked to this multiplexer on this read data.
        switch (nameMatches.size()) {
            case 0: // No amplicons of that name associated with the multiplexer; distinguish between
                // the amplicon that doesn't exist and the one that exists but isn't associated.
                if (index.getAll(value).size() == 0)
                    throw new CommandException("No amplicon with name '" + value + "' exists");
                throw new CommandException("Amplicon '" + value + "' is not associated "
                    + "with multiplexer '" + mux.getName() + "' on read data '" + readData.getName()
                    + "'");
            case 1: // An amplicon with the given name is associated with the multiplexer
                if (options.containsKey("-ofRef")) {
                    feedback.warn("amplicon named '" + value + "' is unique; "
                        + "-ofRef" + " option ignored");
                }
                c.add(nameMatches.iterator().next());
                break;
            default: // Amplicons with the given name are associated with the multiplexer
                // Identity match against the one reference sequence named by -ofRef; for example,
                // two "X" amplicons with refs r1 and r2 and -ofRef r1 yield only the r1 amplicon.
                if (options.containsKey("-ofRef")) { // try to locate amplicon by ref seq
                    final String ofRefName = options.get("-ofRef");
                    final ReferenceSequence ref =
                        _cliUtils.getOneReferenceSequence(indices, ofRefName);

                    boolean found = false;
                    for (final Amplicon amplicon : nameMatches) {
                        if (amplicon.getReferenceSeq() == ref) {
                            c.add(amplicon);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new CommandException("No amplicon '" + value
                            + "' of reference sequence '" + ofRefName + "' exists");
                    }
                    break;
                }
                throw new CommandException("There is more than one amplicon with the name '"
                    + value + "'");
        }
        return c;
    } // getAmplicons

    /**
     * Validation and lookups happen before most mutations, but not all of them. In the multiplexer
     * branch, sample and MID removals are applied before the read data and amplicon options are
     * resolved, so a later failure leaves those earlier removals in place.
     */
    @Override
    protected HandlerResult execute(final Map<String, String> options,
        final AmpliconProject project, final Command command) {
        final ProjectIndices indices = _context.getIndices();
        final CliFeedback feedback = command.getFeedback();

        final List<String> args = command.getArguments();
        // All input must come through options; any leftover positional argument stops the command
        // before anything is looked up.
        if (args.size() > 0)
            throw new CommandException(_cliUtils.getExtraArgumentsErrorMessage(_commandName, args));

        // Every path inside this block ends in a return or a throw, so the non-multiplexer code
        // below only runs when -multiplexer is absent.
        if (options.containsKey(OPT_MULTIPLEXER)) { // mid-based dissociation
            final Mux mux = _cliUtils.getOneMux(indices, options.get(OPT_MULTIPLEXER));
            // A null name means that primer side was not given at all, which is distinct from a
            // resolved but empty collection; the encoding checks below test these names, not the
            // collections.
            final String primer1MidName = _cliUtils.getOptional(options, OPT_PRIMER1MID, null);
            final String primer2MidName = _cliUtils.getOptional(options, OPT_PRIMER2MID, null);

            // Canonicalize mid name to MID sequences
            final Collection<MIDSequence> primer1Mids = new ArrayList<>();
            final Collection<MIDSequence> primer2Mids = new ArrayList<>();
            // "*" expands to every record the resolver returns for the current options; any other
            // value resolves to exactly one MID record via getRecord.
            if (primer1MidName != null) {
                if (primer1MidName.equals("*")) {
                    primer1Mids.addAll(_primer1MidResolver.getAllRecords(options));
                } else {
                    primer1Mids.add(_primer1MidResolver.getRecord(command.getName(),
                        options, command.getArguments(), primer1MidName, feedback));
                }
            } else {
                // Resolver options are not allowed without a mid value
                for (final String extraArg : _primer1MidResolver.getKeyArgs()) {
                    // A resolver keyword argument given without its -primer1Mid value is rejected,
                    // so a group option cannot be supplied on its own.
                    if (_cliUtils.getNullableOptional(options, extraArg, null) != null) {
                        throw new CommandException("The argument '" + extraArg
                            + "' may not be given without also " + "providing a value for '"
                            + OPT_PRIMER1MID + "'");
                    }
                }
            }
            if (primer2MidName != null) {
                if (primer2MidName.equals("*")) {
                    primer2Mids.addAll(_primer2MidResolver.getAllRecords(options));
                } else {
                    primer2Mids.add(_primer2MidResolver.getRecord(command.getName(),
                        options, command.getArguments(), primer2MidName, feedback));
                }
            } else {
                // Resolver options are not allowed without a mid value
                for (final String extraArg : _primer2MidResolver.getKeyArgs()) {
                    // Same rule for the primer-2 side: its resolver's keyword arguments are only
                    // accepted together with -primer2Mid.
                    if (_cliUtils.getNullableOptional(options, extraArg, null) != null) {
                        throw new CommandException("The argument '" + extraArg
                            + "' may not be given without also " + "providing a value for '"
                            + OPT_PRIMER2MID + "'");
                    }
                }
            }
            // The sample is optional here; when present, it switches the MID handling below from
            // removing MID sequences to removing sample mappings.
            final Sample sample = options.containsKey(OPT_SAMPLE)
                ? _cliUtils.getOneSample(indices, options.get(OPT_SAMPLE))
                : null;

            final MuxDesign.MuxDesignEncoding encoding = mux.getMuxDesignEncoding();
            // An unset encoding only blocks sample or MID work; read-data and amplicon
            // dissociation from the multiplexer still proceed without it.
            if (encoding == null
                && (!primer1Mids.isEmpty() || !primer2Mids.isEmpty() || sample != null)) {
                throw new CommandException("Multiplexer '" + mux.getName()
                    + "' must first have its " + "encoding set, prior to dissociating mids or "
                    + "samples");
            }

            // Shared by the sample and MID checks; only one of those branches runs, so the buffer
            // never holds both messages.
            final StringBuilder specError = new StringBuilder();
            // Dissociate samples
            if (sample != null) {
                // Encoding rules for sample dissociation: BOTH needs both primer names or neither,
                // EITHER accepts any combination, PRIMER1 forbids a primer-2 name, and PRIMER2
                // forbids a primer-1 name.
                switch (encoding) {
                    case BOTH: // both or neither -primerXMid values
                        if ((primer1MidName == null && primer2MidName != null)
                            || (primer1MidName != null && primer2MidName == null)) {
                            specError.append("both or neither '" + OPT_PRIMER1MID + "' and '"
                                + OPT_PRIMER2MID + "' values must be supplied");
                        }
                        break;
                    case EITHER: // -primer1Mid or -primer2Mid may exist
                        break;
                    case PRIMER1: // -primer2Mid value must not exist
                        if (primer2MidName != null) {
                            specError.append("'" + OPT_PRIMER2MID
                                + "' value must not be supplied");
                        }
                        break;
                    case PRIMER2: // -primer1Mid value must not exist
                        if (primer1MidName != null) {
                            specError.append("'" + OPT_PRIMER1MID
                                + "' value must not be supplied");
                        }
                        break;
                    default:
                        throw new RuntimeException("Unknown encoding " + encoding);
                }
                if (specError.length() > 0) {
                    // The prefix is inserted at index 0, giving for example "Multiplexer 'M' has
                    // the '<encoding>' encoding; when dissociating a sample '-primer2Mid' value
                    // must not be supplied".
                    specError.insert(
                        0,
                        "Multiplexer '" + mux.getName() + "' has the '"
                            + _cliUtils.getCanonical(encoding)
                            + "' encoding; when dissociating a sample ");
                    throw new CommandException(specError.toString());
                }
                // A null placeholder makes each nested loop run at least once. With no MIDs on
                // either side, the single pair (null, null) removes every association of the
                // sample with the multiplexer; with only -primer1Mid m1, the pairs become (m1,
                // null).
                if (primer1Mids.isEmpty())
                    primer1Mids.add(null);
                if (primer2Mids.isEmpty())
                    primer2Mids.add(null);

                for (final MIDSequence primer1Mid : primer1Mids) {
                    for (final MIDSequence primer2Mid : primer2Mids) {
                        if (primer1Mid == null && primer2Mid == null) {
                            mux.removeAssociation(sample); // remove any
                            // associations from sample to mux
                            continue;
                        }
                        // Under BOTH, a pair mapping is removed only when it currently points to
                        // this sample, so mappings held by other samples are left untouched even
                        // with "*" on both sides.
                        if (encoding == MuxDesign.MuxDesignEncoding.BOTH) {
                            final Sample oldSample = mux.getMIDPairMapping(primer1Mid,
                                primer2Mid);
                            if (oldSample != sample)
                                continue;
                            mux.removeMIDPairMapping(primer1Mid, primer2Mid);
                        } else {
                            // For the other encodings, each side is checked and removed
                            // independently, and only where its mapping points to this sample.
                            if (primer1Mid != null) {
                                final Sample oldSample = mux.getMID1Mapping(primer1Mid);
                                if (oldSample == sample) {
                                    mux.removeMID1Mapping(primer1Mid);
                                }
                            }
                            if (primer2Mid != null) {
                                final Sample oldSample = mux.getMID2Mapping(primer2Mid);
                                if (oldSample != sample)
                                    continue;
                                mux.removeMID2Mapping(primer2Mid);
                            }
                        }
                    } // for each primer2Mid
                } // for each primer1Mid
            } else
                if (primer1MidName != null || primer2MidName != null) { // dissociate mid(s)

                    // Without a sample, only the single-primer restrictions apply; BOTH does not
                    // require paired names when MID sequences themselves are removed.
                    switch (encoding) { // only -primerXMid values matter
                        case BOTH: // both -primerXMid values may exist
                        case EITHER: // -primer1Mid or -primer2Mid may exist
                            break;
                        case PRIMER1: // -primer2Mid value must not exist
                            if (primer2MidName != null) {
                                specError.append("'" + OPT_PRIMER2MID
                                    + "' value must not be supplied");
                            }
                            break;
                        case PRIMER2: // -primer1Mid value must not exist
                            if (primer1MidName != null) {
                                specError.append("'" + OPT_PRIMER1MID
                                    + "' value must not be supplied");
                            }
                            break;
                        default:
                            throw new RuntimeException("Unknown encoding " + encoding);
                    }
                    if (specError.length() > 0) {
                        specError.insert(
                            0,
                            "Multiplexer '" + mux.getName() + "' has the '"
                                + _cliUtils.getCanonical(encoding)
                                + "' encoding; when dissociating a mid ");
                        throw new CommandException(specError.toString());
                    }
                    // These calls remove MID sequences from the multiplexer itself, not just
                    // sample mappings; an empty collection for a side that was not given leaves
                    // that side alone.
                    for (final MIDSequence primer1Mid : primer1Mids) {
                        mux.removeMID1Sequence(primer1Mid);
                    }
                    for (final MIDSequence primer2Mid : primer2Mids) {
                        mux.removeMID2Sequence(primer2Mid);
                    }
                }

            final ReadData readData;
            // The read data name is passed through getReadDataLookupName before the index lookup,
            // and that lookup runs only after any sample or MID removals above have already been
            // applied.
            if (options.containsKey(OPT_READ_DATA)) {
                final String lookupName = _cliUtils.getReadDataLookupName(_context,
                    options.get(OPT_READ_DATA));
                readData = _cliUtils.getOneNamed("read data", indices.getReadDataIndex(),
                    lookupName);
            } else {
                readData = null;
            }
            // An amplicon can only be dissociated from the multiplexer together with a read data.
            // The method returns right after removing those links, so the wider
            // multiplexer/read-data link is kept when -amplicon is given.
            if (options.containsKey(OPT_AMPLICON)) {
                // Determine the set of amplicons associated with the multiplexer on the read data
                if (readData != null) {
                    final Collection<Amplicon> amplicons =
                        getAmplicons(project, mux, readData, indices,
                            options.get(OPT_AMPLICON), options, command.getArguments(),
                            feedback);
                    for (final Amplicon amplicon : amplicons) {
                        mux.removeAssociation(readData, amplicon);
                    }
                    return new HandlerResultImpl();
                }
                throw new CommandException(
                    "A read data must be supplied in addition to the amplicon for dissociation");
            }
            // Read data without an amplicon severs the whole link between the multiplexer and that
            // read data.
            if (readData != null) {
                // Sever association between multiplexer and readData
                readData.removeAssociation(mux);
                return new HandlerResultImpl();
            }
            // Sample or MID work was already done above, so this is a success; a multiplexer given
            // with nothing else falls through to the error.
            if (sample != null || primer1MidName != null || primer2MidName != null) {
                return new HandlerResultImpl();
            }
            throw new CommandException("A sample, (set of) mids, read data, or amplicon and "
                + "read data must be specified in addition to the multiplexer " + "for dissociation");
        } // mid-based dissociation

        // No multiplexer -- check for invalid options/arguments

        // 1. Options that require a multiplexer: -primer1Mid, -primer2Mid and the
        // mid group options
        final Collection<String> illegalKeywordArgs = new LinkedList<>();
        // Without a multiplexer, the MID values and both resolvers' keyword arguments are all
        // rejected, since they only make sense relative to a multiplexer.
        illegalKeywordArgs.add(OPT_PRIMER1MID);
        illegalKeywordArgs.add(OPT_PRIMER2MID);
        illegalKeywordArgs.addAll(_primer1MidResolver.getKeyArgs());
        illegalKeywordArgs.addAll(_primer2MidResolver.getKeyArgs());
        for (final String extraArg : illegalKeywordArgs) {
            if (_cliUtils.getNullableOptional(options, extraArg, null) != null) {
                throw new CommandException("The argument '" + extraArg
                    + "' may not be given without also " + "providing a value for '"
                    + OPT_MULTIPLEXER + "'");
            }
        }

        // 2. Dissociate appropriate sample-amplicon-readData arguments
        if (options.containsKey(OPT_SAMPLE)) {
            // The sample is required on this path; -amplicon is resolved only among that sample's
            // own amplicons, using the sample overload of getAmplicons.
            final Sample sample = _cliUtils.getOneSample(indices, options.get(OPT_SAMPLE));
            if (options.containsKey(OPT_AMPLICON)) {
                final Collection<Amplicon> amplicons =
                    getAmplicons(project, sample, indices, options.get(OPT_AMPLICON),
                        options, command.getArguments(), command.getFeedback());
                // With read data, only the sample/amplicon links recorded on that read data are
                // removed, and the sample's own amplicon links stay.
                if (options.containsKey(OPT_READ_DATA)) {
                    final String lookupName = _cliUtils.getReadDataLookupName(_context,
                        options.get(OPT_READ_DATA));
                    final ReadData read = _cliUtils.getOneNamed("read data",
                        indices.getReadDataIndex(), lookupName);
                    for (final Amplicon amplicon : amplicons) {
                        read.removeAssociation(sample, amplicon);
                    }
                    return new HandlerResultImpl();
                }
                // Remove the associations between the sample and the amplicons
                for (final Amplicon amplicon : amplicons) {
                    // Without read data, the amplicon link is removed from the sample itself.
                    sample.removeAssociation(amplicon);
                }
                return new HandlerResultImpl();
            }
            // Sample plus read data without an amplicon removes the sample's association from that
            // read data as a whole.
            if (options.containsKey(OPT_READ_DATA)) {
                final String lookupName = _cliUtils.getReadDataLookupName(_context,
                    options.get(OPT_READ_DATA));
                final ReadData read = _cliUtils.getOneReadData(indices, lookupName);
                read.removeAssociation(sample);
                return new HandlerResultImpl();
            }
            throw new CommandException("A read data or amplicon must be supplied "
                + "in addition to the sample for dissociation");
        }
        // Reached when neither -multiplexer nor -sample is given, for example when -amplicon or
        // -readData is supplied alone.
        throw new CommandException("Nothing was specified for dissociation");
    } // execute

    /**
     * Declares every option execute reads. "-ofRef" is shared by both getAmplicons overloads, and
     * the resolvers add their own group-related options last, which are the same ones execute
     * checks through getKeyArgs.
     */
    @Override
    public ArgSpec getArgSpec() {
        final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        spec.addOption(OPT_SAMPLE, "-sam", "ple", ArgValidators.ANY);
        spec.addOption(OPT_AMPLICON, "-amp", "licon", ArgValidators.ANY);
        spec.addOption(OPT_READ_DATA, ArgValidators.ANY);
        spec.addOption("-ofRef", ArgValidators.ANY);

        // The multiplexer option is matched by a dedicated predicate, while the two MID options
        // use the plain matcher built from their own names.
        spec.addOption(OPT_MULTIPLEXER, ArgPredicates.MULTIPLEXER_OPTION_P, ArgValidators.ANY);
        spec.addOption(OPT_PRIMER1MID, _cliUtils.getPlainMatcher(OPT_PRIMER1MID),
            ArgValidators.ANY);
        spec.addOption(OPT_PRIMER2MID, _cliUtils.getPlainMatcher(OPT_PRIMER2MID),
            ArgValidators.ANY);

        _primer1MidResolver.buildArgSpec(spec);
        _primer2MidResolver.buildArgSpec(spec);
        return spec;
    }
}
