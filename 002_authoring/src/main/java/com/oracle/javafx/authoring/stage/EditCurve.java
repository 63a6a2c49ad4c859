/*
 * Drags one end point or control point of a line, curve or path element on the stage and records
 * the result as a named transaction. The constructor turns the mouse-down scene position into the
 * actor node's local coordinates and keeps it as the old point. begin activates the handle, dims
 * the actor and applies the start position. Each update converts the cursor the same way and moves
 * the handle. end either writes the final local point through a transaction or, on cancel, puts
 * the handle back, and in both cases deactivates the handle and restores the actor's appearance.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.VLineTo;

import javax.annotation.Nonnull;

public class EditCurve extends Interaction {

    private final Node handle;
    private final Element actor;
    private final ControlPointRole role;
    private EditCurveHandles handles;
    private Runnable restoreAppearance;
    private double controlX;
    private double controlY;
    private boolean snap = true;
    private FxCoord last;
    /**
     * Local coordinates of the mouse-down point, used as the previous values in the transaction
     * and as the point the handle returns to on cancel.
     */
    private final double oldX, oldY;

    public EditCurve(@Nonnull StageView editor, @Nonnull FxCoord fx,
            @Nonnull /* control | end point node */ Node handle, @Nonnull Element actor,
            ControlPointRole role) {
        super(editor, fx);
        this.handle = handle;
        this.role = role;
        this.actor = actor;
        // The point is converted into the actor node's own space, the space its startX, controlX1
        // or x properties are written in.
        final Point2D mouseLocal = actor.getNode()
                .sceneToLocal(start.getX(), start.getY());
        oldX = controlX = mouseLocal.getX();
        oldY = controlY = mouseLocal.getY();
    }

    @Override
    public void key(KeyEvent event, boolean pressed) {
        updateKeyState();
    }

    /**
     * snap is the inverse of Ctrl/Cmd being held; when it flips after a position has been seen,
     * update runs again with the last position so the handle refreshes without mouse movement.
     */
    private void updateKeyState() {
        boolean update = false;
        final InteractionManager manager = editor.getInteractionManager();
        final boolean noCtrl = !manager.isCtrlOrCmdHeld();
        if (noCtrl != snap) {
            snap = noCtrl;
            // last is still null before begin, so a key change then only records the flag.
            if (last != null) {
                update = true;
            }
        }
        if (update) {
            update(last);
        }
    }

    @Override
    public Handles createHandles() {
        handles = new EditCurveHandles(editor, actor, role, handle);
        return handles;
    }

    @Override
    public void begin() {
        updateKeyState();
        this.last = start;
        // handles is assigned only in createHandles, so that call must come before begin.
        handles.activate(handle);
        // The returned Runnable puts the original opacity back and is run at the end of end.
        restoreAppearance = interactAppearance(actor);
        update(start);
    }

    private void updateHud() {
    }

    @Override
    public void update(FxCoord scenePos) {
        this.last = scenePos;
        final Point2D mouseLocal
                = actor.getNode().sceneToLocal(scenePos.getX(), scenePos.getY());
        controlX = mouseLocal.getX();
        controlY = mouseLocal.getY();
        updateHud();
        handles.setControlPoint(controlX, controlY);
        handles.updateNodeBounds();
    }

    @Override
    public void end(boolean cancelled) {
        if (!cancelled) {
            final Node contentNode = actor.getNode();
            final boolean isLine = contentNode instanceof Line;
            final String label = isLine
                    ? "transaction.change.line.end.point"
                    : "transaction.change.curve.control.point";
            Transaction transaction = project().getTransactionManager().create(label);
            try {
                String xProperty = null;
                String yProperty = null;
                Object target = contentNode;

                // CONTROL2 maps to controlX1/controlY1 and CONTROL3 to controlX2/controlY2; any
                // other role leaves both names null, so the transaction is opened and closed with
                // nothing written.
                switch (role) {
                    case START:
                        xProperty = "startX";
                        yProperty = "startY";
                        break;
                    case END:
                        xProperty = "endX";
                        yProperty = "endY";
                        break;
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
                        final PathElement pathElement
                                = (PathElement) NodeStorage.get(handle, "pathElement");
                        target = pathElement;
                        // A VLineTo carries only y and an HLineTo only x, so dragging an HLineTo
                        // handle writes x alone.
                        if (pathElement instanceof VLineTo) {
                            xProperty = null;
                        } else if (pathElement instanceof HLineTo) {
                            yProperty = null;
                        }
                        break;
                }

                if (xProperty != null) {
                    transaction.setCurveProperty(actor, target, xProperty, controlX, oldX);
                }
                if (yProperty != null) {
                    transaction.setCurveProperty(actor, target, yProperty, controlY, oldY);
                }
            } finally {
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        // On cancel nothing is written; the handle is simply moved back to the mouse-down point.
        if (cancelled) {
            handles.setControlPoint(oldX, oldY);
        }

        handles.deactivate(handle);
        handles.updateNodeBounds();
        restoreAppearance.run();
    }

    @Override
    public Hud createHud() {
        // This interaction shows no HUD.
        return null;
    }
}
