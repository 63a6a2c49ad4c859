// Stand-in for the JavaFX 2.0-beta com.sun.javafx.tk.swing.FrameStage, gone from JavaFX 21: the peer of a JavaFX
// stage that the old Swing toolkit drew inside a Swing JFrame (held in its "frame" field). JavaFX 21 draws every
// stage in its own native window, so no stage peer is ever a FrameStage; callers that look for the JFrame behind a
// stage (controls/FileChooser) find none and show their Swing dialogs without a parent frame.
package com.sun.javafx.tk.swing;

public abstract class FrameStage {

    private FrameStage() {
    }
}
