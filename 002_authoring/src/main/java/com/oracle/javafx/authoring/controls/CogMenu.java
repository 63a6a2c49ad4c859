/*
 * Holds the cog icon, loaded once per class, and the width reserved for it.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.image.Image;

public class CogMenu {

    public static final Image COG_IMAGE = Utils.getImage(CogMenu.class, "view-menu-19x12.png");
    public static final int COG_IMAGE_WIDTH = 19;
}
