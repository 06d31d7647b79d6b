/*
 * Implements the associate command, which links samples, amplicons, read data, read data groups,
 * multiplexers and MID sequences. The execute method splits on whether a multiplexer option is
 * present. With one, it gathers read data, amplicons and primer 1 and primer 2 MIDs, and checks
 * them against the multiplexer's encoding. It then walks every pairing of the MIDs, either mapping
 * them to a sample or adding them to the multiplexer, and finally ties the multiplexer (and any
 * amplicons) to each read data. Without a multiplexer, it rejects the multiplexer-only options and
 * sends the sample, amplicon, read data and group options to one of the handle helpers. The
 * resolvers built in the constructor are shared: getArgSpec registers their key options, and
 * execute both uses them for lookups and checks those options for misuse.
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
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.MuxMapTriplet;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.Sample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>The <tt>associate</tt> command: associates samples, amplicons, read
 * data, read groups, multiplexers and MIDs with each other.
 * </p>
 */
public final class Assoc extends AbstractProjectHandler implements HasArgSpec {
    /**
     * Option keys used in two places: getArgSpec registers them, and execute reads them back from
     * the options map, where a null value is treated as an option that was not given.
     */
    private static final String OPT_SAMPLE = "-sample";
    private static final String OPT_AMPLICON = "-amplicon";
    private static final String OPT_READ_DATA = "-readData";
    private static final String OPT_READ_DATA_GROUP = "-readGroup";
    private static final String OPT_MULTIPLEXER = "-multiplexer";
    private static final String OPT_PRIMER1MID = "-primer1Mid";
    private static final String OPT_PRIMER2MID = "-primer2Mid";
    private static final String OPT_OF_PRIMER1MID_GROUP = "-ofPrimer1MidGroup";
    private static final String OPT_OF_PRIMER2MID_GROUP = "-ofPrimer2MidGroup";
    /**
     * A boolean option that execute reads with a default of true when absent; when false, the MID
     * compatibility checks against the multiplexer are skipped. Outside the multiplexer branch,
     * giving it at all is an error.
     */
    public static final String OPT_CHECK_MID_OPTION = "-checkMid";
    
    /**
     * Turns the -amplicon value, together with its own key options, into Amplicon records. Its
     * getKeyArgs options are rejected by execute whenever -amplicon is absent.
     */
    private final AmpliconResolver _ampliconResolver;
    /**
     * One resolver per primer side; the two differ only by the group option name passed to their
     * constructors.
     */
    private final MIDSequenceResolver _primer1MidResolver;
    private final MIDSequenceResolver _primer2MidResolver;
    
    /**
     * The command name "associate" goes to the superclass, which exposes it as _commandName for
     * the lookup and error-message calls below.
     */
    public Assoc(Context context) {
        super(context, "associate");
        
        _ampliconResolver = new AmpliconResolver(_cliUtils, context);
        
        // Each resolver is given a different group option, -ofPrimer1MidGroup or
        // -ofPrimer2MidGroup, so the two primer sides are looked up through separate options
        // within one command.
        _primer1MidResolver = new MIDSequenceResolver(
                _cliUtils, context, OPT_OF_PRIMER1MID_GROUP);
        _primer2MidResolver = new MIDSequenceResolver(
                _cliUtils, context, OPT_OF_PRIMER2MID_GROUP);
    }
    
    /**
     * Gets the amplicon named by the given value, or all amplicons for '*'.
     */
    private Collection<Amplicon> getAmplicons(
            AmpliconProject project,
            ProjectIndices indices,
            String idArg,
            Map<String, String> options,
            List<String> args,
            CliFeedback feedback) {
        // A literal "*" selects every record the resolver returns for the current options, instead
        // of a single named amplicon.
        if (idArg.equals("*")) {
            return _ampliconResolver.getAllRecords(options);
        }
        
        // A single name is resolved with the command name, options, positional arguments and
        // feedback. The result is wrapped in a one-element list so callers can iterate over it
        // exactly as they would over the "*" result.
        Amplicon amplicon = _ampliconResolver.getRecord(
                _commandName,
                options, 
                args, 
                idArg, 
                feedback);
        
        Collection<Amplicon> c = new LinkedList<>();
        c.add(amplicon);
        
        return c;
    }
    
    /**
     * Primer 1 counterpart of getAmplicons: "*" yields every record from the primer 1 resolver,
     * and any other value yields a one-element list holding the record resolved for that name.
     */
    private Collection<MIDSequence> getPrimer1MIDSequences(
            AmpliconProject project,
            ProjectIndices indices,
            String idArg,
            Map<String, String> options,
            List<String> args,
            CliFeedback feedback) {
        if (idArg.equals("*")) {
            return _primer1MidResolver.getAllRecords(options);
        }
        MIDSequence mid1 = _primer1MidResolver.getRecord(
                _commandName,
                options,
                args,
                idArg,
                feedback);
        
        Collection<MIDSequence> c = new LinkedList<>();
        c.add(mid1);
        
        return c;
    }
    
    /**
     * Primer 2 counterpart of getAmplicons, using the primer 2 resolver, so its lookups go through
     * the -ofPrimer2MidGroup option.
     */
    private Collection<MIDSequence> getPrimer2MIDSequences(
            AmpliconProject project,
            ProjectIndices indices,
            String idArg,
            Map<String, String> options,
            List<String> args,
            CliFeedback feedback) {
        if (idArg.equals("*")) {
            return _primer2MidResolver.getAllRecords(options);
        }
        
        MIDSequence mid2 = _primer2MidResolver.getRecord(
                _commandName,
                options,
                args,
                idArg,
                feedback);

        Collection<MIDSequence> c = new LinkedList<>();
        c.add(mid2);
        
        return c;
    }
    
    /**
     * Associates the amplicon(s) with a read data for a given sample.
     * 
     * @param warnAssociationExists If true, warn if an association exists
     * @param sample the sample
     * @param amplicons the amplicons to associate
     * @param read the read data
     * @param feedback receives warnings
     */
    private void associate(
            boolean warnAssociationExists,
            Sample sample,
            Collection<Amplicon> amplicons,
            ReadData read,
            CliFeedback feedback) {
        // Associate read data and sample, and amplicon(s)
        for (Amplicon amplicon : amplicons) {            
            // If already associated with some non-multiplexer sample, NOP
            if (read.isAmpliconAssociatedWithSomeNonMuxSample(amplicon)) {
                // Already associated with our sample
                if (read.getAmpliconsForNonMuxSample(sample)
                        .contains(amplicon)) {
                    // Warn only if asked (hence the boolean)
                    if (warnAssociationExists) {
                        // Reached when this same sample already holds the amplicon on this read
                        // data. The read data is left unchanged either way, and the flag only
                        // decides whether the user hears about it; the sample-only paths pass
                        // false, so repeating them is silent.
                        feedback.warn("Amplicon '" + amplicon.getName() 
                                + "' is already associated with " 
                                + "sample '" + sample.getName() + "'; ignoring "
                                + "request to "
                                + "associate again");
                    }
                }
                else {
                    // Another non-multiplexer sample already owns this amplicon on this read data,
                    // so the request is refused with a warning rather than an exception, and the
                    // loop goes on with the remaining amplicons.
                    feedback.warn("Amplicon '" + amplicon.getName() 
                            + "' is already associated with "
                            + "another sample; ignoring "
                            + "request to associate");
                    // Skipping here lets the other amplicons in the collection still be processed,
                    // so one taken amplicon does not stop a "*" request.
                    continue;
                }
            }
            // Oops, already associated with a multiplexer
            else if (read.isAmpliconAssociatedWithSomeMux(amplicon)) {
                // An amplicon already tied to a multiplexer on this read data cannot also be tied
                // to a sample there.
                feedback.warn("Amplicon '" + amplicon.getName() 
                        + "' is already associated with "
                        + "a multiplexer; ignoring request to "
                        + "associate");
                // As above, the refusal only skips this amplicon and leaves the read data
                // untouched.
                continue;
            }
            else {
                // The only step in this method that changes the read data. It is reached just when
                // the amplicon is held by no non-multiplexer sample and no multiplexer on this
                // read data.
                read.add(sample, amplicon, true);
            }
        }
    }
    
    /**
     * Guards the sample-only read paths, which associate the amplicons the sample already has.
     * With none, the call would change nothing, so the command fails instead, telling the user to
     * first run sample > amplicon.
     */
    private void assertNonEmptyAmplicons(Sample sample) {
        if (sample.getAmplicons().isEmpty()) {
            throw new CommandException("Sample '" 
                    + sample.getName() + "' has "
                    + "no amplicons associated with it; "
                    + "it has nothing to associate with a "
                    + "read");
        }
    }
    
    /*
    sample > readData
     */
    private void handleSampleReadData(
            Map<String, String> options,
            ProjectIndices indices,
            Sample sample,
            CliFeedback feedback) {
        // The sample's own amplicons are the ones tied to the read data, so the sample must have
        // been given amplicons earlier by a sample > amplicon association.
        Collection<Amplicon> amplicons = sample.getAmplicons();
        
        assertNonEmptyAmplicons(sample);
        
        // Read data
        String lookupName = _cliUtils.getReadDataLookupName(
                _context, 
                options.get(OPT_READ_DATA));
        // The raw -readData value is first mapped through the context by getReadDataLookupName,
        // and the resulting name is then looked up in the indices.
        ReadData read = _cliUtils.getOneReadData(indices, lookupName);

        // False suppresses the "already associated with this sample" warning, since re-running a
        // sample-wide association is expected to meet amplicons that were linked before.
        associate(false, sample, amplicons, read, feedback);
    }
    
    /*
    sample > readDataGroup
     */
    private void handleSampleReadDataGroup(
            Map<String, String> options,
            ProjectIndices indices,
            Sample sample,
            CliFeedback feedback) {
        // Same source of amplicons as handleSampleReadData, so the same non-empty precondition
        // applies.
        Collection<Amplicon> amplicons = sample.getAmplicons();
        
        assertNonEmptyAmplicons(sample);
        
        // Read data group
        
        String readDataGroupName = options.get(OPT_READ_DATA_GROUP);
        
        // The group named by -readGroup is resolved through the indices; each of its read data
        // then receives the sample's amplicons.
        ReadDataGroup group = _cliUtils.getOneReadDataGroup(
                indices, 
                readDataGroupName);
        
        // Each read data is handled on its own, so an amplicon refused on one member can still be
        // associated on the others, with a warning for each refusal.
        for (ReadData read : group.getReadDatas()) {
            // For each read data in this group
            associate(false, sample, amplicons, read, feedback);
        }
    }
    
    /*
    sample > amplicon
     */
    private void handleSampleAmplicon(
            Sample sample,
            Collection<Amplicon> amplicons,
            CliFeedback feedback) {
        // Warn if this sample is already associated with the amplicon
        for (Amplicon amplicon : amplicons) {
            // An amplicon the sample already has produces a warning, not an error, so "*" can be
            // applied to a sample that holds some amplicons and the rest are still added.
            if (sample.isAssociated(amplicon)) {
                feedback.warn("Sample '" + sample.getName() 
                        + "' is already "
                        + "associated with '" 
                        + amplicon.getName() + "'");
                continue;
            }

            // Reached only for amplicons the sample does not yet hold.
            sample.add(amplicon);
        }
    }
    
    /*
    sample > amplicon > readData
     */
    private void handleSampleAmpliconReadData(
            Map<String, String> options,
            ProjectIndices indices,
            Sample sample,
            Collection<Amplicon> amplicons,
            CliFeedback feedback) {
        // Read data
        String lookupName = _cliUtils.getReadDataLookupName(
                _context, 
                options.get(OPT_READ_DATA));
        // Read data lookup is the same as in handleSampleReadData; here, though, the amplicons
        // come from -amplicon rather than from the sample.
        ReadData read = _cliUtils.getOneReadData(indices, lookupName);

        // True, because the user named the amplicons explicitly, so an existing link to this
        // sample is worth reporting.
        associate(true, sample, amplicons, read, feedback);
    }
    
    /*
    sample > amplicon > readDataGroup
     */
    private void handleSampleAmpliconReadDataGroup(
            Map<String, String> options,
            ProjectIndices indices,
            Sample sample,
            Collection<Amplicon> amplicons,
            CliFeedback feedback) {
        // Read data group
        String readDataGroupName = options.get(OPT_READ_DATA_GROUP);
        
        // Like handleSampleReadDataGroup, but with the explicitly chosen amplicons and with
        // warnings about existing associations turned on.
        ReadDataGroup group = _cliUtils.getOneReadDataGroup(
                indices,
                readDataGroupName);
        
        for (ReadData read : group.getReadDatas()) {
            // For each read data in this group
            associate(true, sample, amplicons, read, feedback);
        }
    }

    /**
     * Fails the command when optionThatMust is set, using a message that says -readData and
     * -readGroup are mutually exclusive. The boolean chooses between excludeByNullableValue and
     * exclude; callers in this class pass -readGroup and true once -readData is known to be given.
     */
    private void excludeBothReadAndGroup(
            Map<String, String> options,
            String optionThatMust,
            boolean isAnyValueAllowed) {
        // One message serves both exclusion checks, so the wording does not depend on which option
        // triggered it.
        String message = "Either " + OPT_READ_DATA + " or "
                + OPT_READ_DATA_GROUP
                + " can be set, but not both";
        
        if (isAnyValueAllowed) {
            _cliUtils.excludeByNullableValue(
                    options,
                    optionThatMust, 
                    message);
        }
        else {
            _cliUtils.exclude(
                    options, 
                    optionThatMust, 
                    message);
        }
    }
    
    /**
     * Entry point for the command: it rejects positional arguments, reads every option as
     * nullable, and then takes one of two paths. With -multiplexer it validates everything before
     * changing the read data, then applies MID or sample mappings and read associations. Without
     * it, it dispatches on the sample, amplicon, read data and group options. Each successful path
     * returns a new HandlerResultImpl, and each invalid combination throws CommandException.
     */
    @Override
    protected HandlerResult execute(
            Map<String, String> options,
            AmpliconProject project,
            final Command command) {
        // The indices are used for every name lookup below, and feedback collects warnings that do
        // not abort the command.
        ProjectIndices indices = _context.getIndices();
        CliFeedback feedback = command.getFeedback();

        List<String> args = command.getArguments();

        // Everything is passed by option, so any positional argument ends the command before
        // anything is changed.
        if (args.size() > 0) {
            throw new CommandException(
                    _cliUtils.getExtraArgumentsErrorMessage(
                    _commandName,
                    args));
        }
        
        // A null result means the option was not supplied, and the dispatch below tests these
        // values against null.
        String muxName = _cliUtils.getNullableOptional(
                options, OPT_MULTIPLEXER, null);
        String sampleName = _cliUtils.getNullableOptional(
                options, OPT_SAMPLE, null);
        String ampliconName = _cliUtils.getNullableOptional(
                options, OPT_AMPLICON, null);
        String readDataName = _cliUtils.getNullableOptional(
                options, OPT_READ_DATA, null);
        String readDataGroupName = _cliUtils.getNullableOptional(
                options, OPT_READ_DATA_GROUP, null);
        // Default true
        boolean checkMids = _cliUtils.getNullableBooleanOption(
                options, OPT_CHECK_MID_OPTION, true);
        
        // Multiplexer branch: everything that follows is tied to this one multiplexer, and every
        // failing check throws.
        if (muxName != null) {
            // Multiplexer context
            Mux mux = _cliUtils.getOneMux(indices, muxName);
            // A sample here is not tied to read data directly; it becomes the target of a
            // MID-to-sample mapping on the multiplexer.
            Sample sample = sampleName == null ? null :
                    _cliUtils.getOneSample(indices, sampleName);
            
            // Read datas for this context
            Collection<ReadData> readDatas = null;
            // Amplicons for this context
            Collection<Amplicon> amplicons = null;
            
            // If no readData is supplied, we'll still consider a read group,
            // if any
            if (readDataName != null) {
                // A read group must not be supplied
                excludeBothReadAndGroup(options, OPT_READ_DATA_GROUP, true);
                
                // A single read data is kept in a list, like a group's
                readDatas = new ArrayList<>();
                // Wrapping the single read data in a list lets the validation and association
                // loops treat it just like a group's read data.
                readDatas.add(
                        _cliUtils.getOneReadData(
                                indices,
                                _cliUtils.getReadDataLookupName(_context, readDataName)));
            }
            else if (readDataGroupName != null) {
                // readDatas stays null when neither -readData nor -readGroup is given. That null
                // later triggers the amplicon error and skips the read association loop.
                ReadDataGroup rdg = _cliUtils.getOneReadDataGroup(
                        indices, readDataGroupName);
                
                // Copy the group's read datas
                readDatas = new ArrayList<>();
                // Copying into a new list keeps later iteration separate from the collection the
                // group returns.
                readDatas.addAll(rdg.getReadDatas());
            }
            
            // One or more amplicons
            if (ampliconName != null) {
                // A read or read group must also be supplied, if there's an 
                // amplicon
                if (readDatas == null) {
                    // Amplicons are only ever stored against read data in this branch, so an
                    // amplicon with no read data would have nowhere to go.
                    throw new CommandException("An amplicon for a multiplexer "
                            + "must simultaneously be associated with a read "
                            + "data or read group");
                }
                
                // Will handle '*'
                amplicons = getAmplicons(
                        project,
                        indices, 
                        ampliconName, 
                        options, 
                        command.getArguments(), 
                        feedback);
                
                // The amplicons must not clash with any amplicons already
                // taken on the read datas
                for (Amplicon amplicon : amplicons) {
                    // Every amplicon and read data pairing is checked before anything is changed.
                    // A pairing that is neither already present nor valid to add therefore aborts
                    // the command before the multiplexer or any read data is modified.
                    for (ReadData readData : readDatas) {
                        // If this amplicon is already associated with this
                        // read data
                        if (readData.getAmpliconsForMux(mux).contains(amplicon)) {
                            // That's fine! (Nothing happens here)
                        }
                        // We can add this amplicon to the read data
                        else if (readData.isAddValid(mux, amplicon)) {
                            // "positive" action will be carried out later
                        }
                        else {
                            // The message names the read data, so with several read data from a
                            // group the user can see which one blocks the request.
                            throw new CommandException("Amplicon '" 
                                    + amplicon.getName() + "' is already "
                                    + "associated with a different multiplexer "
                                    + "or sample on read data '" 
                                    + readData.getName() + "'");
                        }
                    }
                }
            }
            else {
                // An amplicon must be given if any of its keyword args is given
                for (String extraArg : _ampliconResolver.getKeyArgs()) {
                    // The amplicon resolver's key options only make sense alongside -amplicon, so
                    // any of them given without it is an error.
                    if (_cliUtils.getNullableOptional(options, extraArg, null) 
                            != null) {
                        throw new CommandException(
                                "The argument '" + extraArg + "' may not "
                                + "be given without also "
                                + "providing a value for '" 
                                + OPT_AMPLICON + "'");
                    }
                }
            }
            
            // MID names are read separately from the other options because they are only
            // meaningful in this branch.
            String primer1MidName = _cliUtils.getNullableOptional(
                    options, OPT_PRIMER1MID, null);
            String primer2MidName = _cliUtils.getNullableOptional(
                    options, OPT_PRIMER2MID, null);

            // These lists stay empty when the matching option is absent; they are given a null
            // placeholder further down.
            Collection<MIDSequence> primer1Mids = new ArrayList<>();
            Collection<MIDSequence> primer2Mids = new ArrayList<>();
            
            if (primer1MidName != null) {
                // An asterisk ('*') indicates all mids for primer 1
                if (primer1MidName.equals("*")) {
                    // "*" adds every record the primer 1 resolver returns for the current options.
                    primer1Mids.addAll(_primer1MidResolver.getAllRecords(options));
                }
                else {
                    // A single primer 1 MID is resolved by name. Its key options are read from the
                    // same options map.
                    primer1Mids.add(
                            _primer1MidResolver.getRecord(
                                    command.getName(), 
                                    options,
                                    command.getArguments(),
                                    primer1MidName, 
                                    feedback));
                }
            }
            else {
                // The primer 1 resolver's key options are rejected when -primer1Mid itself is
                // absent.
                for (String extraArg : _primer1MidResolver.getKeyArgs()) {
                    if (_cliUtils.getNullableOptional(options, extraArg, null) != null) {
                        throw new CommandException(
                                "The argument '" + extraArg + "' may not "
                                + "be given without also "
                                + "providing a value for '" 
                                + OPT_PRIMER1MID + "'");
                    }
                }
            }
            
            // Same handling as primer 1, using the primer 2 resolver and its options.
            if (primer2MidName != null) {
                // An asterisk ('*') indicates all mids for primer 2
                if (primer2MidName.equals("*")) {
                    primer2Mids.addAll(_primer2MidResolver.getAllRecords(options));
                }
                else {
                    primer2Mids.add(
                            _primer2MidResolver.getRecord(
                                    command.getName(), 
                                    options, 
                                    command.getArguments(),
                                    primer2MidName, 
                                    feedback));
                }
            }
            else {
                // The primer 2 resolver's key options are likewise rejected when -primer2Mid is
                // absent.
                for (String extraArg : _primer2MidResolver.getKeyArgs()) {
                    if (_cliUtils.getNullableOptional(options, extraArg, null) != null) {
                        throw new CommandException(
                                "The argument '" + extraArg + "' may not "
                                + "be given without also "
                                + "providing a value for '" 
                                + OPT_PRIMER2MID + "'");
                    }
                }
            }
            
            // The encoding decides which MID sides a sample mapping needs and which MIDs may be
            // added on their own.
            MuxDesign.MuxDesignEncoding encoding = mux.getMuxDesignEncoding();

            // An encoding is required before mids or samples can be associated
            if (encoding == null 
                    && (!primer1Mids.isEmpty() || !primer2Mids.isEmpty()
                        || sample != null)){
                // Read data and amplicon associations do not need an encoding, so a multiplexer
                // with no encoding can still be linked to read data as long as no MID or sample is
                // given.
                throw new CommandException("Multiplexer '" + mux.getName() + "' "
                        + "must first have its "
                        + "encoding set, prior to associating mids or "
                        + "samples");
            }

            // The builder is reused: first for the sample and MID combination check below, and
            // later, after being reset, for mapping conflicts inside the loop.
            StringBuilder specError = new StringBuilder();
            // Confirm sample + mids combination (if sample is there)
            
            if (sample != null) {
                // The encoding is non-null here, since the check above throws whenever a sample is
                // given without one.
                switch (encoding) {
                    // Both must be supplied
                    case BOTH:
                        // For example, with the BOTH encoding, giving only -primer1Mid adds the
                        // "both ... must be supplied" text and fails below.
                        if (primer1MidName == null || primer2MidName == null) {
                            specError.append("both '" 
                                    + OPT_PRIMER1MID
                                    + "' and '"
                                    + OPT_PRIMER2MID
                                    + "' values must be supplied");
                        }
                        break;
                        // At least one must be supplied
                    case EITHER:
                        // EITHER fails only when both MID options are absent.
                        if (primer1MidName == null 
                                && primer2MidName == null) {
                            specError.append("either '" 
                                    + OPT_PRIMER1MID
                                    + "' or '"
                                    + OPT_PRIMER2MID
                                    + "' (or both) values "
                                    + "must be supplied");
                        }
                        break;
                        // This must be supplied
                    case PRIMER1:
                        // PRIMER1 needs exactly the primer 1 side, which means the primer 2
                        // placeholder in the loop is always null for this encoding.
                        if (primer1MidName == null) {
                            specError.append("'"
                                    + OPT_PRIMER1MID
                                    + "' value must be supplied");
                        }
                        else if (primer2MidName != null) {
                            // This must NOT be supplied
                            specError.append("'"
                                    + OPT_PRIMER2MID
                                    + "' value must not be "
                                    + "supplied");
                        }
                        break;
                        // This must be supplied
                    case PRIMER2:
                        // PRIMER2 mirrors PRIMER1, requiring primer 2 and forbidding primer 1.
                        if (primer2MidName == null) {
                            specError.append("'"
                                    + OPT_PRIMER2MID
                                    + "' value must be supplied");
                        }
                        else if (primer1MidName != null) {
                            // This must NOT be supplied
                            specError.append("'"
                                    + OPT_PRIMER1MID
                                    + "' value must not be "
                                    + "supplied");
                        }
                        break;
                        // Shouldn't get a case where an encoding
                        // beyond these four options is supplied
                    default:
                        // Thrown for any encoding value outside the four handled cases.
                        throw new RuntimeException("Unknown encoding " 
                                + encoding);                            
                }
                
                if (specError.length() > 0) {
                    // The prefix turns the fragment into a full sentence naming the multiplexer
                    // and its canonical encoding, followed by "when associating a sample" and the
                    // specific requirement.
                    specError.insert(0, "Multiplexer '"
                            + mux.getName() + "' "
                            + "has the '" 
                            + _cliUtils.getCanonical(encoding) + "' encoding; "
                            + "when associating a sample ");
                    
                    throw new CommandException(specError.toString());
                }
            }

            // isSomethingSet records a real change. isSomethingPotentiallySet records a valid
            // request that may have found its targets already in place. The final check needs one
            // of the two.
            boolean isSomethingSet = false;
            boolean isSomethingPotentiallySet = false;

            // An empty collection gets a null placeholder, so the loops
            // below still run once
            if (primer1Mids.isEmpty()) {
                // Add a null pointer - signal that there's no mid to add
                primer1Mids.add(null);
            }
            // Do the same for secondaries
            if (primer2Mids.isEmpty()) {
                // Add a null pointer - signal that there's no mid to add
                primer2Mids.add(null);
            }

            // Loop through all possible combinations
            // We know both are definitely *not* empty
            // If they were empty, we added a NULL placeholder element
            // Now, an element may or may not be null
            for (MIDSequence primer1Mid : primer1Mids) {
                // Every primer 1 entry is paired with every primer 2 entry. For example, two
                // primer 1 MIDs and no primer 2 MID (a single null placeholder) give two passes,
                // while three and two give six.
                for (MIDSequence primer2Mid : primer2Mids) {
                    // Whether adding a mid1, a mid2, or both
                    MIDSequence primer1MidToAdd = null;
                    // These stay null in the sample path, where the MIDs go into triplets instead
                    // of being added directly.
                    MIDSequence primer2MidToAdd = null;
                    
                    // For associating a sample
                    List<MuxMapTriplet> triplets = null;
                    
                    // Sample path: triplets collect only the mappings that do not exist yet, and
                    // existing mappings to a different sample fail the command.
                    if (sample != null) {                        
                        triplets = new ArrayList<>();

                        // Handle a map on a sample
                        specError.setLength(0);

                        // Counts conflicts in this pass, so the message can choose between
                        // "specification" and "specifications".
                        int numMapError = 0;

                        // Determine currently associated samples, if any          
                        switch (encoding) {
                            // Check for existing sample->mid mapping
                            case BOTH:
                                // This should be done with a pair mapping
                                Sample currentSample =
                                        mux.getMIDPairMapping(primer1Mid, primer2Mid);
                                // Create mapping to this sample
                                if (currentSample == null) {
                                    // BOTH maps the pair together, so the existing mapping is
                                    // looked up by the (primer 1, primer 2) pair rather than by
                                    // either MID alone.
                                    triplets.add(new MuxMapTriplet(primer1Mid, primer2Mid, sample));
                                }
                                // Already matches the right sample
                                else if (currentSample == sample) {
                                    // Continue as normal; triplet not added
                                }
                                // Wrong sample! Complain
                                else {
                                    // The conflict text names the pair and the sample that already
                                    // holds it, for example "(a,b)->S1".
                                    specError.append("(" 
                                            + primer1Mid.getName() + ","
                                            + primer2Mid.getName() + ")->"
                                            + currentSample.getName());
                                    ++numMapError;
                                }
                                break;
                            // Check either mid must be associated with
                            // the given sample, if any
                            case EITHER:
                            // These three encodings share per-side mapping; under PRIMER1 or
                            // PRIMER2 the other side is a null placeholder, so only one branch
                            // below runs.
                            case PRIMER1:
                            case PRIMER2:
                                if (primer1Mid != null) {
                                    // Each side is checked against its own existing mapping,
                                    // independently of the other MID.
                                    Sample currentSample1 = mux.getMID1Mapping(primer1Mid);
                                    // Set mid1 -> sample
                                    if (currentSample1 == null) {
                                        // A null on the other side marks a single-side mapping
                                        // from primer 1 to the sample.
                                        triplets.add(new MuxMapTriplet(primer1Mid, null, sample));
                                    }
                                    // No need to set anything
                                    else if (currentSample1 == sample){
                                        // continue; triplet not added
                                    }
                                    // Wrong association! Complain
                                    else {
                                        specError.append("primer1Mid " + primer1Mid.getName() + "->"
                                                + currentSample1.getName());
                                        ++numMapError;
                                    }
                                }
                                if (primer2Mid != null) {
                                    // Same check for the primer 2 side, using the primer 2
                                    // mapping.
                                    Sample currentSample2 = mux.getMID2Mapping(primer2Mid);
                                    // Set mid2 -> sample
                                    if (currentSample2 == null) {
                                        // Mirror of the primer 1 triplet, with the null on the
                                        // primer 1 side.
                                        triplets.add(new MuxMapTriplet(null, primer2Mid, sample));
                                    }
                                    // No need to set anything
                                    else if (currentSample2 == sample) {
                                        // continue; triplet not added
                                    }
                                    // Wrong association! Complain
                                    else {
                                        // Separate the condition where both
                                        // a mid1 and a mid2 fail
                                        if (specError.length() > 0) {
                                            // When both sides conflict, the two entries are
                                            // joined, giving for example "primer1Mid a->S1 and
                                            // primer2Mid b->S2".
                                            specError.append(" and ");
                                        }
                                        specError.append("primer2Mid " + primer2Mid.getName() + "->"
                                                + currentSample2.getName());
                                        ++numMapError;
                                    }
                                }
                                break;
                            default:
                                throw new RuntimeException("Unknown encoding "
                                        + encoding);
                        }

                        // With numMapError at two the prefix reads "specifications"; the bracketed
                        // list is followed by advice to dissociate first.
                        if (numMapError > 0) {
                            specError.insert(0, "Multiplexer '"
                                    + mux.getName() + "' has pre-existing"
                                    + " sample "
                                    + "specification" + (numMapError == 1 ? "" : "s")
                                    + " [");
                            specError.append("]; dissociate first, "
                                    + "before re-associating");

                            // The exception is raised before this pass's triplets are applied.
                            throw new CommandException(specError.toString());
                        }
                    }
                    // They're associating just a MID, but they're not 
                    // associating a sample to this MID
                    else {
                        // Both null means neither MID option produced a record, so this pass adds
                        // no MID and only the read data steps below can change anything.
                        if (primer1Mid == null && primer2Mid == null) {
                            // No mid to add
                        }
                        // We REALLY add the mid(s) to the multiplexer
                        else {
                            switch (encoding) {
                                case BOTH:
                                case EITHER:                        
                                    // BOTH and EITHER accept whichever sides are present,
                                    // including just one, when no sample is involved.
                                    primer1MidToAdd = primer1Mid;
                                    primer2MidToAdd = primer2Mid;

                                    break;
                                case PRIMER1:                        
                                    // User is trying to add a mid 2
                                    if (primer2MidName != null) {
                                        // PRIMER1 accepts only primer 1 MIDs, so naming
                                        // -primer2Mid is an error even when primer 1 is given too.
                                        specError.append("'"
                                                + OPT_PRIMER2MID
                                                + "' is not valid"
                                                + " in this context");
                                    }
                                    else if (primer1MidName != null) { 
                                        // The name check tells a real primer 1 request apart from
                                        // the null placeholder.
                                        primer1MidToAdd = primer1Mid;
                                    }

                                    break;
                                case PRIMER2:
                                    // User is trying to add a mid 1
                                    if (primer1MidName != null) {
                                        // Mirror of the PRIMER1 rule: -primer1Mid is not allowed
                                        // under PRIMER2.
                                        specError.append("'"
                                                + OPT_PRIMER1MID
                                                + "' is not valid"
                                                + " in this context");
                                    }
                                    else if (primer2MidName != null) {
                                        primer2MidToAdd = primer2Mid;
                                    }

                                    break;
                                default:
                                    // Thrown for any encoding value outside the four handled
                                    // cases.
                                    throw new RuntimeException("Unknown" 
                                            + " encoding "
                                            + encoding);
                            }

                            // specError can only be non-empty here from the PRIMER1 or PRIMER2
                            // cases above, since the sample checks do not run on this path.
                            if (specError.length() > 0) {
                                specError.insert(0, "Multiplexer '"
                                        + mux.getName() + "' has the '" 
                                        + _cliUtils.getCanonical(encoding)
                                        + "' encoding; ");

                                throw new CommandException(specError.toString());
                            }
                        }
                    }

                    // Optionally check the mids are compatible with the
                    // multiplexer
                    if (checkMids) {
                        // A null message means the MID is compatible. When both sides fail, only
                        // the primer 1 message is reported.
                        String mid1Error =
                            (primer1Mid == null ? null : mux.getIncompatibilityAddMid1Message(primer1Mid));
                        String mid2Error =
                            (primer2Mid == null ? null : mux.getIncompatibilityAddMid2Message(primer2Mid));

                        if (mid1Error != null || mid2Error != null) {
                            throw new CommandException("Problem associating MID"
                                + " with Multiplexer '"
                                + mux.getName() + "'; "
                                + (mid1Error != null ? mid1Error : mid2Error));
                        }
                    }

                    // Special case for sample > mid pair/mid
                    if (triplets != null) {
                        // Triplets may be empty when every mapping already pointed at this sample;
                        // that still counts as a change for the final check.
                        mux.applyMuxMapTriplets(triplets);

                        isSomethingSet = true;
                    }
                    // A normal add of mids, without an associated sample
                    else {
                        // Handle adding mid1/mid2 effectively
                        if (primer1MidToAdd != null) {
                            // Direct MID addition, used only when no sample was given.
                            mux.addMID1Sequence(primer1MidToAdd);

                            isSomethingSet = true;
                        }
                        if (primer2MidToAdd != null) {
                            mux.addMID2Sequence(primer2MidToAdd);

                            isSomethingSet = true;
                        }

                        // The command COULD have done something - maybe the mid
                        // already exists in the mux
                        if (primer1MidName != null || primer2MidName != null) {
                            // MID names were given, but the addition may have changed nothing, for
                            // example when the MID was already present; this still counts as a
                            // valid request.
                            isSomethingPotentiallySet = true;
                        }
                    }
                }
            }
            
            // Amplicons, if any, were validated above
            if (readDatas != null) {
                // Read associations come after the MID work and use the amplicons already
                // validated above.
                for (ReadData readData : readDatas) {
                    if (amplicons != null && amplicons.size() > 0) {
                        // Set mux and amplicon
                        for (Amplicon amplicon : amplicons) {
                            // Validate before we actually add
                            if (readData.isAddValid(mux, amplicon)) {
                                // The pairing is checked again here. A pairing that is not valid
                                // to add at this point is one the validation pass accepted as
                                // already present, so it is not an error.
                                readData.add(mux, amplicon);
                                
                                isSomethingSet = true;
                            }
                            else {
                                // An amplicon that is already present still shows the request was
                                // meaningful.
                                isSomethingPotentiallySet = true;
                            }
                        }
                    }
                    else {
                        // Without amplicons, only the multiplexer itself is tied to the read data.
                        if (readData.isAddValid(mux)) {
                            // Set just mux
                            readData.add(mux);
                            
                            isSomethingSet = true;
                        }
                        else {
                            // The multiplexer is already on the read data, so the request counts
                            // as potentially set rather than failing.
                            isSomethingPotentiallySet = true;
                        }
                    }
                }
            }
            
            // Also signals that the command "did something"
            // Ex. It might have just been the case that nothing needed to be
            // set
            if (!isSomethingSet && !isSomethingPotentiallySet) {
                // Reached when the multiplexer was given with nothing to apply, for example only
                // -checkMid.
                throw new CommandException("A multiplexer must be associated "
                        + "with a read data, a combination of read data and "
                        + "amplicons,  mid sequences, or a combination of "
                        + "mid sequences and samples");
            }

            return new HandlerResultImpl();
        }
        else {
            // No-multiplexer branch: none of the MID options, MID group options or the check
            // option may appear.
            Collection<String> illegalKeywordArgs = new LinkedList<String>();
            
            // A multiplexer must be given if any of its keyword arguments
            // are used
            illegalKeywordArgs.add(OPT_PRIMER1MID);
            illegalKeywordArgs.add(OPT_PRIMER2MID);
            illegalKeywordArgs.add(OPT_CHECK_MID_OPTION);
            // The resolvers' key options are included, so for example a primer 1 MID group option
            // without -multiplexer is rejected.
            illegalKeywordArgs.addAll(_primer1MidResolver.getKeyArgs());
            illegalKeywordArgs.addAll(_primer2MidResolver.getKeyArgs());
            
            for (String extraArg : illegalKeywordArgs) {
                if (_cliUtils.getNullableOptional(options, extraArg, null) 
                        != null) {
                    throw new CommandException(
                            "The argument '" + extraArg + "' may not "
                            + "be given without also "
                            + "providing a value for '" 
                            + OPT_MULTIPLEXER + "'");
                }
            }
            
            // With a sample, the result depends on which of amplicon, read data and read group are
            // present.
            if (sampleName != null) {
                Sample sample = _cliUtils.getOneSample(indices, sampleName);
                
                if (ampliconName != null) {
                    // "*" selects every amplicon returned for the current options.
                    Collection<Amplicon> amplicons = getAmplicons(
                            project,
                            indices,
                            ampliconName,
                            options, 
                            command.getArguments(), 
                            feedback);

                    if (readDataName != null) {
                        // A read group must not be supplied
                        excludeBothReadAndGroup(options, OPT_READ_DATA_GROUP, true);
                        
                        handleSampleAmpliconReadData(
                                options,
                                indices,
                                sample, 
                                amplicons, 
                                feedback);
                        
                        return new HandlerResultImpl();
                    }
                    else if (readDataGroupName != null) {                        
                        // Reached only when -readData is absent, so no exclusion check is needed
                        // here.
                        handleSampleAmpliconReadDataGroup(
                                options,
                                indices,
                                sample, 
                                amplicons, 
                                feedback);
                        
                        return new HandlerResultImpl();
                    }
                    else {
                        // With neither read data nor group, the amplicons are attached to the
                        // sample alone.
                        handleSampleAmplicon(sample, amplicons, feedback);
                        
                        return new HandlerResultImpl();
                    }
                }
                else {
                    // No amplicon given
                    if (readDataName != null) {
                        
                        // A read group must not be supplied
                        excludeBothReadAndGroup(options, OPT_READ_DATA_GROUP, true);
                                                
                        // Amplicons come from the sample itself, which must already have some.
                        handleSampleReadData(options, indices, sample, feedback);
                        
                        return new HandlerResultImpl();
                    }
                    // Read data group
                    else if (readDataGroupName != null) {
                        handleSampleReadDataGroup(options, indices, sample, feedback);
                        
                        return new HandlerResultImpl();
                    }
                    else {
                        // A sample given with nothing to associate it to.
                        throw new CommandException("A sample must be associated "
                                + "with a read data or amplicon");
                    }
                }
            }
            else {
                // Tell them which of the options they gave will not be used
                List<String> uselessOptions = new ArrayList<>();

                // Only options that actually carry a value are listed, so the message names
                // exactly what the user supplied.
                for (Map.Entry<String, String> entry : options.entrySet()) {
                    if (entry.getValue() != null) {
                        uselessOptions.add(entry.getKey());
                    }
                }

                if (uselessOptions.size() == 0) {
                    throw new CommandException("Nothing was specified "
                            + "for association");
                }
                else {
                    boolean plural = uselessOptions.size() > 1;

                    // Sorting keeps the message order independent of the map's iteration order.
                    Collections.sort(uselessOptions);

                    StringBuilder sb = new StringBuilder();
                    sb.append("The specification");

                    // With two or more options the message says "specifications" and "are"; with
                    // one it says "specification" and "is".
                    if (plural) {
                        sb.append("s");
                    }

                    sb.append(" ");
                    // The options are joined using "and" as the final connector.
                    sb.append(_cliUtils.createCommaSeparatedList(
                            uselessOptions, "and"));
                    sb.append(" alone");
                    sb.append(plural ? " are" : " is");
                    sb.append(" insufficient to "
                            + "form an association");

                    throw new CommandException(sb.toString());
                }
            }
        }
    }
    
    /**
     * The options registered here are the ones execute reads back; the resolver instances add
     * their own key options.
     */
    @Override
    public ArgSpec getArgSpec() {
        final ArgSpecBuilder spec = new ArgSpecBuilderImpl();

        // The sample, amplicon and multiplexer options take their predicates from ArgPredicates,
        // and any value is accepted.
        spec.addOption(OPT_SAMPLE, 
                ArgPredicates.SAMPLE_OPTION_P, 
                ArgValidators.ANY);

        spec.addOption(OPT_AMPLICON, 
                ArgPredicates.AMPLICON_OPTION_P, 
                ArgValidators.ANY);

        spec.addOption(OPT_MULTIPLEXER, 
                ArgPredicates.MULTIPLEXER_OPTION_P, 
                ArgValidators.ANY);

        // The MID options use a plain matcher built from their own option name.
        spec.addOption(OPT_PRIMER1MID, 
                _cliUtils.getPlainMatcher(OPT_PRIMER1MID), 
                ArgValidators.ANY);

        spec.addOption(OPT_PRIMER2MID,
                _cliUtils.getPlainMatcher(OPT_PRIMER2MID), 
                ArgValidators.ANY);

        // The check option is registered with the BOOLEAN validator only, matching the boolean
        // read in execute.
        spec.addOption(OPT_CHECK_MID_OPTION, 
                ArgValidators.BOOLEAN);

        
        // The same resolver instances whose getKeyArgs execute checks, so the registered options
        // and the misuse checks stay in step.
        _primer1MidResolver.buildArgSpec(spec);
        _primer2MidResolver.buildArgSpec(spec);
        
        // The read data and group options are registered with a validator only, with no predicate.
        spec.addOption(OPT_READ_DATA, 
                ArgValidators.ANY);
        
        spec.addOption(OPT_READ_DATA_GROUP, 
                ArgValidators.ANY);
        
        // The amplicon resolver's key options are added after the rest.
        _ampliconResolver.buildArgSpec(spec);
        
        // The builder itself is returned as the ArgSpec.
        return spec;
    }
}
