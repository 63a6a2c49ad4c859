/*
 * Move handles for a table column that target its table view, so the inherited code frames the
 * table and its listed children.
 */
package com.oracle.javafx.authoring.stage.v2.handles.move;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableColumnMoveHandles extends GenericMoveHandles<TableView> {

    final TableColumn targetColumn;

    public TableColumnMoveHandles(TableColumn targetColumn) {
        super(targetColumn.getTableView());
        this.targetColumn = targetColumn;
    }
}
