/*
 * Tests arrow-key nudging and Tab focus moves on the BUTTONS document, reading positions through
 * xy and refusals through lastMessage.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceMoveTest.xy;
import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

/** Job 45: arrow keys nudge the selection (Shift = 10 px, one undo step per key run); Tab moves the focus. */
class SurfaceKeysTest {

    @Test
    void arrowKeysNudgeOneUndoStepPerRunAndTabMovesFocus() throws Exception {
        Frame frame = load(BUTTONS);
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        // From x 20, three Shift+RIGHT presses move 3 × 10 px, to x 50.
        key(frame, KeyCode.RIGHT, true, 3);
        assertArrayEquals(new double[] {50, 20}, xy(b1));
        // A plain arrow moves 1 px, from y 20 to 21, and starts a new run.
        key(frame, KeyCode.DOWN, false, 1);
        assertArrayEquals(new double[] {50, 21}, xy(b1));
        menu(frame, "undoMenuItem");
        assertArrayEquals(new double[] {50, 20}, xy(b1));
        // The second undo takes back all three Shift presses together, returning b1 to (20,20).
        menu(frame, "undoMenuItem");
        assertArrayEquals(new double[] {20, 20}, xy(b1));

        key(frame, KeyCode.TAB, false, 1);
        assertTrue(Program.fx(() -> isIn(frame.getScene().getFocusOwner(), frame.getRight())));
        key(frame, KeyCode.TAB, true, 1);
        assertTrue(Program.fx(() -> isIn(frame.getScene().getFocusOwner(), frame.getSelectionBar())));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void arrowKeysRefuseTheRootAndAnEmptySelection() throws Exception {
        Frame frame = load(BUTTONS);
        Node root = node(frame, "root");
        // 0.9 of the root's bounds hits empty area, so the root itself is selected.
        click(frame, at(root, .9, .9), 1, false, false);
        assertEquals(List.of("root"), selected(frame));
        key(frame, KeyCode.LEFT, false, 1);
        assertEquals("The root element root cannot be moved.", lastMessage(frame));
        assertArrayEquals(new double[] {0, 0}, xy(root));
        menu(frame, "Select None");
        key(frame, KeyCode.LEFT, false, 1);
        assertEquals("No element is selected to move.", lastMessage(frame));
        assertEquals(List.of(), Program.errors);
    }

    /**
     * Walks the parent chain starting at n itself. It answers true when it meets ancestor, and
     * false at the top or when n is null.
     */
    static boolean isIn(Node n, Node ancestor) {
        for (; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
