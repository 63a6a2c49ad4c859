/*
 * Drives an interactive resize of one element's node on the editing stage. The constructor records
 * the grab point in node-local coordinates, the pivot and the original scale. begin() snapshots
 * the shape bounds and translation and attaches snapping guides, update() turns each scene
 * position into a new local box (newX, newY, newW, newH), and end() writes that box back as
 * properties inside one transaction. Because these steps share fields, createHandles() must run
 * before begin(), and begin() must run before update() or end(). A bit mask computed per node type
 * decides which axes may change and whether the aspect ratio is locked.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.guides.ResizeGuides;

import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.layout.Region;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

import javax.annotation.Nonnull;

/**
 * Node resizing interactions.
 */
public class Resize extends Interaction {
    /**
     * Bit flags combined into the constraints mask: HORIZONTAL and VERTICAL allow width and height
     * changes, BOTH is their union (1 | 2 = 3), and SCALE adds aspect locking on top, so a Circle
     * gets 3 | 4 = 7.
     */
    public static final int NONE = 0;
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    public static final int BOTH = 3;
    public static final int SCALE = 4;

    // Minimum magnitude of a drag delta
    private static final double MINIMUM_DIMENSION = 0.0001f;

    /**
     * handle is the control point being dragged; node is the actor's node captured once at
     * construction and is used for local-coordinate conversion alongside actor.getNode().
     */
    private final Node handle;
    private final Element actor;
    private final Node node;
    private final SelectionTool tool;

    private ResizeHandles handles;
    /**
     * The role decides which edges of the box follow the pointer in edge-based sizing and which
     * axis drives aspect locking for middle handles.
     */
    private ControlPointRole role;

    private FxCoord last;               // Most recent scene pos
    /**
     * Shape bounds in local coordinates taken in begin(); every new box is derived from these
     * rather than from the previous frame, so repeated updates do not accumulate error.
     */
    private FxRectangle origBounds;
    private double origTranslateX;
    private double origTranslateY;
    /**
     * Returned by interactAppearance in begin() and run at the end of end() to undo the drag-time
     * look of the actor.
     */
    private Runnable restoreAppearance;
    private ResizeGuides guides;

    /**
     * snap follows the absence of Ctrl/Cmd; isScaling locks the aspect ratio via Shift, or
     * permanently through alwaysScaling when the mask has SCALE; aboutCenter, set by Alt, grows
     * the box symmetrically around its original center.
     */
    private boolean snap = true;
    private boolean alwaysScaling;
    private boolean isScaling;
    private boolean alwaysAboutCenter;
    private boolean aboutCenter;
    /**
     * The box under construction in node-local coordinates, rewritten by each updateNewSize call
     * and committed in end().
     */
    private double newX, newY, newW, newH;
    /**
     * Factors of an existing Scale transform, or 1.0 when there is none; end() uses them to turn
     * local offsets into translation changes.
     */
    private double origScaleX;
    private double origScaleY;
    private FxCoord currentPivot;

    private FxRectangle origSceneBounds;
    /**
     * Deltas are measured from this local grab point rather than from the edge, so the pointer
     * keeps its original offset from the edge it grabbed.
     */
    private FxPoint originalLocalMouse;
    private int constraints;

    // Bound the width/height values considered during drags
    private double minimumWidth = 0.0;
    /**
     * With the defaults of 0 and Double.MAX_VALUE, the clamps in updateNewSize leave sizes
     * unchanged.
     */
    private double minimumHeight = 0.0;
    private double maximumWidth = Double.MAX_VALUE;
    private double maximumHeight = Double.MAX_VALUE;

    /**
     * Captures state that must reflect the node before any dragging: the constraint mask, the grab
     * point converted from scene to local coordinates, the effective transform pivot, and the
     * factors of any existing Scale transform.
     */
    public Resize(
            @Nonnull SelectionTool tool,
            @Nonnull StageView editor,
            @Nonnull FxCoord fx,
            @Nonnull ControlPointRole role,
            @Nonnull Node handle,
            @Nonnull Element actor) {
        super(editor, fx);
        this.tool = tool;
        this.role = role;
        this.handle = handle;
        this.actor = actor;
        this.node = actor.getNode();
        constraints = getConstraints(node);
        originalLocalMouse = TransformHandler.sceneToLocal(node, new FxPoint(fx.getX(), fx.getY()));
        currentPivot = TransformHandler.getEffectivePivot(actor.getNode());
        origScaleX = 1.0;
        origScaleY = 1.0;
        Scale scale = TransformHandler.getScaleTransform(actor.getNode());
        if (scale != null) {
            origScaleX = scale.getX();
            origScaleY = scale.getY();
        }
    }

    @Override
    public Handles createHandles() {
        // Kept in a field because begin(), update() and end() drive this same handle set.
        handles = new ResizeHandles(editor, node);
        return handles;
    }

    /**
     * The order matters here: updateKeyState() and update() read origBounds, and the guides must
     * be computed before suggestions are requested from them.
     */
    @Override
    public void begin() {
        origBounds = TransformHandler.getShapeBounds(node);
        origTranslateX = NodePosition.getX(actor.getNode());
        origTranslateY = NodePosition.getY(actor.getNode());
        last = start;
        handles.activate(handle);
        // Node types whose mask contains SCALE start aspect-locked, and alwaysScaling keeps them
        // locked even after Shift is released.
        isScaling = (constraints & SCALE) != 0;
        alwaysScaling = isScaling;
        // Reads the modifier keys already held at drag start. last is set first because a change
        // in Shift or Alt makes this call update(last).
        updateKeyState();
        restoreAppearance = interactAppearance(actor);
        if (isScaling) {
            alwaysScaling = true;
        }

        // The working box starts equal to the original, so the HUD and guides see the unchanged
        // size before the first mouse move.
        newX = origBounds.x;
        newY = origBounds.y;
        newW = origBounds.width;
        newH = origBounds.height;

        displayHud(origBounds.width, origBounds.height);
        guides = new ResizeGuides(editor, role, actor);
        guides.attach();
        guides.compute(actor);
        // The guides work in scene coordinates, so the starting suggestion uses the node's scene
        // bounds while width and height stay local.
        origSceneBounds = TransformHandler.getSceneBounds(actor.getNode());
        guides.updateSuggestions(origSceneBounds, newW, newH, isScaling, aboutCenter);

        // If a guide already applies at the start position, the box snaps immediately instead of
        // waiting for the first drag event.
        if (snap && guides.hasSuggestion()) {
            update(start);
        }
    }

    /**
     * Shows the local size when the combined scale is exactly 1 on both axes; otherwise it shows
     * the size times that scale, so a 40 px local width under an overall scale of 2.5 reads
     * "Scaled W: 100 px". %.0f rounds to whole pixels.
     */
    private void displayHud(double newWidth, double newHeight) {
        Hud hud = tool.getHud();
        if (hud != null) {
            double scaleX = getScaleX();
            double scaleY = getScaleY();
            if (scaleX == 1 && scaleY == 1) {
                String wStr = String.format("W: %.0f px", newWidth);
                String hStr = String.format("H: %.0f px", newHeight);
                hud.display(new String[]{wStr, hStr});
            } else {
                String wStr = String.format("Scaled W: %.0f px", newWidth * scaleX);
                String hStr = String.format("Scaled H: %.0f px", newHeight * scaleY);
                hud.display(new String[]{wStr, hStr});
            }
        }
    }

    private boolean skipSnap; // Don't snap while nudging with the arrow keys

    /**
     * When an arrow key is pressed, the virtual pointer moves one unit and the resize is
     * reapplied. Every other key event, pressed or released, refreshes the modifier state, which
     * is how Shift, Alt and Ctrl/Cmd toggles take effect mid-drag.
     */
    @Override
    public void key(KeyEvent event, boolean pressed) {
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
                    double deltaX = 0;
                    double deltaY = 0;
                    double size = 1;
                    switch (code) {
                        case UP:
                        case KP_UP:
                            deltaX = 0;
                            deltaY = -size;
                            break;
                        case DOWN:
                        case KP_DOWN:
                            deltaX = 0;
                            deltaY = size;
                            break;
                        case LEFT:
                        case KP_LEFT:
                            deltaX = -size;
                            deltaY = 0;
                            break;
                        case RIGHT:
                        case KP_RIGHT:
                            deltaX = size;
                            deltaY = 0;
                            break;
                    }
                    // The nudge accumulates on last, so pressing RIGHT three times puts the
                    // pointer three units right of the latest mouse or key position.
                    last = last.add(FxCoord.make(deltaX, deltaY));
                    // The previous value is restored in finally, so an exception thrown by update
                    // cannot leave snapping disabled for later mouse moves.
                    boolean oldSkipSnap = skipSnap;
                    try {
                        skipSnap = true;
                        update(last);
                    } finally {
                        skipSnap = oldSkipSnap;
                    }
                }
                break;
            default:
                updateKeyState();
                break;
        }
    }

    /**
     * Compares each modifier with the current mode and recomputes only when something changed:
     * Shift toggles aspect locking (held on by alwaysScaling), Alt toggles center-based sizing
     * (held on by alwaysAboutCenter), and Ctrl/Cmd disables snapping.
     */
    private void updateKeyState() {
        InteractionManager manager = editor.getInteractionManager();
        boolean shift = manager.isShiftHeld();
        boolean alt = manager.isAltHeld();
        boolean noCtrl = !manager.isCtrlOrCmdHeld();

        boolean update = false;
        if (shift != isScaling) {
            isScaling = shift || alwaysScaling;
            // Aspect locking divides by the original width and height, so it ends up off whenever
            // either original side is under .001.
            if (isScaling && origBounds.width < .001 || origBounds.height < .001) {
                isScaling = false;
            }
            update = true;
        }
        if (alt != aboutCenter) {
            aboutCenter = alt || alwaysAboutCenter;
            update = true;
        }
        // A snap change triggers a redraw only once a drag position exists and the guides are
        // attached.
        if (noCtrl != snap) {
            snap = noCtrl;
            if (last != null) {
                update = guides != null;
            }
        }

        if (update) {
            update(last);
        }
    }

    /**
     * Converts the scene position to local coordinates, measures the offset from the grab point
     * and builds the new box. When snapping applies, it adds the guide correction to the deltas
     * and rebuilds the box once more, then moves the handles and refreshes the HUD.
     */
    @Override
    public void update(FxCoord scenePos) {
        last = scenePos;
        // Working in local coordinates keeps the deltas aligned with the node's own axes even when
        // the node is rotated or scaled.
        FxPoint localMouse = TransformHandler.sceneToLocal(actor.getNode(), new FxPoint(scenePos.getX(), scenePos.getY()));
        double deltaX = localMouse.x - originalLocalMouse.x;
        double deltaY = localMouse.y - originalLocalMouse.y;

        updateNewSize(deltaX, deltaY, localMouse);
        if (guides != null) {
            // The guides compare in scene space, so the tentative local box is mapped through the
            // node's transforms; for a rotated node this yields the axis-aligned scene box around
            // it.
            Bounds sceneBounds = node.localToScene(StageFactory.createBounds(
                    newX, newY,
                    newW, newH));
            FxRectangle bounds = new FxRectangle(sceneBounds.getMinX(), sceneBounds.getMinY(),
                    sceneBounds.getWidth(), sceneBounds.getHeight());
            guides.updateSuggestions(bounds, newW, newH, isScaling, aboutCenter);
            // Arrow-key nudges skip this step. With a delta of 20 and a guide offset of 3, the box
            // is recomputed from 23.
            if (snap && !skipSnap && guides.hasSuggestion()) {
                double guideDeltaX = guides.getDeltaX();
                double guideDeltaY = guides.getDeltaY();
                deltaX += guideDeltaX;
                deltaY += guideDeltaY;
                scenePos = scenePos.add(FxCoord.make(guideDeltaX, guideDeltaY));
                updateNewSize(deltaX, deltaY, localMouse);
            }
        }

        // The handles get the local box computed above; this class writes properties only in
        // end(), through the transaction.
        handles.setBounds(new FxRectangle(newX, newY, newW, newH));
        handles.updateNodeBounds();

        displayHud(newW, newH);
    }

    /**
     * Builds the box in four stages: center-based or edge-based sizing, optional aspect locking,
     * turning negative sizes positive, and resetting any axis the mask forbids. mouseLocal is used
     * only by center-based sizing; edge-based sizing uses the deltas.
     */
    private void updateNewSize(double deltaX, double deltaY, FxPoint mouseLocal) {
        // Clamp the delta to avoid really small values
        if (Math.abs(deltaX) < MINIMUM_DIMENSION) {
            // A tiny delta is pushed to ±0.0001; zero counts as non-negative and becomes +0.0001.
            deltaX = deltaX < 0 ? -MINIMUM_DIMENSION : MINIMUM_DIMENSION;
        }
        if (Math.abs(deltaY) < MINIMUM_DIMENSION) {
            deltaY = deltaY < 0 ? -MINIMUM_DIMENSION : MINIMUM_DIMENSION;
        }

        double dx = 0;
        double dy = 0;
        double dw = 0;
        double dh = 0;

        // Each half-size is the pointer's distance from the original center on that axis, so with
        // the center at (50, 30) and the pointer at (80, 10) the box becomes 60 by 40, centered on
        // (50, 30).
        if (aboutCenter) {
            FxPoint center = origBounds.center();
            newW = 2 * Math.abs(mouseLocal.x - center.x);
            newH = 2 * Math.abs(mouseLocal.y - center.y);

            newW = Math.max(minimumWidth, newW);
            newH = Math.max(minimumHeight, newH);

            newW = Math.min(maximumWidth, newW);
            newH = Math.min(maximumHeight, newH);

            // The relatively larger dimension wins. For an original of 100 by 50 (aspect 2) and a
            // raw box of 60 by 40 (aspect 1.5), the else branch sets newW to 40 * 2 = 80.
            if (isScaling) {
                double aspect = origBounds.width / origBounds.height;
                double currentAspect = newW / newH;
                if (currentAspect > aspect) {
                    // Constrain to the new horizontal aspect dimension
                    newH = newW / aspect;
                } else {
                    newW = newH * aspect;
                }
            }
            newX = center.x - newW / 2;
            newY = center.y - newH / 2;
        } else {
            // Left handles move x and shrink the width by the same delta, right handles only
            // change the width, and top or bottom middles leave x and width untouched; the second
            // switch does the same vertically.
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
                case TOP_RIGHT:
                case TOP_MIDDLE:
                    dy = deltaY;
                    dh = -deltaY;
                    break;
                case BOTTOM_LEFT:
                case BOTTOM_RIGHT:
                case BOTTOM_MIDDLE:
                    dh = deltaY;
                    break;
            }

            // With origBounds x = 10 and width 100, a TOP_LEFT drag of deltaX = 30 gives newX 40
            // and width 70. A drag of 130 gives newX 140 and width -30, which the flip step turns
            // into x 110 and width 30.
            newX = origBounds.x + dx;
            newY = origBounds.y + dy;
            newW = origBounds.width + dw;
            newH = origBounds.height + dh;

            // These clamps bound the magnitude while Math.signum keeps the sign, so an inverted
            // box survives until the flip step; a size of exactly 0 stays 0 because signum(0) is
            // 0.
            newW = Math.min(Math.abs(newW), maximumWidth) * Math.signum(newW);
            newH = Math.min(Math.abs(newH), maximumHeight) * Math.signum(newH);
            newW = Math.max(Math.abs(newW), minimumWidth) * Math.signum(newW);
            newH = Math.max(Math.abs(newH), minimumHeight) * Math.signum(newH);

            // When computeH is true, width drives and height follows. Corner handles choose by
            // comparing aspects, while middle handles let the dragged axis drive: height for top
            // and bottom, width for left and right.
            if (isScaling) {
                double aspect = origBounds.width / origBounds.height;
                double currentAspect = newW / newH;
                boolean computeH = currentAspect > aspect;

                if (role.isMidPoint()) {
                    if (role.isBottom() || role.isTop()) {
                        computeH = false;
                    } else if (role.isLeft() || role.isRight()) {
                        computeH = true;
                    }
                }

                if (computeH) {
                    // Constrain to the new horizontal aspect dimension
                    newH = newW / aspect;
                    switch (role) {
                        case TOP_LEFT:
                        case TOP_RIGHT:
                        case TOP_MIDDLE:
                            // Top handles keep the bottom edge fixed, so y moves up by the height
                            // gained: y 20 and height 50 growing to 80 gives newY = 20 - 30 = -10.
                            newY = origBounds.y - (newH - origBounds.height);
                            break;
                        case BOTTOM_LEFT:
                        case BOTTOM_RIGHT:
                        case BOTTOM_MIDDLE:
                            // newY is correct
                            break;
                    }
                } else {
                    newW = newH * aspect;
                    switch (role) {
                        case TOP_LEFT:
                        case MIDDLE_LEFT:
                        case BOTTOM_LEFT:
                            // Left handles keep the right edge fixed by moving x left by the width
                            // gained.
                            newX = origBounds.x - (newW - origBounds.width);
                            break;
                        case TOP_RIGHT:
                        case MIDDLE_RIGHT:
                        case BOTTOM_RIGHT:
                            // newX is correct
                            break;
                    }
                }
            }
        }

        // Handle width / height flipping
        if (newW < 0) {
            // A negative size means the pointer crossed the opposite edge; adding it to the origin
            // and negating it describes the same box with a positive size.
            newX += newW;
            newW = -newW;
        }
        if (newH < 0) {
            newY += newH;
            newH = -newH;
        }

        // Constrain unconstrained directions
        if ((constraints & HORIZONTAL) == 0) {
            // Axes without their bit keep the original extent and origin, so a NONE mask (Arc or
            // Text) never changes size.
            newW = origBounds.width;
            newX = origBounds.x;
        }
        if ((constraints & VERTICAL) == 0) {
            newH = origBounds.height;
            newY = origBounds.y;
        }
    }

    /**
     * On commit, records all changes in one transaction: size properties chosen by node type, then
     * translation, anchors and any Rotate pivot. Whether committed or cancelled, it then detaches
     * the guides, deactivates the handle and restores the appearance.
     */
    @Override
    public void end(boolean cancelled) {
        if (!cancelled) {
            Transaction transaction;
            transaction = project().getTransactionManager().create("transaction.resize");

            // Adjust translation to account for the change in position
            double newTranslateX = origTranslateX + origScaleX * (newX - origBounds.x);
            double newTranslateY = origTranslateY + origScaleY * (newY - origBounds.y);
            // The change in node size and position impacts the transform pivot,
            // so the pivot has to move as well.
            double pivotDeltaX = origBounds.x - newX;
            double pivotDeltaY = origBounds.y - newY;
            double newPivotX = currentPivot.getX() + pivotDeltaX;
            double newPivotY = currentPivot.getY() + pivotDeltaY;
            // Cleared only in the generic scale branch, which recomputes the pivot itself.
            boolean reanchorPivot = true;

            try {
                Node content = actor.getNode();
                if (content != null) {
                    double w = newW;
                    double h = newH;

                    // TODO - make this smarter, depending on the grandparent context etc.
                    if (content instanceof Pane) {
                        // Setting min along with pref keeps layout from shrinking the pane below
                        // the chosen size.
                        Pane c = (Pane) content;
                        transaction.setProperty(actor, c, Prop.of(Region.class, "minWidth"), w, null);
                        transaction.setProperty(actor, c, Prop.of(Region.class, "minHeight"), h, null);
                        transaction.setProperty(actor, c, Prop.of(Region.class, "prefWidth"), w, null);
                        transaction.setProperty(actor, c, Prop.of(Region.class, "prefHeight"), h, null);
                    } else if (content instanceof ImageView || content instanceof MediaView) {
                        // Handled below
                    } else if (content instanceof Rectangle) {
                        Rectangle rectangle = (Rectangle) content;
                        double strokeWidth = rectangle.getStrokeWidth();
                        // The box includes the stroke, so the stroke width is subtracted: a 100 px
                        // box with a 4 px stroke gets width 96.
                        transaction.setProperty(actor, rectangle, PropUtils.Rectangle_WIDTH, w - strokeWidth, null);
                        transaction.setProperty(actor, rectangle, PropUtils.Rectangle_HEIGHT, h - strokeWidth, null);
                    } else if (content instanceof Control) {
                        // Set minimum and preferred width/height
                        Control c = (Control) content;
                        transaction.setProperty(actor, c, Prop.of(Control.class, "minWidth"), w, null);
                        transaction.setProperty(actor, c, Prop.of(Control.class, "minHeight"), h, null);
                        transaction.setProperty(actor, c, Prop.of(Control.class, "prefWidth"), w, null);
                        transaction.setProperty(actor, c, Prop.of(Control.class, "prefHeight"), h, null);
                    } else if (content instanceof Circle) {
                        Circle circle = (Circle) content;
                        double strokeWidth = circle.getStrokeWidth();
                        // The radius is half the smaller side minus half the stroke, floored at 0,
                        // so a 100 by 80 box with stroke 4 gives 40 - 2 = 38.
                        double radius = Math.max(0, Math.min(w, h) / 2 - strokeWidth / 2);
                        double oldRadius = circle.getRadius();
                        transaction.setProperty(actor, circle, PropUtils.Circle_RADIUS, radius, null);

                        // Adjust translation since for example if I scale something from the bottom
                        // the top needs to move!
                        double radiusDelta = radius - oldRadius;
                        newTranslateX += radiusDelta;
                        newTranslateY += radiusDelta;
                    } else if (content instanceof Ellipse) {
                        Ellipse ellipse = (Ellipse) content;
                        double strokeWidth = ellipse.getStrokeWidth();
                        // Same rule per axis: each radius is half its side minus half the stroke,
                        // and the translation shifts by that radius's change.
                        double radiusX = Math.max(0, w / 2 - strokeWidth / 2);
                        double radiusY = Math.max(0, h / 2 - strokeWidth / 2);
                        // Adjust translation since for example if I scale something from the bottom
                        // the top needs to move!
                        newTranslateX += radiusX - ellipse.getRadiusX();
                        newTranslateY += radiusY - ellipse.getRadiusY();
                        transaction.setProperty(actor, ellipse, PropUtils.Ellipse_RADIUS_X, radiusX, null);
                        transaction.setProperty(actor, ellipse, PropUtils.Ellipse_RADIUS_Y, radiusY, null);
                    } else {
                        // Any other node type is resized through scale. The new factor is the new
                        // local size times the original scale, divided by the layout size, clamped
                        // to [0.1, 100]. A 50 px wide layout at scale 1 stretched to 150 px gets
                        // newScaleX 3.
                        Bounds bounds = actor.getNode().getLayoutBounds();
                        // Adjust content scale
                        Scale scale = TransformHandler.getScaleTransform(actor.getNode());
                        double newScaleX = (w * origScaleX) / bounds.getWidth();
                        double newScaleY = (h * origScaleY) / bounds.getHeight();

                        if (newScaleX > 100) {
                            newScaleX = 100;
                        }
                        if (newScaleX < 0.1f) {
                            newScaleX = 0.1f;
                        }
                        if (newScaleY > 100) {
                            newScaleY = 100;
                        }
                        if (newScaleY < 0.1f) {
                            newScaleY = 0.1f;
                        }

                        reanchorPivot = false;
                        FxCoord scalePivot = FxCoord.make(origBounds.x, origBounds.y);
                        // The pivot is re-expressed relative to the scale pivot at the original
                        // top-left: with scalePivot x 0, a pivot at 60 and scale going from 1 to
                        // 3, it becomes 20.
                        newPivotX = ((newPivotX - scalePivot.getX()) * origScaleX / newScaleX) + scalePivot.getX();
                        newPivotY = ((newPivotY - scalePivot.getY()) * origScaleY / newScaleY) + scalePivot.getY();
                        // An existing Scale transform is edited in place; otherwise a new
                        // transform list containing the scale replaces the node's current list.
                        if (scale != null) {
                            transaction.setProperty(actor, scale, PropUtils.Scale_X, newScaleX, null);
                            transaction.setProperty(actor, scale, PropUtils.Scale_Y, newScaleY, null);
                            transaction.setProperty(actor, scale, PropUtils.Scale_PIVOT_X, scalePivot.getX(), null);
                            transaction.setProperty(actor, scale, PropUtils.Scale_PIVOT_Y, scalePivot.getY(), null);
                        } else {
                            // Bake scale into transform
                            ObservableList<Transform> transforms = TransformHandler.createScaledTransforms(actor.getNode(),
                                    newScaleX, newScaleY, scalePivot);
                            transaction.setTransforms(actor, transforms, actor.getNode().getTransforms());
                        }
                    }

                    // Image and media views resize through their fit sizes. A fit size of 0 is
                    // replaced by the original bounds before being passed as the last setProperty
                    // argument.
                    if ((content instanceof ImageView) || (content instanceof MediaView)) {
                        Prop wpr, hpr;
                        Node view = content;
                        Double fitWidth = null;
                        Double fitHeight = null;
                        if (view instanceof ImageView) {
                            ImageView imgView = (ImageView) view;
                            fitWidth = imgView.getFitWidth();
                            fitHeight = imgView.getFitHeight();
                            wpr = PropUtils.ImageView_FIT_WIDTH;
                            hpr = PropUtils.ImageView_FIT_HEIGHT;
                        } else {
                            MediaView mediaView = ((MediaView) view);
                            fitWidth = mediaView.getFitWidth();
                            fitHeight = mediaView.getFitHeight();
                            wpr = PropUtils.MediaView_FIT_WIDTH;
                            hpr = PropUtils.MediaView_FIT_HEIGHT;
                        }
                        if (fitWidth == 0.0) {
                            fitWidth = origBounds.width;
                        }
                        if (fitHeight == 0.0) {
                            fitHeight = origBounds.height;
                        }

                        transaction.setProperty(actor, view, wpr, w, fitWidth);
                        transaction.setProperty(actor, view, hpr, h, fitHeight);
                    }
                }

                // When the old pivot sat roughly at the center, the pivot is moved to the new
                // center and the translation corrected, so the resized box keeps its angle about
                // its own middle.
                Rotate rotate = TransformHandler.getRotateTransform(actor.getNode());
                if (rotate != null && reanchorPivot) {
                    // If the original pivot was roughly the center, keep the resized box
                    // rotated about its new center at the same angle
                    double MAX_DELTA = 5;
                    // Within 5 local units on both axes counts as centered: for a 100 by 60 box at
                    // (0, 0), a pivot at (52, 28) qualifies but (56, 30) does not.
                    boolean wasCentered = Math.abs(origBounds.x + origBounds.width / 2 - currentPivot.getX()) < MAX_DELTA
                            && Math.abs(origBounds.y + origBounds.height / 2 - currentPivot.getY()) < MAX_DELTA;
                    if (wasCentered) {
                        double angle = TransformHandler.getRotation(actor.getNode());
                        // The center is measured from origBounds.x and y rather than newX and
                        // newY, because the origin shift is carried by the translation while the
                        // node's local x and y are left unchanged.
                        double centeredX = origBounds.x + newW / 2;
                        double centeredY = origBounds.y + newH / 2;
                        FxPoint translation = Anchor.computeTranslation(angle, newPivotX, newPivotY,
                                newTranslateX, newTranslateY, centeredX, centeredY);
                        // A null result leaves the translation computed above unchanged.
                        if (translation != null) {
                            newTranslateX = translation.x;
                            newTranslateY = translation.y;
                        }
                        newPivotX = centeredX;
                        newPivotY = centeredY;
                    }
                }

                // Written after every size branch, so the Circle and Ellipse adjustments to
                // newTranslateX and newTranslateY are included.
                NodePosition.moveElementTo(actor, newTranslateX, newTranslateY, transaction);
                NodePosition.updateAnchors(actor, new BoundingBox(newX, newY, newW, newH), transaction);

                // Also written when reanchorPivot is false, using the value recomputed in the
                // scale branch.
                if (rotate != null) {
                    transaction.setProperty(actor, rotate, PropUtils.Rotate_PIVOT_X, newPivotX, null);
                    transaction.setProperty(actor, rotate, PropUtils.Rotate_PIVOT_Y, newPivotY, null);
                }
            } finally {
                // Closing in finally ends the transaction even if a property write throws.
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        // Clean up
        guides.detach();
        // Runs for cancelled resizes too; a cancelled resize records no transaction at all.
        handles.deactivate(handle);

        restoreAppearance.run();
    }

    public ResizeGuides getResizeGuides() {
        return guides;
    }

    /**
     * The overall horizontal scale is the node's scaleX property times the x factor of its Scale
     * transform, or times 1 when there is none.
     */
    private double getScaleX() {
        Scale scale = TransformHandler.getScaleTransform(actor.getNode());
        return actor.getNode().getScaleX() * (scale != null ? scale.getX() : 1);
    }

    private double getScaleY() {
        Scale scale = TransformHandler.getScaleTransform(actor.getNode());
        return actor.getNode().getScaleY() * (scale != null ? scale.getY() : 1);
    }

    /**
     * Builds the HUD with two placeholder lines in the same format, scaled or unscaled, that
     * displayHud will show.
     */
    @Override
    public Hud createHud() {
        String label = (getScaleX() == 1.0 && getScaleY() == 1.0)
                ? "W: 000 px" : "Scaled W: 000 px";
        return new Hud(editor, new String[]{label, label});
    }

    /**
     * Checks node types in order: Controls get BOTH, Arc and Text get NONE, Circle and Group are
     * aspect-locked, image and media views are locked only when they preserve ratio, and
     * everything else, including other shapes, gets BOTH.
     */
    public static int getConstraints(Node content) {
        if (content instanceof Control) {
            return BOTH;
        } else if (content instanceof Shape) {
            if (content instanceof Arc || content instanceof Text) {
                return NONE;
            } else if (content instanceof Circle) {
                return BOTH | SCALE;
            }
        } else if (content instanceof MediaView) {
            return ((MediaView) content).isPreserveRatio() ? (BOTH | SCALE) : BOTH;
        } else if (content instanceof ImageView) {
            return ((ImageView) content).isPreserveRatio() ? (BOTH | SCALE) : BOTH;
        } else if (content instanceof Group) {
            return BOTH | SCALE;
        } else if (content instanceof Text) {
            return NONE;
        }

        return BOTH;
    }

}
