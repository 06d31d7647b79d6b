package com.melsato.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtilsImpl {

    public ListUtilsImpl() {
    }

    /**
     * Folds consecutive repeats of a subsequence. Going from the start, at each position the unit
     * whose back-to-back copies cover the most elements is taken (the shortest unit on a tie), and
     * the position moves past all its copies; an element that starts no repeat becomes a unit of
     * its own with count 0. Elements are compared with equals. Writing each unit count + 1 times
     * in the returned order gives back the list. For example [a, b, a, b, a, b, c] gives
     * ([a, b], 2), ([c], 0).
     */
    public <T> List<TandemRepeat<T>> collectTandemRepeats(List<T> list) {
        // The list is copied into an ArrayList for fast indexed access, whatever list type is
        // passed.
        final List<T> items = new ArrayList<T>(list);
        final int n = items.size();
        final List<TandemRepeat<T>> result = new ArrayList<TandemRepeat<T>>();
        int position = 0;
        while (position < n) {
            int bestLength = 1;
            int bestRepeats = 0;
            // The default is a single element with count 0 and cover 1, so position always
            // advances and the loop ends.
            int bestCover = 1;
            // A unit length is tried only while two copies of it still fit before n.
            for (int length = 1; position + 2 * length <= n; length++) {
                int repeats = countRepeats(items, position, length);
                int cover = (repeats + 1) * length;
                // The comparison is strict, so on a tie the shorter unit wins. For example, in [a,
                // a, a, a] both length 1 and length 2 cover 4, and [a] is kept with count 3.
                if (repeats > 0 && cover > bestCover) {
                    bestLength = length;
                    bestRepeats = repeats;
                    bestCover = cover;
                }
            }
            // The unit is copied so it does not stay a view on items.
            List<T> unit = new ArrayList<T>(items.subList(position, position + bestLength));
            result.add(new Repeat<T>(unit, bestRepeats));
            position += bestCover;
        }
        return result;
    }

    /**
     * How many copies of items[start, start + length) follow it directly.
     */
    private static <T> int countRepeats(List<T> items, int start, int length) {
        int repeats = 0;
        int next = start + length;
        while (next + length <= items.size() && sameRun(items, start, next, length)) {
            repeats++;
            next += length;
        }
        return repeats;
    }

    private static <T> boolean sameRun(List<T> items, int a, int b, int length) {
        for (int k = 0; k < length; k++) {
            T x = items.get(a + k);
            T y = items.get(b + k);
            // This equality handles null: null matches only null.
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    private static final class Repeat<T> implements TandemRepeat<T> {
        private final List<T> sequence;
        private final int repetitionCount;

        private Repeat(List<T> sequence, int repetitionCount) {
            this.sequence = Collections.unmodifiableList(sequence);
            this.repetitionCount = repetitionCount;
        }

        @Override
        public List<T> getSequence() {
            return sequence;
        }

        @Override
        public int getRepetitionCount() {
            return repetitionCount;
        }
    }
}
