/*
 * Maps keyboard and mouse input on a Bun to actions. Key bindings turn keys into action names, and
 * callAction routes each name to a private handler. "delete", "copy" and "cut" run the Action with
 * that id from the control's own action list, or from the list its action maker builds. Traversal
 * tries HierarchyTraversalEngine first and falls back to the superclass. Mouse presses on the
 * arrow toggle expansion through the BunSkin, and presses on the cog open a popup menu of the same
 * actions.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Actions;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.scene.control.behavior.KeyBinding;
import com.sun.javafx.scene.traversal.Direction;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

/**
 * Behavior implementation for the Bun control.
 */
public class BunBehavior extends EventConsumingBehavior<Bun> {

    /**
     * Static and shared by every instance: the first constructed behavior fills it, and later
     * constructors leave it unchanged.
     */
    protected final static List<KeyBinding> keyBindings = new ArrayList<KeyBinding>();

    public BunBehavior(Bun b) {
        super(b);
        // the key bindings are shared, so they are filled only once
        if (!keyBindings.isEmpty()) {
            return;
        }
        // Traversal bindings go first, then "delete" on both DELETE and BACK_SPACE, "copy" on
        // shortcut+C and "cut" on shortcut+X.
        keyBindings.addAll(TRAVERSAL_BINDINGS);
        keyBindings.add(new KeyBinding(KeyCode.DELETE, "delete"));
        keyBindings.add(new KeyBinding(KeyCode.BACK_SPACE, "delete"));
        KeyBinding keybindingC = new KeyBinding(KeyCode.C, "copy");
        if (Utils.IS_MAC) {
            keybindingC = keybindingC.shortcut();
        } else {
            keybindingC = keybindingC.shortcut();
        }
        keyBindings.add(keybindingC);
        KeyBinding keybindingX = new KeyBinding(KeyCode.X, "cut");
        if (Utils.IS_MAC) {
            keybindingX = keybindingX.shortcut();
        } else {
            keybindingX = keybindingX.shortcut();
        }
        keyBindings.add(keybindingX);
    }

    /**
     * Returns the shared static list itself, so every Bun behavior works from the same bindings.
     */
    protected List<KeyBinding> createKeyBindings() {
        return keyBindings;
    }

    @Override
    public void traverseNext() {
        // The superclass traversal runs only when HierarchyTraversalEngine.traverse returns false.
        if (!HierarchyTraversalEngine.traverse(getControl(), Direction.NEXT)) {
            super.traverseNext();
        }
    }

    @Override
    public void traversePrevious() {
        if (!HierarchyTraversalEngine.traverse(getControl(), Direction.PREVIOUS)) {
            super.traversePrevious();
        }
    }

    @Override
    protected void callAction(String name) {
        // Left and right arrows collapse and expand. Up calls the empty up(), so it does nothing.
        // Any unmatched name goes to the superclass.
        if (name.equals("TraverseUp")) {
            up();
        } else if (name.equals("TraverseDown")) {
            down();
        } else if (name.equals("TraverseLeft")) {
            collapse();
        } else if (name.equals("TraverseRight")) {
            expand();
        } else if (name.equals("delete")) {
            delete();
        } else if (name.equals("copy")) {
            copy();
        } else if (name.equals("cut")) {
            cut();
        } else {
            super.callAction(name);
        }
    }

    public void mousePress(MouseEvent e) {
        BunSkin bunSkin = (BunSkin) getControl().getSkin();
        Bun bun = getControl();

        // Focus is requested only for a Bun whose object is null and which is not already focused.
        if (bun.getObject() == null && !bun.isFocused()) {
            bun.requestFocus();
        }

        if (bunSkin.isArrowClick(e)) {
            if (!bun.isExpanded()) {
                expand();
            } else {
                collapse();
            }
        } else if (bunSkin.isCogClick(e)) {
            // Uses the control's own list if set, otherwise the action maker's result, otherwise
            // an empty list, so the popup is never given null.
            ObservableList<Action> actions = FXCollections.<Action>observableArrayList();
            if (bun.getActions() != null) {
                actions = bun.getActions();
            } else if (bun.getActionMaker() != null) {
                actions = (ObservableList<Action>) bun.getActionMaker().invoke(bun);
            }
            // The menu opens at the press point, moved 20 pixels down.
            Actions.showPopupMenu(actions, bun.getScene(), e.getScreenX(), e.getScreenY() + 20.0);
        }
    }

    private void collapse() {
        BunSkin bunSkin = (BunSkin) getControl().getSkin();
        bunSkin.collapse(true);
    }

    private void expand() {
        BunSkin bunSkin = (BunSkin) getControl().getSkin();
        bunSkin.expand(true);
    }

    private void down() {
        Bun bun = getControl();
        // Focus moves into the content only when the Bun is expanded. For a Group, its first child
        // gets focus, and an empty Group leaves focus where it is.
        if (bun.isExpanded()) {
            BunSkin bunSkin = (BunSkin) getControl().getSkin();
            Node contentDisplay = bunSkin.contentDisplay();
            if (contentDisplay != null) {
                if (contentDisplay instanceof Group) {
                    Group group = (Group) contentDisplay;
                    if (group.getChildren().size() > 0) {
                        group.getChildren().get(0).requestFocus();
                    }
                } else {
                    contentDisplay.requestFocus();
                }
            }
        }
    }

    private void up() {
    }

    private void dispatchAction(String id) {
        Bun bun = getControl();
        // Uses the same source order as the cog menu, but yields null when neither source exists,
        // so the key press then does nothing.
        ObservableList<Action> actions = bun.getActions() != null
                ? bun.getActions()
                : bun.getActionMaker() != null
                        ? (ObservableList<Action>) bun.getActionMaker().invoke(bun)
                        : null;
        if (actions != null) {
            // Every action whose id matches runs, not just the first, and its handler is passed a
            // null event. The finally block calls markHandled even if the handler throws.
            for (Action a : actions) {
                if (a.getId().equals(id)) {
                    try {
                        a.getOnAction().handle(null);
                    } finally {
                        markHandled();
                    }
                }
            }
        }
    }

    private void delete() {
        dispatchAction("delete");
    }

    private void copy() {
        dispatchAction("copy");
    }

    private void cut() {
        dispatchAction("cut");
    }
}
