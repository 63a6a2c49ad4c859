package com.oracle.javafx.authoring;

/**
 * Enum to describe locations of Views in the AuthoringTool UI.
 */
public enum ViewLocation {

    /**
     * Four edges a view can be docked to, with no center and no ordering implied by the constants.
     */
    TOP, LEFT, RIGHT, BOTTOM
}
