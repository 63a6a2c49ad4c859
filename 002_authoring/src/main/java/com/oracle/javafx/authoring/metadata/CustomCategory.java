/*
 * Named category for sections beyond the standard ones; two instances are equal when their names
 * match, and the title flag defaults to true.
 */
package com.oracle.javafx.authoring.metadata;

public class CustomCategory implements Category {

    private String name = null;

    @Override
    public boolean hasTitle() {
        return hasTitle;
    }

    @Override
    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    private boolean hasTitle = true;

    /**
     * With assertions enabled, a name that StandardCategory.forName accepts fails the assert; for
     * other names the expected IllegalArgumentException is swallowed.
     */
    public CustomCategory(String name) {
        this.name = name;
        try {
            StandardCategory.forName(name);
            assert false;
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object x) {
        return (x instanceof CustomCategory
                && ((x.toString().equals(this.toString()))));

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
