/*
 * Drives one drag-rotation of a selected element around its effective pivot, from pointer moves or
 * from arrow-key nudges of the last pointer position. The constructor captures the pivot and the
 * handle's corner role. createHandles builds the RotateHandles that begin, update and end all use,
 * so it must run before begin. begin records the starting rotation and the pointer's angular
 * offset. Each update turns the pointer angle into an accumulated absolute angle, snapped while
 * Shift is held, and shows it on the HUD, handles and cursor; end commits that angle in one
 * transaction unless cancelled.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.cursors.Cursors;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Arrays;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.transform.Transform;

import javax.annotation.Nonnull;

/**
 * {@code Rotate} handles rotating the selected object using either the rotation
 * handles on the border, or using the arrow keys (which nudge the drag position
 * by one unit in the pressed direction).
 * 
 */
public class Rotate extends Interaction {

    private final Node handle;  // a control point node
    private final Element actor;
    private final SelectionTool tool;
    private RotateHandles handles;
    /**
     * Most recent pointer position in scene coordinates; arrow keys move it by one unit, and Shift
     * changes re-run update from it.
     */
    private FxCoord last;
    private Runnable restoreAppearance;
    private boolean snap;  // current state of snap state base on Shift key
    /**
     * Absolute rotation in degrees that is shown while dragging and written by end.
     */
    private double newAngle;
    /**
     * Pointer angle at drag start minus the starting rotation, so subtracting it in update makes
     * the start position read as the starting rotation.
     */
    private double mouseAngle;
    private double originalAngle;
    /**
     * Pivot in the node's local coordinates, compared against pointer positions converted with
     * sceneToLocal.
     */
    private FxCoord pivot;
    private ControlPointRole corner;

    public Rotate(@Nonnull SelectionTool tool, @Nonnull StageView editor, @Nonnull FxCoord fx,
            @Nonnull Node handle, @Nonnull Element actor) {
        super(editor, fx);
        this.tool = tool;
        this.handle = handle;
        this.corner = RotateHandles.getRole(handle);
        this.actor = actor;
        this.pivot = TransformHandler.getEffectivePivot(actor.getNode());
    }

    public FxCoord getPivot() {
        return pivot;
    }

    @Override
    public Handles createHandles() {
        // Kept in a field because begin, update and end all drive these same handles.
        handles = new RotateHandles(this, editor, actor.getNode());
        return handles;
    }

    @Override
    public void begin() {
        originalAngle = TransformHandler.getRotation(actor.getNode());
        // Compute angle between pivot and start of mouse drag; this is used
        // to calculate where in rotation (which particular angle) we are
        // when updating rotation angles during mouse drags
        Point2D startLocal = actor.getNode().sceneToLocal(start.getX(), start.getY());
        double dx = startLocal.getX() - pivot.getX();
        double dy = startLocal.getY() - pivot.getY();
        double theta = Math.atan2(dy, dx);
        double degrees = Math.toDegrees(theta);
        // Example: a starting rotation of 30 and a start pointer at 90 degrees from the pivot give
        // 60; a later pointer at 120 degrees then yields 60, which is a 30 degree turn on top of
        // 30.
        mouseAngle = canonicalAngle(degrees) - originalAngle;

        last = start;
        handles.activate(handle);
        // Picks up a Shift that is already held when the drag starts; this calls update, which
        // needs last and handles to be set first.
        updateScalingState();
        // Hide the live node appearance (elements other than the handles) and
        // instead show the framed selection
        restoreAppearance = interactAppearance(actor);
        handles.updateNodeBounds();
        newAngle = originalAngle;

        displayHud(originalAngle);
        setCursor(editor, corner, actor.getNode(), originalAngle);
    }

    /**
     * Wraps a finite angle into [0, 360) by whole turns, e.g. -30 gives 330 and 720 gives 0; NaN
     * passes through both loops unchanged.
     */
    public static double canonicalAngle(double angle) {
        while (angle < 0.0) {
            angle += 360.0;
        }
        while (angle >= 360.0) {
            angle -= 360.0;
        }

        return angle;
    }

    /**
     * Integer counterpart of the method above, used for cursor angles.
     */
    public static int canonicalAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }

        return angle;
    }

    // Likely angles to snap to
    private static final double[] ROUND_ANGLES ={
        0,
        30,
        45,
        60,
        90,
        120,
        135,
        150,
        180,
        210,
        225, // 5*PI/4
        240,
        270,
        300,
        315,
        330,
        360
    };

    /**
     * Snaps the angle's position on the circle to the nearest ROUND_ANGLES entry but keeps its
     * whole turns, then rounds to an integer. Example: 400 becomes 40, which snaps to 45, and the
     * difference of 5 is added back to give 405.
     */
    static double snapAngle(double angle) {
        // Quantize angle

        double canonical = canonicalAngle(angle);

        double snapped = snapCanonicalAngle(canonical);

        // Adjust the input angle to reach the snapped angle in the
        // incremental case
        double delta = snapped - canonical;

        return Math.round(angle + delta);
    }

    private static double snapCanonicalAngle(double angle) {
        angle = canonicalAngle(angle);
        // binarySearch needs ROUND_ANGLES in ascending order; an exact match returns that entry.
        int index = Arrays.binarySearch(ROUND_ANGLES, angle);
        if (index >= 0) {
            return ROUND_ANGLES[index];
        }

        // Otherwise insertion point; choose before or after the closer
        index = -index - 1;
        assert index > 0; // should never insert before the first item
        // Because 0 is the first entry and the angle is canonical, the insertion point is never 0,
        // and the final 360 gives an angle such as 350 an entry above it. A tie goes to the upper
        // entry, so 37.5 snaps to 45.
        double below = ROUND_ANGLES[index - 1];
        double above = ROUND_ANGLES[index];
        if (angle - below < above - angle) {
            return below;
        } else {
            return above;
        }
    }

    private void displayHud(double angle) {
        Hud hud = tool.getHud();
        if (hud != null) {
            // For example 12.34 shows as "12.3°"; the decimal separator follows the default
            // locale.
            String angleStr = String.format("%.1f\u00b0", angle); // 1 decimal place
            hud.display(angleStr);
        }
    }

    @Override
    public void key(KeyEvent event, boolean pressed) {
        // Only arrow presses act, and arrow releases do nothing; every other key event, press or
        // release, rechecks Shift so snapping follows the modifier during the drag.
        KeyCode code = event.getCode();
        switch (code) {
            case UP:
            case KP_UP:
            case DOWN:
            case KP_DOWN:
            case LEFT:
            case KP_LEFT:
            case RIGHT:
            case KP_RIGHT:
                if (pressed) {
                    double dx = 0;
                    double dy = 0;
                    double size = 1;
                    switch (code) {
                        case UP:
                        case KP_UP:
                            dx = 0;
                            dy = -size;
                            break;
                        case DOWN:
                        case KP_DOWN:
                            dx = 0;
                            dy = +size;
                            break;
                        case LEFT:
                        case KP_LEFT:
                            dx = -size;
                            dy = 0;
                            break;
                        case RIGHT:
                        case KP_RIGHT:
                            dx = +size;
                            dy = 0;
                            break;
                    }
                    // One unit in scene coordinates, so repeated presses walk the pointer around
                    // the pivot; the resulting change in degrees depends on the distance from the
                    // pivot.
                    last = last.add(FxCoord.make(dx, dy));
                    update(last); // moves backing image and current selection outline
                }
                break;
            default:
                updateScalingState();
                break;
        }
    }

    private void updateScalingState() {
        boolean shift = editor.getInteractionManager().isShiftHeld();
        // Only a change in Shift triggers a recompute, so repeated key events while Shift stays
        // down cause no redraw.
        if (shift != snap) {
            snap = shift;
            update(last);
        }
    }

    @Override
    public void update(FxCoord scenePos) {
        last = scenePos;

        Point2D local = actor.getNode().sceneToLocal(scenePos.getX(), scenePos.getY());
        double dx = local.getX() - pivot.getX();
        double dy = local.getY() - pivot.getY();

        // Angle of the pointer around the pivot
        double theta = Math.atan2(dy, dx);

        double degrees = Math.toDegrees(theta);

        // Make the angle relative to where the drag started
        degrees -= mouseAngle;

        // lastAngle and cumulativeAngle begin at zero, so the first update's delta carries the
        // starting rotation folded into -180..180, and later deltas add only the pointer's turn
        // since the previous update.
        double delta = degrees - lastAngle;

        // If we jumped from 1 to 359 degrees, instead of adding an 358 delta,
        // it should be a -2 delta
        if (delta > 180.0) {
            delta -= 360.0;
        } else if (delta < -180.0) {
            delta += 360.0;
        }
        cumulativeAngle += delta;

        lastAngle = degrees;

        newAngle = cumulativeAngle;
        if (snap) {
            // Snapping is applied to newAngle only; cumulativeAngle keeps the unsnapped sum, so
            // releasing Shift returns to the exact pointer angle.
            newAngle = snapAngle(newAngle);
        }

        displayHud(newAngle);
        // The handles take the change since drag start, not the absolute angle.
        handles.setAngle(newAngle - originalAngle);

        handles.updateNodeBounds();
        setCursor(editor, corner, actor.getNode(), newAngle);
    }

    private double cumulativeAngle;
    private double lastAngle;

    @Override
    public void end(boolean cancelled) {
        if (!cancelled) {
            Transaction transaction = project().getTransactionManager().create("transaction.rotate");
            try {
                javafx.scene.transform.Rotate rotate = TransformHandler.getRotateTransform(actor.getNode());
                // An existing Rotate transform is edited in place through its angle property;
                // otherwise a new transform list rotated about getPivot is set on the actor
                // together with the node's current list.
                if (rotate != null) {
                    transaction.setProperty(actor, rotate, PropUtils.Rotate_ANGLE, newAngle, null);
                } else {
                    FxCoord pivot = TransformHandler.getPivot(actor.getNode());
                    ObservableList<Transform> transforms = TransformHandler.createRotatedTransforms(actor.getNode(), newAngle, pivot);
                    transaction.setTransforms(actor, transforms, actor.getNode().getTransforms());
                }
            } finally {
                // Closing in finally runs even when setting the property or the transforms throws.
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        // Deactivate
        handles.deactivate(handle);
        handles.updateNodeBounds();

        // Runs for cancelled and committed drags alike, and depends on begin having set it.
        restoreAppearance.run();
    }

    /**
     * Used outside a drag: corner roles get a rotate cursor from the node's current rotation, the
     * PIVOT role gets a hand cursor, and other roles or a null node leave the cursor unchanged.
     */
    public static void setCursor(StageView editor, ControlPointRole role, Node node) {
        if (node != null) {
            if (role.isCorner()) {
                double angle = TransformHandler.getRotation(node);
                setCursor(editor, role, node, angle);
            } else if (role == ControlPointRole.PIVOT) {
                editor.setCursorHack(Cursor.HAND);
            }
        }
    }

    private static void setCursor(StageView editor, ControlPointRole role, Node node, double angle) {
        if (node != null && role.isCorner()) {
            int delta = 0;
            switch (role) {
                case BOTTOM_LEFT:
                    delta = 135;
                    break;
                case BOTTOM_RIGHT:
                    delta = 45;
                    break;
                case TOP_LEFT:
                    delta = 255;
                    break;
                case TOP_RIGHT:
                    delta = 315;
                    break;
            }
            // The corner offset is added before truncating to int and wrapping, e.g. BOTTOM_RIGHT
            // at 350.7 degrees gives 395, then 35.
            int cursorAngle = canonicalAngle((int) (angle + delta));
            Cursor cursor = Cursors.getRotateCursor(cursorAngle);
            editor.setCursorHack(cursor);
        }

    }

    @Override
    public Hud createHud() {
        return new Hud(editor, "360.0°");
    }
}
