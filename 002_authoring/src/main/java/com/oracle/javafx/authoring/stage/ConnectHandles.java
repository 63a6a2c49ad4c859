/*
 * Draws the connector feedback for a Connect drag: a red shadowed line from the source node's
 * center to the pointer, with a circle at each end. The source center is fixed once at
 * construction in selection-group coordinates. addHandles creates all three shapes collapsed at
 * that point, and updateTargetPos then moves only the line's end and the target circle.
 * updateTargetPos dereferences the line and circle, so it works only after addHandles has run.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.util.Utilities;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import javax.annotation.Nonnull;

/**
 * Feedback for a Connect operation: a line with end circles from the center of
 * the source node to the mouse position.
 */
public class ConnectHandles extends NodeHandles {

    private static final int CIRCLE_RADIUS = 4;
    private static final double CONNECTOR_LINE_WIDTH = 1.5;
    private static final Color CONNECTOR_COLOR = Color.RED;
    private Line line;
    private Circle sourceCircle;
    private Circle targetCircle;

    private final Bounds startBounds;
    private final double startX;
    private final double startY;

    public ConnectHandles(@Nonnull StageView editor, @Nonnull Node node) {
        super(editor);
        setNode(node);
        // Start bounds are captured once; the line's start does not follow the source if it moves
        // during the drag.
        startBounds =
                editor.getLegacySelectionGroup().sceneToLocal(node.localToScene(node.getLayoutBounds()));
        startX = startBounds.getMinX() + (startBounds.getWidth() / 2);
        startY = startBounds.getMinY() + (startBounds.getHeight() / 2);
    }

    @Override
    public void attach() {
        super.attach(); 
    }

    /**
     * Left empty, so the connector shapes are never repositioned from the node's geometry.
     */
    @Override
    protected void positionStuff(@Nonnull Node node, @Nonnull Group g) {
    }

    @Override
    public void updateNodeBounds() {
        // The base bounds update runs only until the connector shapes exist.
        if (line == null) {
            super.updateNodeBounds();
        }
    }

    @Override
    protected void addHandles(@Nonnull Node node, NodeSequence g) {
        assert line == null;

        line =
                StageFactory.createLine(startX, startY, startX, startY, CONNECTOR_LINE_WIDTH,
                CONNECTOR_COLOR);
        InteractionManager.setUnselectable(line, true);
        // One shadow instance is shared by the line and both circles.
        DropShadow lineShadow = new DropShadow();
        lineShadow.setOffsetX(2);
        lineShadow.setOffsetY(6);
        lineShadow.setRadius(10);
        line.setEffect(lineShadow);
        g.insert(line);

        sourceCircle =
                StageFactory.createCircle(startX, startY, CIRCLE_RADIUS, CONNECTOR_COLOR, 0f,
                Color.TRANSPARENT);
        InteractionManager.setUnselectable(sourceCircle, true);
        sourceCircle.setEffect(lineShadow);
        g.insert(sourceCircle);

        targetCircle =
                StageFactory.createCircle(startX, startY, CIRCLE_RADIUS, CONNECTOR_COLOR, 0f,
                Color.TRANSPARENT);
        InteractionManager.setUnselectable(targetCircle, true);
        targetCircle.setEffect(lineShadow);
        g.insert(targetCircle);
    }

    /**
     * Expects selection-group local coordinates, which Connect.update produces from the scene
     * position.
     */
    public void updateTargetPos(FxCoord selectionMouseCoord) {
        double mx = selectionMouseCoord.getX();
        double my = selectionMouseCoord.getY();
        line.setEndX(mx);
        line.setEndY(my);
        targetCircle.setCenterX(mx);
        targetCircle.setCenterY(my);
    }

    public void front() {
        // The group is brought forward only if one is found for the source node.
        Group g = findSelectionGroup(getNode());
        if (g != null) {
            Utilities.toFront(g);
        }
    }
}
