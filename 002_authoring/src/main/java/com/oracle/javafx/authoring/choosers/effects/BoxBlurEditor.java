/*
 * Edits a BoxBlur's width and height with sliders over 0 to 255, and its iterations with a slider
 * over 0 to 3.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.BoxBlur;

/**
 *  BoxBlur Editor
 */
public class BoxBlurEditor extends EffectEditor {

    /**
     *  Creates a new BoxBlurEditor
     */
    public BoxBlurEditor(BoxBlur boxBlur) {
        addSliderLine("width", boxBlur.getWidth(), 0, 255, boxBlur::setWidth);
        addSliderLine("height", boxBlur.getHeight(), 0, 255, boxBlur::setHeight);
        // Slider values are doubles, so they are rounded: 2.6 becomes 3 iterations.
        addSliderLine("iterations", boxBlur.getIterations(), 0, 3,
                value -> boxBlur.setIterations((int) Math.round(value)));
    }
}
