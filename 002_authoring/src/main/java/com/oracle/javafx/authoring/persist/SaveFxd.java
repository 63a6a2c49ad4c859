/*
 * Turns a JavaFX scene graph, rooted at an authoring Element, into FXD text. save() builds the
 * per-state value map and the root metadata, wraps the root node in an FXD holder, and passes it
 * to saveObject. saveObject recurses through the graph: strings, numbers and durations go through
 * a table of Savers; iterables and arrays become bracketed lists; enums, interpolators and
 * standard colors are written by name; any other object becomes a "ClassName { ... }" block with
 * metadata, non-default properties, states and bindings. Objects are tracked by uid, so a repeated
 * visit writes a "#uid:" reference. An object met twice without a uid is queued, given a uid, and
 * the whole document is saved a second time. The per-instance tracking state is why each instance
 * allows exactly one save() call.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.binding.ATBinding;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.JavaFXComponent;
import com.oracle.javafx.authoring.runtime.State;
import com.oracle.javafx.authoring.runtime.StateValues;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utilities;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.Chart;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.media.Media;
import javafx.scene.paint.LinearGradientBuilder;
import javafx.scene.paint.RadialGradientBuilder;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

import static com.oracle.javafx.authoring.persist.IgnoreProperties.isClass;
import static com.oracle.javafx.authoring.persist.IgnoreProperties.isOneOfClasses;
import static com.oracle.javafx.authoring.persist.IgnoreProperties.varsStartingWith;

/**
 * Converts a document to FXD.
 */
public class SaveFxd {
    /**
     * Meta key marking an element that is shown on all pages.
     */
    public static final String ON_ALL_PAGES = "onAllPages";

    /**
     * Top-level holder written as the outermost "FXD { ... }" block. Its content list holds the
     * root node, and saveFxdMeta writes its meta map as quoted entries at the top of that block.
     */
    public static class FXD {
        private final List<Node> content = Utilities.newList();
        private final Map<String,Object> meta;

        public FXD() {
            // The public constructor starts with an immutable empty meta map, so an FXD built this
            // way writes no meta entries.
            this.meta = Collections.emptyMap();
        }

        FXD(Map<String, Object> meta) {
            this.meta = meta;
        }

        /**
         * Used by save() to wrap the root node together with the project metadata computed there.
         */
        static FXD make(Node rootNode, Map<String,Object> rootMeta) {
            FXD fxd = new FXD(rootMeta);
            fxd.getContent().add(rootNode);
            return fxd;
        }

        public List<Node> getContent() {
            return content;
        }

        /**
         * Use this nearly the same way as Node.meta in normal FXD
         */
        Map<String,Object> getMeta() {
            return meta;
        }

        @Override
        public String toString() {
            // missingUid uses toString as placeholder text, so an FXD holder always shows up as
            // just "FXD".
            return "FXD";
        }
    }

    /**
     * A reference written as "#prefix:ref". primitiveSaves maps it to saveViaToString, so it is
     * emitted unquoted, unlike ordinary strings.
     */
    private static class Ref {
        final String prefix;
        final String ref;

        private Ref(String prefix, String ref) {
            this.prefix = prefix;
            this.ref = ref;
        }

        static Ref uid(String ref) {
            return new Ref("uid", ref);
        }

        static Ref ext(String ref) {
            return new Ref("ext", ref);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Identifier-like refs are written bare and others are quoted. For example uid "x5"
            // gives #uid:x5, while "missing UID for Foo" contains spaces and gives #uid:"missing
            // UID for Foo".
            sb.append('#').append(prefix).append(':');
            if (isIdentifier(ref)) {
                sb.append(ref);
            } else {
                sb.append(saveString(ref));
            }
            return sb.toString();
        }

        /**
         * Applies Java identifier rules. An empty string returns false and is therefore quoted.
         */
        private static boolean isIdentifier(String s) {
            if (s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
                return false;
            } else {
                for (int i = 1; i < s.length(); ++i) {
                    if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
    }
    /**
     * Prefix that image and media URLs are matched against in extraMeta. When it is null, no
     * localUrl entries are written.
     */
    private final String projectURI;
    /**
     * Set by the first save(). The uid, seen and canonical bookkeeping is never fully reset, so a
     * second call is refused.
     */
    private boolean alreadyUsed;
    /**
     * Built once per save(): object -> state -> property -> value. The MASTER state holds the base
     * values, and saveProp prefers these over the live property reading.
     */
    private Map<Object, Map<State, Map<Prop, Object>>> stateMap;

    // absolute URI -> project-local URI
    private final Map<String, String> localUriMap;

    /**
     * Gives the constructor chain a typed empty map without needing an explicit type argument at
     * each call.
     */
    private static Map<String, String> emptyMap() {
        return Collections.emptyMap();
    }

    public SaveFxd(Project rootProject) {
        // Saves the project's root element, uses the project directory as the URI prefix for local
        // URLs, and has no explicit URI mappings.
        this(rootProject, rootProject.getScreenData().getRootElement(), IoUtilities.fileToUri(rootProject.getProjectDir()), emptyMap());
    }

    public SaveFxd(Element rootElement) {
        this(null, rootElement, null, emptyMap());
    }

    public SaveFxd(Element rootElement, String projectURI, Map<String, String> localUriMap) {
        this(null, rootElement, projectURI, localUriMap);
    }

    private SaveFxd(Project rootProject, Element rootElement, String projectURI, Map<String, String> localUriMap) {
        // Bit 0 is reserved, so usedUids.nextClearBit never lands on 0. getUid uses 0 to mean "no
        // uid".
        usedUids.set(0); // not a valid uid
        this.rootProject = rootProject;
        this.rootElement = rootElement;
        this.projectURI = projectURI;
        this.localUriMap = localUriMap;
        usedUids.set(0);
    }

    /**
     * Returns the finished, indented FXD text. A second pass runs only if the first pass found
     * objects that needed a uid they did not have.
     */
    public String save() {
        if (alreadyUsed) {
            throw new AssertionError("Save instance can only be used once");
        }
        alreadyUsed = true;
        Node rootNode = rootElement.getNode();

        // A root without its own ComponentState gets a map computed from the element tree;
        // otherwise the component state builds the map.
        ComponentState componentState = rootElement.getComponentState();
        if (componentState == null) {
            stateMap = ComponentState.makeStateMap(rootElement);
        } else {
            stateMap = componentState.makeStateMap();
        }

        Map<String, Object> rootMeta;
        if (rootProject == null) {
            rootMeta = Collections.emptyMap();
        } else {
            // Compute the project metadata here
            ScreenData screenData = rootProject.getScreenData();
            // TreeMap keeps the root meta keys sorted. A ScreenData property is stored only when
            // toBeSaved finds it differs from a freshly constructed ScreenData, and rootNode is
            // excluded because the root node is already the FXD content.
            rootMeta = new TreeMap<String, Object>();
            ScreenData defaultScreenData = new ScreenData();
            for (Prop prop : Prop.propsInClass(ScreenData.class).values()) {
                if (toBeSaved(prop, screenData, defaultScreenData) && !prop.name.equals("rootNode")) {
                    rootMeta.put(prop.name, prop.get(screenData));
                }
            }
            saveImportedComponents(rootMeta);
        }

        // Pass one. Every reference to an object without a uid writes a placeholder and adds the
        // object to missingUids.
        FXD fxd = FXD.make(rootNode, rootMeta);
        String pass1 = saveObject(fxd);
        String result;
        // No placeholders were emitted, so the first pass is the final text.
        if (missingUids.isEmpty()) {
            result = indent(pass1);
        } else {
            // Assign uids to the objects that lacked them, then save again from scratch.
            for (Object x : missingUids.keySet()) {
                makeUid(x);
            }
            missingUids.clear();
            definedUids.clear();
            objToAutoUid.clear();
            canonicals.clear();
            nextAutoUid = -1;
            seen.clear();
            String pass2 = saveObject(fxd);
            // The text is still returned even if placeholders remain; the problem is only logged.
            if (!missingUids.isEmpty()) {
                logSevere("Missing UIDs were not resolved - saved project may be invalid");
            }
            result = indent(pass2);
        }
        return result;
    }

    /**
     * Stores every imported component as a flat triple of name, relative path and import source
     * under "imported-components". The key is omitted entirely when there are no components.
     */
    private void saveImportedComponents(Map<String, Object> rootMeta) {
        List<ComponentImporter.Component> components = rootProject.getComponentImporter().getComponents();
        if (components.size() > 0) {
            List<String> lst = new ArrayList<String>();
            for (ComponentImporter.Component c : components) {
                lst.add(c.getName());
                lst.add(c.getRelativePath());
                lst.add(c.getImportedFrom());
            }
            rootMeta.put("imported-components", lst);
        }
    }
    /**
     * Equal Color or Font instances are collapsed onto the first one saved. saveObject then writes
     * either a reference to it or a placeholder that forces a uid on the next pass.
     */
    static final Set<Class<?>> canonicalizedClasses = SetBuilder.<Class<?>>make()
            .add(Color.class)
            .add(Font.class)
            .buildUnmodifiable();

    /**
     * Consulted through ignore(bean, name) by persistable. An ignored property is never written
     * from its live value, but a value supplied by the state map in saveProp bypasses this table.
     */
    final static IgnoreProperties ignoreProperties =
            IgnoreProperties.make(isClass(Object.class), "class",
            isClass(Node.class), "cursor",
            "parent", "onMouseClicked", "onMousePressed", "onMouseReleased", "onMouseDragged",
            "onMouseMoved", "onMouseExited", "onMouseEntered", "onMouseExitedMe", "onMouseExitedChild",
            "onMouseEnteredMe", "onMouseEnteredChild", "onKeyPressed", "onKeyReleased", "onKeyTyped",
            "onMouseWheelRotated", "boundsInLocal", "boundsInParent", "layoutBounds", "properties",
            "eventDispatcher", "inputMethodRequests", "onInputMethodTextChanged",
            isClass(Parent.class),
            "childrenUnmodifiable",
            isClass(KeyValue.class),
            "target",
            isClass(KeyFrame.class),
            "action",
            isClass(Control.class),
            "skin", "children",
            isClass(Group.class),
            "content",
            isClass(Text.class),
            varsStartingWith(Text.class, Node.class, "impl_"),
            isClass(Text.class),
            "PGText",
            isClass(Node.class),
            varsStartingWith(Node.class, Object.class, "impl_"),
            isClass(Parent.class),
            varsStartingWith(Parent.class, Node.class, "impl_"),
            isClass(Group.class),
            varsStartingWith(Group.class, Parent.class, "impl_"),
            isClass(Pane.class),
            varsStartingWith(Pane.class, Parent.class, "impl_"),
            isClass(GridPane.class),
            varsStartingWith(GridPane.class, Pane.class, "impl_"),
            isClass(Shape.class),
            varsStartingWith(Shape.class, Node.class, "impl_"),
            isOneOfClasses(TableView.class, ListView.class), "selectionModel",
            isClass(TableView.class),
            "model",
            isOneOfClasses(TableView.class, ListView.class),
            "focusModel",
            isClass(ListView.class),
            "items",
            "onEditCommit",
            isClass(Chart.class),
            "data",
            isClass(BarChart.class),
            "categoryAxis", "valueAxis",
            isClass(TableView.class),
            "columnResizePolicy", "rowFactory",
            isClass(Behavior.class),
            "input", "output"
            );
    /**
     * Classes already reported as having neither a builder nor a public no-arg constructor, so
     * each class is logged only once.
     */
    private static final Set<Class<?>> complainedMissingBuilder = Utilities.newSet();
    /**
     * Color channel names that are always written when Color has a builder, even if they equal the
     * default.
     */
    private static final Set<String> rgb = SetBuilder.<String>make()
            .add("red")
            .add("green")
            .add("blue")
            .buildUnmodifiable();

    /**
     * Decides whether a live property value is written. If the class has no builder and no public
     * no-arg constructor, nothing is saved. If it has only a constructor, persistable properties
     * are saved. With a builder, init-only builder properties also qualify, and a Color's red,
     * green and blue qualify unconditionally. Every other candidate is dropped when its value
     * matches the default instance.
     */
    static boolean toBeSaved(Prop prop, Object bean, Object defaultBean) {
        // A constant switch. When set to true, it prints each property's readable, writable,
        // iterable, ignore and same-as-default results to stderr.
        boolean verbose = false;
        if (verbose) {
            System.err.println(prop + " readable " + prop.isReadable() + " writable " + prop.isWritable() + " sequence " + prop.isIterable()
                    + " ignore " + ignoreProperties.ignore(bean, prop.name)
                    + " same " + propIsSameIn(prop, bean, defaultBean));
        }
        Class<?> c = bean.getClass();
        BuilderInfo bi = builderFor(c);
        //if no builder is available, we have no way of knowing which properties to store, so
        //only store the writable ones.
        if (bi == null) {
            //some classes don't require builders to be set
            if (!hasDefaultConstructor(c)) {
                if (!complainedMissingBuilder.contains(c)) {
                    complainedMissingBuilder.add(c);
                    logSevere("Found neither default constructor nor builder for " + c.getName());
                }
                return false; //could not be persisted via builders
            }
        } else {
            if (bean instanceof Color && rgb.contains(prop.name)) {
                return true;
            }
        }

        // The builder's initProperties are properties the bean cannot set itself, as built by
        // builderFor, so they count even when the property is not writable.
        boolean candidate = persistable(prop, bean)
                || ((bi != null) && bi.initProperties.contains(prop.name));

        return candidate && !propIsSameIn(prop, bean, defaultBean);
    }

    /**
     * Return true if the prop is settable (either via a setter, or as an
     * observable list), is readable, is not transient, and is not ignored.
     */
    static boolean persistable(Prop prop, Object bean) {
        return prop.isReadable() && !prop.isTransient()
                && (prop.isWritable() || prop.isIterable())
                && !ignoreProperties.ignore(bean, prop.name);
    }
    /**
     * Cache of class -> whether a public no-arg constructor exists. Class.getConstructor only
     * finds public constructors.
     */
    private static final Map<Class<?>, Boolean> hasDefaultConstructor = Utilities.newMap();

    private static boolean hasDefaultConstructor(Class<?> c) {
        Boolean b = hasDefaultConstructor.get(c);
        if (b != null) {
            return b;
        } else {
            try {
                c.getConstructor();
                hasDefaultConstructor.put(c, Boolean.TRUE);
            } catch (Exception e) {
                hasDefaultConstructor.put(c, Boolean.FALSE);
            }
            // Reads back the value just stored, so both branches return from the cache.
            return hasDefaultConstructor.get(c);
        }
    }

    /**
     * Pairs a builder class with the names of properties that can only be set through that
     * builder, not through a setter on the bean.
     */
    private static class BuilderInfo {
        final Class<?> builder;
        final Set<String> initProperties;

        BuilderInfo(Class<?> builder, Set<String> initProperties) {
            this.builder = builder;
            this.initProperties = initProperties;
        }
    };
    /**
     * A cached null means the lookup failed. containsKey separates this from a class that has not
     * been looked up yet.
     */
    private static final Map<Class<?>, BuilderInfo> builders = Utilities.newMap();

    /**
     * Only javafx.* classes are examined. Any other class is never cached, and builders.get
     * returns null for it.
     */
    private static BuilderInfo builderFor(Class<?> c) {
        if (!builders.containsKey(c)) {
            if (c.getName().startsWith("javafx.")) {
                com.oracle.javafx.authoring.persist.BuilderInfo known = com.oracle.javafx.authoring.persist.BuilderInfo.builderFor(c, false); // JavaFX 21: the FXML builder of its @NamedArg constructor
                try {
                    Class<?> bc = known.builder; // none: NullPointerException, cached as null below
                    // Sorted set seeded with the init properties the persist-package BuilderInfo
                    // reports, plus every builder method name.
                    Set<String> properties = Utilities.newSortedSet(known.initProperties);
                    for (String methodName : Builders.builderMethods(bc).keySet()) {
                        properties.add(methodName);
                    }
                    // Removing the writable properties leaves only those that need the builder,
                    // such as constructor-only arguments. Writable ones are saved through setters
                    // anyway.
                    for (Prop prop : Prop.propsInClass(c).values()) {
                        if (prop.isWritable()) {
                            properties.remove(prop.name);
                        }
                    }

                    BuilderInfo bi = new BuilderInfo(bc, properties);
                    builders.put(c, bi);
                } catch (Exception e) {
                    builders.put(c, null);
                }
            }
        }
        return builders.get(c);
    }
    /**
     * Cache of class -> shared prototype holding default property values, or the noDefault
     * sentinel when no prototype can be built.
     */
    private static final Map<Class<?>, Object> defaultInstances = Utilities.newMap();

    static {
        // Gradients are seeded with builder-made instances that have an empty stop list.
        defaultInstances.put(LinearGradient.class, LinearGradientBuilder.create().stops(Collections.emptyList()).build());
        defaultInstances.put(RadialGradient.class, RadialGradientBuilder.create().stops(Collections.emptyList()).build());
    }
    /**
     * Sentinel marking "construction already failed". It stops defaultInstanceForClass from
     * retrying and logging again on every call.
     */
    private static final Object noDefault = new Object();

    static <T> T defaultInstanceForClass(Class<T> c) {
        return defaultInstanceForClass(null, c);
    }

    /**
     * Tries the cache first, then a no-arg newInstance, then a builder's build() for javafx.*
     * classes. On failure it caches noDefault, logs once and returns null. Callers then compare
     * property values against null.
     */
    static <T> T defaultInstanceForClass(Prop prop, Class<T> c) {
        Object def = defaultInstances.get(c);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            T x = (T) def;
            return x;
        } else {
            try {
                T x = c.newInstance();
                defaultInstances.put(c, x);
                return x;
            } catch (Exception e) {
                if (c.getName().startsWith("javafx.")) {
                    try {
                        BuilderInfo bi = builderFor(c);
                        if (bi != null) {
                            // The builder object comes from the persist-package BuilderInfo, while
                            // build() is looked up on the builder class stored in this class's
                            // BuilderInfo.
                            Object builder = com.oracle.javafx.authoring.persist.BuilderInfo.builderFor(c, false).newInstance();
                            Method build = bi.builder.getMethod("build");
                            T x = (T) build.invoke(builder);
                            defaultInstances.put(c, x);
                            return x;
                        }
                    } catch (Exception e1) {
                        // Attaches the builder failure to the original exception so that one log
                        // entry shows both.
                        Utilities.chainException(e, e1);
                    }
                }
                defaultInstances.put(c, noDefault);
                logSevere("Can't construct default " + (prop == null ? "" : prop + ": ") + c.getName(), e);
                return null;
            }
        }
    }

    /**
     * Checks if the property of the object is equal to the property of the
     * defaultBean
     */
    static boolean propIsSameIn(Prop prop, Object bean, Object defaultBean) {
        return propIsSameIn(prop, bean, defaultBean, IdentitySet.empty);
    }

    /**
     * Checks if the valueInObject is equal to the property of defaultBean
     *
     * @param prop - Property of the bean
     * @param valueInObject - Value of the property to check with
     * @param defaultBean - the defaultBean which has the property identical to
     * the object
     */
    static boolean propIsSame(Prop prop, Object valueInObject, Object defaultBean) {
        return propIsSame(prop, valueInObject, defaultBean, IdentitySet.empty);
    }

    private static Object get(Prop prop, Object bean) {
        return prop.get(bean);
    }

    /**
     * Region and Control minWidth or minHeight are compared against the value the live bean
     * reports after being set to -1. If that differs, the original value is put back and the
     * property is kept. Otherwise the bean is left holding -1 and the property is skipped. The
     * bean is changed here, not a copy.
     */
    private static boolean skipProperty(Object bean, Prop prop, Object valueInObject) {
        boolean isMinSize = (bean instanceof Region || bean instanceof Control)
                && (prop.name.equals("minWidth") || prop.name.equals("minHeight"));
        if (isMinSize) {
            // Compare against the value the property reports after being reset to -1
            prop.set(bean, -1.0);
            double defaultValue = (Double) prop.get(bean);
            if (defaultValue != (Double) valueInObject) {
                prop.set(bean, valueInObject);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if property of the bean is the same in defaultBean
     */
    private static boolean propIsSameIn(Prop prop, Object bean, Object defaultBean, IdentitySet seen) {
        // A property that throws on read is logged and treated as differing from the default.
        Object valueInObject;
        try {
            valueInObject = prop.get(bean);
        } catch (RuntimeException x) {
            logger.log(Level.SEVERE, "Property " + prop + " of " + bean.getClass().getName()
                    + " is readable but cannot be read", x);
            return false;
        }
        if (skipProperty(bean, prop, valueInObject)) {
            return true;
        }

        return propIsSame(prop, valueInObject, defaultBean, seen);
    }

    /**
     * Nulls match only nulls. Equal values match. Values of java.* classes are compared only by
     * equals. Other values fall back to a structural comparison. A value already on the current
     * comparison path counts as different, which ends recursion through cycles.
     */
    private static boolean propIsSame(Prop prop, Object valueInObject, Object defaultBean, IdentitySet seen) {
        Object valueInDefault = (defaultBean == null) ? null : get(prop, defaultBean);
        if (valueInObject == null) {
            return valueInDefault == null;
        }

        if (valueInObject.equals(valueInDefault)) {
            return true;
        } else {
            String className = valueInObject.getClass().getName();
            if (className.startsWith("java.")) {
                return false;
            }
            if (seen.contains(valueInObject)) {
                return false;
            } else {
                // Copies the path set rather than extending it, so sibling branches do not see
                // each other's values.
                IdentitySet newSeen = IdentitySet.make(seen);
                newSeen.add(valueInObject);
                return equivalent(valueInObject, valueInDefault, newSeen);
            }
        }
    }

    /**
     * Requires identical runtime classes, so a subclass never matches its parent's default. It
     * then loops over the class's properties through propIsSame with the path set.
     */
    private static boolean equivalent(Object bean, Object defaultBean, IdentitySet seen) {
        if (defaultBean == null) {
            return bean == null;
        } else {
            Class<?> c = bean.getClass();
            if (c != defaultBean.getClass()) {
                return false;
            }
            for (Prop prop : Prop.propsInClass(c).values()) {
                if (!propIsSame(prop, bean, defaultBean, seen)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Rebuilds indentation from bracket depth. A line starting with ] or } drops a level before it
     * is printed, a line ending with [ or { adds a level after, and blank lines are dropped.
     * saveStringBody escapes newlines inside strings, so splitting on "\n" only breaks structural
     * lines. For example "Group {", "x: 1", "}" become "Group {", "  x: 1", "}".
     */
    private static String indent(String s) {
        String[] lines = s.split("\n");
        int level = 0;
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (!line.equals("")) {
                if (line.startsWith("]") || line.startsWith("}")) {
                    --level;
                }
                for (int i = 0; i < level; ++i) {
                    sb.append(indentString);
                }
                sb.append(line).append("\n");
                if (line.endsWith("[") || line.endsWith("{")) {
                    ++level;
                }
            }
        }
        return sb.toString();
    }
    /**
     * Two spaces per nesting level.
     */
    private static final String indentString = "  ";
    private static final Saver<String> saveString = new Saver<String>() {
        public String save(String obj) {
            return saveString(obj);
        }
    };

    /**
     * The string written in double quotes, with its body escaped by saveStringBody.
     */
    static String saveString(String s) {
        return "\"" + saveStringBody(s) + "\"";
    }
    /**
     * Alternating control character and escape letter. appendControl only receives ISO control
     * characters, and the letters are not control characters, so indexOf always lands on the
     * control half of a pair.
     */
    static final String controls = "\nn\tt\bb\rr\ff"; // control code string pairs

    private static void appendControl(StringBuilder sb, char control) {
        int i = controls.indexOf(control);
        if (i < 0) {
            sb.append("\\u").append(new Formatter().format("%04x", (int) control));
        } else {
            sb.append('\\').append(controls.charAt(i + 1));
        }
    }

    /**
     * Walks by code point, so surrogate pairs are copied unchanged. Quotes and backslashes get a
     * backslash, and ISO controls, which all fit in a char, are escaped by appendControl.
     */
    static String saveStringBody(String s) {
        StringBuilder sb = new StringBuilder();
        int codePoint;
        for (int i = 0, len = s.length(); i < len; i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);
            if (codePoint == '"' || codePoint == '\\') {
                sb.append('\\').appendCodePoint(codePoint);
            } else if (Character.isISOControl(codePoint)) {
                appendControl(sb, (char) codePoint);
            } else {
                sb.appendCodePoint(codePoint);
            }
        }
        return sb.toString();
    }
    /**
     * INDEFINITE is written as a named constant; every other duration uses Duration.toString.
     */
    private static final Saver<Duration> saveDuration = new Saver<Duration>() {
        public String save(Duration d) {
            return d.equals(Duration.INDEFINITE) ? "Duration.INDEFINITE" : d.toString();
        }
    };
    /**
     * Infinities and NaN are written as named Double constants; finite values use Double.toString.
     */
    private static final Saver<Double> saveDouble = new Saver<Double>() {
        public String save(Double obj) {
            double d = obj;
            String s = specialDoubleString(d);
            if (s == null) {
                return obj.toString();
            } else {
                return s;
            }
        }
    };
    /**
     * Used only for Double properties of a Color, through traceSaveObject. Values are formatted
     * with three decimals and a null locale so the decimal separator is never localized; 0.5
     * becomes "0.500".
     */
    private static final Saver<Double> saveColorDouble = new Saver<Double>() {
        public String save(Double obj) {
            double d = obj;
            String s = specialDoubleString(d);
            if (s == null) {
                return String.format((Locale) null, "%.3f", obj);
            } else {
                return s;
            }
        }
    };
    /**
     * The float is widened to double before printing, so 0.1f is written as 0.10000000149011612.
     */
    private static final Saver<Float> saveFloat = new Saver<Float>() {
        public String save(Float obj) {
            return saveDouble.save((double) obj);
        }
    };
    private static final Saver<Object> saveViaToString = new Saver<Object>() {
        public String save(Object obj) {
            return obj.toString();
        }
    };
    /**
     * Matched by exact runtime class with get(c), so subclasses of these types fall through to the
     * later branches of saveObject.
     */
    private static final Map<Class<?>, Saver<?>> primitiveSaves = MapBuilder.make(new HashMap<Class<?>, Saver<?>>())
            .add(Ref.class, saveViaToString)
            .add(String.class, saveString)
            .add(Integer.class, saveViaToString)
            .add(Float.class, saveFloat)
            .add(Double.class, saveDouble)
            .add(Boolean.class, saveViaToString)
            .add(Duration.class, saveDuration)
            .add(Long.class, saveViaToString)
            .build();

    /**
     * Returns the source-style name of a special value, or null for finite values. Callers print
     * finite values themselves.
     */
    private static String specialDoubleString(double d) {
        if (d == Double.POSITIVE_INFINITY) {
            return "Double.POSITIVE_INFINITY";
        } else if (d == Double.NEGATIVE_INFINITY) {
            return "Double.NEGATIVE_INFINITY";
        } else if (d != d) {
            return "Double.NaN"; // NaN is the only value unequal to itself
        } else {
            return null;
        }
    }
    /**
     * Maps each public static Color constant's value to "Color.NAME". Lookup uses Color.equals, so
     * any equal color is written by name. When two constants are equal, which name wins depends on
     * the order getFields returns.
     */
    private static final Map<Color, String> standardColors;

    static {
        standardColors = new HashMap<Color, String>();
        Field[] fields = Color.class.getFields();
        for (Field f : fields) {
            // Selects static fields declared with exactly the type Color.
            if (f.getGenericType() == Color.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    standardColors.put((Color) f.get(null), "Color." + f.getName());
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean isStandardColor(Color c) {
        return standardColors.containsKey(c);
    }

    private static String saveStandardColor(Color c) {
        return standardColors.get(c);
    }
    /**
     * Reads back the meta map stored in the FXD holder, so project metadata becomes the top-level
     * meta entries.
     */
    private final MetaSaver saveFxdMeta = new MetaSaver() {
        public Map<String, Object> save(Object owner) {
            return ((FXD) owner).getMeta();
        }
    };
    /**
     * Class names written in place of the Java name; FXD is written as plain "FXD".
     */
    private static final Map<Class<?>, String> classAliases = MapBuilder.<Class<?>, String>make().add(FXD.class, "FXD").build();

    /**
     * Returns the map to use from now on, so callers must reassign. An empty map becomes an
     * immutable singleton. A one-entry map is copied into a HashMap because it may be that
     * singleton. Larger maps are already HashMaps made here and are updated in place. The sequence
     * is emptyMap, then singleton, then a new HashMap, then the same HashMap.
     */
    private static <K, V> Map<K, V> mapWithEntry(Map<K, V> map, K key, V value) {
        //Optimize for the most common cases
        switch (map.size()) {
            case 0:
                return Collections.singletonMap(key, value);
            case 1:
                Map<K, V> newMap = new HashMap<K, V>(map);
                newMap.put(key, value);
                return newMap;
            default:
                map.put(key, value);
                return map;
        }
    }
    /**
     * Builds metadata for nodes that have an Element; other nodes get an empty map. The map can
     * hold component flags, lock selection, state names, behaviors, the imported-component
     * descriptor, anchors, master layout values and the all-pages marker.
     */
    private final MetaSaver saveNodeMeta = new MetaSaver() {
        public Map<String, Object> save(Object owner) {
            Map<String, Object> meta = Collections.<String, Object>emptyMap();
            Element element = Element.forNode((Node) owner);
            if (element != null) {
                ComponentState componentState = element.getComponentState();
                List<String> statesList = Collections.emptyList();
                // The root without a ComponentState takes its state names from the element tree,
                // and is flagged isComponent=false when it has states.
                if (componentState == null && element == rootElement) {
                    statesList = ElementStates.getElementStatesList(rootElement);
                    if (!statesList.isEmpty()) {
                        meta = mapWithEntry(meta, "isComponent", false);
                    }
                } else if (componentState != null) {
                    statesList = componentState.getStates();
                }
                Boolean lockSelW = (Boolean) DesignData.LOCK_SEL.get(element.getNode());
                boolean lockSel = lockSelW == null ? false : lockSelW;
                if (lockSel) {
                    meta = mapWithEntry(meta, "elementLockSel", true);
                }
                if (!statesList.isEmpty()) {
                    meta = mapWithEntry(meta, "elementStates", statesList);
                }
                if (!element.getBehaviors().isEmpty()) {
                    List<Object> behaviorList = new ArrayList<Object>();
                    for (Behavior b : element.getBehaviors()) {
                        // Each behavior contributes its four items directly to one flat list: type
                        // reference, id, master values and states.
                        behaviorList.addAll(saveBehavior(b));
                    }
                    meta = mapWithEntry(meta, "behaviors", behaviorList);
                }
                if (ComponentImporter.isImportedComponent((Node) owner)) {
                    String location = ComponentImporter.getComponentRelativePath((Node) owner);
                    String importedFrom = ComponentImporter.getImportedFrom((Node) owner);
                    meta = mapWithEntry(meta, "imported-component", saveImportedComponent(location, importedFrom, ComponentImporter.getFXComponent((Node) owner)));
                }
                if (owner instanceof Node) {
                    EnumSet<NodePosition.Anchor> anchors = NodePosition.Anchor.getAnchors((Node) owner);
                    if (!anchors.isEmpty()) {
                        for (NodePosition.Anchor a : anchors) {
                            // One entry per anchor, keyed by the anchor's own saved name.
                            meta = mapWithEntry(meta, a.saveAnchorName(), a.getFor((Node) owner));
                        }
                    }
                }
                //are there any layout properties?
                Map<String, Prop> layoutMap = PropUtils.LayoutProperties.allOf(owner.getClass());
                // Layout properties are taken from the master state. An absent value produces no
                // entry, but a found value is written even when it is null.
                for (String name : layoutMap.keySet()) {
                    Prop property = layoutMap.get(name);
                    TargetPropertyValue value = ElementStates.findInMaster(element, owner, property);
                    if (value != null) {
                        //only represent the non-null values
                        meta = mapWithEntry(meta, name, value.getValue());
                    }
                }

                //mark elements shown on all pages
                if (owner instanceof Node && element != null && StateValues.isElementOnAllPages(element)) {
                    meta = mapWithEntry(meta, ON_ALL_PAGES, true);
                }
            }
            return meta;
        }
    };

    /**
     * Descriptor list: component class name, relative path, import source, flat master name/value
     * pairs, then the state list in stateValues form.
     */
    private List<Object> saveImportedComponent(String path, String importedFrom, JavaFXComponent fxComponent) {
        List<Object> list = new ArrayList<Object>();
        list.add(fxComponent.getClass().getName());
        list.add(path);
        list.add(importedFrom);
        //add master and states
        Map<State, Map<Prop, Object>> perStateMap = stateMap.get(fxComponent);
        Map<Prop, Object> masterMap;
        if (perStateMap != null && perStateMap.containsKey(ComponentState.MASTER)) {
            masterMap = perStateMap.get(ComponentState.MASTER);
        } else {
            masterMap = Collections.emptyMap();
        }
        List<Object> masterValues = new ArrayList<Object>();
        for (Prop pr : masterMap.keySet()) {
            masterValues.add(pr.name);
            // Only the property names come from the master map. The values are read live from the
            // component.
            masterValues.add(pr.get(fxComponent));
        }
        list.add(masterValues);
        List<Object> stateList = stateValues(fxComponent);
        list.add(stateList);
        return list;
    }
    /**
     * Keyed by exact class. saveFxObject1 walks the superclass chain, so every Node subclass still
     * reaches saveNodeMeta.
     */
    private final Map<Class<?>, MetaSaver> metaSaves = MapBuilder.make(new HashMap<Class<?>, MetaSaver>())
            .add(FXD.class, saveFxdMeta)
            .add(Node.class, saveNodeMeta)
            .build();

    /**
     * Uses an alias if one exists. Otherwise classes listed by StandardClasses are written by
     * simple name and all others by fully qualified name.
     */
    private static String saveClassName(Class<?> c) {
        {
            String alias = classAliases.get(c);
            if (alias != null) {
                return alias;
            }
        }

        boolean simple = standardClassNames.contains(c.getName());
        return simple ? c.getSimpleName() : c.getName();
    }
    /**
     * The fully qualified names of the classes that can be written by simple name.
     */
    private static final Set<String> standardClassNames = Utilities.newSet(StandardClasses.getClassMap().values());
    /**
     * Maps each public static Interpolator constant to its field name, so it can be written as
     * "Interpolator.NAME".
     */
    static final Map<Interpolator, String> standardInterpolators = Utilities.newMap();

    static {
        try {

            Field[] fields = Interpolator.class.getFields();
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers())) {
                    if (f.getType() == Interpolator.class) {
                        Interpolator interp = (Interpolator) f.get(null);
                        standardInterpolators.put(interp, f.getName());
                    }
                }
            }
        } catch (Exception e) {
            // A reflection failure here fails class initialization, so no instance can be used
            // without this table.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Unknown interpolators are logged and return null. StringBuilder then appends that null as
     * the text "null".
     */
    private static String saveInterpolator(Interpolator interp) {
        if (interp == null) {
            return "null";
        } else {
            String name = standardInterpolators.get(interp);
            if (name == null) {
                logSevere("Cannot save non-standard Interpolator");
                return null;
            } else {
                return "Interpolator." + name;
            }
        }
    }
    private final static Logger logger = Logger.getLogger(SaveFxd.class.getName());
    // *Interfaces* ----------------------------------------------------------------------------------------------------
    private interface Saver <T> {
        String save(T obj);
    }

    private interface MetaSaver {
        Map<String, Object> save(Object owner);
    }
    // *Data* ----------------------------------------------------------------------------------------------------------

    private final Project rootProject;
    private final Element rootElement;

    static void logSevere(String msg) {
        logSevere(msg, null);
    }

    static void logSevere(String msg, Throwable throwable) {
        logger.log(Level.SEVERE, msg, throwable);
    }

    /**
     * A plain substring test on saved text for the zombie key, so a string value containing that
     * key also matches.
     */
    public static boolean hasZombies(String s) {
        return s.contains(zombieVarName);
    }

    /**
     * Callback that selects objects to be referenced by an auto uid ("aN") instead of the uid
     * stored in DesignData.UID.
     */
    public interface AutoReference {
        boolean autoReference(Object object);
    }

    /**
     * By default no object is auto-referenced.
     */
    private AutoReference autoReference = new AutoReference() {
        public boolean autoReference(Object object) {
            return false;
        }
    };

    public AutoReference getAutoReference() {
        return autoReference;
    }

    public void setAutoReference(AutoReference autoReference) {
        this.autoReference = autoReference;
    }
    /**
     * Auto uid string -> object, filled by getUid.
     */
    private final Map<String, Object> autoReferenced = Utilities.newMap();
    /**
     * Object -> negative auto uid, so repeated visits reuse the same "aN".
     */
    private final Map<Object, Integer> objToAutoUid = Utilities.newMap();
    /**
     * Counts down from -1. The first auto-referenced object gets a1, the next a2.
     */
    private int nextAutoUid = -1;
    private static final String zombieVarName = "__zombies";
    /**
     * Objects that need a real uid before the next pass. Only the keys matter.
     */
    private final Map<Object, String> missingUids = Utilities.newMap();
    /**
     * Positive uids already found in the document or assigned, so makeUid never reuses one.
     */
    private final BitSet usedUids = new BitSet();
    /**
     * Uid -> the object whose body was written under it in this pass. Auto-referenced objects are
     * added as soon as their uid is made.
     */
    private final Map<Integer, Object> definedUids = Utilities.newMap();
    /**
     * Uids referenced through makeRef before their object was defined.
     */
    private final Map<Integer, Object> zombieUids = Utilities.newMap();
    /**
     * Objects whose body writing has started in this pass. Meeting one again without a matching
     * definition means it needs a uid.
     */
    private final IdentitySet seen = IdentitySet.make();
    /**
     * Per-pass map from a Color or Font value to the first equal instance saved.
     */
    private final Map<Object, Object> canonicals = Utilities.newMap();
    private String prefix = ""; // currently unused

    /**
     * The zombie objects are saved in full through saveIterable, so each referenced-but-undefined
     * uid gets a body under the "__zombies" key at the end of the FXD block.
     */
    private String trailingJunk(Object obj) {
        // Zombies are written only when obj is the top-level FXD. Only uids that never got defined
        // during the whole save are kept.
        if (obj instanceof FXD) {
            List<Integer> realZombieUids = Utilities.newList();
            for (int x : zombieUids.keySet()) {
                if (!definedUids.containsKey(x)) {
                    realZombieUids.add(x);
                }
            }
            if (!realZombieUids.isEmpty()) {
                List<Object> zombies = Utilities.newList();
                for (int uid : realZombieUids) {
                    zombies.add(zombieUids.get(uid));
                }
                return zombieVarName + ": " + saveIterable(zombies) + "\n";
            }
        }
        return "";
    }

    /**
     * Takes the lowest free positive uid and stores it on the object as "xN". If bits 0, 1 and 2
     * are set, the result is 3, stored as "x3".
     */
    private int makeUid(Object obj) {
        int uid = usedUids.nextClearBit(1);
        DesignData.UID.set(obj, uidString(uid));
        usedUids.set(uid);
        return uid;
    }

    /**
     * Used for binding references. An object without a uid gets a placeholder and is queued; an
     * object not yet defined is remembered as a zombie in case it is never written.
     */
    private Ref makeRef(Object obj) {
        int uid = getUid(obj);
        if (uid == 0) {
            return missingUid(obj);
        } else {
            if (!definedUids.containsKey(uid)) {
                zombieUids.put(uid, obj);
            }
            return saveRef(uid);
        }
    }

    /**
     * Auto-referenced objects get negative uids. Others are parsed from a stored "xN". A missing,
     * differently prefixed or unparsable value gives 0, meaning none.
     */
    private int getUid(Object obj) {
        if (autoReference.autoReference(obj)) {
            Integer autoUid = objToAutoUid.get(obj);
            if (autoUid != null && !autoUid.equals(0)) {
                return autoUid;
            } else {
                // Post-decrement: this object takes the current value and the counter moves one
                // further down.
                int newUid = nextAutoUid--;
                autoReferenced.put(uidString(newUid), obj);
                // Registering the auto uid as defined at once makes saveObject write only a
                // reference such as #uid:a1, never a body, for these objects.
                definedUids.put(newUid, obj);
                objToAutoUid.put(obj, newUid);
                return newUid;
            }
        } else {
            String uidS = (String) DesignData.UID.get(obj);
            if (uidS != null && uidS.startsWith("x")) {
                try {
                    return Integer.parseInt(uidS.substring(1));
                } catch (NumberFormatException e) {
                    return 0;
                }
            } else {
                //uid has not been set, 0 is an invalid value
                return 0;
            }
        }
    }

    /**
     * Central dispatch, called recursively for every value. The order of checks matters: existing
     * definitions become references, repeat visits without a uid become placeholders, value types
     * are printed directly, and only the remaining objects get a full block.
     */
    private String saveObject(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            int uid = getUid(obj);
            // Recording uids as they are met keeps the uids assigned before pass two clear of ones
            // already in the document.
            if (uid > 0) {
                usedUids.set(uid);
            }
            String result;
            // Uid 0 is never stored in definedUids, so this only matches a real uid whose body was
            // already written, or an auto uid.
            if (definedUids.get(uid) == obj) {
                result = saveRef(uid).toString();
            } else if (seen.contains(obj)) {
                result = missingUid(obj).toString();
            } else {
                // Another object was already defined under this uid. This one is queued so the
                // next pass assigns it a fresh uid; its body is still written now.
                if (definedUids.containsKey(uid)) {
                    missingUids.put(obj, "");
                }
                Class<?> c = obj.getClass();
                Saver<?> saver = primitiveSaves.get(c);
                if (saver != null) {
                    result = saverSave(saver, obj);
                } else if (obj instanceof Iterable<?>) {
                    result = saveIterable((Iterable<?>) obj);
                } else if (obj.getClass().isArray()) {
                    result = saveArray(obj);
                } else if (obj instanceof Enum<?>) {
                    result = saveEnum((Enum<?>) obj);
                } else if (obj instanceof Interpolator) {
                    result = saveInterpolator((Interpolator) obj);
                } else if (obj instanceof Color && isStandardColor((Color) obj)) {
                    result = saveStandardColor((Color) obj);
                } else {
                    // Here we do really have a non-reference object. If it can be
                    // canonicalized, that will save a lot of CPU.
                    if (canonicalizedClasses.contains(c)) {
                        Object canonical = canonicals.get(obj);
                        if (canonical != null) {
                            // Returns early so the duplicate never enters seen or definedUids.
                            // Only the canonical instance is tracked.
                            return saveObject(canonical);
                        }
                        canonicals.put(obj, obj);
                    }
                    // Marked before recursing into properties, so a cycle back to this object is
                    // caught by the seen check.
                    seen.add(obj);
                    if (uid != 0) {
                        definedUids.put(uid, obj);
                    }
                    result = saveFxObject(obj);
                }
            }
            return result;
        }
    }

    /**
     * The class-keyed lookup in saveObject guarantees the object matches the saver's type, so this
     * unchecked cast holds.
     */
    private static <T> String saverSave(Saver<T> saver, Object obj) {
        return saver.save((T) obj);
    }

    /**
     * Queues the object and returns a placeholder reference whose text carries the escaped
     * toString, so the problem is traceable if a pass ends with it.
     */
    private Ref missingUid(Object obj) {
        missingUids.put(obj, "");
        return Ref.uid("missing UID for " + saveStringBody(obj.toString()));
    }

    private Ref saveRef(int uid) {
        if (uid == 0) {
            logSevere("Emitting uid 0 - saved project may be invalid");
        }
        return Ref.uid(uidString(uid));
    }

    /**
     * Positive uids become "x" plus the number and negative ones "a" plus the magnitude: 7 gives
     * x7 and -3 gives a3.
     */
    private String uidString(int uid) {
        return uid >= 0 ? "x" + uid : ("a" + -uid); // auto id
    }

    /**
     * Iterates twice, so the iterable must be re-iterable. If every even position holds a String,
     * items are printed as key/value pairs, two per line. ["a", 1, "b", 2] is written as "a", 1
     * then "b", 2 on separate lines. Odd positions are not checked, so ["x", "y"] also prints as
     * one pair.
     */
    private String saveIterable(Iterable<?> it) {
        if (!it.iterator().hasNext()) {
            return "[]";
        } else {
            boolean mapish = true;
            boolean string = true;
            for (Object x : it) {
                if (string && !(x instanceof String)) {
                    mapish = false;
                    break;
                }
                string = !string;
            }
            StringBuilder sb = new StringBuilder("[\n");
            String sep = "";
            string = true;
            for (Object x : it) {
                sb.append(sep).append(saveObject(x));
                string = !string;
                if (mapish && !string) {
                    sep = ", ";
                } else {
                    sep = ",\n";
                }
            }
            sb.append("\n]");
            return sb.toString();
        }
    }

    /**
     * Object arrays are saved as lists. Primitive arrays are boxed element by element, so an int
     * becomes an Integer and goes through primitiveSaves.
     */
    private String saveArray(Object x) {
        if (x instanceof Object[]) {
            return saveIterable(Arrays.asList((Object[]) x));
        } else {
            return savePrimitiveArray(x);
        }
    }

    private String savePrimitiveArray(Object x) {
        int len = Array.getLength(x);
        if (len == 0) {
            return "[]";
        } else {
            StringBuilder sb = new StringBuilder("[\n");
            String sep = "";
            for (int i = 0; i < len; ++i) {
                Object e = Array.get(x, i);
                sb.append(sep).append(saveObject(e));
                sep = ",\n";
            }
            sb.append("\n]");
            return sb.toString();
        }
    }

    /**
     * Uses the enum class's simple name, so a nested enum loses its outer class name, for example
     * Pos.CENTER.
     */
    private String saveEnum(Enum<?> en) {
        Class<?> enumClass = en.getClass();
        return enumClass.getSimpleName() + "." + en.name();
    }
    /**
     * Properties sorted ahead of all others; currently only Node.id.
     */
    private static final Set<Prop> earlyProps = Utilities.newSet(Prop.of(Node.class, "id"));
    /**
     * Puts early properties first and falls back to the Prop natural order, so property output is
     * stable from save to save.
     */
    static final Comparator<Prop> propCompare = new Comparator<Prop>() {
        public int compare(Prop p1, Prop p2) {
            boolean e1 = earlyProps.contains(p1);
            boolean e2 = earlyProps.contains(p2);
            if (e1 == e2) {
                return p1.compareTo(p2);
            } else {
                return e1 ? -1 : 1;
            }
        }
    };

    private String saveFxObject(Object obj) {
        String oldPrefix = prefix;
        try {
            prefix = "| " + prefix;
            return saveFxObject1(obj);
        } finally {
            prefix = oldPrefix;
        }
    }

    /**
     * Writes the block: class name, sorted quoted meta entries, bare property entries, then
     * states, bindings, zombies for the FXD holder, and the closing brace.
     */
    private String saveFxObject1(Object obj) {
        Class<?> c = obj.getClass();
        String className = saveClassName(c);
        StringBuilder sb = new StringBuilder(className).append(" {\n");

        Map<String, Object> metaMap = new TreeMap<String, Object>();

        // Order is important - DesignData metadata first, so that the meta savers can override it
        for (DesignData item : DesignData.items(obj)) {
            if (item.isPersistent()) {
                // DesignData names are lower-cased to form the meta keys.
                metaMap.put(item.name().toLowerCase(), item.get(obj));
            }
        }

        // Collect meta from every saver registered along the class hierarchy
        for (Class<?> c1 = c; c1 != Object.class; c1 = c1.getSuperclass()) {
            MetaSaver metaSaver = metaSaves.get(c1);
            if (metaSaver != null) {
                Map<String, Object> metas = metaSaver.save(obj);
                // Savers are visited from the concrete class upward, so a superclass saver's
                // entries overwrite a subclass saver's on the same key.
                metaMap.putAll(metas);
            }
        }

        for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
            // Meta keys are written quoted, which sets them apart from the bare property names
            // written by saveProp.
            sb.append(saveString(entry.getKey())).append(": ").append(saveObject(entry.getValue())).append("\n");
        }

        Map<String, Prop> propMap = Prop.propsInClass(c);
        // May be null when no default can be built. Each property is then compared against null.
        Object defaultInstance = defaultInstanceForClass(c);

        // Master-state values replace live readings in saveProp for the properties they cover.
        Map<State, Map<Prop, Object>> perStateMap = stateMap.get(obj);
        Map<Prop, Object> masterMap;
        if (perStateMap != null && perStateMap.containsKey(ComponentState.MASTER)) {
            masterMap = perStateMap.get(ComponentState.MASTER);
        } else {
            masterMap = Collections.emptyMap();
        }

        Set<Prop> propSet = new TreeSet<Prop>(propCompare);
        propSet.addAll(propMap.values());

        for (Prop prop : propSet) {
            // children of imported components are not saved
            if ((Parent.class.isAssignableFrom(prop.owner)) && prop.name.equals("children")
                && ComponentImporter.isImportedComponent((Node) obj)) {
                continue;
            }
            saveProp(sb, obj, prop, defaultInstance, masterMap);
        }
        List<Object> stateList = stateValues(obj);
        if (!stateList.isEmpty()) {
            // Written only when there are non-master state values or transparent property names.
            sb.append("\"states\": ").append(saveIterable(stateList)).append("\n");
        }
        List<Object> bindings = bindingValues(obj);
        if (!bindings.isEmpty()) {
            sb.append("\"bindings\": ").append(saveIterable(bindings)).append("\n");
        }
        sb.append(trailingJunk(obj));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Ids come from an identity map that is never cleared, so a behavior keeps the same "bN"
     * across both passes and any repeat visit.
     */
    private List<Object> saveBehavior(Behavior b) {
        String id = behaviorIds.get(b);
        if (id == null) {
            id = "b" + behaviorIdNumber++;
            behaviorIds.put(b, id);
        }
        List<Object> list = new ArrayList<Object>();
        // The behavior type is written as an unquoted #ext: reference.
        list.add(Ref.ext(b.getBehaviorType()));
        list.add(id);

        //add master and states
        Map<State, Map<Prop, Object>> perStateMap = stateMap.get(b);
        Map<Prop, Object> masterMap;
        if (perStateMap != null && perStateMap.containsKey(ComponentState.MASTER)) {
            masterMap = perStateMap.get(ComponentState.MASTER);
        } else {
            masterMap = Collections.emptyMap();
        }
        List<Object> masterValues = new ArrayList<Object>();
        for (Prop pr : masterMap.keySet()) {
            masterValues.add(pr.name);
            // Only the property names come from the master map. The values are read live from the
            // behavior.
            masterValues.add(pr.get(b));
        }
        list.add(masterValues);

        List<Object> stateList = stateValues(b);
        list.add(stateList);
        return list;
    }

    /**
     * True only for the visible property of an Element-backed node that is not on all pages. In
     * that case saveProp writes no visible value at all, because its fallback branch also excludes
     * visible.
     */
    boolean skipVisible(Object obj, Prop prop, Map<Prop, Object> valueMap) {
        //visibility from state values is skipped unless the element is on all pages
        if (!prop.equals(PropUtils.VISIBLE)) {
            return false;
        }
        if (!(obj instanceof Node)) {
            return false;
        }
        Element element = Element.forNode((Node) obj);
        if (element == null) {
            return false;
        }
        if (StateValues.isElementOnAllPages(element)) {
            //this is an onAllPages items, don't skip
            return false;
        }
        return true;
    }
    /**
     * Sentinel for "write nothing", because null itself is a value that can be written.
     */
    private static final Object dontSave = new Object();

    /**
     * Prefers the master-state value, unwrapped from Transparent and dropped when it equals the
     * default. Otherwise the live value is used if toBeSaved allows it. visible is never taken
     * from the live property. A written property can be followed by a localUrl meta line.
     */
    private void saveProp(StringBuilder sb, Object containingObj, Prop prop, Object defaultInstance, Map<Prop, Object> valueMap) {
        Object value = dontSave;
        if (valueMap.containsKey(prop) && !skipVisible(containingObj, prop, valueMap)) {
            // visible in ComponentState has special handling for onAllPages
            value = valueMap.get(prop);
            if (value instanceof ComponentState.Transparent) {
                value = ((ComponentState.Transparent) value).value;
            }

            if (propIsSame(prop, value, defaultInstance)) {
                value = dontSave;
            }
        } else if (!prop.equals(PropUtils.VISIBLE)) {
            if (toBeSaved(prop, containingObj, defaultInstance)) {
                value = prop.get(containingObj);
            }
        }
        if (value != dontSave) {
            String saved = traceSaveObject(value, containingObj, prop.name);
            sb.append(prop.name).append(": ").append(saved).append('\n');
            sb.append(extraMeta(value, prop));
        }
    }

    /**
     * Looks up an explicit mapping first; otherwise strips the project prefix. With prefix P, the
     * value P + "img/a.png" becomes "img/a.png".
     */
    private String toLocalUri(String absoluteURI, String projectPrefix) {
        String mapped = localUriMap.get(absoluteURI);
        if (mapped != null) {
            return mapped;
        } else {
            assert absoluteURI.startsWith(projectPrefix);
            String local = absoluteURI.substring(projectPrefix.length());
            return local;
        }
    }

    /**
     * Only ImageView URL and Media source values that start with the project URI get a quoted
     * localUrl entry written after the property.
     */
    private String extraMeta(Object value, Prop prop) {
        //for url properties we need to add a meta fxd tag localURL when saving
        if (projectURI == null) {
            return "";
        } else if (prop.equals(PropUtils.ImageView_URL) || prop.equals(Prop.of(Media.class, "source"))) {
            String s = (String) value;
            String projectPrefix = projectURI;
            if (s.startsWith(projectPrefix)) {
                String local = toLocalUri(s, projectPrefix);
                return "\"localUrl\": " + saveString(local) + "\n";
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Four items per binding whose target bean equals the container: target property name, a
     * reference to the source element's node, a reference to the source bean, and the source
     * property name.
     */
    private List<Object> bindingValues(Object container) {
        if (rootProject == null) {
            return Collections.emptyList();
        }
        List<ATBinding.Binding> bindings = rootProject.getBindings().getBindings();
        if (bindings.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Object> list = new ArrayList<Object>();
            for (ATBinding.Binding b : bindings) {
                if (b.getTarget().getBean().equals(container)) {
                    list.add(b.getTarget().getProp().name);
                    // makeRef can queue a missing uid or record a zombie, so bindings can trigger
                    // the second pass.
                    list.add(makeRef(b.getSource().getElement().getNode()));
                    list.add(makeRef(b.getSource().getBean()));
                    list.add(b.getSource().getProp().name);
                }
            }
            return list;
        }
    }

    /**
     * For each non-master state the output holds its name, then its property name/value pairs
     * followed by a sorted set of transparent property names. A state with nothing to write is
     * omitted. A set of the master's transparent names is appended at the end. For example, state
     * s1 with x=5 and y transparent gives "s1", ["x", 5, ["y"]].
     */
    private List<Object> stateValues(Object container) {
        Map<State, Map<Prop, Object>> propertyMap = stateMap.get(container);
        if (propertyMap == null) {
            return Collections.emptyList();
        } else {
            List<Object> list = new ArrayList<Object>();
            for (State state : propertyMap.keySet()) {
                if (state != ComponentState.MASTER) {
                    List<Object> thisState = new ArrayList<Object>();
                    Map<Prop, Object> valueMap = propertyMap.get(state);
                    for (Prop pr : valueMap.keySet()) {
                        Object value = valueMap.get(pr);
                        if (!(value instanceof ComponentState.Transparent)) {
                            thisState.add(pr.name);
                            thisState.add(value);
                        }
                    }
                    appendTransparents(thisState, valueMap, Transparency.TRANSPARENT);
                    if (!thisState.isEmpty()) {
                        list.add(state.getName());
                        list.add(thisState);
                    }
                }
            }
            appendTransparents(list, propertyMap.get(ComponentState.MASTER), Transparency.TRANSPARENT);
            return list;
        }
    }

    private static enum Transparency {

        TRANSPARENT, DEFINED;

        /**
         * TRANSPARENT keeps values wrapped in ComponentState.Transparent; DEFINED keeps all other
         * values.
         */
        public boolean select(Object value) {
            boolean isTransparent = value instanceof ComponentState.Transparent;
            switch (this) {
                case TRANSPARENT: {
                    return isTransparent;
                }
                default: {
                    return !isTransparent;
                }
            }
        }
    };

    /**
     * Adds one sorted set of selected property names, and only when the set is non-empty. A null
     * map adds nothing.
     */
    private static void appendTransparents(List<Object> list, Map<Prop, Object> valueMap, Transparency transparency) {
        if (valueMap == null) {
            return;
        }
        Set<String> selected = Utilities.newSortedSet();
        for (Map.Entry<Prop, Object> entry : valueMap.entrySet()) {
            if (transparency.select(entry.getValue())) {
                selected.add(entry.getKey().name);
            }
        }
        if (!selected.isEmpty()) {
            list.add(selected);
        }
    }

    /**
     * Marks an exception already reported at the innermost level, so enclosing levels print only
     * their location line.
     */
    private static class TraceException extends RuntimeException {
        TraceException(Throwable t) {
            super(t);
        }
    }

    /**
     * Doubles of a Color use the three-decimal format. On failure, each enclosing property level
     * prints an "object.property" line as the exception passes through, and the stack trace is
     * printed only once, at the innermost level.
     */
    private String traceSaveObject(Object obj, Object containingObj, String containVarName) {
        try {
            String s;
            if (obj instanceof Double && containingObj instanceof Color) {
                s = saveColorDouble.save((Double) obj);
            } else {
                s = saveObject(obj);
            }
            return s;
        } catch (Throwable e) {
            System.err.println("--EXCEPTION SAVING \"" + containingObj + "\"." + containVarName + "--");
            if (e instanceof TraceException) {
                throw (TraceException) e;
            } else {
                e.printStackTrace(System.err);
                throw new TraceException(e);
            }
        }
    }

    /**
     * Identity-keyed, so two equal behaviors still get separate ids.
     */
    private Map<Behavior, String> behaviorIds = Utilities.newIdentityMap();
    /**
     * Next number for behavior ids; the first behavior saved gets b1.
     */
    private int behaviorIdNumber = 1;
}
