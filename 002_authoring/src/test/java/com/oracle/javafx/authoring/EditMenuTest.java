/*
 * Checks the Edit menu commands and holds the helpers that the other Edit*Test classes import
 * statically. Everything works on the static frame, which EditEmptyDocument points at
 * Program.start() and empties before each test. Commands are fired by menu item id through run,
 * which reports whether validation left the item enabled. Selections are built from nodes with
 * path and select. Results are read back as the root's child class names from kinds and as the
 * undo text.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.Program.menuItem;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.sun.javafx.scene.SceneHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Edit menu jobs (undo/redo, clipboard, duplicate, delete, select, trim), driven through the frame's menu bar. */
class EditMenuTest implements EditEmptyDocument {

    /**
     * Shared mutable state across all Edit*Test classes, set before each test by
     * EditEmptyDocument.
     */
    static Frame frame;

    /** Deletes what the root holds (as Edit > Delete does) and forgets the history. */
    static void clear(Frame f) {
        // Deletion happens only when the root has children, because select reads nodes[0]. The
        // selection is cleared and the undo history reset afterwards, so each test starts with
        // nothing to undo.
        if (!root(f).getChildren().isEmpty()) {
            select(f, root(f).getChildren().toArray(new Node[0]));
            f.getStageView().getSelection().delete();
        }
        f.getProject().getSelection().clear();
        f.getProject().getUndoHistory().reset();
    }

    // ---- helpers shared by the Edit*Test classes (each runs on the FX thread) ----

    /** Runs the menu validation the item and its menus get, then fires it when enabled; answers whether it fired. */
    static boolean run(Frame f, String id) {
        // dispatchKeyboardAction performs both the validation and the firing. The disable flag
        // read afterwards is the validated one, so false means the command was refused and did not
        // run.
        MenuItem mi = menuItem(f, id);
        ApplicationMenu.dispatchKeyboardAction(mi, null);
        return !mi.isDisable();
    }

    static Pane root(Frame f) {
        // The root node is cast to Pane; the empty document's AnchorPane and the VBox that the
        // trim test makes root both qualify.
        return (Pane) f.getProject().getScreenData().getRootElement().getNode();
    }

    static ComponentPath path(Frame f, Node n) {
        // Builds the path recursively from the root path down, appending one node per level. n
        // must be the root or lie under it, or the walk reaches a null parent.
        return n == root(f) ? f.getProject().getRootPath() : path(f, n.getParent()).append(n);
    }

    static void select(Frame f, Node... nodes) {
        // All nodes are treated as siblings under the first node's parent. The selection is that
        // parent's path plus one target reference per node, so nodes must be non-empty and share
        // one parent.
        ComponentPath parent = path(f, nodes[0].getParent());
        List<ComponentReference> refs = new ArrayList<>();
        for (Node n : nodes) {
            refs.add(path(f, n).getTargetReference());
        }
        f.getProject().getSelection().select(parent, refs);
    }

    static List<String> kinds(Parent p) {
        List<String> names = new ArrayList<>();
        // Panes list their modifiable children, other parents their read-only view. The result is
        // simple class names in child order, such as [Button, Button].
        for (Node n : p instanceof Pane ? ((Pane) p).getChildren() : p.getChildrenUnmodifiable()) {
            names.add(n.getClass().getSimpleName());
        }
        return names;
    }

    /** Opens the menu as a click on the bar does (JavaFX runs its validation on showing) and closes it. */
    static void open(Frame f, String id) {
        // The cast requires the id to name a Menu, not a plain item.
        Menu m = (Menu) menuItem(f, id);
        m.show();
        m.hide();
    }

    /** Sets the text the way the inline editor commits it: one undoable transaction. */
    static void setText(Frame f, Labeled l, String text) {
        // The key names the transaction; both the new text and the old text are passed, the old
        // one read before the change.
        Transaction t = f.getProject().getTransactionManager().create("transaction.change.text");
        t.setTextProperty(Element.forNode(l), l, "text", text, l.getText());
        t.close();
    }

    static String undoText(Frame f) {
        return f.getProject().getUndoHistory().getUndoText();
    }

    /** Inserts a Button into the root through Insert > Controls, leaving it selected. */
    static Button insertButton(Frame f) {
        // The root is selected first so the insert lands in it; the new button is read back as the
        // root's last child.
        f.getProject().getSelection().select(f.getProject().getRootPath());
        assertTrue(run(f, "insertControlsMenu/ButtonMenuItem"));
        List<Node> children = root(f).getChildren();
        return (Button) children.get(children.size() - 1);
    }

    // ---- jobs ----

    @Test
    void undoAndRedoNameTheTransaction() throws Exception {
        // After the insert, the menu names the transaction ("Undo Insert") and redo is disabled;
        // after undo, the name moves to redo.
        Program.fx(() -> {
            insertButton(frame);
            open(frame, "editMenu");
            assertEquals("Undo Insert", menuItem(frame, "undoMenuItem").getText());
            assertTrue(menuItem(frame, "redoMenuItem").isDisable());
            assertTrue(run(frame, "undoMenuItem"));
            assertEquals(List.of(), kinds(root(frame)));
            open(frame, "editMenu");
            assertEquals("Redo Insert", menuItem(frame, "redoMenuItem").getText());
            assertTrue(run(frame, "redoMenuItem"));
            assertEquals(List.of("Button"), kinds(root(frame)));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    /** The transaction events that the older model's listeners (model/TransactionListener) take follow each edit. */
    @Test
    void editsReachTransactionListeners() throws Exception {
        // Events are collected on the FX thread and read after Program.fx returns. The first must
        // be an open and the last a close, with at least one ActionRegistered among them.
        List<String> events = new ArrayList<>();
        Program.fx(() -> {
            frame.getProject().getTransactionManager().addListener(e -> events.add(e.getClass().getSimpleName()));
            insertButton(frame);
            return null;
        });
        assertEquals("TransactionOpened", events.get(0));
        assertTrue(events.contains("ActionRegistered"));
        assertEquals("TransactionClosed", events.get(events.size() - 1));
    }

    @Test
    void cutCopyPasteGoThroughTheSystemClipboard() throws Exception {
        // Copy puts text holding the button's text on the system clipboard. Paste adds a second
        // Button with that text at index 1, cut removes one, and the final paste is the last undo
        // entry.
        Program.fx(() -> {
            setText(frame, insertButton(frame), "Hello");
            assertTrue(run(frame, "copyMenuItem"));
            assertTrue(Clipboard.getSystemClipboard().getString().contains("Hello"));
            assertTrue(run(frame, "pasteMenuItem"));
            assertEquals(List.of("Button", "Button"), kinds(root(frame)));
            assertEquals("Hello", ((Button) root(frame).getChildren().get(1)).getText());
            assertTrue(run(frame, "cutMenuItem"));
            assertEquals(List.of("Button"), kinds(root(frame)));
            assertTrue(run(frame, "pasteMenuItem"));
            assertEquals(List.of("Button", "Button"), kinds(root(frame)));
            assertEquals("Paste", undoText(frame));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    static void press(Frame f, KeyCode code, boolean shortcut, boolean shift) {
        // Sends a press and then a release to the scene. The shortcut flag fills the control-down
        // slot of the KeyEvent constructor and shift fills the shift-down slot; alt and meta stay
        // off.
        for (javafx.event.EventType<KeyEvent> type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
            SceneHelper.processKeyEvent(f.getScene(), new KeyEvent(type, "", "", code, shift, shortcut, false, false));
        }
    }

    @Test
    void shortcutKeysRunTheSameItems() throws Exception {
        Program.fx(() -> {
            insertButton(frame);
            // Trace: shortcut+D duplicates to two Buttons, shortcut+Z undoes to one,
            // shortcut+shift+Z redoes to two, and Backspace deletes the second after it is
            // selected.
            frame.getStageView().requestFocus();
            press(frame, KeyCode.D, true, false);
            assertEquals(List.of("Button", "Button"), kinds(root(frame)));
            press(frame, KeyCode.Z, true, false);
            assertEquals(List.of("Button"), kinds(root(frame)));
            press(frame, KeyCode.Z, true, true);
            assertEquals(List.of("Button", "Button"), kinds(root(frame)));
            select(frame, root(frame).getChildren().get(1));
            press(frame, KeyCode.BACK_SPACE, false, false);
            assertEquals(List.of("Button"), kinds(root(frame)));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void pasteIsRefusedWithNothingOnTheClipboard() throws Exception {
        Program.fx(() -> {
            // The clipboard is emptied first, so paste has nothing to offer even with the root
            // selected.
            Clipboard.getSystemClipboard().clear();
            frame.getProject().getSelection().select(frame.getProject().getRootPath());
            assertFalse(run(frame, "pasteMenuItem"));
            assertEquals(List.of(), kinds(root(frame)));
            return null;
        });
    }

    @Test
    void duplicateCopiesTheSelection() throws Exception {
        Program.fx(() -> {
            setText(frame, insertButton(frame), "Twin");
            assertTrue(run(frame, "duplicateMenuItem"));
            assertEquals(List.of("Button", "Button"), kinds(root(frame)));
            assertEquals("Twin", ((Button) root(frame).getChildren().get(1)).getText());
            assertEquals("Duplicate", undoText(frame));
            return null;
        });
    }

    @Test
    void deleteRemovesTheSelectionAndAsksFirstWhenItHasAnFxId() throws Exception {
        Program.fx(() -> {
            insertButton(frame);
            // Without an fx:id the delete runs at once and becomes the last undo entry.
            assertTrue(run(frame, "deleteMenuItem"));
            assertEquals(List.of(), kinds(root(frame)));
            assertEquals("Delete", undoText(frame));

            Button named = insertButton(frame);
            Model.withFxId(named, "okButton");
            // With an fx:id the item is still enabled and fires, but the button stays until the
            // popup's Delete button is fired after settling.
            assertTrue(run(frame, "deleteMenuItem"));
            assertEquals(List.of("Button"), kinds(root(frame)), "waits for the popup");
            return null;
        });
        Program.settle();
        Program.fx(() -> {
            Button delete = (Button) popupScene().lookup("#Delete");
            delete.fire();
            assertEquals(List.of(), kinds(root(frame)));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    static Parent popupScene() {
        // Returns the root of the first showing window that is not the frame's stage, is not a
        // PopupWindow, and holds a node with id Delete; fails when there is none.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != frame.getStage() && !(w instanceof PopupWindow) && w.getScene() != null
                    && w.getScene().lookup("#Delete") != null) {
                return w.getScene().getRoot();
            }
        }
        throw new AssertionError("no delete popup");
    }

    @Test
    void deleteOfTheRootIsRefused() throws Exception {
        Program.fx(() -> {
            frame.getProject().getSelection().select(frame.getProject().getRootPath());
            assertFalse(run(frame, "deleteMenuItem"));
            assertFalse(run(frame, "cutMenuItem"));
            assertSame(root(frame), frame.getProject().getScreenData().getRootElement().getNode());
            return null;
        });
    }

    @Test
    void selectAllNoneAndParent() throws Exception {
        Program.fx(() -> {
            Button a = insertButton(frame);
            Button b = insertButton(frame);
            assertTrue(run(frame, "selectAllMenuItem"));
            assertEquals(2, frame.getProject().getSelection().getSelection().length);
            // Both the project selection and the stage view's committed selection must hold the
            // two buttons.
            assertTrue(frame.getStageView().getSelection().getCommittedSelection().size() == 2);
            assertTrue(run(frame, "selectParentMenuItem"));
            // Select Parent moves the selection up to the root.
            assertSame(root(frame), frame.getProject().getSelection().getSelection()[0].getChildComponent());
            select(frame, a, b);
            assertTrue(run(frame, "selectNoneMenuItem"));
            assertEquals(0, frame.getProject().getSelection().getSelection().length);
            assertFalse(run(frame, "selectNoneMenuItem"), "nothing left to unselect");
            return null;
        });
    }

    @Test
    void selectAllWorksAgainOnceAnAlertIsClosed() throws Exception {
        Program.fx(() -> {
            Model.withFxId(insertButton(frame), "okButton");
            assertTrue(run(frame, "deleteMenuItem"));
            return null;
        });
        Program.settle();
        Program.fx(() -> {
            // While the delete alert shows, Select All is refused; firing the alert's Delete makes
            // it available again.
            assertFalse(run(frame, "selectAllMenuItem"), "refused while the alert shows");
            ((Button) popupScene().lookup("#Delete")).fire();
            assertTrue(run(frame, "selectAllMenuItem"));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void trimMakesTheSelectedContainerTheRoot() throws Exception {
        Program.fx(() -> {
            frame.getProject().getSelection().select(frame.getProject().getRootPath());
            // Trim is refused on the root. After a VBox is inserted, trim makes it the root, and
            // undo restores the AnchorPane.
            assertFalse(run(frame, "cropSelectedMenuItem"), "the root cannot be trimmed to");
            assertTrue(run(frame, "insertContainersMenu/VBoxMenuItem"));
            assertTrue(run(frame, "cropSelectedMenuItem"));
            assertEquals("VBox", root(frame).getClass().getSimpleName());
            assertTrue(run(frame, "undoMenuItem"));
            assertEquals("AnchorPane", root(frame).getClass().getSimpleName());
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }
}

/** The Edit*Test classes start each test with an empty document in {@link EditMenuTest#frame}. */
interface EditEmptyDocument {
    @BeforeEach
    default void emptyDocument() throws Exception {
        EditMenuTest.frame = Program.start();
        Program.fx(() -> {
            EditMenuTest.clear(EditMenuTest.frame);
            return null;
        });
    }
}
