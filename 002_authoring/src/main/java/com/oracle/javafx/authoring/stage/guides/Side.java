/*
 * Names a rectangle's edges, center axes, baseline and dimensions.
 */
package com.oracle.javafx.authoring.stage.guides;

public enum Side {

    LEFT,
    TOP,
    BOTTOM,
    RIGHT,
    CENTER_X,
    CENTER_Y,
    BASELINE,
    WIDTH,
    HEIGHT
}
