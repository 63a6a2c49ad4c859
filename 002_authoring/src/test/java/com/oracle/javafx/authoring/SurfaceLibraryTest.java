/*
 * Tests dropping a new Button from the Library by firing synthetic mouse events straight at the
 * pressed Library item. dragButtonTo presses and drags the item, and the test then releases it.
 * The drop point is in a container on the stage, on a Hierarchy row, after an Escape, or off the
 * stage. Results are read from the target container's children, and undo is checked for the first
 * drop.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import com.oracle.javafx.authoring.internal.AreaPanel;

/**
 * Job 44: a new component dragged from the Library onto the stage. The Library's drag is a mouse drag (not an OS
 * drag): its events go on reaching the pressed Library item while the pointer is over the stage.
 */
class SurfaceLibraryTest {

    /**
     * The point is passed as both local and screen coordinates. The primary button is down for
     * every type except MOUSE_RELEASED, and stillSincePress is set only for MOUSE_PRESSED.
     */
    static void fireAt(Node target, EventType<MouseEvent> type, Point2D p) throws Exception {
        Program.fx(() -> {
            Event.fireEvent(target, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                    false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false,
                    type == MouseEvent.MOUSE_PRESSED, null));
            return null;
        });
    }

    /** Presses the Library's "Button" item and drags it to the point, without releasing; answers the item. */
    static Label dragButtonTo(Frame frame, Point2D to) throws Exception {
        Label item = Program.fx(() -> {
            @SuppressWarnings("unchecked")
            ListView<Label> list = (ListView<Label>) frame.getPanel(AreaPanel.LIBRARY_PANEL).lookup(".list-view");
            // get() throws if no item's text is Button.
            Label l = list.getItems().stream().filter(x -> "Button".equals(x.getText())).findFirst().get();
            // The item is scrolled into view and settled, so that at() gives a point on the
            // visible item.
            list.scrollTo(l);
            return l;
        });
        Program.settle();
        Point2D from = at(item, .5, .5);
        fireAt(item, MouseEvent.MOUSE_PRESSED, from);
        // The drag takes five equal steps. From (0,0) to (100,50), the steps are (20,10), (40,20),
        // (60,30), (80,40) and (100,50).
        for (int i = 1; i <= 5; i++) {
            fireAt(item, MouseEvent.MOUSE_DRAGGED, from.add(to.subtract(from).multiply(i / 5.0)));
        }
        return item;
    }

    @Test
    void dragFromTheLibraryDropsANewComponentIntoAContainerOnTheStageOrInTheHierarchy() throws Exception {
        Frame frame = load(BUTTONS);
        Pane box = (Pane) node(frame, "box");
        Point2D to = at(box, .3, .3);
        fireAt(dragButtonTo(frame, to), MouseEvent.MOUSE_RELEASED, to);
        Program.settle();
        // The box held one child, and the new Button is appended as the second.
        assertEquals(2, Program.fx(() -> box.getChildren().size()));
        assertEquals("Button", Program.fx(() -> box.getChildren().get(1).getClass().getSimpleName()));
        menu(frame, "undoMenuItem");
        assertEquals(1, Program.fx(() -> box.getChildren().size()));
        // onto the box's row in the Hierarchy
        Node row = Program.fx(() -> (Node) PanelLibraryTest.item(frame, 2).getValue());
        Point2D onRow = at(row, .3, .5);
        fireAt(dragButtonTo(frame, onRow), MouseEvent.MOUSE_RELEASED, onRow);
        Program.settle();
        assertEquals(2, Program.fx(() -> box.getChildren().size()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void libraryDragCancelledByEscapeOrReleasedOffTheStageInsertsNothing() throws Exception {
        Frame frame = load(BUTTONS);
        Pane root = (Pane) node(frame, "root");
        Point2D to = at(root, .5, .8);
        Label item = dragButtonTo(frame, to);
        Program.fx(() -> {
            // The Escape key goes to the focused node while the button is still held.
            Event.fireEvent(frame.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE,
                    false, false, false, false));
            return null;
        });
        fireAt(item, MouseEvent.MOUSE_RELEASED, to);
        Program.settle();
        // The root keeps its three children, so the cancelled drag inserted nothing.
        assertEquals(3, Program.fx(() -> root.getChildren().size()));
        // 30 px below the item is still inside the Library, off the stage.
        Point2D library = at(item, .5, .5).add(0, 30);
        fireAt(dragButtonTo(frame, library), MouseEvent.MOUSE_RELEASED, library);
        Program.settle();
        assertEquals(3, Program.fx(() -> root.getChildren().size()));
        assertEquals(List.of(), Program.errors);
    }
}
