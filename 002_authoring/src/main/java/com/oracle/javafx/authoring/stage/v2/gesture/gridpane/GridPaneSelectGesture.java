/*
 * Selects a single row or column of a grid pane when the user presses one of the trays along its
 * edges, and shows a hovering label while the pointer rests on a tray whose index is not already
 * selected. activate sets that label on the grid pane's selection handles and deactivate clears
 * it. A press turns the tray's role into a one-element row or column index array and hands it to
 * the project selection, using the grid pane's reference found among the current selection paths.
 * Drags and releases are accepted and ignored.
 */
package com.oracle.javafx.authoring.stage.v2.gesture.gridpane;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneSelectionHandles;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

public class GridPaneSelectGesture implements MouseGesture {

    private final EditModeController modeController;
    /**
     * Tray node under the pointer; the handles, role, tile id and row or column index are all read
     * from it on each call.
     */
    private final Node gridPartNode;

    public GridPaneSelectGesture(EditModeController modeController, Node gridPartNode) {
        this.modeController = modeController;
        this.gridPartNode = gridPartNode;
        assert(HandlesV2.getHandles(gridPartNode) instanceof GridPaneSelectionHandles);
        assert(
                (HandlesV2.getRole(gridPartNode) == ControlPointRole.NORTH_COLUMN_TRAY)
                || (HandlesV2.getRole(gridPartNode) == ControlPointRole.SOUTH_COLUMN_TRAY)
                || (HandlesV2.getRole(gridPartNode) == ControlPointRole.WEST_ROW_TRAY)
                || (HandlesV2.getRole(gridPartNode) == ControlPointRole.EAST_ROW_TRAY));
        assert(StageUtils.getActorFor(HandlesV2.getHandles(gridPartNode)
                .getTarget()) != null);
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        // Only a press acts; drag and release events fall through silently, and any other event
        // type fails the assertion.
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            handleMousePressed(e);
        } else if ((e.getEventType() != MouseEvent.MOUSE_DRAGGED)
                && (e.getEventType() != MouseEvent.MOUSE_RELEASED)) {
            assert(false);
        }
    }

    @Override
    public Cursor getCursor() {
        return Cursor.DEFAULT;
    }

    @Override
    public void activate() {
        GridPaneSelectionHandles handles = (GridPaneSelectionHandles) HandlesV2.getHandles(gridPartNode);

        final GridPaneMosaic.TileId tileId = GridPaneSelectionHandles.getTileId(gridPartNode);
        final int hoveringIndex;
        // North and south trays use the column index, west and east trays the row index. If that
        // index is already selected, no label is shown: hovering column 2 while column 2 is
        // selected gives -1, while hovering column 3 labels column 3.
        switch (tileId) {
            case STRAY: case NTRAY: {
                int i = GridPaneSelectionHandles.getColumnIndex(gridPartNode);
                assert(i != -1);
                if (i != handles.getSelectedColumnIndex()) {
                    hoveringIndex = i;
                } else {
                    hoveringIndex = -1;
                }
                break;
            }
            case WTRAY: case ETRAY: {
                int i = GridPaneSelectionHandles.getRowIndex(gridPartNode);
                assert(i != -1);
                if (i != handles.getSelectedRowIndex()) {
                    hoveringIndex = i;
                } else {
                    hoveringIndex = -1;
                }
                break;
            }
            // Any other tile id leaves hoveringIndex at -1, so no label is set.
            default: {
                hoveringIndex = -1;
            }
        }

        if (hoveringIndex != -1) {
            handles.setHoveringLabel(tileId, hoveringIndex);
        }
    }

    @Override
    public void deactivate() {
        GridPaneSelectionHandles handles = (GridPaneSelectionHandles) HandlesV2.getHandles(gridPartNode);

        // Clears the label unconditionally, whichever tile activate labelled, if any.
        handles.setHoveringLabel(GridPaneMosaic.TileId.UNDEFINED, -1);
    }

    private void handleMousePressed(MouseEvent e) {

        // For a tray role exactly one array is built: a column tray gives rows null and columns
        // {index}. Any other role leaves both null.
        final int[] selectedRows, selectedColumns;

        switch (HandlesV2.getRole(gridPartNode)) {
            case NORTH_COLUMN_TRAY:
            case SOUTH_COLUMN_TRAY:
                int columnIndex = GridPaneSelectionHandles.getColumnIndex(gridPartNode);
                assert (columnIndex != -1);
                selectedRows = null;
                selectedColumns = new int[] { columnIndex };
                break;

            case WEST_ROW_TRAY:
            case EAST_ROW_TRAY:
                int rowIndex = GridPaneSelectionHandles.getRowIndex(gridPartNode);
                assert (rowIndex != -1);
                selectedRows = new int[] { rowIndex };
                selectedColumns = null;
                break;

            default:
                selectedRows = selectedColumns = null;
                break;
        }

        GridPane gridPane = (GridPane) HandlesV2.getHandles(gridPartNode).getTarget();
        SelectionContext selCtx = modeController.getStageView().getProject().getSelection();
        ComponentPath scopePath = selCtx.getScopePath();
        // Returns null when the grid pane is not among the selection paths; the asserts require it
        // to be selected already, since this gesture only narrows that selection.
        ComponentReference gridPaneReference = findGridPaneReference();
        assert(gridPaneReference != null);
        assert(selCtx.contains(gridPaneReference));
        // The current scope path is passed back unchanged, so only the grid pane's row or column
        // choice changes.
        selCtx.select(scopePath, gridPaneReference, selectedRows, selectedColumns);
    }

    private ComponentReference findGridPaneReference() {
        GridPane gridPane = (GridPane) HandlesV2.getHandles(gridPartNode).getTarget();
        Project project = modeController.getStageView().getProject();
        SelectionContext selCtx = project.getSelection();
        ComponentPath[] selectionPaths = selCtx.getSelectionPaths();
        int i = 0;
        // Matches by identity on the path's target child; when no path matches, i ends equal to
        // the array length and the result is null.
        for (; i < selectionPaths.length; i++) {
            if (selectionPaths[i].getTargetChild() == gridPane) {
                break;
            }
        }
        ComponentReference result;
        if (i < selectionPaths.length) {
            assert(selectionPaths[i].getTargetChild() == gridPane);
            result = selectionPaths[i].getTargetReference();
        } else {
            result = null;
        }
        return result;
    }
}
