/*
 * Checks that a right click on the design surface or on a hierarchy item opens a context menu
 * whose items run the same edit commands as the menu bar. rightClick feeds synthetic mouse events
 * to the scene. showingContextMenu finds the menu window that opened, and fire triggers an item by
 * its localized text. Results are checked with the EditMenuTest helpers.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.EditMenuTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.scene.SceneHelper;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The context menu a right click opens on the design surface and in the hierarchy. */
class EditContextMenuTest implements EditEmptyDocument {

    /** Moves the mouse over the middle of the node, then presses the right button there. */
    static void rightClick(Node n) throws Exception {
        Program.fx(() -> {
            // The event needs scene coordinates (the centre of the layout bounds mapped to the
            // scene) and screen coordinates (the middle of the node mapped to the screen).
            Bounds r = n.localToScene(n.getLayoutBounds());
            Point2D screen = n.localToScreen(n.getLayoutBounds().getWidth() / 2, n.getLayoutBounds().getHeight() / 2);
            for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED)) {
                boolean press = type == MouseEvent.MOUSE_PRESSED;
                // On the press the button is SECONDARY, the click count is 1, and both the
                // secondary-button-down and popup-trigger flags are set; the move carries NONE,
                // count 0 and no flags.
                SceneHelper.processMouseEvent(n.getScene(), new MouseEvent(type, r.getCenterX(), r.getCenterY(),
                        screen.getX(), screen.getY(), press ? MouseButton.SECONDARY : MouseButton.NONE, press ? 1 : 0,
                        false, false, false, false, false, false, press, false, press, false, null));
            }
            return null;
        });
        Program.settle();
    }

    @Test
    void stageContextMenuRunsTheSameCommands() throws Exception {
        // Two buttons are inserted and the second is kept, so deleting it should leave exactly one
        // Button.
        Button b = Program.fx(() -> {
            insertButton(frame);
            return insertButton(frame);
        });
        Program.settle();
        rightClick(b);
        Program.fx(() -> {
            ContextMenu menu = showingContextMenu();
            fire(menu, Utils.getI18N().getString("menu.edit.delete"));
            // Hidden after firing so that a later lookup does not find this menu still showing.
            menu.hide();
            assertEquals(List.of("Button"), kinds(root(frame)));
            assertEquals("Delete", undoText(frame));
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void hierarchyContextMenuRunsTheSameCommands() throws Exception {
        Button b = Program.fx(() -> insertButton(frame));
        Program.settle();
        // The value of the first hierarchy item found for b is the node clicked; it is looked up
        // on the FX thread.
        rightClick(Program.fx(() -> HierarchyItem.findAll(b).get(0).getValue()));
        Program.fx(() -> {
            ContextMenu menu = showingContextMenu();
            fire(menu, Utils.getI18N().getString("menu.edit.duplicate"));
            assertEquals(List.of("Button", "Button"), kinds(root(frame)));
            assertEquals("Duplicate", undoText(frame));
            menu.hide();
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    static ContextMenu showingContextMenu() {
        // Returns the first showing ContextMenu among all windows and fails the test when none is
        // open.
        for (Window w : Window.getWindows()) {
            if (w instanceof ContextMenu && w.isShowing()) {
                return (ContextMenu) w;
            }
        }
        throw new AssertionError("no context menu showing");
    }

    static void fire(ContextMenu menu, String text) {
        // Items are matched by display text, hence the localized strings. A matching item must be
        // enabled before it fires, and no match fails with the item list.
        for (MenuItem mi : menu.getItems()) {
            if (text.equals(mi.getText())) {
                assertFalse(mi.isDisable(), text);
                mi.fire();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + menu.getItems());
    }
}
