package com.oracle.javafx.authoring.stage.guides;

/**
 * Identifies which edge, inset, center or baseline of a rectangle a guide
 * line belongs to.
 */
public enum RectangleSide {
    /**
     * The order of constants carries no meaning in the code shown.
     */
    LEFT, TOP, BOTTOM, RIGHT,
    LEFT_INSET, TOP_INSET, BOTTOM_INSET, RIGHT_INSET,
    CENTER_X, CENTER_Y, BASELINE,
    WIDTH, HEIGHT;
}
