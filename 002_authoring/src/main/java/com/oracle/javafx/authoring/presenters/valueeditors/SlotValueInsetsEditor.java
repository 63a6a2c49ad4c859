/*
 * Edits an Insets value through four number fields for top, right, bottom and left. The first
 * getNode call builds the field layout and the action handlers, and pressing Enter in a field
 * calls updateValue. setValue writes each side's text only when it differs from what the field
 * shows, and for mixed or null values hands every field to handleUndeterminate. getValue parses
 * the four fields, and text that is not a number counts as a zero side.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.util.Utils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SlotValueInsetsEditor extends SlotValueEditor {

    private SmartTextField topTextField = new SmartTextField();
    private SmartTextField rightTextField = new SmartTextField();
    private SmartTextField bottomTextField = new SmartTextField();
    private SmartTextField leftTextField = new SmartTextField();
    /**
     * Filled only on the first getNode call; setTextFieldsReadOnly iterates it, so it needs
     * getNode to have run.
     */
    private SmartTextField[] textFields;

    private Label topLabel = new Label("TOP");
    private Label rightLabel = new Label("RIGHT");
    private Label bottomLabel = new Label("BOTTOM");
    private Label leftLabel = new Label("LEFT");

    private HBox hbox = new HBox(2);

    public SlotValueInsetsEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    public Object getValue() {
        Insets insets = new Insets(
            toNumber(topTextField.getText()),
            toNumber(rightTextField.getText()),
            toNumber(bottomTextField.getText()),
            toNumber(leftTextField.getText())
        );
        return insets;
    }

    @Override
    public Node getNode() {
        // An empty children list marks the first call; later calls reuse the fields and handlers
        // built here.
        if (hbox.getChildren().isEmpty()) {

            hbox.setAlignment(Pos.CENTER_LEFT);
            textFields = new SmartTextField[] { topTextField, rightTextField, bottomTextField, leftTextField };

            topLabel.getStyleClass().add("topRightBottomLeftLabels");
            rightLabel.getStyleClass().add("topRightBottomLeftLabels");
            bottomLabel.getStyleClass().add("topRightBottomLeftLabels");
            leftLabel.getStyleClass().add("topRightBottomLeftLabels");
            Label[] labels = { topLabel, rightLabel, bottomLabel, leftLabel };
            // ii walks labels in step with textFields, so both arrays must keep the same top,
            // right, bottom, left order.
            int ii = 0;
            for (final TextField tf : textFields) {
                tf.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        // In a mixed selection an empty field is not committed, so the other
                        // selected values keep their sides.
                        if (isUndeterminate() && tf.getText().isEmpty()) {
                            return;   // we never explicitly set it to this
                        }
                        updateValue();
                    }
                });
                VBox vbox = new VBox();
                vbox.setAlignment(Pos.CENTER_LEFT);
                Label label = labels[ii];
                vbox.getChildren().addAll(label, tf);
                hbox.getChildren().add(vbox);
                ii++;
            }
            // Read-only editors make the fields non-focusable, non-editable and styled read-only,
            // once, when the fields are created.
            if (isReadOnly()) {
                setTextFieldsReadOnly();
            }
        }

        if (isBindingMode()) {
            return super.getNode();
        } else {
            return hbox;
        }
    }

    public final void setTextFieldsReadOnly() {
        for (TextField tf : textFields) {
            tf.setFocusTraversable(false);
            tf.setEditable(false);
            tf.getStyleClass().add("read-only");
        }
    }

    @Override
    public void setValue(Object value) {
        Insets insets = null;
        if (isUndeterminate(value)) {
            setUndeterminate(true);
        } else {
            setUndeterminate(false);
            insets = (Insets)value;
        }
        
        if (insets != null) {
            // Each side is formatted with Utils.valueAsString and written only if the field
            // doesn't already show that text, so unchanged sides are not rewritten.
            if (!topTextField.getText().equals(Utils.valueAsString(insets.getTop()))) {
                topTextField.setText(Utils.valueAsString(insets.getTop()));
            }
            if (!rightTextField.getText().equals(Utils.valueAsString(insets.getRight()))) {
                rightTextField.setText(Utils.valueAsString(insets.getRight()));
            }
            if (!bottomTextField.getText().equals(Utils.valueAsString(insets.getBottom()))) {
                bottomTextField.setText(Utils.valueAsString(insets.getBottom()));
            }
            if (!leftTextField.getText().equals(Utils.valueAsString(insets.getLeft()))) {
                leftTextField.setText(Utils.valueAsString(insets.getLeft()));
            }
        } else {
            // Reached both for a mixed value and for null, since in either case insets stays null.
            handleUndeterminate(topTextField);
            handleUndeterminate(rightTextField);
            handleUndeterminate(bottomTextField);
            handleUndeterminate(leftTextField);
        }
    }

    @Override
    public Class<?> getValueType() {
        // Derived from a freshly built value, so it reports the Insets class.
        return getValue().getClass();
    }
    
    /**
     * Text that is not a number becomes 0.0; for example "abc" or an empty field gives a zero
     * side.
     */
    protected static double toNumber(String text) {
        try{
            return Double.parseDouble(text);
        }catch(NumberFormatException nfe){
            return 0D;
        }
    }        
}
