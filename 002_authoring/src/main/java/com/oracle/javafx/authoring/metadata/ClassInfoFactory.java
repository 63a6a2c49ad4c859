/*
 * Looks up metadata by class: a Class argument is looked up as itself, and any other object by its
 * runtime class, so a null object fails with NullPointerException.
 */
package com.oracle.javafx.authoring.metadata;

public abstract class ClassInfoFactory extends InfoFactory {
    @Override
    public Info find(Object object) {
        Info info;
        if (object instanceof Class) {
            info = find((Class)object);
        } else {
            info = find(object.getClass());
        }
        return info;
    }

    // directly finding by class
    public abstract Info find(Class<?> clazz);
}
