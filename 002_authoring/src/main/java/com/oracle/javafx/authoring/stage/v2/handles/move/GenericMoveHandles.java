package com.oracle.javafx.authoring.stage.v2.handles.move;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeType;

/**
 * Handles that outline a target while it is being moved. Every frame is added to one group, so a
 * single translation shifts them all by the drag displacement.
 */
public class GenericMoveHandles<T extends Node> extends HandlesV2<T> {

    /**
     * Parent of all the frames. It is re-added on each update, and only its translation changes
     * during a drag.
     */
    private final Group displacedGroup = new Group();

    public GenericMoveHandles(T target) {
        super(target);
    }

    /*
     * Updates the displacement. The scene displacement is converted into the local
     * coordinate system of these handles, snapped to pixels.
     */
    public void setDisplacement(double sceneDX, double sceneDY) {
        // Snapping both ends before subtracting keeps the delta a whole number of local pixels, so
        // the frames stay crisp while they move.
        final boolean snapToPixel = true;
        Point2D localDXY = sceneToLocalDisplacement(sceneDX, sceneDY, snapToPixel);
        displacedGroup.setTranslateX(localDXY.getX());
        displacedGroup.setTranslateY(localDXY.getY());
    }

    /**
     * Top-left of the displaced group's layout bounds in scene coordinates, so it includes the
     * current translation.
     */
    public Point2D getDisplacedMin() {
        Bounds b = displacedGroup.getLayoutBounds();
        return displacedGroup.localToScene(b.getMinX(), b.getMinY());
    }

    /*
     * Make the handles represent the state of the target node.
     */
    @Override
    protected void update() {
        // Old frames are dropped first, so when either scene is missing the handles are left
        // empty.
        getChildren().clear();
        displacedGroup.getChildren().clear();
        if (getScene() == null) {
            return;
        }
        if (getTarget().getScene() == null) {
            return;
        }
        assert getScene() == getTarget().getScene();

        // The group goes in before createChildren because addSaltire adds its frames to this
        // group.
        getChildren().add(displacedGroup);
        createChildren();

        // After the addition of UI elements to our component,
        // process CSS so that all styling information is computed.
        Deprecation.processCSS(this, true);
    }

    /*
     * Enclose the displaced bounds in a saltire. When the target has children also enclose
     * the children in saltires.
     */
    protected void createChildren() {
        addSaltire(getTarget());
    }

    /*
     * Add a saltire corresponding to the node's layoutBounds. Also, if the node has children using
     * the dictionary for this node, add corresponding saltires after transforming the children's
     * layoutBounds into this nodes layoutBounds reference frame.
     */

    protected void addSaltire(Node node) {
        assert node != null;
        List<Node> nodeChildren = new ArrayList<Node>();
        // Only container definitions list children. Children that are not Nodes, such as Tabs, are
        // skipped because they have no bounds to frame.
        ComponentDefinition cd = ComponentDictionary.lookupDefinition(node.getClass());
        if (cd instanceof ContainerComponentDefinition) {
            for (Object child : ((ContainerComponentDefinition) cd).listChildren(node)) {
                if (child instanceof Node) {
                    nodeChildren.add((Node) child);
                }
            }
        }

        final boolean snapToPixel = true;
        Bounds tb = node.getLayoutBounds();
        Point2D p0 = nodeToTracker(node, tb.getMinX(), tb.getMinY(), snapToPixel);
        Point2D p1 = nodeToTracker(node, tb.getMaxX(), tb.getMinY(), snapToPixel);
        Point2D p2 = nodeToTracker(node, tb.getMaxX(), tb.getMaxY(), snapToPixel);
        Point2D p3 = nodeToTracker(node, tb.getMinX(), tb.getMaxY(), snapToPixel);
        // Only a node with no listed children gets the diagonals, so a container shows a plain
        // frame with crossed frames for its leaves.
        addSaltire(p0, p1, p2, p3, nodeChildren.isEmpty());

        // The recursion follows the dictionary's child lists down to leaves, adding one frame per
        // node.
        for (Node child : nodeChildren) {
            addSaltire(child);
        }
    }

    /*
     * Add a frame through the four points, crossed by its diagonals if requested.
     */
    protected void addSaltire(Point2D p0, Point2D p1, Point2D p2, Point2D p3, boolean crossed) {
        Path frame = new Path();
        List<PathElement> elements = frame.getElements();
        frame.setStrokeType(StrokeType.CENTERED);
        frame.getStyleClass().add("stage-view-handle-path");
        elements.clear();
        // Each corner is pulled half a pixel inward, toward the inside of the frame. With snapped
        // corners, this puts a 1-pixel centered stroke on pixel centers and inside the bounds. For
        // example, p0 (10,10) and p2 (50,30) give a stroke from 10.5,10.5 to 49.5,29.5.
        elements.add(new MoveTo(p0.getX() + 0.5, p0.getY() + 0.5));
        elements.add(new LineTo(p1.getX() - 0.5, p1.getY() + 0.5));
        elements.add(new LineTo(p2.getX() - 0.5, p2.getY() - 0.5));
        elements.add(new LineTo(p3.getX() + 0.5, p3.getY() - 0.5));
        elements.add(new ClosePath());
        if (crossed) {
            // The diagonals reuse the inset corners, so they meet the frame exactly.
            elements.add(new MoveTo(p0.getX() + 0.5, p0.getY() + 0.5));
            elements.add(new LineTo(p2.getX() - 0.5, p2.getY() - 0.5));
            elements.add(new MoveTo(p1.getX() - 0.5, p1.getY() + 0.5));
            elements.add(new LineTo(p3.getX() + 0.5, p3.getY() - 0.5));
        }
        displacedGroup.getChildren().add(frame);
    }

    /*
     * Assuming that we are given bounds that represent a rectangular area, add a path object representing
     * a saltire over the given bounds.
     */
    protected void addSaltire(Bounds b, boolean crossed) {
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(b.getMinX(), b.getMinY(), snapToPixel);
        Point2D p1 = targetToTracker(b.getMaxX(), b.getMinY(), snapToPixel);
        Point2D p2 = targetToTracker(b.getMaxX(), b.getMaxY(), snapToPixel);
        Point2D p3 = targetToTracker(b.getMinX(), b.getMaxY(), snapToPixel);

        addSaltire(p0, p1, p2, p3, crossed);
    }

    /**
     * Both the origin and the displaced point are mapped, so only the linear part of the transform
     * remains. For example, at a scale of 2 a scene delta of (10,0) becomes (5,0).
     */
    private Point2D sceneToLocalDisplacement(double sceneDX, double sceneDY, boolean snapToPixel) {
        Point2D p0 = sceneToLocal(0, 0);
        Point2D p1 = sceneToLocal(sceneDX, sceneDY);
        if (snapToPixel) {
            p0 = new Point2D(Math.round(p0.getX()), Math.round(p0.getY()));
            p1 = new Point2D(Math.round(p1.getX()), Math.round(p1.getY()));
        }
        return new Point2D(p1.getX() - p0.getX(), p1.getY() - p0.getY());
    }

    /**
     * Maps through scene coordinates, so the node can be any descendant of the target, not only a
     * direct child.
     */
    private Point2D nodeToTracker(Node node, double x, double y, boolean snapToPixel) {
        Point2D p  = getTarget().sceneToLocal(node.localToScene(x, y));
        return targetToTracker(p.getX(), p.getY(), snapToPixel);
    }
}
