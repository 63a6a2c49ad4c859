/*
 * Supplies a FocusZone whose notification, clearing, deletion and key methods do nothing and whose
 * selection is always empty.
 */
package com.oracle.javafx.authoring.internal;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.KeyEvent;

/**
 * A Dummy implementation of the FocusZone interface that does nothing.
 */
public class DummyFocusZone<T> implements FocusZone {

    public void inFocusZone() {
    }

    public void outFocusZone() {
    }

    public List<T> getSelected() {
        // A fresh list is built on each call, so callers that add to it never change later
        // results.
        return new ArrayList<T>();
    }

    public void clearSelected() {
    }

    public void deleteSelected() {
    }

    public void handleKeyEvent(KeyEvent ke) {
    }
}
