/*
 * Zooms by marquee drag. begin records the main view's aspect ratio, and each update draws a
 * rectangle from the start point to the pointer, grown to that ratio, through the marquee handles.
 * A completed end scrolls the editor so the rectangle's top-left corner becomes the view's
 * top-left. createHandles must run before update, since update draws through the handles it
 * creates.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

import javax.annotation.Nonnull;

public class ZoomDrag extends Interaction {
    private MarqueeHandles handles;
    private FxCoord last;
    private Bounds mainViewRange;
    /**
     * Width over height of the main view range, or 1 when there is no range.
     */
    private double aspect;
    private double fx1, fy1;
    private double fx2, fy2;

    public ZoomDrag(@Nonnull StageView editor, @Nonnull FxCoord start) {
        super(editor, start);
    }

    @Override public void begin() {
        last = start;
        mainViewRange = editor.getMainViewRange();
        if (mainViewRange != null) {
            aspect = mainViewRange.getWidth()/mainViewRange.getHeight();
        } else {
            aspect = 1;
        }
    }

    private void computeBounds() {
        fx1 = Math.min(last.getX(), start.getX());
        fy1 = Math.min(last.getY(), start.getY());
        fx2 = Math.max(last.getX(), start.getX());
        fy2 = Math.max(last.getY(), start.getY());

        double width = fx2-fx1;
        double height = fy2-fy1;

        // Grow the marquee so that it has the same aspect as the main view.
        double currentAspect = width/height;
        // Grows the shorter side to match the view: with aspect 2, a 100 by 20 drag (aspect 5)
        // gets height 50, and a 20 by 100 drag gets width 200.
        if (currentAspect > aspect) {
            height = width/aspect;
            fy2 = fy1+height;
        } else {
            width = height*aspect;
            fx2 = fx1+width;
        }
    }

    @Override public void end(boolean cancelled) {
        // Identity test: with no update since begin, last is still start and nothing scrolls.
        if (!cancelled && last != start) {
            computeBounds();
            double width = fx2-fx1;
            double height = fy2-fy1;

            // A zero-size rectangle leaves the scroll unchanged.
            if (width == 0 || height == 0) {
                return;
            }

            double sceneWidth = mainViewRange.getWidth();
            double sceneHeight = sceneWidth;
            double widthZoom = 100*sceneWidth/width;
            double heightZoom = 100*sceneHeight/height;

            // Convert fx1/fy1 position into base scene-space such that we can
            // scroll to that as the top left
            Point2D local = editor.sceneToLocal(fx1, fy1);
            fx1 = local.getX();
            fy1 = local.getY();

            editor.setScrollX(-fx1 + mainViewRange.getMinX());
            editor.setScrollY(-fy1 + mainViewRange.getMinY());
        }
    }

    @Override public void update(@Nonnull FxCoord mouse) {
        last = mouse;
        computeBounds();
        handles.setDimensions(fx1, fy1, fx2, fy2);
    }

    @Override public Hud createHud() {
        return null;
    }

    @Override public Handles createHandles() {
        return handles = new MarqueeHandles(editor);
    }
}
