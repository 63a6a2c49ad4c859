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

    /**
     * Index k stands for k * 45 degrees counterclockwise from east. getRotateCursor depends on
     * this order.
     */
    private static final Cursor[] ROTATE_CURSORS = {
        Cursor.E_RESIZE, Cursor.NE_RESIZE, Cursor.N_RESIZE, Cursor.NW_RESIZE,
        Cursor.W_RESIZE, Cursor.SW_RESIZE, Cursor.S_RESIZE, Cursor.SE_RESIZE
    };

    /**
     * Shown over a corner while it can be turned (stage/Rotate). The standard set has no rotation
     * cursor, so this is the resize arrow nearest to the angle in degrees (0 east, 90 north).
     */
    public static Cursor getRotateCursor(int angle) {
        // The angle is rounded to the nearest multiple of 45 and floorMod wraps it into 0..7. For
        // example, 100 gives 2 (N_RESIZE), -45 gives 7 (SE_RESIZE) and 350 gives 8, which wraps to
        // 0 (E_RESIZE).
        int index = Math.floorMod(Math.round(angle / 45f), ROTATE_CURSORS.length);
        return ROTATE_CURSORS[index];
    }
}
