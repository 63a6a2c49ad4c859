/*
 * Draws a ToggleButton as a switch: a track with a thumb that slides to the track's right end when
 * selected and back to the left when not. Layout sizes both regions from their CSS preferred sizes
 * and moves the thumb into place with a 1 ms transition. A change of selection moves the thumb
 * over 150 ms instead. Releasing the mouse on the thumb flips the selection; on the track it
 * selects according to which half was hit.
 */
package com.gluonhq.impl.charm.listview;

import javafx.animation.TranslateTransition;
import javafx.scene.control.SkinBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class ToggleSwitchSkin extends SkinBase<ToggleButton> {

    private final Region thumb = new Region();
    private final Region track = new Region();
    private double thumbWidth;
    private double thumbHeight;
    private double trackWidth;
    private double trackHeight;
    private ToggleButton toggleButton;

    /**
     * One transition is reused for every move; each run sets toX, which TranslateTransition uses
     * in preference to the byX set below.
     */
    private final TranslateTransition slideTransition = new TranslateTransition(Duration.millis(1), thumb);

    public ToggleSwitchSkin(ToggleButton toggleButton) {
        super(toggleButton);
        this.toggleButton = toggleButton;
        slideTransition.setByX(1);
        slideTransition.setCycleCount(1);
        slideTransition.setAutoReverse(false);

        thumb.getStyleClass().setAll("thumb");
        thumb.setOnMouseReleased(e -> toggleButton.setSelected(!toggleButton.isSelected()));

        // Every selection change, from a click or from code, animates the thumb using the widths
        // from the last layout.
        getSkinnable().selectedProperty().addListener(e -> animateThumb(true));

        track.getStyleClass().setAll("track");
        // A click on the right half of the track selects and one on the left half deselects,
        // measured against the track's laid-out width.
        track.setOnMouseReleased(e -> toggleButton.setSelected(e.getX() >= track.getWidth() / 2));

        getChildren().clear();
        getChildren().addAll(track, thumb);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // Both regions sit at x 0 and are centred vertically: with h 30, y 0 and a 20-high thumb,
        // the thumb's top is at 5.
        thumbWidth = snapSize(thumb.prefWidth(-1));
        thumbHeight = snapSize(thumb.prefHeight(-1));
        thumb.resizeRelocate(0, snapPosition(y + (h - thumbHeight) / 2), thumbWidth, thumbHeight);

        trackWidth = snapSize(track.prefWidth(-1));
        trackHeight = snapSize(track.prefHeight(-1));
        track.resizeRelocate(0, snapPosition(y + (h - trackHeight) / 2), trackWidth, trackHeight);

        // update the thumb position on layout
        animateThumb(false);
    }

    private void animateThumb(boolean animate) {
        slideTransition.setDuration(Duration.millis(animate ? 150 : 1));
        // When selected, the thumb's left edge goes to trackWidth - thumbWidth, e.g. 40 - 20 = 20,
        // so its right edge meets the track's end.
        slideTransition.setToX(toggleButton.isSelected() ? snapPosition(trackWidth - thumbWidth) : 0);
        slideTransition.play();
    }
}
