/*
 * Edits a Point3D through three numeric text fields for x, y and z. Any non-empty edit in a field
 * calls updateValue, and getValue then rebuilds the point by parsing all three fields. setValue
 * fills the fields from a point and does nothing until createContent has made them.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.presenters.SlotPresenter;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class SlotValuePoint3DCustomizer extends SlotValueCustomizer {

    private static final int LABEL_WIDTH = 16;
    private static final int PREF_HEIGHT = 16;
    private TextField xTextBox, yTextBox, zTextBox;

    /**
     * Any text that is not a number, and null, becomes 0, so "abc" gives a coordinate of 0.
     */
    protected static double toNumber(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Throwable e) {
            return 0;
        }
    }

    static class NumTextBox extends TextField {

        NumTextBox() {
            Style.configure(this, true);
            setPrefHeight(PREF_HEIGHT);
        }
    }

    public SlotValuePoint3DCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected Node createContent() {
        SlotPresenter.MaxedVBox maxedvbox = new SlotPresenter.MaxedVBox();

        maxedvbox.getChildren().clear();


        xTextBox = new NumTextBox();
        yTextBox = new NumTextBox();
        zTextBox = new NumTextBox();
        for (final TextField tb : new TextField[]{xTextBox, yTextBox, zTextBox}) {
            tb.textProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    // An emptied field is skipped so that clearing it while typing does not push a
                    // 0 coordinate; setValue's three setText calls can each fire this listener and
                    // call updateValue.
                    if (!tb.getText().isEmpty()) {
                        updateValue();
                    }
                }
            });
        }

        maxedvbox.getChildren().addAll(
                hbox("x", xTextBox),
                hbox("y", yTextBox),
                hbox("z", zTextBox));
        return maxedvbox;
    }

    @Override
    public String getPreviewString() {
        Point3D p = (Point3D) getModelValue();
        return "[" + p.getX() + " " + p.getY() + " " + p.getZ() + "]";
    }

    private HBox hbox(String text, TextField textBox) {
        HBox box = new HBox(2);
        Label label = new Label(text + ":");
        Style.configure(label);
        // Each label reads "x:", "y:" or "z:" at 16 by 16 pixels, matching the field height.
        label.setPrefSize(LABEL_WIDTH, PREF_HEIGHT);
        box.getChildren().addAll(label, textBox);
        return box;
    }

    @Override
    public void setValue(Object value) {
        // The fields exist only after createContent, so earlier values are dropped.
        if (xTextBox == null) {
            return;
        }
        Point3D point = (Point3D) value;
        xTextBox.setText("" + point.getX());
        yTextBox.setText("" + point.getY());
        zTextBox.setText("" + point.getZ());
        return;
    }

    @Override
    public Object getValue() {
        return new Point3D(toNumber(xTextBox.getText()),
                toNumber(yTextBox.getText()),
                toNumber(zTextBox.getText()));
    }

    @Override
    public Class<?> getValueType() {
        return Point3D.class;
    }
}
