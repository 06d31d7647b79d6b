package com.melsato.analysis.gui.util;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Box;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lays out a plain container with {@link TableLayout} and checks where the components land.
 */
public class TableLayoutTest {

    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    private static Component box(int w, int h) {
        Dimension d = new Dimension(w, h);
        return new Box.Filler(d, d, d);
    }

    private static Container layOut(TableLayout layout, Object[][] cells) {
        Container c = new Container();
        c.setLayout(layout);
        for (Object[] cell : cells) {
            c.add((Component) cell[0], cell[1]);
        }
        c.setSize(c.getPreferredSize());
        c.doLayout();
        return c;
    }

    @Test
    public void placesByRowAndColumnWithPadsAndMargins() {
        TableLayout layout = new TableLayout(false, false, 5, 3, 10, 20);
        Component a = box(30, 10);
        Component b = box(50, 15);
        Component c = box(40, 25);
        Component d = box(20, 5);
        Container p = layOut(layout, new Object[][] {
            {a, new TableLayoutConstraint(0, 0)},
            {b, new TableLayoutConstraint(0, 1)},
            {c, new TableLayoutConstraint(1, 0)},
            {d, new TableLayoutConstraint(1, 1)},
        });
        // column widths 40 and 50, row heights 15 and 25
        assertEquals(new Rectangle(10, 20, 30, 10), a.getBounds());
        assertEquals(new Rectangle(10 + 40 + 5, 20, 50, 15), b.getBounds());
        assertEquals(new Rectangle(10, 20 + 15 + 3, 40, 25), c.getBounds());
        assertEquals(new Rectangle(55, 38, 20, 5), d.getBounds());
        assertEquals(new Dimension(10 + 40 + 5 + 50 + 10, 20 + 15 + 3 + 25 + 20), p.getPreferredSize());
    }

    @Test
    public void spanningComponentWidensItsColumns() {
        TableLayout layout = new TableLayout(false, false, 4, 0, 0, 0);
        Component a = box(20, 10);
        Component b = box(30, 10);
        Component wide = box(100, 12);
        Container p = layOut(layout, new Object[][] {
            {a, new TableLayoutConstraint(0, 0)},
            {b, new TableLayoutConstraint(0, 1)},
            {wide, new TableLayoutConstraint(1, 0, 2)},
        });
        // 20 + 4 + 30 = 54 < 100, so the 46 missing pixels go 23 to each column: 43 and 53
        assertEquals(new Rectangle(0, 0, 20, 10), a.getBounds());
        assertEquals(new Rectangle(47, 0, 30, 10), b.getBounds());
        assertEquals(new Rectangle(0, 10, 100, 12), wide.getBounds());
        assertEquals(new Dimension(100, 22), p.getPreferredSize());
    }

    @Test
    public void spanningComponentFitsExistingColumns() {
        TableLayout layout = new TableLayout(false, false, 2, 1, 0, 0);
        Component a = box(40, 10);
        Component b = box(40, 10);
        Component c = box(10, 10);
        Component wide = box(50, 8);
        layOut(layout, new Object[][] {
            {a, new TableLayoutConstraint(0, 0)},
            {b, new TableLayoutConstraint(0, 1)},
            {c, new TableLayoutConstraint(0, 2)},
            {wide, new TableLayoutConstraint(1, 1, 2)},
        });
        assertEquals(new Rectangle(84, 0, 10, 10), c.getBounds());
        // 50 fits the 40 + 2 + 10 pixels of columns 1 and 2, so no column grows
        assertEquals(new Rectangle(42, 11, 50, 8), wide.getBounds());
    }

    @Test
    public void centersInCellAndContainerByDefault() {
        TableLayout layout = new TableLayout();
        layout.setPadX(0);
        layout.setPadY(0);
        layout.setMarginX(0);
        Component big = box(40, 20);
        Component small = box(10, 6);
        Container p = new Container();
        p.setLayout(layout);
        p.add(big, new TableLayoutConstraint(0, 0));
        p.add(small, new TableLayoutConstraint(1, 0));
        // grid 40 x 26, with its margins, centred in a 100 x 100 container
        p.setSize(100, 100);
        p.doLayout();
        int gridX = (100 - 40) / 2;
        int gridY = (100 - 26) / 2;
        assertEquals(new Rectangle(gridX, gridY, 40, 20), big.getBounds());
        assertEquals(new Rectangle(gridX + 15, gridY + 20, 10, 6), small.getBounds());
    }

    @Test
    public void ignoresRemovedAndInvisibleComponents() {
        TableLayout layout = new TableLayout(false, false, 0, 0, 0, 0);
        Component a = box(30, 10);
        Component gone = box(90, 90);
        Component hidden = box(70, 70);
        Container p = layOut(layout, new Object[][] {
            {a, new TableLayoutConstraint(0, 0)},
            {gone, new TableLayoutConstraint(0, 1)},
            {hidden, new TableLayoutConstraint(1, 0)},
        });
        p.remove(gone);
        hidden.setVisible(false);
        assertEquals(new Dimension(30, 10), p.getPreferredSize());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsOtherConstraints() {
        Container p = new Container();
        p.setLayout(new TableLayout());
        p.add(box(1, 1), "north");
    }
}
