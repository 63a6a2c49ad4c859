/*
 * Checks the window that the Preview menu opens for a document: its content, fill, sample data,
 * stylesheets, translation catalog and background colour chooser. Each test opens its own document
 * from a variant of FXML made by string replacement. The preview is found as the showing stage
 * whose title equals the project name, excluding the frame's own stage. Each test ends by
 * asserting that Program.errors is still empty.
 */
package com.oracle.javafx.authoring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.oracle.javafx.authoring.choosers.PaintChooserPane;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.util.Utils;

import org.junit.jupiter.api.Test;

class PreviewTest {

    /**
     * Unlike the shared open helper, this is a whole document with its XML header and imports.
     * Tests derive variants by replacing exact substrings such as text="One", </children> and the
     * layout import line, so those must stay as written.
     */
    static final String FXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n<?import javafx.scene.layout.*?>\n"
            + "<AnchorPane prefWidth=\"300\" prefHeight=\"200\" xmlns:fx=\"http://javafx.com/fxml\">\n<children>\n"
            + "<Button fx:id=\"b\" layoutX=\"20\" layoutY=\"20\" text=\"One\"/>\n</children>\n</AnchorPane>\n";

    static MenuItem item(Frame frame, String id) throws Exception {
        // Program.menuItem must run on the JavaFX thread, so the lookup is wrapped in Program.fx.
        return Program.fx(() -> Program.menuItem(frame, id));
    }

    /** The Preview menu's item with this text key (items that have no id). */
    static MenuItem previewMenuItem(Frame frame, String key) throws Exception {
        // Looks only among the direct items of the Preview menu, comparing each text with the
        // localized string for the key. get() fails when none matches.
        return Program.fx(() -> ((Menu) Program.menuItem(frame, "previewMenu")).getItems().stream()
                .filter(i -> Utils.getI18N().getString(key).equals(i.getText())).findFirst().get());
    }

    /** The shown preview window's scene (call on the FX thread). */
    static Scene previewScene(Frame frame) {
        // Returns null when no preview is showing; call this again after a refresh rather than
        // reusing an old scene.
        String title = frame.getProject().getProjectName();
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()) && w != frame.getStage()) {
                return w.getScene();
            }
        }
        return null;
    }

    static <T extends Node> T lookup(Parent p, Class<T> type) {
        // Each child is tested before its own subtree, so the first match in depth-first order
        // wins. p itself is never tested, which is why inWindows checks the root separately.
        for (Node n : p.getChildrenUnmodifiable()) {
            if (type.isInstance(n)) {
                return type.cast(n);
            }
            if (n instanceof Parent) {
                T t = lookup((Parent) n, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void fire(MenuItem item) throws Exception {
        Program.fx(() -> { item.fire(); return null; });
        Program.settle();
    }

    static <T extends Node> T inWindows(Class<T> type) throws Exception {
        // Scans every showing window with a scene, checking its root and then its descendants. The
        // first match in Window.getWindows() order is returned, or null.
        return Program.fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null) {
                    T t = type.isInstance(w.getScene().getRoot()) ? type.cast(w.getScene().getRoot()) : lookup(w.getScene().getRoot(), type);
                    if (t != null) {
                        return t;
                    }
                }
            }
            return null;
        });
    }

    @Test
    void showRefreshHide() throws Exception {
        // This variant names a controller class and an onAction handler that do not exist and adds
        // an empty ListView. The preview is still expected to open without any collected error.
        Frame frame = Program.open(FXML.replace("<AnchorPane", "<AnchorPane fx:controller=\"no.such.Controller\"")
                .replace("text=\"One\"", "text=\"One\" onAction=\"#missingHandler\"")
                .replace("</children>", "<ListView layoutY=\"60\" prefHeight=\"100\"/>\n</children>"));
        fire(item(frame, "previewMenuItem"));
        assertTrue(Program.fx(() -> Previewer.isPreviewing(frame)));
        Scene scene = Program.fx(() -> previewScene(frame));
        assertEquals("One", Program.fx(() -> lookup(scene.getRoot(), Button.class).getText()));
        assertEquals(Color.WHITE, Program.fx(() -> scene.getFill()));
        Stage stage = Program.fx(() -> (Stage) scene.getWindow());

        // Before sample data is shown, the previewed ListView holds no items.
        assertEquals(0, Program.fx(() -> lookup(scene.getRoot(), ListView.class).getItems().size()));

        // The red background and the sample data are set on the project directly, and the refresh
        // must carry both into the preview.
        Program.fx(() -> { frame.getProject().getScreenData().setBackgroundColor(Color.RED); frame.getProject().showSampleData(); return null; });
        fire(item(frame, "refreshPreviewMenuItem"));
        assertEquals(Color.RED, Program.fx(() -> previewScene(frame).getFill()));
        // the theme paints no background over the fill
        assertNull(Program.fx(() -> ((Region) previewScene(frame).getRoot()).getBackground()));
        assertNotEquals(0, Program.fx(() -> lookup(previewScene(frame).getRoot(), ListView.class).getItems().size()));

        fire(item(frame, "previewMenuItem"));
        // Firing the same item a second time closes the preview. The stage was kept from before,
        // so the window itself can be checked as closed.
        assertFalse(Program.fx(() -> Previewer.isPreviewing(frame) || stage.isShowing()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void aDocumentWithAMediaViewSavesAndPreviews() throws Exception {
        // no media player: making one would need a playable clip (a sound device here) or a network address
        Frame frame = Program.open(FXML.replace("<?import javafx.scene.layout.*?>", "<?import javafx.scene.layout.*?>\n<?import javafx.scene.media.*?>")
                .replaceAll("<Button[^>]*>", "<MediaView fitWidth=\"120\" fitHeight=\"80\"/>"));
        Program.fx(() -> { frame.getProject().markDirty(); frame.getProject().save(); return null; });
        // The saved file is expected to write the sizes as doubles, with fitHeight ahead of
        // fitWidth.
        assertTrue(Files.readString(frame.getProject().getProjectFxmlFile().toPath()).contains("<MediaView fitHeight=\"80.0\" fitWidth=\"120.0\""));
        fire(item(frame, "previewMenuItem"));
        assertNotNull(Program.fx(() -> lookup(previewScene(frame).getRoot(), MediaView.class)));
        Program.fx(() -> { Previewer.hidePreview(frame); return null; });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void stylesheetsAddAndRemove() throws Exception {
        Frame frame = Program.open(FXML);
        File css = File.createTempFile("preview", ".css");
        // The sheet turns button text red, which is how both the designed view and the preview
        // show that it applies.
        Files.writeString(css.toPath(), ".button { -fx-text-fill: red; }\n");
        // Preview > Add Style Sheet asks with a file chooser; this is the step its result goes to.
        Program.fx(() -> { CssUtils.addStyleSheet(frame, css); return null; });
        Program.settle();
        assertEquals(List.of(css), Program.fx(() -> frame.getProject().getStylesheets()));
        Button designed = Program.fx(() -> lookup(frame.getStageView(), Button.class));
        assertEquals(Color.RED, Program.fx(() -> designed.getTextFill()));
        fire(item(frame, "previewMenuItem"));
        // The project keeps the File, while the preview scene receives it as a URI string.
        assertEquals(List.of(css.toURI().toString()), Program.fx(() -> previewScene(frame).getStylesheets()));
        assertEquals(Color.RED, Program.fx(() -> lookup(previewScene(frame).getRoot(), Button.class).getTextFill()));

        Menu previewMenu = Program.fx(() -> (Menu) Program.menuItem(frame, "previewMenu"));
        // The Preview menu's validation handler runs before its Remove submenu is read. The first
        // entry there is expected to remove the only sheet.
        Program.fx(() -> { previewMenu.getOnMenuValidation().handle(null); return null; });
        Menu remove = (Menu) previewMenuItem(frame, "menu.preview.removecss");
        fire(Program.fx(() -> remove.getItems().get(0)));
        assertEquals(List.of(), Program.fx(() -> frame.getProject().getStylesheets()));
        // Once the sheet is removed, the designed button is no longer red.
        assertNotEquals(Color.RED, Program.fx(() -> designed.getTextFill()));

        // a stylesheet file that is not there is kept with a warning, the preview still shows
        File missing = new File(css.getParentFile(), "no-such-sheet.css");
        Program.fx(() -> { CssUtils.addStyleSheet(frame, missing); return null; });
        assertTrue(Program.fx(() -> frame.getProject().getMessages().stream()
                .anyMatch(m -> m.getMessage().contains("no-such-sheet.css"))));
        // Refreshing with the missing sheet still listed must still build a preview that holds the
        // button.
        fire(item(frame, "refreshPreviewMenuItem"));
        assertNotNull(Program.fx(() -> lookup(previewScene(frame).getRoot(), Button.class)));
        Program.fx(() -> { Previewer.hidePreview(frame); return null; });
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void i18nCatalogSetAndRemove() throws Exception {
        // The button's text uses a key that the catalog defines, and the new label uses a key it
        // does not define.
        Frame frame = Program.open(FXML.replace("text=\"One\"", "text=\"%greeting.hello\"")
                .replace("</children>", "<Label layoutY=\"80\" text=\"%unknown.key\"/>\n</children>"));
        fire(item(frame, "previewMenuItem"));
        File catalog = File.createTempFile("preview", ".properties");
        Files.writeString(catalog.toPath(), "greeting.hello=Hello there\n");
        // Preview > Internationalization > Set asks with a file chooser; this is the step its result goes to.
        Program.fx(() -> { frame.getApplicationMenu().setI18nCatalog(catalog); return null; });
        Program.settle();
        assertEquals(catalog, Program.fx(() -> frame.getProject().getI18nCatalogFile()));
        assertEquals("Hello there", Program.fx(() -> lookup(previewScene(frame).getRoot(), Button.class).getText()));
        assertEquals("%key", Program.fx(() -> lookup(previewScene(frame).getRoot(), Label.class).getText()));

        fire(item(frame, "removeI18nPreviewCalalogMenuItem"));
        assertNull(Program.fx(() -> frame.getProject().getI18nCatalogFile()));
        assertEquals("%hello", Program.fx(() -> lookup(previewScene(frame).getRoot(), Button.class).getText()));

        // a catalog file that does not exist is refused, the project keeps none
        File missing = new File(catalog.getParentFile(), "no-such-catalog.properties");
        // The lambda answers true only when setI18nCatalog throws IOException, so a normal return
        // fails the assertion.
        assertTrue(Program.fx(() -> {
            try {
                frame.getApplicationMenu().setI18nCatalog(missing);
                return false;
            } catch (IOException refused) {
                return true;
            }
        }));
        assertNull(Program.fx(() -> frame.getProject().getI18nCatalogFile()));
        Program.fx(() -> { Previewer.hidePreview(frame); return null; });

        // a document naming a catalog that is not there opens with a warning and no catalog
        Frame other = Program.open(FXML.replace("<?import javafx.scene.layout.*?>",
                "<?import javafx.scene.layout.*?>\n<?scenebuilder-preview-i18n-resource no-such-catalog.properties?>"));
        assertNull(Program.fx(() -> other.getProject().getI18nCatalogFile()));
        assertTrue(Program.fx(() -> other.getProject().getMessages().stream()
                .anyMatch(m -> m.getMessage().contains("no-such-catalog.properties"))));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void backgroundColourChosenAndSaved() throws Exception {
        Frame frame = Program.open(FXML);
        MenuItem choose = previewMenuItem(frame, "menu.preview.choosebgcolor");
        fire(choose);
        // The chooser is found in whichever showing window holds a PaintChooserPane.
        PaintChooserPane pane = inWindows(PaintChooserPane.class);
        assertNotNull(pane);
        // Pressing Enter in the web field applies the colour to the project at once, before OK,
        // yet the project stays clean until OK is pressed.
        Program.fx(() -> { pane.getWebEditorTextField().setText("#336699"); pane.getWebEditorTextField().fireEvent(new ActionEvent()); return null; });
        assertEquals(Color.web("#336699"), Program.fx(() -> frame.getProject().getScreenData().getBackgroundColor()));
        Button ok = Program.fx(() -> (Button) pane.getScene().lookup("#Ok"));
        assertFalse(Program.fx(() -> frame.getProject().isDirty()));
        Program.fx(() -> { ok.fire(); return null; });
        assertFalse(Program.fx(() -> pane.getScene().getWindow().isShowing()));

        assertTrue(Program.fx(() -> frame.getProject().isDirty()));

        // Cancel takes back what the chooser showed
        fire(choose);
        PaintChooserPane again = inWindows(PaintChooserPane.class);
        Program.fx(() -> { again.getWebEditorTextField().setText("#ff0000"); again.getWebEditorTextField().fireEvent(new ActionEvent()); return null; });
        assertEquals(Color.RED, Program.fx(() -> frame.getProject().getScreenData().getBackgroundColor()));
        Program.fx(() -> { ((Button) again.getScene().lookup("#Cancel")).fire(); return null; });
        assertEquals(Color.web("#336699"), Program.fx(() -> frame.getProject().getScreenData().getBackgroundColor()));

        Program.fx(() -> { frame.getProject().save(); return null; });
        String saved = Files.readString(frame.getProject().getProjectFxmlFile().toPath());
        // The colour is saved as a processing instruction with its hex red, green, blue and alpha:
        // #336699 at full opacity becomes 0x336699ff.
        assertTrue(saved.contains("<?scenebuilder-background-color 0x336699ff?>"), saved);
        // White is set only in memory, and updateProject is then expected to bring back the saved
        // #336699.
        Program.fx(() -> { frame.getProject().getScreenData().setBackgroundColor(Color.WHITE); return null; });
        Program.fx(() -> { frame.updateProject(); return null; });
        assertEquals(Color.web("#336699"), Program.fx(() -> frame.getProject().getScreenData().getBackgroundColor()));
        assertEquals(List.of(), Program.errors);
    }
}
