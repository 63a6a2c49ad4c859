/*
 * Draws selection handles around one column of a TableView, tracking the table and framing the
 * column's header node.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableColumnSelectionHandles extends GenericSelectionHandles<TableView> {

    private final TableColumn targetColumn;
    
    /**
     * The column must already belong to a TableView, which becomes the tracked target.
     */
    public TableColumnSelectionHandles(TableColumn targetColumn) {
        super(targetColumn.getTableView());
        this.targetColumn = targetColumn;
    }
    
    @Override
    protected void createChildren() {
        TableViewDesignInfoX di = new TableViewDesignInfoX();
        TableView tableView = getTarget();
        Node columnNode = di.getColumnNode(targetColumn);
        // A missing header only logs two messages and draws no handles this time.
        if (columnNode == null) {
            Utils.println("Cannot locate node for table column " + targetColumn);
            Utils.println("Bug in TableView ?");
        } else {
            // The header may be nested several levels below the table, so its bounds pass through
            // scene coordinates into the table's space.
            Bounds tb = tableView.sceneToLocal(
                columnNode.localToScene(
                    columnNode.getLayoutBounds()));
            addGenericHandles(tb, false);
        }
    }
}
