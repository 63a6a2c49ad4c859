package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.guides.AnchorGuides;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.transform.Transform;

import javax.annotation.Nonnull;

/**
 * Interaction that drags the actor's rotation pivot to a new spot and, on commit, adjusts the
 * translation so the node does not visibly jump.
 */
public class Anchor extends Interaction {

    private final Node handle;

    private final Element actor;

    private AnchorHandles handles;

    private AnchorGuides guides;

    /** A Runnable to restore the node appearance after interactivity has completed. */
    private Runnable restoreAppearance;

    // The proposed pivot coordinate.
    private double pivotX;
    private double pivotY;

    // The pivot coordinate at the start of the interaction.
    private double originalPivotX;
    private double originalPivotY;

    /** When true, the final pivot point is snapped/aligned. */
    private boolean snap = true;

    /** The last mouse position, in scene coordinates. */
    private FxCoord last;

    public Anchor(@Nonnull StageView editor, @Nonnull FxCoord start, @Nonnull Node handle,
            @Nonnull Element actor) {
        super(editor, start);
        this.handle = handle;
        this.actor = actor;
        // The pivot starts under the mouse, in the actor's local coordinates, so the first update
        // moves nothing.
        Point2D mouseLocal = actor.getNode().sceneToLocal(start.getX(), start.getY());
        originalPivotX = pivotX = mouseLocal.getX();
        originalPivotY = pivotY = mouseLocal.getY();
    }

    @Override
    public void key(KeyEvent e, boolean down) {
        // Don't care which particular key was pressed (all we care about is whether the
        // modifier key changed...
        updateKeyState();
    }

    /**
     * Snapping is on unless Ctrl/Cmd is held; when that state flips after a position is known, the
     * preview is redrawn at the last mouse position.
     */
    private void updateKeyState() {
        boolean update = false;
        InteractionManager m = editor.getInteractionManager();
        boolean noCtrl = !m.isCtrlOrCmdHeld();
        if (noCtrl != snap) {
            snap = noCtrl;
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
        handles = new AnchorHandles(editor, actor);
        return handles;
    }

    @Override
    public Hud createHud() {
        return null;
    }

    @Override
    public void begin() {
        // The key state is read before last is set, so a modifier already held at start changes
        // snap without triggering an update on a null position.
        updateKeyState();
        last = start;
        handles.activate(handle);
        restoreAppearance = interactAppearance(actor);
        handles.setPivot(pivotX, pivotY);
        handles.updateNodeBounds();
        updateHud();

        guides = new AnchorGuides(editor);
        guides.attach();
        guides.compute(actor);
        // Guides need compute(actor) before the first suggestion query.
        updateGuides();
    }

    private void updateGuides() {
        Point2D pivotInScene = actor.getNode().localToScene(pivotX, pivotY);
        // No dragged node; suggestions are based on the pivot point alone.
        guides.updateSuggestions(null, pivotInScene.getX(), pivotInScene.getY());
    }

    private void updateHud() {
    }

    /**
     * The preview shows the snapped pivot while pivotX/pivotY keep the raw mouse position, so
     * releasing Ctrl/Cmd can re-snap from the true location.
     */
    @Override
    public void update(FxCoord p) {
        last = p;
        Point2D mouseLocal = actor.getNode().sceneToLocal(p.getX(), p.getY());
        pivotX = mouseLocal.getX();
        pivotY = mouseLocal.getY();
        updateHud();
        double guideDeltaX = 0;
        double guideDeltaY = 0;
        updateGuides();
        if (snap && guides.hasSuggestion()) {
            guideDeltaX = guides.getDeltaX();
            guideDeltaY = guides.getDeltaY();
            // Guide deltas are in scene units; the pivot is moved in scene space and converted
            // back, so the offset stays right under scaling or rotation.
            Point2D pivotScene = actor.getNode().localToScene(pivotX, pivotY);
            Point2D adjustedPivotLocal = actor.getNode().sceneToLocal(
                    pivotScene.getX() + guideDeltaX, pivotScene.getY() + guideDeltaY);
            // Turns the scene delta into a local delta, e.g. scale 2 with a scene delta of 4 gives
            // a local delta of 2.
            guideDeltaX = adjustedPivotLocal.getX() - pivotX;
            guideDeltaY = adjustedPivotLocal.getY() - pivotY;
        }
        handles.setPivot(pivotX + guideDeltaX, pivotY + guideDeltaY);
        handles.updateNodeBounds();
    }

    @Override
    public void end(boolean cancelled) {
        if (!cancelled) {
            // Let's update the transform attributes
            Transaction transaction = project().getTransactionManager().create("transaction.set.anchor.point");
            try {
                // Applies the same snapping as the last update, this time writing it into
                // pivotX/pivotY for the commit.
                if (snap && guides.hasSuggestion()) {
                    Point2D pivotScene = actor.getNode().localToScene(pivotX, pivotY);
                    Point2D adjustedPivotLocal = actor.getNode().sceneToLocal(
                            pivotScene.getX() + guides.getDeltaX(),
                            pivotScene.getY() + guides.getDeltaY());
                    pivotX = adjustedPivotLocal.getX();
                    pivotY = adjustedPivotLocal.getY();
                }
                javafx.scene.transform.Rotate r = TransformHandler.getRotateTransform(actor.getNode());
                double tx = NodePosition.getX(actor.getNode());

                double ty = NodePosition.getY(actor.getNode());
                double angle = TransformHandler.getRotation(actor.getNode());
                FxPoint transl = computeTranslation(angle, originalPivotX, originalPivotY, tx, ty,
                        pivotX, pivotY);

                // A null translation means the angle is 0: moving the pivot of an unrotated node
                // changes nothing visible, so only the pivot is stored.
                if (transl != null) {
                    // Point to be preserved
                    double newX = transl.x;
                    double newY = transl.y;
                    NodePosition.moveElementTo(actor, newX, newY, transaction);

                    if (r != null) {
                        transaction.setProperty(actor, r, PropUtils.Rotate_ANGLE, angle, null);
                        transaction.setProperty(actor, r, PropUtils.Rotate_PIVOT_X, pivotX, null);
                        transaction.setProperty(actor, r, PropUtils.Rotate_PIVOT_Y, pivotY, null);
                    } else {
                        // With no Rotate transform yet, one is created at the current angle around
                        // the new pivot.
                        ObservableList<Transform> transforms = TransformHandler
                                .createRotatedTransforms(actor.getNode(), angle,
                                        FxCoord.make(pivotX, pivotY));
                        transaction.setTransforms(actor, transforms, actor.getNode().getTransforms());
                    }
                } else {
                    if (r != null) {
                        transaction.setProperty(actor, r, PropUtils.Rotate_PIVOT_X, pivotX, null);
                        transaction.setProperty(actor, r, PropUtils.Rotate_PIVOT_Y, pivotY, null);
                    } else {
                        ObservableList<Transform> transforms = TransformHandler
                                .createRotatedTransforms(actor.getNode(), 0,
                                        FxCoord.make(pivotX, pivotY));
                        transaction.setTransforms(actor, transforms, actor.getNode().getTransforms());
                    }
                }
            } finally {
                // The transaction is closed even if setting a property throws.
                if (transaction != null) {
                    transaction.close();
                }
            }
        }
        // Cleanup runs on both commit and cancel; restoreAppearance and guides are set in begin(),
        // which must run first.
        handles.deactivate(handle);
        handles.updateNodeBounds();
        guides.detach();
        restoreAppearance.run();
    }

    /**
     * Returns new translate values given a set of parameters: The actor angle, the original
     * pivot point, an actual translation (node's current translateX and translateY) and the
     * next pivot.
     *
     * The returned values need to preserve the previous visual aspect of the actor in relation to
     * us changing the pivot coordinate.
     *
     * @param angle the node angle, in degrees
     * @param originalPivotX the original pivot X
     * @param originalPivotY the original pivot Y
     * @param translateX the node translateX
     * @param translateY the node translateY
     * @param nextPX the next pivot X
     * @param nextPY the next pivot Y
     * @return the new translate values that preserve the same visual appearance, or null if
     *         angle is 0
     */
    static FxPoint computeTranslation(double angle, double originalPivotX, double originalPivotY,
            double translateX, double translateY, double nextPX, double nextPY) {
        // Rotating about a new pivot moves the node by (I - R)(original - next). The translation
        // is shifted by the opposite amount so the original pivot stays put. For example, angle
        // 90, pivots (10,0) and then (0,0): the vector (10,0) rotates to (0,10), so the delta is
        // (10,-10) and translateX/Y each grow by that.
        if (angle != 0) {
            double rad = Math.toRadians(angle); // passed angle is actually in degrees
            // Vector between current pivot and the next pivot
            double x = originalPivotX - nextPX;
            double y = originalPivotY - nextPY;

            // Now apply the rotation transformation to that vector
            double rotx = x * Math.cos(rad) - y * Math.sin(rad);
            double roty = x * Math.sin(rad) + y * Math.cos(rad);

            // Add the rotated vector components back to the next pivot
            double ox = rotx + nextPX, oy = roty + nextPY;

            // Calculate the difference between the new pivot coordinate and the
            // old pivot coordinate
            double deltaX = originalPivotX - ox;
            double deltaY = originalPivotY - oy;

            // Preserve the original pivot visually
            double newX = translateX + deltaX;
            double newY = translateY + deltaY;
            return new FxPoint(newX, newY);
        }
        // An angle of exactly 0 returns null; callers must check for it.
        return null;
    }
}
