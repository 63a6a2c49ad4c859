/*
 * Builds the rows of a property editor for one or more selected objects, one row per property of a
 * category. For each property, fillLabelValueContainer gathers the matching PropertyMeta from
 * every ObjectHolder. getValueEditor then picks an editor class through a chain of lookups and
 * instantiates it by reflection. makeEditorNode seeds the editor with a value merged across
 * holders, and addBunElement wraps it in optional CSS, checkbox and i18n decorators before placing
 * it in the container. valueEditorMap, keyed by property name, is the shared state linking each
 * property to its outermost editor and its row. Holders need their categories set before any fill
 * method runs, because every lookup searches those categories.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.BunElement;
import com.oracle.javafx.authoring.controls.LabelValueBun;
import com.oracle.javafx.authoring.controls.LabelValueContainer;
import com.oracle.javafx.authoring.controls.LabelValueNode;
import com.oracle.javafx.authoring.controls.LabelValuePair;
import com.oracle.javafx.authoring.controls.LabelValuePane;
import com.oracle.javafx.authoring.controls.LabelValueSubSection;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.metadata.Category;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.presenters.PropertyDropDownEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.BoundedNumberEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.BoundsCustomizer;
import com.oracle.javafx.authoring.presenters.valueeditors.CheckboxAddedEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.ColorCustomizer;
import com.oracle.javafx.authoring.presenters.valueeditors.CssButtonAddedEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.EffectCustomizer;
import com.oracle.javafx.authoring.presenters.valueeditors.FontCustomizer;
import com.oracle.javafx.authoring.presenters.valueeditors.I18nAddedEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.InlineEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.PaintCustomizer;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotChoiceEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotLimitedChoiceEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueBooleanEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueClassEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueConstraintsBaseEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueCustomizer;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueDependentBooleanEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueDividerEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueDoubleEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueDurationEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueFxIdEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueFxmlControllerClass;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueFxmlExpressionEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueImageChooserEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueInsetsEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueIntegerEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueNodeSelectorEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValuePoint3DEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueSceneStyleSheetsEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStringDisplay;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStringEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStringMultiLineEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStringSimpleEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStyleClassEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStyleEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueStyleSheetsEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueToggleGroupEditor;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueTooltipEditor;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.CollectionBuilder;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.beans.metadata.RangeConstraintMetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.ConstraintsBase;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.web.HTMLEditor;
import javafx.util.Duration;

/**
 * This class is in charge of creating all the different sections of the
 * property editor depending on the objects we are editing.
 * 
 * The makeLabelValueContainer method creates a LabelValueContainer for a
 * category of properties of the selected objects. Categories can also be
 * obtained with getCategories and filled one element at a time with the
 * addBunElement method.
 */
public class SlotEditorMaker {
    
    /**
     * One holder per selected object, kept in selection order. The first holder supplies the
     * category list and the reference PropertyMeta for labels, types and editor choice.
     */
    private List<ObjectHolder> objectHolders;

    /**
     * Editors whose label is pinned to the top of its row by setVPos. Membership is tested by
     * exact runtime class, so a subclass of either listed editor does not match.
     */
    private static Collection<Class<? extends SlotValueEditor>> tallEditors =
        CollectionBuilder.make(new ArrayList<Class<? extends SlotValueEditor>>())
            .add(SlotValueDividerEditor.class)
            .add(SlotValueStringMultiLineEditor.class)
            .buildUnmodifiable();

    /**
     * Property names compared exactly and case-sensitively in isWideEditor. A match puts the row
     * in its own wide pane instead of a normal label/value pair.
     */
    private static String[] wideEditors = {"controllerClass", "FxmlFilePath", 
        "sceneStylesheets", "stylesheets", "style", "styleClass", "source"};
    
    /**
     * Min sizes of controls may choose between USE_COMPUTED_SIZE (-1.0) and USE_PREF_SIZE
     * (negative infinity). Max sizes also offer MAX_VALUE.
     */
    private static final Map<String, Object> controlComputedPrefMap = getComputedPrefMap("Control");
    private static final Map<String, Object> controlComputedPrefMaxMap = getComputedPrefMaxMap("Control");

    /**
     * Pref sizes offer only USE_COMPUTED_SIZE. This one map object is shared by both the prefWidth
     * and prefHeight entries.
     */
    private static final Map<String, Object> controlComputedMap = getMap("USE_COMPUTED_SIZE", -1.0);
    
    /**
     * Outer key is a property name, and the value maps constant names to values. getConstants
     * returns the inner map, which getValueEditor then passes to the editor's three-argument
     * constructor.
     */
    private static final Map<String, Map<String, Object>> controlConstants =
            MapBuilder.make(new HashMap<String, Map<String, Object>>())
            .add("minWidth", controlComputedPrefMap)
            .add("minHeight", controlComputedPrefMap)
            .add("maxWidth", controlComputedPrefMaxMap)
            .add("maxHeight", controlComputedPrefMaxMap)
            .add("prefWidth", controlComputedMap)
            .add("prefHeight", controlComputedMap)
            .buildUnmodifiable();
    
    /**
     * TextArea column and row counts each offer one named default, 40 columns and 10 rows.
     */
    private static final Map<String, Object> textAreaDefaultPrefColumnMap = getMap("DEFAULT_PREF_COLUMN_COUNT", 40);
    
    private static final Map<String, Object> textAreaDefaultPrefRowMap = getMap("DEFAULT_PREF_ROW_COUNT", 10);
    
    private static final Map<String, Map<String, Object>> textAreaConstants =
            MapBuilder.make(new HashMap<String, Map<String, Object>>())
            .add("prefColumnCount", textAreaDefaultPrefColumnMap)
            .add("prefRowCount", textAreaDefaultPrefRowMap)
            .buildUnmodifiable();
 
    /**
     * TextField offers a single named default column count of 12.
     */
    private static final Map<String, Object> textFieldDefaultPrefColumnMap = getMap("DEFAULT_PREF_COLUMN_COUNT", 12);
    
    private static final Map<String, Map<String, Object>> textFieldConstants =
            MapBuilder.make(new HashMap<String, Map<String, Object>>())
            .add("prefColumnCount", textFieldDefaultPrefColumnMap)
            .buildUnmodifiable();
     
    /**
     * Region maps carry the same values as the Control ones, but they are separate map instances.
     */
    private static final Map<String, Object> regionComputedPrefMap = getComputedPrefMap("Region");
    private static final Map<String, Object> regionComputedPrefMaxMap = getComputedPrefMaxMap("Region");

    private static final Map<String, Object> regionComputedMap = getMap("USE_COMPUTED_SIZE", -1.0);
    
    /**
     * Used only for Regions that are not Controls, because getConstants tests Control first and a
     * Control is also a Region.
     */
    private static final Map<String, Map<String, Object>> regionConstants =
            MapBuilder.make(new HashMap<String, Map<String, Object>>())
            .add("minWidth", regionComputedPrefMap)
            .add("minHeight", regionComputedPrefMap)
            .add("maxWidth", regionComputedPrefMaxMap)
            .add("maxHeight", regionComputedPrefMaxMap)
            .add("prefWidth", regionComputedMap)
            .add("prefHeight", regionComputedMap)
            .buildUnmodifiable();
    
    /**
     * Reuses the Region inner maps, so ConstraintsBase size properties offer exactly the same
     * constants as Region sizes.
     */
    private static final Map<String, Map<String, Object>> constraintsBaseConstants =
            MapBuilder.make(new HashMap<String, Map<String, Object>>())
            .add("minWidth", regionComputedPrefMap)
            .add("minHeight", regionComputedPrefMap)
            .add("maxWidth", regionComputedPrefMaxMap)
            .add("maxHeight", regionComputedPrefMaxMap)
            .add("prefWidth", regionComputedMap)
            .add("prefHeight", regionComputedMap)
            .buildUnmodifiable();

    //GridPane constants
    private static final Map<String, Object> gridPaneRemainingMap = getMap("REMAINING", Integer.MAX_VALUE);
    
    /**
     * Span properties offer REMAINING (Integer.MAX_VALUE). getConstants consults this map only for
     * a Node whose current parent is a GridPane.
     */
    private static final Map<String, Map<String, Object>> gridPaneConstants =
            MapBuilder.make(new HashMap<String, Map<String, Object>>())
            .add("GridPane.rowSpan", gridPaneRemainingMap)
            .add("GridPane.columnSpan", gridPaneRemainingMap)
            .buildUnmodifiable();

    /**
     * Returns a new mutable single-entry map on each call.
     */
    private static Map<String, Object> getMap(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
    
    /**
     * Class names are matched ignoring case. The three recognised names give identical values, and
     * any other name returns null with no map built.
     */
    private static Map<String, Object> getComputedPrefMap(String className) {
        Object computed = null, pref = null;
        if (className.equalsIgnoreCase("Control")) {
            computed = -1.0;
            pref = Double.NEGATIVE_INFINITY; //Same as Control.USE_PREF_SIZE;
        }else if (className.equalsIgnoreCase("PopupControl")) {
            computed = -1.0;
            pref = Double.NEGATIVE_INFINITY;
        } else if (className.equalsIgnoreCase("Region")) {
            computed = -1.0;
            pref = Double.NEGATIVE_INFINITY;
        }else {
            return null;
        }
            
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("USE_COMPUTED_SIZE", computed);
        map.put("USE_PREF_SIZE", pref);
        return map;
    }

    /**
     * Each call gets a fresh map from getComputedPrefMap, so adding MAX_VALUE never alters the
     * pref-only maps. The name must be one getComputedPrefMap recognises, because its result is
     * written to directly.
     */
    private static Map<String, Object> getComputedPrefMaxMap(String className) {
        Map<String, Object> map = getComputedPrefMap(className);
        map.put("MAX_VALUE", Double.MAX_VALUE);
        return map;
    }

    /**
     * This class is here to compile the data to be passed around
     * 
     */
    public static final class ObjectHolder {

        /**
         * path is the holder's identity; ref is derived from it once in the constructor and never
         * changes.
         */
        private final ComponentPath path;
        private final ComponentReference ref;
        /**
         * Null until setCategories is called. getPropertyMeta iterates this list, so it must be
         * set before any editor is built for the holder.
         */
        private List<PropertySet> categories;
        private final Object obj; //If obj is not null, getFxObject() will return this object

        /**
         * With no explicit object, getFxObject falls back to the child component of the path's
         * target reference.
         */
        public ObjectHolder(ComponentPath path) {
            this(null, path);
        }

        /**
         * The assert runs only with assertions enabled. A null path still fails on the
         * next-but-one line with a NullPointerException.
         */
        public ObjectHolder(Object obj, ComponentPath path) {
            assert path != null;

            this.obj = obj;
            ref = path.getTargetReference();
            this.path = path;
        }

        /**
         * The explicit object wins whenever it is non-null; otherwise the value is read from the
         * reference on every call.
         */
        public Object getFxObject() {
            return obj == null? ref.getChildComponent() : obj;
        }

        public ComponentReference getComponentReference() {
            return ref;
        }

        public ComponentPath getComponentPath() {
            return path;
        }

        /**
         * Resolves the Prop through the runtime class of the edited object, not the declared type,
         * so subclass-specific properties can be found.
         */
        public Type getValueType(String varName) {
            Prop prop = Prop.of(getFxObject().getClass(), varName);
            return prop.getType();
        }

        public void setCategories(List<PropertySet> categories) {
            this.categories = categories;
        }
        
        public List<PropertySet> getCategories() {
            return categories;
        }
        
        /**
         * Searches categories in list order and returns the first match. It yields null when no
         * category has the name, including when the list is empty.
         */
        public PropertyMeta getPropertyMeta(String propName) {
            PropertyMeta propMeta = null;
            for (PropertySet propSet : categories) {
                propMeta = propSet.findProperty(propName);
                if (propMeta != null) {
                    return propMeta;                    
                }
            }
            return propMeta;
        }
    }
    
    /**
     * Maps a property name to the editor currently showing it. Each wrapping step in addBunElement
     * replaces the entry, so after a row is built the entry holds the outermost wrapper, and its
     * BunElement is set last.
     */
    private final Map<String, EditorInfo> valueEditorMap;
    private final Frame frame;
    
    /**
     * The holder list is stored as given, not copied. The editor map starts empty and fills as
     * rows are added.
     */
    public SlotEditorMaker(Frame frame, List<ObjectHolder> objectHolders) {
        valueEditorMap = Utils.newMap();
        this.frame = frame;
        this.objectHolders = objectHolders;
    }

    /**
     * Returns the live map, so callers see later additions and replacements.
     */
    public Map<String, EditorInfo> getValueEditorMap() {
        return valueEditorMap;
    }
    
    /**
     * Always produces an untitled bun, whatever the category's title setting.
     */
    public LabelValueBun makeVBoxLabelValueBun(PropertySet category) {
        assert category != null;
        
        LabelValueBun bun = new LabelValueBun();
        fillLabelValueContainer(bun, category);
        return bun;
    }
    
    /**
     * Container choice: a SubSectionPropertySet becomes a titled subsection, a titled category
     * becomes a titled bun, and anything else becomes an untitled bun. All three are then filled
     * the same way.
     */
    public LabelValueContainer makeLabelValueContainer(PropertySet category) {
        assert category != null;
        String catName = category.getCategory().toString();
        LabelValueContainer lvContainer;

        if (category instanceof SubSectionPropertySet) {
            lvContainer = new LabelValueSubSection(catName);
        } else if (category.getCategory().hasTitle()) {
            lvContainer = new LabelValueBun(catName);
        } else {
            lvContainer = new LabelValueBun();
        }

        fillLabelValueContainer(lvContainer, category);

        return lvContainer;
    }
    
    /**
     * Properties come from the passed category, but each row's PropertyMeta list is rebuilt by
     * name from every holder, in holder order. Index 0 therefore always belongs to the first
     * holder.
     */
    public LabelValueContainer fillLabelValueContainer(LabelValueContainer lvContainer, PropertySet category) {
        assert category != null;
        
        for (PropertyMeta prop : category.getProperties()) {
            List<PropertyMeta> multiSelProps = new ArrayList<PropertyMeta>();
            for (ObjectHolder objectHolder : objectHolders) {
                PropertyMeta propMeta = objectHolder.getPropertyMeta(prop.getName());
                // Every selected object must expose the property. With assertions off, a missing
                // one adds null to the list.
                assert propMeta != null;
                multiSelProps.add(propMeta);
            }
            // AnchorPane.leftAnchor gets no editor here
            if (!multiSelProps.get(0).getName().equals("AnchorPane.leftAnchor")) {
                // Passing the current element count as the index appends each row after the rows
                // already present, keeping category order.
                addBunElement(lvContainer, multiSelProps, lvContainer.getBunElements().size());
            }
        }

        return lvContainer;
    }
    
    /**
     * Add a bun element to the Property editor at the given index.
     */
    public void addBunElement(LabelValueContainer lvContainer,
        List<PropertyMeta> multiSelProps, int index) {
        // The first holder's PropertyMeta alone decides the label, hint, type checks and wrapper
        // decisions for the whole selection.
        PropertyMeta prop = multiSelProps.get(0);
        BunElement bunElement;
        assert prop != null;
        // makeEditorNode also registers the basic editor in valueEditorMap. The map lookup just
        // below depends on that entry.
        Node editorNode = makeEditorNode(multiSelProps);

        boolean hasCogButton = false;

        if (editorNode != null) {
            //Go through editors that can wrap the basic editor
            SlotValueEditor valueEditor = valueEditorMap.get(prop.getName()).getSlotValueEditor();
            // Keeps the unwrapped editor so setVPos can test its class after wrappers have
            // replaced valueEditor.
            SlotValueEditor basicEditor = valueEditor;

            // Wrappers nest in a fixed order: CSS button, then checkbox, then i18n. Each wraps the
            // current outermost editor and takes over its map entry and displayed node. Later
            // tests therefore see the wrapper's class, not the basic editor's.
            if (isCssButtonNeeded(multiSelProps)) {
                SlotValueEditor cssButtonAddedEditor =
                    new CssButtonAddedEditor(frame, valueEditor, prop);
                valueEditorMap.put(prop.getName(), new EditorInfo(cssButtonAddedEditor));

                editorNode = cssButtonAddedEditor.getNode();
                valueEditor = cssButtonAddedEditor;
            }

            // Runs after any CSS wrap, so the instanceof tests in isCheckboxNeeded see a
            // CssButtonAddedEditor when one was applied.
            if (isCheckboxNeeded(prop, valueEditor)) {
                SlotValueEditor layoutConstraintEditor =
                    new CheckboxAddedEditor(frame, valueEditor, prop);
                valueEditorMap.put(prop.getName(), new EditorInfo(layoutConstraintEditor));

                editorNode = layoutConstraintEditor.getNode();
                valueEditor = layoutConstraintEditor;
            }

            // The i18n wrapper is the last step, so valueEditor is not advanced. Instead it flags
            // a cog button for the label/value pair.
            if (isI18nMenuButtonNeeded(prop, valueEditor)) {
                SlotValueEditor i18nEditor = new I18nAddedEditor(frame, valueEditor, prop);
                valueEditorMap.put(prop.getName(), new EditorInfo(i18nEditor));

                editorNode = i18nEditor.getNode();
                hasCogButton = true;
            }

            //Create a label to go with the editor
            if (isInlineEditor(prop)) {
                // Inline editors get no label; the editor node is placed in the container
                // directly.
                bunElement = new LabelValueNode("InlineEditor", editorNode);
            } else {
                // The label shows the display name. The hint is prefixed with the short property
                // name (see getHintWithPropName).
                LabelValuePair labelValuePair = new LabelValuePair(
                    prop.getDisplayName(),
                    getHintWithPropName(prop),
                    editorNode,
                    hasCogButton);
                // Label alignment follows the basic editor, so a multi-line string editor keeps
                // its top-aligned label even when wrapped.
                setVPos(basicEditor, labelValuePair);

                if (editorNode instanceof PropertyDropDownEditor) {
                    ((PropertyDropDownEditor) editorNode).setAnchor(labelValuePair.getValue());
                }

                // Wide rows nest the pair in a WIDE bun inside an unpadded pane. That pane is
                // added to the container as a single node.
                if (!isWideEditor(prop)) {
                    bunElement = labelValuePair;
                } else {
                    //Wide editors get their own wide pane
                    LabelValuePane labelValuePane = new LabelValuePane();
                    labelValuePane.setPadding(false);
                    LabelValueBun labelValueBun = new LabelValueBun();
                    labelValueBun.setType(LabelValueContainer.WidthType.WIDE);
                    labelValueBun.add(labelValuePair);

                    bunElement = new LabelValueNode("Wide Editor", labelValuePane);
                    labelValuePane.add(labelValueBun);
                }
            }
            //Add the created bun element to the Property editor and map the editor
            lvContainer.add(index, bunElement);
            
            assert valueEditorMap.get(prop.getName()) != null;
            valueEditorMap.get(prop.getName()).setBunElement(bunElement);
            
        } else {
            // Nothing is added to the container here. An existing map entry for this name, if any,
            // gets no bun element.
            Utils.println("SlotEditorMaker: don't know how to edit a " + prop.getDisplayName());
        }
    }
    
    /**
     * Only the segment after the last dot is kept. For example, name "GridPane.rowSpan" with hint
     * "Row span" gives "rowSpan - Row span". A null hint prints as "null" through string
     * concatenation.
     */
    private String getHintWithPropName(PropertyMeta prop) {
        String propName = prop.getName();
        if (propName.contains(".")) {
            String[] names = propName.split("\\.");
            propName = names[names.length - 1];
        }
        
        return propName + " - " + prop.getHint();
    }
    
    /**
     * Paths keep holder order, matching the order of the PropertyMeta lists given to editors.
     */
    private List<ComponentPath> getPaths(List<ObjectHolder> objectHolders) {
        ArrayList<ComponentPath> paths = new ArrayList<>();
        for (ObjectHolder objectHolder : objectHolders) {
            paths.add(objectHolder.getComponentPath());
        }
        
        return paths;
    }
    
    /**
     * True as soon as any selected object has CSS author info for the property. The search stops
     * at the first such object.
     */
    private boolean isCssButtonNeeded(List<PropertyMeta> multiSelProps) {
        for (PropertyMeta prop : multiSelProps) {
            Object inst = prop.getInstance();
            CssUtils.CssPropAuthorInfo newInfo = 
                CssUtils.getCssInfo(inst, prop.getModelProperty());
            if (newInfo != null) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Layout constraints edited by a string or choice editor get a checkbox. A layout constraint
     * using a limited-choice editor is instead marked nullable, with no checkbox. Any property
     * allowing null gets a checkbox whatever its editor. Properties without a model property never
     * do.
     */
    private boolean isCheckboxNeeded(PropertyMeta prop, SlotValueEditor valueEditor) {
        boolean checkBoxNeeded = false;
        if (prop.getModelProperty() != null) {
            if (prop.getModelProperty().isLayoutConstraint()) {
                if (valueEditor instanceof SlotValueStringEditor ||
                    valueEditor instanceof SlotChoiceEditor) {
                    checkBoxNeeded = true;
                } else if (valueEditor instanceof SlotLimitedChoiceEditor) {
                    ((SlotLimitedChoiceEditor)valueEditor).setCanBeNull(true);
                }
            }
            
            if (prop.isNullValueAllowed()) {
                checkBoxNeeded = true;
            }
        }
        
        return checkBoxNeeded;
    }
    
    private boolean isI18nMenuButtonNeeded(PropertyMeta prop, SlotValueEditor valueEditor) {
        // isAssignableFrom is called on the editor's class. It is therefore true when that class
        // is one of the three listed editors or a supertype of one of them.
        if (valueEditor.getClass().isAssignableFrom(SlotValueStringSimpleEditor.class) ||
            valueEditor.getClass().isAssignableFrom(SlotValueStringMultiLineEditor.class) ||
            valueEditor.getClass().isAssignableFrom(SlotValueTooltipEditor.class)) {
            return true;
        }
        
        return false;
    }
 
    private void setVPos(SlotValueEditor valueEditor, LabelValuePair labelValuePair) {
        // Exact-class lookup, so only the two listed editor classes move the label to the top.
        if (tallEditors.contains(valueEditor.getClass())) {
            labelValuePair.setLabelVPos(VPos.TOP);
        }
    }

    private boolean isWideEditor(PropertyMeta prop) {
        // True when the declared type is EventHandler or any of its supertypes, which includes
        // Object. Otherwise it falls back to the name list.
        if (prop.getType() instanceof Class<?> && ((Class<?>) prop.getType()).
            isAssignableFrom(EventHandler.class)) {
            return true;
        }
        
        for (String editorName : wideEditors) {
            if (editorName.equals(prop.getName())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns the first matching constant map, or null. Control is tested before Region because a
     * Control is also a Region. Example: a Button's "prefWidth" returns {USE_COMPUTED_SIZE=-1.0}.
     * A Button inside a GridPane asking for "GridPane.columnSpan" misses the Control maps and gets
     * the REMAINING map.
     */
    private Map<String, Object> getConstants(PropertyMeta prop) {
        Map<String, Object> constants = null;

        Object obj = prop.getInstance();

        if (obj instanceof Control) {
            constants = controlConstants.get(prop.getName());
            if (constants != null) {
                return constants;
            }

            if (obj instanceof TextArea) {
                constants = textAreaConstants.get(prop.getName());
                if (constants != null) {
                    return constants;
                }
            } else if (obj instanceof TextField) {
                constants = textFieldConstants.get(prop.getName());
                if (constants != null) {
                    return constants;
                }
            }
        } else if (obj instanceof Region){
            constants = regionConstants.get(prop.getName());
            if (constants != null) {
                return constants;
            }
        } else if (obj instanceof ConstraintsBase) {
            constants = constraintsBaseConstants.get(prop.getName());
            if (constants != null) {
                return constants;
            }
        }

        // Checked for every object type, but only reached when no earlier map matched the name.
        if (obj instanceof Node && ((Node)obj).getParent() instanceof GridPane) {
            constants = gridPaneConstants.get(prop.getName());
            if (constants != null) {
                return constants;
            }
        }

        return constants;
    }
    
    /**
     * Decided only from the exact-type map. getInterfaces lists only interfaces declared directly
     * on the editor class, not those inherited from its superclasses.
     */
    private boolean isInlineEditor(PropertyMeta prop) {
        Class<? extends SlotValueEditor> editorClass = valueEditorClassMap.get(prop.getType());
        
        if (editorClass == null) {
            return false;
        }
        
        Class<?>[] interfaces = editorClass.getInterfaces();
        for (Class<?> clazz : interfaces) {
            if (clazz == InlineEditor.class) {
                return true;
            }
        }
        
        return false;
    }
    
    public static LabelValueBun makeWideLabelValueBun(String title, Node node) {
        return makeWideLabelValueBun(title, node, null);
    }

    /**
     * The title heads the bun, and the optional label (null in the two-argument form) names the
     * single pair inside it.
     */
    public static LabelValueBun makeWideLabelValueBun(String title, Node node, String label) {
        LabelValueBun bun = new LabelValueBun(title);
        bun.setType(LabelValueContainer.WidthType.WIDE);
        bun.add(new LabelValuePair(label, node));

        return bun;
    }

    /**
     * Untitled variant: one unlabeled pair in a WIDE bun.
     */
    public static LabelValueBun makeWideLabelValueBun(Node node) {
        LabelValueBun bun = new LabelValueBun();
        bun.setType(LabelValueContainer.WidthType.WIDE);
        bun.add(new LabelValuePair(null, node));

        return bun;
    }

    public List<PropertySet> getCategories() {
        // Relies on a non-empty holder list. Only the first holder's categories are used.
        return objectHolders.get(0).getCategories();
    }

    public PropertySet getCategory(Category category) {
        // Matches by equals and returns the first hit, or null when no category matches.
        for (PropertySet ps : objectHolders.get(0).getCategories()) {
            if (ps.getCategory().equals(category)) {
                return ps;
            }
        }
        return null;
    }

    /**************************************************************************
     * 
     * Methods used to create editor nodes
     * 
     *************************************************************************/
    private Node makeEditorNode(List<PropertyMeta> multiSelProps) {
        Node node = null;
        PropertyMeta prop = multiSelProps.get(0);
 
        // The previous editor for the same name stops listening before it is replaced. Otherwise
        // it would keep reacting to property changes after its row is gone.
        if (valueEditorMap.containsKey(prop.getName())) {
            valueEditorMap.get(prop.getName()).getSlotValueEditor().removeListeners();
        }

        SlotValueEditor editor = getValueEditor(multiSelProps);

        // No editor means no node and no new map entry.
        if (editor == null) {
            return null;
        }

        // Every holder contributes, so a mixed selection shows the UNDETERMINATE marker instead of
        // the first object's value.
        editor.setInitialValue(getHoldersValue(objectHolders, prop.getName()));
        valueEditorMap.put(prop.getName(), new EditorInfo(editor));
        
        // Customizers appear as a drop-down whose content is built on demand. Other editors supply
        // their own node, which may be null.
        if (editor instanceof SlotValueCustomizer) {
            node = createPropertyDropDownEditor(((SlotValueCustomizer) editor));
        } else if (editor.getNode() != null) {
            node = editor.getNode();
        }
        
        return node;
    }

    /**
     * The first holder sets the reference value and FXML string. Each later holder compares: when
     * both values are non-null, differing toString or differing FXML strings count as different.
     * When either value is null, only both being null counts as equal. The first difference
     * returns UNDETERMINATE at once. Example: texts "OK" and "OK" give "OK"; "OK" and "Cancel"
     * give UNDETERMINATE. An empty list gives null.
     */
    public static Object getHoldersValue(List<ObjectHolder> objectHolders, String propName) {
        Object value = null;
        String fxmlString = null;
        boolean different = false;
        int ii = 0;

        for (Iterator<ObjectHolder> iter = objectHolders.iterator(); iter.hasNext();) {
            ObjectHolder objectHolder = iter.next();
            PropertyMeta propMeta = objectHolder.getPropertyMeta(propName);
            ModelProperty mp = propMeta.getModelProperty();
            String newFxmlString = null;
            // An FXML input string is produced only for model properties whose isProp is true;
            // otherwise it stays null.
            if (mp != null && mp.isProp()) {
                newFxmlString = mp.getFxmlInputString(propMeta.getInstance());
            }
            Object newValue = objectHolder.getPropertyMeta(propName).getValue(null);
            if (ii > 0) {
                if ((value != null) && (newValue != null)) {
                    if (!newValue.toString().equals(value.toString())) {
                        different = true;
                    } else // compare the FXML values of ModelProperty instances.
                    if ( (newFxmlString==null)?
                        (fxmlString!=null) : !newFxmlString.equals(fxmlString) ) {
                        different = true;
                    }
                } else if (newValue != value) {
                    different = true;
                }

                if (different) {
                    return SlotValueEditor.valueType.UNDETERMINATE;
                } 
            } else {
                value = newValue;
                fxmlString = newFxmlString;
            }
            ii++;
        }
        
        return value;
    }

    /******************************************************************************************
     * 
     * Property editor maps to be used in the getValueEditor method
     * 
     *****************************************************************************************/
    private static final Map<Class<?>, Map<String, Class<? extends SlotValueEditor>>> valueEditorClassPropertyMap =
            MapBuilder.make(new HashMap<Class<?>, Map<String, Class<? extends SlotValueEditor>>>())
                .add(HTMLEditor.class, MapBuilder.make(new HashMap<String, Class<? extends SlotValueEditor>>())
                    .add("htmlText", SlotValueStringMultiLineEditor.class)
                    .buildUnmodifiable())
                .add(TextArea.class, MapBuilder.make(new HashMap<String, Class<? extends SlotValueEditor>>())
                    .add("text", SlotValueStringMultiLineEditor.class)
                    .buildUnmodifiable())
                .add(Node.class, MapBuilder.make(new HashMap<String, Class<? extends SlotValueEditor>>())
                    .add("cache", SlotValueDependentBooleanEditor.class)
                    .buildUnmodifiable())
                .add(Label.class, MapBuilder.make(new HashMap<String, Class<? extends SlotValueEditor>>())
                    .add("labelFor", SlotValueNodeSelectorEditor.class)
                    .buildUnmodifiable())
                .buildUnmodifiable();

    /**
     * Name-only overrides, applied to any object type. They are consulted after the class-specific
     * overrides and before any type-based choice.
     */
    private static final Map<String, Class<? extends SlotValueEditor>> valueEditorPropertyMap =
        MapBuilder.make(new HashMap<String, Class<? extends SlotValueEditor>>())
            .add("styleClass", SlotValueStyleClassEditor.class)
            .add("style", SlotValueStyleEditor.class)
            .add("class", SlotValueClassEditor.class)
            .add("stylesheets", SlotValueStyleSheetsEditor.class)
            .add("sceneStylesheets", SlotValueSceneStyleSheetsEditor.class)
            .add("dividerPositions", SlotValueDividerEditor.class)
            .add("effect", EffectCustomizer.class)
            .add("rowConstraint", SlotValueConstraintsBaseEditor.class)
            .add("columnConstraint", SlotValueConstraintsBaseEditor.class)
            .add("fxId", SlotValueFxIdEditor.class)
            .add("controllerClass", SlotValueFxmlControllerClass.class)
            .add("textAlignment", SlotLimitedChoiceEditor.class)
            .buildUnmodifiable();
    
    /**
     * Looked up by the exact declared type through HashMap.get. A subtype such as a concrete Paint
     * other than Color does not match. The Object entry applies only to properties declared as
     * Object.
     */
    private static final Map<Class<?>, Class<? extends SlotValueEditor>> valueEditorClassMap = 
        MapBuilder.make(new HashMap<Class<?>, Class<? extends SlotValueEditor>>())
            .add(Boolean.class, SlotValueBooleanEditor.class)
            .add(boolean.class, SlotValueBooleanEditor.class)
            .add(Font.class, FontCustomizer.class)
            .add(Integer.class, SlotValueIntegerEditor.class)
            .add(int.class, SlotValueIntegerEditor.class)
            .add(Float.class, SlotValueDoubleEditor.class)
            .add(float.class, SlotValueDoubleEditor.class)
            .add(Double.class, SlotValueDoubleEditor.class)
            .add(double.class, SlotValueDoubleEditor.class)
            .add(Paint.class, PaintCustomizer.class)
            .add(Color.class, ColorCustomizer.class)
            .add(Point3D.class, SlotValuePoint3DEditor.class)
            .add(Image.class, SlotValueImageChooserEditor.class)
            .add(Insets.class, SlotValueInsetsEditor.class)
            .add(String.class, SlotValueStringSimpleEditor.class)
            .add(Object.class, SlotValueStringDisplay.class)
            .add(Duration.class, SlotValueDurationEditor.class)
            .add(Tooltip.class, SlotValueTooltipEditor.class)
            .add(ToggleGroup.class, SlotValueToggleGroupEditor.class)
            .add(Bounds.class, BoundsCustomizer.class)
            .add(EventHandler.class, SlotValueFxmlExpressionEditor.class)
            .buildUnmodifiable();
    
    /**
     * Applies class-specific name overrides when the edited object is an instance of a key class.
     * Iteration order over the HashMap is unspecified. No two inner maps share a property name, so
     * at most one override can match a given name.
     */
    private Class<? extends SlotValueEditor> getValueEditorPropertyMap(PropertyMeta prop) {
        Object obj = prop.getInstance();

        for (Class<?> clazz : valueEditorClassPropertyMap.keySet()) {
            if (clazz.isInstance(obj)) {
                Map<String, Class<? extends SlotValueEditor>> map = valueEditorClassPropertyMap.get(clazz);
                for (String value : map.keySet()) {
                    if (value.equals(prop.getName())) {
                        return map.get(value);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Selection order: class-plus-name override, then name override, then exact type, then an enum
     * choice editor, then the read-only string display. A writable double with a finite range
     * constraint is upgraded to BoundedNumberEditor. The chosen class is instantiated
     * reflectively, with the constant map when getConstants finds one, and then given the
     * selection.
     */
    @SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
    private SlotValueEditor getValueEditor(List<PropertyMeta> multiSelProps) {
        PropertyMeta prop = multiSelProps.get(0);
        Class<? extends SlotValueEditor> editorClass = null;

        // Kept for the choice editors, which receive the declared type through setType to build
        // their choices.
        Type valueClass = prop.getType();

        if (editorClass == null) {
            editorClass = getValueEditorPropertyMap(prop);
        }

        if (editorClass == null) {
            editorClass = valueEditorPropertyMap.get(prop.getName());
        }
        
        if (editorClass == null) {
            editorClass = valueEditorClassMap.get(prop.getType());
        }
        
        // Enum handling applies when the declared type is an Enum instance or when the property is
        // writable and reports itself as an enum.
        if (editorClass == null && (prop.getType() instanceof Enum
            || (prop!= null && !prop.isReadOnly() && prop.isEnum()))) {
            /*
            * use a SlotChoiceEditor for enums
            */
            editorClass = SlotChoiceEditor.class;
        }
        
        if (editorClass == null) {
            editorClass = SlotValueStringDisplay.class;
        }
        
        if (editorClass == null) {
            return null;
        }
        
        // Example: a writable double property whose range constraint is finite gets a bounded
        // editor instead of a free-form double field.
        if (prop != null && !prop.isReadOnly() && editorClass.equals(SlotValueDoubleEditor.class)
            && prop.getConstraint() instanceof RangeConstraintMetaData &&
            ((RangeConstraintMetaData)prop.getConstraint()).isFinite()) {
            editorClass = BoundedNumberEditor.class;
        }

        /*
        * We have a class, instantiate it
        */
        SlotValueEditor editor = null;
        try {
            // Editors for properties with constants need a public (Frame, String, Map)
            // constructor. All others need a public (Frame, String) constructor, because
            // getConstructor finds public constructors only.
            if (getConstants(prop) != null) {
                Constructor<? extends SlotValueEditor> cons = editorClass.getConstructor(
                    new Class<?>[]{Frame.class, String.class, Map.class});
                editor = cons.newInstance(new Object[]{frame, prop.getName(), getConstants(prop)});
            } else {
                Constructor<? extends SlotValueEditor> cons = editorClass.getConstructor(
                    new Class<?>[]{Frame.class, String.class});
                editor = cons.newInstance(new Object[]{frame, prop.getName()});
            }

            // The editor receives every selected PropertyMeta in holder order, so edits can be
            // applied to the whole selection.
            editor.getPropertySeq().addAll(multiSelProps);
            
            // Choice editors get the value type to build their choices
            if (editorClass.equals(SlotChoiceEditor.class)) {
                ((SlotChoiceEditor) editor).setType(valueClass);
            }

            if (editorClass.equals(SlotLimitedChoiceEditor.class)) {
                ((SlotLimitedChoiceEditor) editor).setType(valueClass);
            }

            // The editor also gets the holders themselves, in the same order as the PropertyMeta
            // list.
            editor.getObjectHolders().addAll(objectHolders);

            if (editor instanceof InlineEditor) {
                ((InlineEditor) editor).init(prop);
            }

        } catch (Exception ex) {
            // A failure is only logged. editor stays null if construction failed, or is returned
            // partly configured if a later step threw. A null makes makeEditorNode skip the
            // property.
            Utils.println("getValueEditor", ex);
        }

        // Runs outside the try block, so the paths are set even on an editor whose earlier setup
        // threw.
        if (editor instanceof SlotValueConstraintsBaseEditor) {
            ((SlotValueConstraintsBaseEditor) editor).setPaths(getPaths(objectHolders));
        }

        return editor;
    }
    
    /**
     * The drop-down shows the editor's preview, and a listener replaces that preview whenever the
     * customizer's preview property is invalidated. Content comes from editor.create() when the
     * editor can always open or is writable. A read-only editor that cannot always open gets no
     * content maker.
     */
    private PropertyDropDownEditor createPropertyDropDownEditor(final SlotValueCustomizer editor) {
        final PropertyDropDownEditor propertydropdowneditor = new PropertyDropDownEditor(frame, 
            editor.getValuePreview(), "toolTipString");
        editor.valuePreviewProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable ov) {
                propertydropdowneditor.setValueNode(editor.getValuePreview());
            }
        });
        propertydropdowneditor.setContentMaker(
            editor.canAlwaysOpen() ? new Callable<Node> (){
                @Override
                public Node call() {
                    return editor.create();
                }
            } : editor.isReadOnly() ? null : new Callable<Node> (){
                @Override
                public Node call() {
                    return editor.create();
                }
            }
        );
        return propertydropdowneditor;
    }

    /**
     * Prints the first holder's categories and each property's display name, indented under its
     * category.
     */
    public void printAllProperties() {
        Utils.println("\nPROPERTIES LIST :");
        
        for (PropertySet props : getCategories()) {
            Utils.println("Category: " + props.getCategory());
            for (PropertyMeta prop : props.getProperties()) {
                Utils.println("\t" + prop.getDisplayName());
            }
        }
        
        Utils.println("\n\n");
    }
}
