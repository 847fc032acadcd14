/*
 * Concatenates the added iterables lazily: the iterator asks each iterable for its own iterator
 * only when the previous one is used up, and never copies elements.
 */
package com.zenlanex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the added iterables one after another, in the order they were added.
 */
public class MultiIterable<T> implements Iterable<T> {

    private final List<Iterable<? extends T>> _iterables = new ArrayList<>();

    public void add(Iterable<? extends T> iterable) {
        _iterables.add(iterable);
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<Iterable<? extends T>> outer = _iterables.iterator();
        return new Iterator<T>() {
            // Starts empty so the first hasNext call pulls in the first iterable.
            private Iterator<? extends T> _current = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                // A loop, not an if, so empty iterables in the middle are skipped; with a single
                // check an empty one would end iteration early.
                while (!_current.hasNext() && outer.hasNext()) {
                    _current = outer.next().iterator();
                }
                return _current.hasNext();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return _current.next();
            }
        };
    }
}
