/*
 * Loads effect icon images by the simple name of a class and caches them, falling back to the
 * shared missing-node icon. The private constructor asserts false, so the class is meant for its
 * static methods only.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public class EffectIcons {

    private EffectIcons() {
        assert false;
    }

    private static final Map<String, Image> images = new HashMap<String, Image>();

    public static Image getImage(Class possibleEffectClass) {
        assert possibleEffectClass != null;

        String className = possibleEffectClass.getSimpleName();

        return get(className);
    }

    /**
     * The first lookup of a name loads its PNG, for example DropShadow maps to
     * images/effecticons/DropShadow.png, and caches the result; a name with no image caches the
     * missing icon, so later calls skip the resource lookup.
     */
    private static Image get(String name) {
        Image image = images.get(name);
        if (image == null) {
            String fileName = name + ".png";
            try {
                image = Utils.getImage(Frame.class, "images/effecticons/" + fileName); //NOCHECK
            } catch (java.lang.NullPointerException npe) {
                // A missing resource falls back to the missing icon below
            }
            if (image == null) {
                image = Utils.getImage(Frame.class, "images/nodeicons/MissingIcon.png"); //NOCHECK
            }
            images.put(name, image);
        }
        assert image != null;
        return image;
    }
}
