/*
 * Tests moving, reparenting and resizing by drag on the BUTTONS document. Layout positions, pref
 * sizes, parents and child order are read back after each gesture. Undo is checked in reverse
 * order.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/** Jobs 39, 40: move/reparent by drag with snapping and drop targets, resize by handles with size guides. */
class SurfaceMoveTest {

    /**
     * Answers layoutX and layoutY, the values a move drag changes.
     */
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
        // Moving b1 from (20,20) by (40,3) would give (60,23), but its top snaps back to y 20.
        assertArrayEquals(new double[] {60, 20}, xy(b1));
        menu(frame, "undoMenuItem");
        assertArrayEquals(new double[] {20, 20}, xy(b1));
        // Ctrl turns snapping off
        drag(frame, p, p.add(40, 3), true);
        // With Ctrl held the raw offset stays, giving (60,23).
        assertArrayEquals(new double[] {60, 23}, xy(b1));
        // dropped into the box: reparented
        Node b2 = node(frame, "b2");
        click(frame, at(b2, .5, .5), 1, false, false);
        drag(frame, at(b2, .5, .5), at(node(frame, "box"), .8, .8), false);
        assertEquals("box", Program.fx(() -> b2.getParent().getId()));
        // the selection handles followed it into the box: its corner handle resizes it
        Point2D corner = at(b2, 1, 1);
        double width = Program.fx(() -> b2.getLayoutBounds().getWidth());
        drag(frame, corner, corner.add(30, 0), false);
        // The corner drag writes prefWidth as the old width plus 30, within 1 px.
        assertEquals(width + 30, Program.fx(() -> ((Button) b2).getPrefWidth()), 1);
        menu(frame, "undoMenuItem");
        // The two undos take back the resize and then the reparent, so b2 is back in root.
        menu(frame, "undoMenuItem");
        assertEquals("root", Program.fx(() -> b2.getParent().getId()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void bottomRightHandleResizesAndUndoes() throws Exception {
        Frame frame = load(BUTTONS);
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        Point2D corner = at(b1, 1, 1);
        double[] size = Program.fx(() -> new double[] {b1.getLayoutBounds().getWidth(), b1.getLayoutBounds().getHeight()});
        // the right edge snaps onto b2's left edge (x 150) from 3 px away
        drag(frame, corner, new Point2D(at(node(frame, "b2"), 0, 0).getX() - 3, corner.getY() + 10), false);
        assertEquals(130, Program.fx(() -> ((Button) b1).getPrefWidth()));
        menu(frame, "undoMenuItem");
        drag(frame, corner, corner.add(30, 10), false);
        assertArrayEquals(new double[] {size[0] + 30, size[1] + 10}, Program.fx(() -> new double[] {
                ((Button) b1).getPrefWidth(), ((Button) b1).getPrefHeight()}), .5);
        menu(frame, "undoMenuItem");
        // After the undo, prefWidth is back to USE_COMPUTED_SIZE, the value it had before any
        // resize.
        assertEquals(Button.USE_COMPUTED_SIZE, Program.fx(() -> ((Button) b1).getPrefWidth()));
        // the root's top-left handle sizes it but never moves it
        Pane root = (Pane) node(frame, "root");
        // The click 3 px above the root's top edge selects the root.
        click(frame, at(root, .5, 0).subtract(0, 3), 1, false, false);
        assertEquals(List.of("root"), selected(frame));
        drag(frame, at(root, 0, 0), at(root, 0, 0).subtract(20, 10), false);
        // Pulling the top-left corner up and left by (20,10) grows the pref size to 420 by 310,
        // while the layout position stays (0,0).
        assertArrayEquals(new double[] {420, 310, 0, 0}, Program.fx(() -> new double[] {
                root.getPrefWidth(), root.getPrefHeight(), root.getLayoutX(), root.getLayoutY()}));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void dropOntoAChildOfAnHBoxAppendsToTheHBox() throws Exception {
        Frame frame = load(BUTTONS.replace("</children></AnchorPane>", "<HBox id=\"hbox\" layoutX=\"250\" layoutY=\"120\" "
                + "prefWidth=\"140\" prefHeight=\"40\"><children><Button id=\"h1\" text=\"H1\"/><Button id=\"h2\" text=\"H2\"/>"
                + "</children></HBox></children></AnchorPane>"));
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        // The drop point is at 0.9 of h1's width, on a child of the HBox.
        drag(frame, at(b1, .5, .5), at(node(frame, "h1"), .9, .5), false);
        // b1 is appended after h1 and h2 rather than placed next to h1, and it stays selected.
        assertEquals(List.of("h1", "h2", "b1"), Program.fx(() -> b1.getParent().getChildrenUnmodifiable().stream()
                .map(Node::getId).collect(java.util.stream.Collectors.toList())));
        assertEquals(List.of("b1"), selected(frame));
        assertEquals(List.of(), Program.errors);
    }
}
