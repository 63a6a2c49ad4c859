/*
 * StandardCategory is a fixed set of category constants, each holding a display name and a title
 * flag that can be changed at run time.
 */
package com.oracle.javafx.authoring.metadata;

public enum StandardCategory implements Category {
    ID("ID"),
    PROPERTIES("Properties"),
    LAYOUT("Layout"),
    EVENT("Event"),
    SEARCH("Search");

    private String name = null;
    /**
     * Each constant is a single shared instance, so setHasTitle changes the flag for every user of
     * that category.
     */
    private boolean hasTitle = true;

    StandardCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean hasTitle() {
        return hasTitle;
    }

    @Override
    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    /**
     * Matching is exact and case-sensitive against the display name, so "layout" fails and throws.
     */
    public static StandardCategory forName(String n) {
        for (StandardCategory cat : values()) {
            if (cat.name.equals(n)) {
                return cat;
            }
        }
        throw new IllegalArgumentException("No such category: " + n);
    }
}
