/*
 * Edits a Bloom's threshold with a slider over 0 to 1; only live slider changes reach the effect.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.Bloom;

/**
 *  Bloom Editor
 */
public class BloomEditor extends EffectEditor {

    /**
     *  Creates a new BloomEditor
     */
    public BloomEditor(Bloom bloom) {
        addSliderLine("threshold", bloom.getThreshold(), 0, 1, bloom::setThreshold);
    }
}
