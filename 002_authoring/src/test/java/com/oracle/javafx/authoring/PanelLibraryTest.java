/*
 * Drives the running program's library panel through its search field and the Enter key, then
 * checks what lands in the document. It also shares static helpers that the other panel tests
 * import. Every read or change of a scene node goes through Program.fx so that it runs on the
 * JavaFX thread. Program.settle follows each action whose effect arrives in later pulses. The
 * tests use either the program's first frame or a frame opened from a temporary document.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.panels.library.LibraryLabel;
import com.oracle.javafx.authoring.panels.library.LibraryPanel;
import com.oracle.javafx.authoring.preferences.SBPreferences;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Library panel: categories, search filter, Enter inserts the selected item. Also holds the helpers the other
 * Panel*Test classes share (open a document, click in the hierarchy, find nodes and menu items).
 */
class PanelLibraryTest implements PanelNoErrors {

    /**
     * After "toggle butt" is typed, the list keeps only the category header and the one matching
     * item, and the item (not the header) is selected. Enter then inserts a ToggleButton as the
     * root's first child and leaves it as the committed selection.
     */
    @Test
    void searchFiltersTheCategoriesAndEnterInsertsTheSelectedItem() throws Exception {
        Frame frame = Program.start();
        ListView<Label> list = fx(() -> library(frame).getListView());
        // every category starts with its header label; the first item is selected
        assertTrue(fx(() -> texts(list).containsAll(List.of("Containers", "Controls", "Shapes"))));
        assertTrue(fx(() -> list.getSelectionModel().getSelectedItem() instanceof LibraryLabel));

        fx(() -> { library(frame).getSearchBox().getTextField().setText("toggle butt"); return null; });
        assertEquals(List.of("Controls", "Toggle Button"), fx(() -> texts(list)));
        assertEquals("Toggle Button", fx(() -> list.getSelectionModel().getSelectedItem().getText()));

        fx(() -> { enter(list); return null; });
        // The insertion shows up only after queued pulses run, so the test settles before it reads
        // the root's children.
        Program.settle();
        // The cast needs the first frame's root to be a Pane, and index 0 expects that root to
        // hold no other children before the insert.
        Node added = fx(() -> ((Pane) root(frame)).getChildren().get(0));
        assertEquals("ToggleButton", added.getClass().getSimpleName());
        assertSame(added, fx(() -> frame.getStageView().getSelection().getCommittedSelection().get(0).getNode()));
    }

    /**
     * Generating ids is a global preference, so its old value is read first and put back in the
     * finally block. This keeps later tests unaffected whether the assertion passes or fails.
     */
    @Test
    void aTableViewGetsColumnsWithDistinctIds() throws Exception {
        Frame frame = open("<AnchorPane xmlns:fx=\"http://javafx.com/fxml\" prefWidth=\"300\" prefHeight=\"200\"/>\n");
        ListView<Label> list = fx(() -> library(frame).getListView());
        boolean generate = fx(() -> SBPreferences.getPreferences().generateId().get());
        fx(() -> { SBPreferences.getPreferences().generateId().set(true); return null; });
        try {
            fx(() -> { library(frame).getSearchBox().getTextField().setText("table view"); return null; });
            // The filtered list can hold more than one entry, so Table View is picked by its label
            // text. get() fails the test when no entry matches.
            fx(() -> { list.getSelectionModel().select(list.getItems().stream()
                    .filter(l -> "Table View".equals(l.getText())).findFirst().get()); enter(list); return null; });
            Program.settle();
            // The new table is expected to be the committed selection after insertion, which is
            // where selected(frame) finds it.
            TableView<?> table = fx(() -> (TableView<?>) selected(frame));
            assertNotEquals(fx(() -> table.getColumns().get(0).getId()), fx(() -> table.getColumns().get(1).getId()));
        } finally {
            fx(() -> { SBPreferences.getPreferences().generateId().set(generate); return null; });
        }
    }

    /**
     * Covers two cases where Enter inserts nothing: an empty result list with no selection, and a
     * selected category header. The root's child count is compared before and after.
     */
    @Test
    void nothingMatchingOrACategoryLabelInsertsNothing() throws Exception {
        Frame frame = Program.start();
        ListView<Label> list = fx(() -> library(frame).getListView());
        int before = fx(() -> ((Pane) root(frame)).getChildren().size());

        fx(() -> { library(frame).getSearchBox().getTextField().setText("no such thing"); return null; });
        assertTrue(fx(() -> list.getItems().isEmpty() && list.getSelectionModel().isEmpty()));
        // Enter on an empty list must not throw; any uncaught error would fail the noErrors check
        // after the test.
        fx(() -> { enter(list); return null; });

        // Clearing the search brings back every entry, and index 0 is the Containers header, as
        // the first test shows.
        fx(() -> { library(frame).getSearchBox().getTextField().setText(""); list.getSelectionModel().select(0); return null; });
        assertEquals("Containers", fx(() -> list.getSelectionModel().getSelectedItem().getText()));
        fx(() -> { enter(list); return null; });
        Program.settle();
        assertEquals(before, (int) fx(() -> ((Pane) root(frame)).getChildren().size()));
    }

    // ---- shared helpers

    static LibraryPanel library(Frame frame) {
        // The cast throws if the panel registered under LIBRARY_PANEL in the left area is not a
        // LibraryPanel.
        return (LibraryPanel) frame.getLeft().getPanel(AreaPanel.LIBRARY_PANEL);
    }

    static List<String> texts(ListView<Label> list) {
        // Texts keep the list's order, so tests can compare exact sequences such as ["Controls",
        // "Toggle Button"].
        return list.getItems().stream().map(Label::getText).collect(Collectors.toList());
    }

    static void enter(Node target) {
        // Only a KEY_RELEASED event is sent, with empty character and text and no modifier keys.
        // Callers rely on the target acting on that single event.
        target.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    /** The Inspector row (value editor) of the property with this name. */
    static Node row(Frame frame, String name) {
        // Value editors carry the property name followed by "Value" as their id, so "text" finds
        // "textValue". The result is null when no such row is in the right area.
        return byId(frame.getRight(), name + "Value");
    }

    static void type(TextField field, String text) {
        field.setText(text);
        // The ActionEvent stands in for pressing Enter, so onAction handlers commit the text just
        // set.
        field.fireEvent(new ActionEvent());
    }

    /** Types into the editable combo box and presses Enter. */
    static void type(ComboBox<?> combo, String text) {
        combo.getEditor().setText(text);
        // The editor text is set first, and both the press and the release of Enter are fired at
        // the combo box itself, not at its editor.
        combo.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        combo.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    static Node root(Frame frame) {
        return frame.getProject().getScreenData().getRootElement().getNode();
    }

    static Node selected(Frame frame) {
        // Throws IndexOutOfBoundsException when nothing is selected, so callers select something
        // before calling this.
        return frame.getStageView().getSelection().getCommittedSelection().get(0).getNode();
    }

    /** Opens the document (written to a temporary folder with the given files beside it) in a frame of its own. */
    static Frame open(String fxml, String... nameAndContent) throws Exception {
        // Arguments alternate between a file name and its content. For example, open(doc, "a.css",
        // ".label {...}") writes a.css next to Doc.fxml so that "@a.css" resolves. An odd count
        // throws ArrayIndexOutOfBoundsException at nameAndContent[i + 1].
        File dir = Files.createTempDirectory("panels").toFile();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Files.write(new File(dir, nameAndContent[i]).toPath(), nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        File file = new File(dir, "Doc.fxml");
        // The XML declaration and the control and layout imports are prepended, so callers pass
        // only the element tree.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n"
                + "<?import javafx.scene.layout.*?>\n" + fxml).getBytes(StandardCharsets.UTF_8));
        Frame frame = Program.open(file);
        // Program.open answers null when the document did not open, and the file name becomes the
        // failure message.
        assertNotNull(frame, file.getName());
        return frame;
    }

    @SuppressWarnings("unchecked")
    static TreeView<Object> tree(Frame frame) {
        // Returns the first node with this id in the scene, or null when the hierarchy tree is not
        // in it.
        return (TreeView<Object>) frame.getScene().lookup("#layersTreeView");
    }

    /** The tree item at this path of child indexes from the root. */
    static TreeItem<Object> item(Frame frame, int... path) {
        // The walk starts at the root, so item(frame) is the root and item(frame, 1) is its second
        // child. An index out of range throws.
        TreeItem<Object> item = tree(frame).getRoot();
        for (int i : path) {
            item = item.getChildren().get(i);
        }
        return item;
    }

    static void mouse(Node n, EventType<MouseEvent> type, double x, double y) {
        // x and y are local to n and converted to scene coordinates; screen coordinates stay 0.
        Point2D p = n.localToScene(x, y);
        // The primary-button-down flag is set only for pressed and dragged events, as a held
        // button would be.
        boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
        // The event goes straight to n with no picking, one primary click, marked synthesized and
        // still since press.
        Event.fireEvent(n, new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, down, false, false, true, false, true, null));
    }

    /** Press, release and click on the row of the item, as a user clicks it in the hierarchy. */
    static void click(TreeItem<Object> item) {
        // The hierarchy tree holds its row nodes as item values. Each event is fired at x = 5 and
        // half the row's height, for example y = 12 for a row 24 high.
        Node row = (Node) item.getValue();
        double y = row.getLayoutBounds().getHeight() / 2;
        mouse(row, MouseEvent.MOUSE_PRESSED, 5, y);
        mouse(row, MouseEvent.MOUSE_RELEASED, 5, y);
        mouse(row, MouseEvent.MOUSE_CLICKED, 5, y);
    }

    /** Finds a node by id (ids of the inspector rows hold spaces, which a CSS lookup can't take). */
    static Node byId(Node n, String id) {
        // Depth-first and in child order, so the first match wins; null when nothing in the
        // subtree carries the id.
        if (id.equals(n.getId())) {
            return n;
        }
        if (n instanceof Parent) {
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                Node found = byId(c, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static MenuItem menuItem(Frame frame, String idOrText) {
        for (Menu m : frame.getApplicationMenu().getMenuBar().getMenus()) {
            // Each menu's validation handler runs with a null event before its items are searched,
            // so texts and states set on validation are current. Only the direct items of
            // top-level menus are searched, unlike Program.menuItem, which descends into submenus.
            if (m.getOnMenuValidation() != null) {
                m.getOnMenuValidation().handle(null);
            }
            for (MenuItem i : m.getItems()) {
                if (idOrText.equals(i.getId()) || idOrText.equals(i.getText())) {
                    return i;
                }
            }
        }
        // A missing item fails the test as an assertion error rather than returning null.
        throw new AssertionError("no menu item " + idOrText);
    }
}

/** The Panel*Test classes check after each test that the program threw nothing. */
interface PanelNoErrors {
    @AfterEach
    default void noErrors() throws Exception {
        // Settling first lets work the test queued run, so anything it throws is collected before
        // the check. Program.errors is not cleared here, so a collected error stays in the list
        // for later checks as well.
        Program.settle();
        assertEquals(List.of(), Program.errors);
    }
}
