package com.oracle.javafx.authoring.cursors;

import javafx.scene.Cursor;

/**
 * The tool's own cursors, taken from the standard set.
 */
public final class Cursors {

    private Cursors() {
    }

    /**
     * Shown while dragging over a place that does not accept the drop.
     */
    public static Cursor getInvalidDndCursor() {
        return Cursor.DISAPPEAR;
    }

    /**
     * Shown over the corner resize handles on Mac.
     */
    public static Cursor getArrowCrossCursor() {
        return Cursor.CROSSHAIR;
    }
}
