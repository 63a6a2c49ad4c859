/*
 * Builds an editing pane for a JavaFX MotionBlur effect with an angle row and a radius row, each
 * seeded from the effect and writing live values back to it.
 */
package com.oracle.javafx.authoring.choosers.effects;

import com.oracle.javafx.authoring.choosers.DoubleValueEditor;
import com.oracle.javafx.authoring.choosers.EditorPane;

import javafx.scene.effect.MotionBlur;

/**
 *  MotionBlur Editor
 */
public class MotionBlurEditor extends EditorPane {
    private final MotionBlur motionBlur;

    /**
     *  Creates a new MotionBlurEditor
     */
    public MotionBlurEditor(MotionBlur motionBlur) {
        this.motionBlur = motionBlur;
        init();
    }

    private void init() {
        DoubleValueEditor dV = new DoubleValueEditor(
                motionBlur.getAngle(), 0, 360);
        // 0 and 360 are passed as the range arguments for the angle.
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                // Only changes flagged live reach the effect; other calls are ignored here.
                if (isLive) {
                    motionBlur.setAngle(value);
                }
            }
        });
        addEditingLine("angle", dV.getSlider(), dV.getTextField());
        // The local is reused; the angle callback refers to the effect, not to dV, so it keeps
        // working.
        dV = new DoubleValueEditor(motionBlur.getRadius(), 0, 63);
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                if (isLive) {
                    motionBlur.setRadius(value);
                }
            }
        });
        addEditingLine("radius", dV.getSlider(), dV.getTextField());
    }
}
