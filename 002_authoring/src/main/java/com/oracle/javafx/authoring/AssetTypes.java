package com.oracle.javafx.authoring;

/**
 * The kinds of asset file the tool knows, as told by the file extension.
 */
public enum AssetTypes {
    /**
     * The constants hold no extension lists; each one is only a name.
     */
    CSS, FXML, AUDIO, VIDEO, IMAGE,
    /** JavaFX 1.x graphics files and library controls, as the old layers panel drops them. */
    FXZ, CONTROL
}
