package com.oracle.javafx.authoring.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that compares its elements by identity, so equal but distinct objects stay apart. Object
 * graph walks use it to remember what they have seen and stop at cycles.
 */
public class IdentitySet<T> extends AbstractSet<T> {

    /**
     * Unmodifiable: callers copy it with make(seen) before adding.
     */
    @SuppressWarnings("rawtypes")
    public static final IdentitySet empty = new IdentitySet<>(Collections.emptySet());

    /**
     * For the shared empty instance this is Collections.emptySet, so add throws
     * UnsupportedOperationException.
     */
    private final Set<T> set;

    private IdentitySet(Set<T> set) {
        this.set = set;
    }

    public static <T> IdentitySet<T> make() {
        // IdentityHashMap compares with == and identity hash codes, ignoring equals and hashCode.
        return new IdentitySet<>(Collections.newSetFromMap(new IdentityHashMap<T, Boolean>()));
    }

    public static <T> IdentitySet<T> make(Collection<? extends T> c) {
        final IdentitySet<T> res = make();
        res.addAll(c);
        return res;
    }

    @SuppressWarnings("unchecked")
    public static <T> IdentitySet<T> empty() {
        // One shared instance serves every T because it never holds an element.
        return empty;
    }

    @Override
    public boolean add(T e) {
        return set.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
