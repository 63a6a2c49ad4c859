/*
 * Checks Modify > Edit Included File. It writes a main document that includes a second file and
 * opens it through Program.open. The command must be disabled on a plain label, and enabled and
 * named after the file on the include. Firing it must open the included file in a separate,
 * showing frame. The test starts the program itself instead of using the shared empty document.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.EditMenuTest.*;
import static com.oracle.javafx.authoring.Program.menuItem;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Modify > Edit Included File opens the fx:include target in a window of its own. */
class EditIncludeTest {

    @Test
    void editIncludedFileOpensItInANewWindow() throws Exception {
        Program.start();
        File dir = Files.createTempDirectory("edit-include").toFile();
        File inner = new File(dir, "inner.fxml");
        // The included file's root is a Button; both the main document's child list and the new
        // project's root are checked against it.
        Files.writeString(inner.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n"
                + "<Button text=\"Inner\" xmlns:fx=\"http://javafx.com/fxml\"/>\n");
        File main = new File(dir, "main.fxml");
        Files.writeString(main.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.layout.*?>\n"
                + "<?import javafx.scene.control.*?>\n<AnchorPane xmlns:fx=\"http://javafx.com/fxml\">\n"
                + "  <children>\n    <Label text=\"Plain\"/>\n    <fx:include source=\"inner.fxml\"/>\n  </children>\n</AnchorPane>\n");
        // File > Open ends in a native file chooser; this is the step its answer goes to
        Frame frame = Program.open(main);
        assertNotNull(frame);
        Program.fx(() -> {
            assertEquals(List.of("Label", "Button"), kinds(root(frame)));
            select(frame, root(frame).getChildren().get(0));
            open(frame, "modifyMenu");
            // Opening the menu first runs its validation, so the disable flag is current.
            assertTrue(menuItem(frame, "editIncludedFileMenuItem").isDisable(), "the label is not an include");
            select(frame, root(frame).getChildren().get(1));
            open(frame, "modifyMenu");
            assertTrue(menuItem(frame, "editIncludedFileMenuItem").getText().contains("inner.fxml"));
            assertTrue(run(frame, "editIncludedFileMenuItem"));
            return null;
        });
        // The new window is looked for only after Program.settle returns.
        Program.settle();
        Program.fx(() -> {
            // Project.findFor must find a project for the included file, and that project's frame
            // must differ from the main one.
            Project included = Project.findFor(inner);
            assertNotNull(included);
            assertNotSame(frame, Frame.get(included));
            assertTrue(Frame.get(included).getStage().isShowing());
            assertEquals("Button", included.getScreenData().getRootElement().getNode().getClass().getSimpleName());
            return null;
        });
        assertEquals(List.of(), Program.errors);
    }
}
