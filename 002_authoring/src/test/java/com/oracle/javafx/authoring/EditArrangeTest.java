/*
 * Checks the Arrange commands by firing menu items by id with the EditMenuTest helpers and reading
 * the root's children, whose order is the z-order. Each test starts from the empty document that
 * EditEmptyDocument sets up. The tests that edit also check that Program.errors stayed empty.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.EditMenuTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/** Arrange menu jobs (z-order, wrap, unwrap), driven through the frame's menu bar. */
class EditArrangeTest implements EditEmptyDocument {

    @Test
    void zOrderCommandsMoveTheSelectionAmongItsSiblings() throws Exception {
        // insertButton leaves c selected, so a is selected again first. Trace from a, b, c: to
        // front gives b, c, a; backward swaps a with c, giving b, a, c; to back gives a, b, c.
        // Backward at index 0 is refused, so run returns false and nothing moves; forward then
        // gives b, a, c.
        Program.fx(() -> {
            Button a = insertButton(frame);
            Button b = insertButton(frame);
            Button c = insertButton(frame);
            select(frame, a);
            assertTrue(run(frame, "bringToFrontMenuItem"));
            assertEquals(List.of(b, c, a), root(frame).getChildren());
            assertTrue(run(frame, "sendBackwardMenuItem"));
            assertEquals(List.of(b, a, c), root(frame).getChildren());
            assertTrue(run(frame, "sendToBackMenuItem"));
            assertEquals(List.of(a, b, c), root(frame).getChildren());
            assertFalse(run(frame, "sendBackwardMenuItem"), "already at the back");
            assertTrue(run(frame, "bringForwardMenuItem"));
            assertEquals(List.of(b, a, c), root(frame).getChildren());
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void wrapInEachContainerAndUnwrap() throws Exception {
        // Each row pairs a menu item id with the simple class name of the container that item
        // should create.
        String[][] wraps = {{"groupAnchorSelectionMenuItem", "AnchorPane"}, {"groupGridPaneSelectionMenuItem", "GridPane"},
            {"groupHBoxSelectionMenuItem", "HBox"}, {"groupScrollPaneSelectionMenuItem", "ScrollPane"},
            {"groupSplitPaneSelectionMenuItem", "SplitPane"}, {"groupStackPaneSelectionMenuItem", "StackPane"},
            {"groupVBoxSelectionMenuItem", "VBox"}, {"groupSelectionMenuItem", "Group"}};
        Program.fx(() -> {
            Button b = insertButton(frame);
            for (String[] wrap : wraps) {
                // Each pass must start from the lone button at the root and end there again,
                // because the next pass checks that the root holds only its new container.
                select(frame, b);
                assertTrue(run(frame, wrap[0]), wrap[1]);
                assertEquals(List.of(wrap[1]), kinds(root(frame)));
                assertTrue(contains(root(frame).getChildren().get(0), b), wrap[1]);
                select(frame, root(frame).getChildren().get(0));
                assertTrue(run(frame, "ungroupMenuItem"), wrap[1]);
                assertEquals(List.of("Button"), kinds(root(frame)));
            }
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }

    static boolean contains(Node container, Node n) {
        // Walks up from n through its parents and answers true on reaching the container.
        // ScrollPane content and SplitPane items are properties of those controls, not entries in
        // their children list, so they are checked directly when the walk fails.
        for (Node p = n; p != null; p = p.getParent()) {
            if (p == container) {
                return true;
            }
        }
        return container instanceof javafx.scene.control.ScrollPane && ((javafx.scene.control.ScrollPane) container).getContent() == n
                || container instanceof javafx.scene.control.SplitPane && ((javafx.scene.control.SplitPane) container).getItems().contains(n);
    }

    @Test
    void unwrapAndWrapOfTheRootAreRefused() throws Exception {
        Program.fx(() -> {
            insertButton(frame);
            // Selects the root itself rather than a child of it; both unwrapping and wrapping it
            // are refused.
            frame.getProject().getSelection().select(frame.getProject().getRootPath());
            assertFalse(run(frame, "ungroupMenuItem"));
            assertFalse(run(frame, "groupHBoxSelectionMenuItem"));
            select(frame, root(frame).getChildren().get(0));
            assertFalse(run(frame, "ungroupMenuItem"), "a button holds nothing to unwrap");
            assertEquals(List.of("Button"), kinds(root(frame)));
            return null;
        });
    }
}
