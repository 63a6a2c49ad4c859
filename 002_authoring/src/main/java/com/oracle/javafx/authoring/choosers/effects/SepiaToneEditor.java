/*
 * Edits a SepiaTone's level with a slider over 0 to 1; only live slider changes reach the effect.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.SepiaTone;

/**
 *  SepiaTone Editor
 */
public class SepiaToneEditor extends EffectEditor {

    /**
     *  Creates a new SepiaToneEditor
     */
    public SepiaToneEditor(SepiaTone sepiaTone) {
        addSliderLine("level", sepiaTone.getLevel(), 0, 1, sepiaTone::setLevel);
    }
}
