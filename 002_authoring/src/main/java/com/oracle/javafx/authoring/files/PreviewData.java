/*
 * Keeps a static registry of preview records keyed by URI, each wrapping an Element whose node
 * supplies the preview payload and its size. The base class measures the payload from its local
 * bounds. The Sizeable subclasses report width and height from their own double properties
 * instead. VideoPreviewData and ImagePreviewData fill those properties from listeners on the Media
 * or Image dimensions, taking the source from a supplied maker or, when none is given, from the
 * element's MediaView or ImageView. hasUserPlaceholder uses the registry to decide whether an
 * image's placeholder came from the user.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.media.Media;
import javafx.scene.media.MediaView;

public class PreviewData {

    /**
     * Lets callers supply the Media for a video preview; when null is passed, the constructor
     * takes it from the element's MediaView player instead.
     */
    public interface MediaMaker {
        public Media makeMedia(Element actor);
    }

    public interface ImageMaker {
        public Image makeImage(Element a);
    }

    /**
     * Shared by all instances and not synchronized; set returns the record the URI previously
     * mapped to, or null.
     */
    private static final Map<String, PreviewData> map = new HashMap<String, PreviewData>();
    public static PreviewData get(String uri) { return map.get(uri); }
    public static Object set(String uri, PreviewData preview) { return map.put(uri, preview); }

    /**
     * Returns false when the image has no placeholder or its placeholder is flagged as
     * design-time; otherwise looks the placeholder up by its URL and returns true unless a
     * registered ImageView preview shows that same placeholder image.
     */
    public static boolean hasUserPlaceholder(Image image) {
        Image placeholder = MediaElementFactory.getPlaceholder(image);
        if (placeholder == null)
            return false; // no placeholder: all is well
        Object isdesign = DesignData.DESIGN_TIME.get(placeholder);
        if ((isdesign != null) && isdesign.equals(Boolean.valueOf(true))) {
            return false; // design time placeholders are okay
        }
        PreviewData previewData = get(placeholder.getUrl());
        if (previewData == null)
            return true; // placeholder not found in preview data
        if (!(previewData.getPayload() instanceof ImageView))
            return true; // preview data exists, but not of right kind
        Image previewImage = ((ImageView)previewData.getPayload()).getImage();
        return !previewImage.equals(placeholder); // if the real image in preview does not match what's expected, "placeholder" must be user-defined
    }

    private Element element;
    public Element getElement() { return this.element; }
    public void setElement(Element element) { this.element = element; };

    /**
     * Requires an element to have been set; the node it returns is what the base size getters
     * measure.
     */
    public Node getPayload() {
        return getElement().getNode();
    }

    /**
     * Local bounds leave out the node's transforms, so scaling or moving the node does not change
     * this width.
     */
    public double getPayloadWidth() {
        Node n = getPayload();
        return n.getBoundsInLocal().getWidth();
    }

    public double getPayloadHeight() {
        Node n = getPayload();
        return n.getBoundsInLocal().getHeight();
    }

    public static class Sizeable extends PreviewData {
        private DoubleProperty widthProperty = new SimpleDoubleProperty();
        public double getWidth() { return widthProperty.getValue(); }
        public void setWidth(double width) { widthProperty.setValue(width); }
        public ObservableDoubleValue widthProperty() { return widthProperty; }

        private DoubleProperty heightProperty = new SimpleDoubleProperty();
        public double getHeight() { return heightProperty.getValue(); }
        public void setHeight(double height) { heightProperty.setValue(height); }
        public ObservableDoubleValue heightProperty() { return heightProperty; }

        /**
         * The size comes from the property, which listeners keep updated, rather than from the
         * node's bounds.
         */
        public double getPayloadWidth() {
            return getWidth();
        }

        public double getPayloadHeight() {
            return getHeight();
        }
    }

    public static class VideoPreviewData extends Sizeable {
        private Media media;
        public Media getMedia() { return media; }

        /**
         * The listeners copy each new media dimension into the Sizeable properties, so the
         * reported size stays 0 until the media first reports its dimensions.
         */
        public VideoPreviewData(Element actor, MediaMaker mm) {
            if (mm == null) {
                media = retrieveMedia(actor);
            } else {
                media = mm.makeMedia(actor);
            }
            // keep the size in sync with the media
            media.widthProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable ov) { setWidth(media.getWidth()); }
            });
            media.heightProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable ov) { setHeight(media.getHeight()); }
            });
        }

        private Media retrieveMedia(Element actor) {
            // Expects the element's node to be a MediaView with a player attached; any other node
            // fails the cast.
            return ((MediaView)actor.getNode()).getMediaPlayer().getMedia();
        }
    }

    public static class ImagePreviewData extends Sizeable {
        private Image image;
        public Image getImage() { return image; }

        private ImageView imageView;
        public ImageView getImageView() { return imageView; }

        public ImagePreviewData(Element actor, ImageMaker im) {
            if (im == null) {
                image = retrieveImage(actor);
            } else {
                image = im.makeImage(actor);
            }
            // Copies the width only until a positive value has been seen. Once both the width and
            // the height are positive, the image reference is dropped, and getImage returns null
            // from then on.
            image.widthProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable ov) { 
                    double mw = image.getWidth();
                    if (!haswidth) {
                        setWidth(mw); 
                    }
                    // A zero width leaves the flag false, so the next change is still copied into
                    // the property.
                    haswidth = mw > 0;
                    
                    if (hasheight && haswidth) {
                        image = null;
                    }
                }
            });
            image.heightProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable ov) { 
                    double mh = image.getHeight(); 
                    
                    if (!hasheight) {
                        setHeight(mh);
                    }
                    hasheight = mh > 0;
                    if (hasheight && haswidth) {
                        image = null;
                    }
                }
            });
        }
        /**
         * Field initializers run before the constructor body, so both flags are already false when
         * the listeners are registered.
         */
        private Boolean haswidth = false;
        private Boolean hasheight = false;

        private Image retrieveImage(Element actor) {
            // The view is stored only on this path, so getImageView stays null when an ImageMaker
            // was given.
            ImageView view = (ImageView) actor.getNode();
            imageView =  view;
            // Reloads from the view's image URL with no requested size, ratio preserved, smoothing
            // on and background loading. Because the image loads in the background, the size
            // arrives through the listeners rather than being read once.
            Image loaded = new Image(view.getImage().getUrl(), 0, 0, true, true, true);
            return loaded;
        }
    }
}
