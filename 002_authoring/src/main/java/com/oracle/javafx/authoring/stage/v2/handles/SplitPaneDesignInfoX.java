package com.oracle.javafx.authoring.stage.v2.handles;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;

/**
 * Finds the dividers of a split pane among its skin nodes and works out divider moves. Bounds
 * are in the split pane's local coordinates.
 */
public class SplitPaneDesignInfoX {

    /**
     * The index must be below the number of divider nodes, else get throws
     * IndexOutOfBoundsException. The list is empty until the skin has added dividers.
     */
    public Bounds getDividerBounds(SplitPane splitPane, int dividerIndex) {
        return getDividerNodes(splitPane).get(dividerIndex).getBoundsInParent();
    }

    /**
     * @return the divider positions the split pane would have if divider dividerIndex were moved
     * to the scene point; the divider stays between its neighbours. The split pane is not changed.
     */
    public double[] simulateDividerMove(SplitPane splitPane, int dividerIndex, double sceneX, double sceneY) {
        // Cloned so writing into result never touches the array the split pane returned.
        final double[] result = splitPane.getDividerPositions().clone();
        final Point2D p = splitPane.sceneToLocal(sceneX, sceneY);
        final double pos;
        if (splitPane.getOrientation() == Orientation.HORIZONTAL) {
            // A fraction of the width: x 150 in a width of 600 gives 0.25.
            pos = p.getX() / splitPane.getWidth();
        } else {
            pos = p.getY() / splitPane.getHeight();
        }
        // Clamped between the neighbouring dividers, or 0 and 1 at the ends. With neighbours at
        // 0.3 and 0.7, a position of 0.9 becomes 0.7.
        final double min = dividerIndex == 0 ? 0.0 : result[dividerIndex - 1];
        final double max = dividerIndex == result.length - 1 ? 1.0 : result[dividerIndex + 1];
        result[dividerIndex] = Math.max(min, Math.min(max, pos));
        return result;
    }

    private static List<Node> getDividerNodes(SplitPane splitPane) {
        // The skin adds the dividers to the split pane's own children, in divider order.
        final List<Node> result = new ArrayList<>();
        for (Node n : splitPane.getChildrenUnmodifiable()) {
            // Recognised only by style class, so a skin that names its dividers differently yields
            // no nodes.
            if (n.getStyleClass().contains("split-pane-divider")) {  //NOI18N
                result.add(n);
            }
        }
        return result;
    }
}
