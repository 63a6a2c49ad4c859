package com.oracle.javafx.authoring.css;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Makes the visuals the CSS analyzer shows for CSS values.
 */
public final class CssValuePresenterFactory {

    /**
     * One shared factory. Each newValuePresenter call still makes a new presenter.
     */
    private static final CssValuePresenterFactory INSTANCE = new CssValuePresenterFactory();

    private CssValuePresenterFactory() {
    }

    public static CssValuePresenterFactory getInstance() {
        return INSTANCE;
    }

    public <T> CssValuePresenter<T> newValuePresenter(T value) {
        return new CssValuePresenter<>(value);
    }

    public static class CssValuePresenter<T> {

        /**
         * May be null. Then no instanceof test passes and getCustomPresenter returns null.
         */
        private final T value;

        CssValuePresenter(T value) {
            this.value = value;
        }

        /**
         * A swatch for a paint, a sample for a font, a thumbnail for an image; null for the other
         * values, which are shown as text.
         */
        public Node getCustomPresenter() {
            // Color is a Paint, so colors get the 20 x 10 swatch too. The gray stroke outlines
            // white or transparent paints.
            if (value instanceof Paint) {
                Rectangle swatch = new Rectangle(20, 10, (Paint) value);
                swatch.setStroke(Color.GRAY);
                return swatch;
            }
            // Each call builds a new node, since a JavaFX node can have only one parent.
            if (value instanceof Font) {
                Text sample = new Text("Aa");
                sample.setFont((Font) value);
                return sample;
            }
            if (value instanceof Image) {
                ImageView thumbnail = new ImageView((Image) value);
                // Only the height is fixed and the ratio kept, so a 64 x 32 image shows as 32 x
                // 16.
                thumbnail.setFitHeight(16);
                thumbnail.setPreserveRatio(true);
                return thumbnail;
            }
            return null;
        }
    }
}
