package com.oracle.javafx.authoring.stage.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.Pane;

/**
 * Pane showing a clipped content node with horizontal and vertical scroll bars
 * and optional accessory nodes next to the bars.
 */
public class ExtendedScrollPane extends Pane {

    private final ClipPane clipPane = new ClipPane();
    private final ScrollBar hScrollBar = new ScrollBar();
    private final ScrollBar vScrollBar = new ScrollBar();
    /**
     * Optional nodes displayed to the left of the horizontal ScrollBar and above the vertical ScrollBar
     * (default JFX scrollbar does not show these).
     */
    private Node hAccessoryNode;
    private Node vAccessoryNode;
    /**
     * AtomicBoolean for tracking if we should ignore changes from horizontal or vertical scroll
     * bars. These events are ignored while layout updates the scroll bars from the
     * clip pane's scroll point.
     */
    private AtomicBoolean disableScrollBarEvents = new AtomicBoolean();
    /**
     * Bound to the horizontal bar's value; each invalidation pushes the bar position into the clip
     * pane unless layout itself is setting the bar.
     */
    private DoubleProperty hScrollBarValue = new SimpleDoubleProperty() {

        @Override
        protected void invalidated() {
            super.invalidated();
            get(); // a JavaFX 21 property reports no further invalidation until it is read
            if (disableScrollBarEvents.get() == false) {
                // Update scroll point from scroll bar value
                clipPane.updateFromScrollBar(hScrollBar);
            }
        }
    };
    private DoubleProperty vScrollBarValue = new SimpleDoubleProperty() {

        @Override
        protected void invalidated() {
            super.invalidated();
            get(); // a JavaFX 21 property reports no further invalidation until it is read
            if (disableScrollBarEvents.get() == false) {
                // Update scroll point from scroll bar value
                clipPane.updateFromScrollBar(vScrollBar);
            }
        }
    };

    public ExtendedScrollPane() {
        // Link our ObservableDoubleValues to scroll bar values 
        hScrollBarValue.bind(hScrollBar.valueProperty());
        vScrollBarValue.bind(vScrollBar.valueProperty());

        hScrollBar.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
        vScrollBar.setOrientation(javafx.geometry.Orientation.VERTICAL);

        getChildren().add(clipPane);
        getChildren().add(hScrollBar);
        getChildren().add(vScrollBar);
    }

    /**
     * Optional node displayed by this pane. This node is clipped to size of the viewport.
     * @return node to be clipped
     */
    public Node getContentNode() {
        return clipPane.getNode();
    }

    public void setContentNode(Node contentNode) {
        clipPane.setNode(contentNode);
    }

    /**
     * Optional node displayed to the left of the horizontal ScrollBar.
     * @return node
     */
    public Node getHAccessoryNode() {
        return hAccessoryNode;
    }

    public void setHAccessoryNode(Node accessoryNode) {
        if (hAccessoryNode != null) {
            getChildren().remove(hAccessoryNode);
        }
        hAccessoryNode = accessoryNode;
        if (hAccessoryNode != null) {
            getChildren().add(hAccessoryNode);
        }
        requestLayout();
    }

    /**
     * Optional node displayed above the vertical ScrollBar.
     * @return node
     */
    public Node getVAccessoryNode() {
        return vAccessoryNode;
    }

    public void setVAccessoryNode(Node accessoryNode) {
        if (vAccessoryNode != null) {
            getChildren().remove(vAccessoryNode);
        }
        vAccessoryNode = accessoryNode;
        if (vAccessoryNode != null) {
            getChildren().add(vAccessoryNode);
        }
        requestLayout();
    }

    /**
     * Width available for the content node beside the vertical scrollbar
     * @return width
     */
    public double getContentAvailableWidth() {
        // Floored so the content area is a whole number of pixels; non-positive widths yield 0.
        if (getWidth() <= 0.0) {
            return 0.0;
        } else {
            return Math.floor(getWidth() - vScrollBar.getWidth());
        }
    }

    /**
     * Height available for the content node above the horizontal scrollbar
     * @return height
     */
    public double getContentAvailableHeight() {
        if (getHeight() <= 0.0) {
            return 0.0;
        } else {
            return Math.floor(getHeight() - hScrollBar.getHeight());
        }
    }
    
    /**
     * The Point in the content node's coordinate space that is at the upper left of the clip pane.
     * 
     * @return point representing the upper left of the clip pane
     */
    public Point2D getScrollPoint() {
        return clipPane.getScrollPoint();
    }

    public void setScrollPoint(double x, double y) {
        clipPane.setScrollPoint(x, y);
    }
    
    /* 
     * Moves the scroll point so that the given node is centered in the viewport.
     * The node must be contained in the content node.
     */
    public void centerToNode(Node targetNode) {
        clipPane.centerToNode(targetNode);
    }
    
    /**
     * ObservableDoubleValue bound to horizontal scroll bar's value.
     * @return value
     */
    public ObservableDoubleValue hValueProperty() {
        // Return our double property because it has a public bind method
        return hScrollBarValue;
    }

    public double getHValue() {
        return hScrollBar.getValue();
    }

    /**
     * ObservableDoubleValue bound to vertical scroll bar's value.
     * @return value
     */
    public ObservableDoubleValue vValueProperty() {
        // Return our double property because it has a public bind method
        return vScrollBarValue;
    }

    public double getVValue() {
        return vScrollBar.getValue();
    }

    /**
     * ScrollBar on the bottom of this Pane.  This may be modified 
     * as needed.
     * 
     * @return horizontal scrollBar 
     */
    public ScrollBar getHScrollBar() {
        return hScrollBar;
    }

    /**
     * ScrollBar on the right of this Pane.  This may be modified 
     * as needed.
     * 
     * @return vertical scrollBar
     */
    public ScrollBar getVScrollBar() {
        return vScrollBar;
    }
    
    
    @Override
    public double computePrefWidth(double height) {
        // A given height excludes the horizontal bar before asking the content; -1 means no
        // constraint and is passed through.
        if (height != -1) {
            height -= hScrollBar.prefHeight(-1); // Subtract horizontal scroll bar height        
        }
        double clipWidth = clipPane.prefWidth(height);
        double barWidth = hScrollBar.getMinWidth();
        if (hAccessoryNode != null) {
            barWidth += hAccessoryNode.prefWidth(hScrollBar.prefHeight(-1));
        }
        // Wide enough for the content or for the bar row with its accessory, whichever is larger,
        // plus the vertical bar.
        return Math.max(clipWidth, barWidth) + vScrollBar.prefWidth(-1);
    }

    @Override
    public double computePrefHeight(double width) {
        if (width != -1) {
            width -= vScrollBar.prefWidth(-1); // Subtract vertical scroll bar width       
        }
        double clipHeight = clipPane.prefHeight(width);
        double barHeight = vScrollBar.getMinHeight();
        if (vAccessoryNode != null) {
            barHeight += vAccessoryNode.prefHeight(vScrollBar.prefWidth(-1));
        }
        double result = Math.max(clipHeight, barHeight) + hScrollBar.prefHeight(-1);
        result = Math.ceil(result);
        return result;
    }

    @Override
    public void layoutChildren() {

        // Get preferred dimensions of scroll bars
        double vScrollBarWidth = Math.ceil(vScrollBar.prefWidth(-1));
        double hScrollBarHeight = Math.ceil(hScrollBar.prefHeight(-1));

        double hAccessoryWidth = hAccessoryNode == null ? 0 : hAccessoryNode.prefWidth(-1);
        double vAccessoryHeight = vAccessoryNode == null ? 0 : vAccessoryNode.prefHeight(-1);
        
        double contentWidth = getWidth() - vScrollBarWidth;
        double contentHeight = getHeight() - hScrollBarHeight;
        // The horizontal bar gets what remains after its accessory and the vertical bar's column.
        double hScrollBarWidth = getWidth() - hAccessoryWidth - vScrollBarWidth;
        double vScrollBarHeight = getHeight() - vAccessoryHeight - hScrollBarHeight;
        // Accessory nodes share the thickness of the bar they sit next to.
        double hAccessoryHeight = hScrollBarHeight;
        double vAccessoryWidth = vScrollBarWidth;
        
        // Make sure all sizes are at least 0
        contentWidth = Math.max(0, contentWidth);
        contentHeight = Math.max(0, contentHeight);
        hScrollBarWidth = Math.max(0, hScrollBarWidth);
        vScrollBarHeight = Math.max(0, vScrollBarHeight);
        hAccessoryHeight = Math.max(0, hAccessoryHeight);
        vAccessoryWidth = Math.max(0, vAccessoryWidth);

        // Resize content, bars and accessory nodes
        clipPane.resize(contentWidth, contentHeight);
        hScrollBar.resize(hScrollBarWidth, hScrollBarHeight);
        vScrollBar.resize(vScrollBarWidth, vScrollBarHeight);
        if (hAccessoryNode != null) {
            hAccessoryNode.resize(hAccessoryWidth, hAccessoryHeight);
        }
        if (vAccessoryNode != null) {
            vAccessoryNode.resize(vAccessoryWidth, vAccessoryHeight);
        }

        // Relocate bars.  Always align the bars with the side of the ExtendedScrollPane.
        vScrollBar.relocate(contentWidth, vAccessoryHeight);
        hScrollBar.relocate(hAccessoryWidth, contentHeight);
        if (hAccessoryNode != null) {
            hAccessoryNode.relocate(0, contentHeight);
        }
        if (vAccessoryNode != null) {
            vAccessoryNode.relocate(contentWidth, 0);
        }

        // Update scroll bars value, min, max, and visible amount
        // disable events (because we are changing value in response to scroll point change, 
        // and we don't want to change the scroll point back)
        boolean wasDisabled = disableScrollBarEvents.getAndSet(true);
        try {
            clipPane.updateScrollBar(hScrollBar);
            clipPane.updateScrollBar(vScrollBar);
        } finally {
            disableScrollBarEvents.set(wasDisabled);
        }

    }
}
