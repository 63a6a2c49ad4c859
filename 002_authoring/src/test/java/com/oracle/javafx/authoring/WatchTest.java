/*
 * Checks that changes made on disk to an open document, its stylesheet, an included FXML file or a
 * referenced image reach the design, and that deletion or a dirty document brings up the right
 * popup. Tests change files through write, which makes sure the modification time moves forward,
 * then poll a condition on the FX thread with waitFor. Popups are found by scanning showing
 * windows for a node id, and the designed button by its type under the stage view.
 */
package com.oracle.javafx.authoring;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import com.oracle.javafx.authoring.css.CssUtils;

import org.junit.jupiter.api.Test;

/** External changes to the files of a document, seen by the file watcher's polling (every 500 ms). */
class WatchTest {

    /** Writes the file so that its modification time moves on (files systems that count whole seconds too). */
    static void write(File f, String content) throws Exception {
        // The loop body runs at least once, because the time starts equal to before. If the stamp
        // does not move, as on a file system that counts whole seconds, the next pass sleeps 1100
        // ms so the rewrite falls in a later second.
        long before = f.lastModified();
        for (int wait = 20; f.lastModified() <= before; wait = 1100) {
            Thread.sleep(wait);
            Files.writeString(f.toPath(), content);
        }
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s with 100 ms between tries, about a hundred checks. Each check runs
        // on the FX thread through Program.fx.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (Program.fx(condition)) {
                return true;
            }
            Thread.sleep(100);
        }
        // On timeout the answer is false, and every caller asserts true on it.
        return false;
    }

    static String designedText(Frame frame) {
        return PreviewTest.lookup(frame.getStageView(), Button.class).getText();
    }

    /** The showing popup window's node with this id (call on the FX thread). */
    static Node popupNode(String id) {
        for (Window w : Window.getWindows()) {
            // The first showing window whose scene contains the id wins, and the lookup runs a
            // second time to return the node.
            if (w.isShowing() && w.getScene() != null && w.getScene().lookup("#" + id) != null) {
                return w.getScene().lookup("#" + id);
            }
        }
        return null;
    }

    @Test
    void externalEditReloadsACleanDocumentAndAsksForADirtyOne() throws Exception {
        Frame frame = Program.open(PreviewTest.FXML);
        File file = Program.fx(() -> frame.getProject().getProjectFxmlFile());
        write(file, PreviewTest.FXML.replace("One", "Two"));
        // A clean document reloads at once, without the Revert popup.
        assertTrue(waitFor(() -> "Two".equals(designedText(frame))));
        assertNull(Program.fx(() -> popupNode("Revert")));

        // Marking the project dirty makes the next external change ask first instead of reloading.
        Program.fx(() -> { frame.getProject().markDirty(); return null; });
        write(file, PreviewTest.FXML.replace("One", "Three"));
        assertTrue(waitFor(() -> popupNode("Revert") != null));
        // While the popup is up, the design still shows the text from before the external change.
        assertEquals("Two", Program.fx(() -> designedText(frame)));
        Program.fx(() -> { ((Button) popupNode("Revert")).fire(); return null; });
        // Both conditions must hold together: the new text is loaded and the popup has closed.
        assertTrue(waitFor(() -> "Three".equals(designedText(frame)) && popupNode("Revert") == null));

        // the program's own save is no external edit
        Project saved = Program.fx(() -> frame.getProject());
        Program.fx(() -> { saved.markDirty(); saved.save(); return null; });
        Thread.sleep(1500);
        // After 1.5 s the same Project object is still in the frame, so no reload replaced it
        // after the program's own save.
        assertSame(saved, Program.fx(() -> frame.getProject()));
        assertNull(Program.fx(() -> popupNode("Revert")));
        // A later outside write still reloads, which shows the watcher kept watching after the
        // save.
        write(file, PreviewTest.FXML.replace("One", "Four"));
        assertTrue(waitFor(() -> "Four".equals(designedText(frame))));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void stylesheetChangedOnDiskRestylesTheDesign() throws Exception {
        Frame frame = Program.open(PreviewTest.FXML);
        File css = File.createTempFile("watch", ".css");
        Files.writeString(css.toPath(), ".button { -fx-text-fill: red; }\n");
        Program.fx(() -> { CssUtils.addStyleSheet(frame, css); return null; });
        // Waiting for red first confirms the sheet applied before its change on disk is tested.
        assertTrue(waitFor(() -> Color.RED.equals(PreviewTest.lookup(frame.getStageView(), Button.class).getTextFill())));
        write(css, ".button { -fx-text-fill: blue; }\n");
        assertTrue(waitFor(() -> Color.BLUE.equals(PreviewTest.lookup(frame.getStageView(), Button.class).getTextFill())));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void deletedDocumentShowsTheDeletedPopup() throws Exception {
        Frame frame = Program.open(PreviewTest.FXML);
        File file = Program.fx(() -> frame.getProject().getProjectFxmlFile());
        // Deletion must succeed, or the popup wait would test nothing.
        assertTrue(file.delete());
        assertTrue(waitFor(() -> popupNode("Close") != null && popupNode("Save") != null));
        // Save writes the document again, and it is watched again
        Program.fx(() -> { ((Button) popupNode("Save")).fire(); return null; });
        // The file must exist again and the Save popup must be gone.
        assertTrue(waitFor(() -> file.exists() && popupNode("Save") == null));
        write(file, PreviewTest.FXML.replace("One", "Two"));
        assertTrue(waitFor(() -> "Two".equals(designedText(frame))));

        assertTrue(file.delete());
        assertTrue(waitFor(() -> popupNode("Close") != null));
        Program.fx(() -> { ((Button) popupNode("Close")).fire(); return null; });
        // Close ends with the frame's stage no longer showing.
        assertTrue(waitFor(() -> !frame.getStage().isShowing()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void includedFileChangedOnDiskShowsInTheDesign() throws Exception {
        File dir = Files.createTempDirectory("watch").toFile();
        File inc = new File(dir, "inc.fxml");
        Files.writeString(inc.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n<Button text=\"Inner\"/>\n");
        File doc = new File(dir, "doc.fxml");
        // replaceAll swaps each Button start tag for an fx:include of inc.fxml, so the designed
        // button comes from the included file.
        Files.writeString(doc.toPath(), PreviewTest.FXML.replaceAll("<Button[^>]*>", "<fx:include source=\"inc.fxml\"/>"));
        Frame frame = Program.open(doc);
        assertEquals("Inner", Program.fx(() -> designedText(frame)));
        write(inc, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n<Button text=\"Changed\"/>\n");
        assertTrue(waitFor(() -> "Changed".equals(designedText(frame))));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void imageChangedOnDiskShowsInTheDesign() throws Exception {
        File dir = Files.createTempDirectory("watch").toFile();
        File png = new File(dir, "img.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        File doc = new File(dir, "doc.fxml");
        // The image import is added next to the layout import. The @img.png url resolves beside
        // doc.fxml, in the same temporary directory.
        Files.writeString(doc.toPath(), PreviewTest.FXML.replace("<?import javafx.scene.layout.*?>", "<?import javafx.scene.layout.*?>\n<?import javafx.scene.image.*?>")
                .replaceAll("<Button[^>]*>", "<ImageView><image><Image url=\"@img.png\"/></image></ImageView>"));
        Frame frame = Program.open(doc);
        assertEquals(8, Program.fx(() -> PreviewTest.lookup(frame.getStageView(), ImageView.class).getImage().getWidth()));
        long before = png.lastModified();
        // This is the same time-advancing loop as write, but it writes a 16 by 16 image so that
        // the width changes from 8 to 16.
        for (int wait = 20; png.lastModified() <= before; wait = 1100) {
            Thread.sleep(wait);
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        }
        assertTrue(waitFor(() -> PreviewTest.lookup(frame.getStageView(), ImageView.class).getImage().getWidth() == 16));
        assertEquals(List.of(), Program.errors);
    }
}
