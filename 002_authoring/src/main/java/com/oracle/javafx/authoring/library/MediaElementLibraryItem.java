package com.oracle.javafx.authoring.library;

import javafx.scene.Node;

/**
 * This library item represents a media element in the project such as audio,
 * video, font, and image
 *
 */
public class MediaElementLibraryItem {

    public static Node getAudioImage() {
        // This method always throws, so no caller can get an audio image from it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
