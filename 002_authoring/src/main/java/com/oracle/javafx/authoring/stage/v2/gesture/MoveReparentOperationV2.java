package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.cursors.Cursors;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.IndexedDropTargetInfo;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.presenters.LayoutPresenter;
import com.oracle.javafx.authoring.stage.FxRectangle;
import com.oracle.javafx.authoring.stage.Hud;
import com.oracle.javafx.authoring.stage.guides.MoveGuides;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.handles.move.GenericMoveHandles;
import com.oracle.javafx.authoring.stage.v2.handles.move.TabMoveHandles;
import com.oracle.javafx.authoring.stage.v2.handles.move.TableColumnMoveHandles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

/**
 * Performs a drag-and-drop reparent and move operation. This class handles the logic that allows to
 * move a component between drop targets, i.e. containers, trees, tabs, etc. It also deals with the
 * creation of a transaction and removal of the source component from the model of the source. It
 * then re-adds the source component to the model of the destination. It delegates the actual move
 * and reparent implementation to DropTargetInfo implementations.
 */
public class MoveReparentOperationV2 {
    
    /**
     * The path to the primary component, i.e. the component precisely under the mouse cursor when
     * starting the operation.
     */
    private final ComponentPath primaryComponent;
    
    /**
     * The complete list of selected components that are going to be moved.
     */
    private final List<ComponentReference> movingComponents;
    
    /**
     * The event that caused the operation to start, i.e. a mouse pressed.
     */
    private final MouseEvent pressedEvent;
    
    /**
     * The containing EditMode.
     */
    private final EditModeController modeController;

    /**
     * Initialized to 0 and incremented on every mouse-dragged event. This allows to detect the
     * first mouse-dragged event. On the first event, the move handles are created and the guides
     * are attached.
     */
    private int dragCount = 0;
    
    /**
     * The delta-x representing the current displacement. The value is initialized off the current
     * mouse position. It is updated as the mouse is moved. If the shift key is down, the value may
     * be flattened to 0. If the control key is down, the value follows the mouse exactly, if not,
     * it snap to guides.
     */
    private double displacementX;

    /**
     * The delta-y representing the current displacement. Its handling is identical to displacementX.
     * See javadoc for that field.
     */
    private double displacementY;
    
    /**
     * Initialized from the movingComponents list, each handle represents a component to be moved.
     */
    private List<GenericMoveHandles> movingHandles;
    
    /**
     * This field denotes the drop target. It is updated as the pointer hovers over candidate parent
     * targets. It is updated using hit-testing. If the mouse is over a container, the container is
     * the drop target. The field is used as a signal that a reparenting of a move is necessary. If
     * dropTargetInfo is non-null, this implies a move (possible including a reparent) is in
     * progress. If it is null, it the implies the original position is unchanged.
     */
    private DropTargetInfo dropTargetInfo;
    
    /**
     * List of source components, i.e. the actual objects of the selected components.
     */
    private List<Object> movingObjects;
    
    /**
     * List of source nodes, i.e. the subset of movingObjects that are Node objects, used to feed
     * the move guides.
     */
    private List<Node> movingNodes;
    
    /**
     * Move guides for the mover.
     */
    private MoveGuides guides;
    
    /**
     * The Node for which the current set of guides was computed. This allows to detect changes of
     * the move target as the current target is under the mouse (or more precisely, it is under the
     * mouse when the mouse is moved with the mouse button down).
     */
    private Node guidesNode;
    
    /**
     * Hud window for displaying the current dx/dy.
     */
    private Hud hud;
    
    /**
     * Create an instance of a move or reparent operation.
     * 
     * @param primaryComponent The target component and its relative path to the selected
     *        component.
     * @param movingComponents The complete list of selected components, where each selected
     *        component is relative to the primary component.
     * 
     * @param pressedEvent The event that started this gesture, usually a mouse pressed event
     *        precisely on a selected node.
     * @param modeController The enclosing EditMode.
     */
    public MoveReparentOperationV2(ComponentPath primaryComponent,
            List<ComponentReference> movingComponents,
            MouseEvent pressedEvent, EditModeController modeController) {
        assert movingComponents.contains(primaryComponent.getTargetReference());
        this.primaryComponent = primaryComponent;
        this.movingComponents = movingComponents;
        this.pressedEvent = pressedEvent;
        this.modeController = modeController;
    }

    /**
     * Handle a mouse-dragged event. Invoked either indirectly and the beginning, or whenever an
     * actual mouse-dragged event happens.
     * 
     * @param e The mouse-dragged event.
     */
    public void handleMouseDraggedEvent(MouseEvent e) {
        // The first drag builds the handles, object lists and guides; later drags reuse them,
        // which is why dragCount must be incremented after dispatch.
        if (dragCount == 0) {
            handleFirstMouseDraggedEvent(e);
        } else {
            handleNextMouseDraggedEvent(e);
        }
        dragCount++;
    }
    
    public void handleFirstMouseDraggedEvent(MouseEvent e) {
        // for the first movement, we don't need to check any hit under the cursor as
        // we know we are hovering over the primary component, so we simply initialize
        // all structures, and then perform a nextDragged().
        StageView stageView = modeController.getStageView();
        // Index -1 marks the primary component's current parent as the initial target before any
        // hit test has run.
        dropTargetInfo = new IndexedDropTargetInfo(primaryComponent, -1);
        stageView.setShouldDrawSelection(false);
        updateHandles();
        
        movingObjects = new ArrayList<>();
        for (ComponentReference r : movingComponents) {
            movingObjects.add(r.getChildComponent());
        }
        
        movingNodes = new ArrayList<>();
        for (ComponentReference r : movingComponents) {
            if (r.getChildComponent() instanceof Node) {
                movingNodes.add((Node) r.getChildComponent());
            }
        }
        
        
        // Guides are built at zero offset so the first real update in handleNextMouseDraggedEvent
        // already has a guide set to compare against.
        updateGuides(0, 0);
        updateHud(e);
        handleNextMouseDraggedEvent(e);
    }
    
    public void handleNextMouseDraggedEvent(MouseEvent e) {
        // the default behavior (with the control key not pressed) is that we are doing snapping
        // to guides.
        boolean snap = (!e.isControlDown() && !e.isMetaDown());
        boolean flat = e.isShiftDown();
        
        // the displacement is always referenced to the first click point.
        double dx = e.getSceneX() - pressedEvent.getSceneX();
        double dy = e.getSceneY() - pressedEvent.getSceneY();
        
        // flat the delta x or y if the shift key is down
        double flatted_dx;
        double flatted_dy;
        if (flat) {
            // With shift held, only the dominant axis is kept; for dx=30, dy=-50 the result is (0,
            // -50). On a tie the horizontal delta is kept.
            if (Math.abs(dy) > Math.abs(dx)) {
                flatted_dx = 0;
                flatted_dy = dy;
            } else {
                flatted_dx = dx;
                flatted_dy = 0;
            }
        } else {
            flatted_dx = dx;
            flatted_dy = dy;
        }
        
        // the absolute position is used when searching for a new target, as we must pick the
        // target under the mouse cursor, not just the relative position, so we add the delta
        // to the originalEvent
        double flatted_x = pressedEvent.getSceneX() + flatted_dx;
        double flatted_y = pressedEvent.getSceneY() + flatted_dy;
        
        // update the potential parent component under the cursor
        updateCandidateParent(flatted_x, flatted_y);
        updateGuides(flatted_dx, flatted_dy);

        // move the guides, handles and hud
        double guided_dx;
        double guided_dy;
        // Snapping applies only when neither control nor meta is held and the guides offer a
        // suggestion; the guide delta is added on top of the flattened delta.
        if (snap && guides != null && guides.hasSuggestion()) {
            guided_dx = flatted_dx + guides.getDeltaX();
            guided_dy = flatted_dy + guides.getDeltaY();
        } else {
            guided_dx = flatted_dx;
            guided_dy = flatted_dy;
        }
        displacementX = guided_dx;
        displacementY = guided_dy;
        updateHandles();
        updateHud(e);
    }
    
    /**
     * Handle the mouse-released event and perform the actual change. The primaryComponent is the
     * Node under the mouse cursor when the operation starts and its path. The movingComponents is a
     * list like the selection model if additional components are selected as well.
     * 
     * @param e The mouse-released event.
     */
    public void handleMouseReleasedEvent(MouseEvent e) {
        StageView stageView = modeController.getStageView();
        // A press and release with no net displacement changes nothing, so no transaction is
        // created; a snap offset alone also counts as movement.
        boolean mouseMoved = (displacementX != 0 || displacementY != 0);
        if (mouseMoved && dropTargetInfo != null) {
            // If the target already holds every moving object, this is a plain move inside the
            // same parent; otherwise the objects must leave their old parent first.
            boolean shouldReparent = !(dropTargetInfo.containsComponents(movingObjects));
            
            // obtain min coordinates if required
            List<Point2D> movingObjectMinList;
            // Scene minimum corners are captured before any delete or drop, because once the nodes
            // are detached their scene coordinates are no longer usable.
            if (dropTargetInfo.isChildPositioningSupported()) {
                movingObjectMinList = new ArrayList<>();
                for (Object component : movingObjects) {
                    // we only support Node objects here
                    assert (component instanceof Node);
                    Node node = ((Node) component);
                    Bounds b = node.getLayoutBounds();
                    Point2D min = node.localToScene(b.getMinX(), b.getMinY());
                    movingObjectMinList.add(min);
                }
            } else {
                movingObjectMinList = null;
            }
            
            // create transaction
            String title = shouldReparent ? "transaction.reparent" : "transaction.move";
            Transaction t = modeController.getTransactionManager().create(title);
            
            List<ComponentReference> newMovingComponents;
            if (shouldReparent) {
                // closure of references to anchors removed on initial parent
                List<Object> anchorsList = new ArrayList<>();
                
                // Anchors are removed under the original parent path while the components are
                // still attached there, so they can be re-applied after the drop.
                for (ComponentReference r : movingComponents) {
                    // grab anchors in original position
                    Object anchors = LayoutPresenter.removeAnchors(t, primaryComponent.getParentPath().append(r));
                    anchorsList.add(anchors);
                }
                

                // delete
                for (ComponentReference r : movingComponents) {
                    ComponentDictionary.delete(r, t);
                }
                
                // drop
                assert (dropTargetInfo.acceptComponents(movingObjects));
                List<ComponentPath> movedPathList = dropTargetInfo.dropComponents(movingObjects, t);
                
                // restore the anchors
                int movingObjectIndex = 0;
                // This relies on dropComponents returning paths in the same order as
                // movingObjects, so index i of anchorsList matches path i.
                for (ComponentPath p : movedPathList) {
                    Object anchors = anchorsList.get(movingObjectIndex++);
                    LayoutPresenter.restoreAnchors(t, anchors, p);
                }
                
                // return structure
                newMovingComponents = new ArrayList<>();
                for (ComponentPath p : movedPathList) {
                    newMovingComponents.add(p.getTargetReference());
                }
            } else {
                newMovingComponents = movingComponents;
            }
            
            // reposition the components if the drop target supports it
            if (dropTargetInfo.isChildPositioningSupported()) {
                assert(movingObjectMinList != null);
                Object toParent = dropTargetInfo.getTargetPath().getTargetChild();
                Class toClass = toParent.getClass();
                ContainerComponentDefinition cdef = ComponentDictionary.lookupContainerDefinition(toClass);
                
                int movingObjectIndex = 0;
                for (Object component : movingObjects) {
                    Point2D min = movingObjectMinList.get(movingObjectIndex++);
                    // Example: a node whose scene minimum was (40, 60) with a displacement of (15,
                    // -5) is positioned at (55, 55) in the new parent.
                    double displacedMinX = min.getX() + displacementX;
                    double displacedMinY = min.getY() + displacementY;
                    cdef.positionChild(toParent, component, displacedMinX, displacedMinY, t);
                }
            }
            
            // close transaction and create a selection snapshot
            t.close();
            // The selection is rebuilt only after a reparent, since the old references point into
            // the former parent; a plain move keeps the current references.
            if (shouldReparent) {
                SelectionContext selection = stageView.getProject().getSelection();
                selection.select(dropTargetInfo.getTargetPath(), newMovingComponents);
                t.takeSelectionSnapshot();
            }
        }
        
        // This cleanup runs whether or not a change was made, so a cancelled or zero-length drag
        // still restores the cursor, frame and selection drawing.
        stageView.setCursorHack(Cursor.DEFAULT);
        stageView.getFrame().setDropTargetInfo(null);
        stageView.getBackstagePane().getLegacySelectionGroup().getChildren().clear();
        stageView.setShouldDrawSelection(true); // gotta put this back on to get back the resize handles
        
        // clean up the moving state
        if (guides != null) {
            guides.detach();
        }
        if (hud != null) {
            hud.detach();
            hud = null;
        }
    }
    
    /**
     * Update the potential parent candidate under the mouse cursor. The drop target picked at the
     * given position is kept only if it accepts the moving components; the cursor and the frame
     * are updated accordingly.
     * 
     * @param sceneX
     *            The scene coordinate x where the mouse cursor is located.
     * @param sceneY
     *            The scene coordinate y where the mouse cursor is located.
     */
    private void updateCandidateParent(double sceneX, double sceneY) {
        StageView stageView = modeController.getStageView();
        // The primary component is passed as the dragged item so the picker can leave it and the
        // other moving objects out of the hit test.
        Object droppedComponent = primaryComponent.getTargetChild();
        DropTargetInfo candidateInfo =
                stageView.pickDropTarget(sceneX, sceneY, droppedComponent, movingObjects);

        // A target that rejects the moving objects is treated like having no target, which blocks
        // a drop on release and shows the invalid cursor.
        if (candidateInfo != null && candidateInfo.acceptComponents(movingObjects)) {
            dropTargetInfo = candidateInfo;
        } else {
            dropTargetInfo = null;
        }

        if (dropTargetInfo == null) {
            stageView.setCursorHack(Cursors.getInvalidDndCursor());
        } else {
            stageView.setCursorHack(Cursor.DEFAULT);
        }

        stageView.getFrame().setDropTargetInfo(dropTargetInfo);
    }

    /**
     * Create the move handles on first use, then update their displacement.
     */
    private void updateHandles() {
        StageView stageView = modeController.getStageView();
        Group legacySelectionGroup = stageView.getBackstagePane().getLegacySelectionGroup();
        if (movingHandles == null) {
            // we don't recreate these handles on every drag, not needed
            movingHandles = new ArrayList<>();
            for (ComponentReference r : movingComponents) {
                GenericMoveHandles handles = makeMoveHandles(r);
                movingHandles.add(handles);
                legacySelectionGroup.getChildren().add(handles);
                // New handles are first refreshed from their component's current bounds, then
                // offset; reversing this order would place them at stale positions.
                handles.tryUpdate();
                handles.setDisplacement(displacementX, displacementY);
            }
        } else {
            // just move, which is much cheaper
            for (GenericMoveHandles h : movingHandles) {
                h.setDisplacement(displacementX, displacementY);
            }            
        }
    }
    
    /**
     * Make the correct MoveHandle for the currently selected component.
     * @param r The component reference.
     * @return The newly created move handles.
     */
    private GenericMoveHandles makeMoveHandles(ComponentReference r) {
        GenericMoveHandles result;
        Object component = r.getChildComponent();
        if (component instanceof Tab) {
            result = new TabMoveHandles((Tab) component);
        } else if (component instanceof TableColumn) {
            result = new TableColumnMoveHandles((TableColumn) component);
        } else if (component instanceof Node) {
            result = new GenericMoveHandles((Node) component);
        } else {
            // Components that are neither Tab, TableColumn nor Node cannot be moved on the stage
            // and abort the gesture.
            throw new UnsupportedOperationException("No move handles for component of class " + component.getClass());
        }
        return result;
    }
    
    private void updateGuides(double sceneDX, double sceneDY) {
        StageView stageView = modeController.getStageView();
        if (dropTargetInfo != null && dropTargetInfo.isChildPositioningSupported()) {
            Object targetComponent = dropTargetInfo.getTargetPath().getTargetChild();
            assert(targetComponent instanceof Node);
            
            // if the guide target has changed, detach the old one and create a new one
            if (guidesNode != targetComponent) {
                if (guides != null) {
                    guides.detach();
                }
                guides = new MoveGuides(stageView);
                guides.attach();
                guides.compute((Node) targetComponent, new HashSet<>(movingNodes));
                guidesNode = (Node) targetComponent;
            }
            
            List<FxRectangle> bounds = new ArrayList<>();
            int count = movingComponents.size();
            for (int i = 0; i < count; i++) {
                // This cast assumes every moving component is a Node whenever the target supports
                // child positioning.
                Node node = (Node) movingComponents.get(i).getChildComponent();
                Bounds b = node.localToScene(node.getLayoutBounds());
                // Each rectangle is the component's current scene bounds shifted by the flattened
                // delta, before any snap, so suggestions are measured from the unsnapped position.
                bounds.add(new FxRectangle(b.getMinX() + sceneDX, b.getMinY() + sceneDY, b.getWidth(), b.getHeight()));
            }
            assert(guides != null);
            guides.updateSuggestions(movingNodes, bounds);
        } else if (guides != null) {
            guides.detach();
            guides = null;
            guidesNode = null;
        }
    }
    
    private void updateHud(MouseEvent e) {
        StageView stageView = modeController.getStageView();
        boolean hudEnabled;
        if (dropTargetInfo == null) {
            // no drop target, so no parent
            hudEnabled = false;
        } else {
            Object fromParent = primaryComponent.getTargetReference().getParentComponent();
            Object toParent = dropTargetInfo.getTargetPath().getTargetChild();
            // The HUD appears only for a repositioning move within the same parent, where dx and
            // dy describe a relative shift.
            hudEnabled = (fromParent == toParent && dropTargetInfo.isChildPositioningSupported());
        }
        if (hudEnabled) {
            if (hud == null) {
                // The placeholder lines size the HUD for the widest expected text, such as a
                // three-digit negative value.
                hud = new Hud(stageView, new String[] {"Δx: -000 px", "Δy: -000 px"} );
                hud.attach(stageView.getLegacySelectionGroup());
            }
            String dxStr = String.format("Δx: %.0f px", displacementX);
            String dyStr = String.format("Δy: %.0f px", displacementY);
            hud.display(new String[] { dxStr, dyStr });
            hud.moveTo(FxCoord.make(e.getSceneX(), e.getSceneY()));
        } else if (hud != null) {
            hud.detach();
            hud = null;
        }
    }  
}
