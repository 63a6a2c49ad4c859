/*
 * Caches node icon images keyed by simple class name or by an explicit icon name, loading them
 * from images/nodeicons next to the Frame class. The three getImage overloads, by class, by
 * instance and by name, all go through get, which loads each name once and stores it. A name
 * without a matching PNG maps to the missing icon, and that mapping is cached too. The map is a
 * plain HashMap with no locking.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;

/*
 * Cache of node icon images, loaded by simple class name.
 */

public class NodeIcons {

    private NodeIcons() {
        assert false;
    }

    private static final Map<String, Image> images = new HashMap<String, Image>();
    /**
     * Icon names that are not class names; get resolves them like any other name, for example
     * LockIcon to images/nodeicons/LockIcon.png.
     */
    public static final String LOCK_ICON = "LockIcon";
    public static final String MISSING_ICON = "MissingIcon";
    public static final String SPLIT_PANE_H = "SplitPane_h";
    public static final String SPLIT_PANE_V = "SplitPane_v";

    public static Image getImage(Class possibleNodeClass) {
        assert possibleNodeClass != null;

        String className = possibleNodeClass.getSimpleName();

        return get(className);
    }

    // A split pane gets an icon matching its orientation
    public static Image getImage(Object node) {
        assert node != null;
        Class<?> possibleNodeClass = node.getClass();
        String className = possibleNodeClass.getSimpleName();
        // The check is an exact class match, so a subclass of SplitPane keeps its own simple name;
        // a horizontal pane takes the SplitPane_v icon and a vertical one takes SplitPane_h.
        if (SplitPane.class.equals(possibleNodeClass)) {
            SplitPane splitPane = (SplitPane) node;
            if (splitPane.getOrientation().equals(Orientation.HORIZONTAL)) {
                className = SPLIT_PANE_V;
            } else {
                className = SPLIT_PANE_H;
            }
        }
        return get(className);
    }

    public static Image getImage(String className) {
        assert className != null;

        return get(className);
    }

    /**
     * Points to the same resource that get uses as its fallback, but as a URL instead of a loaded
     * Image.
     */
    public static URL getMissingIconURL() {
        return Frame.class.getResource("images/nodeicons/MissingIcon.png"); //NOCHECK
    }

    /**
     * For example Button loads images/nodeicons/Button.png on first use and returns the cached
     * Image after that.
     */
    public static Image get(String className) {
        Image image = images.get(className);
        if (image == null) {
            String fileName = className + ".png";
            try {
                image = Utils.getImage(Frame.class, "images/nodeicons/" + fileName); //NOCHECK
            } catch (java.lang.NullPointerException npe) {
                // A missing resource falls back to the missing icon below
            }
            if (image == null) {
                image = Utils.getImage(Frame.class, "images/nodeicons/MissingIcon.png"); //NOCHECK
            }
            images.put(className, image);
        }
        assert image != null;
        return image;
    }
}
