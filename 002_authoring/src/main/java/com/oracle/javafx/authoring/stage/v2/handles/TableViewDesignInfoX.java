/*
 * Finds the header node a table column is drawn with, by searching the table's subtree for nodes
 * styled column-header and matching each one's column.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import javafx.scene.control.skin.TableColumnHeader;

import java.util.Iterator;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableViewDesignInfoX {

    /**
     * @return the TableColumnHeader node associated to tableColumn or null if there's no 
     * associated node.
     */
    public Node getColumnNode(TableColumn tableColumn) {
        assert tableColumn != null;
        assert tableColumn.getTableView() != null;
        TableView tableView = tableColumn.getTableView();
        Set<Node> set = tableView.lookupAll(".column-header");
        Node result = null;
        Iterator<Node> it = set.iterator();
        // Stops at the first header whose column is the same object, compared by identity; returns
        // null when no header matches.
        while (result == null && it.hasNext()) {
            Node n = it.next();
            // Every match is expected to be a TableColumnHeader, since the next line casts to it.
            assert n instanceof TableColumnHeader;
            TableColumn tc = (TableColumn) ((TableColumnHeader) n).getTableColumn();
            if (tc == tableColumn) {
                result = n;
            }            
        }
        return result;
    }    
}
