/*
 * Fills a caller-supplied collection through chained calls and hands back either that same
 * instance or an unmodifiable view of it. Additions that leave the collection unchanged throw
 * IllegalArgumentException, with a duplicate message when the target is a Set.
 */
package com.oracle.javafx.authoring.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class CollectionBuilder<C extends Collection<E>, E>
{
    private final C collection;

    protected CollectionBuilder(C c)
    {
        collection = c;
    }

    public static <C extends Collection<E>, E> CollectionBuilder<C, E> make(C collection)
    {
        return new CollectionBuilder<C, E>(collection);
    }

    public CollectionBuilder<C, E> add(E e)
    {
        boolean added = collection.add(e);
        if (!added)
        {
            if (collection instanceof Set)
            {
                throw new IllegalArgumentException("Element already present: " + e);
            }
            else
            {
                throw new IllegalArgumentException("Unable to add element: " + e);
            }
        }
        return this;
    }

    /**
     * Collection.addAll reports false only when nothing changed, so an empty argument, or one
     * whose elements are all already in a set, throws, while a partly overlapping one passes.
     */
    public CollectionBuilder<C, E> addAll(Collection<? extends E> coll)
    {
        boolean added = collection.addAll(coll);
        if (!added)
        {
            if (collection instanceof Set)
            {
                throw new IllegalArgumentException("Element already present: " + coll);
            }
            else
            {
                throw new IllegalArgumentException("Unable to add element: " + coll);
            }
        }
        return this;
    }

    /**
     * Unlike add, a missing element is silently ignored.
     */
    public CollectionBuilder<C, E> remove(E e)
    {
        collection.remove(e);
        return this;
    }

    public C build()
    {
        return collection;
    }

    /**
     * SortedSet is tested before Set because every SortedSet is also a Set and only the sorted
     * wrapper still fits the cast to C; the view follows later changes to the wrapped collection,
     * and anything that is neither a set nor a list throws.
     */
    public C buildUnmodifiable()
    {
        if (collection instanceof SortedSet)
        {
            @SuppressWarnings("unchecked")
            C result = (C) Collections.unmodifiableSortedSet((SortedSet<?>)collection);
            return result;
        }
        else if (collection instanceof Set)
        {
            @SuppressWarnings("unchecked")
            C result = (C) Collections.unmodifiableSet((Set<?>)collection);
            return result;
        }
        else if (collection instanceof List)
        {
            @SuppressWarnings("unchecked")
            C result = (C) Collections.unmodifiableList((List<?>)collection);
            return result;
        }
        throw new UnsupportedOperationException("Can't make unmodifiable version of " + collection.getClass().getName());
    }
}
