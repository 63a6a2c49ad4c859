/*
 * Keeps an ordered, observable list of BunElements under an optional title, with a width type and
 * an expanded flag that start as STANDARD and true. Adding an element sets its parent to this bun
 * before inserting it, and removing one clears that link, so elements can reach their container
 * through getParent.
 */
package com.oracle.javafx.authoring.controls;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public class LabelValueBun implements LabelValueContainer {
    private WidthType type = WidthType.STANDARD;
    private ObservableList<BunElement> bunElements = FXCollections.observableArrayList();
    private VBox vbox;
    private String bunTitle;
    private boolean bunExpanded;

    public LabelValueBun() {
        this(null);
    }

    public LabelValueBun(String title) {
        bunExpanded = true;
        vbox = new VBox();
        // The title also becomes the VBox id; with the no-argument constructor both are null and
        // hasTitle returns false.
        vbox.setId(title);
        bunTitle = title;
    }

    @Override
    public String getTitle() {
        return bunTitle;
    }

    public boolean hasTitle() {
        return bunTitle != null;
    }

    @Override
    public void add(BunElement bunElement) {
        // Appends by inserting at the current size, so both add forms set the parent the same way.
        add(bunElements.size(), bunElement);
    }

    @Override
    public void add(int index, BunElement bunElement) {
        bunElement.setParent(this);
        bunElements.add(index, bunElement);
    }

    @Override
    public void remove(BunElement bunElement) {
        // Only the first equal element is removed; the parent is set to null whether or not it was
        // in the list.
        bunElements.remove(bunElement);
        bunElement.setParent(null);
    }

    @Override
    public void clear() {
        bunElements.clear();
    }

    @Override
    public int indexOf(BunElement bunElement) {
        return bunElements.indexOf(bunElement);
    }

    /**
     * Scans direct elements only and returns the first subsection whose title equals the argument,
     * or null.
     */
    public LabelValueSubSection getSubSection(String title) {
        for (BunElement i : bunElements) {
            if (i instanceof LabelValueSubSection) {
                LabelValueSubSection sub = (LabelValueSubSection)i;
                if (sub.getTitle().equals(title)) {
                    return sub;
                }
            }
        }
        return null;
    }

    @Override
    public ObservableList<BunElement> getBunElements() {
        return bunElements;
    }

    public WidthType getType() {
        return type;
    }

    public Node getNode() {
        return vbox;
    }

    @Override
    public void setType(WidthType type) {
        this.type = type;
    }

    @Override
    public boolean isStandardWidth() {
        return type == WidthType.STANDARD;
    }

    public boolean isWideWidth() {
        return type == WidthType.WIDE;
    }

    public boolean isExpanded() {
        return bunExpanded;
    }

    public void setExpanded(boolean v) {
        bunExpanded = v;
    }
}
