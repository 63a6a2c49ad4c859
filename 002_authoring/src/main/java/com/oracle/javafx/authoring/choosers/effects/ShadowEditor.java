/*
 * Edits a Shadow's blur type from a menu, its radius on a slider over 0 to 127, and its color in a
 * paint chooser.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.Shadow;

/**
 *  Shadow Editor
 */
public class ShadowEditor extends EffectEditor {

    /**
     *  Creates a new ShadowEditor
     */
    public ShadowEditor(Shadow shadow) {
        addBlurTypeLine(shadow.getBlurType(), shadow::setBlurType);
        addSliderLine("radius", shadow.getRadius(), 0, 127, shadow::setRadius);
        addColorLine(shadow.getColor(), shadow::setColor);
    }
}
