package com.melsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Names with numbers sort by the value of the numbers; only equal names compare as equal.
 */
public class NumericalStringComparatorTest {

    private final NumericalStringComparator comparator = new NumericalStringComparator();

    private List<String> sorted(String... names) {
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        list.sort(comparator);
        return list;
    }

    @Test
    public void numbersCompareByValue() {
        assertEquals(Arrays.asList("Group 1", "Group 2", "Group 10", "Group 100"),
                sorted("Group 10", "Group 2", "Group 100", "Group 1"));
        assertEquals(Arrays.asList("s2r9", "s2r10", "s10r1"), sorted("s10r1", "s2r10", "s2r9"));
        assertEquals(Arrays.asList("a", "a1", "b"), sorted("b", "a1", "a"));
    }

    @Test
    public void textIgnoresCaseButOnlyEqualNamesAreEqual() {
        assertEquals(Arrays.asList("apple", "Banana", "cherry"), sorted("cherry", "Banana", "apple"));
        assertTrue(comparator.compare("A", "a") != 0);
        assertTrue(comparator.compare("x01", "x1") != 0);
        assertEquals(0, comparator.compare("Sample 7", "Sample 7"));
        // A TreeMap keyed with the comparator keeps names that differ only in case or zeros.
        TreeMap<String, Integer> map = new TreeMap<String, Integer>(comparator);
        for (String name : new String[] {"x1", "x01", "X1", "x1"}) {
            map.put(name, name.length());
        }
        assertEquals(3, map.size());
    }

    @Test
    public void nullSortsFirst() {
        assertEquals(0, comparator.compare(null, null));
        assertTrue(comparator.compare(null, "a") < 0);
        assertTrue(comparator.compare("a", null) > 0);
    }
}
