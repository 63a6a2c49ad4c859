/*
 * Covers the view-related parts of one frame, which is opened once for the whole class from DOC
 * with a.css beside it. Menu actions are fired by id or text through the shared menuItem helper,
 * each followed by settling. Because all tests share this frame, state that one test leaves
 * behind, such as shown panels or the current selection, is seen by the next.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.PanelLibraryTest.*;
import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import com.oracle.javafx.authoring.internal.AreaPanel;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * View menu panel toggles and inspector sections, the selection bar (breadcrumb), the messages indicator and its
 * list, the CSS analyzer panel (present because the tests run with -ea).
 */
class PanelViewTest implements PanelNoErrors {

    /**
     * Within the root, the Button "OK" is child 0 and the Label "Hello" is child 1. The hierarchy
     * clicks rely on these indexes through item(frame, 0) and item(frame, 1).
     */
    static final String DOC = "<AnchorPane xmlns:fx=\"http://javafx.com/fxml\" prefWidth=\"300\" prefHeight=\"200\" stylesheets=\"@a.css\">\n"
            + "<children>\n<Button text=\"OK\" layoutX=\"10\" layoutY=\"10\"/>\n<Label text=\"Hello\" layoutX=\"10\" layoutY=\"50\"/>\n"
            + "</children>\n</AnchorPane>\n";

    static Frame frame;

    @BeforeAll
    static void openDocument() throws Exception {
        // The stylesheet gives .label a red text fill, which the CSS panel test expects to trace
        // back to a.css.
        frame = open(DOC, "a.css", ".label { -fx-text-fill: red; }\n");
    }

    static void fire(String idOrText) throws Exception {
        // The item runs on the JavaFX thread, and the settle that follows makes its effect visible
        // to the next assertion.
        fx(() -> { menuItem(frame, idOrText).fire(); return null; });
        Program.settle();
    }

    @Test
    void viewMenuShowsAndHidesThePanelsAndSelectsInspectorSections() throws Exception {
        AreaPanel left = fx(() -> frame.getLeft());
        // Hiding the library turns its menu text into "Show Library". Hiding the hierarchy too
        // leaves the left area with no panel, and the area then goes hidden.
        fire("libraryTabMenuItem");
        assertFalse(fx(() -> left.isSplitPanePanelShown(AreaPanel.LIBRARY_PANEL)));
        assertEquals("Show Library", fx(() -> menuItem(frame, "libraryTabMenuItem").getText()));
        // hiding the last panel hides the whole left side; showing the side brings both back
        fire("hierarchyPanelMenuItem");
        assertFalse(fx(() -> left.isVisible()));
        // Showing the left side again is expected to bring back both panels, not just the area.
        fire("showLeftSidePanelMenuItem");
        assertTrue(fx(() -> left.isSplitPanePanelShown(AreaPanel.LIBRARY_PANEL) && left.isSplitPanePanelShown(AreaPanel.HIERARCHY_PANEL)));

        // The right-side item toggles: the first fire hides the area and the second shows it
        // again.
        fire("showRightSidePanelMenuItem");
        assertFalse(fx(() -> frame.getRight().isVisible()));
        fire("showRightSidePanelMenuItem");
        assertTrue(fx(() -> frame.getRight().isVisible()));

        fire("layoutTabMenuItem");
        assertEquals(AreaPanel.LAYOUT_PANEL, fx(() -> frame.getRight().getSelectedTitle()));
        // The event tab item selects the CODE_PANEL title, so menu ids and panel titles do not
        // share names.
        fire("eventTabMenuItem");
        assertEquals(AreaPanel.CODE_PANEL, fx(() -> frame.getRight().getSelectedTitle()));
        fire("propertiesTabMenuItem");
        assertEquals(AreaPanel.PROPERTIES_PANEL, fx(() -> frame.getRight().getSelectedTitle()));
    }

    static List<String> breadcrumb() throws Exception {
        // Only the Text children of the selection bar are read, in scene order, and other nodes
        // such as the menu button are skipped. With the label selected, this gives ["AnchorPane",
        // "Label Hello"].
        return fx(() -> ((Parent) frame.getScene().lookup(".selection-bar")).getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Text).map(n -> ((Text) n).getText()).collect(Collectors.toList()));
    }

    @Test
    void selectionBarShowsThePathAndSelectsAnAncestor() throws Exception {
        // Child 1 is the label, so the path shows the root's type, then the label's type and text.
        fx(() -> { click(item(frame, 1)); return null; });
        Program.settle();
        assertEquals(List.of("AnchorPane", "Label Hello"), breadcrumb());

        fx(() -> {
            Node rootText = ((Parent) frame.getScene().lookup(".selection-bar")).getChildrenUnmodifiable().stream()
                    .filter(n -> n instanceof Text && "AnchorPane".equals(((Text) n).getText())).findFirst().get();
            // A click at 0,0 on the root's Text entry, with the same flags as the mouse helper,
            // selects that ancestor and cuts the path down to it.
            Event.fireEvent(rootText, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, true, false, true, null));
            return null;
        });
        Program.settle();
        assertTrue(fx(() -> selected(frame)) instanceof AnchorPane);
        assertEquals(List.of("AnchorPane"), breadcrumb());

        // the menu button beside the path lists it too
        fx(() -> { click(item(frame, 0)); return null; });
        Program.settle();
        // The menu button is looked up inside the selection bar. Its items are copied on the
        // JavaFX thread, so later reads do not touch the live list.
        MenuButton path = fx(() -> (MenuButton) frame.getScene().lookup(".selection-bar").lookup(".menu-button"));
        List<MenuItem> items = fx(() -> List.copyOf(path.getItems()));
        assertEquals(List.of("AnchorPane", "Button OK"), fx(() -> items.stream().map(MenuItem::getText).collect(Collectors.toList())));
        fx(() -> { items.get(0).fire(); return null; });
        Program.settle();
        assertTrue(fx(() -> selected(frame)) instanceof AnchorPane);
    }

    @Test
    void messagesIndicatorCountsWarningsAndClearAllEmptiesTheList() throws Exception {
        Button indicator = fx(() -> (Button) frame.getScene().lookup(".messages-button-indicator"));
        // Two warnings are printed, so the indicator is expected to read "2".
        fx(() -> { frame.printWarning("first problem"); frame.printWarning("second problem"); return null; });
        Program.settle();
        assertEquals("2", fx(() -> indicator.getText()));

        fx(() -> { indicator.fire(); return null; });
        Program.settle();
        // The messages list is found as the showing window, other than the frame's stage, that
        // holds the clear button. get() fails when no such window is showing.
        Button clearAll = fx(() -> (Button) Window.getWindows().stream().filter(w -> w.isShowing() && w != frame.getStage())
                .map(w -> w.getScene().getRoot().lookup(".messages-clear-button")).filter(n -> n != null).findFirst().get());
        assertTrue(fx(() -> clearAll.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> "second problem".equals(((Label) n).getText()))));
        fx(() -> { clearAll.fire(); return null; });
        Program.settle();
        // Clear All is expected both to empty the project's messages and to close its own window.
        assertEquals(List.of(), fx(() -> List.copyOf(frame.getProject().getMessages())));
        assertFalse(fx(() -> clearAll.getScene().getWindow().isShowing()));
    }

    @Test
    void cssPanelShowsTheRulesOfTheSelectedNode() throws Exception {
        // This item is looked up by its text, since the test names it by text rather than by id.
        fire("Show CSS Panel");
        assertTrue(fx(() -> frame.cssPanelShown()));
        fx(() -> { click(item(frame, 1)); return null; });
        Thread.sleep(200); // the panel is rebuilt on the next frame
        Program.settle();
        // With the label selected, the selector field shows the matching rule ".label".
        assertEquals(".label", fx(() -> ((javafx.scene.control.TextField) frame.getCssPanel().lookup("#CSS_SELECTOR_FIELD")).getText().trim()));
        // the styles tree names the document's stylesheet for -fx-text-fill
        assertTrue(fx(() -> frame.getCssPanel().lookupAll(".tree-view").stream().anyMatch(t -> texts(((TreeView<?>) t).getRoot())
                .anyMatch(s -> s.contains("a.css")))));
        fire("Hide CSS Panel");
        assertFalse(fx(() -> frame.cssPanelShown()));
    }

    private static java.util.stream.Stream<String> texts(TreeItem<?> item) {
        // Walks the tree depth-first. An item contributes its value's text when the value is a
        // Text, the Label texts among its children when it is a Parent, and nothing otherwise,
        // before its children's items. A null root gives an empty stream.
        if (item == null) {
            return java.util.stream.Stream.empty();
        }
        Object v = item.getValue();
        java.util.stream.Stream<String> own = v instanceof Text ? java.util.stream.Stream.of(((Text) v).getText())
                : v instanceof Parent ? ((Parent) v).getChildrenUnmodifiable().stream().filter(n -> n instanceof Label)
                        .map(n -> ((Label) n).getText()) : java.util.stream.Stream.empty();
        return java.util.stream.Stream.concat(own, item.getChildren().stream().flatMap(PanelViewTest::texts));
    }
}
