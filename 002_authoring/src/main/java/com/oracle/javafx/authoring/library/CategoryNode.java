package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.NodeModel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

/**
 * Category node for the shared library tree: shows a library category and has one item node per
 * item of the category as its children.
 */
class CategoryNode extends NodeModel {

    /**
     * Null until setCategory is called. text, hint, hasChildren, getChildren and icon all
     * dereference it.
     */
    private LibraryCategory category;

    private Frame frame;

    /**
     * Get the library category.
     *
     * @return The library category.
     */
    public LibraryCategory getCategory() {
        return category;
    }

    /**
     * Set the library category. The category is also stored as the node's data.
     *
     * @param category The library category.
     */
    public void setCategory(LibraryCategory category) {
        this.category = category;
        setData(category);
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
     * Set the frame; it is handed on to the item nodes, which need it to create transferables.
     *
     * @param frame The frame.
     */
    public void setFrame(Frame frame) {
        // Read each time getChildren runs, so a new frame reaches only item nodes built after this
        // call.
        this.frame = frame;
    }

    @Override
    public String text() {
        return getCategory().getDisplayName();
    }

    @Override
    public String hint() {
        return getCategory().getHint();
    }

    @Override
    public boolean hasChildren() {
        // True exactly when getChildren would return at least one node.
        return !getCategory().getItems().isEmpty();
    }

    /**
     * Builds one item node per item of the category, in the category's order, on each call, so
     * items added to the category later show up the next time the children are asked for.
     */
    @Override
    public ObservableList<NodeModel> getChildren() {
        // A fresh list of fresh nodes on every call. Changes made to a returned list are not kept,
        // and the nodes differ by identity from call to call.
        ObservableList<NodeModel> children = FXCollections.observableArrayList();
        for (LibraryItem item : getCategory().getItems()) {
            ItemNode node = new ItemNode();
            node.setItem(item);
            node.setFrame(getFrame());
            children.add(node);
        }
        return children;
    }

    @Override
    public Image icon() {
        return LibraryCategory.icon(getCategory());
    }
}
