package com.oracle.javafx.authoring.stage.v2.gesture.gridpane;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneDesignInfoX;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneSelectionHandles;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

/**
 * Mouse gesture to interactively resize a row in a grid pane.
 */
public class GridPaneResizeRowGesture implements MouseGesture {

    /**
     * Row gesture state: the fields below are captured on mouse press and reused by every drag and
     * release event.
     */
    private final EditModeController modeController;
    private final GridPaneSelectionHandles selectionHandles;
    /**
     * Index of the row above the gap; the row at rowIndex + 1 must also exist, since both are
     * resized together.
     */
    private final int rowIndex;
    private MouseEvent downEvent;
    private List<RowConstraints> downRowConstraints;
    /**
     * Heights of every row at press time, passed as the "before" heights to each constraint
     * adjustment so drags never accumulate error.
     */
    private double[] downRowHeights;
    // Top Y-coordinate of the whole area being resized
    private double y1;
    // Bottom Y-coordinate of the whole area being resized
    private double y4;
    // Y-coordinates of the gap between the two rows being resized
    private double y2;
    private double y3;
    // Maximum Y-coordinate to keep both rows visible
    private double ym;

    public GridPaneResizeRowGesture(EditModeController modeController,
            Node gridPartNode) {
        assert (HandlesV2.getHandles(gridPartNode) instanceof GridPaneSelectionHandles);
        // Besides the vertical gap role, a cell corner role is also accepted, so a gap crossing
        // can start a row resize.
        assert (HandlesV2.getRole(gridPartNode) == ControlPointRole.CELL_VGAP) || (HandlesV2
                .getRole(gridPartNode) == ControlPointRole.CELL_XGAP);
        assert (StageUtils.getActorFor(HandlesV2.getHandles(gridPartNode)
                .getTarget()) != null);
        assert (GridPaneSelectionHandles.getRowIndex(gridPartNode) != -1);

        this.modeController = modeController;
        this.selectionHandles = (GridPaneSelectionHandles) HandlesV2
                .getHandles(gridPartNode);
        // We expect row index to be set to the index of the row above the
        // gesture.
        this.rowIndex = GridPaneSelectionHandles.getRowIndex(gridPartNode);
        assert (selectionHandles.getTarget() != null);
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            handleMouseDown(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            handleMouseDragged(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            handleMouseReleased(e);
        } else {
            assert (false);
        }
    }

    @Override
    public Cursor getCursor() {
        return Cursor.V_RESIZE;
    }

    @Override
    public void activate() {
        // Do nothing.
    }

    @Override
    public void deactivate() {
        // Do nothing.
    }

    /**
     * Replaces the live constraints with clones so drags edit only the clones; the originals are
     * restored on release before the transaction is recorded.
     */
    private void handleMouseDown(MouseEvent e) {
        downEvent = e;
        GridPane gridPane = selectionHandles.getTarget();
        GridPaneDesignInfoX di = new GridPaneDesignInfoX();

        // Keep the original row constraints and replace them with clones.
        ObservableList<RowConstraints> liveRowConstraints = gridPane
                .getRowConstraints();
        downRowConstraints = new ArrayList<RowConstraints>();
        downRowConstraints.addAll(liveRowConstraints);
        liveRowConstraints.setAll(di.clonedRowConstraints(gridPane));

        // Gather the original design-time row heights.
        int rowCount = di.getRowCount(gridPane);
        downRowHeights = new double[rowCount];
        for (int r = 0; r < rowCount; r++) {
            downRowHeights[r] = di.getCellBounds(gridPane, 0, r).getHeight();
        }

        // Compute relevant Y-coordinates for computing the resize.
        Bounds cellBounds = di.getCellBounds(gridPane, 0, rowIndex);
        // Requires rowIndex + 1 to be a real row, so the gap must lie between two rows, never
        // below the last one.
        Bounds nextBounds = di.getCellBounds(gridPane, 0, rowIndex + 1);
        y1 = cellBounds.getMinY();
        y2 = cellBounds.getMaxY();
        y3 = nextBounds.getMinY();
        y4 = nextBounds.getMaxY();
        // This is the last point where we can drag y2 to and still have the next row visible
        ym = y4 - ((y3 - y2));
        assert (y1 <= ym);
    }

    private void handleMouseDragged(MouseEvent e) {
        GridPane gridPane = selectionHandles.getTarget();

        Point2D down = gridPane.sceneToLocal(downEvent.getSceneX(),
                downEvent.getSceneY());
        Point2D current = gridPane.sceneToLocal(e.getSceneX(), e.getSceneY());
        // The delta is measured from the press point, not the previous drag, so each drag
        // recomputes heights from the press-time state.
        double dy = current.getY() - down.getY();

        // Computes new y2 point where the drag is ending, as bounded by
        //   y1 <= new_y2 <= ym
        // and sets the new heights of both rows, keeping the gap constant.
        double newY2 = Math.max(y1, Math.min(ym, y2 + dy));
        double newY3 = newY2 + (y3 - y2);
        double newCellHeight = newY2 - y1;
        double newNextHeight = y4 - newY3;
        // Copying keeps every other row at its press-time height; only the two rows beside the gap
        // change.
        double[] newHeights = Arrays.copyOf(downRowHeights,
                downRowHeights.length);
        newHeights[rowIndex] = newCellHeight;
        newHeights[rowIndex + 1] = newNextHeight;

        new GridPaneDesignInfoX().adjustRowConstraints(gridPane,
                downRowHeights, newHeights);

        // Relayout the parent to get it properly sized.
        gridPane.requestLayout();
        Utils.forceLayout(gridPane);
        selectionHandles.tryUpdate();
    }

    /**
     * Commits the row resize as one undoable transaction, using the release position as the final
     * drag step.
     */
    private void handleMouseReleased(MouseEvent e) {
        // Call the drag routine with the last mouse event to
        // adjust the row constraints.
        handleMouseDragged(e);

        // Next update the actual row constraints for the parent.
        GridPane gridPane = selectionHandles.getTarget();
        Element gridElement = Element.forNode(gridPane);
        final String title = "transaction.grid.resize.row";

        Transaction t = modeController.getTransactionManager().create(title);
        List<RowConstraints> newConstraints = new ArrayList<RowConstraints>();
        // Copies the edited clones before the list is reset below; setAll would otherwise leave
        // nothing to commit.
        newConstraints.addAll(gridPane.getRowConstraints());

        // Switch to the rowConstraints on entry to the gesture.
        gridPane.getRowConstraints().setAll(downRowConstraints);
        t.setProperty(gridElement, gridPane, PropUtils.GridPane_ROW_CONSTRAINTS,
                newConstraints, null);
        t.close();
    }
}
