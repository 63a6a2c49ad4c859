package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.Selection;

import java.io.File;
import java.io.IOException;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

public class MediaElementFactory {
    /**
     * Holds only static helpers. The constructor asserts false, so creating an instance fails when
     * assertions are enabled.
     */
    private MediaElementFactory() {
        assert(false);
    }

    public static final boolean DEFAULT_IMAGE_PICK_ON_BOUNDS = true;

    private static ImageView createImageView(String url, boolean synchronous) {
        ImageView imageView = new ImageView();
        
        // A width and height of 0.0 keep the image's own size. The two true flags keep the aspect
        // ratio and ask for smooth scaling.
        Image image = synchronous
                ? new Image(url, 0.0, 0.0, true, true)
                : new Image(url, 0.0, 0.0, true, true, false);
        imageView.setImage(image);
        imageView.setPickOnBounds(DEFAULT_IMAGE_PICK_ON_BOUNDS);
        return imageView;
    }

    private static MediaView createMediaView(String url) {
        MediaPlayer mediaplayer = new MediaPlayer(new Media(url));
        MediaView mediaview = new MediaView(mediaplayer);
        // Media loops forever until the player is stopped.
        mediaplayer.setCycleCount(MediaPlayer.INDEFINITE);
        mediaview.setMediaPlayer(mediaplayer);
        return mediaview;
    }

    /**
     * Returns null for any type other than image, audio or video, including a null type.
     * createElement then returns null.
     */
    private static String getIdFor(final AssetTypes type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case IMAGE:
                return "Image";
            case AUDIO:
                return "Audio";
            case VIDEO:
                return "Video";
            default:
                return null;
        }

    }


    public static Element createElement(Project project, File file, boolean synchronous) throws IOException {
        final AssetTypes type = FileExtensions.getAssetType(file);
        String elementId = getIdFor(type);
        if (elementId == null) {
            return null;
        }
        File assetFile = file;
        String absURI = assetFile.toURI().toString();
        String fileId = assetFile.getName();
        int index = fileId.lastIndexOf(".");
        // index > 0 keeps the type label for names starting with a dot, such as ".png". For
        // example, "photo.jpg" becomes "photo".
        if (index > 0) {
            elementId = fileId.substring(0, index);
        }
        if (type == AssetTypes.AUDIO) {
            elementId = fileId + "\u266b";
        }
        Node content = null;
        if (type == AssetTypes.IMAGE) {
            content = createImageView(absURI, synchronous);
        }
        else if (type == AssetTypes.AUDIO || type == AssetTypes.VIDEO) {
            content = createMediaView(absURI);
        }
        Element element = Element.create(content).withId(elementId);
        // Audio elements are locked in the selection at creation. The null check covers
        // Element.create returning nothing.
        if (type == AssetTypes.AUDIO && element != null) {
            Selection.setLocked(element, true);
        }
        return element;

    }
}
