package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.Transient;
import com.oracle.javafx.authoring.persist.XmlHeaders;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

/**
 * Holds per-screen state that is persisted as FXML processing instructions: author stylesheets,
 * classpath, i18n resource, background color, run command and imports.
 */
public class ScreenData {
    // The handle for the tab showing the screen.
    private final Handle<Tab> rootTab;
    
    // The handle for the current root Element for the screen. This can be changed.
    private Handle<Element> rootElementH;
    
    // This holds the xml headers for this screen
    private final XmlHeaders xmlHeaders;

    public ScreenData(Tab rootTab, Element rootElement, XmlHeaders headers) {
        // rootTab may be null, for a screen not shown in a tab. Otherwise the tab must already
        // display the root element's node.
        assert rootTab == null || rootTab.getContent() == rootElement.getNode();
        
        this.rootElementH = Handle.make(rootElement);
        if (headers == null) {
            this.xmlHeaders = XmlHeaders.newXmlHeaders();
        } else {
            // Stores the result of clone() rather than the caller's instance. Later setRunCommand
            // calls therefore modify this screen's headers object.
            this.xmlHeaders = headers.clone();
        }
        this.rootTab = Handle.make(rootTab);
    }

    /**
     * Replaces only the handle. The tab's content and the headers are left untouched.
     */
    void impl_changeRootElement(Element newElement) {
        this.rootElementH = Handle.make(newElement);
    }

    @Transient
    public Tab getRootTab() {
        return rootTab.get();
    }
    
    //
    // The following fields store the screen background, foreground and fill
    // colors and the screen font.
    //
    private static final Paint DEFAULT_BACKGROUND = Color.WHITE;
    
    private ObjectProperty<Paint> backgroundColorProperty = 
            new SimpleObjectProperty<Paint>(DEFAULT_BACKGROUND);
    public Paint getBackgroundColor() {
        return backgroundColorProperty.getValue();
    }
    public void setBackgroundColor(final Paint paint) {
        backgroundColorProperty.setValue(paint);
    }
    public ObservableObjectValue<Paint> backgroundColorProperty() {
        return backgroundColorProperty;
    }
    
    
    /**
     * Returns whether the backgroundColor is null or not.
     * 
     * @return
     * whether the backgroundColor is null or not
     * 
     * @see #setBackgroundColor(javafx.scene.paint.Paint) 
     */
    public boolean isBackgroundColorNull() {
        return backgroundColorProperty.getValue() == null;
    }
    
    /**
     * Sets the backgroundColorProperty value to null if the given {@code isNull}
     * is true. If the given {@code isNull} is false, the value of the property 
     * is not modified.
     * 
     * @param isNull
     * whether to set to null the value of the property or not
     * 
     * @see #setBackgroundColor(javafx.scene.paint.Paint) 
     */
    public void setBackgroundColorNull(boolean isNull) {
        // Passing false writes back the current value, so the property stays as it is.
        backgroundColorProperty.setValue(isNull ? null : backgroundColorProperty.getValue());
    }
    
    
    private ObjectProperty<Paint> foregroundColorProperty = 
            new SimpleObjectProperty<Paint>(Color.BLACK);
    public Paint getForegroundColor() {
        return foregroundColorProperty.getValue();
    }
    /**
     * Returns whether the Node foreground color is null or not.
     * 
     * @return
     * whether the Node foreground color is null or not
     * 
     * @see #setForegroundColor(javafx.scene.paint.Paint) 
     */
    public boolean isForegroundColorNull() {
        return foregroundColorProperty.getValue() == null;
    }
    
    /**
     * Sets the node foreground color property to null if the given {@code isNull}
     * is true. If the given {@code isNull} is false, the value of the property 
     * is not modified.
     * 
     * @param isNull
     * whether to set to null the value of the property or not
     * 
     * @see #setForegroundColor(javafx.scene.paint.Paint) 
     */
    public void setForegroundColorNull(boolean isNull) {
        // Passing false writes back the current value, so the property stays as it is.
        foregroundColorProperty.setValue(isNull ? null : foregroundColorProperty.getValue());
    }
    
    public void setForegroundColor(final Paint paint) {
        foregroundColorProperty.setValue(paint);
    }
    public ObservableObjectValue<Paint> foregroundColorProperty() {
        return foregroundColorProperty;
    }
    
    private ObjectProperty<Paint> fillColorProperty = 
            new SimpleObjectProperty<Paint>(Color.DODGERBLUE);
    public Paint getFillColor() {
        return fillColorProperty.getValue();
    }
    public void setFillColor(final Paint paint) {
        fillColorProperty.setValue(paint);
    }
    public ObservableObjectValue<Paint> fillColorProperty() {
        return fillColorProperty;
    }
    
    /**
     * Returns whether the Node fill color is null or not.
     * 
     * @return
     * whether the Node fill color is null or not
     * 
     * @see #setFillColor(javafx.scene.paint.Paint) 
     */
    public boolean isFillColorNull() {
        return fillColorProperty.getValue() == null;
    }
    
    /**
     * Sets the node fill color property to null if the given {@code isNull}
     * is true. If the given {@code isNull} is false, the value of the property 
     * is not modified.
     * 
     * @param isNull
     * whether to set to null the value of the property or not
     * 
     * @see #setFillColor(javafx.scene.paint.Paint) 
     */
    public void setFillColorNull(boolean isNull) {
        // Passing false writes back the current value, so the property stays as it is.
        fillColorProperty.setValue(isNull ? null : fillColorProperty.getValue());
    }
    
    
    private ObjectProperty<Font> fontProperty = 
            new SimpleObjectProperty<Font>(Font.getDefault());
    public Font getFont() {
        return fontProperty.getValue();
    }
    public void setFont(final Font font) {
        fontProperty.setValue(font);
    }
    public ObservableObjectValue<Font> fontProperty() {
        return fontProperty;
    }

    @Transient
    public Element getRootElement() {
        return rootElementH.get();
    }

    @Transient
    public XmlHeaders getHeaders() {
        return xmlHeaders;
    }

    // This is the list of author defined stylesheets.
    private final List<File> stylesheets = new ArrayList<>();
    
    private final ObservableList<File> classpath = FXCollections.observableArrayList();
    
    private static final String PREFIX = "scenebuilder-"; //$NON-NLS-1$
    private static final String STYLESHEET = PREFIX + "stylesheet"; //$NON-NLS-1$
    private static final String BACKGROUND_COLOR = PREFIX + "background-color"; //$NON-NLS-1$
    private static final String PREVIEW_I18N_RESOURCE = PREFIX + "preview-i18n-resource"; //$NON-NLS-1$
    private static final String CLASSPATH = PREFIX + "classpath-element"; //$NON-NLS-1$
    private static final String IMPORT = "import"; //$NON-NLS-1$
    private static final String RUN_COMMAND = "runCommand"; //$NON-NLS-1$
    
    public List<File> getAuthorCss() {
        return stylesheets;
    }

    /**
     * Watches on the old stylesheets are removed before the list is cleared, because after
     * clearing they can no longer be found. Each new file is then both stored and watched.
     */
    public void setAuthorCss(Project project, List<File> cssList) {
        for (File css : stylesheets) {
            project.getWatcher().remove(css);
        }
        stylesheets.clear();
        for (File css : cssList) {
            stylesheets.add(css);
            project.getWatcher().addCss(css);
        }
    }
    
    /**
     * Overwrites every handled key with freshly computed values from toSave. This also covers keys
     * that end up empty, such as a white background. Unhandled keys like imports and runCommand
     * pass through from the stored headers.
     */
    @Transient
    public XmlHeaders getHeaders(Project project, File targetFxmlFile) {
        XmlHeaders ret = xmlHeaders;
        for (Map.Entry<String, PIHandler> entry : PI_HANDLERS.entrySet()) {
            List<String> content = entry.getValue().toSave(this, project, targetFxmlFile);
            ret = ret.replace(entry.getKey(), content);
        }
        return ret;
    }
    
    
    private List<String> toRelativeCssFiles(Project project, File targetFxmlFile) {
        return getRelativeCssFiles(project, targetFxmlFile);
    }
        
    private List<String> getRelativeCssFiles(Project project, File targetFxmlFile) {
        List<String> lst = Utils.newList();
        for (File css : stylesheets) {
            // Stylesheets that no longer exist on disk are dropped on save. Classpath entries
            // below are written even when missing.
            if (css.exists()) {
                String persist = Utils.getRelativePath(targetFxmlFile, css);
                lst.add(persist);
            }
        }
        return lst;
    }
    
    private List<String> toRelativeClasspath(Project project, File targetFxmlFile) {
        return getRelativeClasspath(project, targetFxmlFile);
    }
    
    private List<String> getRelativeClasspath(Project project, File targetFxmlFile) {
        List<String> lst = Utils.newList();
        for (File f : classpath) {
            String persist = Utils.getRelativePath(targetFxmlFile, f);
            lst.add(persist);
        }
        return lst;
    }
    
    private List<String> toRelativeI18nFiles(Project project, File targetFxmlFile) {
        File f = project.getI18nCatalogFile();
        if (f != null && f.exists()) {
            return Collections.singletonList(Utils.getRelativePath(targetFxmlFile, f));
        }
        return Collections.emptyList();
    }
    
    public static File getI18nCatalogFile(File fxmlFile, XmlHeaders headers) {
        File catalogFile = null;
        List<String> files = headers.getPiData(PREVIEW_I18N_RESOURCE);
        // If several paths exist, the last existing one is returned. The result is null when none
        // exist.
        for (String path : files) {
            File abs = Utils.getAbsoluteFile(fxmlFile, path);
            if (abs.exists()) {
                catalogFile = abs;
            }
        }
        return catalogFile;
    }

    /**
     * Unlike the CSS save path, entries are kept even when the file does not exist.
     */
    public static List<File> getClasspath(File fxmlFile, XmlHeaders headers) {
        List<File> cpList = new ArrayList<>();
        for (String path : headers.getPiData(CLASSPATH)) {
            File abs = Utils.getAbsoluteFile(fxmlFile, path);
            if (!abs.exists()) { 
                // TODO: notify user that this classpath item was not found and
                // we will ignore it
            }
            cpList.add(abs);
        }
        return cpList;
    }

    /**
     * Maps one processing-instruction key to screen state. load receives the non-empty list of raw
     * values, and toSave returns the values to write, where an empty list means the key is written
     * with no values.
     */
    interface PIHandler {
        void load(ScreenData data, Project project, List<String> piValues);
        List<String> toSave(ScreenData data, Project project, File targetFxmlFile);
    }


    /**
     * Relative paths are resolved against the project FXML file, not the file being saved.
     */
    static class ClasspathPIHandler implements PIHandler {
        public void load(ScreenData data, Project project, List<String> piValues) {
            List<File> cpList = new ArrayList<>();
            for (String path : piValues) {
                File abs = Utils.getAbsoluteFile(project.getProjectFxmlFile(), path);
                if (!abs.exists()) { 
                    // TODO: notify user that this classpath item was not found and
                    // we will ignore it
                }
                cpList.add(abs);
            }
            data.classpathLoaded(project, cpList);
        }
        
        public List<String> toSave(ScreenData data, Project project, File targetFxmlFile) {
            return data.toRelativeClasspath(project, targetFxmlFile);
        }
    }
    
    /**
     * Missing files are still passed to setAuthorCss. They are filtered out only when saving.
     */
    static class PreviewStyleSheetPIHandler implements PIHandler {
        
        public void load(ScreenData data, Project project, List<String> piValues) {
            List<File> cssList = new ArrayList<>();
            for (String path : piValues) {
                File abs = Utils.getAbsoluteFile(project.getProjectFxmlFile(), path);
                if (!abs.exists()) { 
                    // TODO: notify user that this css was not found and
                    // we will ignore it
                }
                cssList.add(abs);
            }
            data.setAuthorCss(project, cssList);
        }
        
        public List<String> toSave(ScreenData data, Project project, File targetFxmlFile) {
            return data.toRelativeCssFiles(project, targetFxmlFile);
        }
    }
    
    static class PreviewI18nResourcePIHandler implements PIHandler {
        
        public void load(ScreenData data, Project project, List<String> piValues) {
            // Only warns about missing files and stores nothing here. The value that is saved
            // comes from project.getI18nCatalogFile().
            for (String path : piValues) {
                File abs = Utils.getAbsoluteFile(project.getProjectFxmlFile(), path);
                if (!abs.exists()) { 
                    // notify user that this i18n file was not found and
                    // we will ignore it
                    try {
                        // getCanonicalPath can itself throw, so the fallback reports the plain
                        // File instead.
                        Utils.printWarning(project, Utils.getI18N().getString("messagebar.i18n.file.not.found"), abs.getCanonicalPath());
                    } catch (IOException ex) {
                        Utils.printWarning(project, Utils.getI18N().getString("messagebar.i18n.file.not.found"), abs);
                    }
                }
            }
        }
        
        public List<String> toSave(ScreenData data, Project project, File targetFxmlFile) {
            return data.toRelativeI18nFiles(project, targetFxmlFile);
        }
    }
    

    static class BackgroundColorPIHandler implements PIHandler {
        /**
         * The literal text "null" in the instruction encodes a null paint, because Paint.valueOf
         * cannot express one.
         */
        private static final String nullEncoding = "null";
        
        public void load(ScreenData data, Project project, List<String> piValues) {
            for (String color : piValues) {
                // Every value is applied in turn, so the last one in the list wins.
                Paint value = nullEncoding.equals(color) ? null : Paint.valueOf(color);
                data.setBackgroundColor(value);
            }
        }
        
        public List<String> toSave(ScreenData data, Project project, File targetFxmlFile) {
            Paint bg = data.getBackgroundColor();
            List<String> lst = Utils.newList();
            // White is omitted so that a default screen writes no instruction. A null background
            // is not equal to white, so it is written as the "null" marker.
            if (! DEFAULT_BACKGROUND.equals(bg)) {
                lst.add(bg == null ? nullEncoding : bg.toString());
            }
            return lst;
        }
    }
    
    
    /**
     * A HashMap, so handlers run in no fixed order during both load and save. Each handler touches
     * only its own key, so the order does not matter.
     */
    private static final Map<String, PIHandler> PI_HANDLERS = new HashMap<>();
    static { // init the PI_HANDLERS map
        PI_HANDLERS.put(STYLESHEET, new PreviewStyleSheetPIHandler());
        PI_HANDLERS.put(PREVIEW_I18N_RESOURCE, new PreviewI18nResourcePIHandler());
        PI_HANDLERS.put(BACKGROUND_COLOR, new BackgroundColorPIHandler());
        PI_HANDLERS.put(CLASSPATH, new ClasspathPIHandler());
    }
    
    /* Initializes data from processing instructions */
    public void syncPI(Project project) throws IOException {
        // Keys with no stored values are skipped, so the current values stay as they are. Any
        // exception from a handler, including a bad color string, is rethrown as an IOException
        // and stops the remaining handlers.
        for (Map.Entry<String, PIHandler> entry : PI_HANDLERS.entrySet()) {
            List<String> pi = xmlHeaders.getPiData(entry.getKey());
            if (!pi.isEmpty()) {
                try {
                    PIHandler handler = entry.getValue();
                    handler.load(this, project, pi);
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }
        }
    }
    
    /**
     * setAll replaces the whole list in one change, so observers see a single update.
     */
    void classpathLoaded(Project project, List<File> cpList) {
        classpath.setAll(cpList);
    }
    
    /**
     * A read-only view. Changes go through classpathLoaded only.
     */
    public List<File> getClasspath() {
        return Collections.unmodifiableList(classpath);
    }
    
    @Transient
    public List<String> getImports() {
        return xmlHeaders.getPiData(IMPORT);
    }
    
    private ObjectProperty<String> controllerClassProperty = new SimpleObjectProperty<>("");//NOI18N
    public String getControllerClass() {
        return controllerClassProperty.getValue();
    }
    
    public void setControllerClass(String controllerClassName) {
        // The setter maps null to the empty string, matching the initial value.
        controllerClassProperty.setValue(controllerClassName == null ? "" : controllerClassName);
    }
    
    public ObjectProperty<String> controllerClassProperty() {
        return controllerClassProperty;
    }
    
    @Transient
    public String getRunCommand() {
        // Only the first runCommand value is returned. An empty string means there is none.
        List<String> cmds = xmlHeaders.getPiData(RUN_COMMAND);
        if ((cmds != null) && (!cmds.isEmpty())) {
            return cmds.get(0);
        } else {
            return "";
        }
    }
    
    public void setRunCommand(String command) {
        // Null or empty clears every runCommand instruction. Otherwise exactly one is stored.
        if ((command != null) && (!command.isEmpty())) {
            xmlHeaders.setAllPIsFor(RUN_COMMAND, Collections.singletonList(command));
        } else {
            xmlHeaders.setAllPIsFor(RUN_COMMAND, Collections.<String>emptyList());
        }
    }
 
    
    @Override
    public String toString() {
        return Prop.toString(this);
    }

    //
    // Stage size and component names, used by the state model, the scene inspector and export.
    //

    /**
     * The stage is the root node's preferred width: the backstage sizes the stage rectangle to
     * the root's bounds, and the FXML keeps the root's prefWidth, so nothing is stored here.
     * A screen with no root yet has no size (0).
     */
    public double getStageWidth() {
        final Element root = getRootElement();
        return root == null ? 0 : root.getNode().prefWidth(-1);
    }

    /**
     * Gives a resizable root this preferred width. A root that is not a Region (a Group) takes its
     * size from its content, so it is left as it is.
     */
    public void setStageWidth(double width) {
        final Node root = getRootElement() == null ? null : getRootElement().getNode();
        if (root instanceof Region) {
            ((Region) root).setPrefWidth(width);
        }
    }

    /** The root node's preferred height; see {@link #getStageWidth()}. */
    public double getStageHeight() {
        final Element root = getRootElement();
        return root == null ? 0 : root.getNode().prefHeight(-1);
    }

    /** Gives a resizable root this preferred height; see {@link #setStageWidth(double)}. */
    public void setStageHeight(double height) {
        final Node root = getRootElement() == null ? null : getRootElement().getNode();
        if (root instanceof Region) {
            ((Region) root).setPrefHeight(height);
        }
    }

    private static final String COMPONENT_NAME = PREFIX + "component-name"; //$NON-NLS-1$
    private static final String COMPONENT_CLASS = PREFIX + "component-class"; //$NON-NLS-1$

    /**
     * The name the screen is exported under, kept as a processing instruction like the run
     * command. An empty string means none was given.
     */
    public String getComponentName() {
        return getFirstPi(COMPONENT_NAME);
    }

    public void setComponentName(String name) {
        setOnlyPi(COMPONENT_NAME, name);
    }

    /** The full class name of the exported component; an empty string means none was given. */
    public String getComponentFullClassName() {
        return getFirstPi(COMPONENT_CLASS);
    }

    public void setComponentFullClassName(String className) {
        setOnlyPi(COMPONENT_CLASS, className);
    }

    /**
     * A screen with no root yet: the folder-project loader (persist/LoadFxd) gives it its root once
     * loaded, and the folder-project writer (persist/SaveFxd) compares against it for defaults.
     */
    public ScreenData() {
        this(null, null, null);
    }

    /** Makes the element the root of this screen; only the handle changes, as in impl_changeRootElement. */
    public void setRootElement(Element rootElement) {
        impl_changeRootElement(rootElement);
    }

    private String getFirstPi(String target) {
        List<String> values = xmlHeaders.getPiData(target);
        return (values != null && !values.isEmpty()) ? values.get(0) : "";
    }

    // Null or empty clears the instruction; otherwise exactly one is stored.
    private void setOnlyPi(String target, String value) {
        xmlHeaders.setAllPIsFor(target, (value != null && !value.isEmpty())
                ? Collections.singletonList(value) : Collections.<String>emptyList());
    }
}
