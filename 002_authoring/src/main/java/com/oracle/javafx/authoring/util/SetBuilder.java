/*
 * Gives CollectionBuilder a new HashSet, so each builder gathers its elements into its own set.
 */
package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.KeepUnused;

import java.util.HashSet;
import java.util.Set;

public class SetBuilder<E> extends CollectionBuilder<Set<E>, E> {

    public SetBuilder() {
        super(new HashSet<E>());
    }

    @KeepUnused
    public static <E> SetBuilder<E> make() {
        return new SetBuilder<E>();
    }
}
