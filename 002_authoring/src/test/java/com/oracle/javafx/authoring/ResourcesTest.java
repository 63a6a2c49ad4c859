/*
 * Checks that the program's resources exist and load. Bundle keys and image names are pulled by
 * regular expressions out of the source text of the compiled classes. Templates, the two FXML
 * files and the stylesheets are loaded through the classes that own them. compiledSources serves
 * the first two tests, and each text it answers starts with a folder line that everyImageLoads
 * reads back to resolve bare image names. The JavaFX platform is started once before any test.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.persist.Template;
import com.oracle.javafx.authoring.preferences.PreferencesController;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.resources.ResourceReader;
import com.oracle.javafx.authoring.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.css.CssParser;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every resource name the built code uses resolves on the classpath: the names are read from the
 * sources of the classes that were compiled, so files left out of the build do not count.
 */
public class ResourcesTest {

    /**
     * A relative path is resolved against the working directory, so these tests expect to run from
     * the module folder that holds src/main/java.
     */
    private static final Path SOURCES = Path.of("src/main/java");
    /**
     * A literal such as "menu.file.open" yields menu.file.open in group 1. The lookbehind rejects
     * literals ending in .fxd, .chk, .xml or .properties, such as "prefs.xml", which name files
     * rather than keys.
     */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:side|menu|transaction|popup|messagebar|project|library|window|hierarchy|paintchooser|template|prefs|messages|search)\\.[\\w.]+)(?<!\\.(?:fxd|chk|xml|properties))\"");
    /**
     * Three alternatives fill different groups. Group 1 is a path with one folder under images/,
     * and group 2 is a bare .png name. Groups 3 to 5 are a NodeIcons or EffectIcons lookup: the
     * kind is in group 3, and the name comes from a class literal in group 4 or a string in group
     * 5.
     */
    private static final Pattern IMAGE = Pattern.compile(
            "\"images/(\\w+/[\\w-]+\\.png)\"|\"([\\w-]+\\.png)\"|(Node|Effect)Icons\\.(?:getImage|get)\\((?:(\\w+)\\.class|\"(\\w+)\")\\)");

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so the catch lets several test classes share one JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /** The text of every main source file whose class was compiled, without its comment lines, after its package
     *  folder (relative to the program's root package) and a newline. */
    private static List<String> compiledSources() throws IOException {
        List<String> texts = new ArrayList<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> {
                // Swapping the extension gives the class resource name, so a/b/Foo.java becomes
                // a/b/Foo.class. Backslashes become slashes so the name works on any platform.
                String cls = SOURCES.relativize(f).toString().replace('\\', '/').replaceAll("\\.java$", ".class");
                // A source whose class is not on the test classpath is skipped.
                if (ResourcesTest.class.getClassLoader().getResource(cls) != null) {
                    try {
                        // A file in the root package gives an empty folder, and one in the css
                        // subpackage gives css.
                        String folder = SOURCES.resolve("com/oracle/javafx/authoring").relativize(f.getParent()).toString();
                        texts.add(folder + "\n" + Files.readString(f).replaceAll("(?m)^\\s*(//|/?\\*).*$", ""));
                    } catch (IOException e) {
                        // The forEach lambda cannot throw the checked IOException, so it is
                        // rethrown unchecked and ends the walk.
                        throw new UncheckedIOException(e);
                    }
                }
            });
        }
        return texts;
    }

    @Test
    public void everyBundleKeyIsThere() throws IOException {
        // A TreeSet sorts the reported keys and drops duplicates.
        TreeSet<String> missing = new TreeSet<>();
        int count = 0;
        for (String text : compiledSources()) {
            // The count rises once per match, duplicates included.
            for (Matcher m = KEY.matcher(text); m.find(); count++) {
                if (!Utils.getI18N().containsKey(m.group(1))) {
                    missing.add(m.group(1));
                }
            }
        }
        // This lower bound catches a scan that finds almost nothing, for example when run from
        // another folder. Such a scan would otherwise pass with no missing keys.
        assertTrue(count > 900, "keys found: " + count);
        assertTrue(missing.isEmpty(), "missing keys: " + missing);
    }

    @Test
    public void everyImageLoads() throws Exception {
        TreeSet<String> missing = new TreeSet<>();
        for (String text : compiledSources()) {
            for (Matcher m = IMAGE.matcher(text); m.find(); ) {
                List<String> candidates = new ArrayList<>();
                if (m.group(1) != null) {
                    candidates.add("images/" + m.group(1));
                } else if (m.group(2) != null) {
                    // A bare name is tried under images/ui, under images/nodeicons and in the
                    // source's own folder. For x.png in a file of the css folder, the candidates
                    // are images/ui/x.png, images/nodeicons/x.png and css/x.png.
                    candidates.add("images/ui/" + m.group(2));
                    candidates.add("images/nodeicons/" + m.group(2));
                    // The first line of the text is the folder written by compiledSources.
                    String folder = text.substring(0, text.indexOf('\n'));
                    candidates.add(folder.isEmpty() ? m.group(2) : folder + "/" + m.group(2));
                } else {
                    String name = m.group(4) != null ? m.group(4) : m.group(5);
                    // The lookup kind is lowercased into the folder, so
                    // NodeIcons.get(Button.class) gives images/nodeicons/Button.png.
                    candidates.add("images/" + m.group(3).toLowerCase() + "icons/" + name + ".png");
                }
                // Relative names resolve against Frame's package, the root package these folders
                // are measured from. An image counts as present if any candidate resolves.
                if (candidates.stream().noneMatch(c -> Frame.class.getResource(c) != null)) {
                    // Only the first candidate is reported.
                    missing.add(candidates.get(0));
                }
            }
        }
        assertTrue(missing.isEmpty(), "missing images: " + missing);
        URL missingIcon = Frame.class.getResource("images/nodeicons/MissingIcon.png");
        // An Image built without background loading loads synchronously, so isError already tells
        // whether the fallback icon decodes.
        assertFalse(Program.fx(() -> new Image(missingIcon.toExternalForm()).isError()));
    }

    @Test
    public void everyTemplateLoads() throws Exception {
        for (Template template : Template.values()) {
            assertNotNull(ResourceReader.getTextResource(template.getTemplateFileName()), template.name());
            for (Template.Context context : Template.Context.values()) {
                // Only the contexts the template applies to are built and parsed.
                if (template.appliesToContext(context)) {
                    String content = template.getContent(context);
                    // The content is parsed from UTF-8 bytes with no location or bundle.
                    Object root = Program.fx(() -> new FXMLLoader().load(new ByteArrayInputStream(content.getBytes("UTF-8"))));
                    assertTrue(root instanceof Parent, template + " " + context);
                }
            }
        }
    }

    @Test
    public void bothFxmlFilesLoadWithTheirControllers() throws Exception {
        Object prefs = Program.fx(() -> {
            // The I18N bundle is passed so that %key references in the FXML resolve while the file
            // is loaded.
            FXMLLoader loader = new FXMLLoader(SBPreferences.class.getResource("Preferences.fxml"), Utils.getI18N());
            loader.load();
            return loader.getController();
        });
        assertTrue(prefs instanceof PreferencesController);
        Object classpath = Program.fx(() -> {
            FXMLLoader loader = new FXMLLoader(ClasspathController.class.getResource("Classpath.fxml"), Utils.getI18N());
            loader.load();
            return loader.getController();
        });
        assertTrue(classpath instanceof ClasspathController);
    }

    @Test
    public void everyStylesheetParsesAndHoldsTheToolSizes() throws Exception {
        int count = 0;
        for (Field field : CssUtils.class.getFields()) {
            // Only public static fields whose names end in _CSS are taken as stylesheet names.
            if (Modifier.isStatic(field.getModifiers()) && field.getName().endsWith("_CSS")) {
                String name = (String) field.get(null);
                // A value containing a colon is taken as a full URL. Any other value is a
                // classpath name, and its leading slash is dropped because ClassLoader.getResource
                // takes names without one.
                URL url = name.contains(":") ? new URL(name) : ResourcesTest.class.getClassLoader().getResource(name.replaceFirst("^/", ""));
                assertNotNull(url, field.getName() + " = " + name);
                // errorsProperty is a static list shared by every parse, so it is cleared first;
                // any entry afterwards then belongs to this stylesheet.
                CssParser.errorsProperty().clear();
                new CssParser().parse(url);
                assertTrue(CssParser.errorsProperty().isEmpty(), name + ": " + CssParser.errorsProperty());
                count++;
            }
        }
        // This pins the number of stylesheet fields, so adding or removing one means changing this
        // count.
        assertEquals(9, count);
        for (String size : new String[]{"left-divider-position", "left-panel-min-width", "left-panel-max-width",
                "right-divider-position", "right-panel-min-width", "right-panel-max-width", "right-panel-label-width",
                "color-chooser-text-field-width", "width", "height"}) {
            // The value of each -tool- size in the TOOL stylesheet must convert, with no font, to
            // a Double.
            assertTrue(CssUtils.getValueFor(CssUtils.TOOL, "-tool-" + size).convert(null) instanceof Double, size);
        }
    }
}
