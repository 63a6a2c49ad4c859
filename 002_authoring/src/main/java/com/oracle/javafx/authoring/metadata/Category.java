/*
 * Contract for a property category whose title can be shown or hidden.
 */
package com.oracle.javafx.authoring.metadata;

public interface Category {
    boolean hasTitle();
    void setHasTitle(boolean hasTitle);
}
