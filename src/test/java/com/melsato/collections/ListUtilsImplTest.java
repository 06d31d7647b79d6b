package com.melsato.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Consecutive repeats of a subsequence fold into one unit with a count of extra repeats.
 */
public class ListUtilsImplTest {

    private static String describe(List<String> list) {
        List<String> parts = new ArrayList<String>();
        for (TandemRepeat<String> repeat : new ListUtilsImpl().collectTandemRepeats(list)) {
            parts.add(repeat.getSequence() + "+" + repeat.getRepetitionCount());
        }
        return String.join(" ", parts);
    }

    private static String describe(String... items) {
        return describe(Arrays.asList(items));
    }

    @Test
    public void repeatsAreFolded() {
        assertEquals("[a]+2", describe("a", "a", "a"));
        assertEquals("[x]+0 [a, b]+2 [c]+0", describe("x", "a", "b", "a", "b", "a", "b", "c"));
        // The unit covering most elements wins over a shorter repeat inside it.
        assertEquals("[a, a, b]+1", describe("a", "a", "b", "a", "a", "b"));
        // On equal cover the shorter unit wins.
        assertEquals("[a]+3", describe("a", "a", "a", "a"));
    }

    @Test
    public void listsWithoutRepeatsStayAsTheyAre() {
        assertEquals("", describe());
        assertEquals("[a]+0 [b]+0 [a]+0", describe("a", "b", "a"));
        assertEquals("[a]+0 [null]+1", describe("a", null, null));
    }
}
