/*
 * Tracks keyboard focus for one frame and routes some key presses to the application menu. The
 * constructor installs a KEY_PRESSED event filter on the scene root and copies each non-null scene
 * focus owner into focusLeaderProperty. Because null owners are skipped, the leader keeps the last
 * focused node when focus moves to nothing. addFocusRenderer combines that leader with the stage's
 * focus to toggle a focus-renderer style class on a container. Whenever the stage gains focus, the
 * frame's project is asked to check for updates.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.scene.control.behavior.KeyBinding;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class FocusContext {

    private final Frame frame;

    /**
     * Action names compared with the text-control key bindings to pick out undo and redo.
     */
    private final String UNDO_ACTION = "Undo";
    private final String REDO_ACTION = "Redo";

    /*
     * The global property storing the focus leader
     */
    private ObjectProperty<Node> focusLeaderProperty =
            new SimpleObjectProperty<>();

    public ObjectProperty<Node> getFocusLeaderProperty() {
        return focusLeaderProperty;
    }

    public Node getFocusLeader() {
        return focusLeaderProperty.getValue();
    }

    public void setFocusLeader(Node node) {
        focusLeaderProperty.setValue(node);
    }

    /**
     * The same property, exposed read-only; addFocusRenderer listens through it.
     */
    public ObservableObjectValue<Node> focusLeaderProperty() {
        return focusLeaderProperty;
    }

    /*
     * This method register a listener to the focus leader property. If the
     * leader is descendant of the argument node, a specific style class is
     * added to this node, else it is removed. It is usefull to set a focus
     * ring around the entire ListView and not just the selected row.
     */
    public void addFocusRenderer(final Node parent) {
        // On each leader change the class is removed when the leader is neither the parent nor
        // inside it, and added otherwise. The contains checks keep the class from being listed
        // twice.
        focusLeaderProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                Node focusLeader = getFocusLeaderProperty().getValue();
                if (!parent.equals(focusLeader) && !Utils.isDescendantOf(parent, focusLeader)) {
                    if (parent.getStyleClass().contains("focus-renderer")) {
                        parent.getStyleClass().remove("focus-renderer");
                    }
                } else {
                    if (!parent.getStyleClass().contains("focus-renderer")) {
                        parent.getStyleClass().add("focus-renderer");
                    }
                }
            }
        });
        // Tracks window focus, so the ring shows while the window is focused and the leader is the
        // parent or one of its descendants, and goes away otherwise.
        frame.getStage().focusedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                    Node focusLeader = getFocusLeaderProperty().getValue();
                    // Unlike the leader listener, this one also requires the stage to be focused;
                    // when it is not, the class is removed unconditionally.
                    if (frame.getStage().isFocused()
                            && (parent.equals(focusLeader) || Utils.isDescendantOf(parent, focusLeader))) {
                        if (!parent.getStyleClass().contains("focus-renderer")) {
                            parent.getStyleClass().add("focus-renderer");
                        }
                    } else {
                        parent.getStyleClass().remove("focus-renderer");
                    }
            }
        });
    }

    public FocusContext(Frame frame) {
        this.frame = frame;
        Parent rootGroup = this.frame.getScene().getRoot();
        // As an event filter it runs in the capture phase, before the focused control sees the
        // key, so it can consume or redirect keys first.
        rootGroup.addEventFilter(KeyEvent.KEY_PRESSED, myKeyEventListener);
        frame.getStage().focusedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable ov) {
                final boolean frameFocused = frame.getStage().isFocused();
                if (frameFocused) {
                    frame.getProject().checkForUpdates();
                }
            }
        });
        Scene scene = this.frame.getScene();
        scene.focusOwnerProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
               Node focusOwner =
                   ((ObservableValue<Node>)valueModel).getValue();
               // A null owner is ignored so the leader keeps the last focused node.
               if (focusOwner != null) {
                   setFocusLeader(focusOwner);
               }
            }
        });
    }

    /**
     * Steps run in order: undo and redo forwarding for text inputs, then traversal keys that may
     * consume the event, then select-all forwarding for trees and lists, and last Backspace mapped
     * to the Delete menu item.
     */
    private EventHandler<KeyEvent> myKeyEventListener = new EventHandler<KeyEvent> () {
        @Override
        public void handle(KeyEvent event) {
            Scene scene = frame.getScene();
            Node focusOwner = scene.focusOwnerProperty().get();

            if (focusOwner instanceof TextInputControl) {
                // Forward the text control's undo/redo bindings to the
                // application menu when the system menu bar is not used.
                for(KeyBinding binding : TextInputControlBindings.getBindings()) {
                    // Only the first binding with positive specificity is considered; the loop
                    // stops there whether or not its action was undo or redo.
                    if (binding.getSpecificity(null, event) > 0) {
                        if ((!frame.getApplicationMenu().getMenuBar().isUseSystemMenuBar())
                            && (binding.getAction().equals(UNDO_ACTION)
                            || binding.getAction().equals(REDO_ACTION))) {
                            dispatchKeyboardAction(event);
                        }
                        break;
                    }
                }
            }

            keyTraversal(event);

            // A key consumed by keyTraversal skips the remaining steps.
            if (event.isConsumed()) {
                return;
            }

            if (!frame.getApplicationMenu().getMenuBar().isUseSystemMenuBar()) {
                if (focusOwner instanceof TreeView
                        || focusOwner instanceof ListView) {
                    // Command on macOS and Control elsewhere, pressed with A, is sent to the menu
                    // accelerators.
                    boolean modifierDown = Utils.IS_MAC? 
                            event.isMetaDown(): event.isControlDown();
                    if(event.getCode().equals(KeyCode.A) && modifierDown){
                        dispatchKeyboardAction(event);
                    }
                }
            }

            // Backspace triggers whatever menu item is bound to plain Delete, if there is one.
            if (KeyCode.BACK_SPACE.equals(event.getCode())) {
                KeyCombination key = new KeyCodeCombination(
                        KeyCode.DELETE
                );
                MenuItem menuItem = frame.getApplicationMenu().getMenuItem(key);
                if (menuItem != null) {
                    ApplicationMenu.dispatchKeyboardAction(menuItem, event);
                }
            }
        }
    };

    private void dispatchKeyboardAction(KeyEvent event) {
        // Each matching accelerator dispatches its own item; the loop does not stop at the first
        // match.
        for (KeyCombination kc : frame.getApplicationMenu().getAccelerators()) {
            if (kc.match(event)) {
                MenuItem menuItem = frame.getApplicationMenu().getMenuItem(kc);
                assert menuItem != null;
                ApplicationMenu.dispatchKeyboardAction(menuItem, event);
            }
        }
    }

    /**
     * Consumes Ctrl+Tab, Ctrl+Shift+Tab, Ctrl+Shift+[ and Ctrl+Shift+] without acting on them.
     * These keys stop here, and the handler's later steps are skipped.
     */
    private void keyTraversal(KeyEvent ke) {
       if (ke.getEventType().equals(KeyEvent.KEY_PRESSED)
               && ke.isControlDown()) {
           if (ke.getCode().equals(KeyCode.TAB)) {
               if (ke.isShiftDown()) {
                   // TODO: CTRL+SHIFT+TAB, handle browsing
                   // contents of tabs
                   ke.consume();
               } else {
                   ke.consume();
               }
           } else if (ke.isShiftDown()) {
               if (ke.getCode().equals(KeyCode.OPEN_BRACKET)) {
                   ke.consume();
               } else if (ke.getCode().equals(KeyCode.CLOSE_BRACKET)) {
                   ke.consume();
               }
           }
       }
    }
}
