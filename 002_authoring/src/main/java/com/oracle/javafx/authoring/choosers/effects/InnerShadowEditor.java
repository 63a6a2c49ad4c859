/*
 * Edits an InnerShadow in the same way as the drop shadow editor, with choke in place of spread: a
 * blur type menu, radius and choke sliders, offset text fields and a color chooser.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.InnerShadow;

/**
 *  InnerShadow Editor
 */
public class InnerShadowEditor extends EffectEditor {

    /**
     *  Creates a new InnerShadowEditor
     */
    public InnerShadowEditor(InnerShadow innerShadow) {
        // The menu lists every BlurType and shows the one picked.
        addBlurTypeLine(innerShadow.getBlurType(), innerShadow::setBlurType);
        addSliderLine("radius", innerShadow.getRadius(), 0, 127, innerShadow::setRadius);
        addSliderLine("choke", innerShadow.getChoke(), 0, 1, innerShadow::setChoke);
        addTextLine("offsetX", innerShadow.getOffsetX(), innerShadow::setOffsetX);
        addTextLine("offsetY", innerShadow.getOffsetY(), innerShadow::setOffsetY);
        addColorLine(innerShadow.getColor(), innerShadow::setColor);
    }
}
