package com.oracle.javafx.authoring.stage.v2.handles;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Finds the skin nodes of a tab pane by CSS lookup. Bounds are in the tab pane's local
 * coordinates.
 */
public class TabPaneDesignInfoX {

    /**
     * @return the node drawing the header of tab, or null if the skin has not built it.
     */
    public Node getTabNode(TabPane tabPane, Tab tab) {
        // The tab has to belong to this pane.
        assert tab.getTabPane() == tabPane;
        // The header skin keeps its tab in its properties under Tab.class.
        for (Node n : tabPane.lookupAll(".tab")) {  //NOI18N
            if (n.getProperties().get(Tab.class) == tab) {
                return n;
            }
        }
        return null;
    }

    public Bounds computeTabBounds(TabPane tabPane, Tab tab) {
        final Node tabNode = getTabNode(tabPane, tab);
        // Null while the skin has not built the header.
        return tabNode == null ? null : toTabPane(tabPane, tabNode);
    }

    public Bounds computeContentAreaBounds(TabPane tabPane) {
        // lookup returns the first match in the tree, or null before the skin exists.
        final Node contentArea = tabPane.lookup(".tab-content-area");  //NOI18N
        return contentArea == null ? null : toTabPane(tabPane, contentArea);
    }

    /**
     * @return the tab whose header is under the scene point, or null.
     */
    public Tab lookupTab(TabPane tabPane, double sceneX, double sceneY) {
        final Node header = lookupTabNode(tabPane, sceneX, sceneY);
        return header == null ? null : (Tab) header.getProperties().get(Tab.class);
    }

    /**
     * @return the label of the tab header under the scene point, or null.
     */
    public Node lookupTabHeaderText(TabPane tabPane, double sceneX, double sceneY) {
        final Node header = lookupTabNode(tabPane, sceneX, sceneY);
        return header == null ? null : header.lookup(".tab-label");  //NOI18N
    }

    private Node lookupTabNode(TabPane tabPane, double sceneX, double sceneY) {
        // Tabs are tried in order, and the first header whose layout bounds hold the point wins.
        for (Tab tab : tabPane.getTabs()) {
            final Node n = getTabNode(tabPane, tab);
            if (n != null) {
                // sceneToLocal gives null when the transform cannot be inverted.
                final Point2D p = n.sceneToLocal(sceneX, sceneY);
                if (p != null && n.getLayoutBounds().contains(p)) {
                    return n;
                }
            }
        }
        return null;
    }

    private static Bounds toTabPane(TabPane tabPane, Node node) {
        Bounds b = node.getLayoutBounds();
        // Each step maps into the parent's space. The loop stops before the tab pane's own
        // transform, so the result is in the tab pane's local coordinates.
        for (Node n = node; n != tabPane && n != null; n = n.getParent()) {
            b = n.localToParent(b);
        }
        return b;
    }
}
