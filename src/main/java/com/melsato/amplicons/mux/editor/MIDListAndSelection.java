/*
 * Holds a list of MID sequences together with one selected sequence as two properties, so that a
 * list and its selection can be bound separately. Both setters pass the new value to the inherited
 * changer under the matching Property constant rather than assigning the fields in this class. The
 * getters return the fields directly.
 */
package com.melsato.amplicons.mux.editor;

import com.melsato.ChangeModel;
import com.melsato.amplicons.project.MIDSequence;
import com.jgoodies.common.collect.ArrayListModel;

import java.util.List;

public class MIDListAndSelection extends ChangeModel<MIDListAndSelection.Property> {
    // <editor-fold defaultstate="collapsed" desc="Fields">

    public enum Property {

        MidSequences,
        MidSequence

    }
    private List<MIDSequence> midSequences;
    private MIDSequence midSequence;
    // </editor-fold>
    /**
     * 
     * @param midSequenceModel MID sequences; the first one, if any, becomes the selection
     */
    public MIDListAndSelection(ArrayListModel<MIDSequence> midSequenceModel) {
        super();
        setMidSequences(midSequenceModel);
        if (!midSequenceModel.isEmpty()) setMidSequence(midSequenceModel.get(0));
    }

    // <editor-fold defaultstate="collapsed" desc="Getters/setters">
    public final List<MIDSequence> getMidSequences() {
        return midSequences;
    }

    public final void setMidSequences(List<MIDSequence> midSequences) {
        changer.change(Property.MidSequences, midSequences);
    }

    public final MIDSequence getMidSequence() {
        return midSequence;
    }

    public final void setMidSequence(MIDSequence midSequence) {
        changer.change(Property.MidSequence, midSequence);
    }
    // </editor-fold>
}
