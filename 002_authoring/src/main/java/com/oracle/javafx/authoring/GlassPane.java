/*
 * Provides a transparent overlay rectangle for a scene, plus a static hit test that collects every
 * node under a scene point. pick converts the point into the root's coordinates and hands it to
 * pickAllNodes, which walks the tree recursively. At each node the walk stops for glass panes, for
 * nodes that do not contain the point and for invisible nodes. Otherwise it visits the children in
 * reverse order, mapping the point into each child's coordinates, and then adds the node itself
 * after its descendants. Each pane also holds one arbitrary client-data object.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/*
 * We add a Glass pane to a scene which we use as an overlay. 
 * We send a transparent rectangle on top of the scene to intercept
 * all mouse events. This Glass pane has a client data which can be
 * used to store scene specific information.
 */
public class GlassPane extends Rectangle {

    /**
     * Returns hit nodes with descendants ahead of their ancestors; any exception during the walk
     * is logged and yields an empty list instead of propagating.
     */
    public static Collection<Node> pick(Scene s, double x, double y) {
        peek  = true;
        try {
            final Collection<Node> nodes = new ArrayList<Node>();
            final Node n = s.getRoot();
            final Point2D local = n.sceneToLocal(x, y);
            pickAllNodes(s, nodes, n, local.getX(), local.getY());
            return nodes;
        } catch (Exception ex) {
            Utils.println("Failed to pick node. Might be due to RT-9568", ex);
            return Collections.emptyList();
        } finally {
            // Runs on success and on failure, so the static flag is lowered again after every
            // pick.
            peek = false;
        }
    }
        
    /**
     * Copies the child list before reversing it, leaving the parent's own list untouched; the
     * reversed order visits the last child first. Non-Parent nodes give an empty list.
     */
    private static List<Node> pickChildren(Node n) {
        if (n instanceof Parent) {
            final List<Node> res = new ArrayList<Node>(((Parent) n).getChildrenUnmodifiable());
            Collections.reverse(res);
            return res;
        } else {
            return Collections.emptyList();
        }
    }
    
    private static void addWithParents(Collection<Node> picked, Node start) {
        // Adds only a non-null, visible node that is not mouse-transparent, and only once.
        if (start == null || start.isMouseTransparent() || !start.isVisible()) {
            return;
        }
        if (!picked.contains(start)) {
            picked.add(start);
        }
    }
    
    private static void pickAllNodes(Scene scene, Collection<Node> picked,
                                     Node start, double localX, double localY) {
        // Skips the overlay and its whole subtree, so a pick never reports a glass pane.
        if (start instanceof GlassPane) { // GlassPane should not be considered
            return;
        }
        // A point outside this node also prunes all of its descendants, because the recursion
        // below is never reached.
        if (!start.contains(localX, localY)) {
            return;
        }
        if (!start.isVisible()) {
            return;
        }

        for (Node n : pickChildren(start)) {
            final Point2D local = n.parentToLocal(localX, localY);
            pickAllNodes(scene, picked, n, local.getX(), local.getY());
        }

        // Added after its children, so a root holding a Button under the point yields [Button,
        // root].
        addWithParents(picked, start);
    }

    /**
     * Fill and stroke are transparent and the stroke width is zero, so the overlay draws nothing
     * visible; true is passed to Utils.setBlocksMouse.
     */
    public GlassPane() {
        Utils.setBlocksMouse(this, true);
        this.setSmooth(true);
        this.setFill(Color.TRANSPARENT);
        this.setStroke(Color.TRANSPARENT);
        this.setStrokeWidth(0);
    }
    
    private static boolean peek = false;

    public Object getClientData() {
        return clientData;
    }

    public void setClientData(Object clientData) {
        this.clientData = clientData;
    }


    /**
     * Opaque per-pane object, stored and returned unchanged; null until set.
     */
    private Object clientData;
}
