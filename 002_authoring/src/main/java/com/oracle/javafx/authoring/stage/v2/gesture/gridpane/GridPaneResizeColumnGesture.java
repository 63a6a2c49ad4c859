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
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * Mouse gesture to interactively resize a column in a grid pane.
 */
public class GridPaneResizeColumnGesture implements MouseGesture {

    /**
     * Column gesture state: the fields below are captured on mouse press and reused by every drag
     * and release event.
     */
    private final EditModeController modeController;
    private final GridPaneSelectionHandles selectionHandles;

    /**
     * Index of the column left of the gap; the column at colIndex + 1 must also exist, since both
     * are resized together.
     */
    private final int colIndex;

    private MouseEvent downEvent;
    private List<ColumnConstraints> downColumnConstraints;

    /**
     * Widths of every column at press time, passed as the "before" widths to each constraint
     * adjustment so drags never accumulate error.
     */
    private double[] downColWidths;

    // Leftmost X-coordinate of the whole area being resized
    private double x1;
    // Rightmost X-coordinate of the whole area being resized
    private double x4;
    // X-coordinates of the gap between the two columns being resized
    private double x2;
    private double x3;
    // Maximum X-coordinate to keep both columns visible
    private double xm;

    public GridPaneResizeColumnGesture(EditModeController modeController,
            Node gridPartNode) {
        assert (HandlesV2.getHandles(gridPartNode) instanceof GridPaneSelectionHandles);
        assert (HandlesV2.getRole(gridPartNode) == ControlPointRole.CELL_HGAP);
        assert (StageUtils.getActorFor(HandlesV2.getHandles(gridPartNode)
                .getTarget()) != null);
        assert (GridPaneSelectionHandles.getColumnIndex(gridPartNode) != -1);

        this.modeController = modeController;
        this.selectionHandles = (GridPaneSelectionHandles) HandlesV2
                .getHandles(gridPartNode);
        // We expect column index to be set to the index of the column to the
        // left of the gesture.
        this.colIndex = GridPaneSelectionHandles.getColumnIndex(gridPartNode);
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
        return Cursor.H_RESIZE;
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

        // Keep the original column constraints and replace them with clones.
        ObservableList<ColumnConstraints> liveColumnConstraints = gridPane
                .getColumnConstraints();
        downColumnConstraints = new ArrayList<ColumnConstraints>();
        downColumnConstraints.addAll(liveColumnConstraints);
        liveColumnConstraints.setAll(di.clonedColumnConstraints(gridPane));

        // Gather the original design-time column widths.
        int colCount = di.getColumnCount(gridPane);
        downColWidths = new double[colCount];
        for (int c = 0; c < colCount; c++) {
            downColWidths[c] = di.getCellBounds(gridPane, c, 0).getWidth();
        }

        // Compute relevant X-coordinates for computing the resize.
        Bounds cellBounds = di.getCellBounds(gridPane, colIndex, 0);
        // Requires colIndex + 1 to be a real column, so the gap must lie between two columns,
        // never after the last one.
        Bounds nextBounds = di.getCellBounds(gridPane, colIndex + 1, 0);
        x1 = cellBounds.getMinX();
        x2 = cellBounds.getMaxX();
        x3 = nextBounds.getMinX();
        x4 = nextBounds.getMaxX();
        // This is the last point where we can drag x2 to and still have the next column visible
        xm = x4 - ((x3 - x2));
        assert (x1 <= xm);
    }

    private void handleMouseDragged(MouseEvent e) {
        GridPane gridPane = selectionHandles.getTarget();

        Point2D down = gridPane.sceneToLocal(downEvent.getSceneX(),
                downEvent.getSceneY());
        Point2D current = gridPane.sceneToLocal(e.getSceneX(), e.getSceneY());
        // The delta is measured from the press point, not the previous drag, so each drag
        // recomputes widths from the press-time state.
        double dx = current.getX() - down.getX();

        // Computes new x2 point where the drag is ending, as bounded by
        //   x1 <= new_x2 <= xm
        // and sets the new widths of both columns, keeping the gap constant.
        double newX2 = Math.max(x1, Math.min(xm, x2 + dx));
        double newX3 = newX2 + (x3 - x2);
        double newCellWidth = newX2 - x1;
        double newNextWidth = x4 - newX3;
        // Copying keeps every other column at its press-time width; only the two columns beside
        // the gap change.
        double[] newWidths = Arrays.copyOf(downColWidths, downColWidths.length);

        newWidths[colIndex] = newCellWidth;
        newWidths[colIndex + 1] = newNextWidth;

        new GridPaneDesignInfoX().adjustColumnConstraints(gridPane,
                downColWidths, newWidths);

        // Relayout the parent to get it properly sized.
        gridPane.requestLayout();
        Utils.forceLayout(gridPane);
        selectionHandles.tryUpdate();
    }

    /**
     * Unlike the row gesture, this does not apply the release event's position, so the constraints
     * from the last drag are the ones committed.
     */
    private void handleMouseReleased(MouseEvent e) {
        // Next update the actual column constraints for the parent.
        GridPane gridPane = selectionHandles.getTarget();
        Element gridElement = Element.forNode(gridPane);
        final String title = "transaction.grid.resize.column";

        Transaction t = modeController.getTransactionManager().create(title);
        List<ColumnConstraints> newConstraints = new ArrayList<ColumnConstraints>();
        // Copies the edited clones before the list is reset below; setAll would otherwise leave
        // nothing to commit.
        newConstraints.addAll(gridPane.getColumnConstraints());

        // Switch to the columnConstraints on entry to the gesture.
        gridPane.getColumnConstraints().setAll(downColumnConstraints);
        t.setProperty(gridElement, gridPane,
                PropUtils.GridPane_COLUMN_CONSTRAINTS, newConstraints, null);
        t.close();
    }
}
