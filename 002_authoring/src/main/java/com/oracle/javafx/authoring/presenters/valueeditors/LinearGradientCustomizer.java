/*
 * Edits a LinearGradient: createContent adds four numeric text boxes for the start and end
 * coordinates to the vbox built by the superclass, and any non-empty edit pushes a new value
 * through updateValue. applyValue runs the shared gradient handling in the superclass and then
 * writes the gradient's coordinates into the boxes. getValue builds a new gradient from those
 * boxes, the superclass's stop editors, numStops, proportional and cycleMethod. getValue returns
 * null until createContent has created the boxes.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

public class LinearGradientCustomizer extends GradientCustomizer {

    private TextField startXtb, startYtb, endXtb, endYtb;

    public LinearGradientCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected Node createContent() {
        super.createContent();

        ObservableList<Node> nodes = FXCollections.observableArrayList();

        nodes.addAll(
                hbox("startX", (startXtb = new NumTextBox())),
                hbox("startY", (startYtb = new NumTextBox())),
                hbox("endX", (endXtb = new NumTextBox())),
                hbox("endY", (endYtb = new NumTextBox())));

        // An empty box does not call updateValue, so clearing a box before typing a new number
        // does not try to build a gradient from blank text.
        for (final TextField tb : new TextField[]{startXtb, startYtb, endXtb, endYtb}) {
            tb.textProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable valueModel) {
                    if (!tb.getText().isEmpty()) {
                        updateValue();
                    }
                }
            }); // no need to detach - the same scope TextField
        }

        // The coordinate rows go in at child index 3, so the first three children the superclass
        // put in the vbox stay above them.
        vbox.getChildren().addAll(3, nodes);
        return vbox;
    }

    @Override
    protected boolean applyValue(Object value) {
        boolean result;
        if (super.applyValue(value)) {
            // The text boxes exist only after createContent has run, so before that only the
            // superclass's part of the value is applied.
            if (vbox != null) {
                LinearGradient gradient = (LinearGradient) value;
                startXtb.setText("" + gradient.getStartX());
                startYtb.setText("" + gradient.getStartY());
                endXtb.setText("" + gradient.getEndX());
                endYtb.setText("" + gradient.getEndY());
            }
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    @Override
    public Object getValue() {
        if (startXtb == null) {
            return null; // too soon - content not created yet
        }

        final int editorCount = stopEditors.size();
        final int remaining = numStops - editorCount;
        ObservableList<Stop> stops = FXCollections.observableArrayList();

        if (editorCount != 0) {
            final StopEditor sEditor = stopEditors.get(editorCount - 1);
            Stop stop = sEditor.getStop();
            // Interpolation starts from the last editor unless that editor already sits at offset
            // 1.0; in that case it starts from the one before it. For example, with editor offsets
            // 0, 0.5 and 1.0 and numStops 5, interpolateFrom is 1 and the increment is (1 - 0.5) /
            // (5 - 1 - 1) ≈ 0.167. The stops then come out as 0, 0.5, 0.667 (the last editor's
            // colour, moved in), 0.833 (new blue) and 1.0 (new blue).
            final int interpolateFrom = (stop.getOffset() < 1.0) ? editorCount - 1 : editorCount - 2;
            final double interpolateFromOffset =
                    stopEditors.get(interpolateFrom).getStop().getOffset();
            final double increment = (1.0 - interpolateFromOffset) / (numStops - interpolateFrom - 1);

            for (int i = 0; i < numStops; i++) {
                stops.add(i < editorCount
                        ? // preserve editor colors up to the 2nd to last
                        new Stop((i == editorCount - 1 && remaining > 0 && i != interpolateFrom)
                            ? // and widen last if stops increased
                            interpolateFromOffset + increment
                            : stopEditors.get(i).getStop().getOffset(), // by increment

                            stopEditors.get(i).getStop().getColor())
                        : // slap on new stops near the end
                        new Stop((i == numStops - 1)
                            ? // end with 1.0
                            1.0
                            : interpolateFromOffset + (i - interpolateFrom) * increment,

                            Color.color(0, 0, (i + 1) / (float) numStops)));
            }
        }

        // Each coordinate is parsed with the proportional flag. If there are no stop editors, the
        // gradient is built with an empty stop array.
        return new LinearGradient(
                toNumber(startXtb.getText(), proportional),
                toNumber(startYtb.getText(), proportional),
                toNumber(endXtb.getText(), proportional),
                toNumber(endYtb.getText(), proportional),
                proportional,
                cycleMethod,
                stops.toArray(new Stop[0]));
    }

    @Override
    public Class<?> getValueType() {
        return LinearGradient.class;
    }

}
