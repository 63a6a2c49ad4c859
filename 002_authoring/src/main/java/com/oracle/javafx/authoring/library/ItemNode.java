package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.NodeModel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

/**
 * Item node for shared library.
 */
class ItemNode extends NodeModel {
	

    /**
     * Get the library item.
     *
     * @return The library item.
     */
    public LibraryItem getItem() {
        return item;
    }

    /**
     * Set the library item.
     *
     * @param item The library item.
     */
    public void setItem(LibraryItem item) {
        this.item = item;
        // The item is also stored as the node's data, so the two stay in step only when this
        // setter is used.
        setData(getItem());
    }

    /**
     * Get the frame.
     *
     * @return The frame.
     */
    public Frame getFrame() {
        return frame;
    }

    /**
     * Set the frame.
     *
     * @param frame The frame.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    @Override
    public String text() {
        return getItem().getDisplayName();
    }

    @Override
    public String hint() {
        return getItem().getHint();
    }

    @Override
    public boolean hasChildren() {
        // Items are always leaves in the library tree.
        return false;
    }

    @Override
    public ObservableList<NodeModel> getChildren() {
        // Returns a new empty list on every call; anything added to it is not kept.
        return FXCollections.observableArrayList();
    }

    @Override
    public Image icon() {
        return LibraryCategory.icon(getItem());
    }

    @Override
    public NodeModel.Transferable createTransferable() {
        // The frame must be set before a drag starts, because it is passed to the item here.
        return getItem().createTransferable(getFrame());
    }
    private LibraryItem item;

    private Frame frame;

}
