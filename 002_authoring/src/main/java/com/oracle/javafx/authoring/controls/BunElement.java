/*
 * Base for items held in a LabelValueContainer: a fixed name plus a parent link that LabelValueBun
 * sets on add and clears on remove.
 */
package com.oracle.javafx.authoring.controls;

public abstract class BunElement {
    private LabelValueContainer parent;
    private final String name;

    protected BunElement(String name) {
        this.name = name;
    }

    public void setParent(LabelValueContainer parent) {
        this.parent = parent;
    }

    public LabelValueContainer getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }
}
