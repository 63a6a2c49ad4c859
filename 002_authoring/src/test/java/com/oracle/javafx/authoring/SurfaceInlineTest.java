/*
 * Tests inline text editing on the surface. type double-clicks a node, feeds characters to the
 * focused editor and ends with ENTER or ESCAPE. The tests then check the node's text, that the
 * editor has left the scene, the single undo step, and the refusal message for bundle-bound text.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/** Job 46: inline text edit on double-click; refused for I18N-bound text. */
class SurfaceInlineTest {

    /** Double-clicks the node, types the text into the inline editor that takes the focus, then presses the key. */
    static TextField type(Frame frame, Node node, String text, KeyCode end) throws Exception {
        click(frame, at(node, .5, .5), 2, false, false);
        // The editor is found as the scene's focus owner, so the cast works only if the editor
        // took the focus on opening.
        TextField editor = Program.fx(() -> (TextField) frame.getScene().getFocusOwner());
        Program.fx(() -> {
            // split("") yields one string per character, so "Hello" fires five KEY_TYPED events.
            for (String c : text.split("")) {
                Event.fireEvent(editor, new KeyEvent(KeyEvent.KEY_TYPED, c, "", KeyCode.UNDEFINED, false, false, false, false));
            }
            Event.fireEvent(editor, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", end, false, false, false, false));
            return null;
        });
        // Settling lets the commit or cancel take effect before the caller checks it.
        Program.settle();
        return editor;
    }

    @Test
    void doubleClickEditsTheTextInlineInOneUndoStep() throws Exception {
        Frame frame = load(BUTTONS);
        Button b1 = (Button) node(frame, "b1");
        TextField editor = type(frame, b1, "Hello", KeyCode.ENTER);
        assertEquals("Hello", Program.fx(() -> b1.getText()));
        // A null scene shows the editor was removed once the edit ended.
        assertNull(Program.fx(() -> editor.getScene()));
        // One undo reverts all five typed characters.
        menu(frame, "undoMenuItem");
        assertEquals("One", Program.fx(() -> b1.getText()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void escapeDropsTheEditAndI18nTextIsRefused() throws Exception {
        // %two.label makes b2's text an FXML resource reference.
        Frame frame = load(BUTTONS.replace("text=\"Two\"", "text=\"%two.label\""));
        Button b1 = (Button) node(frame, "b1");
        TextField editor = type(frame, b1, "Hello", KeyCode.ESCAPE);
        assertNull(Program.fx(() -> editor.getScene()));
        assertEquals("One", Program.fx(() -> b1.getText()));

        click(frame, at(node(frame, "b2"), .5, .5), 2, false, false);
        assertEquals("The selected element cannot be edited inline.", lastMessage(frame));
        assertFalse(Program.fx(() -> frame.getScene().getFocusOwner() instanceof TextField));
        assertEquals(List.of(), Program.errors);
    }
}
