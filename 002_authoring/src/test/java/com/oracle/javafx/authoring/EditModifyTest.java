/*
 * Checks the Insert and Modify menu commands with the EditMenuTest helpers on the shared frame,
 * starting from the empty document that EditEmptyDocument sets up. Most tests insert a node into
 * the root and fire commands by item id. They then read the node's properties, the root's child
 * kinds or the undo text; last() returns the newest root child.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.EditMenuTest.*;
import static com.oracle.javafx.authoring.Program.menuItem;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.Test;

/** Insert menu and Modify menu jobs, driven through the frame's menu bar. */
class EditModifyTest implements EditEmptyDocument {

    static Node last() {
        // Assumes the root has at least one child; inserts append, so this is the node just
        // inserted.
        List<Node> children = root(frame).getChildren();
        return children.get(children.size() - 1);
    }

    @Test
    void insertMenuAddsOneItemOfEachCategory() throws Exception {
        Program.fx(() -> {
            // The ids are the submenu id followed by the item's display name and MenuItem, spaces
            // included.
            String[] items = {"insertContainersMenu/HBoxMenuItem", "insertControlsMenu/Menu ButtonMenuItem",
                "insertMiscellaneousMenu/RegionMenuItem", "insertShapesMenu/CircleMenuItem",
                "insertChartsMenu/Bar ChartMenuItem"};
            for (String id : items) {
                // The root is reselected before every insert so each one lands in the root, in
                // list order, giving the kinds checked below.
                frame.getProject().getSelection().select(frame.getProject().getRootPath());
                assertTrue(run(frame, id), id);
            }
            assertEquals(List.of("HBox", "MenuButton", "Region", "Circle", "BarChart"), kinds(root(frame)));
            // menu content goes beside the selected item of the menu button
            MenuButton mb = (MenuButton) root(frame).getChildren().get(1);
            // The selection's parent is the menu button's path and its target is an indexed
            // reference to the first item, so the Menu Item insert adds one entry to getItems.
            frame.getProject().getSelection().select(path(frame, mb), new ComponentIndexedReference(mb, mb.getItems().get(0)));
            int before = mb.getItems().size();
            assertTrue(run(frame, "insertMenu ContentMenu/Menu ItemMenuItem"));
            assertEquals(before + 1, mb.getItems().size());
            assertEquals("Insert", undoText(frame));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void menuContentIsRefusedOutsideAMenu() throws Exception {
        Program.fx(() -> {
            frame.getProject().getSelection().select(frame.getProject().getRootPath());
            // With the root selected, the Menu Item command is refused and the root stays empty.
            assertFalse(run(frame, "insertMenu ContentMenu/Menu ItemMenuItem"));
            assertEquals(List.of(), kinds(root(frame)));
            return null;
        });
    }

    @Test
    void effectMenuSetsTheEffect() throws Exception {
        Program.fx(() -> {
            Button b = insertButton(frame);
            // Opening Modify runs validation, so the submenu's disable flag is current when read.
            open(frame, "modifyMenu");
            assertFalse(menuItem(frame, "addEffectMenu").isDisable());
            assertTrue(run(frame, "addEffectMenu/Drop ShadowMenuItem"));
            assertTrue(b.getEffect() instanceof DropShadow);
            // Undo returns the effect to null, its value on a new button.
            assertTrue(run(frame, "undoMenuItem"));
            assertNull(b.getEffect());
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void popupControlMenuAddsTooltipAndContextMenu() throws Exception {
        Program.fx(() -> {
            Button b = insertButton(frame);
            // Each popup command attaches to the selected button: first a tooltip, then a context
            // menu.
            assertTrue(run(frame, "addPopupControlMenu/TooltipMenuItem"));
            assertNotNull(b.getTooltip());
            assertTrue(run(frame, "addPopupControlMenu/Context MenuMenuItem"));
            assertNotNull(b.getContextMenu());
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void fitToParentAndUseComputedSizes() throws Exception {
        Program.fx(() -> {
            frame.getProject().getSelection().select(frame.getProject().getRootPath());
            // Fit to Parent is refused at the root. On an inserted Pane inside the AnchorPane
            // root, it sets the anchors to 0.0. Use Computed Sizes then sets a pref width of 123
            // back to USE_COMPUTED_SIZE.
            assertFalse(run(frame, "fitToParentMenuItem"), "not for the root");
            assertTrue(run(frame, "insertContainersMenu/PaneMenuItem"));
            Region pane = (Region) last();
            assertTrue(run(frame, "fitToParentMenuItem"));
            assertEquals(0.0, AnchorPane.getTopAnchor(pane));
            assertEquals(0.0, AnchorPane.getRightAnchor(pane));
            pane.setPrefWidth(123);
            assertTrue(run(frame, "useComputedSizesMenuItem"));
            assertEquals(Region.USE_COMPUTED_SIZE, pane.getPrefWidth());
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void gridMenuAddsMovesDeletesRowsAndChangesSpan() throws Exception {
        Program.fx(() -> {
            Button b = insertButton(frame);
            // Wrapping the button makes a GridPane, which is then selected for the row and column
            // commands.
            assertTrue(run(frame, "groupGridPaneSelectionMenuItem"));
            GridPane grid = (GridPane) last();
            select(frame, grid);
            // Rows are counted relative to the grid's starting count. Trace: two Add Row Below
            // give rows + 2, Move Row Above keeps the count, and Delete Row gives rows + 1.
            int rows = grid.getRowConstraints().size();
            open(frame, "modifyMenu");
            assertFalse(menuItem(frame, "gridPaneMenu").isDisable());
            assertTrue(run(frame, "addRowBelowMenuItem"));
            assertTrue(run(frame, "addRowBelowMenuItem"));
            assertEquals(rows + 2, grid.getRowConstraints().size());
            assertEquals("Add Row Below", undoText(frame));
            assertTrue(run(frame, "moveRowAboveMenuItem"));
            assertTrue(run(frame, "deleteRowMenuItem"));
            assertEquals(rows + 1, grid.getRowConstraints().size());
            assertTrue(run(frame, "addColumnAfterMenuItem"));

            select(frame, b);
            // With the button selected, its row span goes 1, 2, 1, and a further decrease is
            // refused.
            assertTrue(run(frame, "increaseRowSpanMenuItem"));
            assertEquals(2, GridPane.getRowSpan(b));
            assertTrue(run(frame, "decreaseRowSpanMenuItem"));
            assertFalse(run(frame, "decreaseRowSpanMenuItem"), "span is back to one");
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void gridCommandsAreDisabledOutsideAGridPane() throws Exception {
        Program.fx(() -> {
            // With a button directly under the AnchorPane root, the Grid submenu and its commands
            // are disabled.
            insertButton(frame);
            open(frame, "modifyMenu");
            assertTrue(menuItem(frame, "gridPaneMenu").isDisable());
            assertFalse(run(frame, "addRowBelowMenuItem"));
            assertFalse(run(frame, "increaseRowSpanMenuItem"));
            return null;
        });
    }
}
