package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.ProgressBarSkin;

import javafx.scene.control.Skin;

/**
 * A thin progress bar whose colour is styleable through -fx-color.
 */
public class ProgressBar extends javafx.scene.control.ProgressBar {

    /**
     * Uses the library's skin in place of the JavaFX default one.
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new ProgressBarSkin(this);
    }

}
