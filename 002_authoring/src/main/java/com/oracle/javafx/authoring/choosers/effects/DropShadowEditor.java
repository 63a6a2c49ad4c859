/*
 * Edits a DropShadow: blur type from a menu, radius (0 to 127) and spread (0 to 1) on sliders,
 * offsets in text fields, and color in a paint chooser.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.DropShadow;

/**
 *  DropShadow Editor
 */
public class DropShadowEditor extends EffectEditor {

    /**
     *  Creates a new DropShadowEditor
     */
    public DropShadowEditor(DropShadow dropShadow) {
        addBlurTypeLine(dropShadow.getBlurType(), dropShadow::setBlurType);
        addSliderLine("radius", dropShadow.getRadius(), 0, 127, dropShadow::setRadius);
        addSliderLine("spread", dropShadow.getSpread(), 0, 1, dropShadow::setSpread);
        addTextLine("offsetX", dropShadow.getOffsetX(), dropShadow::setOffsetX);
        addTextLine("offsetY", dropShadow.getOffsetY(), dropShadow::setOffsetY);
        // The color chooser spans every grid column.
        addColorLine(dropShadow.getColor(), dropShadow::setColor);
    }
}
