package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * The EditCurveGesture.
 * 
 */
public class EditCurveGesture implements MouseGesture {

	private final EditModeController modeController;
	private final Node controlNode;
	private EditCurveOperation operation;

	/**
	 * Creates a new EditCurveGesture for the supplied control Node.
	 * <p>
	 * The mouse gesture is used to drag the controlNode of a Line, a curve
	 * or a PathElement.
	 * </p>
	 * 
	 * @param controlNode
	 *            the control Node, assert HandlesV2.getRole(controlNode) !=
	 *            ControlPointRole.UNDEFINED
	 *            
	 * @see EditCurveOperation
	 */
	public EditCurveGesture(EditModeController modeController,
			Node controlNode) {

		assert modeController != null;
		assert controlNode != null;
		this.modeController = modeController;
		this.controlNode = controlNode;

		assert HandlesV2.getRole(controlNode) != ControlPointRole.UNDEFINED;
		assert StageUtils.getActorFor(HandlesV2.getHandles(controlNode)
				.getTarget()) != null;
	}

	@Override
	public void handleMouseEvent(MouseEvent e) {

		if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {

			// Each press starts one operation, which lives until the matching release.
			assert operation == null;
			operation = new EditCurveOperation(modeController,
					controlNode, e);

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
        return Cursor.DEFAULT;
    }

}
