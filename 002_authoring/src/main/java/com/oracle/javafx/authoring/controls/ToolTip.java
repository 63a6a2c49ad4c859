/*
 * Static-only tooltip helper: the private constructor asserts false to block instances, and both
 * methods have empty bodies.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.Node;

public class ToolTip {

    private ToolTip() {
        assert false;
    }

    public static void showToolTip(String tooltipString, Node editorRef, double x, double y, boolean visible) {
    }

    public static void hideToolTip(Node editorNode) {
    }
}
