/*
 * Supplies a CollectionBuilder seeded with a new empty ArrayList; make() is the public way to get
 * one because the constructor is protected.
 */
package com.oracle.javafx.authoring.util;

import java.util.ArrayList;
import java.util.List;

public class ListBuilder<E> extends CollectionBuilder<List<E>, E> {

    protected ListBuilder() {
        super(new ArrayList<E>());
    }

    public static <E> ListBuilder<E> make() {
        return new ListBuilder<>();
    }
}
