/*
 * Holds the lists behind a MID selection panel (available MIDs, selected MIDs and group choices)
 * and picks the group that best fits a selection. Only the selected list goes through the
 * BeanPropertyChanger, whose fire hook forwards to the JGoodies property-change support; the other
 * setters replace their list without firing an event.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.BeanPropertyChanger;
import com.melsato.amplicons.project.MIDSequence;
import com.jgoodies.binding.beans.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MIDSelectionModel extends Model {

    private final BeanPropertyChanger changer;

    public enum Property {
        Group,
        UnSelected,
        MidSelectedList;
    }

    private List<MIDSequence> midList = new ArrayList<MIDSequence>();

    private List<MIDSequence> midSelectedList = new ArrayList<MIDSequence>();

    private List<MIDGroupWrapper> midGroupList = new ArrayList<MIDGroupWrapper>();

    public MIDSelectionModel() {
        changer = new BeanPropertyChanger(this) {
            protected void fire(Enum propertyEnum, String property, Object oldValue, Object newValue) {
                MIDSelectionModel.this.firePropertyChange(property, oldValue, newValue);
            }
        };
    }

    public List<MIDSequence> getMidList() {
        return midList;
    }

    public void setMidList(List<MIDSequence> midList) {
        this.midList = midList;
    }

    public final List<MIDSequence> getMidSelectedList() {
        return midSelectedList;
    }

    public final void setMidSelectedList(List<MIDSequence> midSelectedList) {
        changer.change(Property.MidSelectedList, midSelectedList);
    }

    public final List<MIDGroupWrapper> getMidGroupList() {
        return midGroupList;
    }

    public final void setMidGroupList(List<MIDGroupWrapper> midGroupList) {
        this.midGroupList = midGroupList;
    }

    /**
     * Returns a unique real group that contains every given MID, else a unique compatible length
     * group, else the all-MIDs wrapper, which is null if the list has none. Example: a selection
     * held by groups A and B that also matches the length-10 wrapper gives two real matches, so
     * the length-10 wrapper is returned.
     */
    public final MIDGroupWrapper getMostSpecificUIDGroupWrapper(Collection<MIDSequence> wrappedSequences) {

        Set<MIDGroupWrapper> lengthCompatibleGroups = new HashSet<MIDGroupWrapper>();
        Set<MIDGroupWrapper> realCompatibleGroups = new HashSet<MIDGroupWrapper>();
        MIDGroupWrapper allMIDsGroup = null;

        for (MIDGroupWrapper wrappedGroup : getMidGroupList()) {
            // This is a wrapper with logical length 0; if several exist, the last one in the list
            // is kept.
            if (wrappedGroup.isAllMIDsGroup()) {
                allMIDsGroup = wrappedGroup;
            }
            else if (wrappedGroup.isCompatibleWith(wrappedSequences)) {
                if (wrappedGroup.isLengthBasedGroup()) lengthCompatibleGroups.add(wrappedGroup);
                else realCompatibleGroups.add(wrappedGroup);
            }
        }

        if (realCompatibleGroups.size() == 1) return realCompatibleGroups.iterator().next();
        else if (lengthCompatibleGroups.size() == 1) return lengthCompatibleGroups.iterator().next();
        else return allMIDsGroup;
    }
}
