/*
 * Tests the File menu paths that go through popups or document content: import, the classpath
 * popup for unknown types, the controller skeleton, preferences and about. Every step runs on the
 * JavaFX thread through Program.fx, and Program.settle runs before any popup is looked up. A popup
 * is found either by a node it contains, through popupWith, or by its window title, through
 * showing. Its buttons are found by label through button. Labels and titles come from the
 * program's i18n bundle, so the tests follow the resource text. A static initializer redirects
 * Java preferences to a temporary folder before any test runs, and cleanUp runs after each test.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.FilesDocumentTest.*;
import static com.oracle.javafx.authoring.Program.fx;
import static com.oracle.javafx.authoring.Program.menuItem;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File menu jobs that go through popups or the document content: import, unknown types and the classpath popup,
 * the controller skeleton, preferences, about. Where the program shows a native file chooser, the tests call the
 * method the chooser's answer goes to.
 */
class FilesPopupTest {

    static {
        try {
            // Keeps the preferences of this test JVM out of the user's own.
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("authoring-prefs").toString());
        } catch (Exception e) {
            // Failing here stops the class from loading, so no test runs against the default
            // preferences root.
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    File dir;

    @AfterEach
    void closeAllButFirst() throws Exception {
        cleanUp();
    }

    /**
     * Searches every node with the button style class under the popup's root and returns the first
     * whose text equals the label. When no button matches, get throws NoSuchElementException,
     * which fails the test.
     */
    static Button button(Stage popup, String text) {
        return (Button) popup.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().get();
    }

    /**
     * Checks each open window and answers the first showing Stage whose title matches exactly, or
     * null. Callers use it both to assert that a popup appeared and to assert that it closed.
     */
    static Stage showing(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
                return (Stage) w;
            }
        }
        return null;
    }

    @Test
    void importFxmlAddsAnIncludeAndImportMediaAnImageView() throws Exception {
        // After File > Import > FXML / Media's chooser: ApplicationMenu.importFile(file)
        File inc = write(dir, "Part.fxml", FXML);
        File png = new File(dir, "pic.png");
        // A 4 by 4 RGB image saved as PNG gives the media import a real image file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Frame frame = open(write(dir, "Host.fxml", FXML));
        Parent root = (Parent) root(frame);
        int before = fx(() -> root.getChildrenUnmodifiable().size());
        // The FXML import comes first. The root is selected again before the image import so the
        // ImageView is also added under the root, which the count of before + 2 checks.
        fx(() -> { frame.getApplicationMenu().importFile(inc); return null; });
        fx(() -> { frame.getProject().getSelection().select(frame.getProject().getRootPath()); return null; });
        fx(() -> { frame.getApplicationMenu().importFile(png); return null; });
        // List.copyOf takes a snapshot on the JavaFX thread so the assertions can read the
        // children off that thread.
        List<Node> children = fx(() -> List.copyOf(root.getChildrenUnmodifiable()));
        assertEquals(before + 2, children.size());
        assertTrue(children.get(before + 1) instanceof ImageView);
        // Saving shows how the imports are written: an fx:include for the FXML part and a
        // reference to pic.png.
        fx(() -> { frame.getProject().save(); return null; });
        String saved = Files.readString(new File(dir, "Host.fxml").toPath());
        assertTrue(saved.contains("<fx:include source=\"Part.fxml\""), saved);
        assertTrue(saved.contains("pic.png"), saved);
    }

    @Test
    void importOfAnotherKindOfFileOnlyWarns() throws Exception {
        File txt = write(dir, "notes.txt", "text");
        Frame frame = open(write(dir, "Notes.fxml", FXML));
        Parent root = (Parent) root(frame);
        int before = fx(() -> root.getChildrenUnmodifiable().size());
        fx(() -> { frame.getApplicationMenu().importFile(txt); return null; });
        assertEquals(before, fx(() -> root.getChildrenUnmodifiable().size()));
        // The warning is found in the project's messages. It begins with the file's path followed
        // by " cannot be imported", and the root keeps its child count.
        assertTrue(fx(() -> frame.getProject().getMessages().stream()
                .anyMatch(m -> m.getMessage().startsWith(txt + " cannot be imported"))));
    }

    /**
     * Converts the code source location of the class, the jar or folder it was loaded from, into a
     * file path for the compiler's classpath.
     */
    private static String jarOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    @SuppressWarnings("unchecked")
    void unknownTypesAskForAClasspathAndReloadWithIt() throws Exception {
        File classes = new File(dir, "classes");
        File src = write(dir, "Gadget.java", "package custom; public class Gadget extends javafx.scene.layout.Pane {}");
        // The system compiler builds custom.Gadget, a Pane subclass, into the classes folder, and
        // run answers 0 on success. The classpath holds the locations of Pane and Observable so
        // the JavaFX supertypes resolve.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", jarOf(javafx.scene.layout.Pane.class) + File.pathSeparator + jarOf(javafx.beans.Observable.class), "-d", classes.getPath(), src.getPath()));
        // custom.* : the document loads with unknown types; custom.Gadget : its load fails on the missing class
        for (String imports : List.of("custom.*", "custom.Gadget")) {
            // The file name uses the length of the import text, so the two rounds write different
            // documents: custom.* has 8 characters and gives Custom8.fxml, custom.Gadget has 13
            // and gives Custom13.fxml.
            File file = write(dir, "Custom" + imports.length() + ".fxml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<?import javafx.scene.layout.*?>\n<?import " + imports + "?>\n"
                    + "<AnchorPane xmlns:fx=\"http://javafx.com/fxml\">\n"
                    + "  <children>\n    <Gadget fx:id=\"gadget\" />\n  </children>\n</AnchorPane>\n");
            Frame first = first();
            fx(() -> DesignerTool.loadFXMLLayout(first, file));
            Program.settle();
            // The classpath popup is recognised by its classpathList node. It must appear in both
            // rounds; the failing import is named in the assertion message.
            Stage popup = fx(() -> popupWith("classpathList"));
            assertNotNull(popup, imports);
            // What Add Folder does after its chooser
            fx(() -> { ((ListView<File>) popup.getScene().lookup("#classpathList")).getItems().add(classes); return null; });
            // Applying the classpath must close the popup and reload the document. Afterwards the
            // gadget id resolves to a real custom.Gadget instance, and the project's classpath is
            // exactly the classes folder.
            fx(() -> { button(popup, Utils.getI18N().getString("classpath.apply")).fire(); return null; });
            Program.settle();
            assertFalse(fx(() -> popup.isShowing()));
            Project project = fx(() -> Project.findFor(file));
            assertEquals("custom.Gadget", fx(() -> project.lookupFxId("gadget").get(0).getClass().getName()));
            assertEquals(List.of(classes), fx(() -> project.getScreenData().getClasspath()));
        }
    }

    @Test
    void sampleControllerSkeletonShowsTheFxIds() throws Exception {
        Frame frame = open(write(dir, "Skeleton.fxml", FXML));
        // The skeleton menu item is looked up by its i18n text, not by an id.
        fx(() -> { menuItem(frame, Utils.getI18N().getString("menu.view.sample.controller.skeleton")).fire(); return null; });
        Program.settle();
        Stage popup = fx(() -> popupWith("Close"));
        String code = fx(() -> ((TextArea) popup.getScene().getRoot().lookup(".text-area")).getText());
        // The generated code must contain an @FXML member and the hello id from the document.
        assertTrue(code.contains("@FXML") && code.contains("hello"), code);
        press("Close");
    }

    @Test
    void preferencesOkKeepsTheDocumentWidthAndCancelDropsIt() throws Exception {
        Frame first = first();
        String title = Utils.getI18N().getString("popup.preferences");
        // Remembers the stored width so the last step can check that revert restores it.
        double width = fx(() -> SBPreferences.getPreferences().getDocumentWidth());
        setWidth(first, title, "abc", "popup.button.ok"); // not a number: the field shows the last value again
        assertEquals(width, fx(() -> SBPreferences.getPreferences().getDocumentWidth()));
        setWidth(first, title, "777", "popup.button.ok");
        assertEquals(777.0, fx(() -> SBPreferences.getPreferences().getDocumentWidth()));
        // A document created after width 777 was confirmed must get 777 as its root's preferred
        // width.
        fx(() -> { menuItem(first, "newFXMLFileMenuItem").fire(); return null; });
        Frame created = fx(() -> Frame.getFrames().get(Frame.getFrames().size() - 1));
        assertEquals(777.0, ((Region) root(created)).getPrefWidth());
        // Typing 555 and then pressing Cancel must leave the stored width at 777.
        setWidth(first, title, "555", "popup.button.cancel");
        assertEquals(777.0, fx(() -> SBPreferences.getPreferences().getDocumentWidth()));
        // With null text nothing is typed. setWidth presses revert and then OK.
        setWidth(first, title, null, "prefs.revert");
        assertEquals(width, fx(() -> SBPreferences.getPreferences().getDocumentWidth()));
    }

    /**
     * Opens Preferences from the frame's menu. If text is given, it types the text into the
     * documentWidth field and commits it with an ActionEvent. For "abc" the field must show its
     * earlier text again; for any other text it keeps what was typed. Then setWidth presses the
     * button named by buttonKey. For null text OK is pressed as well, so the popup closes. Finally
     * it checks that the popup is no longer showing.
     */
    private static void setWidth(Frame frame, String title, String text, String buttonKey) throws Exception {
        fx(() -> { menuItem(frame, "preferencesMenuItem").fire(); return null; });
        Program.settle();
        Stage popup = fx(() -> showing(title));
        assertNotNull(popup);
        fx(() -> {
            TextField field = (TextField) popup.getScene().lookup("#documentWidth");
            String before = field.getText();
            if (text != null) {
                field.setText(text);
                field.fireEvent(new ActionEvent());
                assertEquals(text.equals("abc") ? before : text, field.getText());
            }
            button(popup, Utils.getI18N().getString(buttonKey)).fire();
            if (text == null) {
                button(popup, Utils.getI18N().getString("popup.button.ok")).fire();
            }
            return null;
        });
        Program.settle();
        assertFalse(fx(() -> popup.isShowing()));
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        Frame first = first();
        fx(() -> { menuItem(first, "aboutToolMenuItem").fire(); return null; });
        Program.settle();
        // The about window is found by its i18n title.
        Stage about = fx(() -> showing(Utils.getI18N().getString("window.title.about")));
        assertNotNull(about);
        // One of the about window's labels must show DesignerTool.VERSION exactly.
        assertTrue(fx(() -> about.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(l -> DesignerTool.VERSION.equals(((javafx.scene.control.Label) l).getText()))));
        fx(() -> { button(about, Utils.getI18N().getString("popup.button.close")).fire(); return null; });
        assertFalse(fx(() -> about.isShowing()));
    }
}
