/*
 * Handles one press, drag and release cycle on a picked component path. The constructor reads the
 * selection context once, finding the selection candidate (the Node child of the current scope
 * that lies on the picked path) and whether every currently selected reference can be moved. On
 * press, one of four cases updates the selection and, if the selection was movable, creates a
 * MoveReparentOperationV2. Later drag and release events are forwarded to that operation. A
 * release with no drags in between counts as a click, which may narrow the selection to the picked
 * path when the press deferred that step.
 */
package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Provides mouse-based interaction for selecting a component by clicking within the
 * selection area, and moving the component by dragging. By default, this selects the picked
 * component within its parent scope. If the meta, control or shift key is held, toggles the
 * component selection state.
 * */
public class SelectAndMoveGestureV2 implements MouseGesture {

    private final EditModeController modeController;

    /**
     * Full path to the component under the pointer. The constructor asserts it is non-null.
     */
    private final ComponentPath pickedPath;
    // the child of the current scope that lies on the picked path, or null if the picked path
    // is not below the scope or that child is not a node.
    private final ComponentPath selectionCandidate;
    /**
     * Computed once at construction from the selection at that time. It is not recomputed after a
     * press changes the selection, so updateOperation decides on the earlier selection.
     */
    private final boolean selectionMovable;

    /**
     * Grid row of the pick, or -1 when no row was given. The two-argument constructor passes -1
     * for both indexes.
     */
    private final int pickedRowIndex;
    private final int pickedColIndex;

    /**
     * Non-null only from a press that created it until the following release.
     */
    private MoveReparentOperationV2 operation;
    /**
     * Counts every MOUSE_DRAGGED event, even when no operation exists, and is never reset here.
     * Zero at release means the gesture was a click.
     */
    private int dragCount;
    /**
     * Set on press when an already selected, non-root candidate is pressed. It is consumed and
     * cleared by handleMouseClicked.
     */
    private boolean selectPickedElementOnClick;

    public SelectAndMoveGestureV2(
            EditModeController modeController,
            ComponentPath pickedPath
    ) {
        this(modeController, pickedPath, -1, -1);
    }

    public SelectAndMoveGestureV2(
            EditModeController modeController,
            ComponentPath pickedPath,
            int rowIndex,
            int colIndex
    ) {
        this.modeController = modeController;
        this.pickedPath = pickedPath;
        pickedRowIndex = rowIndex;
        pickedColIndex = colIndex;

        assert this.pickedPath != null;

        // Both derived fields read the selection context as it is at construction.
        this.selectionCandidate = findSelectionCandidate();
        selectionMovable = checkIfSelectionCanMove();

    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // A press must start the cycle, with no operation left over from an earlier one.
            assert operation == null;
            handleMousePressed(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            // Counted before the operation check, so even a drag over a non-movable selection
            // prevents the click handling.
            dragCount++;
            if (operation != null) {
                operation.handleMouseDraggedEvent(e);
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            if (operation != null) {
                operation.handleMouseReleasedEvent(e);
                // Cleared so that the assertion on the next press holds.
                operation = null;
            }
            // Press then release gives a click; press, three drags, then release gives none.
            if (dragCount == 0) {
                handleMouseClicked(e);
            }
        } else {
            assert false;
        }
    }

    @Override
    public Cursor getCursor() {
        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();

        final boolean isCandidateSelected;
        final boolean isCandidateRoot;
        if (selectionCandidate == null) {
            isCandidateSelected = false;
            isCandidateRoot = false;
        } else {
            isCandidateSelected = selCtx.contains(selectionCandidate.getTargetReference());
            isCandidateRoot = selectionCandidate.getTargetChild() == project.getRootComponent();
        }

        final Cursor result;
        // An open hand is shown only when the candidate is selected, is not the project root, and
        // the selection is movable. In every other case, including no candidate, the default
        // cursor is shown.
        if (isCandidateSelected && !isCandidateRoot && selectionMovable) {
            result = Cursor.OPEN_HAND;
        } else {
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

        // Any of the three modifiers switches to toggle mode, but only when a candidate exists.
        boolean extend = e.isMetaDown() || e.isControlDown() || e.isShiftDown();

        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();

        // No candidate means the picked path is not below the scope, equals it, or its next level
        // is not a Node. The picked reference is then selected within its own parent path.
        if (selectionCandidate == null) {

            ComponentPath scopePath = pickedPath.getParentPath();
            ComponentReference pickedReference = pickedPath.getTargetReference();

            if (pickedRowIndex == -1 && pickedColIndex == -1) {

                selCtx.select(scopePath, pickedReference);

            } else {

                // -1 becomes an empty array. For example, row 2 with column -1 gives rows {2} and
                // cols {}.
                int[] rows = pickedRowIndex == -1 ? new int[0] : new int[] { pickedRowIndex };
                int[] cols = pickedColIndex == -1 ? new int[0] : new int[] { pickedColIndex };

                selCtx.select(scopePath, pickedReference, rows, cols);
            }

            // operate on the picked path with the fresh selection
            updateOperation(pickedPath, e);

        } else if (extend) {
            // Adds or removes the candidate within the current scope.
            toggleComponentSelection(selectionCandidate);

            // If the toggle removed the candidate, operation stays null, so drags do nothing.
            if (selCtx.contains(selectionCandidate.getTargetReference())) {
                // operation on candidate; no operation if the item was deselected
                updateOperation(selectionCandidate, e);
            }

        } else if (selCtx.contains(selectionCandidate.getTargetReference()) &&
                selectionCandidate.getTargetReference().getParentComponent() != null) {

            // component is selected, operate against it but select the clicked item on release
            updateOperation(selectionCandidate, e);
            selectPickedElementOnClick = true;

        } else {

            // select the picked item and operate on it
            selCtx.select(pickedPath);
            // The default case replaces the selection with the picked path and drags it alone.
            updateOperation(pickedPath, e);
        }
    }

    private void updateOperation(ComponentPath primaryComponent, MouseEvent e) {
        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();
        // Taken after the press has changed the selection, so the operation moves what is selected
        // now.
        List<ComponentReference> selectedComponents = Arrays.asList(selCtx.getSelection());

        // make an operation given the selection candidates
        if (selectionMovable) {
            // The primary path is the one under the pointer; selectedComponents are all the
            // references that move with it.
            operation = new MoveReparentOperationV2(primaryComponent, selectedComponents, e, modeController);
        } else {
            operation = null;
        }
    }

    private void handleMouseClicked(MouseEvent e) {
        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();

        // Reached only on a drag-free release, so dragging a group never collapses the selection.
        if (selectPickedElementOnClick) {
            selCtx.select(pickedPath);
            selectPickedElementOnClick = false;
        }
    }


    /** Calculates the next part of the picked path to expose for selection
     *
     * @return    next child down or null
     */
    private ComponentPath findSelectionCandidate() {
        Project project = modeController.getStageView().getProject();

        final ComponentPath scopePath = project.getSelection().getScopePath();
        final ComponentPath result;
        // A picked path outside the scope yields no candidate.
        if (pickedPath.startsWith(scopePath)) {
            if (scopePath.getPath().size() < pickedPath.getPath().size()) {
                // picked deeper then scope, snip a level off
                int scopePathSize = scopePath.getPath().size();
                // The path is cut one level below the scope. For example, a scope of size 2 and a
                // picked path of size 4 pass index 3.
                ComponentPath cp = pickedPath.truncatePathAtIndex(scopePathSize + 1);

                if (cp.getTargetChild() instanceof Node) {
                    result = cp;
                } else {
                    // the next level down is not a node
                    result = null;
                }
            } else {
                // Equal length under startsWith means the pick is the scope itself, so nothing
                // below it can be offered.
                assert pickedPath.getTargetChild() == scopePath.getTargetChild();
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    private boolean checkIfSelectionCanMove() {
        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();

        List<ComponentReference> selectedComponents = Arrays.asList(selCtx.getSelection());
        int okCount = 0;
        // Indexed references always count. Named references count only if their definition accepts
        // null for that child name. References of any other type never count, so they make the
        // selection immovable.
        for (ComponentReference r : selectedComponents) {
            if (r instanceof ComponentIndexedReference) {
                okCount++;
            } else if (r instanceof ComponentNamedReference) {
                ComponentNamedReference nr = (ComponentNamedReference) r;
                ComponentDefinition def = r.getParentDefinition();

                if (def.canSetNamedChild(nr.getParentComponent(), nr.getChildName(), null)) {
                    okCount++;
                }
            }
        }
        // movable only if every selected component can be moved
        return okCount == selectedComponents.size();
    }

    private void toggleComponentSelection(ComponentPath componentPath) {
        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();

        assert componentPath != null;

        // The toggled path must be a direct child of the current scope.
        assert selCtx.getScopePath().getTargetChild() == componentPath.getParentPath().getTargetChild();

        // toggle click state
        List<ComponentReference> selection = new ArrayList<>(Arrays.asList(selCtx.getSelection()));

        // The selection is copied, then the reference is removed if present or appended if absent,
        // and the scope is re-selected with the new list.
        if (selection.contains(componentPath.getTargetReference())) {
            // deselected the clicked on object
            selection.remove(componentPath.getTargetReference());
            selCtx.select(selCtx.getScopePath(), selection);
        } else {
            selection.add(componentPath.getTargetReference());
            selCtx.select(selCtx.getScopePath(), selection);
        }

    }

}
