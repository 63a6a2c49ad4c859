/*
 * Turns mouse and keyboard events on the design stage into selection changes and editing
 * interactions. A press tries, in order, control-point handles (pivot, curve points, resize),
 * rotation corners near the selection, background clicks that select a nearby actor or start a
 * marquee, and finally selecting or toggling the outermost element under the cursor. Drags either
 * feed the running interaction or start a Move or Marquee, release ends it, and SelectionHandles
 * are rebuilt after each interaction. Double clicks open an inline text editor or change
 * isolation, arrow keys nudge the committed selection, and hovering picks a cursor in the same hit
 * order as a press. The fields mousePressedCoord and clickChangedSelection carry state from a
 * press to the following drag, release and click.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.IsolationContext;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.InlineEditor;
import com.oracle.javafx.authoring.controls.TextInlineEditor;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utilities;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Selection tool for the stage: click to select objects, and drag to move or
 * rotate selected objects
 */
public class SelectionTool extends Tool {

    /**
     * Radius passed to getClosestCorner both when pressing and when hovering. Using one value
     * keeps the rotate cursor shown on hover in step with what a press at that spot will start.
     */
    static final double ROTATE_MAX_CORNER_DISTANCE = 20.0;
    /**
     * Scene position of the last press. It is cleared on release. handleMouseDragged uses it as
     * the start point of a Move; when it is null, the drag starts a Marquee instead.
     */
    private FxCoord mousePressedCoord;
    // Whether the last mousePressed causes the selection state to change (
    // selecting nothing to selecting something, or selecting something new)
    private boolean clickChangedSelection;

    public SelectionTool(StageView editor, InteractionManager manager) {
        super(editor, manager);
        // Handles are created at construction so that rotation-corner and pivot checks work before
        // the first attach.
        setHandles(new SelectionHandles(editor));
    }

    @Override
    public ToolType getType() {
        return ToolType.SELECT_TOOL;
    }

    @Override
    public void attach() {
        // Rebuilds handles on attach because detach detaches the old ones and sets the field to
        // null.
        setHandles(new SelectionHandles(editor));
    }

    @Override
    protected void endInteraction(boolean cancelled) {
        // Show the pivot on the new handles after rotating or moving the anchor
        boolean showPivot = (interaction instanceof Rotate)
                || (interaction instanceof Anchor);
        super.endInteraction(cancelled);
        setHandles(new SelectionHandles(editor, showPivot));
    }

    @Override
    public void detach() {
        // A running interaction is cancelled, not committed, before the handles are torn down.
        if (interaction != null) {
            endInteraction(true);
        }
        if (handles != null) {
            handles.detach();
            // With handles null, every handles check in this class is skipped until attach runs
            // again.
            handles = null;
        }
    }

    @Override
    public void handleMousePressed(MouseEvent event) {
        // Reset on each press, so handleMouseClicked only shows the pivot when this particular
        // press left the selection unchanged.
        clickChangedSelection = false;
        List<Node> nodes = manager.getNodesAt(event.getSceneX(),
                event.getSceneY(), true);
        // The first node in the hit list is treated as the node that was hit. An empty list means
        // the press landed on nothing.
        Node fxNode = nodes.size() > 0 ? nodes.get(0) : null;
        FxCoord scenePos = FxCoord.make(event.getSceneX(), event.getSceneY());
        mousePressedCoord = scenePos;

        // Maybe check to see if we're performing a resize
        if ((fxNode != null) && Handles.isControlNode(fxNode)) {
            ControlPointRole role = Handles.getRole(fxNode);
            assert (role != null);
            // Find the element the control point is attached to
            Element attached = null;
            Node attachedNode = Handles.getAttachedNode(fxNode);
            if (attachedNode != null) {
                attached = StageUtils.getActorFor(attachedNode);
            }
            // A control point with no backing element cannot be edited, so the press is dropped
            // without starting any interaction.
            if (attached == null) {
                assert(false) : "Missing attached node for node with control point";
                return;
            }
            // OTHER is ignored, PIVOT moves the anchor, START, END, CONTROL2, CONTROL3 and
            // PATH_NODE edit the curve, and any remaining role is a resize.
            switch (role) {
                case OTHER:
                    // Ignore
                    return;
                case PIVOT:
                    beginInteraction(new Anchor(editor, scenePos, fxNode, attached), scenePos);
                    return;
                case START:
                case END:
                case CONTROL2:
                case CONTROL3:
                case PATH_NODE:
                    beginInteraction(new EditCurve(editor, scenePos, fxNode, attached, role), scenePos);
                    return;
                default:
                    beginInteraction(new Resize(this, editor, scenePos, role, fxNode, attached), scenePos);
                    return;
            }
        }

        // Next check to see if we're hitting a corner with rotation intent
        if (!editor.getSelection().isEmpty() && (handles != null)) {
            // Corner lookup uses the event's local coordinates, while the size test below uses
            // scene coordinates.
            FxCoord fxCoord = FxCoord.make(event.getX(), event.getY());
            Node handle = handles.getClosestCorner(fxCoord.getX(), fxCoord.getY(), ROTATE_MAX_CORNER_DISTANCE);
            if (handle != null) {
                Node attachedNode = Handles.getAttachedNode(handle);
                Element attached = null;
                if (attachedNode != null) {
                    attached = StageUtils.getActorFor(attachedNode);
                }

                if (attached != null) {
                    Bounds bounds = attached.getNode().localToScene(attached.getNode().getBoundsInLocal());
                    final double minSize = 60.0;
                    // if size is less than minSize and the point is inside, avoid this
                    if (!((bounds.getWidth() < minSize || bounds.getHeight() < minSize)
                            && (bounds.contains(event.getSceneX(), event.getSceneY())))) {
                        beginInteraction(new Rotate(this, editor, scenePos, handle, attached), scenePos);

                        return;
                    }
                }
            }
        }

        // Clicked on the background or the isolation mask: select or start interaction
        if ((interaction == null)
                && (fxNode == null || "IsolationMask".equals(fxNode.getId()))) {
            Project project = editor.getProject();
            Element root = editor.getRootElement();
            Element scene = root.getRootElement();
            Element actor = StageUtils.findActorNear(project, scene,
                    event.getSceneX(), event.getSceneY());
            if (actor == root) {
                // Finding only the root counts as finding nothing here. The root itself is
                // selected on release, and only after an unswiped marquee.
                actor = null; // Only root attached
            }

            // If no actor, see if we're close enough to any of the selected
            // elements
            if (actor == null && handles instanceof SelectionHandles) {
                // Falls back to a hit test against the currently selected elements, so a click in
                // empty space inside a selected element keeps working with it.
                actor = ((SelectionHandles) handles).findActorInside(
                        event.getSceneX(), event.getSceneY());
            }

            if (actor != null) {
                editor.getSelection().select(actor);
            } else {
                // No actor anywhere nearby: start a rubber-band selection from the press point.
                beginInteraction(new Marquee(editor, scenePos), scenePos);
            }
            return;
        }

        Selection selection = editor.getSelection();

        // Find the best element representing these nodes and select it
        Element actor = StageUtils.findOutermost(editor.getProject(), nodes);
        if (actor != null) {
            // Meta, Control or Shift each toggle membership. A plain click on an element that is
            // already selected keeps a multi-selection intact so it can be dragged as a whole.
            boolean toggle = event.isMetaDown() || event.isControlDown()
                    || event.isShiftDown();
            if (toggle) {
                clickChangedSelection = true;
                selection.toggle(actor);
            } else if (!selection.isSelected(actor)) {
                clickChangedSelection = true;
                selection.select(actor);
            }
        } else {
            // Hits that map to no element clear the selection, and an empty selection is left
            // untouched.
            if (!selection.isEmpty()) {
                selection.selectNone();
            }
        }
    }

    @Override
    public void handleMouseReleased(MouseEvent event) {
        List<Node> nodes = manager.getNodesAt(event.getSceneX(),
                event.getSceneY(), true);
        Node fxNode = nodes.size() > 0 ? nodes.get(0) : null;
        if (interaction != null) {
            // A Marquee that ends over nothing and was never swiped is a plain background click.
            // This is computed before endInteraction, which finishes that interaction.
            boolean selectedBackground = fxNode == null
                    && interaction instanceof Marquee
                    && !((Marquee) interaction).getSwiped();
            endInteraction(false);

            // The cursor is refreshed after the interaction ends, because updateCursor does
            // nothing while an interaction is running.
            updateCursor(event);
            if (selectedBackground) {
                // Clicked exactly on the background
                editor.getSelection().select(editor.getRootElement());
            }
        }
        // Clearing this makes a later drag with no press of its own start a Marquee rather than a
        // Move.
        mousePressedCoord = null;
    }

    /**
     * Opens the inline editor for the given actor, optionally starting with
     * empty text
     *
     * @param actor the element to edit
     * @param startEmpty whether the editor starts with empty text
     * @param sceneX the scene x of an event
     * @param sceneY the scene y of an event
     * @return true if the in-line editor did show; false if it was not
     * applicable
     */
    public boolean inlineEdit(Element actor, final boolean startEmpty,
            double sceneX, double sceneY) {
        // Only one inline editor at a time. A second request reports false so the caller can fall
        // back to other behaviour.
        if (InlineEditor.isEditing()) {
            return false;
        }

        Node node = actor.getNode();
        if (node != null) {
            final String oldText;
            final Prop pr;
            final String property;
            // Text, Button and Label all edit their "text" property. Any other node type, or a
            // null current text, leaves oldText null and the method returns false.
            if (node instanceof Text) {
                Text textNode = (Text) node;
                oldText = textNode.getText();
                property = "text"; // NOI18N (JavaFX 21 Text holds its string in "text")
                pr = Prop.of(Text.class, "text");
            } else if (node instanceof Button) {
                property = "text"; // NOI18N
                pr = Prop.of(Button.class, "text");
                Button button = (Button) node;
                oldText = button.getText();
            } else if (node instanceof Label) {
                property = "text"; // NOI18N
                pr = Prop.of(Label.class, "text");
                Label label = (Label) node;
                oldText = label.getText();
            } else {
                oldText = null;
                property = null;
                pr = null;
            }

            if (oldText != null) {
                Text textNode = null;
                Bounds oldMetrics = null;
                if (node instanceof Text) {
                    textNode = (Text) node;
                    oldMetrics = textNode.getLayoutBounds();
                } else {
                    // Possibly a group of text
                    textNode = TextInlineEditor.findTextBelow(node);
                    if (textNode != null) {
                        node = textNode;
                    }
                }

                InlineEditor.Function3<Void, Boolean, String, Bounds> callback
                        = new InlineEditor.Function3<Void, Boolean, String, Bounds>() {
                    @Override
                    public Void invoke(Boolean cancelled, String newValue, Bounds bounds) {
                        // Runs when editing finishes, cancelled or not, and shows the handles that
                        // were hidden when editing began.
                        if (handles instanceof SelectionHandles) {
                            ((SelectionHandles) handles).show();
                        }

                        // Cancelling or committing an empty string changes nothing, so a label
                        // cannot be emptied this way.
                        if (!cancelled && newValue.length() > 0) {
                            String newText = newValue;
                            Transaction transaction = editor
                                    .getProject()
                                    .getTransactionManager()
                                    .create("transaction.change.text");
                            // The transaction is closed in finally, so it still ends if setting
                            // the property throws.
                            try {
                                // The node is read again from the actor at commit time instead of
                                // using the node captured when editing started.
                                Node node = actor.getNode();
                                if (pr != null) {
                                    transaction.setProperty(actor, node, pr,
                                            newText, oldText);
                                } else {
                                    transaction.setTextProperty(actor, node,
                                            property, newText, oldText);
                                }
                            } finally {
                                transaction.close();
                            }
                        }

                        // Focus goes back to the stage so key handling such as nudging and Escape
                        // resumes after editing.
                        editor.requestFocus();

                        return null;
                    }
                };

                if (textNode != null) {
                    // startEmpty uses the variant without a click point. Otherwise the scene point
                    // is passed to the text editor.
                    if (startEmpty) {
                        TextInlineEditor.edit(textNode, startEmpty, callback);
                    } else {
                        TextInlineEditor.edit(textNode, callback, sceneX, sceneY);
                    }

                    // Handles are hidden only for the text-node editor, and its callback shows
                    // them again.
                    if (handles instanceof SelectionHandles) {
                        ((SelectionHandles) handles).hide();
                    }
                } else {
                    InlineEditor.edit(actor.getNode(), oldText, callback);
                }

                // True means an editor was opened, even though the commit happens later in the
                // callback.
                return true;
            }
        }

        return false;
    }

    @Override
    public void handleMouseClicked(MouseEvent event) {
        List<Node> nodes = manager.getNodesAt(event.getSceneX(),
                event.getSceneY(), true);

        // Double click: edit text if the element supports it, otherwise change isolation.
        if (event.getClickCount() == 2) {
            Element actor = StageUtils.findOutermost(editor.getProject(), nodes);
            // Same fallback as a background press, so double-clicking near an element still
            // reaches it.
            if (actor == null) {
                Project project = editor.getProject();
                Element root = editor.getRootElement();
                Element scene = root.getRootElement();
                actor = StageUtils.findActorNear(project, scene,
                        event.getSceneX(), event.getSceneY());
            }
            if (actor != null) {
                boolean editing = inlineEdit(actor, false, event.getSceneX(), event.getSceneY());
                if (editing) {
                    // A successful inline edit skips isolation and the pivot logic below.
                    return;
                }
            }

            // Update the isolation context.
            // Also un-isolates if double-clicking on background.
            IsolationContext isolation = editor.getProject().getIsolation();
            // Double-clicking on empty space leaves isolation. Any element found becomes the
            // isolation target.
            if (actor == null) {
                isolation.clear();
            } else {
                isolation.isolate(actor, editor);
            }
        }

        // Don't show local actor pivot point unless the user clicks on an
        // object more than once
        if (!clickChangedSelection) {
            if (!editor.getSelection().isEmpty() && (handles instanceof SelectionHandles)) {
                ((SelectionHandles) handles).showPivot();
            }
        }
    }

    @Override
    public void handleMouseDragged(MouseEvent event) {
        // No interaction yet: the first drag event decides between moving the selection and
        // drag-selecting.
        if (interaction == null) {
            // Start move operation
            Selection selection = editor.getSelection();
            List<Element> selected = selection.getCommittedSelection();
            // With nothing committed to the selection, a drag starts nothing and only reaches the
            // base handler.
            if (selected.size() > 0) {
                Node fxNode = manager.pointToNode(event.getSceneX(),
                        event.getSceneY(), true);
                Element actor = fxNode != null ? StageUtils.getActorFor(fxNode) : null;
                // Dragging from empty space still moves the selection, using an arbitrary selected
                // element as the reference node.
                if (actor == null) {
                    // No element under the cursor - just use
                    // any one of the selected nodes
                    actor = selected.iterator().next();
                } else if (!selection.isSelected(actor)) {
                    // The element under the cursor is not selected - use
                    // a selected ancestor instead (for example, a selected
                    // group node)
                    Element group = selection.findSelectedAncestor(actor.getNode());
                    if (group != null) {
                        actor = group;
                    }
                }
                FxCoord scene = FxCoord.make(event.getSceneX(),
                        event.getSceneY());
                // Without a recorded press there is no start point for a Move, so this position
                // starts a Marquee instead.
                if (mousePressedCoord == null) {
                    // Do drag select
                    mousePressedCoord = scene;
                    beginInteraction(new Marquee(editor, mousePressedCoord), mousePressedCoord);
                } else {
                    // The Move starts at the press position, not the current one, so the first
                    // update covers the whole distance the mouse has already travelled.
                    beginInteraction(new Move(this, editor, mousePressedCoord, actor.getNode(), true, selected), mousePressedCoord);
                }

                // Feeds the current position right away so this first drag event is not lost.
                interaction.update(scene);
            }
        } else {
            FxCoord scene = FxCoord.make(event.getSceneX(), event.getSceneY());
            interaction.update(scene);
        }

        super.handleMouseDragged(event);
    }

    public void setTemporaryPlaymode(boolean on) {
        // Hides the handles and resets the cursor while play mode is on. Turning it off shows the
        // handles again.
        if (on) {
            if (handles instanceof SelectionHandles) {
                ((SelectionHandles) handles).hide();
            }

            editor.setCursorHack(Cursor.DEFAULT);
        } else {
            if (handles instanceof SelectionHandles) {
                ((SelectionHandles) handles).show();
            }
        }
    }

    @Override
    protected void handleKeyReleased(KeyEvent event) {
        // Key releases go to a running interaction, as presses do, so it can track modifier state.
        if (interaction != null) {
            interaction.key(event, false);
        } else {
            super.handleKeyReleased(event);
        }
    }

    @Override
    protected void handleKeyPressed(KeyEvent event) {
        KeyCode code = event.getCode();

        Selection selection = editor.getSelection();
        if (interaction != null) {
            // Escape cancels the running interaction, and every other key is passed to it.
            if (code == KeyCode.ESCAPE) {
                endInteraction(true);
                event.consume();
            } else {
                // Pass through to the interaction
                interaction.key(event, true);
            }
        } else {
            // With no interaction, Escape leaves isolation and goes no further.
            if (code == KeyCode.ESCAPE) {
                event.consume();
                editor.getProject().getIsolation().clear();
                return;
            }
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
                    for (Element actor : selection.getCommittedSelection().toArray(new Element[0])) {
                        Move move = new Move(this, editor, FxCoord.make(0, 0),
                                actor.getNode(), false,
                                Collections.singleton(actor));
                        double dx = 0;
                        double dy = 0;
                        // Step size in scene units. For example, Shift+Left gives dx = -10, dy =
                        // 0, while plain Down gives dx = 0, dy = 1.
                        double delta = event.isShiftDown() ? 10 : 1;
                        switch (code) {
                            case UP:
                            case KP_UP:
                                dx = 0;
                                dy = -delta;
                                break;
                            case DOWN:
                            case KP_DOWN:
                                dx = 0;
                                dy = delta;
                                break;
                            case LEFT:
                            case KP_LEFT:
                                dx = -delta;
                                dy = 0;
                                break;
                            case RIGHT:
                            case KP_RIGHT:
                                dx = delta;
                                dy = 0;
                                break;
                        }
                        // The Move was started at (0, 0), so updating to (dx, dy) shifts by
                        // exactly that offset.
                        FxCoord offset = FxCoord.make(dx, dy);
                        move.begin();
                        move.update(offset);
                        move.end(false);
                    }
                    return;
                case TAB:
                    // Tab moves the selection to the next element.
                    selection.selectNext();
                    return;
                case W:
                    // W turns on wiring mode only without Ctrl or Cmd and only when assertions are
                    // enabled. Otherwise it falls through to the base key handling.
                    if (!manager.isCtrlOrCmdHeld() && Utilities.assertionsEnabled()) {
                        manager.setWiringMode(true);
                        return;
                    }
                // fall-through
            }

            super.handleKeyPressed(event);
        }
    }

    @Override
    public void handleMouseMoved(MouseEvent event) {
        // With Alt held, moves are forwarded rather than used to update the hover cursor.
        if (event.isAltDown()) {
            forwardMouseEvent(event);
        } else {
            updateCursor(event);
        }
    }

    @Override
    public void handleMouseEntered(MouseEvent event) {
        updateCursor(event);
    }

    @Override
    public void handleMouseExited(MouseEvent event) {
        editor.setCursorHack(Cursor.DEFAULT);
    }

    void updateCursor(MouseEvent event) {
        // During an interaction the cursor set by that interaction is left alone.
        if (interaction != null) {
            // If we're tracking something don't bother hovering cursor
            return;
        }
        Node node = manager.pointToNode(event.getSceneX(), event.getSceneY(), true);
        if ((node != null) && Handles.isControlNode(node)) {
            ControlPointRole role = Handles.getRole(node);
            assert (role != null);
            // Are we over a resize handle?
            if (role.isResizePoint()) {
                Node attachedNode = Handles.getAttachedNode(node);
                if (attachedNode != null) {
                    // Account for group transforms
                    double angle = TransformHandler.getCumulativeRotation(attachedNode, editor.getLegacySelectionGroup());
                    if (angle != 0.0) {
                        // Adjust the handle role for the rotation
                        role = role.rotate(angle);
                    }

                }

                // For example, c = 2 means only vertical resizing is allowed. A TOP_LEFT handle
                // then shows N_RESIZE instead of NW_RESIZE, and c = 1 would give W_RESIZE.
                int c = Resize.getConstraints(attachedNode);
                // Bit 1: horizontal resizing allowed, bit 2: vertical resizing allowed
                boolean hasH = (c & 1) != 0;
                boolean hasV = (c & 2) != 0;

                switch (role) {
                    case TOP_LEFT:
                        editor.setCursorHack(!hasH ? Cursor.N_RESIZE : !hasV ? Cursor.W_RESIZE : Cursor.NW_RESIZE);
                        break;
                    case TOP_MIDDLE:
                        editor.setCursorHack(Cursor.N_RESIZE);
                        break;
                    case TOP_RIGHT:
                        editor.setCursorHack(!hasH ? Cursor.N_RESIZE : !hasV ? Cursor.E_RESIZE : Cursor.NE_RESIZE);
                        break;
                    case MIDDLE_LEFT:
                        editor.setCursorHack(Cursor.W_RESIZE);
                        break;
                    case MIDDLE_RIGHT:
                        editor.setCursorHack(Cursor.E_RESIZE);
                        break;
                    case BOTTOM_LEFT:
                        editor.setCursorHack(!hasH ? Cursor.S_RESIZE : !hasV ? Cursor.W_RESIZE : Cursor.SW_RESIZE);
                        break;
                    case BOTTOM_MIDDLE:
                        editor.setCursorHack(Cursor.S_RESIZE);
                        break;
                    case BOTTOM_RIGHT:
                        editor.setCursorHack(!hasH ? Cursor.S_RESIZE : !hasV ? Cursor.E_RESIZE : Cursor.SE_RESIZE);
                        break;
                    default:
                        assert (false) : role;
                        break;
                }
                return;
            } else if ((role == ControlPointRole.PIVOT)
                    || role.isCurveControl()
                    || (role == ControlPointRole.PATH_NODE)) {
                editor.setCursorHack(Cursor.HAND);
                return;
            }
        }

        // Are we over a rotation corner?
        if (!editor.getSelection().isEmpty() && (handles != null)) {
            Node handle = handles.getClosestCorner(event.getX(), event.getY(), ROTATE_MAX_CORNER_DISTANCE);
            if (handle != null) {
                ControlPointRole role = Handles.getRole(handle);
                if (role != null) {
                    Node attached = Handles.getAttachedNode(handle);
                    if (attached != null) {
                        Bounds bounds = attached.localToScene(attached.getBoundsInLocal());
                        final double minSize = 60.0;
                        // if size is less than minSize and the point is inside, avoid this
                        if (!((bounds.getWidth() < minSize || bounds.getHeight() < minSize)
                                && (bounds.contains(event.getSceneX(), event.getSceneY())))) {

                            Rotate.setCursor(editor, role, attached);
                            return;
                        }
                    }
                }
            }
        }

        if (node == null) {
            editor.setCursorHack(Cursor.DEFAULT);
        } else {
            // If isolated, give tip that the element isn't suitable
            // for the current isolation
            IsolationContext isolation = editor.getProject().getIsolation();
            // While isolated, elements outside the isolation get the default cursor instead of
            // MOVE, as a hint that they cannot be worked on there.
            if (isolation.getRoot() != null) {
                Element element = StageUtils.getActorFor(node);
                if (!isolation.isIsolated(element)) {
                    editor.setCursorHack(Cursor.DEFAULT);
                    return;
                }
            }
            // Any other element under the pointer shows the move cursor.
            editor.setCursorHack(Cursor.MOVE);
        }
    }

    /**
     * Stores the lock flag as design data on the element's node.
     */
    public static void setLocked(Element element, boolean b) {
        DesignData.LOCK_SEL.set(element.getNode(), b);
    }

    public static boolean isLocked(Element element) {
        // A null element, or a node with no lock flag stored, counts as unlocked.
        if (element == null) {
            return false;
        }
        Boolean locked = (Boolean) DesignData.LOCK_SEL.get(element.getNode());
        return locked != null ? locked : false;
    }
}
