/*
 * Edits a ColorAdjust with four sliders, for hue, saturation, brightness and contrast, each
 * spanning -1 to 1.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.ColorAdjust;

/**
 *  ColorAdjust Editor
 */
public class ColorAdjustEditor extends EffectEditor {

    /**
     *  Creates a new ColorAdjustEditor
     */
    public ColorAdjustEditor(ColorAdjust colorAdjust) {
        // A live slider change writes straight into the effect; changes that are not live never
        // reach the setter.
        addSliderLine("hue", colorAdjust.getHue(), -1, 1, colorAdjust::setHue);
        addSliderLine("saturation", colorAdjust.getSaturation(), -1, 1, colorAdjust::setSaturation);
        addSliderLine("brightness", colorAdjust.getBrightness(), -1, 1, colorAdjust::setBrightness);
        addSliderLine("contrast", colorAdjust.getContrast(), -1, 1, colorAdjust::setContrast);
    }
}
