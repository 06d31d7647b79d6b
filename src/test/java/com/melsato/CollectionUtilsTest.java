package com.melsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Selection and mapping keep the input order; find returns the first match or null.
 */
public class CollectionUtilsTest {

    private final CollectionUtils utils = new CollectionUtilsImpl();
    private final List<Integer> numbers = Arrays.asList(5, 2, 8, 3, 10);

    private static final Predicate<Integer> EVEN = new Predicate<Integer>() {
        @Override
        public boolean evaluate(Integer i) {
            return i % 2 == 0;
        }
    };

    @Test
    public void selection() {
        assertEquals(Arrays.asList(2, 8, 10), new ArrayList<Integer>(utils.select(numbers, EVEN)));
        List<Number> out = new ArrayList<Number>();
        out.add(0.5);
        utils.select(numbers, EVEN, out);
        assertEquals(Arrays.<Number>asList(0.5, 2, 8, 10), out);

        assertEquals(Integer.valueOf(2), utils.find(numbers, EVEN));
        assertNull(utils.find(Arrays.asList(1, 3), EVEN));
        assertTrue(utils.exists(numbers, EVEN));
        assertFalse(utils.doAllSatisfy(numbers, EVEN));
        assertTrue(utils.doAllSatisfy(Collections.<Integer>emptyList(), EVEN));
    }

    @Test
    public void mapping() {
        Transformer<Integer, String> toText = new Transformer<Integer, String>() {
            @Override
            public String transform(Integer i) {
                return "n" + i;
            }
        };
        assertEquals(Arrays.asList("n5", "n2", "n8", "n3", "n10"), new ArrayList<String>(utils.collect(numbers, toText)));

        Collection<Object> out = new ArrayList<Object>();
        utils.collect(Arrays.asList(1, 2), toText, out);
        assertEquals(Arrays.<Object>asList("n1", "n2"), out);

        Transformer<Integer, List<Integer>> repeat = new Transformer<Integer, List<Integer>>() {
            @Override
            public List<Integer> transform(Integer i) {
                return Collections.nCopies(i, i);
            }
        };
        assertEquals(Arrays.asList(1, 2, 2, 3, 3, 3), new ArrayList<Integer>(utils.collectAll(Arrays.asList(1, 0, 2, 3), repeat)));

        final StringBuilder seen = new StringBuilder();
        utils.forAllDo(numbers, new Closure<Object>() {
            @Override
            public void execute(Object o) {
                seen.append(o).append(' ');
            }
        });
        assertEquals("5 2 8 3 10 ", seen.toString());
    }
}
