package com.oracle.javafx.authoring.droptargetinfo;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * DropTargetInfo implementation for GridPane.
 *
 */
public class GridPaneDropTargetInfo extends IndexedDropTargetInfo {

    /**
     * Which part of the grid the pointer is over: a cell itself, or the gap after a row or column.
     */
    public static enum Area {

        CELL,
        HGAP,
        VGAP,
        XGAP
    }

    /** drop target row index.*/
    private final int targetRowIndex;

    /** drop target column index.*/
    private final int targetColumnIndex;

    /** target area of the drop. i.e. cell, hgap, vgap, xgap.*/
    private final Area area;

    /**
     * Creates a new DropTargetInfo instance for GridPane.
     * @param targetPath  path to the target GridPane 
     * @param targetRowIndex row index in the GridPane
     * @param targetColIndex column index in the GridPane
     * @param area the target area of the drop
     */
    public GridPaneDropTargetInfo(ComponentPath targetPath, int targetRowIndex, int targetColIndex, Area area) {
        // GridPane placement is by row and column, so the linear index is fixed at -1 and the
        // inherited index check in containsComponents reduces to membership only.
        super(targetPath, -1);
        this.targetRowIndex = targetRowIndex;
        this.targetColumnIndex = targetColIndex;
        this.area = area;
        // The path must end at a GridPane, since getTargetGridPane casts to it without a further
        // check.
        assert targetPath.getTargetReference().getChildComponent() instanceof GridPane;
        assert this.targetRowIndex >= 0;
        assert this.targetColumnIndex >= 0;

    }

    /**
     * Returns the drop target column index.
     * @return the drop target column index.
     */
    public int getTargetColumnIndex() {
        return targetColumnIndex;
    }

    /**
     * Returns the drop target row index.
     * @return the drop target row index.
     */
    public int getTargetRowIndex() {
        return targetRowIndex;
    }

    /**
     * Returns the target area of the drop.
     * @return the target area of the drop.
     */
    public Area getArea() {
        return area;
    }

    /**
     * Convenience method to cast the target to GridPane.
     * @return returns the drop target as GridPane.
     */
    public GridPane getTargetGridPane() {
        return (GridPane) getTargetPath().getTargetReference().getChildComponent();
    }

    @Override
    public boolean containsComponents(List<Object> candidateChildren) {
        // Membership in the pane comes first; only then are each child's row and column compared
        // with this target cell.
        boolean result = super.containsComponents(candidateChildren);
        if (result) {
            int okCount = 0;
            for (Object candidateChild : candidateChildren) {
                assert candidateChild instanceof Node;
                if (checkChildIndexes((Node) candidateChild)) {
                    okCount++;
                }
            }
            // All candidates must sit in the target cell; one mismatch makes the whole list fail.
            result = okCount == candidateChildren.size();
        }
        return result;
    }

    @Override
    public List<ComponentPath> dropComponents(List<Object> candidateChildren, Transaction t) {
        ComponentDefinition cd = ComponentDictionary.lookupContainerDefinition(GridPane.class);
        GridPaneComponentDefinition gpcd = (GridPaneComponentDefinition) cd;
        GridPaneComponentDefinition.Grid grid = gpcd.getGridFor(getTargetGridPane());

        int cellRowIndex;
        int cellColIndex;
        switch (area) {
            case CELL:
                cellRowIndex = targetRowIndex;
                cellColIndex = targetColumnIndex;
                break;
            case VGAP:
                // A vertical gap drop inserts a new row just after the target row, e.g. gap below
                // row 2 creates row 3 and drops there.
                cellRowIndex = targetRowIndex + 1;
                cellColIndex = targetColumnIndex;
                grid.addRow(t, cellRowIndex, targetRowIndex);
                break;
            case HGAP:
            case XGAP:
                cellRowIndex = targetRowIndex;
                cellColIndex = targetColumnIndex + 1;
                // Horizontal and cross gaps both insert a new column after the target column; the
                // row stays the same.
                grid.addColumn(t, cellColIndex, targetColumnIndex);
                break;
            default:
                cellRowIndex = targetRowIndex;
                cellColIndex = targetColumnIndex;
                break;
        }
        for (Object candidateChild : candidateChildren) {
            assert candidateChild instanceof Node;
            Element candidateChildE = Element.forNode((Node) candidateChild);
            // All components go into the same cell; the final -1 is passed as is.
            grid.addNode(t, candidateChildE, cellRowIndex, cellColIndex, -1);
        }
        // Layout is forced so the new rows, columns and nodes take effect before the caller uses
        // the result.
        Utils.forceLayout(getTargetGridPane());

        List<ComponentPath> result = new ArrayList<>();
        for (Object candidateChild : candidateChildren) {
            result.add(getTargetPath().append(candidateChild));
        }
        return result;
    }

    @Override
    public boolean isChildPositioningSupported() {
        // Dropping on a specific position does not work for GridPane.
        return false;
    }

    @Override
    public String toString() {
        return "GridPane: " + getTargetPath()
                + "   targetRowIndex: " + targetRowIndex
                + "    targetColumnIndex=" + targetColumnIndex;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else if (o instanceof GridPaneDropTargetInfo) {
            GridPaneDropTargetInfo other = (GridPaneDropTargetInfo) o;
            result = super.equals(other);
            result = result && getTargetColumnIndex() == other.getTargetColumnIndex();
            result = result && getTargetRowIndex() == other.getTargetRowIndex();
            result = result && getArea() == other.getArea();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Must combine the same fields compared in equals: path, index, row, column and area.
        int hash = super.hashCode();
        hash = 29 * hash + this.targetRowIndex;
        hash = 29 * hash + this.targetColumnIndex;
        hash = 29 * hash + ((this.area != null) ? this.area.hashCode() : 0);
        return hash;
    }

    /** Helper method to replace null index with 0.*/
    private int nonNull(Integer index) {
        // GridPane leaves the index constraint unset for nodes never given one, which puts them in
        // row or column 0.
        if (index == null) {
            return 0;
        }
        return index;
    }

    /**
     * Convenience method to check indexes of a child component.
     * @param candidateChild child to check
     * @return true if it has the expected indexes.
     */
    private boolean checkChildIndexes(Node candidateChild) {
        assert candidateChild != null;
        return targetRowIndex == nonNull(GridPane.getRowIndex(candidateChild))
                && targetColumnIndex == nonNull(GridPane.getColumnIndex(candidateChild));
    }
}
