/*
 * Edits a GaussianBlur's radius with one slider over 0 to 63; only live slider changes reach the
 * blur.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.GaussianBlur;

/**
 *  GaussianBlur Editor
 */
public class GaussianBlurEditor extends EffectEditor {

    /**
     *  Creates a new GaussianBlurEditor
     */
    public GaussianBlurEditor(GaussianBlur gaussianBlur) {
        addSliderLine("radius", gaussianBlur.getRadius(), 0, 63, gaussianBlur::setRadius);
    }
}
