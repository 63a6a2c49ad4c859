/*
 * Writes DOCUMENT to a temporary file, opens it, saves the tree, opens the saved copy and saves
 * that copy again. The reopened tree is checked field by field against the literal values in
 * DOCUMENT, not against the first tree's values. The two saved texts must then match exactly. The
 * open and save helpers are the only way the test touches LoadFxml and SaveFxml, and the whole
 * sequence runs inside Program.fx after startFx has started JavaFX.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.Program;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.IoUtilities;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A document (an AnchorPane holding a Button, a Label and a filled Rectangle) is saved to an FXML
 * file with SaveFxml and opened again with LoadFxml, as a project does; the tree must come back
 * the same, and saving it again must write the same FXML.
 */
public class SaveLoadRoundTripTest {

    /**
     * The Button is the only element with an fx:id, so the saved text must keep that attribute.
     */
    private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<?import javafx.scene.control.*?>\n"
            + "<?import javafx.scene.layout.*?>\n"
            + "<?import javafx.scene.shape.*?>\n"
            + "<AnchorPane prefHeight=\"200.0\" prefWidth=\"300.0\" xmlns:fx=\"http://javafx.com/fxml\">\n"
            + "  <children>\n"
            + "    <Button fx:id=\"okButton\" layoutX=\"20.0\" layoutY=\"20.0\" text=\"OK\" />\n"
            + "    <Label layoutX=\"20.0\" layoutY=\"60.0\" text=\"Hello\" />\n"
            + "    <Rectangle fill=\"#ff8000\" height=\"40.0\" layoutX=\"20.0\" layoutY=\"100.0\" width=\"80.0\" />\n"
            + "  </children>\n"
            + "</AnchorPane>\n";

    @TempDir
    Path dir;

    /**
     * Runs once before any test, so that nodes can be built when the document is loaded.
     */
    @BeforeAll
    static void startFx() {
        // The empty task only starts the JavaFX runtime; nothing is scheduled on it.
        Platform.startup(() -> { });
    }

    private static Element open(File file) throws Exception {
        // Reads the file into a document tree in live edit mode, as the editor opens a project
        // file, and returns its root Element.
        return new LoadFxml(FXMLDocument.of(file), Project.EditMode.LIVE).loadElement(true);
    }

    private static String save(Element root, File file) throws Exception {
        // save() only builds the FXML text, so the next line writes it to the file that open()
        // will read back.
        final String text = new SaveFxml(null, root, file).save();
        IoUtilities.saveUTF8(file, text);
        return text;
    }

    @Test
    void savedDocumentOpensAsTheSameTree() throws Exception {
        Program.fx(() -> {
            final File original = dir.resolve("Original.fxml").toFile();
            IoUtilities.saveUTF8(original, DOCUMENT);
            final Element document = open(original);

            final File saved = dir.resolve("Saved.fxml").toFile();
            final String text = save(document, saved);
            assertTrue(text.startsWith(SaveFxml.XML), text);
            assertTrue(text.contains("fx:id=\"okButton\""), text);

            final Element reopened = open(saved);
            assertSameTree(document.getNode(), reopened.getNode());
            // Saving the first load and saving the reload must give identical text. Any attribute
            // that is dropped, changed or reordered by a load and save would make the strings
            // differ.
            assertEquals(text, save(reopened, dir.resolve("SavedAgain.fxml").toFile()),
                    "saving the reopened document writes the same FXML");
            // The block must yield a value; the test reads nothing from it.
            return null;
        });
    }

    private static void assertSameTree(Node expected, Node actual) {
        final AnchorPane pane = assertInstanceOf(AnchorPane.class, actual);
        assertEquals(300.0, pane.getPrefWidth());
        assertEquals(200.0, pane.getPrefHeight());
        final List<Node> children = pane.getChildren();
        // Exactly three children are expected, in the order DOCUMENT lists them: Button, Label,
        // Rectangle.
        assertEquals(3, children.size());

        final Button button = assertInstanceOf(Button.class, children.get(0));
        assertEquals("OK", button.getText());
        assertEquals("okButton", button.getId());
        assertEquals(20.0, button.getLayoutX());
        assertEquals(20.0, button.getLayoutY());

        final Label label = assertInstanceOf(Label.class, children.get(1));
        assertEquals("Hello", label.getText());
        assertEquals(60.0, label.getLayoutY());

        final Rectangle rectangle = assertInstanceOf(Rectangle.class, children.get(2));
        // Color equality compares the colour components, so the fill read back from "#ff8000" must
        // be the same colour.
        assertEquals(Color.web("#ff8000"), rectangle.getFill());
        assertEquals(80.0, rectangle.getWidth());
        assertEquals(40.0, rectangle.getHeight());
        assertEquals(100.0, rectangle.getLayoutY());

        for (int i = 0; i < children.size(); i++) {
            // Only the class at each index is compared with the first tree; the values were
            // checked against DOCUMENT above.
            assertSame(((AnchorPane) expected).getChildren().get(i).getClass(), children.get(i).getClass());
            // Element.forNode must find an element for every loaded child, not only for the root
            // that open() returned.
            assertNotNull(Element.forNode(children.get(i)), "each loaded node has its element");
        }
    }
}
