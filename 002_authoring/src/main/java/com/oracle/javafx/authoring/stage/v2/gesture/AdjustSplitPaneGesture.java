package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseEvent;

/**
 * This MouseGesture supports SplitPane divider interaction.
 * 
 * The target of a SplitPane divider handle is the governed SplitPane.
 * 
 */
public class AdjustSplitPaneGesture implements MouseGesture {

    private final EditModeController modeController;

    /**
     * The Node that we are working on.
     */
    private final Node dividerHandleNode;

    /**
     * The AdjustSplitPaneOperation which implements all the heavy lifting.
     */
    private AdjustSplitPaneOperation operation;

    /**
     * Creates a new AdjustSplitPaneGesture.
     * 
     * @param modeController parent EditModeController
     * @param dividerHandleNode the SplitPane divider handle Node
     */
    public AdjustSplitPaneGesture(EditModeController modeController, Node dividerHandleNode) {
        this.modeController = modeController;
        this.dividerHandleNode = dividerHandleNode;

        // Paranoia ...
        assert HandlesV2.getRole(dividerHandleNode) == ControlPointRole.DIVIDER;
        assert StageUtils.getActorFor(HandlesV2.getHandles(dividerHandleNode).getTarget()) != null;
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {

        // Each press starts one operation, which lives until the matching release.
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {

            assert operation == null;
            operation = new AdjustSplitPaneOperation(modeController, dividerHandleNode);

        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {

            assert operation != null;
            operation.handleMouseDraggedEvent(e);

        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {

            // A release without an earlier press throws a NullPointerException here.
            operation.handleMouseReleasedEvent(e);
            operation = null;

        } else {

            // Only press, drag and release are expected; other event types trip the assertion.
            assert false;
        }
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    /*
     * Cursor support
     */
    @Override
    public Cursor getCursor() {
        // The handle target must be a SplitPane, or the cast throws.
        final SplitPane splitPane = (SplitPane) HandlesV2.getHandles(dividerHandleNode).getTarget();
        final Cursor result;
        switch (splitPane.getOrientation()) {
            case VERTICAL:
                result = Cursor.V_RESIZE;
                break;
            // Any orientation other than VERTICAL uses the horizontal resize cursor.
            default: // HORIZONTAL
                result = Cursor.H_RESIZE;
                break;
        }
        return result;
    }
}
