/*
 * Maps key bindings on a TreeView to navigation, expansion and delete actions. callAction routes
 * each bound name to a private method, and most of those apply to the current view, which is the
 * focused selected view or else the first selected one. Names handled here are marked handled,
 * while any other name goes to the superclass.
 */
package com.oracle.javafx.authoring.controls;

import com.sun.javafx.scene.control.behavior.KeyBinding;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

public class TreeViewBehavior extends EventConsumingBehavior<TreeView> {

    /**
     * A single static list shared by every instance and returned as-is by createKeyBindings. It
     * holds the inherited traversal bindings, Delete and Backspace both mapped to "delete", and
     * Shift with Up or Down (including keypad keys) mapped to the expand actions.
     */
    protected static final List<KeyBinding> TREE_BINDINGS = new ArrayList<KeyBinding>();

    static {
        TREE_BINDINGS
                .addAll(TRAVERSAL_BINDINGS);
        TREE_BINDINGS.add(new KeyBinding(KeyCode.DELETE, "delete"));
        TREE_BINDINGS.add(new KeyBinding(KeyCode.BACK_SPACE, "delete"));
        TREE_BINDINGS.add(new KeyBinding(KeyCode.UP, "expand-up").shift());
        TREE_BINDINGS.add(new KeyBinding(KeyCode.KP_UP, "expand-up").shift());
        TREE_BINDINGS.add(new KeyBinding(KeyCode.DOWN, "expand-down").shift());
        TREE_BINDINGS.add(new KeyBinding(KeyCode.KP_DOWN, "expand-down").shift());
    }

    public TreeViewBehavior(TreeView tv) {
        super(tv);
    }

    protected List<KeyBinding> createKeyBindings() {
        return TREE_BINDINGS;
    }

    /**
     * Left and right traversal are reused as collapse and expand. The early return keeps names
     * passed to super from being marked handled here.
     */
    @Override
    protected void callAction(String name) {
        if (name.equals("TraverseUp")) {
            up();
        } else if (name.equals("TraverseDown")) {
            down();
        } else if (name.equals("TraverseLeft")) {
            collapse();
        } else if (name.equals("TraverseRight")) {
            expand();
        } else if (name.equals("expand-up")) {
            expandUp();
        } else if (name.equals("expand-down")) {
            expandDown();
        } else if (name.equals("delete")) {
            delete();
        } else {
            super.callAction(name);
            return;
        }
        markHandled();
    }

    public void mousePress(MouseEvent e) {
    }

    public void mouseEnter() {
    }

    public void mouseExit() {
    }

    public void mouseRelease(MouseEvent e) {
    }

    /**
     * Answers null when nothing is selected; its callers then do nothing.
     */
    private NodeView getCurrentView(TreeView tree) {
        // Reads the control's package-visible selection list directly, because there is no getter
        // for the views.
        ObservableList<NodeView> selected = tree.selectedNodeViews;
        for (NodeView view : selected) {
            if (view.isFocused()) {
                return view;
            }
        }
        return selected.isEmpty() ? null : selected.get(0);
    }

    private void down() {
        TreeView tree = getControl();
        NodeView nodeView = getCurrentView(tree);
        if (nodeView != null) {
            nodeView.down();
        }
    }

    private void up() {
        TreeView tree = getControl();
        NodeView nodeView = getCurrentView(tree);
        if (nodeView != null) {
            nodeView.up();
        }
    }

    private void expandDown() {
        TreeView tree = getControl();
        NodeView nodeView = getCurrentView(tree);
        if (nodeView != null) {
            nodeView.expandDown();
        }
    }

    private void expandUp() {
        TreeView tree = getControl();
        NodeView nodeView = getCurrentView(tree);
        if (nodeView != null) {
            nodeView.expandUp();
        }
    }

    /**
     * Acts on every selected view, not only the current one.
     */
    private void delete() {
        TreeView tree = getControl();
        for (NodeView view : tree.selectedNodeViews) {
            view.delete();
        }
    }

    private void collapse() {
        TreeView tree = getControl();
        NodeView nodeView = getCurrentView(tree);
        if (nodeView != null) {
            nodeView.collapse(true);
        }
    }

    private void expand() {
        TreeView tree = getControl();
        NodeView nodeView = getCurrentView(tree);
        // canExpand is checked first, so pressing right on a node that cannot expand does nothing,
        // although the key is still marked handled.
        if (nodeView != null && nodeView.canExpand()) {
            nodeView.expand(true);
        }
    }

}
