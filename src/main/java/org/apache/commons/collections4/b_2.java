/*
 * Static collection helpers built on element multiplicities, counted by getCardinalityMap.
 * CardinalityHelper counts both inputs once, at construction. SetOperationCardinalityHelper also
 * collects the distinct elements of both inputs and fills an output list, which intersection uses
 * by appending each distinct element min(countA, countB) times. isSubCollection compares the same
 * counts element by element. size counts the items in maps, collections, arrays, iterators and
 * enumerations.
 */
package org.apache.commons.collections4;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.collection.UnmodifiableCollection;

public final class b_2 {

    static {
        UnmodifiableCollection.unmodifiableCollection(new ArrayList());
    }

    /**
     * Counts are taken once in the constructor, so later changes to the source iterables are not
     * reflected.
     */
    static class CardinalityHelper<O> {

        private Map<O, Integer> cardinalityA;

        private Map<O, Integer> cardinalityB;

        public CardinalityHelper(final Iterable<? extends O> first,
                 final Iterable<? extends O> second) {

            cardinalityA = b_2.getCardinalityMap(first);
            cardinalityB = b_2.getCardinalityMap(second);
        }

        public final int freqA(Object o) {
            return getFreq(o, cardinalityA);
        }

        public final int freqB(final Object o) {
            return getFreq(o, cardinalityB);
        }

        /**
         * An element missing from the map has frequency 0 rather than null.
         */
        private static int getFreq(final Object o, final Map<?, Integer> map) {

            if (map.get(o) == null) {
                return 0;
            }

            return map.get(o);
        }
    }

    static final class SetOperationCardinalityHelper<O> extends CardinalityHelper<O>
            implements Iterable<O> {

        /**
         * Holds the distinct elements of both inputs by equals and hashCode. Result order follows
         * HashSet iteration, not input order.
         */
        private final Set<O> elements = new HashSet<O>();

        private final List<O> newList;

        public SetOperationCardinalityHelper(final Iterable<? extends O> first,
                 final Iterable<? extends O> second) {

            super(first, second);
            b_2.addAll(elements, first);
            b_2.addAll(elements, second);
            // Capacity is only a hint; the list grows past the distinct count whenever a count
            // exceeds 1.
            newList = new ArrayList<O>(elements.size());
        }

        public final Iterator<O> iterator() {
            return elements.iterator();
        }

        /**
         * Appends o count times; a count of 0 or less appends nothing.
         */
        public final void setCardinality(final O o, final int count) {

            for (int i = 0; i < count; i++) {
                newList.add(o);
            }
        }

        public final Collection<O> list() {
            return newList;
        }
    }

    /**
     * Example: first [a, a, b] and second [a, c] give counts a 2/1, b 1/0 and c 0/1. So a is
     * appended once and the result is [a].
     */
    public static <O> Collection<O> intersection(final Iterable<? extends O> first,
                                      final Iterable<? extends O> second) {

        SetOperationCardinalityHelper<O> result = new SetOperationCardinalityHelper<O>(first, second);

        for (final O o : result) {
            result.setCardinality(o, Math.min(result.freqA(o), result.freqB(o)));
        }

        return result.list();
    }

    /**
     * Example: [x, y, x] gives {x=2, y=1}, and an empty iterable gives an empty map. A null
     * element is counted under the null key, which HashMap allows.
     */
    public static <O> Map<O, Integer> getCardinalityMap(final Iterable<? extends O> iterable) {
        final Map<O, Integer> map = new HashMap<O, Integer>();

        for (final O obj : iterable) {
            final Integer count = map.get(obj);

            if (count == null) {
                map.put(obj, 1);
            } else {
                map.put(obj, count + 1);
            }
        }

        return map;
    }

    /**
     * True when each element occurs in b at least as often as in a. For a = [x, x] and b = [x, y],
     * x counts 2 against 1, so the result is false. An empty a returns true.
     */
    public static boolean isSubCollection(final Collection<?> a,
                            final Collection<?> b) {

        CardinalityHelper<?> result = new CardinalityHelper<Object>(a, b);

        for (final Object obj : a) {

            if (result.freqA(obj) > result.freqB(obj)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A Collection goes through a single addAll call, while other iterables are added one at a
     * time. The result is true if any add changed the target.
     */
    public static <C> boolean addAll(final Collection<C> collection,
                                final Iterable<? extends C> iterable) {

        if (iterable instanceof Collection<?>) {
            return collection.addAll((Collection<? extends C>) iterable);
        } else {
            final Iterator<? extends C> iter = iterable.iterator();
            boolean changed = false;

            while (iter.hasNext()) {
                changed |= collection.add(iter.next());
            }

            return changed;
        }
    }

    /**
     * Returns 0 for null. Iterators and enumerations are used up by counting, so they cannot be
     * iterated again afterwards. Primitive arrays fall through to Array.getLength, and any other
     * type raises IllegalArgumentException naming its class.
     */
    public static int size(final Object obj) {

        int total = 0;

        if (obj == null) {
            return total;
        }

        if (obj instanceof Map<?, ?>) {
            total = ((Map<?, ?>) obj).size();
        } else if (obj instanceof Collection<?>) {
            total = ((Collection<?>) obj).size();
        } else if (obj instanceof Object[]) {
            total = ((Object[]) obj).length;
        } else if (obj instanceof Iterator<?>) {
            final Iterator<?> it = (Iterator<?>) obj;
            while (it.hasNext()) {
                ++total;
                it.next();
            }
        } else if (obj instanceof Enumeration<?>) {
            final Enumeration<?> it = (Enumeration<?>) obj;
            while (it.hasMoreElements()) {
                ++total;
                it.nextElement();
            }
        } else {
            try {
                total = Array.getLength(obj);
            } catch (final IllegalArgumentException ex) {
                throw new IllegalArgumentException(
                        new StringBuilder("Unsupported object type: ").append(obj.getClass().getName()).toString());
            }
        }

        return total;
    }
}
