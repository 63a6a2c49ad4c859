/*
 * Tests the Layout and Code sections of the inspector, and fx:id suggestions, on one AnchorPane
 * document opened together with its controller source Ctl.java. select() expands a tree path,
 * switches the right area to a panel and clicks the row, then answers the selected node.
 * messages() reads the project's warnings as strings, and tests compare their count or last entry
 * before and after typing. The suggestions the tests expect follow from the fields and handlers
 * that CONTROLLER declares.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.PanelLibraryTest.*;
import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import com.oracle.javafx.authoring.internal.AreaPanel;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inspector > Layout (anchors, sizes, grid cell and margin, row and column constraints) and Inspector > Code
 * (controller class, event handlers suggested from the controller source beside the document, warnings).
 */
class PanelLayoutCodeTest implements PanelNoErrors {

    /**
     * The Button uses ok and onOk, while gone and other are declared but unused, which decides
     * which names are suggested.
     */
    static final String CONTROLLER = "package demo;\nimport javafx.fxml.FXML;\npublic class Ctl {\n"
            + "    @FXML private Button ok;\n    @FXML private Label gone;\n"
            + "    @FXML void onOk(ActionEvent e) {}\n    @FXML void other() {}\n}\n";
    /**
     * The Button starts with a left anchor of 10; the GridPane has two columns and one row, with
     * its Label in column 1.
     */
    static final String DOC = "<AnchorPane xmlns:fx=\"http://javafx.com/fxml\" fx:controller=\"demo.Ctl\" prefWidth=\"400\" prefHeight=\"300\">\n"
            + "<children>\n<Button fx:id=\"ok\" text=\"OK\" layoutX=\"10\" layoutY=\"10\" onAction=\"#onOk\" AnchorPane.leftAnchor=\"10.0\"/>\n"
            + "<GridPane layoutX=\"100\" layoutY=\"100\"><children><Label text=\"g\" GridPane.columnIndex=\"1\"/></children>\n"
            + "<columnConstraints><ColumnConstraints prefWidth=\"50\"/><ColumnConstraints prefWidth=\"50\"/></columnConstraints>\n"
            + "<rowConstraints><RowConstraints prefHeight=\"30\"/></rowConstraints></GridPane>\n</children>\n</AnchorPane>\n";

    static Frame frame;

    @BeforeAll
    static void openDocument() throws Exception {
        frame = open(DOC, "Ctl.java", CONTROLLER);
    }

    /**
     * Expands each proper prefix of the path before clicking: {1, 0} expands {1}, the GridPane,
     * then clicks {1, 0}, the Label. An empty path expands nothing and selects the root.
     */
    static Node select(String panel, int... path) throws Exception {
        for (int i = 1; i < path.length; i++) {
            int[] parent = java.util.Arrays.copyOf(path, i);
            fx(() -> { item(frame, parent).setExpanded(true); return null; });
        }
        Program.settle();
        // The panel is switched before the click, in the same call.
        fx(() -> { frame.getRight().selectPanel(panel); click(item(frame, path)); return null; });
        Program.settle();
        return fx(() -> selected(frame));
    }

    static List<String> messages() {
        // Message texts in the project's order, so the newest warning is last.
        return frame.getProject().getMessages().stream().map(Project.Message::getMessage).collect(Collectors.toList());
    }

    @Test
    void anchorsAndSizesOfAButtonInAnAnchorPane() throws Exception {
        Button button = (Button) select(AreaPanel.LAYOUT_PANEL, 0);
        TextField top = fx(() -> (TextField) byId(frame.getRight(), "layoutPresenterTfTop"));
        TextField left = fx(() -> (TextField) byId(frame.getRight(), "layoutPresenterTfLeft"));
        // A left anchor of 10.0 is shown as "10".
        assertEquals("10", fx(() -> left.getText()));
        fx(() -> { type(top, "20"); return null; });
        assertEquals(20.0, fx(() -> AnchorPane.getTopAnchor(button)));
        // not a number: refused, the anchor and the field keep the old value
        fx(() -> { type(left, "x"); return null; });
        assertEquals(10.0, fx(() -> AnchorPane.getLeftAnchor(button)));
        assertEquals("10", fx(() -> left.getText()));

        // Pref Width is edited through a ComboBox.
        fx(() -> { type((ComboBox<?>) row(frame, "Pref Width"), "120"); return null; });
        assertEquals(120.0, fx(() -> button.getPrefWidth()));
    }

    @Test
    void gridCellMarginAndColumnConstraints() throws Exception {
        Label label = (Label) select(AreaPanel.LAYOUT_PANEL, 1, 0);
        // Moves the Label from column 1 to column 0.
        fx(() -> { type((TextField) byId(frame.getRight(), "GridPane.columnIndexTextField"), "0"); return null; });
        assertEquals(0, (int) fx(() -> GridPane.getColumnIndex(label)));
        // One value typed into Margin sets the top inset, which is the only side checked.
        fx(() -> { type((TextField) row(frame, "Margin").lookup(".text-field"), "5"); return null; });
        assertEquals(5.0, fx(() -> GridPane.getMargin(label).getTop()));

        GridPane grid = (GridPane) select(AreaPanel.LAYOUT_PANEL, 1);
        // The Columns list shows one entry per ColumnConstraints: two here.
        ListView<?> columns = fx(() -> (ListView<?>) byId(frame.getRight(), "Columns").lookup(".list-view"));
        assertEquals(2, (int) fx(() -> columns.getItems().size()));
        // Column 1 is selected before the + menu is used; the test checks only that the count
        // grows to three.
        fx(() -> { columns.getSelectionModel().select(1); return null; });
        Program.settle();
        MenuButton add = fx(() -> (MenuButton) byId(frame.getRight(), "Columns").lookup(".list-plus-button"));
        fx(() -> { add.show(); add.getItems().get(1).fire(); add.hide(); return null; });
        Program.settle();
        assertEquals(3, (int) fx(() -> grid.getColumnConstraints().size()));
    }

    @Test
    void handlersAreSuggestedFromTheControllerAndUnknownOnesWarned() throws Exception {
        select(AreaPanel.CODE_PANEL, 0);
        ComboBox<?> onAction = fx(() -> (ComboBox<?>) row(frame, "On Action"));
        assertEquals("#onOk", fx(() -> onAction.getEditor().getText()));
        fx(() -> { onAction.show(); return null; });
        // Both handler methods of Ctl are offered with a leading "#", in source order.
        assertEquals(List.of("#onOk", "#other"), fx(() -> List.copyOf(onAction.getItems())));
        fx(() -> { onAction.hide(); return null; });

        int before = fx(() -> messages().size());
        fx(() -> { type(onAction, "#other"); return null; });
        // A handler that Ctl declares adds no warning.
        assertEquals(before, (int) fx(() -> messages().size()));
        fx(() -> { type(onAction, "#nothere"); return null; });
        // An unknown handler adds a warning naming it, and the editor still keeps the typed text.
        assertTrue(fx(() -> messages().get(messages().size() - 1)).contains("#nothere"), () -> messages().toString());
        assertEquals("#nothere", fx(() -> onAction.getEditor().getText()));
    }

    @Test
    void fxIdsAreSuggestedFromTheControllerAndUnknownOrTakenOnesWarned() throws Exception {
        select(AreaPanel.PROPERTIES_PANEL, 1, 0);
        ComboBox<?> fxId = fx(() -> (ComboBox<?>) row(frame, "fx:id"));
        fx(() -> { fxId.show(); return null; });
        // Only "gone" is offered, since the Button already uses "ok".
        assertEquals(List.of("gone"), fx(() -> List.copyOf(fxId.getItems())));
        fx(() -> { fxId.hide(); type(fxId, "lab"); return null; });
        // "lab" is not a field of Ctl, so the last warning names it.
        assertTrue(fx(() -> messages().get(messages().size() - 1)).contains("lab"));
        fx(() -> { type(fxId, "ok"); return null; });
        // "ok" already belongs to the Button, so the last warning says so.
        assertTrue(fx(() -> messages().get(messages().size() - 1)).contains("already"));
        // Two undos, one for each id typed above.
        fx(() -> { menuItem(frame, "undoMenuItem").fire(); menuItem(frame, "undoMenuItem").fire(); return null; });
    }

    @Test
    void aControllerClassWithoutSourceGivesNoSuggestions() throws Exception {
        // An empty path selects the root AnchorPane, which holds the controller attribute.
        select(AreaPanel.CODE_PANEL);
        ComboBox<?> controller = fx(() -> (ComboBox<?>) row(frame, "Controller class"));
        fx(() -> { controller.show(); return null; });
        assertEquals(List.of("demo.Ctl"), fx(() -> List.copyOf(controller.getItems())));
        fx(() -> { controller.hide(); type(controller, "demo.Nope"); return null; });
        // The screen data keeps the typed name while the project resolves no controller class for
        // it.
        assertEquals("demo.Nope", fx(() -> frame.getProject().getScreenData().getControllerClass()));
        assertNull(fx(() -> frame.getProject().getFXMLControllerClass()));

        select(AreaPanel.CODE_PANEL, 0);
        ComboBox<?> onAction = fx(() -> (ComboBox<?>) row(frame, "On Action"));
        fx(() -> { onAction.show(); return null; });
        // With no resolved controller no handlers are suggested.
        assertEquals(List.of(), fx(() -> List.copyOf(onAction.getItems())));
        fx(() -> { onAction.hide(); return null; });

        select(AreaPanel.CODE_PANEL);
        // Typing demo.Ctl back resolves the controller again and leaves the shared frame as it
        // was.
        fx(() -> { type((ComboBox<?>) row(frame, "Controller class"), "demo.Ctl"); return null; });
        assertNotNull(fx(() -> frame.getProject().getFXMLControllerClass()));
    }
}
