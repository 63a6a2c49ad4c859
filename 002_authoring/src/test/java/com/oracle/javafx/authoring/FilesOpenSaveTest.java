/*
 * Drives the File menu's open, open recent, save and save as paths through JUnit tests that run
 * each step on the JavaFX thread through Program.fx. Before looking for a popup, the tests call
 * Program.settle so pending work on that thread can finish. Each test writes its documents into
 * its own temporary folder. Helpers imported from FilesDocumentTest write files, open frames, edit
 * documents and press popup buttons. Steps that would go through a chooser call
 * DesignerTool.loadFXMLLayout or DesignerTool.updateFrame directly with the file the chooser would
 * return.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.FilesDocumentTest.*;
import static com.oracle.javafx.authoring.Program.fx;
import static com.oracle.javafx.authoring.Program.menuItem;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File menu jobs: open, open recent, save, save as, and how they fail. Where the program shows a native file
 * chooser, the tests call the method the chooser's answer goes to.
 */
class FilesOpenSaveTest {

    /**
     * JUnit injects a new empty folder for each test method and deletes it afterwards, so file
     * names can repeat across tests.
     */
    @TempDir
    File dir;

    @AfterEach
    void closeAllButFirst() throws Exception {
        cleanUp();
    }

    @Test
    void openLoadsTheDocumentAndOpeningItAgainReusesTheFrame() throws Exception {
        // After File > Open's chooser: DesignerTool.loadFXMLLayout(frame, file)
        File file = write(dir, "Open.fxml", FXML);
        Frame first = first();
        // Creates an untitled frame first so the test can check that opening a file fills that
        // frame instead of adding one.
        fx(() -> { menuItem(first, "newFXMLFileMenuItem").fire(); return null; });
        // The newest frame is the last entry of Frame.getFrames, so this is the blank frame just
        // created.
        Frame blank = fx(() -> Frame.getFrames().get(Frame.getFrames().size() - 1));
        Frame frame = open(file);
        assertSame(blank, frame);
        assertEquals(1, fx(() -> frame.getProject().lookupFxId("hello").size()));
        assertTrue(fx(() -> frame.getStage().getTitle().contains("Open.fxml")));
        // Counts frames before a second load of the same file; the count must be unchanged
        // afterwards, showing the open frame is reused.
        int count = fx(() -> Frame.getFrames().size());
        assertTrue(fx(() -> DesignerTool.loadFXMLLayout(frame, file)));
        assertEquals(count, fx(() -> Frame.getFrames().size()));
    }

    @Test
    void openMalformedShowsTheErrorPopupAndKeepsTheFrame() throws Exception {
        Frame first = first();
        // The XML stops before the root element closes, so parsing it fails.
        File bad = write(dir, "Bad.fxml", "<?xml version=\"1.0\"?>\n<AnchorPane xmlns:fx=\"http://javafx.com/fxml\">\n");
        int count = fx(() -> Frame.getFrames().size());
        // loadFXMLLayout answers false on failure, and the error popup is looked for only after
        // Program.settle.
        assertFalse(fx(() -> DesignerTool.loadFXMLLayout(first, bad)));
        Program.settle();
        assertNotNull(fx(() -> popupWith("Close")));
        assertEquals(count, fx(() -> Frame.getFrames().size()));
        press("Close");
        assertNull(fx(() -> popupWith("Close")));
        assertTrue(fx(() -> first.getStage().isShowing()));

        // The file is never written, and the error text must name its absolute path.
        File missing = new File(dir, "Missing.fxml");
        assertFalse(fx(() -> DesignerTool.loadFXMLLayout(first, missing)));
        Program.settle();
        String text = fx(() -> ((TextArea) popupWith("Close").getScene().getRoot().lookup(".text-area")).getText());
        assertTrue(text.contains(missing.getAbsolutePath()), text);
        press("Close");
    }

    @Test
    void openRecentListsSavedFilesAndOpensThem() throws Exception {
        File file = write(dir, "Recent.fxml", FXML);
        Frame frame = open(file);
        // Closing the frame releases the project, so findFor answers null and the file can come
        // back only through Open Recent.
        fx(() -> { frame.close(); return null; });
        Program.settle();
        assertNull(fx(() -> Project.findFor(file)));
        Frame first = first();
        MenuItem recent = fx(() -> {
            Menu fileMenu = first.getApplicationMenu().getMenuBar().getMenus().get(0);
            // Calls the File menu's validation handler directly with a null event so that Open
            // Recent lists the current recent files before its items are read.
            fileMenu.getOnMenuValidation().handle(null);
            Menu menu = (Menu) menuItem(first, "openRecentMenu");
            return menu.getItems().stream().filter(i -> i.getText().contains("Recent.fxml")).findFirst().orElse(null);
        });
        assertNotNull(recent);
        fx(() -> { recent.fire(); return null; });
        assertNotNull(fx(() -> Frame.get(Project.findFor(file))));
    }

    @Test
    void saveWritesTheFileAndKeepsABackup() throws Exception {
        File file = write(dir, "Save.fxml", FXML);
        Frame frame = open(file);
        // The width value 333 is what the saved text is checked for, written as prefWidth="333.0".
        edit(frame, 333);
        assertTrue(fx(() -> frame.getProject().isDirty()));
        fx(() -> { menuItem(frame, "saveMenuItem").fire(); return null; });
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains("prefWidth=\"333.0\""), saved);
        // The .bak file must hold the text as it was before this save, which is the unchanged
        // FXML.
        assertEquals(FXML, Files.readString(new File(dir, "Save.fxml.bak").toPath()));
        assertFalse(fx(() -> frame.getProject().isDirty()));
    }

    @Test
    void saveOfAFileChangedOnDiskAsksBeforeOverwriting() throws Exception {
        File file = write(dir, "Changed.fxml", FXML);
        Frame frame = open(file);
        fx(() -> { frame.getProject().markDirty(); return null; });
        // Moves the file's modification time a minute ahead so the program treats the file as
        // changed on disk since loading.
        assertTrue(file.setLastModified(System.currentTimeMillis() + 60_000));
        fx(() -> { menuItem(frame, "saveMenuItem").fire(); return null; });
        Program.settle();
        // Cancel must leave the file untouched and the project dirty. The second save, answered
        // with Save, then overwrites the file and clears the dirty flag.
        press("Cancel");
        assertEquals(FXML, Files.readString(file.toPath()));
        assertTrue(fx(() -> frame.getProject().isDirty()));
        fx(() -> { menuItem(frame, "saveMenuItem").fire(); return null; });
        Program.settle();
        press("Save");
        assertNotEquals(FXML, Files.readString(file.toPath()));
        assertFalse(fx(() -> frame.getProject().isDirty()));
    }

    @Test
    void saveToAnUnwritableFileIsReported() throws Exception {
        // The tests may run as root, for whom file modes don't forbid writing: a folder now stands at the file's path.
        File file = write(dir, "Unwritable.fxml", FXML);
        Frame frame = open(file);
        // The three steps are joined with && so the assertion fails if any one of them fails.
        assertTrue(file.delete() && file.mkdir() && file.setLastModified(0));
        edit(frame, 333);
        fx(() -> { menuItem(frame, "saveMenuItem").fire(); return null; });
        Program.settle();
        // The failed save leaves the folder in place, keeps the document dirty and records a
        // message that starts with the file name.
        assertTrue(file.isDirectory());
        assertTrue(fx(() -> frame.getProject().isDirty()));
        assertTrue(fx(() -> frame.getProject().getMessages().stream()
                .anyMatch(m -> m.getMessage().startsWith("Saving Unwritable.fxml failed"))));
    }

    @Test
    void saveAsBindsTheDocumentToTheNewFile() throws Exception {
        // After File > Save As's chooser: DesignerTool.updateFrame(frame, file)
        Frame first = first();
        fx(() -> { menuItem(first, "newBorderPaneFXMLFileMenuItem").fire(); return null; });
        Frame frame = fx(() -> Frame.getFrames().get(Frame.getFrames().size() - 1));
        // The target has no extension; the file checked afterwards is SavedAs.fxml, so updateFrame
        // appends .fxml.
        File target = new File(dir, "SavedAs");
        fx(() -> { DesignerTool.updateFrame(frame, target); return null; });
        File file = new File(dir, "SavedAs.fxml");
        assertTrue(Files.readString(file.toPath()).contains("BorderPane"));
        assertFalse(fx(() -> frame.getProject().isUntitledProject()));
        assertEquals(file, fx(() -> frame.getProject().getProjectFxmlFile()));
        assertTrue(fx(() -> frame.getStage().getTitle().contains("SavedAs.fxml")));
        // Save As also adds the new file to the recent list that Open Recent reads.
        assertTrue(fx(() -> Project.getRecentLayoutFiles().contains(file)));

        // Saving onto a file another frame holds is refused and leaves the document where it was
        File other = write(dir, "Other.fxml", FXML);
        open(other);
        // The lambda returns the IOException instead of throwing it, so the assertion runs outside
        // the JavaFX thread; null would mean updateFrame accepted the file.
        Exception refused = fx(() -> {
            try {
                DesignerTool.updateFrame(frame, other);
                return null;
            } catch (IOException e) {
                return e;
            }
        });
        assertNotNull(refused);
        // After the refusal the frame must still be bound to SavedAs.fxml.
        assertEquals(file, fx(() -> frame.getProject().getProjectFxmlFile()));
    }
}
