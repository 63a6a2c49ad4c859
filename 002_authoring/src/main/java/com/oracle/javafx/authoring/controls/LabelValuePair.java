/*
 * Pairs an optional Label with a value node, plus a cog-button flag and the label's vertical
 * alignment, which starts as CENTER.
 */
package com.oracle.javafx.authoring.controls;

import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

public class LabelValuePair extends BunElement {
    private Label label;
    private Node value;
    private boolean hasCogButton;

    private VPos labelVPos;

    public LabelValuePair(String labelText, Node value) {
        // No hint text and no cog button.
        this(labelText, null, value, false);
    }

    public LabelValuePair(String labelText, String hintText, Node value, boolean hasCogButton) {
        // The label text is also the element name, so null text gives a null name and no Label.
        super(labelText);
        label = null;
        labelVPos = VPos.CENTER;
        if (labelText != null) {
            label = new Label(labelText);
            // A tooltip is made only when both label text and hint text exist, fixed at 180 wide
            // and wrapping long hints.
            if (hintText != null) {
                Tooltip tooltip = new Tooltip(hintText);
                tooltip.setPrefWidth(180);
                tooltip.setWrapText(true);
                label.setTooltip(tooltip);
            }
        }
        this.value = value;
        this.hasCogButton = hasCogButton;
    }

    public Label getLabel() {
        return label;
    }

    public Node getValue() {
        return value;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public boolean hasCogButton() {
        return hasCogButton;
    }

    public VPos getLabelVPos() {
        return labelVPos;
    }

    public void setLabelVPos(VPos v) {
        labelVPos = v;
    }
}
