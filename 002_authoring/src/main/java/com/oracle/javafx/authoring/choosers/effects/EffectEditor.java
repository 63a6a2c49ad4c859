package com.oracle.javafx.authoring.choosers.effects;

import com.oracle.javafx.authoring.choosers.DoubleValueEditor;
import com.oracle.javafx.authoring.choosers.EditorPane;
import com.oracle.javafx.authoring.choosers.PaintChooserPane;
import com.oracle.javafx.authoring.choosers.ValidatedTextEditor;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.BlurType;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * Editing lines shared by the effect editors; each line writes its value into the effect, in the
 * way of MotionBlurEditor (sliders) and LightingEditor (text fields, color, menu).
 */
abstract class EffectEditor extends EditorPane {

    /**
     * A slider over [min, max]; only live slider changes are written to the effect.
     */
    void addSliderLine(String id, double value, double min, double max, final DoubleConsumer setter) {
        DoubleValueEditor dV = new DoubleValueEditor(value, min, max);
        followDoubleValueEditor(dV, (newValue, isLive) -> {
            // A value that only arrives as a non-live change is never written to the effect.
            if (isLive) {
                setter.accept(newValue);
            }
        });
        addEditingLine(id, dV.getSlider(), dV.getTextField());
    }

    /**
     * A text field for an unbounded value, written to the effect when Enter is pressed.
     */
    void addTextLine(String id, double value, final DoubleConsumer setter) {
        // Starts from the value as Java prints it, e.g. "0.0" for zero.
        final ValidatedTextEditor editor = new ValidatedTextEditor(String.valueOf(value));
        editor.setOnAction(event -> {
            setter.accept(editor.getDouble());
            // Both revisions move, because an Enter counts as both a live and a committed change.
            bumpRevisions();
        });
        addEditingLine(id, editor);
    }

    void addCheckLine(String id, boolean value, final Consumer<Boolean> setter) {
        final CheckBox checkBox = new CheckBox();
        checkBox.setSelected(value);
        checkBox.setOnAction(event -> {
            setter.accept(checkBox.isSelected());
            bumpRevisions();
        });
        addEditingLine(id, checkBox);
    }

    void addBlurTypeLine(BlurType value, final Consumer<BlurType> setter) {
        // The button shows the current type's name, e.g. THREE_PASS_BOX.
        final MenuButton button = new MenuButton(value.toString());
        for (final BlurType type : BlurType.values()) {
            MenuItem item = new MenuItem(type.toString());
            // Picking an item sets the button text, the effect and both revisions.
            item.setOnAction(event -> {
                button.setText(type.toString());
                setter.accept(type);
                bumpRevisions();
            });
            button.getItems().add(item);
        }
        addEditingLine("blurType", button);
    }

    /**
     * Live colors recolor the effect and bump the live revision; a committed color bumps the
     * revision.
     */
    void addColorLine(Color value, final Consumer<Color> setter) {
        final PaintChooserPane colorEditor = new PaintChooserPane(value);
        colorEditor.livePaintProperty().addListener((observable, oldValue, newValue) -> {
            // Only the live paint reaches the effect. A committed paint only bumps the revision
            // below.
            setter.accept((Color) colorEditor.livePaintProperty().getValue());
            liveRevisionProperty.setValue(liveRevisionProperty.getValue() + 1);
        });
        colorEditor.paintProperty().addListener((observable, oldValue, newValue)
                -> revisionProperty.setValue(revisionProperty.getValue() + 1));
        addSingleNode(colorEditor);
        // Spans every column, so the chooser takes the full width of the grid.
        GridPane.setColumnSpan(colorEditor, Integer.MAX_VALUE);
    }

    /**
     * Counts one change for both live and committed listeners.
     */
    private void bumpRevisions() {
        liveRevisionProperty.setValue(liveRevisionProperty.getValue() + 1);
        revisionProperty.setValue(revisionProperty.getValue() + 1);
    }
}
