/*
 * Shows computation progress as a JTable over a ComputationTableModel built on the shared
 * ComputationModel. Focus and every kind of selection are turned off, so the table only displays
 * and cannot be clicked into. It sits in a borderless scroll pane in the growing centre cell
 * between margin columns and rows.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.roche.RocheBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Displays computation progress as a JTable.
 */
public class ComputeProgress extends RocheBuilder {

    private final ComputationModel model;

    public ComputeProgress(ComputationModel model) {
        this.model = model;
    }

    @Override
    protected String[] getLayoutSpecs() {
        return new String[]{
                "(B*2)RU, fill:pref:grow, (B*2)RU",
                "HRU, fill:default:grow, HRU"
        };
    }

    @Override
    protected PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) {
        // The table model is created fresh on each populate call but wraps the same
        // ComputationModel instance.
        JTable table = new JTable(new ComputationTableModel(model));
        table.setFocusable(false);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        JScrollPane tableScroller = new JScrollPane(table);
        // The empty border removes the scroll pane's default frame inside the surrounding panel.
        tableScroller.setBorder(BorderFactory.createEmptyBorder());
        panelBuilder.add(tableScroller, constraints.xy(2, 2));
        return panelBuilder;
    }
}
