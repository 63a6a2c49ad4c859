/*
 * Holds the layout constants and per-skin state a BunSkin reads and writes: content node, its
 * measured height and the OpenClose arrow. It inherits the cog constants from CogMenu.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Style;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class BunSkinSupport extends CogMenu {

    public static final int BUN_HEIGHT = 16;
    static final int CORNER_RADIUS = 7;
    static final int TOP_HEIGHT = 16;
    static final double FOCUS_SIZE = 1.4f;
    BunSkinSupport() {
        super();
        // BunSkin.initBun later replaces this arrow with one from createArrow.
        openClose.arrow = OpenClose.newArrow();
        openClose.arrow.setLayoutX(9.0);
        openClose.arrow.setLayoutY(8.0);
        openClose.arrow.setId("arrow");
    }
    static final Color FOCUS_FILL = Style.FOCUS_COLOR;
    static final Paint TEXT_COLOR = Style.TEXT_PAINT;
    Node contentDisplay;
    /**
     * Set when content is created or replaced; it stays 0 until then.
     */
    double contentDisplayHeight = 0;
    OpenClose openClose = new OpenClose();
}
