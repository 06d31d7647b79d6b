package com.melsato.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status strip of the main window: rows of "label: value" on the left and a supplemental
 * component (the progress display) on the right.
 */
public class StatusAreaPanel extends JPanel {

    private static final long serialVersionUID = 6139027358144150293L;

    private final String[] labels;
    private final String[] values;
    private final JLabel[] labelComponents;
    private final JLabel[] valueComponents;
    private final JPanel supplementalArea = new JPanel(new BorderLayout());

    /**
     * @param rows number of label/value rows
     */
    public StatusAreaPanel(final int rows) {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        // The row count is fixed here. Row arguments outside 0..rows-1 throw
        // ArrayIndexOutOfBoundsException, and a negative count throws NegativeArraySizeException.
        this.labels = new String[rows];
        this.values = new String[rows];
        this.labelComponents = new JLabel[rows];
        this.valueComponents = new JLabel[rows];

        final JPanel rowsPanel = new JPanel(new GridBagLayout());
        rowsPanel.setOpaque(false);
        for (int row = 0; row < rows; row++) {
            this.labels[row] = "";
            this.values[row] = "";
            // A single space keeps an empty row one line high, so the strip does not shrink or
            // jump.
            this.labelComponents[row] = new JLabel(" ");
            this.valueComponents[row] = new JLabel(" ");
            // The label column takes its widest label. The value column has weightx 1, so it takes
            // the remaining width and fills it.
            rowsPanel.add(this.labelComponents[row], new GridBagConstraints(0, row, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
            rowsPanel.add(this.valueComponents[row], new GridBagConstraints(1, row, 1, 1, 1, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        add(rowsPanel, BorderLayout.CENTER);
        this.supplementalArea.setOpaque(false);
        add(this.supplementalArea, BorderLayout.EAST);
    }

    /**
     * Sets the label of a row (shown as a prompt, "label:").
     */
    public void setLabel(final String label, final int row) {
        // Null is stored as "", so getLocComments never appends "null".
        this.labels[row] = label == null ? "" : label;
        this.labelComponents[row].setText(this.labels[row].isEmpty() ? " " : UIUtilities.toPrompt(this.labels[row]));
    }

    /**
     * Sets the value of a row; the full value is also its tool tip (long paths get cut).
     */
    public void setValue(final String value, final int row) {
        this.values[row] = value == null ? "" : value;
        this.valueComponents[row].setText(this.values[row].isEmpty() ? " " : this.values[row]);
        // A null tool tip removes it instead of showing an empty one.
        this.valueComponents[row].setToolTipText(this.values[row].isEmpty() ? null : this.values[row]);
    }

    /**
     * Replaces the component at the right.
     */
    public void setSupplementalComponent(final JComponent component) {
        this.supplementalArea.removeAll();
        if (component != null) {
            this.supplementalArea.add(component, BorderLayout.CENTER);
        }
        // revalidate lays out the swapped component; repaint clears the area of the old one.
        revalidate();
        repaint();
    }

    /**
     * @return one "label: value" line per row, for headers of exported files
     */
    public String[] getLocComments() {
        final String[] comments = new String[this.labels.length];
        for (int row = 0; row < comments.length; row++) {
            // Built from the stored strings, not the label texts, so the placeholder spaces never
            // reach exported headers.
            comments[row] = UIUtilities.toPrompt(this.labels[row]) + this.values[row];
        }
        return comments;
    }
}
