package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.Glow;

/**
 *  Glow Editor
 */
public class GlowEditor extends EffectEditor {

    /**
     *  Creates a new GlowEditor
     */
    public GlowEditor(Glow glow) {
        // Level runs from 0 to 1 and is written while the slider moves.
        addSliderLine("level", glow.getLevel(), 0, 1, glow::setLevel);
    }
}
