/*
 * Iterable view that walks a list from last element to first without copying, backed by a
 * ListIterator started at the end; remove goes through to the list.
 */
package com.selrito.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ReverseIterable<T> implements Iterable<T> {

    private final List<T> items;

    public ReverseIterable(List<T> items) {
        this.items = items;
    }

    public Iterator<T> iterator() {
        final ListIterator<T> i = items.listIterator(items.size());

        return new Iterator<T>() {
            public boolean hasNext() { return i.hasPrevious(); }
            public T next() { return i.previous(); }
            public void remove() { i.remove(); }
        };
    }

    public static <T> ReverseIterable<T> reversed(List<T> items) {
        return new ReverseIterable<T>(items);
    }
}
