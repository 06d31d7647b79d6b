package com.melsato.analysis.plot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Legend of a plot: an optional title, then a colour swatch and a label per series.
 */
public class HistoLegend extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final int SWATCH = 10;
    private static final int GAP = 4;

    private final String title;
    private final String[] labels;
    private final Color[] colors;
    private final boolean horizontal;
    private int fixedWidth;

    /**
     * @param title shown before the entries, or null
     * @param labels entry labels
     * @param colors entry colours, parallel to labels
     * @param owner the plot described; the legend takes its background
     * @param horizontal whether the entries are laid out in a row rather than a column
     */
    public HistoLegend(String title, String[] labels, Color[] colors, Component owner, boolean horizontal) {
        this.title = title;
        // The arrays are cloned, so later changes to the caller's arrays do not change the legend.
        this.labels = labels.clone();
        this.colors = colors.clone();
        this.horizontal = horizontal;
        // There are no child components; the legend paints itself and reports its own preferred
        // size.
        setLayout(null);
        if (owner != null) {
            setBackground(owner.getBackground());
        }
    }

    /**
     * @param characters width of every entry label, in characters; 0 to size each label to its text
     */
    public void setFixedWidth(int characters) {
        this.fixedWidth = characters;
        revalidate();
        repaint();
    }

    private int labelWidth(FontMetrics fm, String label) {
        // A fixed width lines up entries whatever their text. For example, 8 characters at a '0'
        // width of 7 px gives 56 px.
        return fixedWidth > 0 ? fixedWidth * fm.charWidth('0') : fm.stringWidth(label);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        int titleWidth = title == null ? 0 : fm.stringWidth(title) + GAP;
        int w = 0;
        int h = 0;
        for (String label : labels) {
            // Each entry is a swatch, a gap, the label and a gap. For example, 10 + 4 + 40 + 4 =
            // 58 px.
            int entry = SWATCH + GAP + labelWidth(fm, label) + GAP;
            w = horizontal ? w + entry : Math.max(w, entry);
            // In a row the height is one text line; in a column it is one line per entry. With no
            // labels, h stays 0.
            h = horizontal ? fm.getHeight() : h + fm.getHeight();
        }
        // A title adds its width to a row, or widens a column only when it is the widest line.
        w = horizontal ? w + titleWidth : Math.max(w, titleWidth);
        h = horizontal ? h : h + (title == null ? 0 : fm.getHeight());
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        FontMetrics fm = g.getFontMetrics(getFont());
        g.setFont(getFont());
        Insets in = getInsets();
        int x = in.left;
        int y = in.top;
        if (title != null) {
            g.setColor(getForeground());
            g.drawString(title, x, y + fm.getAscent());
            if (horizontal) {
                x += fm.stringWidth(title) + GAP;
            } else {
                y += fm.getHeight();
            }
        }
        for (int i = 0; i < labels.length; i++) {
            // Missing or null colours, including a colours array shorter than labels, fall back to
            // gray.
            g.setColor(i < colors.length && colors[i] != null ? colors[i] : Color.GRAY);
            // The swatch is centred vertically within the text line.
            g.fillRect(x, y + (fm.getHeight() - SWATCH) / 2, SWATCH, SWATCH);
            g.setColor(getForeground());
            g.drawString(labels[i], x + SWATCH + GAP, y + fm.getAscent());
            if (horizontal) {
                // This advance must match the entry width in getPreferredSize, or the entries
                // overrun the preferred size.
                x += SWATCH + GAP + labelWidth(fm, labels[i]) + GAP;
            } else {
                y += fm.getHeight();
            }
        }
    }
}
