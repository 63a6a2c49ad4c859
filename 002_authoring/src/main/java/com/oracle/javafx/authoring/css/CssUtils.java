package com.oracle.javafx.authoring.css;

import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.scene.NodeHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.CompoundSelector;
import javafx.css.CssMetaData;
import javafx.css.CssParser;
import javafx.css.Declaration;
import javafx.css.ParsedValue;
import javafx.css.PseudoClass;
import javafx.css.Rule;
import javafx.css.Selector;
import javafx.css.SimpleSelector;
import javafx.css.Style;
import javafx.css.StyleOrigin;
import javafx.css.Styleable;
import javafx.css.StyleableProperty;
import javafx.css.Stylesheet;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.MenuItem;
import javafx.stage.FileChooser;

/**
 * The tool's stylesheets, and the CSS services of the tool: author stylesheets of the project,
 * which properties CSS controls, style classes and images the author CSS refers to.
 */
public final class CssUtils {

    /**
     * Resolved when the class is loaded; a missing resource makes getResource return null, so
     * class initialization fails.
     */
    public static final String THEME_CSS = CssUtils.class.getResource("Theme.css").toExternalForm();
    public static final String TOOL_ROOT_CSS = CssUtils.class.getResource("ToolRoot.css").toExternalForm();
    public static final String CONTENT_VIEW_CSS = CssUtils.class.getResource("ContentView.css").toExternalForm();
    public static final String MESSAGE_BAR_CSS = CssUtils.class.getResource("MessageBar.css").toExternalForm();
    public static final String LIBRARY_CSS = CssUtils.class.getResource("Library.css").toExternalForm();
    public static final String HIERARCHY_CSS = CssUtils.class.getResource("Hierarchy.css").toExternalForm();
    public static final String INSPECTOR_CSS = CssUtils.class.getResource("Inspector.css").toExternalForm();
    public static final String POPUP_CSS = CssUtils.class.getResource("Popup.css").toExternalForm();
    public static final String CSS_VIEWER_CSS = CssUtils.class.getResource("CssViewer.css").toExternalForm();

    /**
     * Style class of the rule in TOOL_ROOT_CSS that holds the tool's sizes (-tool-* values).
     */
    public static final String TOOL = "tool";

    /**
     * Properties that decide which CSS rules match a styleable.
     */
    private static final List<String> MATCHING_PROPERTIES = Arrays.asList("id", "styleClass", "style", "stylesheets");
    /**
     * Group 1 is the text inside url(...) without quotes or surrounding spaces: url( "img/a.png" )
     * gives img/a.png.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("url\\(\\s*['\"]?([^'\")]+?)['\"]?\\s*\\)");

    /**
     * Parsed on first use and kept; later changes to the file are not seen.
     */
    private static Stylesheet toolRoot;
    /**
     * CssParser.errorsProperty() is static, so every registered listener receives the errors of
     * any parse made while it is registered.
     */
    private static final Map<Project, ListChangeListener<CssParser.ParseError>> errorListeners = new HashMap<>();
    /**
     * Filled by the listener of the same project; both maps are cleared together in projectClosed
     * and stopListeningToCssErrors.
     */
    private static final Map<Project, List<String>> errors = new HashMap<>();

    private CssUtils() {
    }

    /**
     * The value of the declaration of property in the rule of style class styleClass in
     * TOOL_ROOT_CSS; convert(null) gives it (a plain number gives a Double).
     */
    public static ParsedValue<?, ?> getValueFor(String styleClass, String property) {
        if (toolRoot == null) {
            try {
                toolRoot = new CssParser().parse(new URL(TOOL_ROOT_CSS));
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot read " + TOOL_ROOT_CSS, ex);
            }
        }
        for (Rule rule : toolRoot.getRules()) {
            // Rules are searched in file order; the first rule with the class and the property
            // wins.
            if (getStyleClasses(rule).contains(styleClass)) {
                for (Declaration d : rule.getDeclarations()) {
                    if (d.getProperty().equals(property)) {
                        return d.getParsedValue();
                    }
                }
            }
        }
        // Throws rather than returning null, because the tool's own stylesheet must define every
        // value asked for.
        throw new IllegalStateException("No " + property + " for ." + styleClass + " in " + TOOL_ROOT_CSS);
    }

    /**
     * Worked around the JavaFX 2 issue RT-19435; nothing is done on the JavaFX the tool runs on.
     */
    public static void workaroundForRT19435(MenuItem item) {
    }

    /**
     * Worked around the JavaFX 2 issue RT-23223; nothing is done on the JavaFX the tool runs on.
     */
    public static void workaroundForRT23223(Node node) {
    }

    /**
     * The group under which the user's content is shown: the project's author stylesheets are
     * set on it (loadAuthorCssFiles), so they style the content and not the tool around it.
     */
    public static Group createCSSFrontier() {
        return new CssFrontier();
    }

    private static final class CssFrontier extends Group {

        /**
         * It stands for the scene root of the content, so the .root rules of the author
         * stylesheets apply to the content as they do in the scene it is loaded into.
         */
        CssFrontier() {
            // Matches the .root rules.
            getStyleClass().add("root");
        }
    }

    /**
     * Wraps a drag visual in a frontier carrying the author stylesheets, so it looks as it will
     * once dropped.
     */
    public static Node styleDragVisual(Frame frame, Node visual) {
        Group frontier = createCSSFrontier();
        frontier.getStylesheets().setAll(getAuthorStylesheets(frame.getProject()));
        frontier.getChildren().add(visual);
        return frontier;
    }

    /**
     * (Re)loads the project's author stylesheets on the content of the frame; removing and adding
     * them again makes JavaFX read the files again, so external edits are seen.
     */
    public static void loadAuthorCssFiles(Frame frame) {
        // The first frontier found depth-first; with none, nothing is loaded.
        CssFrontier frontier = findFrontier(frame.getStageView().getBackstagePane());
        if (frontier != null) {
            frontier.getStylesheets().clear();
            frontier.getStylesheets().setAll(getAuthorStylesheets(frame.getProject()));
        }
    }

    /**
     * The stylesheet files of parent have changed on disk: read them again (as above).
     */
    public static void updateStylesheets(Project project, Parent parent, List<File> css) {
        // The copy is taken before the clear, which empties the list being read.
        List<String> stylesheets = new ArrayList<>(parent.getStylesheets());
        parent.getStylesheets().clear();
        parent.getStylesheets().setAll(stylesheets);
    }

    public static void close(Frame frame) {
        CssFrontier frontier = findFrontier(frame.getStageView().getBackstagePane());
        if (frontier != null) {
            // The content keeps no author stylesheets after the frame closes.
            frontier.getStylesheets().clear();
        }
    }

    public static void projectClosed(Project project) {
        // Without this removal, the static errors list would keep feeding a closed project.
        ListChangeListener<CssParser.ParseError> listener = errorListeners.remove(project);
        if (listener != null) {
            CssParser.errorsProperty().removeListener(listener);
        }
        errors.remove(project);
    }

    /**
     * Asks for a stylesheet file and adds it to the project's author stylesheets.
     */
    public static void addStyleSheet(Frame frame) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Utils.getI18N().getString("window.title.add.style.sheet"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                Utils.getI18N().getString("popup.style.sheets"), "*.css"));
        File dir = frame.getProject().getProjectFxmlFile().getParentFile();
        // Falls back to the last directory when the project file has no existing parent directory.
        chooser.setInitialDirectory(dir != null && dir.isDirectory() ? dir : DesignerTool.getLastDirectory());
        File file = chooser.showOpenDialog(frame.getStage());
        if (file != null) {
            addStyleSheet(frame, file);
        }
    }

    /**
     * Adds the chosen stylesheet file to the project's author stylesheets.
     */
    public static void addStyleSheet(Frame frame, File file) {
        // A new list is set as a whole. There is no duplicate check, so a listed file would be
        // added again.
        List<File> stylesheets = new ArrayList<>(frame.getProject().getStylesheets());
        stylesheets.add(file);
        frame.getProject().setStylesheets(stylesheets);
    }

    public static void removeStyleSheet(Frame frame, File stylesheet) {
        List<File> stylesheets = new ArrayList<>(frame.getProject().getStylesheets());
        // Removes only the first equal File.
        stylesheets.remove(stylesheet);
        frame.getProject().setStylesheets(stylesheets);
    }

    /**
     * JavaFX keeps the origin of each styleable property's value (read by isCssRuled and
     * getCssInfo), so no node needs tracking.
     */
    public static void trackNode(Node node) {
    }

    public static void stopTrackingNode(Node node) {
    }

    /**
     * Whether a change of prop can change which CSS rules apply below its owner.
     */
    public static boolean needPageRefresh(Prop prop) {
        // prop.owner is a class; only its Styleable owners and these four names qualify.
        return Styleable.class.isAssignableFrom(prop.owner) && MATCHING_PROPERTIES.contains(prop.name);
    }

    /**
     * Applies CSS to the element's node now, so the values CSS controls are up to date.
     */
    public static void applyCss(Project project, Element element) {
        Node node = element.getNode();
        // applyCss needs a scene, so a node outside one is only marked for reapplication.
        NodeHelper.reapplyCSS(node);
        if (node.getScene() != null) {
            node.applyCss();
        }
    }

    /**
     * Sets a value that CSS may then override, as an unset property: used to restore a value.
     */
    public static void setProperty(Object bean, Prop prop, Object value) {
        StyleableProperty<Object> property = getStyleableProperty(bean, prop);
        if (property == null) {
            // Not a styleable property: a plain set.
            prop.set(bean, value);
        } else {
            // A null origin, unlike set(), leaves no USER origin on the property. The reapply
            // below then lets CSS replace the value.
            property.applyStyle(null, value);
            Node node = getNode(bean);
            if (node != null) {
                NodeHelper.reapplyCSS(node);
            }
        }
    }

    /**
     * Whether the value of the property comes from an author stylesheet or an inline style.
     */
    public static boolean isCssRuled(Object target, Prop prop) {
        StyleableProperty<Object> property = getStyleableProperty(target, prop);
        // USER_AGENT values (the theme) do not count as author CSS.
        return property != null && (property.getStyleOrigin() == StyleOrigin.AUTHOR
                || property.getStyleOrigin() == StyleOrigin.INLINE);
    }

    /**
     * Where the author CSS value of a property comes from, or null when no author CSS sets it.
     */
    public static CssPropAuthorInfo getCssInfo(Object inst, ModelProperty prop) {
        if (inst == null || prop == null || !prop.isProp() || !isCssRuled(inst, prop.getProp())) {
            return null;
        }
        StyleableProperty<Object> property = getStyleableProperty(inst, prop.getProp());
        // isCssRuled returned true, so inst is Styleable, since getStyleableProperty returns null
        // otherwise.
        Style style = getAppliedStyle(property.getCssMetaData(), (Styleable) inst);
        if (style == null) {
            return null;
        }
        Stylesheet stylesheet = style.getDeclaration().getRule().getStylesheet();
        // A rule with no stylesheet gives a null URL.
        return new CssPropAuthorInfo(stylesheet == null ? null : stylesheet.getUrl(),
                property.getStyleOrigin() == StyleOrigin.INLINE);
    }

    /**
     * Opens the author stylesheet of the rule in the CSS editor.
     */
    public static void editCssRule(Frame frame, CssPropAuthorInfo info) {
        // Only file: URLs open an editor; other stylesheets are ignored.
        File file = toFile(info.getMainUrl());
        if (file != null) {
            try {
                Utils.editCssFile(file);
            } catch (IOException ex) {
                frame.printWarning(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Where a property value set by author CSS comes from: the stylesheet URL (null for an inline
     * style).
     */
    public static class CssPropAuthorInfo {
        private final String mainUrl;
        private final boolean inline;

        CssPropAuthorInfo(String mainUrl, boolean inline) {
            this.mainUrl = mainUrl;
            this.inline = inline;
        }

        public String getMainUrl() {
            return mainUrl;
        }

        public boolean isInline() {
            return inline;
        }
    }

    /**
     * Whether style parses as inline style text; the errors are reported to the project.
     */
    public static boolean checkStyle(Project project, String style) {
        // A null or blank style is valid without parsing.
        if (style == null || style.trim().isEmpty()) {
            return true;
        }
        final List<CssParser.ParseError> found = new ArrayList<>();
        ListChangeListener<CssParser.ParseError> listener = change -> {
            while (change.next()) {
                found.addAll(change.getAddedSubList());
            }
        };
        // Registered only around this parse; the finally block removes it even when the parse
        // throws.
        CssParser.errorsProperty().addListener(listener);
        try {
            // Wrapping the text makes the declarations one rule: "-fx-fill: red" is parsed as
            // "*{-fx-fill: red}".
            new CssParser().parse("*{" + style + "}");
        } finally {
            CssParser.errorsProperty().removeListener(listener);
        }
        Frame frame = Frame.get(project);
        if (frame != null) {
            for (CssParser.ParseError e : found) {
                frame.printWarning(e.getMessage());
            }
        }
        return found.isEmpty();
    }

    /**
     * From now on, CSS errors are collected for the project, until stopListeningToCssErrors.
     */
    public static void startListeningToCssErrors(Project project) {
        // A second start keeps the existing list and listener.
        if (errorListeners.containsKey(project)) {
            return;
        }
        final List<String> found = new ArrayList<>();
        ListChangeListener<CssParser.ParseError> listener = change -> {
            while (change.next()) {
                for (CssParser.ParseError e : change.getAddedSubList()) {
                    found.add(e.getMessage());
                }
            }
        };
        errors.put(project, found);
        errorListeners.put(project, listener);
        CssParser.errorsProperty().addListener(listener);
    }

    /**
     * Applies the pending CSS of the project's content (so its errors come now), stops collecting
     * and reports the errors collected as warnings.
     */
    public static void stopListeningToCssErrors(Project project) {
        Node root = project.getScreenData().getRootElement().getNode();
        // applyCss has an effect only within a scene.
        if (root.getScene() != null) {
            root.applyCss();
        }
        ListChangeListener<CssParser.ParseError> listener = errorListeners.remove(project);
        if (listener != null) {
            CssParser.errorsProperty().removeListener(listener);
        }
        // Null when collection was never started for the project.
        List<String> found = errors.remove(project);
        Frame frame = Frame.get(project);
        if (found != null && frame != null) {
            for (String message : found) {
                frame.printWarning(message);
            }
        }
    }

    /**
     * The style classes JavaFX offers as alternatives for the class (its STYLE_CLASS_* constants).
     */
    public static Set<String> retrieveAlternateStyleClasses(Class<?> type) {
        Set<String> result = new LinkedHashSet<>();
        for (Field f : type.getFields()) {
            // getFields includes inherited public fields, so superclass constants are offered too.
            if (f.getName().startsWith("STYLE_CLASS_") && f.getType() == String.class
                    && Modifier.isStatic(f.getModifiers())) {
                try {
                    // A static field, so no instance is needed.
                    result.add((String) f.get(null));
                } catch (IllegalAccessException ex) {
                    // not readable: not offered
                }
            }
        }
        return result;
    }

    /**
     * The style classes of the author stylesheets that apply at the path.
     */
    public static Set<String> retrieveStyleClasses(Frame frame, ComponentPath path) {
        Set<String> result = new LinkedHashSet<>();
        // Duplicates collapse; the order is the order of first appearance.
        for (Stylesheet stylesheet : getAuthorStylesheets(frame, path)) {
            for (Rule rule : stylesheet.getRules()) {
                result.addAll(getStyleClasses(rule));
            }
        }
        return result;
    }

    /**
     * The author stylesheet file that defines the style class for the path, or null.
     */
    public static File retrieveCssFile(Frame frame, ComponentPath path, String styleClass) {
        for (Stylesheet stylesheet : getAuthorStylesheets(frame, path)) {
            for (Rule rule : stylesheet.getRules()) {
                if (getStyleClasses(rule).contains(styleClass)) {
                    // Stylesheets that are not files are skipped, and the search goes on.
                    File file = toFile(stylesheet.getUrl());
                    if (file != null) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isAuthorStyleClass(Frame frame, ComponentPath path, String styleClass) {
        return retrieveCssFile(frame, path, styleClass) != null;
    }

    /**
     * The image URLs (url(...)) of an inline style; empty for a null style.
     */
    public static Set<String> lookupImagesInStyle(String style) {
        Set<String> result = new LinkedHashSet<>();
        if (style != null) {
            Matcher m = URL_PATTERN.matcher(style);
            while (m.find()) {
                result.add(m.group(1));
            }
        }
        return result;
    }

    /**
     * The image URLs of a stylesheet, resolved against its location.
     */
    public static Set<String> lookupImagesInCssFile(Project project, URI css) throws IOException {
        Set<String> result = new LinkedHashSet<>();
        // Paths.get(URI) requires a URI of an installed file system, such as file:.
        String text = new String(Files.readAllBytes(Paths.get(css)), StandardCharsets.UTF_8);
        for (String image : lookupImagesInStyle(text)) {
            // Relative URLs resolve against the stylesheet: file:/p/a.css with img/x.png gives
            // file:/p/img/x.png. Absolute URLs stay as they are.
            result.add(css.resolve(image).toString());
        }
        return result;
    }

    /**
     * The node that shows a component: the node itself, or the node a Tab, MenuItem, popup...
     * is drawn with; null when there is none.
     */
    public static Node getNode(Object component) {
        if (component instanceof Node) {
            return (Node) component;
        }
        // A non-Node Styleable may have no node yet, giving null.
        return component instanceof Styleable ? ((Styleable) component).getStyleableNode() : null;
    }

    public static List<String> getPseudoStates(Node node) {
        List<String> result = new ArrayList<>();
        for (PseudoClass pc : node.getPseudoClassStates()) {
            result.add(pc.getPseudoClassName());
        }
        return result;
    }

    /**
     * The style that sets the property: the first matching style (highest priority) that
     * declares it.
     */
    static Style getAppliedStyle(CssMetaData<? extends Styleable, ?> meta, Styleable styleable) {
        // Matching styles come highest priority first and include other properties' declarations,
        // so the name is checked.
        for (Style style : NodeHelper.getMatchingStyles(meta, styleable)) {
            if (style.getDeclaration().getProperty().equals(meta.getProperty())) {
                return style;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static StyleableProperty<Object> getStyleableProperty(Object bean, Prop prop) {
        if (!(bean instanceof Styleable)) {
            return null;
        }
        ObservableValue<?> model = prop.model(bean);
        // A model that is not a StyleableProperty gives null, as for a non-Styleable bean.
        return model instanceof StyleableProperty ? (StyleableProperty<Object>) model : null;
    }

    private static List<String> getAuthorStylesheets(Project project) {
        List<String> urls = new ArrayList<>();
        for (File f : project.getStylesheets()) {
            urls.add(f.toURI().toString());
        }
        return urls;
    }

    /**
     * The project's author stylesheets and those of the parents of the path's node, up to the
     * frontier, parsed.
     */
    private static List<Stylesheet> getAuthorStylesheets(Frame frame, ComponentPath path) {
        // Project stylesheets come first, then those of the parents going up; repeated URLs are
        // kept once.
        Set<String> urls = new LinkedHashSet<>(getAuthorStylesheets(frame.getProject()));
        // Stops at the frontier, so tool stylesheets above it are excluded.
        for (Node n = path.getNearestParentNode(); n != null && !(n instanceof CssFrontier); n = n.getParent()) {
            if (n instanceof Parent) {
                urls.addAll(((Parent) n).getStylesheets());
            }
        }
        List<Stylesheet> result = new ArrayList<>();
        for (String url : urls) {
            try {
                // Parsed again on every call; an unreadable stylesheet is logged and skipped.
                result.add(new CssParser().parse(new URL(url)));
            } catch (IOException ex) {
                Utils.println("Cannot read " + url, ex);
            }
        }
        return result;
    }

    private static Set<String> getStyleClasses(Rule rule) {
        Set<String> result = new LinkedHashSet<>();
        for (Selector selector : rule.getSelectors()) {
            // A Selector that is not compound is cast to SimpleSelector.
            Collection<SimpleSelector> simples = selector instanceof CompoundSelector
                    ? ((CompoundSelector) selector).getSelectors()
                    : Arrays.asList((SimpleSelector) selector);
            for (SimpleSelector simple : simples) {
                result.addAll(simple.getStyleClasses());
            }
        }
        return result;
    }

    private static File toFile(String url) {
        // Null for null and for non-file URLs.
        if (url == null || !url.startsWith("file:")) {
            return null;
        }
        return new File(URI.create(url));
    }

    private static CssFrontier findFrontier(Node node) {
        // Depth-first; the first frontier found is returned.
        if (node instanceof CssFrontier) {
            return (CssFrontier) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                CssFrontier frontier = findFrontier(child);
                if (frontier != null) {
                    return frontier;
                }
            }
        }
        return null;
    }
}
