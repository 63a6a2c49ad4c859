/*
 * Tests the Properties section of the inspector against a frame opened from DOC together with the
 * stylesheet a.css. Before each test the first Button's row is clicked and that node is stored in
 * button, so most tests edit it. Tests of mixed values and durations open their own small
 * documents and close them when done. Editors are driven through helpers such as row and type,
 * dropDown opens popup choosers, and many tests finish with the undo menu item.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.PanelLibraryTest.*;
import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;


import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.presenters.PropertyDropDownEditor;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inspector > Properties: each kind of editor changes the selected node through an undoable transaction, bad values
 * are refused, CSS-ruled properties are read-only; the inspector search filters the properties.
 */
class PanelInspectorTest implements PanelNoErrors {

    /** The button's font is set in the document: a font only inherited from the tool's theme is CSS-ruled. */
    static final String DOC = "<?import javafx.scene.text.*?>\n"
            + "<VBox xmlns:fx=\"http://javafx.com/fxml\" prefWidth=\"300\" prefHeight=\"200\" stylesheets=\"@a.css\">\n"
            + "<children>\n<Button fx:id=\"ok\" text=\"OK\"><font><Font size=\"13\"/></font></Button>\n<Label text=\"Hello\"/>\n"
            + "<Button text=\"Two\"/>\n</children>\n</VBox>\n";

    /**
     * Shared by all tests of this class.
     */
    static Frame frame;
    /**
     * Reassigned before each test from the current selection.
     */
    static Button button;

    @BeforeAll
    static void openDocument() throws Exception {
        // In a.css, the .label rule gives the Label a CSS-ruled Text Fill, and .big is the class
        // the Style Class + menu offers.
        frame = open(DOC, "a.css", ".label { -fx-text-fill: red; }\n.big { -fx-opacity: 0.9; }\n");
        // The Properties panel is chosen once for the shared frame; frames opened inside tests
        // choose it themselves.
        fx(() -> { frame.getRight().selectPanel(AreaPanel.PROPERTIES_PANEL); return null; });
    }

    @BeforeEach
    void selectTheButton() throws Exception {
        // item(frame, 0) is the Button with fx:id "ok".
        fx(() -> { click(item(frame, 0)); return null; });
        Program.settle();
        button = (Button) fx(() -> selected(frame));
    }

    /** Opens the drop-down of a property (as a press on its button does) and answers the node with this id in it. */
    static Node dropDown(String name, String selector) {
        // Presses the editor's menu button at (3, 3), then scans all windows for a showing popup
        // whose scene contains the selector, and answers that match. It answers null when no popup
        // matches, which the CSS-ruled test relies on.
        Node editor = row(frame, name);
        mouse(editor.lookup(".menu-button"), MouseEvent.MOUSE_PRESSED, 3, 3);
        for (Window w : Window.getWindows()) {
            if (w instanceof PopupWindow && w.isShowing() && w.getScene().getRoot().lookup(selector) != null) {
                return w.getScene().getRoot().lookup(selector);
            }
        }
        return null;
    }

    @Test
    void textEditChangesTheNodeAndUndoRestoresNodeAndEditor() throws Exception {
        TextField text = fx(() -> (TextField) row(frame, "Text").lookup(".text-field"));
        fx(() -> { type(text, "Go"); return null; });
        // No settle runs between typing and the check: the node holds the new text as soon as type
        // returns.
        assertEquals("Go", fx(() -> button.getText()));

        fx(() -> { menuItem(frame, "undoMenuItem").fire(); return null; });
        Program.settle();
        assertEquals("OK", fx(() -> button.getText()));
        // After the undo the editor is looked up again, and its field also shows the restored
        // text.
        assertEquals("OK", fx(() -> ((TextField) row(frame, "Text").lookup(".text-field")).getText()));
    }

    @Test
    void aMultipleSelectionIsEditedAtOnce() throws Exception {
        // Ctrl+click on the other button's row adds it to the selection (the inspector shows one class at a time)
        fx(() -> {
            // item(frame, 2) is the second Button, "Two".
            Node row = (Node) item(frame, 2).getValue();
            javafx.geometry.Point2D p = row.localToScene(5, 5);
            // Among the event flags only controlDown is set as a modifier, with the primary button
            // down, one click and synthesized true; scene coordinates come from the row at (5, 5),
            // and screen coordinates are 0.
            javafx.event.Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_PRESSED, p.getX(), p.getY(), 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 1, false, true, false, false, true, false, false, true, false, true, null));
            return null;
        });
        Program.settle();
        // The committed selection holds both Buttons, and the added one is at index 1.
        assertEquals(2, (int) fx(() -> frame.getStageView().getSelection().getCommittedSelection().size()));
        Button two = (Button) fx(() -> frame.getStageView().getSelection().getCommittedSelection().get(1).getNode());
        TextField text = fx(() -> (TextField) row(frame, "Text").lookup(".text-field"));
        assertEquals("-", fx(() -> text.getPromptText())); // the texts differ
        fx(() -> { type(text, "Same"); return null; });
        assertEquals("Same", fx(() -> button.getText()));
        // One typed value reaches every selected node.
        assertEquals("Same", fx(() -> two.getText()));
        fx(() -> { menuItem(frame, "undoMenuItem").fire(); return null; });
        // A single undo restores "Two", so the edit of both nodes was one transaction.
        assertEquals("Two", fx(() -> two.getText()));
    }

    @Test
    void booleanEnumAndNumberEditors() throws Exception {
        fx(() -> { ((CheckBox) row(frame, "Wrap Text")).fire(); return null; });
        assertTrue(fx(() -> button.isWrapText()));
        // The choice is made by the enum's ordinal, which assumes the ChoiceBox lists OverrunStyle
        // constants in declaration order.
        fx(() -> { ((ChoiceBox<?>) row(frame, "Text Overrun")).getSelectionModel().select(OverrunStyle.CLIP.ordinal()); return null; });
        assertEquals(OverrunStyle.CLIP, fx(() -> button.getTextOverrun()));

        // This row's editor is itself the TextField.
        TextField gap = fx(() -> (TextField) row(frame, "Graphic Text Gap"));
        fx(() -> { type(gap, "7"); return null; });
        assertEquals(7.0, fx(() -> button.getGraphicTextGap()));
        // a value that is not a number is refused: the node and the field keep the old value
        fx(() -> { type(gap, "abc"); return null; });
        assertEquals(7.0, fx(() -> button.getGraphicTextGap()));
        // The field shows "7", not "7.0", for the whole number.
        assertEquals("7", fx(() -> gap.getText()));
    }

    @Test
    void aCheckBoxShowingMixedValuesShowsTheValueAgainOnceTheNodesAgree() throws Exception {
        // A separate two-button document keeps mixed values out of the shared frame; it is closed
        // at the end.
        Frame pair = open("<VBox xmlns:fx=\"http://javafx.com/fxml\">\n<children>\n"
                + "<Button text=\"A\"/>\n<Button text=\"B\"/>\n</children>\n</VBox>\n");
        fx(() -> { pair.getRight().selectPanel(AreaPanel.PROPERTIES_PANEL); click(item(pair, 0)); return null; });
        Program.settle();
        // Only A wraps, so A and B now differ.
        fx(() -> { ((CheckBox) row(pair, "Wrap Text")).fire(); return null; });
        Program.settle();
        // Select All adds B, whose Wrap Text differs: the check box shows mixed values
        fx(() -> { menuItem(pair, "selectAllMenuItem").fire(); return null; });
        Program.settle();
        CheckBox wrap = fx(() -> (CheckBox) row(pair, "Wrap Text"));
        assertTrue(fx(() -> wrap.isIndeterminate()));
        // both wrap, the undo mixes them again and the redo makes them agree once more
        fx(() -> { wrap.fire(); return null; });
        Program.settle();
        fx(() -> { menuItem(pair, "undoMenuItem").fire(); return null; });
        Program.settle();
        // Undo unwraps A and B again but leaves A wrapped from before, so the values are mixed
        // once more.
        assertTrue(fx(() -> wrap.isIndeterminate()));
        fx(() -> { menuItem(pair, "redoMenuItem").fire(); return null; });
        Program.settle();
        assertFalse(fx(() -> wrap.isIndeterminate()));
        assertTrue(fx(() -> wrap.isSelected()));
        fx(() -> { pair.close(); return null; });
    }

    @Test
    void durationTypedInATooltipDelayIsSet() throws Exception {
        // The Tooltip is a child of the Button, so the Button row is expanded to reach its row
        // item(tipFrame, 0, 0).
        Frame tipFrame = open("<VBox xmlns:fx=\"http://javafx.com/fxml\">\n<children>\n"
                + "<Button text=\"OK\"><tooltip><Tooltip text=\"tip\"/></tooltip></Button>\n</children>\n</VBox>\n");
        fx(() -> { tipFrame.getRight().selectPanel(AreaPanel.PROPERTIES_PANEL); item(tipFrame, 0).setExpanded(true); return null; });
        Program.settle();
        fx(() -> { click(item(tipFrame, 0, 0)); return null; });
        Program.settle();
        // The Tooltip object is kept so that it can still be checked after its frame is closed.
        Tooltip tip = fx(() -> ((Button) ((Pane) root(tipFrame)).getChildren().get(0)).getTooltip());
        TextField delay = fx(() -> (TextField) row(tipFrame, "Show Delay"));
        fx(() -> { type(delay, "2s"); return null; });
        // "2s" is read as two seconds.
        assertEquals(Duration.seconds(2), fx(() -> tip.getShowDelay()));
        fx(() -> { menuItem(tipFrame, "undoMenuItem").fire(); tipFrame.close(); return null; });
        // The undo restores one second, the default show delay of a JavaFX Tooltip.
        assertEquals(Duration.seconds(1), fx(() -> tip.getShowDelay()));
    }

    @Test
    void paintFontAndEffectChoosersInTheirDropDowns() throws Exception {
        // The paint chooser's web text field is found by id in the popup.
        TextField web = fx(() -> (TextField) dropDown("Text Fill", "#paintChooserWebTextField"));
        assertNotNull(web);
        fx(() -> { type(web, "#00ff00"); return null; });
        // #00ff00 is the color Color.LIME.
        assertEquals(Color.LIME, fx(() -> button.getTextFill()));

        fx(() -> { web.getScene().getWindow().hide(); return null; }); // as a click outside it does

        TextField size = fx(() -> (TextField) dropDown("Font", "#fontChooserSize"));
        fx(() -> { type(size, "20"); return null; });
        assertEquals(20.0, fx(() -> button.getFont().getSize()));
        fx(() -> { size.getScene().getWindow().hide(); return null; });

        // The Effect drop-down answers its + menu button, whose items are named after effect
        // classes.
        MenuButton add = fx(() -> (MenuButton) dropDown("Effect", ".list-plus-button"));
        fx(() -> { add.getItems().stream().filter(i -> "DropShadow".equals(i.getText())).findFirst().get().fire(); return null; });
        assertTrue(fx(() -> button.getEffect()) instanceof DropShadow);

        // One undo removes only the effect; the fill and font edits made earlier in this test
        // stay.
        fx(() -> { menuItem(frame, "undoMenuItem").fire(); return null; });
        assertNull(fx(() -> button.getEffect()));
    }

    @Test
    void styleAndStyleClassEditors() throws Exception {
        // the style area commits when it loses the focus
        TextArea style = fx(() -> (TextArea) row(frame, "Style"));
        // Focusing the stage first means the focus moves below give the style area a real gain and
        // loss of focus.
        fx(() -> { frame.getStage().requestFocus(); return null; });
        Program.settle();
        fx(() -> { style.requestFocus(); style.setText("-fx-opacity: 0.5;"); row(frame, "Text").lookup(".text-field").requestFocus(); return null; });
        Program.settle();
        assertEquals("-fx-opacity: 0.5;", fx(() -> button.getStyle()));
        // style text that does not parse is refused
        fx(() -> { style.requestFocus(); style.setText("-fx-opacity 0.5 {"); row(frame, "Text").lookup(".text-field").requestFocus(); return null; });
        Program.settle();
        assertEquals("-fx-opacity: 0.5;", fx(() -> button.getStyle()));

        // the + menu offers the classes of the document's stylesheets
        MenuButton add = fx(() -> (MenuButton) row(frame, "Style Class").lookup(".list-plus-button"));
        // The menu items are read while the menu is showing, then the menu is hidden before "big"
        // is fired.
        fx(() -> { add.show(); return null; });
        MenuItem big = fx(() -> add.getItems().stream().filter(i -> "big".equals(i.getText())).findFirst().get());
        fx(() -> { add.hide(); big.fire(); return null; });
        Program.settle();
        assertTrue(fx(() -> button.getStyleClass().contains("big")));
        // The class shows both on the node and in the editor's list.
        assertTrue(fx(() -> ((ListView<?>) row(frame, "Style Class").lookup(".list-view")).getItems().contains("big")));
    }

    @Test
    void aPropertySetByTheDocumentsCssIsReadOnly() throws Exception {
        // item(frame, 1) is the Label, whose Text Fill a.css sets.
        fx(() -> { click(item(frame, 1)); return null; });
        Program.settle();
        assertTrue(fx(() -> selected(frame)) instanceof Label);
        // Text Fill comes from a.css: its editor shows the value with the button to the CSS rule, and opens no chooser
        Parent fill = fx(() -> (Parent) row(frame, "Text Fill"));
        // A CSS-ruled property gets a different editor, whose second child is the Button that
        // leads to the CSS rule.
        assertFalse(fx(() -> fill instanceof PropertyDropDownEditor));
        assertTrue(fx(() -> fill.getChildrenUnmodifiable().get(1)) instanceof Button);
        // Pressing finds no popup holding the paint chooser, so dropDown answers null.
        assertNull(fx(() -> dropDown("Text Fill", "#paintChooserWebTextField")));
    }

    @Test
    void inspectorSearchShowsOnlyMatchingProperties() throws Exception {
        TextField search = fx(() -> (TextField) frame.getRight().getPanel(AreaPanel.INSPECTOR_PANEL).lookup(".search-box .text-field"));
        fx(() -> { search.setText("wrap"); return null; });
        Program.settle();
        Parent results = fx(() -> (Parent) frame.getRight().lookup(".inspector-search-results"));
        // Result rows carry ids made of the property name followed by "Value".
        assertNotNull(fx(() -> byId(results, "Wrap TextValue")));
        assertNull(fx(() -> byId(results, "Text FillValue")));
        // The search is cleared so that later tests see every property.
        fx(() -> { search.setText(""); return null; });
    }
}
