/*
 * Edits the four corners of a PerspectiveTransform (upper left, upper right, lower right and lower
 * left) as x and y text fields, each unbounded and written on Enter.
 */
package com.oracle.javafx.authoring.choosers.effects;

import javafx.scene.effect.PerspectiveTransform;

/**
 *  PerspectiveTransform Editor
 */
public class PerspectiveTransformEditor extends EffectEditor {

    /**
     *  Creates a new PerspectiveTransformEditor
     */
    public PerspectiveTransformEditor(PerspectiveTransform transform) {
        // Entries follow corner order with x before y, so ulx and uly come first.
        addTextLine("ulx", transform.getUlx(), transform::setUlx);
        addTextLine("uly", transform.getUly(), transform::setUly);
        addTextLine("urx", transform.getUrx(), transform::setUrx);
        addTextLine("ury", transform.getUry(), transform::setUry);
        addTextLine("lrx", transform.getLrx(), transform::setLrx);
        addTextLine("lry", transform.getLry(), transform::setLry);
        addTextLine("llx", transform.getLlx(), transform::setLlx);
        addTextLine("lly", transform.getLly(), transform::setLly);
    }
}
