/*
 * Edits a RadialGradient in the same way as the linear customizer. createContent inserts five
 * numeric boxes (center, radius, focus angle, focus distance) into the superclass's vbox, and each
 * non-empty edit calls updateValue. applyValue copies an incoming gradient into the boxes once
 * they exist. getValue rebuilds the stop list from the stop editors and numStops, interpolating
 * any added stops toward offset 1.0. The focus values are passed through range-limited parsing,
 * while the center and radius are parsed with the proportional flag.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

public class RadialGradientCustomizer extends GradientCustomizer {

    private TextField centerXtb, centerYtb, radiustb, focusAngletb, focusDistancetb;

    public RadialGradientCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected Node createContent() {
        super.createContent();

        ObservableList<Node> nodes = FXCollections.observableArrayList();

        nodes.addAll(
                hbox("centerX", (centerXtb = new NumTextBox())),
                hbox("centerY", (centerYtb = new NumTextBox())),
                hbox("radius", (radiustb = new NumTextBox())),
                hbox("focus angle", (focusAngletb = new NumTextBox())),
                hbox("focus distance", (focusDistancetb = new NumTextBox())));

        // Center, radius, focus angle and focus distance edits all trigger an immediate update.
        for (final TextField tb : new TextField[]{centerXtb, centerYtb, radiustb, focusAngletb, focusDistancetb}) {
            tb.textProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable valueModel) {
                    if (!tb.getText().isEmpty()) {
                        updateValue();
                    }
                }
            });// no need to detach - the same scope TextField
        }

        // The tooltips state the ranges that getValue also passes to toConstrainedNumber for these
        // two fields.
        focusAngletb.setTooltip(new Tooltip("0 to 360 degrees "));
        focusDistancetb.setTooltip(new Tooltip("-1 to 1 (proportional) "));

        // The rows are inserted at child index 3 of the superclass's vbox, after its first three
        // children.
        vbox.getChildren().addAll(3, nodes);
        return vbox;
    }

    @Override
    protected boolean applyValue(Object value) {
        boolean result;
        if (super.applyValue(value)) {
            // The vbox is null until createContent has run, and only then do the boxes exist to
            // receive the gradient's numbers.
            if (vbox != null) {
                RadialGradient gradient = (RadialGradient) value;
                centerXtb.setText("" + gradient.getCenterX());
                centerYtb.setText("" + gradient.getCenterY());
                radiustb.setText("" + gradient.getRadius());
                focusAngletb.setText("" + gradient.getFocusAngle());
                focusDistancetb.setText("" + gradient.getFocusDistance());
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public Object getValue() {
        final int editorCount = stopEditors.size();
        final int remaining = numStops - editorCount;
        ObservableList<Stop> stops = FXCollections.observableArrayList();

        if (editorCount != 0) {
            // If the last editor is below 1.0 it becomes the base for interpolation; otherwise the
            // second-to-last one does. For example, with editor offsets 0.0 and 0.4 and numStops
            // 4, interpolateFrom is 1 and the increment is (1 - 0.4) / (4 - 1 - 1) = 0.3. The
            // stops are then 0.0, 0.4 (kept, because i equals interpolateFrom), 0.7 with blue 3/4,
            // and 1.0 with blue 1.
            int interpolateFrom = (stopEditors.get(editorCount - 1).getStop().getOffset() < 1.0) ? editorCount - 1 : editorCount - 2;
            double interpolateFromOffset =
                    stopEditors.get(interpolateFrom).getStop().getOffset();
            double increment = (1.0 - interpolateFromOffset) / (numStops - interpolateFrom - 1);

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

        // The JavaFX constructor takes its arguments in the order focus angle, focus distance,
        // centerX, centerY, radius. The two focus values are limited to 0–360 and -1–1; the other
        // three go through toNumber with the proportional flag.
        RadialGradient radialGradient =
                new RadialGradient(
                toConstrainedNumber(focusAngletb.getText(), 0.0, 360.0, 360.0),
                toConstrainedNumber(focusDistancetb.getText(), -1.0, 1.0, 0.0),
                toNumber(centerXtb.getText(), proportional),
                toNumber(centerYtb.getText(), proportional),
                toNumber(radiustb.getText(), proportional),
                proportional,
                cycleMethod,
                stops.toArray(new Stop[0]));
        return radialGradient;
    }

    @Override
    public Class<?> getValueType() {
        return RadialGradient.class;
    }
}
