package com.oracle.javafx.authoring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.Test;

import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;

/** Jobs 37, 38: select by click, Shift/Ctrl extend, marquee; parent ring and double-click into a container. */
class SurfaceSelectTest {

    /**
     * Package imports let the FXML use unqualified control, layout and shape tags.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n"
            + "<?import javafx.scene.layout.*?>\n<?import javafx.scene.shape.*?>\n";

    /**
     * Geometry the tests rely on: the root is 400 x 300, b1 is at (20, 20) and b2 at (150, 20).
     * The box is at (20, 120), 200 x 120, with inner at (50, 40) inside it.
     */
    static final String BUTTONS = HEAD + "<AnchorPane id=\"root\" prefWidth=\"400\" prefHeight=\"300\" xmlns:fx=\"http://javafx.com/fxml\">"
            + "<children><Button id=\"b1\" layoutX=\"20\" layoutY=\"20\" text=\"One\"/>"
            + "<Button id=\"b2\" layoutX=\"150\" layoutY=\"20\" text=\"Two\"/>"
            + "<Pane id=\"box\" layoutX=\"20\" layoutY=\"120\" prefWidth=\"200\" prefHeight=\"120\"><children>"
            + "<Button id=\"inner\" layoutX=\"50\" layoutY=\"40\" text=\"Inner\"/></children></Pane>"
            + "</children></AnchorPane>";

    /** Opens the FXML text as a document (the step after File > Open's chooser) and answers its frame. */
    static Frame load(String fxml) throws Exception {
        Program.start();
        // Keep the real (Xvfb) pointer off the window so that only the events below reach the surface.
        Program.fx(() -> { new Robot().mouseMove(2, 2); return null; });
        return Program.open(fxml);
    }

    static Node node(Frame frame, String id) throws Exception {
        // A CSS id lookup under the document's root component. It answers null when no node has
        // the id.
        return Program.fx(() -> frame.getProject().getRootComponent().lookup("#" + id));
    }

    /** Scene point at the fractions (fx, fy) of the node's bounds. */
    static Point2D at(Node n, double fx, double fy) throws Exception {
        return Program.fx(() -> {
            // Fractions outside 0..1 give points outside the node, as in a click on the backstage.
            Bounds b = n.localToScene(n.getLayoutBounds());
            return new Point2D(b.getMinX() + fx * b.getWidth(), b.getMinY() + fy * b.getHeight());
        });
    }

    static void fire(Frame frame, EventType<MouseEvent> type, Point2D p, int clicks, boolean shift, boolean ctrl)
            throws Exception {
        Program.fx(() -> {
            // Events go to the backstage glass pane, which sits over the document, so the surface
            // alone handles them.
            Node glass = frame.getStageView().getBackstagePane().getGlassPane();
            // The primary button counts as held only on press and drag.
            boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
            // Moves, enters and exits carry no button.
            MouseButton b = type == MouseEvent.MOUSE_MOVED || type == MouseEvent.MOUSE_ENTERED
                    || type == MouseEvent.MOUSE_EXITED ? MouseButton.NONE : MouseButton.PRIMARY;
            Point2D s = frame.getScene().getRoot().localToScreen(p);
            Event.fireEvent(glass, new MouseEvent(type, p.getX(), p.getY(), s.getX(), s.getY(), b, clicks,
                    shift, ctrl, false, false, down, false, false, false, false, type != MouseEvent.MOUSE_DRAGGED, null));
            return null;
        });
    }

    /** The mouse comes onto the surface at p (a fresh gesture is chosen there). */
    static void hover(Frame frame, Point2D p) throws Exception {
        // Exiting and re-entering before the move makes the surface pick its gesture anew at p.
        fire(frame, MouseEvent.MOUSE_EXITED, p, 0, false, false);
        fire(frame, MouseEvent.MOUSE_ENTERED, p, 0, false, false);
        fire(frame, MouseEvent.MOUSE_MOVED, p, 0, false, false);
    }

    static void click(Frame frame, Point2D p, int clicks, boolean shift, boolean ctrl) throws Exception {
        hover(frame, p);
        for (int c = 1; c <= clicks; c++) {
            // The click count rises with each press, so the second press of a double-click carries
            // 2.
            fire(frame, MouseEvent.MOUSE_PRESSED, p, c, shift, ctrl);
            fire(frame, MouseEvent.MOUSE_RELEASED, p, c, shift, ctrl);
            fire(frame, MouseEvent.MOUSE_CLICKED, p, c, shift, ctrl);
        }
        Program.settle();
    }

    /** Press at from, drag to to, release; ctrl is held after the press (it turns snapping off in a move). */
    static void drag(Frame frame, Point2D from, Point2D to, boolean ctrl) throws Exception {
        hover(frame, from);
        // The press never carries Ctrl, only the drags and the release that follow it.
        fire(frame, MouseEvent.MOUSE_PRESSED, from, 1, false, false);
        for (int i = 1; i <= 5; i++) {
            fire(frame, MouseEvent.MOUSE_DRAGGED, from.add(to.subtract(from).multiply(i / 5.0)), 1, false, ctrl);
        }
        fire(frame, MouseEvent.MOUSE_RELEASED, to, 1, false, ctrl);
        Program.settle();
    }

    /** Presses the key (held for presses key repeats) and releases it, with the design surface focused. */
    static void key(Frame frame, KeyCode code, boolean shift, int presses) throws Exception {
        Program.fx(() -> {
            // Focuses the design surface first, so the keys go to whatever owns the focus inside
            // it.
            frame.getStageView().requestFocus();
            Node target = frame.getScene().getFocusOwner();
            // The presses form one held run that ends with a single release. Nudges count one undo
            // step per run.
            for (int i = 0; i < presses; i++) {
                Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, false, false, false));
            }
            Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, shift, false, false, false));
            return null;
        });
        Program.settle();
    }

    /** The text of the last message in the message bar. */
    static String lastMessage(Frame frame) throws Exception {
        return Program.fx(() -> {
            List<Project.Message> m = frame.getProject().getMessages();
            // Answers null when no message has been posted.
            return m.isEmpty() ? null : m.get(m.size() - 1).getMessage();
        });
    }

    /** Fires the menu bar item with this text or id (Edit > Undo is "undoMenuItem": its text names the last change). */
    static void menu(Frame frame, String text) throws Exception {
        Program.fx(() -> {
            List<MenuItem> items = new ArrayList<>();
            // Seeds the list with the top-level menus. The loop below appends each menu's items as
            // it reaches them, so nested menus are searched breadth-first.
            for (Menu m : ((MenuBar) frame.getScene().getRoot().lookup(".menu-bar")).getMenus()) {
                items.add(m);
            }
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Menu) {
                    // as when the menu opens: its validation brings the items' labels and states up to date
                    Event.fireEvent(items.get(i), new Event(MenuItem.MENU_VALIDATION_EVENT));
                    items.addAll(((Menu) items.get(i)).getItems());
                }
                // The first item whose text or id matches is fired.
                if (text.equals(items.get(i).getText()) || text.equals(items.get(i).getId())) {
                    items.get(i).fire();
                    return null;
                }
            }
            throw new AssertionError("no menu item " + text);
        });
        Program.settle();
    }

    /** The ids of the selected components. */
    static List<String> selected(Frame frame) throws Exception {
        return Program.fx(() -> {
            List<String> ids = new ArrayList<>();
            for (ComponentReference r : frame.getProject().getSelection().getSelection()) {
                // Each selected reference's child component is a scene node, and its id is
                // collected.
                ids.add(((Node) r.getChildComponent()).getId());
            }
            return ids;
        });
    }

    @Test
    void clickShiftClickAndMarqueeSelect() throws Exception {
        Frame frame = load(BUTTONS);
        click(frame, at(node(frame, "b1"), .5, .5), 1, false, false);
        assertEquals(List.of("b1"), selected(frame));
        click(frame, at(node(frame, "b2"), .5, .5), 1, true, false);
        assertEquals(List.of("b1", "b2"), selected(frame));
        click(frame, at(node(frame, "b1"), .5, .5), 1, false, true);
        assertEquals(List.of("b2"), selected(frame));
        Node root = node(frame, "root");
        // The marquee runs from (8, 6) to (240, 60) in the root. That fully covers b1 and b2 but
        // not the box at y 120. The check ignores selection order.
        drag(frame, at(root, .02, .02), at(root, .6, .2), false);
        assertEquals(Set.of("b1", "b2"), Set.copyOf(selected(frame)));
        // a click on the backstage beside the document clears the selection
        click(frame, at(root, -.1, .5), 1, false, false);
        assertEquals(List.of(), selected(frame));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void doubleClickEntersAContainerAndTheParentRingLeavesIt() throws Exception {
        Frame frame = load(BUTTONS);
        Node box = node(frame, "box");
        // The point at .1, .9 of the box is (20, 108) inside it, clear of inner. The double-click
        // makes the box the scope.
        click(frame, at(box, .1, .9), 2, false, false);
        assertEquals(box, Program.fx(() -> frame.getProject().getSelection().getScope()));
        click(frame, at(node(frame, "inner"), .5, .5), 1, false, false);
        assertEquals(List.of("inner"), selected(frame));
        // the parent ring lies just outside the scope container's bounds
        Point2D ring = at(box, .5, 0).subtract(0, 3);
        // A click on the ring selects the scope container and moves the scope up to its parent.
        click(frame, ring, 1, false, false);
        assertEquals(List.of("box"), selected(frame));
        assertEquals(node(frame, "root"), Program.fx(() -> frame.getProject().getSelection().getScope()));
        assertEquals(List.of(), Program.errors);
    }
}
