/*
 * Edits a Reflection: top offset in an unbounded text field, and top opacity, bottom opacity and
 * fraction on sliders over 0 to 1.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.Reflection;

/**
 *  Reflection Editor
 */
public class ReflectionEditor extends EffectEditor {

    /**
     *  Creates a new ReflectionEditor
     */
    public ReflectionEditor(Reflection reflection) {
        // Enter commits the offset, while the sliders write only live changes.
        addTextLine("topOffset", reflection.getTopOffset(), reflection::setTopOffset);
        addSliderLine("topOpacity", reflection.getTopOpacity(), 0, 1, reflection::setTopOpacity);
        addSliderLine("bottomOpacity", reflection.getBottomOpacity(), 0, 1, reflection::setBottomOpacity);
        addSliderLine("fraction", reflection.getFraction(), 0, 1, reflection::setFraction);
    }
}
