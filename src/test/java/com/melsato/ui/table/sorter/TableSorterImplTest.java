package com.melsato.ui.table.sorter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Test;

/**
 * Sorting by a column, mapping view rows back to model rows, and keeping the selection on its
 * model rows.
 */
public class TableSorterImplTest {

    private static final Comparator<?>[] COMPARATORS = {null, Comparator.reverseOrder()};

    private DefaultTableModel model;
    private ListSelectionModel selection;
    private TableSorterImpl sorter;

    @Before
    public void setUp() {
        model = new DefaultTableModel(new Object[][] {
            {"pear", 2},
            {"apple", 3},
            {null, 1},
            {"fig", 3},
        }, new Object[] {"name", "count"});
        selection = new DefaultListSelectionModel();
        sorter = new TableSorterImpl(selection, model, COMPARATORS);
    }

    private Object[] names() {
        Object[] names = new Object[sorter.getRowCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sorter.getValueAt(i, 0);
        }
        return names;
    }

    @Test
    public void sortsByColumnWithNullsFirstAndMapsRowsBack() {
        assertArrayEquals(new Object[] {"pear", "apple", null, "fig"}, names()); // unsorted: the model order
        sorter.sortByColumn(0);
        assertArrayEquals(new Object[] {null, "apple", "fig", "pear"}, names());
        assertEquals("apple", sorter.getValueAt(1, 0));
        assertEquals(3, sorter.getValueAt(1, 1));

        sorter.sortByColumn(0, false);
        assertArrayEquals(new Object[] {"pear", "fig", "apple", null}, names());
        assertTrue(!sorter.isAscending());
    }

    @Test
    public void usesTheColumnComparatorAndKeepsModelOrderForTies() {
        // reverse order comparator: 3, 3, 2, 1; the two 3s stay in model order
        sorter.sortByColumn(1);
        assertArrayEquals(new Object[] {"apple", "fig", "pear", null}, names());
    }

    @Test
    public void writesGoToTheModelRow() {
        sorter.sortByColumn(0);
        sorter.setValueAt("kiwi", 3, 0);
        assertEquals("kiwi", model.getValueAt(0, 0));
        // kiwi keeps pear's place; the null name turned zucchini moves to the end
        assertArrayEquals(new Object[] {null, "apple", "fig", "kiwi"}, names());
        sorter.setValueAt("zucchini", 0, 0);
        assertArrayEquals(new Object[] {"apple", "fig", "kiwi", "zucchini"}, names());
    }

    @Test
    public void negativeColumnsPassThroughToTheModel() {
        DefaultTableModel special = new DefaultTableModel(new Object[][] {{"b"}, {"a"}}, new Object[] {"name"}) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getValueAt(int row, int column) {
                return column < 0 ? "special " + column + " of " + row : super.getValueAt(row, column);
            }
        };
        TableSorterImpl s = new TableSorterImpl(new DefaultListSelectionModel(), special, null);
        s.sortByColumn(0);
        assertEquals("special -1 of 1", s.getValueAt(0, -1));
        assertEquals("special -2 of 0", s.getValueAt(1, -2));
        // a row outside the view goes through unchanged (for row-independent columns)
        assertEquals("special -3 of 5", s.getValueAt(5, -3));
    }

    @Test
    public void selectionFollowsItsModelRowsAcrossSortsAndInserts() {
        sorter.sortByColumn(0);
        // select "fig" (model row 3), shown at view row 2
        selection.setSelectionInterval(2, 2);
        sorter.sortByColumn(0, false);
        assertEquals(1, selection.getMinSelectionIndex());
        assertEquals(1, selection.getMaxSelectionIndex());
        assertSame("fig", sorter.getValueAt(1, 0));

        model.insertRow(0, new Object[] {"zebra", 0});
        assertEquals(5, sorter.getRowCount());
        assertEquals("zebra", sorter.getValueAt(0, 0));
        int selected = selection.getMinSelectionIndex();
        assertEquals(selected, selection.getMaxSelectionIndex());
        assertEquals("fig", sorter.getValueAt(selected, 0));

        model.removeRow(0);
        selected = selection.getMinSelectionIndex();
        assertEquals("fig", sorter.getValueAt(selected, 0));
    }
}
