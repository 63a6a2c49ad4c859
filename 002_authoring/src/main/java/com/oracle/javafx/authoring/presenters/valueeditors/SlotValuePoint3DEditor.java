/*
 * Edits a Point3D value through three number fields for x, y and z. getNode builds the fields,
 * labels and Enter handlers on its first call, and pressing Enter in a non-empty field calls
 * updateValue. setValue fills all three fields from the point, or passes each field to
 * handleUndeterminate for mixed or null values. getValue parses the fields, reading text that is
 * not a number as zero.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.util.Utils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SlotValuePoint3DEditor extends SlotValueEditor {
    private SmartTextField xTextField = new SmartTextField();
    private SmartTextField yTextField = new SmartTextField();
    private SmartTextField zTextField = new SmartTextField();
    /**
     * Filled only on the first getNode call; setTextFieldsReadOnly iterates it, so it needs
     * getNode to have run.
     */
    private SmartTextField[] textFields;

    private Label xLabel = new Label("X");
    private Label yLabel = new Label("Y");
    private Label zLabel = new Label("Z");

    private HBox hbox = new HBox(2);

    public SlotValuePoint3DEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    public Object getValue() {
        Point3D point3D = new Point3D(
            toNumber(xTextField.getText()),
            toNumber(yTextField.getText()),
            toNumber(zTextField.getText())
        );
        return point3D;
    }

    @Override
    public Node getNode() {
        // An empty box marks the first call, so the fields and handlers are built only once.
        if (hbox.getChildren().isEmpty()) {

            hbox.setAlignment(Pos.CENTER_LEFT);
            textFields = new SmartTextField[] { xTextField, yTextField, zTextField };

            xLabel.getStyleClass().add("topRightBottomLeftLabels");
            yLabel.getStyleClass().add("topRightBottomLeftLabels");
            zLabel.getStyleClass().add("topRightBottomLeftLabels");
            Label[] labels = { xLabel, yLabel, zLabel };
            // ii keeps labels in step with textFields, so both arrays must list x, y, z in the
            // same order.
            int ii = 0;
            for (final TextField tf : textFields) {
                tf.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        // An empty field commits nothing, so clearing a coordinate has no effect
                        // until a number is entered.
                        if (!tf.getText().isEmpty()) {
                            updateValue();
                        }
                    }
                });
                VBox vbox = new VBox();
                vbox.setAlignment(Pos.CENTER_LEFT);
                Label label = labels[ii];
                label.getStyleClass().add("editor-label");
                vbox.getChildren().addAll(label, tf);
                hbox.getChildren().add(vbox);
                ii++;
            }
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
        Point3D point3D = null;
        
        if (isUndeterminate(value)) {
            setUndeterminate(true);
        } else {
            setUndeterminate(false);
            point3D = (Point3D)value;
        }
        if (point3D != null) {
            // All three fields are overwritten on each call, even when their text already matches.
            xTextField.setText(Utils.valueAsString(point3D.getX()));
            yTextField.setText(Utils.valueAsString(point3D.getY()));
            zTextField.setText(Utils.valueAsString(point3D.getZ()));           
        } else {
            // Reached for mixed values and for null.
            handleUndeterminate(xTextField);
            handleUndeterminate(yTextField);
            handleUndeterminate(zTextField);
        }
    }

    @Override
    public Class<?> getValueType() {
        // Reports Point3D, the class of the value getValue builds.
        return getValue().getClass();
    }
    
    /**
     * Unparsable text becomes 0.0; for example x "1.5", y "abc", z "2" reads as (1.5, 0.0, 2.0).
     */
    protected static double toNumber(String text) {
        try{
            return Double.parseDouble(text);
        }catch(NumberFormatException nfe){
            return 0D;
        }
    }        
}
