/*
 * Abstract set of ints whose subclasses supply only contains and a primitive intIterator. Every
 * other view is built from a fresh intIterator call: iterator boxes values for for-each use, toSet
 * copies them into a HashSet, and toStream wraps them in a sequential stream. isEmpty looks only
 * for a first element.
 */
package com.cymevia.sdk.consent.iabtcf.utils;

import android.annotation.SuppressLint;

import com.iabtcf.utils.IntIterator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

@SuppressLint("NewApi")
public abstract class IntIterable implements Iterable<Integer> {
    public abstract boolean contains(int value);

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            final IntIterator internal = intIterator();

            @Override
            public boolean hasNext() {
                return internal.hasNext();
            }

            @Override
            public Integer next() {
                return internal.next();
            }
        };
    }

    public Set<Integer> toSet() {
        Set<Integer> ts = new HashSet<>();
        IntIterator bit = intIterator();
        while (bit.hasNext()) {
            ts.add(bit.next());
        }
        return ts;
    }

    public IntStream toStream() {
        return StreamSupport.intStream(Spliterators.spliteratorUnknownSize(intIterator(), Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED), false);
    }

    public abstract IntIterator intIterator();

    public boolean isEmpty() {
        return !intIterator().hasNext();
    }

    /**
     * An empty argument list gives true here and false in containsAny, as allMatch and anyMatch do
     * on an empty stream.
     */
    public boolean containsAll(int... source) {
        return Arrays.stream(source).allMatch(this::contains);
    }

    public boolean containsAny(int... source) {
        return Arrays.stream(source).anyMatch(this::contains);
    }
}
