/*
 * Edits a DisplacementMap: offsets and scales go in unbounded text fields, each written when Enter
 * is pressed, and wrap goes in a check box written on every toggle.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.DisplacementMap;

/**
 *  DisplacementMap Editor
 */
public class DisplacementMapEditor extends EffectEditor {

    /**
     *  Creates a new DisplacementMapEditor
     */
    public DisplacementMapEditor(DisplacementMap displacementMap) {
        // Each commit bumps both the live revision and the committed revision.
        addTextLine("offsetX", displacementMap.getOffsetX(), displacementMap::setOffsetX);
        addTextLine("offsetY", displacementMap.getOffsetY(), displacementMap::setOffsetY);
        addTextLine("scaleX", displacementMap.getScaleX(), displacementMap::setScaleX);
        addTextLine("scaleY", displacementMap.getScaleY(), displacementMap::setScaleY);
        addCheckLine("wrap", displacementMap.isWrap(), displacementMap::setWrap);
    }
}
