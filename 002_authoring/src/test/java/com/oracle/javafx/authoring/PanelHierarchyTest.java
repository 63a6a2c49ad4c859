/*
 * Tests the hierarchy panel against one frame opened from DOC in @BeforeAll and shared by every
 * test. rows() reads the text of each visible tree row, and drag() and editFxId() turn mouse
 * gestures into synthetic press, drag and release events on rows. item(frame, i...) addresses rows
 * by child path under the root, so item(frame, 0) is the Button, not the VBox. Each test that
 * changes the document ends with an undo, so the document matches DOC again for the next one.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.PanelLibraryTest.*;
import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import com.oracle.javafx.authoring.controls.SmartTextFieldInline;
import com.oracle.javafx.authoring.internal.AreaPanel;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hierarchy panel: the tree of the document, selection both ways, arrow keys, display modes, inline edit of the
 * fx:id, drag and drop through the panel's own drop support, the lock icon.
 */
class PanelHierarchyTest implements PanelNoErrors {

    /**
     * The Label carries a SceneBuilder comment that marks it locked, which the lock icon test
     * checks. The HBox holds the CheckBox that the graphic drag test moves, and the empty
     * BorderPane supplies the insert slot rows. The fx:id "ok" and the node id "lab" are what the
     * display modes show.
     */
    static final String DOC = "<VBox xmlns:fx=\"http://javafx.com/fxml\" prefWidth=\"300\" prefHeight=\"200\">\n<children>\n"
            + "<Button fx:id=\"ok\" text=\"OK\"/>\n<Label id=\"lab\" text=\"Hello\"><!--SceneBuilder: Selection.locked=\"true\"--></Label>\n"
            + "<HBox><children><CheckBox text=\"c\"/></children></HBox>\n<BorderPane/>\n</children>\n</VBox>\n";

    /**
     * Set once in openDocument; every test reads and selects through it.
     */
    static Frame frame;

    @BeforeAll
    static void openDocument() throws Exception {
        frame = open(DOC);
    }

    /** The texts of the labels of each shown row, e.g. "Button OK". */
    static List<String> rows() throws Exception {
        // Walks the visible rows with getExpandedItemCount and getTreeItem(i), whose values are
        // HBox rows. It keeps only Labeled children, so icons drop out, and joins their texts with
        // one space: a row with labels "Button" and "OK" gives "Button OK".
        return fx(() -> {
            TreeView<Object> tv = tree(frame);
            return java.util.stream.IntStream.range(0, tv.getExpandedItemCount()).mapToObj(i -> ((HBox) tv.getTreeItem(i).getValue())
                    .getChildren().stream().filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText())
                    .collect(Collectors.joining(" "))).collect(Collectors.toList());
        });
    }

    @Test
    void treeShowsTheDocumentAndClickAndArrowKeysSelect() throws Exception {
        // The root comes first and its four children follow in document order; the HBox is
        // collapsed, so its CheckBox row is not listed.
        assertEquals(List.of("VBox", "Button OK", "Label Hello", "HBox", "BorderPane"), rows());
        fx(() -> { click(item(frame, 0)); return null; });
        // The selection reaches the stage view only after pending work settles, so the checks
        // below wait for it.
        Program.settle();
        assertTrue(fx(() -> selected(frame)) instanceof Button);

        fx(() -> {
            // Both the press and the release of DOWN are sent; from the Button row this moves the
            // selection to the Label.
            tree(frame).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false));
            tree(frame).fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DOWN, false, false, false, false));
            return null;
        });
        Program.settle();
        assertTrue(fx(() -> selected(frame)) instanceof Label);

        // a selection made elsewhere (Edit > Select Parent) shows in the tree
        fx(() -> { menuItem(frame, "selectParentMenuItem").fire(); return null; });
        Program.settle();
        // Select Parent on the Label selects the VBox, and the tree's selected item must then be
        // the root item that item(frame) returns.
        assertSame(fx(() -> item(frame)), fx(() -> tree(frame).getSelectionModel().getSelectedItem()));
    }

    @Test
    void displayModesShowInfoFxIdOrNodeId() throws Exception {
        // The modes menu is found by style class inside the hierarchy panel. Its items, as the
        // assertions show, are 0 info, 1 fx:id and 2 node id.
        MenuButton modes = fx(() -> (MenuButton) frame.getLeft().getPanel(AreaPanel.HIERARCHY_PANEL).lookup(".menu-button"));
        fx(() -> { modes.getItems().get(1).fire(); return null; });
        // Index 1 is the Button because index 0 of rows() is the root row.
        assertEquals("Button ok", rows().get(1));
        fx(() -> { modes.getItems().get(2).fire(); return null; });
        assertEquals("Label lab", rows().get(2));
        fx(() -> { modes.getItems().get(0).fire(); return null; });
        assertEquals("Button OK", rows().get(1));
        // The item of the mode now in use is disabled, so after going back to info mode item 0 is
        // disabled.
        assertTrue(fx(() -> modes.getItems().get(0).isDisable()));
    }

    @Test
    void clickOnTheFxIdOfTheSelectedRowEditsItInPlace() throws Exception {
        MenuButton modes = fx(() -> (MenuButton) frame.getLeft().getPanel(AreaPanel.HIERARCHY_PANEL).lookup(".menu-button"));
        // Switching to fx:id mode first makes the last label of the Button row its fx:id, which
        // editFxId presses on.
        fx(() -> { modes.getItems().get(1).fire(); click(item(frame, 0)); return null; });
        Program.settle();
        Button button = (Button) fx(() -> selected(frame));

        assertEquals("okButton", editFxId("okButton"));
        // The project's fx:id index now maps the new id to the same Button instance.
        assertSame(button, fx(() -> frame.getProject().lookupFxId("okButton").get(0)));

        // an fx:id that is not a Java identifier is refused with a warning and the old one stays
        int warnings = fx(() -> frame.getProject().getMessages().size());
        // "1 bad" starts with a digit and holds a space, so the label still reads the previous id.
        assertEquals("okButton", editFxId("1 bad"));
        assertTrue(fx(() -> frame.getProject().getMessages().size()) > warnings);

        // One undo is enough because the refused id made no change; info mode is restored so later
        // tests see the texts again.
        fx(() -> { menuItem(frame, "undoMenuItem").fire(); modes.getItems().get(0).fire(); return null; });
        Program.settle();
        assertEquals(List.of(button), fx(() -> frame.getProject().lookupFxId("ok")));
    }

    /** Presses and releases on the fx:id of the selected button row, waits for the editor, types and hits Enter. */
    private static String editFxId(String text) throws Exception {
        fx(() -> {
            HBox row = (HBox) item(frame, 0).getValue();
            // The fx:id label is the last child of the row HBox.
            Node fxId = row.getChildren().get(row.getChildren().size() - 1);
            mouse(fxId, MouseEvent.MOUSE_PRESSED, 3, 5);
            mouse(fxId, MouseEvent.MOUSE_RELEASED, 3, 5);
            return null;
        });
        Thread.sleep(700); // the release starts the editor after the double-click delay
        Program.settle();
        fx(() -> {
            // The inline editor is searched among the visible text fields of the whole scene;
            // get() throws if no editor opened, which fails the test.
            TextField editor = (TextField) frame.getScene().getRoot().lookupAll(".text-field").stream()
                    .filter(n -> n instanceof SmartTextFieldInline && n.isVisible()).findFirst().get();
            editor.setText(text);
            // An ActionEvent stands in for Enter and commits the typed text.
            editor.fireEvent(new ActionEvent());
            return null;
        });
        Program.settle();
        // The text is read back from the row after the commit, so a refused id returns the old
        // one.
        return fx(() -> {
            HBox row = (HBox) item(frame, 0).getValue();
            return ((Labeled) row.getChildren().get(row.getChildren().size() - 1)).getText();
        });
    }

    /** Drags the row from the first item onto the second one, as the mouse does. */
    static void drag(TreeItem<Object> from, TreeItem<Object> to) {
        TreeView<Object> tv = tree(frame);
        Node a = (Node) from.getValue();
        Node b = (Node) to.getValue();
        mouse(a, MouseEvent.MOUSE_PRESSED, 5, 8);
        // Both points are converted into tree coordinates because the drag and release events go
        // to the TreeView, not to the rows; the end lies 3 pixels below the top of the target row.
        Point2D start = tv.sceneToLocal(a.localToScene(5, 8));
        Point2D end = tv.sceneToLocal(b.localToScene(5, 3));
        // Seven drag events at i/6 of the way, i from 0 to 6, move the pointer in steps; i = 3 is
        // the midpoint and i = 6 is the end.
        for (int i = 0; i <= 6; i++) {
            Point2D p = start.add(end.subtract(start).multiply(i / 6.0));
            mouse(tv, MouseEvent.MOUSE_DRAGGED, p.getX(), p.getY());
        }
        mouse(tv, MouseEvent.MOUSE_RELEASED, end.getX(), end.getY());
    }

    @Test
    void dragARowOntoAnEmptyBorderPaneSlot() throws Exception {
        // Expanding the BorderPane row makes its slot rows exist; item(frame, 3, 0) is its first
        // slot.
        fx(() -> { item(frame, 3).setExpanded(true); return null; });
        Program.settle();
        // Both nodes are captured before the drag so identities can be compared afterwards.
        Button button = (Button) fx(() -> ((Pane) root(frame)).getChildren().get(0));
        BorderPane border = (BorderPane) fx(() -> ((Pane) root(frame)).getChildren().get(3));
        assertEquals(" Insert TOP", fx(() -> ((Labeled) ((HBox) item(frame, 3, 0).getValue()).getChildren().get(1)).getText()));
        fx(() -> { drag(item(frame, 0), item(frame, 3, 0)); return null; });
        Program.settle();
        // The same Button instance is now the BorderPane's top.
        assertSame(button, fx(() -> border.getTop()));
        fx(() -> { menuItem(frame, "undoMenuItem").fire(); return null; });
        Program.settle();
        // Undo puts the Button back at index 0 of the VBox.
        assertSame(button, fx(() -> ((Pane) root(frame)).getChildren().get(0)));
    }

    @Test
    void dragARowOntoALabelMakesItItsGraphic() throws Exception {
        // The HBox is expanded so that the CheckBox row item(frame, 2, 0) can be dragged.
        fx(() -> { item(frame, 2).setExpanded(true); return null; });
        Program.settle();
        CheckBox check = (CheckBox) fx(() -> ((HBox) ((Pane) root(frame)).getChildren().get(2)).getChildren().get(0));
        Label label = (Label) fx(() -> ((Pane) root(frame)).getChildren().get(1));
        fx(() -> { drag(item(frame, 2, 0), item(frame, 1)); return null; });
        Program.settle();
        assertSame(check, fx(() -> label.getGraphic()));
        // The Label row gains a child row for its graphic, whose first text is the class name.
        TreeItem<Object> graphicRow = fx(() -> item(frame, 1, 0));
        assertEquals("CheckBox", fx(() -> ((HBox) graphicRow.getValue()).getChildren().stream()
                .filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).findFirst().get()));

        fx(() -> { menuItem(frame, "undoMenuItem").fire(); return null; });
        Program.settle();
        // A single undo removes the graphic again.
        assertNull(fx(() -> label.getGraphic()));
    }

    @Test
    void aLockedElementGetsTheLockIconBesideItsOwn() throws Exception {
        // Only widths are compared: the locked Label's leading image must be wider than the
        // unlocked Button's.
        double button = fx(() -> ((ImageView) ((HBox) item(frame, 0).getValue()).getChildren().get(0)).getImage().getWidth());
        double locked = fx(() -> ((ImageView) ((HBox) item(frame, 1).getValue()).getChildren().get(0)).getImage().getWidth());
        assertTrue(locked > button, locked + " > " + button);
    }
}
