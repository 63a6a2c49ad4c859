package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import com.oracle.javafx.authoring.internal.AreaPanel;

/** Jobs 44, 46, 47: Library drag onto the stage, inline text edit, View toggles. */
class SurfaceDropTest {

    /** Fires a mouse event at the Library label (the press target keeps the drag's events), at a scene point. */
    static void fireAt(Node target, EventType<MouseEvent> type, Point2D p) throws Exception {
        Program.fx(() -> {
            Event.fireEvent(target, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                    false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false,
                    type == MouseEvent.MOUSE_PRESSED, null));
            return null;
        });
    }

    @Test
    void dragFromTheLibraryDropsANewComponentIntoAContainer() throws Exception {
        Frame frame = load(BUTTONS);
        // the Library's "Button" item, scrolled into view
        Label item = Program.fx(() -> {
            ListView<Label> list = (ListView<Label>) frame.getPanel(AreaPanel.LIBRARY_PANEL).lookup(".list-view");
            Label l = list.getItems().stream().filter(x -> "Button".equals(x.getText())).findFirst().get();
            list.scrollTo(l);
            return l;
        });
        Program.settle();
        Point2D from = at(item, .5, .5);
        fireAt(item, MouseEvent.MOUSE_PRESSED, from);
        Pane box = (Pane) node(frame, "box");
        Point2D to = at(box, .3, .3);
        for (int i = 1; i <= 5; i++) {
            fireAt(item, MouseEvent.MOUSE_DRAGGED, from.add(to.subtract(from).multiply(i / 5.0)));
        }
        fireAt(item, MouseEvent.MOUSE_RELEASED, to);
        Program.settle();
        assertEquals(2, Program.fx(() -> box.getChildren().size()));
        assertEquals("Button", Program.fx(() -> box.getChildren().get(1).getClass().getSimpleName()));
        menu(frame, "Undo");
        assertEquals(1, Program.fx(() -> box.getChildren().size()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void doubleClickEditsTextInlineButNotI18nText() throws Exception {
        Frame frame = load(BUTTONS.replace("text=\"Two\"", "text=\"%two.label\""));
        Button b1 = (Button) node(frame, "b1");
        click(frame, at(b1, .5, .5), 2, false, false);
        TextField editor = Program.fx(() -> (TextField) frame.getScene().getFocusOwner());
        Program.fx(() -> {
            for (String c : "Hello".split("")) {
                Event.fireEvent(editor, new KeyEvent(KeyEvent.KEY_TYPED, c, "", KeyCode.UNDEFINED, false, false, false, false));
            }
            Event.fireEvent(editor, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        Program.settle();
        assertEquals("Hello", Program.fx(() -> b1.getText()));
        assertNull(Program.fx(() -> editor.getScene()));
        menu(frame, "Undo");
        assertEquals("One", Program.fx(() -> b1.getText()));

        click(frame, at(node(frame, "b2"), .5, .5), 2, false, false);
        assertEquals("The selected element cannot be edited inline.", lastMessage(frame));
        assertFalse(Program.fx(() -> frame.getScene().getFocusOwner() instanceof TextField));
        assertEquals(List.of(), Program.errors);
    }
}
