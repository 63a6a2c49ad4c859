/*
 * Builds and caches the inspector Info for a class from JSON resources named after its simple
 * class name, falling back to reflection. find caches one Info per class, and createFor gathers
 * Node's categories first for Node subtypes, then the class's own categories, then an "Advanced"
 * set of reflected properties not already listed. createCategories reads JSON through parse, which
 * caches each successful file parse by name. createProperties expands "imports" entries into the
 * imported file's properties before each map becomes a Property through MetadataUtils. The ignore
 * rules and the not-editable set decide which reflected properties are skipped and which
 * properties are editable.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.IgnoreProperties;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.JavaFXComponent;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.sun.javafx.beans.metadata.MetaData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.json.JSONDocument;
import javafx.json.JSONFactory;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.Effect;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

public class PlatformJSONInfoFactory extends ClassInfoFactory {

    public static final String NODE_ATTRIBUTES = "Attributes";
    public static final String NODE_TRANSFORM = "Transform";
    public static final String NODE_ADVANCED = "Advanced";
    public static final String TYPE = "Type";
    public static final String NODE = "Node";
    /**
     * Specific owner and property pairs that stay visible in the inspector but can't be edited;
     * isEditable checks membership of the Prop.
     */
    private static final Set<Prop> notEditableProperties =
            (Set) new SetBuilder().add(Prop.of(Node.class, "layoutBounds")).add(Prop.of(Node.class, "clip")).
            add(Prop.of(Node.class, "cursor")).add(Prop.of(Node.class, "onInputMethodTextChanged")).
            add(Prop.of(ListView.class, "cellFactory")).add(Prop.of(TableView.class, "columnResizePolicy")).
            add(Prop.of(TableView.class, "rowFactory")).add(Prop.of(TableView.class, "focusModel")).
            add(Prop.of(TableView.class, "selectionModel")).add(Prop.of(ListView.class, "selectionModel")).
            add(Prop.of(ListView.class, "focusModel")).add(Prop.of(ListView.class, "items")).
            add(Prop.of(ListView.class, "onEditCommit")).add(Prop.of(Labeled.class, "graphic")).
            add(Prop.of(Labeled.class, "graphicTextGap")).add(Prop.of(Slider.class, "labelFormatter")).
            add(Prop.of(ChoiceBox.class, "items")).add(Prop.of(ToggleButton.class, "toggleGroup")).
            add(Prop.of(Button.class, "onAction")).buildUnmodifiable();
    /**
     * Class tests interleaved with property names and "impl_" prefix filters; skipProperty uses
     * them to drop reflected properties, and isEditable uses them to mark properties not editable.
     */
    private final static IgnoreProperties ignoreProperties =
            IgnoreProperties.make(IgnoreProperties.isAssignableFromClass(Object.class), "class",
            IgnoreProperties.isAssignableFromClass(Node.class), "parent",
            "onMouseExitedMe",
            "onMouseExitedChild",
            "onMouseEnteredMe",
            "onMouseEnteredChild",
            "onMouseClicked",
            "onMousePressed",
            "onMouseReleased",
            "onMouseDragged",
            "onMouseMoved",
            "onMouseExited",
            "onMouseEntered",
            "onKeyPressed",
            "onKeyReleased",
            "onKeyTyped",
            "onMouseWheelMoved",
            "properties",
            "eventDispatcher",
            IgnoreProperties.isAssignableFromClass(Control.class), "skin",
            "children",
            IgnoreProperties.isAssignableFromClass(Group.class), "content",
            IgnoreProperties.isAssignableFromClass(Text.class), "PGText",
            // Do we need to ignore impl_ properties of Node?
            IgnoreProperties.isAssignableFromClass(Node.class), IgnoreProperties.varsStartingWith(Node.class, Object.class, "impl_"),
            IgnoreProperties.isAssignableFromClass(Parent.class), IgnoreProperties.varsStartingWith(Parent.class, Node.class, "impl_"),
            IgnoreProperties.isAssignableFromClass(Shape.class), IgnoreProperties.varsStartingWith(Shape.class, Node.class, "impl_"),
            IgnoreProperties.isAssignableFromClass(Text.class), IgnoreProperties.varsStartingWith(Text.class, Shape.class, "impl_"),
            IgnoreProperties.isAssignableFromClass(Node.class), "clip",
            "effect", "transforms",
            "scene",
            IgnoreProperties.isAssignableFromClass(Button.class), "action",
            IgnoreProperties.isAssignableFromClass(Effect.class), "input", "topInput", "bottomInput"
            );
    /**
     * Both caches are static HashMaps shared by every instance and never cleared here, so each
     * class's Info is built once and each successfully parsed file is read once.
     */
    private static Map<Class<?>, Info> INFO_CACHE = new HashMap<Class<?>, Info>();
    private static Map<String, Map<String, Object>> PARSED_CACHE = new HashMap<String, Map<String, Object>>();

    /**
     * The category of the given display name: the standard one where the name is one of theirs
     * (e.g. "Properties"), else a custom category of that name.
     */
    static Category categoryFor(String displayName) {
        try {
            return StandardCategory.forName(displayName);
        } catch (IllegalArgumentException notStandard) {
            return new CustomCategory(displayName);
        }
    }

    /**
     * True unless the ignore rules match the Prop's owner and name, or the pair is in
     * notEditableProperties; createProperty uses this to replace any "editable" value from the
     * JSON.
     */
    public static boolean isEditable(final Prop ref) {
        return !ignoreProperties.ignore(ref.owner, ref.name) && !notEditableProperties.contains(ref);
    }

    @Override
    public Info find(final Class<?> type) {
        // Object ends the lookup with null rather than an Info.
        if (type.equals(Object.class)) {
            return null;
        }
        Info info = INFO_CACHE.get(type);
        // The first request builds the Info eagerly; later requests return the same instance.
        if (info == null) {
            info = createFor(type);
            INFO_CACHE.put(type, info);
        }
        return info;
    }

    private static Info createFor(final Class<?> type) {
        ObservableList<PropertySet> categories = FXCollections.<PropertySet>observableArrayList();
        // Node subclasses get the shared Node categories first; reflectFallback with skipNode true
        // later omits Node-owned properties for the same reason.
        if (Node.class.isAssignableFrom(type)) {
            categories.addAll(createCategories(Node.class, NODE));
        }
        // The class's own file is looked up by simple name, so two classes with the same simple
        // name share one cached file.
        categories.addAll(createCategories(type, TYPE));
        // The Advanced set must be computed last because it keeps only names not already present
        // in categories.
        PropertySet advanced = createAdvancedCategory(type, categories);

        if (advanced != null) {
            categories.add(advanced);
        }

        // The categories are already built; the callback only hands back the finished list.
        Info info = new Info(new Info.FutureCategories() {
            public ObservableList<PropertySet> call() {
                return categories;
            }
        });
        return info;
    }

    /**
     * Reflects over all readable, non-ignored properties of the type, including Node-owned ones
     * because skipNode is false, and keeps those whose name appears in no existing category.
     * Returns null when none remain, so createFor adds no empty set.
     */
    private static PropertySet createAdvancedCategory(final Class<?> type, ObservableList<PropertySet> categories) {
        List<Map<String, Object>> properties = reflectFallback(type, false);
        final ObservableList<PropertyMeta> adv = FXCollections.<PropertyMeta>observableArrayList();
        for (Map<String, Object> obj : properties) {
            String name = (String) obj.get(Property.NAME_KEY);
            if (!contains(name, categories)) {
                Property property = createProperty(type, obj);
                if (property != null) {
                    adv.add(property);
                }
            }
        }
        if (adv.size() > 0) {
            PropertySet ps = new PropertySet(new CustomCategory("Advanced"), new PropertySet.FuturePropertySet() {
                @Override
                public ObservableList<PropertyMeta> call() {
                    return adv;
                }
            });
            return ps;
        } else {
            return null;
        }
    }

    /**
     * Linear search through every property of every category, matching by name only.
     */
    private static boolean contains(final String name, ObservableList<PropertySet> categories) {
        for (PropertySet cat : categories) {
            for (PropertyMeta p : cat.getProperties()) {
                if (p.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns each top-level entry of the parsed file into one PropertySet. For TYPE every key is
     * replaced by "Type", so all categories of the class's own file show under that one name,
     * while the Node pass keeps the file's keys. Because parse returns a HashMap copy, the set
     * order follows HashMap iteration, not file order. When the file is missing, parse's fallback
     * gives a single "properties" entry.
     */
    private static ObservableList<PropertySet> createCategories(Class<?> type, final String name) {
        ObservableList<PropertySet> ret = FXCollections.<PropertySet>observableArrayList();
        String typeName = type.getSimpleName();
        Map<String, Object> json = parse(typeName, type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String k = entry.getKey();
            final ObservableList<PropertyMeta> seq = createProperties(type, entry.getValue());
            if (name.equals(TYPE)) {
                k = TYPE;
            }
            PropertySet ps = new PropertySet(categoryFor(MetaData.toDisplayName(k)), new PropertySet.FuturePropertySet() {
                @Override
                public ObservableList<PropertyMeta> call() {
                    return seq;
                }
            });
            ret.add(ps);
        }

        return ret;
    }

    /**
     * Accepts either an already-built List or a JSONDocument and returns its array view; any other
     * object fails the cast.
     */
    private static List<Object> getList(Object jsonDocument) {
        if (jsonDocument instanceof List) {
            List<Object> ret = (List<Object>) jsonDocument;
            return ret;
        } else {
            JSONDocument doc = (JSONDocument) jsonDocument;
            return doc.array();
        }
    }

    /**
     * Same for objects: a Map passes through, and a JSONDocument yields its object view.
     */
    private static Map<String, Object> getMap(Object jsonDocument) {
        if (jsonDocument instanceof Map) {
            Map<String, Object> ret = (Map<String, Object>) jsonDocument;
            return ret;
        } else {
            JSONDocument doc = (JSONDocument) jsonDocument;
            return doc.object();
        }
    }

    /**
     * Iterate through the JSON tree and convert it to a list of properties.
     * Elements which import other types (e.g Node -> Node properties) are
     * expanded into the imported type's properties.
     */
    private static ObservableList<PropertyMeta> createProperties(Class<?> type, Object json) {
        ObservableList<PropertyMeta> seq = FXCollections.<PropertyMeta>observableArrayList();
        List<Object> properties = getList(json);
        for (Object p : properties) {
            Map<String, Object> map = getMap(p);
            // An element with "imports" contributes no property itself. Each import string names
            // another file, optionally followed by names to exclude. For example,
            // "Labeled[graphic,text]" reads the "properties" list of Labeled.json minus graphic
            // and text. Names are split on commas without trimming, so a space after a comma
            // becomes part of the next name.
            if (map.get("imports") != null) {
                List<Object> imports = getList(map.get("imports"));
                for (Object obj : imports) {
                    String imp = (String) obj;
                    final String PROPS_SEP = "[";
                    final String PROPS_SEP_END = "]";
                    int start = imp.indexOf(PROPS_SEP);
                    Map<String, String> propsToRemove = null;
                    if (start != -1) {
                        propsToRemove = new HashMap<String, String>();
                        int end = imp.indexOf(PROPS_SEP_END);
                        String props = imp.substring(start + 1, end);
                        imp = imp.substring(0, start);
                        String[] split = props.split(",");
                        for (String s : split) {
                            propsToRemove.put(s, s);
                        }
                    }
                    // parse returns a copy of the outer map, but the imported property list is the
                    // cached one, so it is copied before the removals below.
                    Map<String, Object> importedJson = parse(imp, type);
                    List<Object> importedProperties = new ArrayList<Object>(getList(importedJson.get("properties")));
                    if (propsToRemove != null) {
                        // remove specified property from the imports list
                        Iterator<Object> it = importedProperties.iterator();
                        while (it.hasNext()) {
                            Map<String, Object> m = getMap(it.next());
                            String name = (String) m.get("name");
                            if (name != null && propsToRemove.get(name) != null) {
                                it.remove();
                            }
                        }
                    }
                    // Entries that themselves import are removed, so only one level of import is
                    // expanded by the recursive call.
                    Iterator<Object> it = importedProperties.iterator();
                    // we don't handle imports for properties yet
                    while (it.hasNext()) {
                        Map<String, Object> m = getMap(it.next());
                        Object im = m.get("imports");
                        if (im != null) {
                            it.remove();
                        }
                    }
                    // Imported properties are still resolved against the requesting type, not the
                    // imported class, so each name must exist on type.
                    seq.addAll(createProperties(type, importedProperties));
                }
            } else {
                // A null result means the name is unknown on the type; it is skipped here because
                // MetadataUtils already logged it.
                Property property = createProperty(type, map);
                if (property == null) {
                    continue;
                }
                seq.add(property);
            }
        }
        return seq;
    }

    /**
     * Create property
     */
    private static Property createProperty(Class<?> type, Map<String, Object> map) {

        // The factory turns retrieveRef's exception into null, which propertyFromMetadata logs
        // using this toString, for example "properties from class javafx.scene.control.Button".
        MetadataUtils.PropFactory factory = new MetadataUtils.PropFactory() {

            public Prop newProp(String name) {
                try {
                    return PlatformJSONInfoFactory.retrieveRef(type, name);
                } catch (Exception ex) {
                    return null;
                }
            }

            public String toString() {
                return "properties from class " + type.getName();
            }
        };
        Property property = MetadataUtils.propertyFromMetadata(map, factory);
        if (property == null) {
            return null;
        }
        // The value is true when the property is editable, and it replaces whatever "editable"
        // flag the JSON supplied.
        boolean notEditable = isEditable(property.getProp());
        property.setEditable(notEditable);
        return property;
    }

    private static boolean contains(ObservableList<PropertyMeta> seq, Property prop) {
        for (PropertyMeta p : seq) {
            if (p.getName().equals(prop.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the name up among Prop.propsInClass(type) and throws for names the class doesn't have.
     */
    private static Prop retrieveRef(final Class<?> type, final String name) throws Exception {
        Map<String, Prop> map = Prop.propsInClass(type);
        Prop p = map.get(name);
        if (p == null) {
            throw new IllegalArgumentException("Invalid property " + name);
        }
        return p;
    }

    /**
     * Reads "platform/<name>.json" relative to this class's package and caches the parsed object
     * under name. Callers always get a fresh top-level HashMap copy, so they can't alter the
     * cached top-level map. A missing or unreadable file yields a map holding only "properties"
     * built by reflectFallback(type, true). That result isn't cached, so the reflection reruns on
     * every call, and the error is logged only for types that aren't JavaFXComponent subclasses.
     */
    private static Map<String, Object> parse(final String name, final Class<?> type) {
        Map<String, Object> parsed = PARSED_CACHE.get(name);
        if (parsed == null) {
            try {
                InputStream stream = PlatformJSONInfoFactory.class.getResourceAsStream("platform/" + name + ".json");
                Reader r = new InputStreamReader(stream);
                Map<String, Object> p = JSONFactory.instance().makeReader(r).build().object();
                parsed = p;
                PARSED_CACHE.put(name, parsed);
                r.close();
            } catch (Exception ex) {
                if (!JavaFXComponent.class.isAssignableFrom(type)) {
                    Logger.getLogger(PlatformJSONInfoFactory.class.getName()).log(Level.SEVERE, "JSon parsing error for {1}. Add a JSON file please.", new Object[]{ex, (name)});
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("properties", reflectFallback(type, true));
                return map;
            }
        }
        return new HashMap<String, Object>(parsed);
    }

    /**
     * Builds name and "readonly" maps for readable properties not matched by the ignore rules.
     * With skipNode true, only properties whose owner is not Node are kept, since Node's own
     * properties come from its file; with false, every owner is kept. "readonly" is "true" exactly
     * when the property is readable but not writable.
     */
    private static List<Map<String, Object>> reflectFallback(final Class<?> type, boolean skipNode) {
        List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
        Map<String, Prop> map = Prop.propsInClass(type);
        for (Map.Entry<String, Prop> entry : map.entrySet()) {
            Prop prop = entry.getValue();
            boolean foundInSuperclass = skipNode && !prop.owner.equals(Node.class);

            // add them only if they are NOT in the superclass (Node) since they were added when we processed them for Node
            if (foundInSuperclass || !skipNode) {
                Prop ref = prop;
                if (ref.isReadable() && !skipProperty(type, ref)) {
                    Map<String, Object> p = new HashMap<String, Object>();
                    String property = ref.name;
                    p.put(Property.NAME_KEY, property);
                    p.put("readonly", String.valueOf(!(ref.isReadable() && ref.isWritable())));
                    lst.add(p);
                }
            }
        }
        return lst;
    }

    /**
     * Should skip the property when trying to load properties using reflection?
     */
    private static boolean skipProperty(Type t, Prop ref) {
        String propertyName = ref.name;
        // Checks the rules against the inspected type, whereas isEditable checks them against the
        // Prop's owner.
        return ignoreProperties.ignore(t, propertyName);
    }
}
