package com.oracle.javafx.authoring.stage.v2.handles.gridpane;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneDesignInfo;
import javafx.scene.layout.RowConstraints;

/**
 * Adds grid helpers on top of GridPaneDesignInfo. These cover defaulted child indices and spans,
 * mapping points to row and column indices, and reading, copying and resizing row and column
 * constraints.
 */
public class GridPaneDesignInfoX extends GridPaneDesignInfo {

    /**
     * Returns the GridPane child's "number of rows spanned by child". If not
     * set, defaults to one. Number of rows spanned by child specified using
     * {@code GridPane.getRowSpan}.
     *
     * @param child
     *            A non-null Node that is the child of gridPane.
     * @return The GridPane child's "number of rows spanned by child".
     */

    public int getChildRowSpan(final Node child) {
        assert child != null;

        // A missing row span is read as one row.
        Integer result = GridPane.getRowSpan(child);

        if (result == null) {
            result = 1;
        }

        return (result.intValue());
    }

    /**
     * Returns the GridPane child's "number of columns spanned by
     * child". If not set, defaults to one. Number of columns spanned by child
     * specified using {@code GridPane.getColumnSpan}.
     *
     * @param child
     *            A non-null Node that is the child of gridPane.
     * @return The GridPane child's "number of columns spanned by child".
     */

    public int getChildColumnSpan(final Node child) {
        assert child != null;

        Integer result = GridPane.getColumnSpan(child);

        if (result == null) {
            result = 1;
        }

        return (result.intValue());
    }

    /**
     * Returns the GridPane child's "index of row containing the
     * child". If not set, defaults to zero. Index of row containing child
     * specified using {@code GridPane.getRowIndex}.
     *
     * @param child
     *            A non-null Node that is the child of gridPane.
     * @return The GridPane child's "index of row containing the
     *         child".
     */

    public int getChildRowIndex(final Node child) {
        assert child != null;

        // A missing row index is read as row 0.
        Integer result = GridPane.getRowIndex(child);

        if (result == null) {
            result = 0;
        }

        return (result.intValue());
    }

    /**
     * Returns the GridPane child's "index of column holding the
     * child". If not set, defaults to zero. Index of column holding the child
     * specified using {@code GridPane.getColumnIndex}.
     *
     * @param child
     *            A non-null Node that is the child of gridPane.
     *
     * @return The GridPane "index of column holding the child".
     */

    public int getChildColumnIndex(final Node child) {
        assert child != null;

        Integer result = GridPane.getColumnIndex(child);

        if (result == null) {
            result = 0;
        }

        return (result.intValue());
    }


    /**
     * Returns the index of the row whose top and bottom edge contain {@code y},
     * the Y coordinate in {@code gridPane}'s coordinate system.
     *
     * {@code y} is first clamped to the cell area, so a {@code y} above the
     * first row yields row zero and a {@code y} below the last row yields the
     * index of the last row.
     *
     * If {@code y} is in the vertical gutter between row A and the row below
     * it, the index of row A is returned.
     *
     * @param gridPane
     *            A non-null GridPane.
     *
     * @param y
     *            A Y coordinate in {@code gridPane}'s coordinate system.
     *
     * @return If the returned value is -1, then the grid has no rows or no
     *         columns. Otherwise the returned value is the index of the row
     *         whose top and bottom edge contain {@code y}.
     */

    public int localYToRowIndex(final GridPane gridPane, double y) {
         int rowCount = getRowCount(gridPane);
        int colCount = getColumnCount(gridPane);
        int result = -1;

        if ((rowCount < 1) || (colCount < 1)) {
            return (result);
        }

        Bounds cellArea = getCellArea(gridPane);
        // Clamps y into the cell area so that a point outside the grid still maps to the first or
        // last row.
        y = Math.max(cellArea.getMinY(), Math.min(y, cellArea.getMaxY()));

        int r = 0;

        // If several cells contain y (due to imprecision or degenerate cell
        // heights), use the top-most one.

        do {
            // Only column 0 is tested. This assumes every column shares the same row edges.
            if (cellContainsY(gridPane, 0, r, y)) {
                result = r;
            }
            r += 1;
        } while ((result == -1) && (r < rowCount));

        return (result);
    }

    /**
     * Returns the index of the column whose left and right edge contain
     * {@code x}, or -1 if the grid has no rows or no columns.
     */

    public int localXToColumnIndex(final GridPane gridPane, double x) {
         int rowCount = getRowCount(gridPane);
        int colCount = getColumnCount(gridPane);
        int result = -1;

         if ((rowCount < 1) || (colCount < 1)) {
            return (result);
        }

        Bounds cellArea = getCellArea(gridPane);
        x = Math.max(cellArea.getMinX(), Math.min(x, cellArea.getMaxX()));

        int c = 0;

        // If several cells contain x (due to imprecision or degenerate cell
        // widths), use the left-most one.

        do {
            // Only row 0 is tested. This assumes every row shares the same column edges.
            if (cellContainsX(gridPane, c, 0, x)) {
                result = c;
            }

            c += 1;
        } while ((result == -1) && (c < colCount));

        return (result);
    }

    /**
     * Determines whether the top and bottom edges of a cell at index column
     * "c", index row "r" contains Y coordinate "y" using the specified
     * coordinate system for "y".
     *
     * @param gridPane
     *            A non-null reference
     *
     * @param c
     *            A 0 based index into the number of columns
     *
     * @param r
     *            A 0 based index between 0 and the number of rows
     *
     * @param y
     *            Comes from the coordinate system also used for
     *            getCellBounds(gridPane, c, r).getMinY() and maxY.
     *
     * @return Whether the top and bottom edges of a cell at index column "c",
     *         index row "r" contains Y coordinate "y". .
     */

    public boolean cellContainsY(final GridPane gridPane, final int c,
            final int r, final double y) {

        // The row's span runs from its top edge to the next row's top edge, so a point in the gap
        // between rows counts as the upper row. Both ends of the test are inclusive.
        Bounds cellBounds = getCellBounds(gridPane, c, r);

        // cell contains y if cb.top <= y <= next row's top

        int lastRowIndex = getRowCount(gridPane) - 1;

        double minY = cellBounds.getMinY();
        double maxY;

        if (r == lastRowIndex) {

            // the last row extends one pixel past its bottom edge

            maxY = cellBounds.getMaxY() + 1.0;
        } else {
            // the gap between this row and the next one belongs to this row

            maxY = getCellBounds(gridPane, c, r + 1).getMinY();
        }

        return ((minY <= y) && (y <= maxY));
    }

    /**
     * Determines whether the left and right edges of a cell at index column
     * "c", index row "r" contains X coordinate "x" using the specified
     * coordinate system for "x".
     *
     * @param gridPane
     *            A non-null reference
     *
     * @param c
     *            A 0 based index into the number of columns
     *
     * @param r
     *            A 0 based index between 0 and the number of rows
     *
     * @param x
     *            Comes from the coordinate system also used for
     *            getCellBounds(gridPane, c, r).getMinX() and maxX.
     *
     * @return Whether the left and right edges of the cell at index column
     *         "c",index row "r" contains X coordinate "x". .
     */

    public boolean cellContainsX(final GridPane gridPane, final int c,
            final int r, final double x) {

        // The column's span runs from its left edge to the next column's left edge, so a point in
        // the gap between columns counts as the left column. The right end of the test is
        // exclusive.
        Bounds cellBounds = getCellBounds(gridPane, c, r);

        // cell contains x if cb.left <= x < next column's left

        int lastColumnIndex = getColumnCount(gridPane) - 1;

        double minX = cellBounds.getMinX();
        double maxX;

        if (c == lastColumnIndex) {

            // the last column extends one pixel past its right edge

            maxX = cellBounds.getMaxX() + 1.0;
        } else {
            // the gap between this column and the next one belongs to this
            // column

            maxX = getCellBounds(gridPane, c + 1, r).getMinX();
        }

        return ((minX <= x) && (x < maxX));
    }

    /**
     * Returns the bounds spanning all cells, or an empty box if the grid has
     * no rows or no columns.
     */
    public Bounds getCellArea(final GridPane gridPane) {
        int rowCount = getRowCount(gridPane);
        int colCount = getColumnCount(gridPane);

        Bounds result;

        // An empty grid gives a zero box at the origin, so callers that clamp against it get 0.
        if ((rowCount < 1) || (colCount < 1)) {
            result = new BoundingBox(0, 0, 0, 0);
        } else {
            Bounds minCellBounds = getCellBounds(gridPane, 0, 0);
            // The area runs from the top-left corner of cell (0,0) to the bottom-right corner of
            // the last cell.
            Bounds maxCellBounds = getCellBounds(gridPane, colCount - 1, rowCount - 1);

            result = new BoundingBox(minCellBounds.getMinX(), minCellBounds.getMinY(),
                    maxCellBounds.getMaxX() - minCellBounds.getMinX(),
                    maxCellBounds.getMaxY() - minCellBounds.getMinY());
        }

        return (result);
    }

    /**
     * Returns the constraints for the given row. Missing entries up to rowIndex are first filled
     * with default RowConstraints. This changes the grid's constraint list, even during a
     * read-only call such as percentRowCount.
     */
    public RowConstraints getRowConstraints(final GridPane gridPane, int rowIndex) {
        List<RowConstraints> rowConstraintsList = gridPane.getRowConstraints();

        while (rowIndex >= rowConstraintsList.size()) {
            rowConstraintsList.add(new RowConstraints());
        }

        return (rowConstraintsList.get(rowIndex));
    }

    /**
     * Returns the ColumnConstraints object for the column at index "colIndex".
     * If there is no such object, then a suitable object is instantiated with
     * default values.
     *
     * @param colIndex
     *            A 0 based column index.
     *
     * @return A ColumnConstraints object appropriate for the column at index
     *         "colIndex".
     */

    public ColumnConstraints getColumnConstraints(final GridPane gridPane, int colIndex) {
        List<ColumnConstraints> colConstraintsList = gridPane.getColumnConstraints();

        while (colIndex >= colConstraintsList.size()) {
            colConstraintsList.add(new ColumnConstraints());
        }

        return (colConstraintsList.get(colIndex));
    }

    /**
     * Copies each column constraint field by field, so later changes to the returned list leave
     * the grid untouched.
     */
    public List<ColumnConstraints> clonedColumnConstraints(final GridPane gridPane) {
        List<ColumnConstraints> result = new ArrayList<>();

        for (ColumnConstraints cc : gridPane.getColumnConstraints()) {
            ColumnConstraints clone = new ColumnConstraints();

            clone.setFillWidth(cc.isFillWidth());
            clone.setMaxWidth(cc.getMaxWidth());
            clone.setMinWidth(cc.getMinWidth());
            clone.setPercentWidth(cc.getPercentWidth());
            clone.setPrefWidth(cc.getPrefWidth());
            clone.setHalignment(cc.getHalignment());
            clone.setHgrow(cc.getHgrow());

            result.add(clone);
        }

        return (result);
    }

    /**
     * Copies each row constraint field by field, so later changes to the returned list leave the
     * grid untouched.
     */
    public List<RowConstraints> clonedRowConstraints(final GridPane gridPane) {
        List<RowConstraints> result = new ArrayList<>();

        for (RowConstraints rc : gridPane.getRowConstraints()) {
            RowConstraints clone = new RowConstraints();

            clone.setFillHeight(rc.isFillHeight());
            clone.setMaxHeight(rc.getMaxHeight());
            clone.setMinHeight(rc.getMinHeight());
            clone.setPercentHeight(rc.getPercentHeight());
            clone.setPrefHeight(rc.getPrefHeight());
            clone.setValignment(rc.getValignment());
            clone.setVgrow(rc.getVgrow());

            result.add(clone);
        }

        return (result);
    }

     /**
     * Resets the RowConstraints objects in gridPane for the heights identified
     * by currentHeights to the values specified by newHeights. CAVEAT EMPTOR:
     * "currentHeights" and "newHeights" must have as many elements as there
     * are rows.
     *
     * @param gridPane
     *            A non-null GridPane with at least one row.
     *
     * @param currentHeights
     *            The current GridPane preferred heights. Must be as many
     *            elements as row.
     * @param newHeights
     *            The new GridPane preferred heights. Must be as many elements
     *            as there are rows.
     */

    public void adjustRowConstraints(final GridPane gridPane,
            double[] currentHeights, double[] newHeights) {

        assert gridPane != null;
        assert getRowCount(gridPane) >= 1;
        assert currentHeights != null;
        assert newHeights != null;
        assert currentHeights.length == getRowCount(gridPane);
        assert newHeights.length == getRowCount(gridPane);

        // 1 Determine if this GridPane functions under percent constraints only
        // or not

        int rowCount = getRowCount(gridPane);
        // Percent heights are rescaled only when every row uses them. If even one row is fixed,
        // all rows are changed to fixed preferred heights instead.
        boolean hasPercentRowsOnly = percentRowCount(gridPane) == rowCount;

        // 2 Adjust accordingly

        if (hasPercentRowsOnly) {

            adjustPercentRowConstraints(gridPane, currentHeights, newHeights);
        } else {
            adjustFixedRowConstraints(gridPane, currentHeights, newHeights);
        }
    }

    /**
     * Returns the number of rows in gridPane that expect to have percent
     * heights.
     *
     * @param gridPane
     *            A non-null GridPane.
     */

    public int percentRowCount(final GridPane gridPane) {

        assert gridPane != null;

        int result = 0;
        RowConstraints rc;

        int rowCount = getRowCount(gridPane);

        for (int r = 0; r < rowCount; r++) {
            rc = getRowConstraints(gridPane, r);

            // -1.0 is the sentinel for a percent height that is not set. Any other value counts as
            // a percent row.
            if (rc.getPercentHeight() != -1.0) {
                result += 1;
            }
        }

        return (result);
    }

    /**
     * Converts the row heights identified by currentHeights into fixed heights
     * specified by newHeights. The conversion is made by assigning the values
     * in newHeights elementwise into PreferredHeight fields of the row
     * constraints objects and adjusting the row constraints objects minimum and
     * maximum values in accord with the row constraints constraints ( minimum
     * height <= preferred height <= maximum height ). The conversion affects
     * ALL rows.
     *
     * @param gridPane
     *            A non-null GridPane.
     * @param currentHeights
     *            An array of doubles representing the heights of a row.
     * @param newHeights
     *            An array of doubles representing the heights of a row.
     */

    private void adjustFixedRowConstraints(final GridPane gridPane,
            double[] currentHeights,
            double[] newHeights) {

        int count = getRowCount(gridPane);

        for (int r = 0; r < count; r++) {
            adjustFixedRowConstraints(gridPane, r, currentHeights[r], newHeights[r]);
        }
    }

    /**
     * Sets the preferred height of the row at rowIndex to newHeight and
     * adjusts its minimum and maximum values in accord with the row
     * constraints constraints ( minimum height <= preferred height <= maximum
     * height ).
     *
     * @param gridPane
     *            A non-null GridPane.
     * @param rowIndex
     *            A 0 based row index.
     * @param currentHeight
     *            current Height value for this row.
     * @param newHeight
     *            new Height value for this row.
     */

    private void adjustFixedRowConstraints(GridPane gridPane, int rowIndex, double currentHeight, double newHeight) {
        RowConstraints rc = getRowConstraints(gridPane, rowIndex);

        // Moves min or max just far enough to keep min <= pref <= max. For example, min 40 with a
        // new pref of 30 lowers min to 30.
        rc.setPrefHeight(newHeight);

        if (rc.getMinHeight() > rc.getPrefHeight()) {
            rc.setMinHeight(rc.getPrefHeight());
        }

        if (rc.getMaxHeight() < rc.getPrefHeight()) {
            rc.setMaxHeight(rc.getPrefHeight());
        }
    }

    private void adjustPercentRowConstraints(GridPane gridPane,
                                             double[] currentHeights, double[] newHeights) {
        // This total is a double, so fractional heights are kept as they are added. For example,
        // heights of 10.6 and 10.6 add up to 21.2.
        double newHeightTotal = 0;

        for (double h : newHeights) {
            newHeightTotal += h;
        }

        // the new percent height is ( 100 * newHeights[r] ) / ( sum of
        // newHeights[0...nrow-1] ).

        int count = getRowCount(gridPane);
        RowConstraints rc;
        double newHeight;

        for (int r = 0; r < count; r++) {
            rc = getRowConstraints(gridPane, r);
            newHeight = newHeights[r];

            // Each row's share is its height over the total, times 100. For example, heights of 30
            // and 10 give 75 and 25.
            rc.setPercentHeight(newHeight / newHeightTotal * 100.0);
        }
    }

     /**
     * Resets the ColumnConstraints objects in gridPane for the widths
     * identified by currentWidths to the values specified by newWidths.
     * CAVEAT EMPTOR: "currentWidths" and "newWidths" must have as many
     * elements as there are columns.
     *
     * @param gridPane
     *            A non-null GridPane with at least one row.
     *
     * @param currentWidths
     *            The current GridPane preferred widths. Must be as many
     *            elements as columns.
     * @param newWidths
     *            The new GridPane preferred widths. Must be as many elements as
     *            there are columns.
     */

    public void adjustColumnConstraints(final GridPane gridPane,
            double[] currentWidths, double[] newWidths) {

        assert gridPane != null;
        // The precondition checks the row count, not the column count, before any columns are
        // adjusted.
        assert getRowCount(gridPane) >= 1;
        assert currentWidths != null;
        assert newWidths != null;
        assert currentWidths.length == getColumnCount(gridPane);
        assert newWidths.length == getColumnCount(gridPane);

        // 1 Determine if this GridPane functions under percent constraints only
        // or not

        int colCount = getColumnCount(gridPane);
        // Percent widths are rescaled only when every column uses them. If even one column is
        // fixed, all columns are changed to fixed preferred widths instead.
        boolean hasPercentColsOnly = percentColumnCount(gridPane) == colCount;

        // 2 Adjust accordingly

        if (hasPercentColsOnly) {

            adjustPercentColumnConstraints(gridPane, currentWidths,
                    newWidths);
        } else {
            adjustFixedColumnConstraints(gridPane, currentWidths, newWidths);
        }
    }

    /**
     * Returns the number of columns in gridPane that expect to have percent
     * widths.
     *
     * @param gridPane
     *            A non-null GridPane.
     */

    public int percentColumnCount(final GridPane gridPane) {

        assert gridPane != null;

        int result = 0;
        ColumnConstraints cc;

        int colCount = getColumnCount(gridPane);

        for (int c = 0; c < colCount; c++) {
            cc = getColumnConstraints(gridPane, c);

            // -1.0 is the sentinel for a percent width that is not set. Any other value counts as
            // a percent column.
            if (cc.getPercentWidth() != -1.0) {
                result += 1;
            }
        }

        return (result);
    }

    /**
     * Converts the column widths identified by currentWidths into fixed widths
     * specified by newWidths. The conversion is made by assigning the values in
     * newWidths elementwise into PreferredWidth fields of the column
     * constraints objects and adjusting the column constraints objects minimum
     * and maximum values in accord with the column constraints constraints
     * ( minimum width <= preferred width <= maximum width ). The conversion
     * affects ALL columns.
     *
     * @param gridPane
     *            A non-null GridPane.
     * @param currentWidths
     *            An array of doubles representing the widths of a column.
     * @param newWidths
     *            An array of doubles representing the widths of a column.
     */

    private void adjustFixedColumnConstraints(final GridPane gridPane,
            double[] currentWidths,
            double[] newWidths) {

        int count = getColumnCount(gridPane);

        for (int c = 0; c < count; c++) {
            adjustFixedColumnConstraints(gridPane, c, currentWidths[c], newWidths[c]);
        }
    }

     /**
     * Sets the preferred width of the column at colIndex to newWidth and
     * adjusts its minimum and maximum values in accord with the column
     * constraints constraints ( minimum width <= preferred width <= maximum
     * width ).
     *
     * @param gridPane
     *            A non-null GridPane.
     * @param colIndex
     *            A 0 based column index.
     * @param currentWidth
     *            current Width value for this column.
     * @param newWidth
     *            new Width value for this column.
     */

    private void adjustFixedColumnConstraints(final GridPane gridPane, int colIndex, final double currentWidth,
            final double newWidth) {
        ColumnConstraints cc = getColumnConstraints(gridPane, colIndex);

        // Moves min or max just far enough to keep min <= pref <= max.
        cc.setPrefWidth(newWidth);

        if (cc.getMinWidth() > cc.getPrefWidth()) {
            cc.setMinWidth(cc.getPrefWidth());
        }

        if (cc.getMaxWidth() < cc.getPrefWidth()) {
            cc.setMaxWidth(cc.getPrefWidth());
        }
    }

    private void adjustPercentColumnConstraints(final GridPane gridPane, final double[] currentWidths,
            final double[] newWidths) {
        // This total is a double, so fractional widths are kept as they are added.
        double newWidthTotal = 0;

        for (double w : newWidths) {
            newWidthTotal += w;
        }

        // the new percent width is ( 100 * newWidths[c] ) / ( sum of
        // newWidths[0...ncol-1] ).
        int count = getColumnCount(gridPane);
        ColumnConstraints cc;
        double newWidth;

        for (int c = 0; c < count; c++) {
            cc = getColumnConstraints(gridPane, c);
            newWidth = newWidths[c];

            // Each column's share is its width over the total, times 100. For example, widths of
            // 50 and 150 give 25 and 75.
            cc.setPercentWidth(newWidth / newWidthTotal * 100.0);
        }
    }

}
