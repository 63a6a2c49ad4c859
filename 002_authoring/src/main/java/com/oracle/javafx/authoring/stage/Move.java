/*
 * Runs one drag or keyboard-nudge move of a set of selected elements. The constructor captures
 * each element's start position, shape bounds and an appearance-restore action in parallel lists.
 * begin() records the start point and, when interactive, sets up guides. Each update() previews
 * the offset on the move handles and the HUD without moving the nodes. end() commits the final
 * offset through one transaction and restores each element's appearance. Shift limits motion to
 * one axis, and Ctrl or Cmd turns guide snapping off.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.guides.MoveGuides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.annotation.Nonnull;

/**
 * A drag interaction which moves a collection of elements. This interaction snaps to guide suggestions,
 * and shift-constrains to vertical or horizontal motions.
 */
public class Move extends Interaction {
    /**
     * The four lists below share indices: entry i of each belongs to the same element.
     */
    private final List<Element> actors;
    /**
     * Scene-space top-left corner of each element at construction, which end() uses as the base
     * for the committed offset.
     */
    private final List<FxPoint> nodeStarts = new ArrayList<>();
    /**
     * Shape bounds of each element at construction; update() offsets these to get the preview
     * rectangles given to the handles.
     */
    private final List<FxRectangle> nodeBounds = new ArrayList<>();
    private final List<Runnable> restoreAppearances = new ArrayList<>();
    private final SelectionTool tool;
    /**
     * True while Shift is held; keeps only the larger axis of the drag.
     */
    private boolean flat;
    /**
     * Mirrors "Ctrl or Cmd not held"; guide snapping runs only while this is true.
     */
    private boolean snap = true;
    private final boolean interactive;
    private FxCoord last;
    private Point2D lastLocal;
    private Point2D startLocal;
    private MoveHandles handles;
    private MoveGuides guides;
    private List<FxRectangle> originalSceneBounds;
    /**
     * Set only for the duration of a keyboard nudge, so that arrow-key steps are never pulled onto
     * a guide.
     */
    private boolean skipSnap;
    /**
     * Guide offset, in scene units, applied by the latest update(); end() adds it so the committed
     * move matches the last preview.
     */
    private double appliedGuideDeltaX;
    private double appliedGuideDeltaY;

    public Move(@Nonnull SelectionTool tool, @Nonnull StageView editor, @Nonnull FxCoord fx,
            @Nonnull Node primary, boolean interactive, @Nonnull Collection<Element> selection) {
        super(editor, fx);
        this.actors = new ArrayList<>();
        this.tool = tool;
        this.interactive = interactive;
        // interactAppearance is called once per element right away; the Runnable it returns is
        // kept and run for that element in end().
        for (Element actor : selection) {
            FxRectangle bounds = TransformHandler.getShapeBounds(actor.getNode());
            Runnable restoreAppearance = interactAppearance(actor);
            FxPoint nodeStart = TransformHandler.getSceneBounds(actor.getNode()).topLeft();
            actors.add(actor);
            nodeBounds.add(bounds);
            nodeStarts.add(nodeStart);
            restoreAppearances.add(restoreAppearance);
            assert actors.size() == nodeStarts.size();
            assert actors.size() == restoreAppearances.size();
        }
    }

    @Override
    public Hud createHud() {
        if (!interactive) {
            return null;
        }
        return new Hud(editor, "Δx: -000 px", "Δy: -000 px");
    }

    @Override
    public Handles createHandles() {
        // Handles start at each element's captured shape bounds with no guide offset.
        handles = new MoveHandles(editor, actors);
        Map<Node, FxRectangle> newBounds = new HashMap<>();
        final int n = actors.size();
        for (int i = 0; i < n; i++) {
            Node node = actors.get(i).getNode();
            FxRectangle bounds = nodeBounds.get(i);
            newBounds.put(node, bounds);
        }
        handles.setNewBounds(newBounds, 0, 0);

        return handles;
    }

    @Override
    public void begin() {
        // The drag start is kept in the coordinates of the backstage content node; update()
        // measures the HUD delta in the same space.
        startLocal = editor.getBackstagePane().getContentNode().sceneToLocal(start.getX(), start.getY());
        lastLocal = startLocal;
        updateKeyState();
        if (interactive) {
            displayHud(0, 0);
            guides = new MoveGuides(editor);
            Set<Element> actorSet = new HashSet<>(actors);
            guides.attach();
            // Guides are computed against the project's root component, with the moving nodes
            // excluded from the set of targets.
            guides.compute(editor.getProject().getRootComponent(), new HashSet<>(Element.nodesFor(actorSet)));

            // Snapshot of each element's scene bounds at drag start; every update() shifts these
            // by the scene delta before asking for suggestions.
            originalSceneBounds = new ArrayList<>();
            for (Element element : actors) {
                Node node = element.getNode();
                FxRectangle bounds = TransformHandler.getSceneBounds(node);
                originalSceneBounds.add(bounds);
            }
            List<FxRectangle> nodeBounds = new ArrayList<>();
            guides.updateSuggestions(Element.nodesFor(actors), originalSceneBounds);
        }
    }

    @Override
    public void key(KeyEvent event, boolean pressed) {
        final KeyCode code = event.getCode();
        switch (code) {
        case UP:
        case KP_UP:
        case DOWN:
        case KP_DOWN:
        case LEFT:
        case KP_LEFT:
        case RIGHT:
        case KP_RIGHT:
            // Nudge
            if (pressed) {
                double deltaX = 0;
                double deltaY = 0;
                // Arrow key pressed - nudge elements.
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
                default:
                    break;
                }

                // Each arrow press shifts the last pointer position by one scene unit. For
                // example, two Right presses after a drag to (50, 20) give (52, 20).
                last = last.add(FxCoord.make(deltaX, deltaY));

                // The previous flag is restored in finally, so an exception inside update() cannot
                // leave snapping off for later mouse moves.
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
            // Any other key may have changed Shift or Ctrl or Cmd, so the modifier flags are read
            // again.
            updateKeyState();
            break;
        }
    }

    private void updateKeyState() {
        boolean update = false;
        InteractionManager manager = editor.getInteractionManager();
        boolean shift = manager.isShiftHeld();
        // A preview is redrawn only when a flag changes and update() has already run, because
        // before that there is no pointer position.
        if (shift != flat) {
            flat = shift;
            if (last != null) {
                update = true;
            }
        }
        boolean noCtrl = !manager.isCtrlOrCmdHeld();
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

    private void displayHud(double ldx, double ldy) {
        Hud hud = tool.getHud();
        assert hud != null;
        String dx = String.format("Δx: %.0f px", ldx);
        String dy = String.format("Δy: %.0f px", ldy);
        hud.display(dx, dy);
    }

    @Override
    public void end(boolean cancelled) {
        Transaction transaction = null;
        if (!cancelled) {
            // A cancelled move makes no transaction, so the loop only restores appearances and
            // leaves positions unchanged.
            transaction = project().getTransactionManager().create("transaction.move");
        }
        try {
            final int n = actors.size();
            for (int i = 0; i < n; i++) {
                Element actor = actors.get(i);
                FxPoint nodeStart = nodeStarts.get(i);
                Runnable restoreAppearance = restoreAppearances.get(i);

                if (!cancelled) {
                    // X between current and start mouse location
                    double sceneDeltaX = last.getX() - start.getX();
                    double sceneDeltaY = last.getY() - start.getY();

                    // Keep only the dominant axis
                    if (flat) {
                            // This is the same axis rule as in update(). For example, a delta of
                            // (3, -8) becomes (0, -8).
                            if (Math.abs(sceneDeltaY) > Math.abs(sceneDeltaX)) {
                                sceneDeltaX = 0;
                            } else {
                                sceneDeltaY = 0;
                            }
                    }

                    if (interactive) {
                        // The guide offset applied by the last update() is reused here, after axis
                        // locking as in update(), so the committed position matches the last preview.
                        sceneDeltaX += appliedGuideDeltaX;
                        sceneDeltaY += appliedGuideDeltaY;
                    }

                    // A node with no parent cannot convert scene coordinates; it is left in place,
                    // but its appearance is still restored.
                    Node parent = actor.getNode().getParent();
                    if (parent != null) {
                        // Compute delta between the mouse x in scene coordinates
                        // and the node's current x in scene coordinates: this is the
                        // amount we need to move the node.
                        Point2D origLocal =
                                parent.sceneToLocal(nodeStart.x, nodeStart.y);
                        Point2D newLocal =
                                parent.sceneToLocal(nodeStart.x + sceneDeltaX, nodeStart.y + sceneDeltaY);
                        // Taking the difference of two converted points turns the scene offset
                        // into the parent's local units, so scaled or rotated parents are handled.
                        // For example, with a parent scaled by 2, a scene offset of 10 becomes a
                        // local offset of 5.
                        double localDeltaX = newLocal.getX() - origLocal.getX();
                        double localDeltaY = newLocal.getY() - origLocal.getY();

                        // Now update nodeX by the same amount
                        NodePosition.moveElementBy(actor, localDeltaX, localDeltaY, transaction);
                    }
                }
                // This runs after the move, and also for cancelled moves, so each element always
                // gets its normal appearance back.
                restoreAppearance.run();
            }
        } finally {
            // The transaction is closed even if moving an element throws.
            if (transaction != null) {
                transaction.close();
            }
        }
        if (handles != null) {
            handles.updateNodeBounds(Element.nodesFor(actors));
        }
        if (interactive) {
            guides.detach();
        }
    }

    @Override
    public void update(FxCoord scenePos) {
        last = scenePos;
        double sceneX = scenePos.getX();
        double sceneY = scenePos.getY();
        // localDeltaX and localDeltaY, taken in content-node space, feed only the HUD. dx and dy
        // are scene deltas and feed the guides.
        lastLocal = editor.getBackstagePane().getContentNode().sceneToLocal(sceneX, sceneY);
        Map<Node, FxRectangle> newBounds = new HashMap<>();
        double startX = startLocal.getX();
        double mouseX = lastLocal.getX();
        double startY = startLocal.getY();
        double mouseY = lastLocal.getY();

        double localDeltaX = mouseX - startX;
        double localDeltaY = mouseY - startY;

        double dx = last.getX() - start.getX();
        double dy = last.getY() - start.getY();

        // When the drag is locked to one axis, the other axis is reset to its start value in every
        // coordinate space. For example, dx=10 and dy=3 keep x and put sceneY back to the start.
        if (flat) {
            if (Math.abs(dy) > Math.abs(dx)) {
                // use dy
                localDeltaX = 0;
                dx = 0;
                mouseX = startX;
                sceneX = start.getX();
            } else {
                // use dx
                localDeltaY = 0;
                dy = 0;
                mouseY = startY;
                sceneY = start.getY();
            }
        }
        double guideDeltaX = 0;
        double guideDeltaY = 0;

        if (interactive) {
            List<FxRectangle> updatedBounds = new ArrayList<>();
            for (FxRectangle rectangle : originalSceneBounds) {
                // Guide suggestions use the drag-start scene bounds shifted by the scene delta,
                // not the live nodes, because the nodes do not move until end().
                FxRectangle bounds = new FxRectangle(rectangle.x + dx, rectangle.y + dy,
                        rectangle.width, rectangle.height);
                updatedBounds.add(bounds);
            }

            guides.updateSuggestions(Element.nodesFor(actors), updatedBounds);
            if (snap && !skipSnap) {
                // Snapping waits until the drag passes 6 units. For example, dx=4 with
                // localDeltaY=3 gives no snap, while dx=7 may snap.
                if ((Math.abs(localDeltaY) > 6 || Math.abs(dx) > 6) && guides.hasSuggestion()) {
                    guideDeltaX = guides.getDeltaX();
                    guideDeltaY = guides.getDeltaY();
                    localDeltaX += guideDeltaX;
                    localDeltaY += guideDeltaY;
                }
            }
        }

        final int n = actors.size();
        for (int i = 0; i < n; i++) {
            Node node = actors.get(i).getNode();

            // Converting the start and current pointer positions into the node's own space gives
            // the node-local preview offset.
            FxPoint originalLocalMouse = TransformHandler.sceneToLocal(node, new FxPoint(start.getX(), start.getY()));
            FxPoint newLocalMouse = TransformHandler.sceneToLocal(node, new FxPoint(sceneX, sceneY));

            double dx2 = newLocalMouse.x - originalLocalMouse.x;
            double dy2 = newLocalMouse.y - originalLocalMouse.y;

            // Subtracting the converted origin removes the translation part, so only the scale or
            // rotation of the guide offset is applied.
            Point2D localOrigin = node.sceneToLocal(0,0);
            Point2D localGuideDeltas = node.sceneToLocal(guideDeltaX, guideDeltaY);
            dx2 += localGuideDeltas.getX() - localOrigin.getX();
            dy2 += localGuideDeltas.getY() - localOrigin.getY();

            FxRectangle bounds = nodeBounds.get(i);
            FxRectangle newLocalBounds = new FxRectangle(bounds.x + dx2, bounds.y + dy2, bounds.width, bounds.height);
            newBounds.put(node, newLocalBounds);
        }
        // Stored even when it is zero, so a preview with no snap makes end() commit without a
        // guide offset.
        appliedGuideDeltaX = guideDeltaX;
        appliedGuideDeltaY = guideDeltaY;
        if (handles != null) {
            handles.setNewBounds(newBounds, guideDeltaX, guideDeltaY);
        }

        if (interactive) {
            displayHud(localDeltaX, localDeltaY);
        }
    }

    /**
     * Returns null for a non-interactive move or before begin(), since guides is only created in
     * begin() when interactive.
     */
    public MoveGuides getResizeGuides() {
        return guides;
    }

}
