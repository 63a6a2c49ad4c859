package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.Selection;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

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
                : new Image(url, 0.0, 0.0, true, true, true);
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

    /** Placeholder images, by the image they stand in for while it loads. */
    private static final Map<Image, Image> placeholders = new WeakHashMap<Image, Image>();

    /** The image shown in place of image until it has loaded, or null. */
    public static Image getPlaceholder(Image image) {
        return placeholders.get(image);
    }

    public static void setPlaceholder(Image image, Image placeholder) {
        if (placeholder == null) {
            placeholders.remove(image);
        } else {
            placeholders.put(image, placeholder);
        }
    }

    /** The URI of the image or media a node shows, or null when it shows none. */
    public static String getMediaURI(Node node) {
        if (node instanceof ImageView) {
            final Image image = ((ImageView) node).getImage();
            return (image == null) ? null : image.getUrl();
        } else if (node instanceof MediaView) {
            final MediaPlayer player = ((MediaView) node).getMediaPlayer();
            return (player == null || player.getMedia() == null) ? null : player.getMedia().getSource();
        }
        return null;
    }

    /** The URI the node's media was imported from; the media URI itself when it was not imported. */
    public static String getSourceURI(Node node) {
        final Object importedFrom = DesignData.IMPORTED_FROM.get(node);
        return (importedFrom != null) ? importedFrom.toString() : getMediaURI(node);
    }

    /** True when the element shows a copy of a file that was imported into the project. */
    public static boolean isFileCached(Element actor) {
        final String mediaURI = getMediaURI(actor.getNode());
        final String sourceURI = getSourceURI(actor.getNode());
        return mediaURI != null && sourceURI != null && sourceURI.startsWith("file:") && !sourceURI.equals(mediaURI);
    }

    /** True when the element shows an image or media that can be loaded again from its URI. */
    public static boolean canReload(Element actor) {
        return getMediaURI(actor.getNode()) != null;
    }

    /** True when the element is the preview made for a file by getPreviewDataFor. */
    public static boolean isPreview(Element actor) {
        final String uri = getMediaURI(actor.getNode());
        final PreviewData data = (uri == null) ? null : PreviewData.get(uri);
        return data != null && data.getElement() == actor;
    }

    /**
     * Preview data of a file, made (and kept) when there is none or the file changed since; null
     * when the file is no image or media.
     */
    public static PreviewData getPreviewDataFor(Project project, File file) throws IOException {
        FilePreviewData data = FilePreviewData.get(file);
        if (data == null || data.getLastModified() != file.lastModified()) {
            final Element element = createElement(project, file, false);
            if (element == null) {
                return null;
            }
            data = FilePreviewData.make(file, element);
            FilePreviewData.put(file, data);
        }
        return data;
    }

    /**
     * Makes the element show the media at mediaURI, loaded again, and records sourceURI as where
     * it was imported from.
     */
    public static void doResetMediaFile(Project project, Element actor, String mediaURI, String sourceURI) {
        final Node node = actor.getNode();
        if (node instanceof ImageView) {
            final ImageView imageView = (ImageView) node;
            final Image old = imageView.getImage();
            imageView.setImage((old == null)
                    ? new Image(mediaURI, 0.0, 0.0, true, true, true)
                    : new Image(mediaURI, old.getRequestedWidth(), old.getRequestedHeight(),
                                old.isPreserveRatio(), old.isSmooth(), true));
        } else if (node instanceof MediaView) {
            final MediaView mediaView = (MediaView) node;
            final MediaPlayer old = mediaView.getMediaPlayer();
            final MediaPlayer player = new MediaPlayer(new Media(mediaURI));
            player.setCycleCount(old == null ? MediaPlayer.INDEFINITE : old.getCycleCount());
            if (old != null) {
                old.dispose();
            }
            mediaView.setMediaPlayer(player);
        } else {
            return;
        }
        DesignData.IMPORTED_FROM.set(node, sourceURI);
        if (project != null) {
            project.markDirty();
        }
    }
}
