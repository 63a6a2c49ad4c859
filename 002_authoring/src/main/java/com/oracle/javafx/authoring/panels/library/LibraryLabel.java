/*
 * Wraps one library item in a Label showing its display name and icon, and builds that item's
 * Transferable on request for drag and insert code.
 */
package com.oracle.javafx.authoring.panels.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.library.LibraryItem;

import javafx.scene.control.Label;

/**
 * Label for library item, supports transferable.
 */
public class LibraryLabel extends Label {

    private final Frame frame;
    private final LibraryItem item;

    public LibraryLabel(Frame frame, LibraryItem item) {
        super(item.getDisplayName(), item.getIcon());
        // The id reuses the display name, so items sharing a name share an id.
        setId(item.getDisplayName());
        this.frame = frame;
        this.item = item;
    }

    public Transferable createTransferable() {
        // The project is read from the frame on every call, not captured at construction.
        return item.createTransferable(frame.getProject());
    }

    public LibraryItem getLibraryItem() {
        return item;
    }
}
