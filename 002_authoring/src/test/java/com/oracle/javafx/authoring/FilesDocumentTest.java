/*
 * Checks the File and Window menu commands across several frames and holds helpers that the other
 * Files*Test classes share. Documents are written into a JUnit temporary directory and opened with
 * Program.open after first() has made sure a dirty first frame exists. Dialogs are found by the id
 * of one of their buttons with popupWith and answered with press. After each test, cleanUp closes
 * every extra stage and frame and asserts that Program.errors is empty.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.Program.fx;
import static com.oracle.javafx.authoring.Program.menuItem;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File menu jobs on documents: new, close with its save prompts, revert, and the Window menu; plus the helpers the
 * other Files*Test classes share.
 */
class FilesDocumentTest {

    /**
     * A root AnchorPane with prefWidth 300 and one Button; the revert test expects the width to
     * return to 300.0.
     */
    static final String FXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n"
            + "<?import javafx.scene.layout.*?>\n<AnchorPane prefHeight=\"200.0\" prefWidth=\"300.0\" "
            + "xmlns:fx=\"http://javafx.com/fxml\">\n  <children>\n    <Button fx:id=\"hello\" layoutX=\"10.0\" "
            + "layoutY=\"10.0\" text=\"Hi\" />\n  </children>\n</AnchorPane>\n";

    /**
     * JUnit creates a fresh directory for each test.
     */
    @TempDir
    File dir;

    /** The first frame, kept dirty so that opening a file never takes it over (closing it would end the program). */
    static Frame first() throws Exception {
        Frame first = Program.start();
        // The dirty mark is set on every call, including the calls from open and cleanUp.
        fx(() -> { first.getProject().markDirty(); return null; });
        return first;
    }

    @AfterEach
    void closeAllButFirst() throws Exception {
        cleanUp();
    }

    /** Closes the popups and every frame but the first, and checks that nothing went wrong. */
    static void cleanUp() throws Exception {
        Frame first = first();
        fx(() -> {
            // The window and frame lists are copied before closing, because closing removes
            // entries from the live lists. First every Stage that belongs to no frame, such as a
            // leftover prompt, is closed; then every frame except the first.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof Stage && Frame.getFrames().stream().noneMatch(f -> f.getStage() == w)) {
                    ((Stage) w).close();
                }
            }
            for (Frame f : List.copyOf(Frame.getFrames())) {
                if (f != first) {
                    f.close();
                }
            }
            return null;
        });
        // Errors are checked only after Program.settle returns.
        Program.settle();
        assertEquals(List.of(), Program.errors);
    }

    static File write(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        // Written as UTF-8, matching the encoding the FXML header declares.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The showing popup (not a frame) that holds a node with this id, or null. */
    static Stage popupWith(String id) {
        for (Window w : Window.getWindows()) {
            // A window qualifies when it is a showing Stage, belongs to no frame, and has a node
            // with the id in its scene; the result is null when none does.
            if (w instanceof Stage && w.isShowing() && Frame.getFrames().stream().noneMatch(f -> f.getStage() == w)
                    && w.getScene().lookup("#" + id) != null) {
                return (Stage) w;
            }
        }
        return null;
    }

    static void press(String buttonId) throws Exception {
        fx(() -> {
            // Fails when no popup holds the button, and settles after firing so the caller sees
            // the result.
            Stage popup = popupWith(buttonId);
            assertNotNull(popup, "no popup with " + buttonId);
            ((Button) popup.getScene().lookup("#" + buttonId)).fire();
            return null;
        });
        Program.settle();
    }

    static Frame open(File file) throws Exception {
        // Called for its side effect of starting the program and marking the first frame dirty.
        first();
        Frame frame = Program.open(file);
        assertNotNull(frame, file.getName());
        return frame;
    }

    /** An undoable edit as the Inspector makes it: the root's pref width. */
    static void edit(Frame frame, double prefWidth) throws Exception {
        fx(() -> {
            Element root = frame.getProject().getScreenData().getRootElement();
            // The transaction key and property name label the edit; the old pref width is read
            // from the root before the change and passed with the new one.
            Transaction t = frame.getProject().getTransactionManager().create("transaction.change", "prefWidth");
            t.setProperty(root, root.getNode(), Prop.of(Region.class, "prefWidth"), prefWidth,
                    ((Region) root.getNode()).getPrefWidth());
            t.close();
            return null;
        });
    }

    static Node root(Frame frame) throws Exception {
        return fx(() -> frame.getProject().getScreenData().getRootElement().getNode());
    }

    @Test
    void newAndNewSpecialMakeFramesFromTheTemplates() throws Exception {
        Frame first = first();
        // Frames are counted before the three New commands. The new frames are expected at indexes
        // before, before + 1 and before + 2, with AnchorPane, BorderPane and StackPane roots, and
        // the second must be showing and untitled.
        int before = fx(() -> Frame.getFrames().size());
        fx(() -> { menuItem(first, "newFXMLFileMenuItem").fire(); return null; });
        fx(() -> { menuItem(first, "newBorderPaneFXMLFileMenuItem").fire(); return null; });
        fx(() -> { menuItem(first, "newStackPaneFXMLFileMenuItem").fire(); return null; });
        List<Frame> frames = fx(() -> Frame.getFrames());
        assertEquals(before + 3, frames.size());
        assertTrue(root(frames.get(before)) instanceof AnchorPane);
        assertTrue(root(frames.get(before + 1)) instanceof BorderPane);
        assertTrue(root(frames.get(before + 2)) instanceof StackPane);
        assertTrue(fx(() -> frames.get(before + 1).getStage().isShowing()
                && frames.get(before + 1).getProject().isUntitledProject()));
    }

    @Test
    void closeADirtyDocumentAsksAndSavesOrNot() throws Exception {
        File file = write(dir, "Close.fxml", FXML);
        Frame frame = open(file);
        fx(() -> { frame.getProject().markDirty(); menuItem(frame, "closeMenuItem").fire(); return null; });
        Program.settle();
        // A second Close while the prompt shows must not open another prompt: exactly one window
        // holds a Cancel button.
        fx(() -> { menuItem(frame, "closeMenuItem").fire(); return null; }); // refused while the prompt shows
        Program.settle();
        assertEquals(1, fx(() -> Window.getWindows().stream().filter(w -> w.getScene().lookup("#Cancel") != null).count()));
        press("Cancel");
        assertFalse(fx(() -> frame.isClosed()));
        fx(() -> { menuItem(frame, "closeMenuItem").fire(); return null; });
        Program.settle();
        // Save closes the frame and leaves a .bak file beside the document.
        press("Save");
        assertTrue(fx(() -> frame.isClosed()));
        assertTrue(new File(dir, "Close.fxml.bak").exists());

        Frame first = first();
        fx(() -> { menuItem(first, "newFXMLFileMenuItem").fire(); return null; });
        Frame untitled = fx(() -> Frame.getFrames().get(Frame.getFrames().size() - 1));
        fx(() -> { untitled.getProject().markDirty(); menuItem(untitled, "closeMenuItem").fire(); return null; });
        Program.settle();
        // A dirty untitled document asks too; its Close button discards the changes.
        press("Close"); // don't save
        assertTrue(fx(() -> untitled.isClosed()));

        // The window's close button on a clean document closes it without asking
        Frame clean = open(write(dir, "Clean.fxml", FXML));
        fx(() -> { clean.getStage().fireEvent(new WindowEvent(clean.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        Program.settle();
        assertTrue(fx(() -> clean.isClosed() && !clean.getStage().isShowing()));
        assertNull(fx(() -> popupWith("Cancel")));
    }

    @Test
    void revertToSavedDropsTheEdits() throws Exception {
        File file = write(dir, "Revert.fxml", FXML);
        Frame frame = open(file);
        // Right after opening, Revert and Save are both disabled; one edit enables both.
        assertTrue(fx(() -> disabledAfterValidation(frame, "revertToSavedMenuItem")
                && disabledAfterValidation(frame, "saveMenuItem")));
        edit(frame, 444);
        assertFalse(fx(() -> disabledAfterValidation(frame, "revertToSavedMenuItem")
                || disabledAfterValidation(frame, "saveMenuItem")));
        fx(() -> { menuItem(frame, "revertToSavedMenuItem").fire(); return null; });
        Program.settle();
        // Answering Revert reloads the file: the document is clean again and the pref width is
        // back to the file's 300.
        press("Revert");
        assertFalse(fx(() -> frame.getProject().isDirty()));
        assertEquals(300.0, ((Region) root(frame)).getPrefWidth());

        // The file went away meanwhile: the program says so and keeps the document
        edit(frame, 444);
        assertTrue(file.delete());
        fx(() -> { menuItem(frame, "revertToSavedMenuItem").fire(); return null; });
        Program.settle();
        // With the file deleted, Revert brings up a prompt that offers Save; cancelling it keeps
        // the edited 444 and keeps the frame open.
        press("Revert");
        assertNotNull(fx(() -> popupWith("Save")));
        press("Cancel");
        assertEquals(444.0, ((Region) root(frame)).getPrefWidth());
        assertFalse(fx(() -> frame.isClosed()));
    }

    private static boolean disabledAfterValidation(Frame frame, String id) {
        // Runs the validation handler of the menu bar's first menu directly, with a null event,
        // then reads the item's disable flag.
        frame.getApplicationMenu().getMenuBar().getMenus().get(0).getOnMenuValidation().handle(null);
        return menuItem(frame, id).isDisable();
    }

    @Test
    void windowMenuListsTheDocumentsAndBringsOneToFront() throws Exception {
        Frame first = first();
        File file = write(dir, "Window.fxml", FXML);
        Frame frame = open(file);
        MenuItem entry = fx(() -> {
            // The Window menu is found by its localized title; running its validation fills it
            // with one item per frame.
            Menu window = first.getApplicationMenu().getMenuBar().getMenus().stream()
                    .filter(m -> m.getText().equals(Utils.getI18N().getString("menu.window"))).findFirst().get();
            window.getOnMenuValidation().handle(null);
            assertEquals(Frame.getFrames().size(), window.getItems().size());
            return window.getItems().stream().filter(i -> i.getText().equals("Window.fxml")).findFirst().get();
        });
        // The first frame is brought to the front before the entry fires, so the focus check shows
        // that the entry moved focus to the other frame.
        fx(() -> { first.getStage().toFront(); entry.fire(); return null; });
        Program.settle();
        assertTrue(fx(() -> frame.getStage().isFocused()));
    }

}
