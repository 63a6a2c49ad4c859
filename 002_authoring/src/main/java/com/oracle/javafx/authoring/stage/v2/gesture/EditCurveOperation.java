package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.EditCurveHandles;
import com.oracle.javafx.authoring.stage.NodeStorage;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.VLineTo;

/**
 * EditCurveOperation implements the mouse operations required to modify a
 * Line, a curve or a path element.
 * 
 */
public class EditCurveOperation {

    private final EditModeController modeController;
    private final Node controlNode;
    private final MouseEvent pressedEvent;
    private final Node curveNode;
    private final Element element;
    private final PathElement pathElement;
    private final EditCurveHandles handles;
    private final Runnable restoreAppearance;

    public EditCurveOperation(EditModeController modeController,
            Node controlNode, MouseEvent pressedEvent) {

        final StageView stageView = modeController.getStageView();
        this.modeController = modeController;
        this.controlNode = controlNode;
        this.pressedEvent = pressedEvent;

        curveNode = HandlesV2.getHandles(controlNode).getTarget();
        element = Element.forNode(curveNode);
        // The path element is only used for the PATH_NODE role.
        pathElement = (PathElement) NodeStorage.get(this.controlNode, "pathElement");
        handles = new EditCurveHandles(stageView, element,
                HandlesV2.getRole(controlNode),
                controlNode);

        // Activate the handles
        handles.activate(controlNode);
        // The node is faded until release, when restoreAppearance runs.
        restoreAppearance = interactAppearance(element);

        // Attach the mouse editing handles
        handles.attach();
        // The regular selection is hidden while the edit handles are shown, and restored on
        // release.
        stageView.setShouldDrawSelection(false);
    }

    public void handleMouseDraggedEvent(MouseEvent e) {

        // Update the position of the control point and compute the new
        // node bounds
        final Point2D mouseLocal = element.getNode().sceneToLocal(
                e.getSceneX(), e.getSceneY());
        handles.setControlPoint(mouseLocal.getX(), mouseLocal.getY());
        handles.updateNodeBounds();
    }

    public void handleMouseReleasedEvent(MouseEvent e) {

        final StageView stageView = modeController.getStageView();

        final boolean isLine = (element.getNode() instanceof Line);
        final String label = (isLine)
                ? "transaction.change.line.end.point"
                : "transaction.change.curve.control.point";

        // Wrap all this in a single transaction (both X and Y coords)
        final Transaction transaction = modeController.getTransactionManager().create(label);

        try {

            String xProperty = null;
            String yProperty = null;
            Object target = element.getNode();

            switch (HandlesV2.getRole(controlNode)) {

                case START:
                    xProperty = "startX";
                    yProperty = "startY";
                    break;

                case END:
                    xProperty = "endX";
                    yProperty = "endY";
                    break;

                // CONTROL2 and CONTROL3 map to the first and second control points.
                case CONTROL2:
                    xProperty = "controlX1";
                    yProperty = "controlY1";
                    break;

                case CONTROL3:
                    xProperty = "controlX2";
                    yProperty = "controlY2";
                    break;

                case PATH_NODE:
                    xProperty = "x";
                    yProperty = "y";
                    
                    // VLineTo only has a y property, HLineTo only an x
                    // property
                    assert (pathElement != null);
                    // For path nodes the property is set on the PathElement, not on the shape
                    // node.
                    target = pathElement;
                    if (pathElement instanceof VLineTo) {
                        xProperty = null;
                    } else if (pathElement instanceof HLineTo) {
                        yProperty = null;
                    }

                    break;
                default:
                    // Roles with no mapping leave both properties null, so the transaction records
                    // nothing.
                    break;
            }

            // Extract the control point coordinates from the event
            final Point2D controlXY = element.getNode().sceneToLocal(
                    e.getSceneX(), e.getSceneY());
            // The press point stands in for the old value of each property.
            final Point2D oldXY = element.getNode().sceneToLocal(
                    pressedEvent.getSceneX(), pressedEvent.getSceneY());

            // Update the model
            if (xProperty != null) {
                transaction.setCurveProperty(element, target, xProperty,
                        controlXY.getX(), oldXY.getX());
            }
            if (yProperty != null) {
                transaction.setCurveProperty(element, target, yProperty,
                        controlXY.getY(), oldXY.getY());
            }

        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }

        // Deactivate the handles
        handles.deactivate(controlNode);

        // Update the node bounds
        handles.updateNodeBounds();

        // Restore the appearance
        restoreAppearance.run();

        // Detach the handles
        handles.detach();
        stageView.setShouldDrawSelection(true);
    }

    /**
     * Interacts with the Node of the given {@code element} and returns a new
     * Runnable instance which restores the appearance.
     * 
     * @param element
     *            the Element to be edited
     * @return a newly allocated Runnable instance
     */
    private static Runnable interactAppearance(final Element element) {
        // The opacity is read once here so repeated restores always return to the value at press
        // time.
        final double originalOpacity = element.getNode().getOpacity();
        // For an opacity of 1.0 the node shows at 0.7 while being edited.
        element.getNode().setOpacity(originalOpacity * 0.7f);
        return new Runnable() {

            @Override
            public void run() {
                element.getNode().setOpacity(originalOpacity);
            }
        };
    }
}
