package com.oracle.javafx.authoring;

/**
 * The kinds of asset file the tool knows, as told by the file extension.
 */
public enum AssetTypes {
    CSS, FXML, AUDIO, VIDEO, IMAGE
}
