/*
 * Resolves MID sequence records for commands, scoping names by MID group through an option whose
 * name defaults to "-ofMidGroup" and can be replaced with the three-argument constructor.
 * Single-record lookup, filtered listing, and create and rename checks are group-aware and
 * delegate to CliUtils. Each passes a ToHasMIDGroupMIDSequence adapter with the MID sequence
 * index, plus the MID group index where needed. The group option is both declared by buildArgSpec
 * and reported by getKeyArgs, so the two stay in step through the one field.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ToHasMIDGroupMIDSequence;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MIDSequenceResolver extends AbstractRecordResolver<MIDSequence> {
    /**
     * Option name used by every group-aware call below; set once in the constructor.
     */
    private final String _ofMIDGroupOption;
    public MIDSequenceResolver(final CliUtils cliUtils, final Context context) {
        this(cliUtils, context, "-ofMidGroup");
    }

    public MIDSequenceResolver(final CliUtils cliUtils, final Context context,
            final String ofGroupOption) {
      super(cliUtils, context);
      _ofMIDGroupOption = ofGroupOption;
    }
    
    public void buildArgSpec(ArgSpecBuilder builder) {
      builder.addOption(_ofMIDGroupOption, ArgValidators.ANY);        
    }
    
    /**
     * A new list is built on each call, so callers that change it do not affect this resolver.
     */
    public Collection<String> getKeyArgs() {
      final Collection<String> keyArgs = new LinkedList<String>();
      keyArgs.add(_ofMIDGroupOption);
      return(keyArgs);
    }

    public MIDSequence getRecord(final String commandName, final Map<String, String> options, final List<String> args, 
      final String name, final CliFeedback feedback) {
      final ProjectIndices indices = _context.getIndices();
      // Passes the command name, the literal "mid", the group option name and both indices to
      // getRecordByMIDGroup, which does the lookup and reports through feedback.
      return(_cliUtils.getRecordByMIDGroup(commandName, "mid", 
                                            name, 
                                            _ofMIDGroupOption,
                                            indices.getMIDSequenceIndex(),
                                            indices.getMIDGroupIndex(),
                                            feedback,
                                            new ToHasMIDGroupMIDSequence(), 
                                            options));
    }

    public Collection<MIDSequence> getAllRecords(final Map<String,String> options) {
        // Unlike the no-argument overload, this narrows the project's MID sequences by the group
        // option found in the map.
        return(_cliUtils.getRecordsByMIDGroup(_ofMIDGroupOption, 
                                               _context.getIndices().getMIDGroupIndex(), 
                                               _context.getProject().getMIDSequences(),
                                               new ToHasMIDGroupMIDSequence(), 
                                               options));
    }

    public Collection<MIDSequence> getAllRecords() {
        // Returns the project's full collection with no group filtering.
        return(_context.getProject().getMIDSequences());
    }

    public boolean isExists(final String name) {
        final ProjectIndices indices = _context.getIndices();
        final PrimaryPdrIndex<MIDSequence> index = 
            indices.getMIDSequenceIndex();
        // A name exists if the index holds any record with it, whatever its group; getAll returns
        // a collection, so several matches still count as one yes.
        return(index.getAll(name).size() != 0);    
    }

    public boolean isValidToCreate(final String name, final Map<String, String> options) {
        // Uses the group-aware check with the options map instead of isExists, so the answer can
        // depend on the group given.
        return(_cliUtils.isValidToCreateWithMIDGroup(new ToHasMIDGroupMIDSequence(), 
                                                      _context.getIndices().getMIDSequenceIndex(), 
                                                      name, options));
    }

    public boolean isValidToRename(final MIDSequence record, final String newName) {
        // Group-aware like isValidToCreate, using the record's own group context rather than a
        // plain name lookup.
        return(_cliUtils.isValidToRenameWithMIDGroup(new ToHasMIDGroupMIDSequence(), 
                                                      _context.getIndices().getMIDSequenceIndex(), 
                                                      record, newName));
    }
}
