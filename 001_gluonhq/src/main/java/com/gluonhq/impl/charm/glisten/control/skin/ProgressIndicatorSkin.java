package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ProgressIndicator;

/**
 * The JavaFX progress indicator skin, sized from the indicator's radius: it prefers a square of
 * twice the radius inside the insets, and the spinner or pie scales to fit it.
 */
public class ProgressIndicatorSkin extends javafx.scene.control.skin.ProgressIndicatorSkin {

    public ProgressIndicatorSkin(ProgressIndicator control) {
        super(control);
        // The preferred size depends on the radius, so a radius change must request a new layout.
        registerChangeListener(control.radiusProperty(), o -> control.requestLayout());
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // For example, radius 20 with 4 px insets on each side gives 4 + 40 + 4 = 48.
        return leftInset + 2 * ((ProgressIndicator) getSkinnable()).getRadius() + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + 2 * ((ProgressIndicator) getSkinnable()).getRadius() + bottomInset;
    }
}
