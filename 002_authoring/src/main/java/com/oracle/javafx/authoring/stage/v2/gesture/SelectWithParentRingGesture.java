/*
 * Handles a press on a parent ring, the handles around the current selection scope. The press
 * selects the scope's own component within its parent scope, passing a grid row and column when
 * the ring is a GridPaneParentRing. It then starts a MoveReparentOperationV2 for that component
 * alone, which later drag and release events are forwarded to. activate and deactivate set and
 * clear a hovering label on GridPane rings, chosen from the tile of the picked node.
 */
package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneParentRing;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneSelectionHandles;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class SelectWithParentRingGesture implements MouseGesture {

    private final EditModeController modeController;
    private final HandlesV2 parentRing;
    private final Node pickedNode;

    /**
     * Exists only from press to release. Drags without it are ignored.
     */
    private MoveReparentOperationV2 operation;

    public SelectWithParentRingGesture(EditModeController modeController, HandlesV2 parentRing, Node pickedNode) {
        this.modeController = modeController;
        this.parentRing = parentRing;
        this.pickedNode = pickedNode;
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            assert operation == null;
            handleMousePressed(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            if (operation != null) {
                operation.handleMouseDraggedEvent(e);
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            if (operation != null) {
                operation.handleMouseReleasedEvent(e);
                operation = null;
            }
        } else {
            assert false;
        }
    }

    @Override
    public Cursor getCursor() {
        return Cursor.DEFAULT;
    }

    @Override
    public void activate() {
        if (parentRing instanceof GridPaneParentRing) {
            GridPaneMosaic.TileId tileId = GridPaneSelectionHandles.getTileId(pickedNode);

            final int hoveringIndex;
            // STRAY and NTRAY tiles label a column, WTRAY and ETRAY tiles label a row, and any
            // other tile gets -1.
            switch (tileId) {
                case STRAY: case NTRAY:
                    hoveringIndex = GridPaneSelectionHandles.getColumnIndex(pickedNode);
                    break;

                case WTRAY: case ETRAY:
                    hoveringIndex = GridPaneSelectionHandles.getRowIndex(pickedNode);
                    break;

                default:
                    hoveringIndex = -1;
                    break;
            }

            // -1 means the tile has no index to show, so the label is left unchanged.
            if (hoveringIndex != -1) {
                GridPaneParentRing gridPaneParentRing = (GridPaneParentRing) parentRing;
                gridPaneParentRing.setHoveringLabel(tileId, hoveringIndex);
            }
        }
    }

    @Override
    public void deactivate() {
        if (parentRing instanceof GridPaneParentRing) {
            GridPaneParentRing gridPaneParentRing = (GridPaneParentRing) parentRing;
            // UNDEFINED with -1 resets the label set by activate.
            gridPaneParentRing.setHoveringLabel(GridPaneMosaic.TileId.UNDEFINED, -1);
        }
    }

    private void handleMousePressed(MouseEvent e) {

        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();

        // The current scope becomes the target, and its parent becomes the new scope.
        ComponentPath targetPath = selCtx.getScopePath();
        ComponentPath newScopePath = selCtx.getScopePath().getParentPath();

        // Change the selection scope to the parent branch container of the current selection
        // and set the selection to the now parent component.
        if (parentRing instanceof GridPaneParentRing) {

            int rowIndex = GridPaneSelectionHandles.getRowIndex(pickedNode);
            int colIndex = GridPaneSelectionHandles.getColumnIndex(pickedNode);

            // -1 becomes an empty array. For example, row 1 with column -1 gives rows {1} and cols
            // {}.
            int[] rows = rowIndex == -1 ? new int[0] : new int[] { rowIndex };
            int[] cols = colIndex == -1 ? new int[0] : new int[] { colIndex };

            selCtx.select(newScopePath, targetPath.getTargetReference(), rows, cols);

        } else {
            selCtx.select(newScopePath, targetPath.getTargetReference());
        }

        // Only the former scope component moves, whatever was selected before the press.
        List<ComponentReference> movingComponents = new ArrayList<>();
        movingComponents.add(targetPath.getTargetReference());

        operation = new MoveReparentOperationV2(targetPath, movingComponents, e, modeController);
    }

}
