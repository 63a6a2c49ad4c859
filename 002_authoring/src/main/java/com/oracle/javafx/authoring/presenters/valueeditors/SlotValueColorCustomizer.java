/*
 * Edits a Color slot through a ColorChooser, which supplies the content, the preview graphic, the
 * preview text and the value itself. Changes to either the chooser's colour or its temporary flag
 * call updateValue with useTransaction set to !isTemporary(). As a result, interim changes are
 * pushed without a transaction and the change that makes the colour non-temporary is pushed with
 * one. The frame is handed to the chooser both in the constructor and in setFrame.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.ColorChooser;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.paint.Color;

public class SlotValueColorCustomizer extends SlotValueCustomizer {

    private final ColorChooser chooser = new ColorChooser();

    public SlotValueColorCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
        chooser.setFrame(getFrame());
        // Every colour change is pushed right away; the temporary flag only decides whether a
        // transaction is used.
        chooser.colorProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                updateValue(!chooser.isTemporary());
            }
        });
        // no need to detach - the same scope
        chooser.temporaryProperty().addListener(new InvalidationListener() {
            // Listening to the flag as well matters when the colour itself does not change: when
            // the flag goes false, the final value is pushed once more with a transaction.
            public void invalidated(Observable valueModel) {
                updateValue(!chooser.isTemporary());
            }
        });// no need to detach - the same scope
        setPreviewGraphic(chooser.getValuePreview());
    }

    public boolean isTemporary() {
        return chooser.isTemporary();
    }

    @Override
    public void setFrame(Frame frame) {
        // The chooser keeps its own frame reference, so it has to be updated here as well as in
        // the superclass.
        super.setFrame(frame);
        // need to double the binding
        chooser.setFrame(getFrame());
    }

    @Override
    protected void updateValue(boolean useTransaction) {
        super.updateValue(useTransaction);
    }

    @Override
    public String getPreviewString() {
        return chooser.formattedValue();
    }

    @Override
    protected Node createContent() {
        return chooser.createChildren();
    }

    @Override
    public void setValue(Object value) {
        // The value must be a Color; any other type fails the cast with a ClassCastException.
        chooser.setColor((Color) value);
        return;
    }

    @Override
    public Object getValue() {
        return chooser.getColor();
    }

    @Override
    public Class<?> getValueType() {
        return Color.class;
    }
}
