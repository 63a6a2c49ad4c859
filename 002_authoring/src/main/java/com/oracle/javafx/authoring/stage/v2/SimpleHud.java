/*
 * Builds a small label node from bold 12-point black text over a rounded, stroked rectangle
 * coloured from the preference drop-target ring colour. It can also move itself so that its center
 * sits on a given scene point.
 */
package com.oracle.javafx.authoring.stage.v2;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Internal class to display a simple "head-up-style" information label.
 */
public class SimpleHud extends Parent {
    
    /**
     * Public constructor, displays the given {@code message}.
     * @param message assert (message != null)
     */
    public SimpleHud(String message) {
        
        assert message != null;
        
        // Added before the text, so the text is painted on top of it.
        Rectangle background = new Rectangle();
        background.setArcWidth(6.0);
        background.setArcHeight(6.0);
        background.setFill(SBPreferences.getPreferences().getDropTargetRing());
        background.setStroke(SBPreferences.getPreferences().getDropTargetRing().darker());
        background.setStrokeWidth(2.0);
        getChildren().add(background);
        
        Text text = new Text(message);
        text.setFont(Font.font("dialog", FontWeight.BOLD, 12));
        text.setFill(Color.BLACK);
        getChildren().add(text);
        final Bounds textBounds = text.getBoundsInLocal();
        // Derives the background bounds from the text bounds, using the negated 6.0 arc sizes as
        // insets.
        final Bounds backgroundBounds = Utils.insetBounds(textBounds, -background.getArcWidth(), -background.getArcHeight());

        // Rounds to a whole coordinate and adds 0.5, so a minX of -6.3 becomes -5.5; width and
        // height are rounded up, so 84.2 becomes 85.
        background.setX(Math.round(backgroundBounds.getMinX()) + 0.5);
        background.setY(Math.round(backgroundBounds.getMinY()) + 0.5);
        background.setWidth(Math.ceil(backgroundBounds.getWidth()));
        background.setHeight(Math.ceil(backgroundBounds.getHeight()));        
    }
    
    public void centerTo(double sceneX, double sceneY) {
        
        final Bounds lb = getLayoutBounds();
        final double currentCenterX = (lb.getMinX() + lb.getMaxX()) / 2.0;
        final double currentCenterY = (lb.getMinY() + lb.getMaxY()) / 2.0;
        
        // Converts the scene point into this node's local space so it can be compared with the
        // layout-bounds center.
        final Point2D targetCenter = sceneToLocal(sceneX, sceneY);
        
        // For example, a local center of (40, 10) and a target of (100, 50) give a delta of (60,
        // 40).
        final double deltaX = targetCenter.getX() - currentCenterX;
        final double deltaY = targetCenter.getY() - currentCenterY;
        
        // The local offset is mapped into the parent, giving the new layout position; relocate()
        // subtracts the layout-bounds minimum, so it is added back here.
        final Point2D newLayoutXY = localToParent(deltaX, deltaY);
        
        relocate(newLayoutXY.getX() + lb.getMinX(), newLayoutXY.getY() + lb.getMinY());
    }
}
