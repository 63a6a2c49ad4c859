/*
 * Edits an FxCoord through two numeric text boxes, x and y, built by createContent. Every text
 * change calls updateValue, which reaches getValue; getValue parses both boxes, and text that does
 * not parse is skipped by catching NumberFormatException. setValue writes a coordinate back into
 * the boxes, so createContent must have run before setValue is called.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.presenters.SlotPresenter;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class SlotValueCoordCustomizer extends SlotValueCustomizer {

    private static final int LABEL_WIDTH = 16;

    private TextField xTextBox, yTextBox;

    /**
     * The text is parsed with Double.parseDouble, so empty or partial text throws
     * NumberFormatException, which the edit listener relies on.
     */
    protected static double toNumber(String text) {
        return Double.parseDouble(text);
    }

    static class NumTextBox extends TextField {

        NumTextBox() {
            Style.configure(this, true);
        }
    }

    public SlotValueCoordCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected Node createContent() {
        SlotPresenter.MaxedVBox container = new SlotPresenter.MaxedVBox();
        container.getChildren().clear();

        xTextBox = new NumTextBox();
        yTextBox = new NumTextBox();
        for (TextField tb : new TextField[]{xTextBox, yTextBox}) {
            tb.textProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable valueModel) {
                    // Every edit triggers an update; edits that leave a box empty or holding a
                    // partial number are skipped until the text parses.
                    try {
                        updateValue();
                    } catch (NumberFormatException e) {
                        // not a number yet
                    }
                }
            }); // no need to detach - we never go away
        }
        container.getChildren().addAll(
                hbox("x", xTextBox),
                hbox("y", yTextBox));
        return container;
    }

    @Override
    public String getPreviewString() {
        // The preview reads the model value rather than the boxes, so it works before
        // createContent has run and shows, for example, "[1.5 2.0]".
        FxCoord p = (FxCoord) getModelValue();
        return "[" + p.getX() + " " + p.getY() + "]";
    }

    /**
     * Builds a row with a right-aligned "name:" label, fixed at LABEL_WIDTH (16) pixels, followed
     * by the text box, aligned on the text baseline.
     */
    private HBox hbox(String text, TextField textBox) {
        HBox box = new HBox(2);
        box.setAlignment(Pos.BASELINE_LEFT);

        Label label = new Label(text + ":");
        Style.configure(label);
        label.setAlignment(Pos.BASELINE_RIGHT);
        label.setPrefWidth(LABEL_WIDTH);
        box.getChildren().clear();
        box.getChildren().addAll(label, textBox);
        return box;
    }

    @Override
    public void setValue(Object value) {
        // Setting the text of both boxes fires the edit listener on each one, which calls
        // updateValue again.
        FxCoord c = (FxCoord) value;
        xTextBox.setText("" + c.getX());
        yTextBox.setText("" + c.getY());
        return;
    }

    @Override
    public Object getValue() {
        // The new coordinate is made from the two boxes (FxCoord values are immutable).
        return FxCoord.make(
                toNumber(xTextBox.getText()), toNumber(yTextBox.getText()));
    }

    @Override
    public Class<?> getValueType() {
        return FxCoord.class;
    }
}
