/*
 * Moves keyboard focus forward or backward through a tree of Pane, TitledPane and ScrollPane
 * containers, treating any other node as a leaf. traverse searches the siblings after or before a
 * start node in its parent's unmodifiable child list, then climbs one container level at a time
 * until some node takes focus. findForward visits a node before its children, while findBackward
 * visits children last-to-first before the node, so backward order mirrors forward order.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.KeepUnused;
import com.sun.javafx.scene.traversal.Direction;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;

public class HierarchyTraversalEngine {
    private HierarchyTraversalEngine() {
        assert false;
    }

    /**
     * Returns false for directions other than NEXT and PREVIOUS, and when the climb meets a parent
     * that is none of the three container types, including a null parent.
     */
    public static boolean traverse(Node node, Direction dir) {
        if (dir.equals(Direction.PREVIOUS) || dir.equals(Direction.NEXT)) {
            // For NEXT from a Pane its own descendants come first, so focus enters the pane before
            // reaching its siblings.
            if (dir.equals(Direction.NEXT) && node instanceof Pane && findForward(((Pane)node).getChildren(), 0)) {
                return true;
            }
            Node child = node;
            Parent parent = child.getParent();
            while (parent instanceof Pane || parent instanceof TitledPane || parent instanceof ScrollPane) {
                ObservableList<Node> content = getChildrenUnmodifiable(parent);
                if (content == null) {
                    return false; // should never happen
                }
                // If child is not in the list, i is -1: NEXT then scans from index 0 and PREVIOUS
                // finds no sibling.
                int i = content.indexOf(child);
                if (dir.equals(Direction.PREVIOUS)) {
                    if (findBackward(content, i-1)) {
                        return true;
                    } else if (parent.isFocusTraversable()) {
                        parent.requestFocus();
                        return true;
                    }
                } else {
                    if (findForward(content, i+1)) {
                        return true;
                    }
                }
                child = parent;
                parent = child.getParent();
            }
        }
        return false;
    }


    public static boolean traverseTitledPane(TitledPane titledPane, Direction dir) {
        Node node = titledPane;
        // A collapsed pane is stepped over whole; an expanded one is entered through its content
        // on NEXT, while PREVIOUS starts from the titled pane.
        if (titledPane.isExpanded() == false) {
            return traverse(node, dir);
        } else if (dir.equals(Direction.NEXT)) {
            node = titledPane.getContent();
        }

        if (node instanceof ScrollPane) {
            return traverseScrollPane((ScrollPane)node, dir);
        }
        return traverse(node, dir);
    }
    
    @KeepUnused
    public static boolean traverseScrollPane(ScrollPane scrollPane, Direction dir) {
        Node node = scrollPane;
        if (dir.equals(Direction.NEXT)) {
            node = scrollPane.getContent();
        }
        return traverse(node, dir);
    }

    /**
     * Nodes that are disabled or not traversable are not focused but are still searched when they
     * are containers.
     */
    private static boolean findForward(ObservableList<Node> content, int i) {
        int n = content.size();
        if (i < n) {
            for (int j = i; j < n; j++) {
                Node node = content.get(j);
                if (node.isFocusTraversable() && node.isDisabled() == false) {
                    node.requestFocus();
                    return true;
                } else {
                    ObservableList<Node> children = getChildrenUnmodifiable(node);
                    if (children != null && findForward(children, 0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Example: for [A, B] where B holds [C, D], searching from the end tries D, C, B, then A.
     */
    private static boolean findBackward(ObservableList<Node> content, int i) {
        if (i >= 0) {
            for (int j = i; j >= 0; j--) {
                Node node = content.get(j);
                ObservableList<Node> children = getChildrenUnmodifiable(node);
                if (children != null) {
                    if (findBackward(children, children.size()-1)) {
                        return true;
                    }
                }
                if (node.isFocusTraversable() && node.isDisabled() == false) {
                    node.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    // Only panes, titled panes and scroll panes are searched for children
    private static ObservableList<Node> getChildrenUnmodifiable(Node node) {
        ObservableList<Node> children = null;
        if (node instanceof Pane || node instanceof TitledPane || node instanceof ScrollPane) {
            children = ((Parent)node).getChildrenUnmodifiable();
        }
        return children;
    }
}
