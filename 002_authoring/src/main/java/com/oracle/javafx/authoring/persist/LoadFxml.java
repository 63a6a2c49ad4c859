/*
 * Loads an FXML document into the authoring model; the root object must be a Node or a Tab, and
 * the scene root is wrapped as an Element. Two kinds of constructor set up the source: one
 * delegates to an FXMLDocument, and the others parse FXML text with a configured FXMLLoader. Both
 * store two callbacks, one opening a fresh input stream and one parsing. loadScreenData reads the
 * XML headers from one stream, then loads the element and copies screen metadata from the root
 * node's properties into ScreenData. The static helpers decide which property values to keep and
 * replace Colors with shared instances.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.util.CallableX;
import com.oracle.javafx.authoring.util.Utils;
import javafx.fxml.LoadListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.paint.Color;

public final class LoadFxml {

    /**
     * Passed to the builder factory when FXML text is parsed.
     */
    public static final boolean ALWAYS_PREFER_BUILDERS = false;

    private final String fxmlName;
    /**
     * Yields a new stream over the FXML source on each call; loadScreenData uses it to read
     * headers, and the text-based load uses it again to parse.
     */
    private final CallableX<InputStream,IOException> openInputStream;
    /**
     * Parses the source and returns its root object. It reads loadingRoot when invoked, so
     * loadElement sets that field first.
     */
    private final CallableX<Object,IOException> load;
    private Node sceneRoot;
    private boolean loadingRoot;
    private final ResourceBundle resources;


    /**
     * Maps each key of SaveFxml.standardColors to itself, so a Color equal to a key can be
     * replaced by that one shared instance. It is built from SaveFxml's map during class
     * initialization, so that map must already hold its entries then.
     */
    private final static Map<Color,Color> standardColors;
    static {
        Map<Color,Color> standardColorsMap = new HashMap<>();
        for (Color c : SaveFxml.standardColors.keySet()) {
            standardColorsMap.put(c, c);
        }
        standardColors = Collections.unmodifiableMap(standardColorsMap);
    }

    private FXMLDocument fxmlDoc;
    public LoadFxml(FXMLDocument fxmlDoc, Project.EditMode mode) {
        this.fxmlDoc = fxmlDoc;
        this.resources = fxmlDoc.getResourceBundle();
        // The name is used only in error messages.
        this.fxmlName = (fxmlDoc.getFxmlFile() == null) ? "(no file)" : fxmlDoc.getFxmlFile().getPath();

        openInputStream = new CallableX<InputStream,IOException>() {
            @Override public InputStream call() throws IOException {
                return fxmlDoc.newStream();
            }
        };
        load = new CallableX<Object,IOException>() {
            @Override public Object call() throws IOException {
                // Marks the load as a root load before delegating to the document.
                loadingRoot = true;
                return fxmlDoc.load(mode);
            }
        };
    }

    public LoadFxml(final String fxmlText, ClassLoader classLoader) {
        this(fxmlText, null, new FxmlResourceBundle(), classLoader);
    }

    public LoadFxml(final String fxmlText, URL location, ClassLoader classLoader) {
        this(fxmlText, location, new FxmlResourceBundle(), classLoader);
    }

    public LoadFxml(final String fxmlText, final URL location, final ResourceBundle resources,
            final ClassLoader classLoader)
    {
        this.fxmlName = "(no file)";
        this.resources = resources;

        this.openInputStream = new CallableX<InputStream, IOException>() {
            @Override
            public InputStream call() throws IOException {
                // The text is encoded as UTF-8 on every call, so each stream is independent and
                // starts at the beginning.
                return new ByteArrayInputStream(fxmlText.getBytes(UTF8_CHARSET));
            }
        };
        this.load = new CallableX<Object, IOException>() {
            @Override
            public Object call() throws IOException {
                FXMLLoader fxmlLoader = new FXMLLoader();
                // loadingRoot is read here, when load runs, not when the constructor ran.
                LoadListener listener = new FxmlLoadListener(loadingRoot, null,
                        new String[]{FxmlData.qualified("id")});
                Deprecation.setLoadListener(fxmlLoader, listener);
                fxmlLoader.setResources(resources);
                if (classLoader != null) {
                    fxmlLoader.setClassLoader(classLoader);
                }
                if (location != null) {
                    fxmlLoader.setLocation(location);
                }

                // The builder factory and static load mode are set through Deprecation before
                // parsing.
                fxmlLoader.setBuilderFactory(Deprecation.getJavaFXBuilderFactory(ALWAYS_PREFER_BUILDERS));
                Deprecation.setStaticLoad(fxmlLoader, true);
                return fxmlLoader.load(openInputStream.call());
            }
        };

    }

    /**
     * Example: a Color built separately but equal in value to a standard color is swapped for the
     * shared key instance. A Color not in the table, and any value that is not a Color, is
     * returned unchanged.
     */
    private static Object valueToSet(Object value) {
        if (value instanceof Color) {

            Color canonical = standardColors.get((Color)value);
            if (canonical != null) {
                return canonical;
            }
        }
        return value;
    }


    public Element loadElement(boolean loadingRoot) throws IOException {

        // Stored before load runs, because the load callbacks read this field.
        this.loadingRoot = loadingRoot;
        Object fxmlContent;
        try {
            fxmlContent = load.call();
        } catch (Exception x) {
            Utils.println("Failed to load project FXML file '" + fxmlName + "'", x);
            // The failure is printed with the file name first. An IOException then reaches the
            // caller unchanged, and other exceptions are converted by Utils.runtimeException.
            if (x instanceof IOException) {
                throw (IOException)x;
            } else {
                throw Utils.runtimeException(x);
            }
        }
        // A root that is neither a Node nor a Tab is rejected.
        if (!(fxmlContent instanceof Node) && !(fxmlContent instanceof Tab)) {
            throw new IllegalArgumentException("File is not a valid FXML file: "+fxmlName);
        }
        // For a Tab root, the scene root is the tab's content and the tab is kept in rootTab for
        // ScreenData. For a Node root, rootTab is reset to null, so a Tab from a previous load
        // does not carry over.
        this.sceneRoot = (fxmlContent instanceof Node)
                ? (Node)fxmlContent
                : ((Tab)fxmlContent).getContent();
        this.rootTab  = (fxmlContent instanceof Tab)
                ? (Tab)fxmlContent
                : null;

        Element loadedElement = Element.forNode(sceneRoot);
        // The wrapped root should be a component exactly when a root load was requested.
        assert (loadedElement.isComponent() == loadingRoot);
        return loadedElement;
    }


    /**
     * Set by loadElement; it is null unless the last loaded root was a Tab.
     */
    private Tab rootTab = null;

    private void initScreenData(ScreenData screenData) {

        Node root = screenData.getRootElement().getNode();

        // Screen metadata is kept in the root node's properties, keyed by FXML name.
        Map<Object,Object> screenMeta = (Map<Object,Object>) root.getProperties();
        // A null property map is treated as empty.
        if (screenMeta == null) {
            screenMeta = Collections.emptyMap();
        }
        // Only ScreenData properties whose FXML name appears as a key are set, with Colors
        // canonicalized. The others keep whatever the ScreenData constructor gave them.
        for (Prop prop : Prop.propsInClass(ScreenData.class).values()) {
            if (screenMeta.containsKey(prop.getFxmlName())) {
                Object value = screenMeta.get(prop.getFxmlName());
                prop.set(screenData, valueToSet(value));
            }
        }
    }

    public ScreenData loadScreenData() throws IOException {
        // A separate stream is opened only to read the XML headers, and loadElement then parses
        // from its own source.
        InputStream in = openInputStream.call();
        XmlHeaders piMap = XmlHeaders.readHeaders(in);

        // Loaded as a root, so the element is expected to be a component.
        Element sceneElement = loadElement(true);
        ScreenData screenData = new ScreenData(rootTab, sceneElement, piMap);

        initScreenData(screenData);

        return screenData;
    }


    /**
     * A property is stored when SaveFxml judges the value persistable and ignoreAtLoad does not
     * skip it for this object. The assert rules out the Color_BLUE property.
     */
    static boolean mustStoreInMaster(Prop prop, Object obj) {
        assert !PropUtils.Color_BLUE.equals(prop);
        return SaveFxml.persistable(prop, obj) &&
                !ignoreAtLoad.ignore(obj, prop.name);
    }

    static Object valueToStore(Prop prop, Object value) {
        // Collections are copied; other values are stored as they are
        if (value instanceof ObservableList) {
            // The copy keeps the stored collection apart from later edits to the original, and
            // keeps the original apart from edits to the copy.
            return FXCollections.observableArrayList(new ArrayList((ObservableList)value));
        } else if (value instanceof ObservableMap) {
            return FXCollections.observableMap(new HashMap((ObservableMap)value));
        }
        return valueToSet(value);
    }

    public final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public final static Set<PropUtils.LayoutConstraint<?>> allConstraints = PropUtils.LayoutConstraint.getAllApplicableConstraints();

    /**
     * Built with no entries, so ignore returns false for every name, and mustStoreInMaster rests
     * on persistable alone.
     */
    private final static IgnoreProperties ignoreAtLoad = IgnoreProperties.make(new Object[0]);
}
