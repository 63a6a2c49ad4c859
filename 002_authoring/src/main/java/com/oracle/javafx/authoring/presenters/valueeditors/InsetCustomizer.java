/*
 * Edits an Insets value through four text fields for top, right, bottom and left. createContent
 * builds the fields in labelled rows, and each field calls updateValue when its text changes to
 * something non-empty. getValue parses all four fields into a new Insets, reading unparseable text
 * as 0. setValue copies an Insets back into the fields and has no effect until createContent has
 * run.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.presenters.SlotPresenter;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Supports editing of Insets
 */
public class InsetCustomizer extends SlotValueCustomizer {
    private static final int LABEL_WIDTH = 50;
    private static final int PREF_HEIGHT = 16;
    private TextField tTextBox;
    private TextField rTextBox;
    private TextField bTextBox;
    private TextField lTextBox;

    /**
     * Any text Double.parseDouble rejects, including an empty field, reads as 0.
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
            setPrefHeight(PREF_HEIGHT);
        }
    }
    public InsetCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected Node createContent() {
        SlotPresenter.MaxedVBox vbox = new SlotPresenter.MaxedVBox();
        vbox.getChildren().clear();
        tTextBox = new NumTextBox();
        rTextBox = new NumTextBox();
        bTextBox = new NumTextBox();
        lTextBox = new NumTextBox();       
        for (TextField tb : new TextField[]{tTextBox, rTextBox, bTextBox, lTextBox}) {
            tb.textProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    // An emptied field triggers no update, so clearing a box before typing a new
                    // number does not push a value at that moment.
                    if (!tb.getText().isEmpty()) {
                        updateValue();
                    }
                }

            });
        }
        vbox.getChildren().addAll(
            hbox("top", tTextBox),
            hbox("right", rTextBox),
            hbox("bottom", bTextBox),
            hbox("left", lTextBox)
        );
        return vbox;
    }

    @Override
    public String getPreviewString() {
        Insets p = (Insets) getModelValue();
        if (p == null) {
            return "[workaround RT-11102]";
        }
        // Lists the four sides in order, so Insets(1, 2, 3, 4) gives "[1.0 2.0 3.0 4.0]".
        return "[" + p.getTop() + " " + p.getRight() + " " + p.getBottom() + " " + p.getLeft() + "]";
    }
    
    private HBox hbox(String text, TextField textBox) {
        HBox hbox = new HBox(2);
        Label label = new Label(text + ":");
        Style.configure(label);
        label.setPrefSize(LABEL_WIDTH, PREF_HEIGHT);
        hbox.getChildren().addAll(label, textBox);
        return hbox;
    }
            
    @Override
    public void setValue(Object value) {
        // Before createContent the fields do not exist, so the value is dropped; a null value also
        // leaves the fields unchanged.
        if (tTextBox == null) {
            return;
        }
        Insets insets = (Insets) value;
        if (insets != null) {
            // Each setText that changes a field's text fires that field's listener, so applying
            // one value can call updateValue up to four times.
            tTextBox.setText("" + insets.getTop());
            rTextBox.setText("" + insets.getRight());
            bTextBox.setText("" + insets.getBottom());
            lTextBox.setText("" + insets.getLeft());
        }
        return;
    }

    @Override
    public Object getValue() {
        // A new Insets is built from the current texts on every call, in constructor order: top,
        // right, bottom, left.
        return new Insets(
           toNumber(tTextBox.getText()),
           toNumber(rTextBox.getText()),
           toNumber(bTextBox.getText()),
           toNumber(lTextBox.getText())
        );
    }

    @Override
    public Class<?> getValueType() {
        return Insets.class;
    }
}
