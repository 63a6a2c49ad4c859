package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.transform.Transform;

import javax.annotation.Nonnull;

/**
 * {@code RotateHandles} is the set of handles created for performing Rotate
 * operations, in the form of a rotated bounding box.
 */
public final class RotateHandles extends NodeHandles {

    private Rotate interaction;
    private double angle;
    private double originalAngle;
    private Handles.Box box;
    private static final double PIVOT_RADIUS = 5;

    public RotateHandles(Rotate interaction, @Nonnull StageView editor, @Nonnull Node node) {
        super(editor);
        this.interaction = interaction;
        setNode(node);
        // Taken from the superclass on purpose, because the override below would return 0 here.
        this.originalAngle = super.getNodeRotation(node);
        angle = 0;
    }

    /**
     * The Rotate interaction passes newAngle minus its original angle, so this holds a change in
     * angle.
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    @Override
    protected double getNodeRotation(Node node) {
        // angle holds the change set by Rotate, and originalAngle is the node's rotation at
        // construction. angle starts at zero, so the handles turn only once setAngle has been
        // called.
        return angle;
    }

    @Override
    public void updateNodeBounds() {
        // The first call goes through the superclass, which builds the handles through
        // addHandles(). Later calls only resize the existing box.
        if (box == null) {
            super.updateNodeBounds();
        } else {
            FxRectangle b = getNodeBounds(getNode());
            box.update(b.x, b.y, b.x + b.width, b.y + b.height);
        }
        positionAllGroups();
    }

    @Override
    protected void positionStuff(@Nonnull Node node, @Nonnull Group group) {
        double rotation = getNodeRotation(node);
        ObservableList<Transform> seq = FXCollections.observableArrayList();

        // At zero change the group gets an empty transform list, which also clears any rotation
        // left from earlier.
        if (rotation != 0.0) {
            // We override to use the pivot instead

            FxCoord pivot = TransformHandler.getEffectivePivot(node);
            double pivotX = pivot.getX();
            double pivotY = pivot.getY();

            // now convert local coordinates from selected node space to selectionGroup coordinates
            Point2D scenePivot = node.localToScene(pivotX, pivotY);
            Group selectionGroup = editor.getLegacySelectionGroup();
            Point2D selectionPivot = selectionGroup.sceneToLocal(scenePivot);
            pivotX = selectionPivot.getX();
            pivotY = selectionPivot.getY();

            javafx.scene.transform.Rotate rotateLit = Transform.rotate(angle, pivotX, pivotY);

            seq.add(rotateLit);
        }
        StageFactory.setTransforms(group, seq);
    }

    @Override
    protected void addHandles(@Nonnull Node node, NodeSequence sequence) {
        // Handles are built only once, and updateNodeBounds() reuses box from then on.
        assert box == null;

        FxRectangle b = getNodeBounds(node);
        box = new Handles.Box(editor, node, b.x, b.y, b.x + b.width, b.y + b.height, sequence, false);

        // Draw pivot point
        FxCoord pivot = interaction.getPivot();
        double pivotX = pivot.getX();
        double pivotY = pivot.getY();

        Point2D scenePivot = node.localToScene(pivotX, pivotY);
        pivotX = scenePivot.getX();
        pivotY = scenePivot.getY();

        scenePivot = editor.getLegacySelectionGroup().sceneToLocal(pivotX, pivotY);
        pivotX = scenePivot.getX();
        pivotY = scenePivot.getY();
        Circle pivotCircle = StageFactory.createCircle(pivotX, pivotY, PIVOT_RADIUS, Color.TRANSPARENT, 2.0, DARK_STROKE_COLOR);
        // Keeps clicks on the pivot marker from selecting it as a stage object.
        InteractionManager.setUnselectable(pivotCircle, true);
        sequence.insert(pivotCircle);
    }
}
