/*
 * Routes mouse and keyboard input on the stage's glass pane while editing. The constructor sends
 * every glass-pane mouse event to handleMouseEvent and the stage view's key events to
 * handleKeyEvent. Mouse input drives one active MouseGesture at a time: updateGestureController
 * picks it from what lies under the pointer (selection handles, then scope handles, then content),
 * and setGestureController swaps it in, deactivating the old one first. While the primary button
 * is held the gesture is locked; after release it is picked again at once and again on the next
 * frame. Arrow keys move the selection inside one transaction that each press rolls back to a mark
 * and redoes, closed on key release. Library drag-and-drop runs through enter, drag, drop and
 * exit, which share one NewComponentDndGesture, and a primary double-click starts inline text
 * editing of the picked component.
 */
package com.oracle.javafx.authoring.stage.v2;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.MessageEmitter;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.DragContext;
import com.oracle.javafx.authoring.controls.SmartTextArea;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.InlineEditComponent;
import com.oracle.javafx.authoring.dictionary.InlineEditController;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.TransactionManager;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.stage.v2.gesture.AdjustSplitPaneGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.EditCurveGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.IgnorableGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.ResizeGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.SelectAndMoveGestureV2;
import com.oracle.javafx.authoring.stage.v2.gesture.SelectWithMarqueeGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.SelectWithParentRingGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.gridpane.GridPaneResizeColumnGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.gridpane.GridPaneResizeRowGesture;
import com.oracle.javafx.authoring.stage.v2.gesture.gridpane.GridPaneSelectGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Glass pane mouse/key events dispatch (editing mode only)
 */
public final class EditModeController
    implements MessageEmitter {

    /**
     * Minimum width in scene pixels of the inline text editor; scaled editor bounds narrower than
     * this are widened, so a 50-wide label gets an 80-wide editor.
     */
    private final static double TEXT_EDITOR_FEFAULT_WIDTH = 80d;
    /**
     * Minimum height of the inline text editor, applied the same way, so 12-high bounds give a
     * 20-high editor.
     */
    private final static double TEXT_EDITOR_DEFAULT_HEIGHT = 20d;
    private final StageView stageView;
    /**
     * The single gesture controller that receives mouse events; null while the pointer is outside
     * the glass pane and no primary drag is under way.
     */
    private MouseGesture gesture;
    /**
     * Set by enter only when the dragged data is accepted; drop leaves it set and only exit clears
     * it.
     */
    private NewComponentDndGesture dndGesture;
    /**
     * Tracks glass-pane enter/exit so a release outside the pane can drop the gesture instead of
     * picking a new one.
     */
    private boolean mouseEntered;
    /**
     * True from a primary press to its release; while true, moves and exits never replace the
     * gesture.
     */
    private boolean primaryButtonDown;
    /**
     * Scene coordinates of the latest mouse event of any type, used by the public update methods
     * to pick again at the last known pointer position.
     */
    private double lastMouseX;
    private double lastMouseY;
    /**
     * Set on a press of any button and cleared on release; blocks key handling and deferred
     * gesture picks.
     */
    private boolean isMousePressed = false;
    /**
     * Sum of arrow-key steps since the last key release; each press applies this whole total from
     * the mark, not just its own step.
     */
    private double aggregatedDeltaX = 0;
    private double aggregatedDeltaY = 0;
    /**
     * Point in movingTransaction taken before the first arrow move; later presses roll back to it
     * before applying the new total.
     */
    private Transaction.Mark mark = null;
    private Transaction movingTransaction = null;
    /**
     * Pending next-frame gesture pick, or null; at most one is kept at a time.
     */
    private AnimationTimer updateGestureControllerTimer;

    public EditModeController(final StageView theStageView) {
        super();

        stageView = theStageView;

        // One handler for all mouse event types, so all dispatch logic lives in handleMouseEvent.
        EventHandler<MouseEvent> mouseEventHandler = new EventHandler<MouseEvent>() {
            public void handle(MouseEvent e) {
                handleMouseEvent(e);
            }
        };

        EventHandler<KeyEvent> keyEventHandler = new EventHandler<KeyEvent>() {
            public void handle(KeyEvent e) {
                handleKeyEvent(e);
            }
        };

        // The setOnXxx properties hold one handler each, so these replace anything set before on
        // the glass pane for those seven event types.
        Node glassPane = stageView.getBackstagePane().getGlassPane();
        glassPane.setOnMouseClicked(mouseEventHandler);
        glassPane.setOnMouseDragged(mouseEventHandler);
        glassPane.setOnMouseEntered(mouseEventHandler);
        glassPane.setOnMouseExited(mouseEventHandler);
        glassPane.setOnMouseMoved(mouseEventHandler);
        glassPane.setOnMousePressed(mouseEventHandler);
        glassPane.setOnMouseReleased(mouseEventHandler);

        // key events are taken from stageView, not from glassPane
        stageView.addEventHandler(KeyEvent.ANY, keyEventHandler);

    }

    public StageView getStageView() {
        return stageView;
    }

    /**
     * Looked up through the project on every call, so it follows whatever project the stage view
     * holds at that moment.
     */
    public TransactionManager getTransactionManager() {
        return stageView.getProject().getTransactionManager();
    }

    /**
     * Forces the gesture controller to update.
     */
    public void updateGestureController() {

        // Picks again only if a gesture is active, i.e. the pointer is inside the pane or a drag
        // is in progress; uses the last recorded position.
        if (gesture != null) {
            updateGestureController(lastMouseX, lastMouseY);
            assert gesture != null;
        }
    }

    /**
     * Asks for the gesture controller to update later.
     */
    public void updateGestureControllerLater() {

        // Same as updateGestureController, but the pick runs on the next frame and is skipped if a
        // button is pressed by then.
        if (gesture != null) {
            updateGestureControllerLater(lastMouseX, lastMouseY);
            assert gesture != null;
        }
    }

    /**
     * All mouse events dispatch
     */
    public void handleMouseEvent(MouseEvent e) {

        // On entry a gesture is chosen at once, unless a primary drag begun earlier is still
        // running; that drag keeps its locked gesture.
        if (e.getEventType() == MouseEvent.MOUSE_ENTERED) {
            mouseEntered = true;
            if (!primaryButtonDown) {
                assert gesture == null;
                updateGestureController(e.getSceneX(), e.getSceneY());
                assert gesture != null;
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_MOVED) {
            // Moves arrive only with no button held (drags come as MOUSE_DRAGGED), so each move
            // picks the gesture again and the cursor follows the handle under the pointer.
            assert primaryButtonDown == false;
            assert gesture != null;
            updateGestureController(e.getSceneX(), e.getSceneY());
            assert gesture != null;
        } else if (e.getEventType() == MouseEvent.MOUSE_EXITED) {
            // Leaving the pane clears the gesture unless a primary drag is running; in that case
            // the drag continues and the release decides.
            mouseEntered = false;
            if (!primaryButtonDown) {
                setGestureController(null);
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // Counts any button, while primaryButtonDown below tracks only the primary one.
            isMousePressed = true;
            if (e.getButton() == MouseButton.PRIMARY) {
                assert primaryButtonDown == false;
                assert mouseEntered == true;
                assert gesture != null;
                primaryButtonDown = true;
                // Drops a pending deferred pick so it cannot replace the gesture that now owns
                // this press.
                cancelUpdateGestureControllerLater();
                gesture.handleMouseEvent(e);
            } else if (e.getButton() == MouseButton.SECONDARY) {
                // Secondary press shows the frame's context menu for the nearest parent node of
                // the picked component at the screen position; over empty content nothing is
                // shown.
                final Frame frame = stageView.getFrame();

                stageView.getSelection()
                    .getCommittedSelection();

                final ComponentPath pickPath =
                    stageView.pickInContent(e.getSceneX(),
                                            e.getSceneY());

                if (pickPath != null  &&  !pickPath.isEmpty()) {
                    frame.getContextMenuController()
                         .show(pickPath.getNearestParentNode(),
                               e.getScreenX(), e.getScreenY());
                }
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            // Only primary drags reach the gesture; drags with other buttons are ignored.
            if (primaryButtonDown) {
                assert gesture != null;
                gesture.handleMouseEvent(e);
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            isMousePressed = false;
            // The flag is cleared before forwarding the release, so anything the gesture triggers
            // sees the button as up.
            if (primaryButtonDown) {
                primaryButtonDown = false;
                assert gesture != null;
                gesture.handleMouseEvent(e);
                // Still inside the pane: pick now and once more on the next frame; outside: no
                // gesture is kept.
                if (mouseEntered == true) {
                    updateGestureController(e.getSceneX(), e.getSceneY());
                    updateGestureControllerLater(e.getSceneX(), e.getSceneY());
                } else {
                    setGestureController(null);
                }
                // A primary release with click count 2 or more steps into the next scope level
                // after the gesture has finished.
                if (e.getClickCount() >= 2) {
                    performDoubleClick(e);
                }
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_CLICKED) {
            // Clicks first get the inline-edit check, then CSS picking at the click.
            handleMouseClicked(e);

            stageView.cssPicking(e);

        } else {
            // Any other mouse event type is only logged.
            Utils.println("EditModeController.handleMouseEvent: ignored " + e);
        }

        // Recorded after every event, ignored ones included, so the public update methods always
        // use the newest position.
        lastMouseX = e.getSceneX();
        lastMouseY = e.getSceneY();
    }

    /**
     * All keyboard events dispatch
     */
    public void handleKeyEvent(KeyEvent e) {
        // All key events are dropped while any mouse button is down, so arrow moves cannot mix
        // with a mouse gesture.
        if (isMousePressed) {
            return;
        }
        EventType<?> eventType = e.getEventType();
        if (eventType == KeyEvent.KEY_PRESSED) {
            handleKeyPressed(e);
        } else if (eventType == KeyEvent.KEY_RELEASED) {
            handleKeyReleased(e);
        } else if (eventType == KeyEvent.KEY_TYPED) {
            handleKeyTyped(e);
        }
    }

    /**
     * Start of a library drag over the stage: selection drawing is switched off until exit, and
     * the selection is cleared only when the data is accepted; the result tells the caller whether
     * it was.
     */
    public boolean enter(MouseEvent e, DragContext c) {

        assert gesture == null;
        stageView.setShouldDrawSelection(false);
        dndGesture = makeDndGestureFromDragContext(c);
        if (dndGesture != null) {
            stageView.getSelection().selectNone();
        }
        return dndGesture != null;
    }

    /**
     * Passes the scene position to the drop gesture and returns its answer.
     */
    public boolean drag(MouseEvent e, DragContext c) {
        assert dndGesture != null;
        return dndGesture.dragged(e.getSceneX(), e.getSceneY());
    }

    /**
     * Ends the drop gesture, clears it and turns selection drawing back on; it is the only place
     * dndGesture is reset.
     */
    public void exit(MouseEvent e, DragContext c) {
        assert dndGesture != null;
        dndGesture.exit();
        dndGesture = null;
        stageView.setShouldDrawSelection(true);
    }

    /**
     * The drop point is the event's scene position shifted by the given offsets.
     */
    public void drop(MouseEvent e, double offsetX, double offsetY, DragContext c) {
        assert dndGesture != null;
        dndGesture.drop(e.getSceneX() + offsetX, e.getSceneY() + offsetY);
    }

    /**
     * Handles "key released" events from the system: closes any pending move transaction and resets the move state.
     */
    protected void handleKeyReleased(KeyEvent event) {
        // if a move transaction has been opened for a series of arrow key
        // presses, commit it when the key is released.
        if (movingTransaction != null && !movingTransaction.isClosed()) {
            movingTransaction.close();
        }
        // Reset happens on release of any key, not only arrows, so the next arrow press opens a
        // new transaction with a new mark and a zero total.
        movingTransaction = null;
        mark = null;
        aggregatedDeltaX = 0;
        aggregatedDeltaY = 0;

    }

    /**
     * Handles "key pressed" events from the system: arrow keys move the selection, Tab moves the focus.
     */
    protected void handleKeyPressed(KeyEvent event) {

        KeyCode code = event.getCode();
        double deltaX = 0;
        double deltaY = 0;
        // Shift gives 10-pixel steps instead of 1.
        double size = event.isShiftDown() ? 10 : 1;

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

        case TAB:
            if (event.isShiftDown()) {
                // give the focus to top bar for keyboard navigation
                stageView.getFrame().getSelectionBar().requestFocus();
            } else {
                // give the focus to first panel having visible content,
                final AreaPanel rightPanel = stageView.getFrame().getRight();
                final AreaPanel leftPanel = stageView.getFrame().getLeft();
                // Plain Tab focuses the inspector when the right area is visible; the left area is
                // tried only if the right one is hidden.
                if (rightPanel.isVisible()) {
                    rightPanel.getPanel(AreaPanel.INSPECTOR_PANEL).requestFocus();
                } else if (leftPanel.isVisible()) {
                    // On the left, the library panel wins when shown in the split pane, otherwise
                    // the hierarchy panel.
                    if (leftPanel.isSplitPanePanelShown(AreaPanel.LIBRARY_PANEL)) {
                        leftPanel.getPanel(AreaPanel.LIBRARY_PANEL).requestFocus();
                    } else {
                        leftPanel.getPanel(AreaPanel.HIERARCHY_PANEL).requestFocus();
                    }
                } else {
                    stageView.getFrame().getSelectionBar().requestFocus();
                }
            }
            // Tab is always consumed and returns here, so it never reaches the move logic.
            event.consume();
            return;

        default:
            break;
        }

        // Only arrow keys produce a nonzero step; every other key leaves here unconsumed.
        if (deltaX != 0 || deltaY != 0) {
            // Added before validation, so a refused press still counts in the total a later press
            // applies before the key is released.
            aggregatedDeltaX += deltaX;
            aggregatedDeltaY += deltaY;

            boolean validatedMove = true;
            // Selection comes from the project's selection context.
            ComponentReference selected[] = stageView.getProject().getSelection().getSelection();
            if (selected.length == 0) {
                stageView.getFrame().printWarning("messagebar.no.selected.element.to.move", this);
                validatedMove = false;
            }

            if (validatedMove) {
                Node rootComponent = stageView.getProject().getRootComponent();

                // Every selected component must be a Node other than the root; the first failure
                // refuses the whole move and the warning names the root's id.
                for (ComponentReference r : selected) {
                    Object component = r.getChildComponent();
                    boolean componentIsNode = component instanceof Node;
                    if (!componentIsNode || component == rootComponent) {
                        stageView.getFrame()
                                .printWarning("messagebar.cannot.move.root.element", this, new Object[] {rootComponent.getId()});
                        validatedMove = false;
                        break;
                    }
                }
            }

            if (validatedMove) {
                stageView.getFrame().clearWarning(this);
                // Created on the first valid press and reused for all presses until a key release
                // closes it.
                if (movingTransaction == null) {
                    movingTransaction = getTransactionManager().create("transaction.move.elements");
                }
                // First press marks, later ones roll back and apply the full total: Shift+Right
                // twice moves 10, then rolls back and moves 20, a net 20 and not 30.
                if (mark == null) {
                    // Make a mark before changing anything.
                    mark = movingTransaction.mark();
                } else {
                    movingTransaction.rollbackToMark(mark);
                }
                for (ComponentReference r : selected) {
                    assert r.getChildComponent() instanceof Node;
                    // Each selected node is moved through its Element within the shared
                    // transaction, so the whole series can be undone in one step.
                    Element e = Element.forNode((Node) r.getChildComponent());
                    NodePosition.moveElementBy(e, aggregatedDeltaX, aggregatedDeltaY, movingTransaction);
                }
            }
            // event.consume() must be called every time
            // as a breaking the movement may happen and we do not want
            // the event to be forwarded to anything else
            event.consume();
        }
    }

    /**
     * Handles "key typed" events from the system. They are ignored.
     */
    private void handleKeyTyped(KeyEvent event) {

    }

    /**
     * Chooses the gesture controller matching what lies under the specified scene point and activates it.
     */
    @CoverageCritical
    private void updateGestureController(double sceneX, double sceneY) {

        // Gathers three picks at the point; the order of the tests below sets priority: selection
        // handle, scope handle, empty content or root, scope target, then any other component.
        SelectionContext selContext = stageView.getProject().getSelection();
        ComponentPath pickPath = stageView.pickInContent(sceneX, sceneY);
        Node selectionPick = stageView.pickInSelection(sceneX, sceneY);
        Node scopePick = stageView.pickInScope(sceneX, sceneY);
        Object rootComponent = stageView.getProject().getRootComponent();
        ComponentPath scopePath = selContext.getScopePath();
        // A role is UNDEFINED when nothing was picked in that layer, which skips its switch.
        ControlPointRole selectionRole =
            (selectionPick != null) ? HandlesV2.getRole(selectionPick) : ControlPointRole.UNDEFINED;
        ControlPointRole scopeRole =
            (scopePick != null) ? HandlesV2.getRole(scopePick) : ControlPointRole.UNDEFINED;

        MouseGesture newGesture = null;

        // The role of the selection handle under the pointer decides the gesture; the eight box
        // handles resize, curve points edit the curve, the divider adjusts a split pane and grid
        // gaps and trays resize or select grid cells.
        if (selectionRole != ControlPointRole.UNDEFINED) {
            assert selectionPick != null;
            HandlesV2 handles = HandlesV2.getHandles(selectionPick);
            assert handles != null : "selectionRole=" + selectionRole;

            switch (selectionRole) {
            case TOP_LEFT:
            case TOP_MIDDLE:
            case TOP_RIGHT:
            case MIDDLE_RIGHT:
            case BOTTOM_RIGHT:
            case BOTTOM_MIDDLE:
            case BOTTOM_LEFT:
            case MIDDLE_LEFT:
                newGesture = new ResizeGesture(this, selectionPick);
                break;

            case START:
            case CONTROL2:
            case CONTROL3:
            case END:
            case PATH_NODE:
                newGesture = new EditCurveGesture(this, selectionPick);
                break;

            case DIVIDER:
                newGesture = new AdjustSplitPaneGesture(this, selectionPick);
                break;

            case CELL_HGAP:
                newGesture = new GridPaneResizeColumnGesture(this, selectionPick);
                break;

            case CELL_VGAP:
            // CELL_VGAP and CELL_XGAP both resize grid rows.
            case CELL_XGAP:
                newGesture = new GridPaneResizeRowGesture(this, selectionPick);
                break;

            case NORTH_COLUMN_TRAY:
            case SOUTH_COLUMN_TRAY:
            case WEST_ROW_TRAY:
            case EAST_ROW_TRAY:
                newGesture = new GridPaneSelectGesture(this, selectionPick);
                break;

            // OTHER still yields a gesture, which stops the search so no lower-priority gesture is
            // tried.
            case OTHER:
                newGesture = new IgnorableGesture(this);
                break;

            // Any other role falls through to the scope-handle test.
            default:
                break;
            }
        }

        if (newGesture == null) {
            // Of the scope handles only PARENT_RING yields a gesture.
            if (scopeRole != ControlPointRole.UNDEFINED) {
                assert scopePick != null;
                HandlesV2 handles = HandlesV2.getHandles(scopePick);
                assert handles != null : "scopeRole=" + scopeRole;

                switch (scopeRole) {
                case PARENT_RING:
                    newGesture = new SelectWithParentRingGesture(this, handles, scopePick);
                    break;

                default:
                    break;
                }
            }
        }

        if (newGesture == null) {
            // Nothing under the pointer, or the root itself: a marquee from the root path. This
            // test also keeps pickPath non-null for the next two steps.
            if (pickPath == null  ||  pickPath.getTargetChild() == rootComponent) {
                newGesture = new SelectWithMarqueeGesture(this, pickPath,
                                                          stageView.getProject().getRootPath());
            }
        }

        if (newGesture == null) {
            // The picked component is the current scope's target: a marquee limited to that scope.
            if (pickPath.getTargetChild() == scopePath.getTargetChild()) {
                newGesture = new SelectWithMarqueeGesture(this, scopePath, scopePath);
            }
        }

        if (newGesture == null) {
            // Anything else under the pointer gets select-and-move on its path.
            newGesture = new SelectAndMoveGestureV2(this, pickPath);
        }

        assert newGesture != null;
        setGestureController(newGesture);
    }

    /**
     * The old gesture is always deactivated before the new one is activated; clearing to null also
     * drops any deferred pick and resets the cursor, and the debug text follows each change.
     */
    private void setGestureController(MouseGesture newGesture) {

        if (gesture != null) {
            gesture.deactivate();
        }

        gesture = newGesture;

        if (gesture != null) {
            gesture.activate();
            stageView.setCursorHack(gesture.getCursor());
        } else {
            cancelUpdateGestureControllerLater();
            stageView.setCursorHack(Cursor.DEFAULT);
        }

        updateDebugText();
    }

    // Schedules the update of the gesture controller on the next frame.
    // Before performing the update, it checks again whether the mouse is
    // pressed, and skips the update if so.

    private void updateGestureControllerLater(final double sceneX, final double sceneY) {

        // A new request replaces any pending one, keeping at most one timer.
        cancelUpdateGestureControllerLater();
        assert updateGestureControllerTimer == null;

        // No deferred pick is scheduled while a button is pressed. It is checked again in the
        // callback because a press before the next frame, such as a secondary press that does not
        // cancel the timer, would otherwise swap the gesture mid-press.
        if (isMousePressed) {
            Utils.println("Ignoring suspicious call to EditModeController.updateGestureControllerLater.");
            Utils.println("Probably a hack from Alden... :)");
        } else {
            updateGestureControllerTimer = Utils.doNextFrame(new Runnable() {
                public void run() {
                    if (isMousePressed) {
                        Utils.println("DTL-4872 detected and controlled");
                    } else {
                        updateGestureController(sceneX, sceneY);
                    }
                };
            });
        }
    }

    /**
     * Stops and forgets the pending timer; has no effect when none is pending.
     */
    private void cancelUpdateGestureControllerLater() {
        if (updateGestureControllerTimer != null) {
            updateGestureControllerTimer.stop();
            updateGestureControllerTimer = null;
        }
    }


    /**
     * Updates the debug text in the status region.
     */
    private void updateDebugText() {
        // Shows the active gesture's simple class name, or an empty string when there is none.
        String debugText;

        if (gesture == null) {
            debugText = "";
        } else {
            debugText = gesture.getClass().getSimpleName();
        }

        stageView.setDebugText(debugText);
    }

    /**
     * Performs a double-click action on the selected node. In this case, the action is to step into the next level of
     * the model hierarchy.
     */
    private void performDoubleClick(MouseEvent e) {

        // After stepping into the new scope the gesture is picked again, since the scope path used
        // by that pick has changed.
        Selection selection = getStageView().getSelection();
        if (selection.canChangeSelectionScope()) {
            selection.changeSelectionScope();
            updateGestureController(e.getSceneX(), e.getSceneY());
        }
    }

    /**
     * Creates a {@code NewComponentDndGesture} instance that is meant to animate a drag and drop operation from the
     * {@code library} and the stage.
     *
     * @param ctx the drag context of the operation.
     * @return null or a valid {@code NewComponentDndGesture} instance if the operation is acceptable.
     */
    private NewComponentDndGesture makeDndGestureFromDragContext(DragContext ctx) {

        // Accepts only data whose class has a component definition; any exception while reading or
        // wrapping the data yields null, so enter reports the drag as refused.
        assert ctx != null;
        assert ctx.getTransferable() != null;

        NewComponentDndGesture result;
        try {
            Object data = ctx.getTransferable().getData();
            boolean failsIfNull = false; // do not throw exception if no definition has been found
            ComponentDefinition def = ComponentDictionary.lookupDefinition(data.getClass(), failsIfNull);
            if (def == null) {
                Utils.println("EditModeController.makeDndGestureFromDragContext: unexpected type of data");
                result = null;
            } else {
                if (data instanceof Node) {
                    Node node = (Node) data;
                    // A Node dragged in gets an Element only if it has none, so an existing one is
                    // kept.
                    if (Element.forNode(node) == null) {
                        Element.create(node);
                    }
                }
                result = new NewComponentDndGesture(this, data, ctx);
            }
        } catch (Exception x) {
            Utils.println("EditModeController.makeDndGestureFromDragContext: x=" + x);
            result = null;
        }
        return result;
    }

    /**
     * Starts inline editing of the component under a primary double-click.
     *
     * @param me the mouse clicked event
     */
    private void handleMouseClicked(MouseEvent me) {

        // Only a primary double-click is handled; such a click is consumed even when nothing gets
        // edited.
        if (me.getClickCount() == 2
            && me.getButton() == MouseButton.PRIMARY) {
            ComponentPath pickedPath =
                stageView.pickInContent(me.getSceneX(), me.getSceneY());

            if (pickedPath != null) {
                final Class pickedClass = pickedPath.getTargetChild()
                                                    .getClass();
                ComponentDefinition def =
                    ComponentDictionary.lookupDefinition(pickedClass);

                // The property to edit and its target object both depend on where the click landed
                // inside the component.
                if (def.isInlineEditable()) {
                    final String propertyName =
                        InlineEditController
                        .getInlineEditablePropertyName(def,
                                                      pickedPath,
                                                      me);
                    Object inlineEditableTarget =
                        def.getInlineEditableTarget(pickedPath.getTargetChild(),
                                                    me);

                    ModelProperty modelProperty =
                        ModelProperty.of(Prop.of(pickedClass, propertyName));
                    ModelProperty.ModelPropertyType type =
                        modelProperty.getModelPropertyType(inlineEditableTarget);
                    // Properties of I18N type are refused with a message bar warning and no editor
                    // is opened.
                    if (type == ModelProperty.ModelPropertyType.I18N) {
                        Utils.printWarning(stageView.getProject(),
                                           Utils.getI18N()
                                                .getString("messagebar.cannot.inline.edit"));
                    } else {
                        final InlineEditController inlineEditController =
                            getStageView().getFrame()
                                          .getInlineEditController();
                        final InlineEditComponent inlineEditComponent =
                            inlineEditController.startInlineEdit(def,
                                                                 pickedPath,
                                                                 me);
                        // A null component means editing did not start, and nothing further is
                        // done.
                        if (inlineEditComponent != null) {
                            final TextInputControl textInputControl =
                                inlineEditComponent.getTextInputControl();

                            // Any change to the layout bounds of the scene root or the left or
                            // right area ends the edit, removes the editor and returns focus to
                            // the stage; the WeakInvalidationListener wrappers hold this listener
                            // weakly.
                            InvalidationListener layoutBoundsListener =
                                new InvalidationListener() {
                                public void invalidated(Observable observable) {
                                    inlineEditController.stopInlineEdit(inlineEditComponent);
                                    stageView.getFrame()
                                             .removeDnDVisual(textInputControl);
                                    stageView.requestFocus();
                                }
                            };
                            stageView.getFrame()
                                     .getScene()
                                     .getRoot()
                                     .layoutBoundsProperty()
                                     .addListener(new WeakInvalidationListener(layoutBoundsListener));
                            stageView.getFrame()
                                     .getLeft()
                                     .layoutBoundsProperty()
                                     .addListener(new WeakInvalidationListener(layoutBoundsListener));
                            stageView.getFrame()
                                     .getRight()
                                     .layoutBoundsProperty()
                                     .addListener(new WeakInvalidationListener(layoutBoundsListener));

                            // The action event of a TextField or SmartTextArea (for a TextField,
                            // Enter) stops editing, removes the editor and returns focus to the
                            // stage.
                            final EventHandler<ActionEvent> handler =
                                new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent ae) {
                                        inlineEditController.stopInlineEdit(inlineEditComponent);
                                        if (stageView != null && stageView.getFrame() != null) {
                                            stageView.getFrame()
                                                     .removeDnDVisual(textInputControl);
                                            stageView.requestFocus();
                                        }
                                    }
                                };

                            if (textInputControl instanceof TextField) {
                                ((TextField)textInputControl).setOnAction(handler);
                            } else if (textInputControl instanceof SmartTextArea) {
                                ((SmartTextArea)textInputControl).setOnAction(handler);
                            }
                            // Escape removes the editor from the frame and returns focus to the
                            // stage.
                            textInputControl.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
                                public void handle(KeyEvent event) {
                                    if (event.getCode() == KeyCode.ESCAPE) {
                                        stageView.getFrame()
                                                 .removeDnDVisual(textInputControl);
                                        stageView.requestFocus();
                                    }
                                }
                            });

                            // Editor size is the editor node's layout bounds times its scale, at
                            // least the two minimums: bounds 50 by 30 at scale 1 give an editor 80
                            // by 30.
                            Node inlineEditorBounds =
                                inlineEditComponent.getInlineEditorBounds();
                            Bounds bounds = inlineEditorBounds.getLayoutBounds();
                            double boundsWidth =
                                inlineEditorBounds.getScaleX() * bounds.getWidth();
                            double boundsHeight =
                                inlineEditorBounds.getScaleY() * bounds.getHeight();
                            double w =
                                boundsWidth > TEXT_EDITOR_FEFAULT_WIDTH ?
                                boundsWidth :
                                TEXT_EDITOR_FEFAULT_WIDTH;
                            double h =
                                boundsHeight > TEXT_EDITOR_DEFAULT_HEIGHT ?
                                boundsHeight :
                                TEXT_EDITOR_DEFAULT_HEIGHT;

                            // A TitledPane gets an editor at least as wide as the pane itself.
                            if (pickedPath.getTargetChild() instanceof TitledPane) {
                                TitledPane titledPane =
                                    (TitledPane)pickedPath.getTargetChild();
                                w = Math.max(w,
                                             titledPane.getLayoutBounds()
                                             .getWidth());
                            }
                            textInputControl.resize(w, h);

                            // The bounds' top-left corner is converted to scene coordinates and
                            // applied as translation, placing the editor over the edited text in
                            // the frame overlay.
                            Point2D point =
                                inlineEditorBounds.localToScene(bounds.getMinX(),
                                                                bounds.getMinY());
                            textInputControl.setTranslateX(point.getX());
                            textInputControl.setTranslateY(point.getY());
                            stageView.getFrame()
                                     .addDnDVisual(textInputControl);
                            textInputControl.requestFocus();

                            // Selecting all text is deferred to the next frame, after the editor
                            // has been added and focused.
                            Utils.doNextFrame(new Runnable() {
                                public void run() {
                                    textInputControl.selectAll();
                                }
                            });
                        }
                    }
                }
            }
            // Consumed so the double-click is not handled elsewhere as well.
            me.consume();
        }
    }

    /**
     * A convenience API for lookupComponent() that checks in the entire scope stack when the component is not part of
     * the targetChild of the current scope.
     *
     * @param c the component to lookup
     *
     * @return a valid {@code ComponentPath} instance if the component has been found otherwise {@code null}.
     */
    private ComponentPath lookupComponentFromSelectionContext(Object c) {

        // Tries the selection context first; if that fails, searches the current scope path for a
        // reference whose child is c and cuts the path at index i + 1, so a match at index 1 of a
        // four-entry path passes 2.
        assert c != null;
        assert ComponentDictionary.lookupDefinition(c.getClass()) != null;

        SelectionContext selCtx = stageView.getProject().getSelection();
        ComponentPath result = selCtx.lookupComponent(c);

        if (result == null) {
            // check in the complete path stack by looking for up the stack for
            // a component referencing the requested c
            List<ComponentReference> path = selCtx.getScopePath().getPath();
            int i;

            // Walks from the deepest entry upward, so the innermost occurrence of c wins when it
            // appears more than once.
            for (i = path.size() - 1; i >= 0; i--) {
                if (path.get(i).getChildComponent() == c) {
                    break;
                }
            }

            // No match anywhere in the scope path gives null.
            if (i >= 0) {
                assert path.get(i).getChildComponent() == c;
                result = selCtx.getScopePath().truncatePathAtIndex(i + 1);
            } else {
                result = null;
            }
        }

        return result;
    }
}
