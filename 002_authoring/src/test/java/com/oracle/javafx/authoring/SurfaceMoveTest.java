package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

/** Jobs 39, 40, 45: move/reparent by drag with snapping, resize by handles, arrow-key nudge. */
class SurfaceMoveTest {

    static double[] xy(Node n) throws Exception {
        return Program.fx(() -> new double[] {n.getLayoutX(), n.getLayoutY()});
    }

    @Test
    void dragMovesSnapsToGuidesReparentsAndUndoes() throws Exception {
        Frame frame = load(BUTTONS);
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        Point2D p = at(b1, .5, .5);
        // snapping: 3 px below b2's top edge snaps back onto it
        drag(frame, p, p.add(40, 3), false);
        assertArrayEquals(new double[] {60, 20}, xy(b1));
        menu(frame, "Undo");
        assertArrayEquals(new double[] {20, 20}, xy(b1));
        // Ctrl turns snapping off
        drag(frame, p, p.add(40, 3), true);
        assertArrayEquals(new double[] {60, 23}, xy(b1));
        // dropped into the box: reparented
        Node b2 = node(frame, "b2");
        click(frame, at(b2, .5, .5), 1, false, false);
        drag(frame, at(b2, .5, .5), at(node(frame, "box"), .8, .8), false);
        assertEquals("box", Program.fx(() -> b2.getParent().getId()));
        menu(frame, "Undo");
        assertEquals("root", Program.fx(() -> b2.getParent().getId()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void bottomRightHandleResizesAndUndoes() throws Exception {
        Frame frame = load(BUTTONS);
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        Point2D corner = at(b1, 1, 1);
        // the right edge snaps onto b2's left edge (x 150) 3 px away
        drag(frame, corner, corner.add(86, 10), false);
        assertEquals(130, Program.fx(() -> ((Button) b1).getPrefWidth()));
        menu(frame, "Undo");
        drag(frame, corner, corner.add(30, 10), true);
        assertArrayEquals(new double[] {71, 33}, Program.fx(() -> new double[] {
                ((Button) b1).getPrefWidth(), ((Button) b1).getPrefHeight()}));
        menu(frame, "Undo");
        assertEquals(Button.USE_COMPUTED_SIZE, Program.fx(() -> ((Button) b1).getPrefWidth()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void arrowKeysNudgeOneUndoStepPerRunAndTabMovesFocus() throws Exception {
        Frame frame = load(BUTTONS);
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        key(frame, KeyCode.RIGHT, true, 3);
        assertArrayEquals(new double[] {50, 20}, xy(b1));
        key(frame, KeyCode.DOWN, false, 1);
        assertArrayEquals(new double[] {50, 21}, xy(b1));
        menu(frame, "Undo");
        assertArrayEquals(new double[] {50, 20}, xy(b1));
        menu(frame, "Undo");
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

    static boolean isIn(Node n, Node ancestor) {
        for (; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
