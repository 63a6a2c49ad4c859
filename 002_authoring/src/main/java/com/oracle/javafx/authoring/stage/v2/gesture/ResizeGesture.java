/*
 * Resizes a selected stage element by dragging one of its resize handles. On press it records the
 * element's local shape bounds, translation, pivot and scale, dims the element, and attaches
 * handle, HUD and guide overlays. Each drag maps the mouse into the node's local space and
 * recomputes a proposed rectangle (newX, newY, newW, newH), snapping to guide suggestions when
 * there are any. On release that rectangle is committed in one transaction as a resize, a scale-
 * and rotation-compensated move, and an anchor update. The press must come first, since it sets
 * every field that drag and release read.
 */
package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.cursors.Cursors;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.FxPoint;
import com.oracle.javafx.authoring.stage.FxRectangle;
import com.oracle.javafx.authoring.stage.Hud;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.stage.ResizeHandles;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.TransformHandler;
import com.oracle.javafx.authoring.stage.guides.ResizeGuides;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

import javax.annotation.Nonnull;

public class ResizeGesture implements MouseGesture {
    /**
     * Constraint bits returned by getConstraints. HORIZONTAL and VERTICAL allow that axis to
     * change; SCALE locks the original aspect ratio.
     */
    private static final int NONE = 0;
    public static final int HORIZONTAL = 1 << 0;
    public static final int VERTICAL = 1 << 1;
    private static final int BOTH = HORIZONTAL | VERTICAL;
    private static final int SCALE = 1 << 2;

    private final EditModeController modeController;
    private final Node resizeHandleNode;
    private final Element element;
    private ResizeHandles handles;
    private Hud hud;
    /**
     * Shape bounds in node-local coordinates, captured at press. Every proposal is built relative
     * to this rectangle, not to the previous drag step.
     */
    private FxRectangle origBounds;
    private double origTranslateX;
    private double origTranslateY;
    private Runnable restoreAppearance;
    private ResizeGuides guides;
    private boolean snap = true;
    private boolean alwaysScaling;
    private boolean isScaling;
    private boolean alwaysAboutCenter;
    private boolean aboutCenter;
    /**
     * Proposed rectangle in node-local coordinates. It starts as origBounds, is rewritten by
     * updateNewSize, and is what handleMouseReleased commits.
     */
    private double newX, newY, newW, newH;
    private double origScaleX;
    private double origScaleY;
    private FxCoord currentPivot;
    private FxRectangle origSceneBounds;
    /**
     * Press point in node-local coordinates. Drag deltas are measured from it, so they are in the
     * same units as origBounds whatever transforms the node carries.
     */
    private FxPoint originalLocalMouse;
    private double minimumWidth = 0;
    private double minimumHeight = 0;
    private double maximumWidth = Double.MAX_VALUE;
    private double maximumHeight = Double.MAX_VALUE;
    /**
     * A float literal widened to double. It is used as the smallest magnitude a drag delta may
     * have.
     */
    private static final double MINIMUM_DIMENSION = 0.0001f;

    /**
     * The handle must carry a defined role. The edited element is resolved from the target of the
     * handles that own this handle node.
     */
    public ResizeGesture(EditModeController modeController, Node resizeHandleNode) {
        assert HandlesV2.getRole(resizeHandleNode) != ControlPointRole.UNDEFINED;
        this.modeController = modeController;
        this.resizeHandleNode = resizeHandleNode;
        element = StageUtils.getActorFor(HandlesV2.getHandles(resizeHandleNode).getTarget());
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            handleMousePressed(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            handleMouseDragged(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            handleMouseReleased(e);
        } else {
            assert false;
        }
    }

    @Override
    public Cursor getCursor() {
        // The cursor follows the handle role. A corner handle falls back to a single-axis cursor
        // when an axis is disabled. For example, a Group gets NONE, so its TOP_LEFT handle shows
        // N_RESIZE.
        ControlPointRole role = HandlesV2.getRole(resizeHandleNode);
        int constraints = getConstraints(element.getNode());
        boolean horizontal = (constraints & HORIZONTAL) != 0;
        boolean vertical = (constraints & VERTICAL) != 0;

        Cursor nw;
        Cursor ne;
        Cursor sw;
        Cursor se;
        // On Mac all four corners share one custom cursor instead of the diagonal resize cursors.
        if (Utils.IS_MAC) {
            nw = ne = sw = se = Cursors.getArrowCrossCursor();
        } else {
            nw = Cursor.NW_RESIZE;
            ne = Cursor.NE_RESIZE;
            sw = Cursor.SW_RESIZE;
            se = Cursor.SE_RESIZE;
        }

        assert role != null;
        Cursor result;
        switch (role) {
            case TOP_LEFT:
                result = !horizontal ? Cursor.N_RESIZE : !vertical ? Cursor.W_RESIZE : nw;
                break;
            case TOP_MIDDLE:
                result = Cursor.N_RESIZE;
                break;
            case TOP_RIGHT:
                result = !horizontal ? Cursor.N_RESIZE : !vertical ? Cursor.E_RESIZE : ne;
                break;
            case MIDDLE_LEFT:
                result = Cursor.W_RESIZE;
                break;
            case MIDDLE_RIGHT:
                result = Cursor.E_RESIZE;
                break;
            case BOTTOM_LEFT:
                result = !horizontal ? Cursor.S_RESIZE : !vertical ? Cursor.W_RESIZE : sw;
                break;
            case BOTTOM_MIDDLE:
                result = Cursor.S_RESIZE;
                break;
            case BOTTOM_RIGHT:
                result = !horizontal ? Cursor.S_RESIZE : !vertical ? Cursor.E_RESIZE : se;
                break;
            default:
                assert false;
                result = Cursor.DEFAULT;

        }
        return result;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    private void handleMousePressed(MouseEvent e) {
        StageView stageView = modeController.getStageView();
        FxCoord start = FxCoord.make(e.getSceneX(), e.getSceneY());
        int constraints = getConstraints(element.getNode());

        ControlPointRole role = HandlesV2.getRole(resizeHandleNode);
        // Captured before anything changes, so later drags measure from the press point in the
        // node's current transform.
        originalLocalMouse = TransformHandler.sceneToLocal(element.getNode(),
                new FxPoint(start.getX(), start.getY()));
        currentPivot = TransformHandler.getEffectivePivot(element.getNode());
        Node node = element.getNode();
        origScaleX = node.getScaleX();
        origScaleY = node.getScaleY();
        stageView.setShouldDrawSelection(false);

        handles = new ResizeHandles(stageView, element.getNode());
        handles.attach();

        // The HUD's initial label depends on whether the effective scale (node scale times any
        // Scale transform) is exactly 1.
        String label = (getScaleX() == 1.0) && (getScaleY() == 1.0) ? "W: 000 px" : "Scaled W: 000 px";
        hud = new Hud(stageView, new String[] { label, label });
        hud.moveTo(start);
        hud.attach(stageView.getLegacySelectionGroup());

        // origBounds and the original translation must be read before updateNewSize or the release
        // logic run, because both compute offsets from them.
        origBounds = TransformHandler.getShapeBounds(element.getNode());
        origTranslateX = NodePosition.getX(element.getNode());
        origTranslateY = NodePosition.getY(element.getNode());
        handles.activate(resizeHandleNode);
        isScaling = (constraints & SCALE) != 0;
        alwaysScaling = isScaling;
        // Dims the element and keeps the Runnable that restores its opacity; release runs it last.
        restoreAppearance = interactAppearance(element);
        if (isScaling) {
            alwaysScaling = true;
        }
        // The proposal starts equal to the original bounds, so a release without any drag commits
        // the same size.
        newX = origBounds.x;
        newY = origBounds.y;
        newW = origBounds.width;
        newH = origBounds.height;
        updateHud(origBounds.width, origBounds.height);
        guides = new ResizeGuides(stageView, role, element);
        guides.attach();
        guides.compute(element);
        origSceneBounds = TransformHandler.getSceneBounds(element.getNode());
        // The guides are first fed the unchanged scene bounds. If a suggestion already exists,
        // update is called with the press point itself. Its local delta is zero, which
        // updateNewSize turns into +MINIMUM_DIMENSION, and the guide offset is then added, so the
        // element snaps at press.
        guides.updateSuggestions(origSceneBounds, newW, newH, isScaling, aboutCenter);
        if (snap && guides.hasSuggestion()) {
            update(start, false);
        }
    }

    private void handleMouseDragged(MouseEvent e) {
        // Each drag recomputes the proposal from the press point, not from the previous drag
        // position.
        FxCoord mousePoint = FxCoord.make(e.getSceneX(), e.getSceneY());
        update(mousePoint, false);
        hud.moveTo(mousePoint);
    }

    private void handleMouseReleased(MouseEvent e) {
        StageView stageView = modeController.getStageView();
        Transaction transaction;
        transaction = stageView.getProject().getTransactionManager().create("transaction.resize");

        // Turns the local left-edge shift into a translation change. The second term compensates
        // for node scale acting about the center. Example: scale 2, origBounds x=0 w=100, newX=0
        // newW=150 gives deltaX = 2*0 + 1*50/2 = 25, which keeps the scaled left edge fixed.
        double deltaX = getScaleX() * (newX - origBounds.x)
                + (getScaleX() - 1) * (newW - origBounds.width) / 2;
        double deltaY = getScaleY() * (newY - origBounds.y)
                + (getScaleY() - 1) * (newH - origBounds.height) / 2;

        double newTranslateX = origTranslateX + deltaX;
        double newTranslateY = origTranslateY + deltaY;

        // The pivot moves opposite to the translation, so the pivot stays at the same point
        // relative to the content.
        double pivotDeltaX = -deltaX;
        double pivotDeltaY = -deltaY;
        double newPivotX = currentPivot.getX() + pivotDeltaX;
        double newPivotY = currentPivot.getY() + pivotDeltaY;

        // Resize, move and anchor changes all go into one transaction, and finally closes it even
        // if a step throws. The overlay teardown after the try runs only when the commit completes
        // normally.
        try {
            Node content = element.getNode();
            if (content != null) {
                double w = newW;
                double h = newH;
                // The actual resize is delegated to the component definition registered for the
                // node's class, so how w and h are applied depends on the node type.
                ComponentDictionary.lookupDefinition(content.getClass()).resize(content, w, h,
                        transaction);
            }
            // With a nonzero rotation, the translation is recomputed so the rotated content does
            // not jump. The pivot-shifted point is passed as the original pivot, and the center of
            // the new size as the new pivot.
            double angle = TransformHandler.getAgregatedRotateAngles(element.getNode());
            if (angle != 0.0) {
                double centeredX = origBounds.x + newW / 2;
                double centeredY = origBounds.y + newH / 2;
                FxPoint translation =
                        computeTranslation(angle, newPivotX, newPivotY, newTranslateX, newTranslateY,
                                centeredX, centeredY);
                if (translation != null) {
                    newTranslateX = translation.x;
                    newTranslateY = translation.y;
                }
            }
            if (element != stageView.getRootElement()) { // cannot move the root element
                NodePosition.moveElementBy(element, newTranslateX - origTranslateX, newTranslateY
                        - origTranslateY, transaction);
            }
            // Anchors are updated from the final local rectangle, after the move has been recorded
            // in the same transaction.
            NodePosition.updateAnchors(element, new BoundingBox(newX, newY, newW, newH), transaction);

            Utils.forceMultipleLayout(element.getNode());
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
        // Overlays are removed, and the normal selection drawing turned back on, before the
        // element's original opacity is restored.
        hud.detach();
        guides.detach();
        handles.deactivate(resizeHandleNode);
        handles.detach();
        stageView.setShouldDrawSelection(true);
        restoreAppearance.run();
    }

    /**
     * Updates the bounds of this resize tool as the mouse drags.
     * 
     * @param scenePos the mouse location
     * @param skipSnap true if this resize action should disable snap
     */
    public void update(FxCoord scenePos, boolean skipSnap) {
        // Mapping to local coordinates keeps the deltas in the same units as origBounds even when
        // the node is scaled or rotated.
        FxPoint localMouse =
                TransformHandler.sceneToLocal(element.getNode(), new FxPoint(scenePos.getX(),
                        scenePos.getY()));
        double deltaX = localMouse.x - originalLocalMouse.x;
        double deltaY = localMouse.y - originalLocalMouse.y;

        // The first pass has no snapping; its result is what the guides judge for suggestions.
        updateNewSize(deltaX, deltaY, localMouse);

        if (guides != null) {
            // The local proposal is converted to scene bounds because the guides were given scene
            // bounds at press as well.
            Bounds sceneBounds = element.getNode().localToScene(
                    new BoundingBox(newX, newY, newW, newH));
            FxRectangle bounds =
                    new FxRectangle(sceneBounds.getMinX(), sceneBounds.getMinY(),
                            sceneBounds.getWidth(), sceneBounds.getHeight());
            guides.updateSuggestions(bounds, newW, newH, isScaling, aboutCenter);

            // apply the delta
            if (snap && !skipSnap && guides.hasSuggestion()) {
                double guideDeltaX = guides.getDeltaX();
                double guideDeltaY = guides.getDeltaY();

                deltaX += guideDeltaX;
                deltaY += guideDeltaY;

                updateNewSize(deltaX, deltaY, localMouse);
            }
        }

        // The handles show the proposal only; the node itself is not resized until release.
        handles.setBounds(new FxRectangle(newX, newY, newW, newH));
        handles.updateNodeBounds();
        updateHud(newW, newH);
    }

    private void updateNewSize(double deltaX, double deltaY, FxPoint mouseLocal) {
        // The role decides which edges move; the constraints decide which axes may change at all.
        ControlPointRole role = HandlesV2.getRole(resizeHandleNode);
        int constraints = getConstraints(element.getNode());

        // keep tiny deltas at least MINIMUM_DIMENSION in magnitude
        if (Math.abs(deltaX) < MINIMUM_DIMENSION) {
            deltaX = deltaX < 0 ? -MINIMUM_DIMENSION : MINIMUM_DIMENSION;
        }
        if (Math.abs(deltaY) < MINIMUM_DIMENSION) {
            deltaY = deltaY < 0 ? -MINIMUM_DIMENSION : MINIMUM_DIMENSION;
        }

        double dx = 0;
        double dy = 0;
        double dw = 0;
        double dh = 0;

        // Center mode ignores the role. The size is twice the mouse's distance from the original
        // center, then clamped, then aspect-corrected, and it stays centered on that point.
        if (aboutCenter) {
            FxPoint center = origBounds.center();
            newW = 2 * (Math.abs(mouseLocal.x - center.x));
            newH = 2 * (Math.abs(mouseLocal.y - center.y));

            newW = Math.max(minimumWidth, newW);
            newH = Math.max(minimumHeight, newH);
            newW = Math.min(maximumWidth, newW);
            newH = Math.min(maximumHeight, newH);

            if (isScaling) {
                double aspect = origBounds.width / origBounds.height;
                double currentAspect = newW / newH;
                if (currentAspect > aspect) {
                    newH = newW / aspect;
                } else {
                    newW = newH * aspect;
                }
            }

            newX = center.x - newW / 2;
            newY = center.y - newH / 2;
        } else {
            // Left handles move x and shrink the width by the same delta; right handles only grow
            // the width. Top and bottom middle handles leave both at 0. Example: MIDDLE_LEFT with
            // x=10 w=100 and deltaX=-20 gives newX=-10, newW=120.
            switch (role) {
                case TOP_LEFT:
                case MIDDLE_LEFT:
                case BOTTOM_LEFT:
                    dx = deltaX;
                    dw = -deltaX;
                    break;

                case TOP_RIGHT:
                case MIDDLE_RIGHT:
                case BOTTOM_RIGHT:
                    dw = deltaX;
                    break;
            }

            switch (role) {
                case TOP_LEFT:
                case TOP_MIDDLE:
                case TOP_RIGHT:
                    dy = deltaY;
                    dh = -deltaY;
                    break;

                case BOTTOM_LEFT:
                case BOTTOM_MIDDLE:
                case BOTTOM_RIGHT:
                    dh = deltaY;
                    break;
            }

            newX = origBounds.x + dx;
            newY = origBounds.y + dy;
            newW = origBounds.width + dw;
            newH = origBounds.height + dh;

            // The max and min clamps act on magnitude and keep the sign, so a size flipped past
            // the opposite edge survives until it is normalized below.
            newW = Math.min(Math.abs(newW), maximumWidth) * Math.signum(newW);
            newH = Math.min(Math.abs(newH), maximumHeight) * Math.signum(newH);

            newW = Math.max(Math.abs(newW), minimumWidth) * Math.signum(newW);
            newH = Math.max(Math.abs(newH), minimumHeight) * Math.signum(newH);

            // Aspect is taken from the original bounds. When the proposal is wider than that
            // ratio, height is derived from width; otherwise width is derived from height.
            if (isScaling) {
                double aspect = origBounds.width / origBounds.height;
                double currentAspect = newW / newH;
                boolean computeH = currentAspect > aspect;
                // Keep the dimension that is growing the most.
                if (role.isMidPoint()) {
                    if (role.isBottom() || role.isTop()) {
                        computeH = false;
                    } else if (role.isLeft() || role.isRight()) {
                        computeH = true;
                    }
                }

                if (computeH) {
                    newH = newW / aspect;
                    // Only top-row handles re-anchor y, so the bottom edge stays put. Example:
                    // TOP_LEFT on 0,0,100x50 with deltas -40,-10 gives 140x60, ratio 2.33 > 2, so
                    // newH=70 and newY=0-(70-50)=-20. The bottom edge stays at 50.
                    switch (role) {
                        case TOP_LEFT:
                        case TOP_MIDDLE:
                        case TOP_RIGHT:
                            newY = origBounds.y - (newH - origBounds.height);
                            break;
                    }
                } else {
                    newW = newH * aspect;
                    // Only left-column handles re-anchor x, so the right edge stays put while the
                    // width follows the height.
                    switch (role) {
                        case TOP_LEFT:
                        case MIDDLE_LEFT:
                        case BOTTOM_LEFT:
                            newX = origBounds.x - (newW - origBounds.width);
                            break;
                    }
                }
            }
        }

        // Dragging past the opposite edge gives a negative size, which is turned into a positive
        // one starting at the far edge. Example: right handle, x=0 w=100, deltaX=-150 gives
        // newW=-50, then newX=-50 and newW=50.
        if (newW < 0) {
            newX += newW;
            newW = -newW;
        }
        if (newH < 0) {
            newY += newH;
            newH = -newH;
        }
        // A disallowed axis is restored entirely from origBounds, after every other step. For NONE
        // (Group, Text) the proposal therefore always equals the original bounds.
        if ((constraints & HORIZONTAL) == 0) {
            newW = origBounds.width;
            newX = origBounds.x;
        }
        if ((constraints & VERTICAL) == 0) {
            newH = origBounds.height;
            newY = origBounds.y;
        }
    }

    /**
     * Update the HUD.
     * 
     * @param newWidth the new width
     * @param newHeight the new height
     */
    private void updateHud(double newWidth, double newHeight) {
        double scaleX = getScaleX();
        double scaleY = getScaleY();
        // With an effective scale of exactly 1 the layout size is shown. Otherwise the size
        // multiplied by the effective scale is shown, labeled as scaled.
        if ((scaleX == 1.0f) && (scaleY == 1.0f)) {
            String wStr = String.format("W: %.0f px", newWidth);
            String hStr = String.format("H: %.0f px", newHeight);
            hud.display(new String[] { wStr, hStr });
        } else {
            String wStr = String.format("Scaled W: %.0f px", newWidth * scaleX);
            String hStr = String.format("Scaled H: %.0f px", newHeight * scaleY);
            hud.display(new String[] { wStr, hStr });
        }
    }

    private double getScaleX() {
        Scale scale = TransformHandler.getScaleTransform(element.getNode());
        // The effective scale is the node's scaleX property times the x factor of its Scale
        // transform, if it has one.
        return element.getNode().getScaleX() * (scale != null ? scale.getX() : 1.0f);
    }

    private double getScaleY() {
        Scale scale = TransformHandler.getScaleTransform(element.getNode());
        return element.getNode().getScaleY() * (scale != null ? scale.getY() : 1.0f);
    }

    /**
     * Returns a bit mask of HORIZONTAL, VERTICAL and SCALE. Group and Text get NONE, so
     * updateNewSize always restores their original bounds. Shapes other than Arc, Circle and Text
     * fall through to BOTH.
     */
    public static int getConstraints(Node content) {
        // Controls can change both axes freely. Circle, and ImageView or MediaView with
        // preserveRatio set, also get SCALE, which locks their aspect ratio.
        if (content instanceof Control) {
            return BOTH;
        } else if (content instanceof Shape) {
            if (content instanceof Arc) {
                return BOTH;
            } else if (content instanceof Circle) {
                return BOTH | SCALE;
            } else if (content instanceof Text) {
                return NONE;
            }
        } else if (content instanceof MediaView) {
            return ((MediaView) content).isPreserveRatio() ? BOTH | SCALE : BOTH;
        } else if (content instanceof ImageView) {
            return ((ImageView) content).isPreserveRatio() ? BOTH | SCALE : BOTH;
        } else if (content instanceof Group) {
            return NONE;
        } else if (content instanceof Text) {
            return NONE;
        }
        return BOTH;
    }

    private Runnable interactAppearance(@Nonnull final Element actor) {
        final double originalOpacity = actor.getNode().getOpacity();
        // The element is dimmed to 70% of its opacity at press. The returned Runnable resets it to
        // that captured value, overwriting any opacity change made during the drag.
        actor.getNode().setOpacity(originalOpacity * 0.7f);
        return new Runnable() {
            @Override
            public void run() {
                actor.getNode().setOpacity(originalOpacity);
            }
        };
    }

    /**
     * Computes the new translation X and Y such that the pivot remain at the same position on
     * screen.
     * 
     * @param angle The aggregated rotation angle, in degrees
     * @param originalPivotX The original pivot X
     * @param originalPivotY The original pivot Y
     * @param translateX The old translation X
     * @param translateY The old translation Y
     * @param pivotX The new pivot X
     * @param pivotY The new pivot Y
     * @return the new translation point, or null if the angle is zero
     */
    private static FxPoint computeTranslation(double angle,
            double originalPivotX,
            double originalPivotY, double translateX, double translateY,
            double pivotX, double pivotY) {
        // The vector from the new pivot to the original pivot is rotated by the angle, and the
        // translation is shifted by how far the rotated point lands from the original pivot.
        // Example: angle 90, original pivot (10,0), new pivot (0,0) gives a rotated point of
        // (0,10), so the translation changes by (10,-10).
        if (angle != 0.0) {
            double radians = Math.toRadians(angle);
            // Compute the difference of the rotation pivot between the original and
            // the new bounds
            double x = originalPivotX - pivotX;
            double y = originalPivotY - pivotY;
            // Compute the original rotation position of the given pivot
            double rotx = x * Math.cos(radians) - y * Math.sin(radians);
            double roty = x * Math.sin(radians) + y * Math.cos(radians);
            double ox = rotx + pivotX;
            double oy = roty + pivotY;
            // Compute the difference between the original and rotated pivot and
            // translate the element over those points
            double deltaX = originalPivotX - ox;
            double deltaY = originalPivotY - oy;
            double newX = translateX + deltaX;
            double newY = translateY + deltaY;
            return new FxPoint(newX, newY);
        }
        return null;
    }
}
