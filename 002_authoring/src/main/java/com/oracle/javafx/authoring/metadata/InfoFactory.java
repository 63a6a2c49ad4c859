/*
 * Base for lookups that map an object to its property metadata, an Info.
 */
package com.oracle.javafx.authoring.metadata;

public abstract class InfoFactory {
    public abstract Info find(Object object);
}
