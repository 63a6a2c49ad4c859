/*
 * Draws an Avatar's image cut to a circle, with a border circle styled as "decoration" drawn over
 * it. The clip, the border and the image view's size all follow the avatar's radius through
 * bindings, and the control's own pref size is bound to the diameter. Each time the image changes,
 * updateImage refits the view. If the new image is still loading in the background, it waits for
 * loading to finish first.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.Avatar;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.DoubleBinding;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

public class AvatarSkin extends SkinBase<Avatar> {

    private final Circle clip = new Circle();
    private final Circle border = new Circle();
    /**
     * Reporting twice the radius as both pref and max size keeps the view's layout size equal to
     * the diameter.
     */
    private final ImageView imageView = new ImageView() {

        @Override
        public final double prefWidth(double height) {
            return getSkinnable().getRadius() * 2;
        }

        @Override
        public final double prefHeight(double width) {
            return getSkinnable().getRadius() * 2;
        }

        @Override
        public final double maxWidth(double height) {
            return getSkinnable().getRadius() * 2; 
        }

        @Override
        public final double maxHeight(double width) {
            return getSkinnable().getRadius() * 2; 
        }
    };
    private final DoubleBinding diameter;

    public AvatarSkin(final Avatar avatar) {
        super(avatar);
        avatar.setClip(clip);
        avatar.imageProperty().addListener((InvalidationListener)o -> {
            final Image image = avatar.getImage();
            // An image still loading in the background has no final size yet, so the listener
            // waits for progress 1, removes itself and only then refits.
            if (image != null && image.isBackgroundLoading() && image.getProgress() < 1) {
                image.progressProperty().addListener(new InvalidationListener() {

                    @Override
                    public final void invalidated(Observable o) {
                        if (image.getProgress() == 1) {
                            image.progressProperty().removeListener(this);
                            updateImage();
                        }
                    }
                });
            } else {
                updateImage();
            }
        });
        border.getStyleClass().add("decoration");
        getChildren().addAll(imageView, border);
        clip.radiusProperty().bind(avatar.radiusProperty());
        clip.centerXProperty().bind(clip.radiusProperty());
        clip.centerYProperty().bind(clip.radiusProperty());
        // Insetting by half the stroke keeps the stroke inside the clip; for example, radius 20
        // and stroke width 2 give a border radius of 19.
        border.radiusProperty().bind(clip.radiusProperty().subtract(border.strokeWidthProperty().divide(2)));
        border.centerXProperty().bind(clip.radiusProperty());
        border.centerYProperty().bind(clip.radiusProperty());
        diameter = clip.radiusProperty().multiply(2);
        // With the ratio kept, binding one fit dimension scales the other, so the shorter side
        // fills the diameter and the clip crops the longer side.
        imageView.setPreserveRatio(true);
        avatar.prefWidthProperty().bind(diameter);
        avatar.prefHeightProperty().bind(diameter);
        updateImage();
    }

    @Override
    protected void layoutChildren(final double x, final double y, final double w, final double h) {
        for (Node n : getChildren()) {
            // ImageView and Circle are not resizable, so for them this call only moves each child
            // to the origin.
            n.resizeRelocate(0, 0, w, h);
        }
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Max size equals pref size, so the avatar does not stretch past its diameter.
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    private void updateImage() {
        imageView.fitWidthProperty().unbind();
        imageView.fitHeightProperty().unbind();

        Image image = getSkinnable().getImage();
        if (image != null) {
            imageView.setImage(null); // reset to reevaluate the size of the image
            // For example, a 100 by 200 image at radius 20 gets fitWidth 40 and a height of 80;
            // square or wider images bind fitHeight instead.
            if (image.getWidth() < image.getHeight()) {
                imageView.fitWidthProperty().bind(diameter);
            } else {
                imageView.fitHeightProperty().bind(diameter);
            }
        }
        imageView.setImage(image);
        getSkinnable().requestLayout();
    }
}
