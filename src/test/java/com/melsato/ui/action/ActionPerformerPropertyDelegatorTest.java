package com.melsato.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The shared action performs, and mirrors the enabled state of, the same-named action of the
 * view most recently named in the selection property.
 */
public class ActionPerformerPropertyDelegatorTest {

    private static final String PROPERTY = "userSelection";

    private final List<String> performed = new ArrayList<String>();

    private Action viewAction(final String label) {
        return new AbstractAction("Add") {
            public void actionPerformed(final ActionEvent e) {
                performed.add(label);
            }
        };
    }

    @Test
    public void forwardsToActionOfSelectedView() {
        final JTable tableA = new JTable();
        final JTable tableB = new JTable();
        final Action actionA = viewAction("A");
        final Action actionB = viewAction("B");
        tableA.getActionMap().put("Add", actionA);
        tableB.getActionMap().put("Add", actionB);

        final JPanel paneA = new JPanel();
        final JPanel paneB = new JPanel();
        paneA.putClientProperty(PROPERTY, paneA);
        paneB.putClientProperty(PROPERTY, paneB);
        paneA.add(tableA);
        paneB.add(new JScrollPane(tableB));
        final JPanel split = new JPanel();
        split.add(paneA);
        split.add(paneB);

        final ActionInfo info = new ActionInfo() {
            public Map<String, Object> getProperties() {
                return Collections.<String, Object>singletonMap(Action.NAME, "Add");
            }
        };
        final ActionPerformerPropertyDelegator delegator =
                new ActionPerformerPropertyDelegator(info, new java.awt.Component[] {split}, PROPERTY);
        final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "A");
        assertFalse(delegator.isEnabled());
        delegator.actionPerformed(event);
        assertTrue(performed.isEmpty());

        // tree side: the other pane is cleared first, then this one is set
        paneB.putClientProperty(PROPERTY, null);
        paneA.putClientProperty(PROPERTY, tableA);
        assertTrue(delegator.isEnabled());
        delegator.actionPerformed(event);

        // table side: this pane is set first (a view holding the table), then the other cleared
        paneB.putClientProperty(PROPERTY, tableB.getParent().getParent());
        paneA.putClientProperty(PROPERTY, null);
        delegator.actionPerformed(event);
        assertEquals(java.util.Arrays.asList("A", "B"), performed);

        actionB.setEnabled(false);
        assertFalse(delegator.isEnabled());
        actionB.setEnabled(true);
        assertTrue(delegator.isEnabled());
    }
}
