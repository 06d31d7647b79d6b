/*
 * Builds the second-primer MID selection panel. It extends the first-primer panel with a CopyMID1
 * action that replaces this panel's selection with the MIDs chosen in a separate first-primer
 * model. The action runs the copy, then the inherited selection-model and MED updates. The top
 * toolbar shows its button only when a first-primer model was given.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.action.ActionPerformer;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MID2SpecificationPanel extends MID1SpecificationPanel {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * May be null; then the copy button is omitted and the action starts disabled.
     */
    private MIDSelectionModel mid1Model = null;

    public MID2SpecificationPanel(MIDSelectionModel mid2Model, MIDSelectionModel mid1Model) {
        super(mid2Model);
        this.mid1Model = mid1Model;

        initAdditionalActions();

        // enable copy of MID1, if available
        final boolean anyMid1ToCopy = mid1Model != null && mid1Model.getMidSelectedList().size() > 0;
        ((ActionPerformer) getActions().get(MIDSelectionActions.CopyMID1)).setEnabled(anyMid1ToCopy);
    }


    private void initAdditionalActions() {
        getActions().put(new ActionPerformer(MIDSelectionActions.CopyMID1) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The copy must run first so the two updates after it see the new target list and
                // group choice.
                MID2SpecificationPanel.this.copyMID1();
                MID2SpecificationPanel.this.updateSelectionModel();
                MID2SpecificationPanel.this.updateMED();
            }
        });
    }

    /**
     * Needs a non-null mid1Model. Afterwards the target list holds exactly the first-primer
     * selection, in its order, and the source list is left empty.
     */
    final void copyMID1() {
        List<MIDSequence> mid1SelectedList = mid1Model.getMidSelectedList();
        getTodlm().clear();
        getToList().clearSelection();
        getFromdlm().clear();
        getFromList().clearSelection();
    	for (MIDSequence mid1Sequence : mid1SelectedList) {
            getTodlm().add(mid1Sequence);
        }

        // Picks the group that fits the copied MIDs; with no match the combo falls back to its
        // first entry.
        MIDGroupWrapper compatibleGroup = getModel().getMostSpecificUIDGroupWrapper(mid1SelectedList);
        log.info("compatibleGroup:" + compatibleGroup + ":" + getGrouplm().getIndexOf(compatibleGroup));
        if (compatibleGroup != null) {
            getGroupc().setSelectedItem(compatibleGroup);
        } else {
            getGroupc().setSelectedIndex(0);
        }
    }

    @Override
    protected final JComponent createTopView() {
        final String columns = "(B/2)RU, pref, (B/2)RU, pref , fill:pref:grow, (B/2)RU,(B/2)RU, pref, (B/2)RU";
        final String rows = "(B/2)RU, pref, (B/2)RU";

        // The column and row specs pass through RocheMeasures.convert before FormLayout parses
        // them; row 2 holds the buttons between two gap rows.
        final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));

        final CellConstraints constraints = new CellConstraints();
        final PanelBuilder panelBuilder = new PanelBuilder(layout);

        final JButton addall = new JButton(getActions().get(MIDSelectionActions.AddAll));
        panelBuilder.add(addall, constraints.xy(2, 2));

        // Column 4 stays blank without a first model, while the growing column 5 pushes the spacer
        // and Clear to the right.
        if (mid1Model != null) {
            final JButton copyUID1 = new JButton(getActions().get(MIDSelectionActions.CopyMID1));
            panelBuilder.add(copyUID1, constraints.xy(4, 2));
        }

        final JLabel space = new JLabel("   ");
        panelBuilder.add(space, constraints.xy(6, 2));

        final JButton clear = new JButton(getActions().get(MIDSelectionActions.Clear));
        panelBuilder.add(clear, constraints.xy(8, 2));

        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");

        return panel;
    }
}
