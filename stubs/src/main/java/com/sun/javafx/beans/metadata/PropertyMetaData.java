// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.PropertyMetaData, gone from JavaFX 21: one property of a
// JavaFX class as BeanMetaData finds it, with its generic type and whether it can be set.
package com.sun.javafx.beans.metadata;

import java.lang.reflect.Type;

public class PropertyMetaData extends MetaData {

    /** WRITABLE has a setter; IMMUTABLE is a list without one (its contents change); READ_ONLY neither. */
    public enum Mutability {
        WRITABLE, READ_ONLY, IMMUTABLE
    }

    private final Type type;
    private final Mutability mutability;

    PropertyMetaData(String name, String category, Type type, Mutability mutability) {
        super(name, category);
        this.type = type;
        this.mutability = mutability;
    }

    PropertyMetaData(PropertyMetaData p) {
        this(p.getName(), p.getCategory(), p.getType(), p.getMutability());
    }

    public Type getType() {
        return type;
    }

    public Mutability getMutability() {
        return mutability;
    }
}
