package com.oracle.javafx.authoring.controls;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Builds a sub section composed of a title and a list of
 * <code>LabelValuePair</code> or <code>LabelValueNode</code>.
 */
public class LabelValueSubSection extends BunElement implements LabelValueContainer {

    /**
     * Elements of this sub-section in display order; the pane reads it when the section is
     * rebuilt.
     */
    private ObservableList<BunElement> bunElements = FXCollections.observableArrayList();
    private WidthType type = WidthType.STANDARD;
    // Whether the sub-section has a title or not (title = name of the sub-section)
    private boolean hasTitle = false;

    /**
     * The name doubles as the title, but the title is shown only after setHasTitle(true).
     */
    public LabelValueSubSection(String name) {
        super(name);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    public boolean hasTitle() {
        return hasTitle;
    }

    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    /**
     * Like add(int, ...), this add sets the parent of the element to this sub-section.
     */
    @Override
    public void add(BunElement bunElement) {
        bunElement.setParent(this);
        bunElements.add(bunElement);
    }

    /**
     * Clears the parent even if the element was not in the list.
     */
    @Override
    public void remove(BunElement bunElement) {
        bunElements.remove(bunElement);
        bunElement.setParent(null);
    }

    @Override
    public void add(int index, BunElement bunElement) {
        bunElement.setParent(this);
        bunElements.add(index, bunElement);
    }

    @Override
    public void clear() {
        bunElements.clear();
    }

    @Override
    public int indexOf(BunElement bunElement) {
        return bunElements.indexOf(bunElement);
    }

    @Override
    public ObservableList<BunElement> getBunElements() {
        return bunElements;
    }

    public WidthType getType() {
        return type;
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
}
