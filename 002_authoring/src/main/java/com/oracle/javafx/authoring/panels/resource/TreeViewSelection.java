/*
 * Remembers which tree item the mouse was pressed on and reports what a drag from that press
 * should carry. Two mouse filters set the pressed item on press and clear it on release, so
 * getSelectedList yields items only while a button is held. Hit testing works in scene Y: each
 * visible row owns a band around the center of its value or graphic node, reaching halfway to the
 * neighbouring rows' centers.
 */
package com.oracle.javafx.authoring.panels.resource;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;

public class TreeViewSelection<T> {

    private final TreeView<T> treeView;
    private final double elementHight;
    /**
     * Item under the last non-secondary press; null when no button is held or the press hit no
     * row.
     */
    private TreeItem<T> pressed = null;


    public TreeViewSelection(TreeView<T> treeView, double elementHight) {
        this.treeView = treeView;
        this.elementHight = elementHight;

        // Filters run in the capturing phase, so the item is recorded before the tree's own
        // handlers react to the press.
        this.treeView.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                // Presses with the secondary button down leave the remembered item unchanged.
                if (!me.isSecondaryButtonDown()) {
                    pressed = getTreeItem(me);
                }
            }
        });

        this.treeView.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                pressed = null;
            }
        });
    }

    public List<TreeItem<?>> getSelectedList() {
        List<TreeItem<?>> list = new ArrayList<TreeItem<?>>();

        if (pressed != null) {
            // Pressing an unselected item carries just that item; pressing inside the selection
            // carries the whole selection.
            if (!treeView.getSelectionModel().getSelectedItems().contains(pressed)) {
                list.add(pressed);
            } else {
                for (TreeItem<?> item : treeView.getSelectionModel().getSelectedItems()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Returns the first visible item whose band contains the event's scene Y, or null when the
     * pointer is outside every band.
     */
    public TreeItem<T> getTreeItem(MouseEvent me) {
        TreeItem<T> elem = null;
        for (TreeItem<T> e : getShowedElementList()) {
            int low = treeView.getRow(e);
            double aboveY = getCenterY(treeView.getTreeItem(low - 1));
            double currentY = getCenterY(e);
            double bellowY = getCenterY(treeView.getTreeItem(low + 1));

            double minY = 0;
            double maxY = 0;
            // getCenterY gives -1 for a missing neighbour, and half the element height is used
            // instead. Example: center 100, above 80, below 124 gives the band 90 to 112; with no
            // row above and a height of 20 the lower bound is still 90.
            if (aboveY < 0) {
                minY = currentY - elementHight / 2;
            } else {
                minY = currentY - (currentY - aboveY) / 2;
            }
            if (bellowY < 0) {
                maxY = currentY + elementHight / 2;
            } else {
                maxY = currentY + (bellowY - currentY) / 2;
            }


            if (me.getSceneY() >= minY && me.getSceneY() <= maxY) {
                elem = e;
                break;
            }
        }

        return elem;
    }

    /**
     * Scene Y of the node's vertical middle, or -1 when the item has no node to measure.
     */
    public static double getCenterY(TreeItem<?> element) {
        double y = -1;
        Node node = getNode(element);
        if (node != null) {
            y = node.localToScene(0.0, node.getLayoutBounds().getHeight() / 2).getY();
        }

        return y;
    }

    public static Node getNode(TreeItem<?> element) {
        Node ret = null;
        if (element != null) {
            Object obj = element.getValue();
            if (obj instanceof Node) {
                ret = (Node) obj;
            } else {
                obj = element.getGraphic();
                if (obj instanceof Node) {
                    ret = (Node) obj;
                } else {
                    obj = null;
                }
            }
        }

        return ret;
    }

    /**
     * Visible items in display order: a depth-first walk that enters only expanded items and
     * includes the root only when it is shown.
     */
    private List<TreeItem<T>> getShowedElementList() {
        List<TreeItem<T>> list = new ArrayList<TreeItem<T>>();

        if (treeView.isShowRoot()) {
            addChildren(list, treeView.getRoot());
        } else {
            for (TreeItem<T> child : treeView.getRoot().getChildren()) {
                addChildren(list, child);
            }
        }

        return list;
    }

    private void addChildren(List<TreeItem<T>> list, TreeItem<T> elem) {
        list.add(elem);
        if (elem.isExpanded()) {
            for (TreeItem<T> child : elem.getChildren()) {
                addChildren(list, child);
            }
        }
    }
}
