package com.melsato.amplicons.project;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public final class MIDSequenceIndexImpl implements MIDSequenceIndex {

    private final PrimaryPdrIndex<MIDSequence> _nameIndex;

    /**
     * @param mids list of MIDSequence objects.
     * @return true if no two mids in the list share the same MIDGroup, false otherwise.
     */
    private static boolean areMIDGroupsUnique(Collection<MIDSequence> mids) {
        Set<MIDGroup> seen = new HashSet<>();
        for (MIDSequence mid : mids) {
            MIDGroup midGroup = mid.getMIDGroup();
            if (seen.contains(midGroup)) { return false; }
            seen.add(midGroup);
        }
        return true;
    }

    public MIDSequenceIndexImpl(AmpliconProject project) {
        _nameIndex = new PrimaryPdrIndexImpl<>(project, MIDSequence.class);
    }

    @Override
    public void detach() {
        _nameIndex.detach();
    }

    @Override
    public Collection<MIDSequence> getAll(String name) {
        return _nameIndex.getAll(name);
    }

    @Override
    public Set<String> getNames() {
        return _nameIndex.getNames();
    }

    @Override
    public boolean areNamesUniqueAndNonEmpty() {
        return _nameIndex.areNamesUniqueAndNonEmpty();
    }

    @Override
    public Collection<MIDSequence> getAll(String name, MIDGroup midGroup) {
        // Groups are compared by identity. Passing null returns the ungrouped MIDs with that name.
        Collection<MIDSequence> all = new LinkedList<>();
        for (MIDSequence mid : _nameIndex.getAll(name)) {
            if (mid.getMIDGroup() == midGroup) {
                all.add(mid);
            }
        }
        return all;
    }

    /**
     * Checks that every name is non-empty and that the combination of name and
     * MID Group is distinct.
     *
     * @return true if all names are non-empty and no two MID Sequences share both
     * name and MID Group, false otherwise.
     */
    @Override
    public boolean areNameMIDGroupsUniqueAndNonEmpty() {
        Collection<String> names = _nameIndex.getNames();
        for (String name : names) {
            // A name that is only whitespace counts as empty.
            if ((name == null) || (name.trim().length() == 0)) {
                return false;
            } else {
                Collection<MIDSequence> mids = _nameIndex.getAll(name);
                // MID Sequences with the same name must all be in different MID Groups.
                if (!areMIDGroupsUnique(mids)) {
                    return false;
                }
            }
        }
        return true;
    }
}
