package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.metadata.Category;
import com.oracle.javafx.authoring.metadata.Constraint;
import com.oracle.javafx.authoring.metadata.CustomCategory;
import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.PlatformMDFactory;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.metadata.RangeConstraint;
import com.oracle.javafx.authoring.metadata.StandardCategory;
import com.oracle.javafx.authoring.metadata.SyntheticProperty;
import com.oracle.javafx.authoring.persist.FxmlNode;
import com.oracle.javafx.authoring.persist.FxmlObject;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.beans.metadata.ConstraintMetaData;
import com.sun.javafx.beans.metadata.MetaData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

/**
 * TabContentMaker is responsible for creating the content of each tab
 */
public class TabContentMaker {

    // internationalized String values.
    static final String GRIDPANE_ROWS = Utils.getI18N().getString("side.gridpane.rows");
    static final String GRIDPANE_COLUMNS = Utils.getI18N().getString("side.gridpane.columns");
    static final String ROW_CONSTRAINT = "rowConstraint";
    static final String COLUMN_CONSTRAINT = "columnConstraint";
    static final String NODE = "Node";
    /**
     * If category yield property sets that SHOULD NOT have title bars,
     * that name should be added to this category via CustomCategory
     */
    public static final String NO_TITLE_SECTION = "noTitleSection";

    private static final Map<TabType, Category> CATEGORY_MAP = new EnumMap<>(TabType.class);
    
    public enum TabType {
        
        PROPERTIES(Utils.getI18N().getString("menu.view.properties")),
        LAYOUT(Utils.getI18N().getString("menu.view.layout")),
        CODE(Utils.getI18N().getString("menu.view.code")),
        SEARCH(Utils.getI18N().getString("menu.view.search")),
        UNKNOWN("Unknown");

        private final String name;
        TabType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    static {
        CATEGORY_MAP.put(TabType.PROPERTIES, StandardCategory.PROPERTIES);
        CATEGORY_MAP.put(TabType.LAYOUT, StandardCategory.LAYOUT);
        CATEGORY_MAP.put(TabType.CODE, StandardCategory.EVENT);
        CATEGORY_MAP.put(TabType.SEARCH, StandardCategory.SEARCH);
    }

    private final ComponentReference ref;
    private final Object target;
    private final Category category;
    private final TabType tabType;
    private final Project project;
    

    /**
     * Creates a new TabContentMaker for the given target and specified category
     * type.
     *
     * @param ref the component reference
     * @param tabType a category type (e.g. properties)
     */
    public TabContentMaker(Project project, ComponentReference ref, TabType tabType) {
        this.ref = ref;
        this.target = ref.getChildComponent();
        this.category = CATEGORY_MAP.get(tabType);
        this.tabType = tabType;
        this.project = project;

    }

    /**
     * Returns a list of PropertySet objects filtered to contain elements
     * matching the specified filter.
     *
     * @param filter the filter that must be matched
     * @return a list of PropertySet objects filtered to contain elements
     * matching the specified filter.
     */
     
    public Info makeContent(String filter) {   
              
        // Only tab types present in CATEGORY_MAP have a category. UNKNOWN maps to none and is
        // rejected here.
        if (category == null) {
            throw new IllegalArgumentException("Unsupported " + ref.getChildComponent());
        }
        List<PropertySet> propertySets = new ArrayList<PropertySet>();
        List<PropertySet> lst = PlatformMDFactory.getTabContent(target.getClass(), category);
        CustomCategory cat =  new CustomCategory(NO_TITLE_SECTION);
        cat.setHasTitle(false);
        // First section, shown without a title bar. Its properties are computed lazily, when the
        // section is first queried.
        PropertySet wrapper = new PropertySet(cat, new PropertySet.FuturePropertySet() {
            @Override
            public List<PropertyMeta> call() {
                 List<PropertyMeta> propertyMetas = Utils.newList();
                 if (tabType.equals(TabType.PROPERTIES) || tabType.equals(TabType.SEARCH)) {
                     propertyMetas.addAll(makeConnectionToCodeProperties());
                 }
                 // Reference comparison: the controller class entry is offered only when the
                 // selected component is the root node of the screen.
                 if ((tabType.equals(TabType.CODE) || tabType.equals(TabType.SEARCH)) && project.getScreenData().getRootElement().getNode() == ref.getChildComponent()) {
                    propertyMetas.addAll(makeCodeProperties(project));
                 }
                 return propertyMetas;
            }
        });
        propertySets.add(wrapper);
        for (final PropertySet ps : lst) {
            PropertySet.FuturePropertySet fps = new PropertySet.FuturePropertySet() {
                @Override
                public List<PropertyMeta> call() {
                    return makePlatformProperties(ps);
                }
            };
            // Each property set is re-created with its own FuturePropertySet
            PropertySet classPropertyset;
            // Keeps subsections as subsections, attaching them to the untitled wrapper section.
            if (ps instanceof SubSectionPropertySet) {
                classPropertyset = new SubSectionPropertySet(ps.getCategory(), fps, wrapper);
            } else {
                classPropertyset = new PropertySet(ps.getCategory(), fps);
            }
            propertySets.add(classPropertyset);
        }
        // For LAYOUT and SEARCH, createCustomContentMaker never returns null. Calling it for any
        // other category would throw a NullPointerException.
        if (category == StandardCategory.LAYOUT || category == StandardCategory.SEARCH) {
            createCustomContentMaker().addCustomSections(propertySets);
        }

        // The search tab merges every section into one list, keeping only properties whose display
        // name matches the filter.
        if (category == StandardCategory.SEARCH) {

            // flatten all properties
            final List<PropertyMeta> flatProperties = new ArrayList<PropertyMeta>();
            CustomCategory flatCat = new CustomCategory(Utils.getI18N().getString("side.category.search"));
            PropertySet flatPs = new PropertySet(flatCat, new PropertySet.FuturePropertySet() {
                @Override
                public List<PropertyMeta> call() {
                    return flatProperties;
                }
            });
            List<PropertySet> flatPropertySets = new ArrayList<PropertySet>();
            flatPropertySets.add(flatPs);

            // collect the items matching the search
            for (PropertySet ps : propertySets) {
                // getProperties runs each section's lazy producer at this point, so the search
                // result is built eagerly.
                for (PropertyMeta prop : ps.getProperties()) {
                    if (isFilterMatch(filter, prop)) {
                        flatProperties.add(prop);
                    }
                }
            }

            // Sorted once by PropertyMeta's natural ordering: sorting on each read would break
            // callers iterating the list while reading it again (List.sort counts as a change).
            Collections.sort(flatProperties);

            // replace with flat list
            propertySets.clear();
            propertySets.addAll(flatPropertySets);
        }
        Info info = new Info(new Info.FutureCategories() {
            @Override
            public List<PropertySet> call() throws RuntimeException {
                return propertySets;
            }
        });
        return info;

    }

    /**
     * Returns a list of PropertySet objects
     *
     * @return a list of PropertySet objects
     */
    public Info makeContent() {
        return makeContent(null);
    }

    /**
     * Retrieves only the new properties delta for displaying a multi-selection
     * set.
     *
     * @param multiSelNewProperties the list of lists of new properties where
     * each list represents all properties of a node in this multi-selection
     * @param currentMeta the current PropertyMeta
     * @return the list of PropertyMetas which are identical among all nodes,
     * thus common.
     */
    public static List<PropertyMeta> getNewMeta(List<List<PropertySet>> multiSelNewProperties, PropertyMeta currentMeta) {
        List<PropertyMeta> multiSelProps = new ArrayList<PropertyMeta>();
        for (List<PropertySet> newProperties : multiSelNewProperties) {
            PropertyMeta newProp = retrieveMeta(currentMeta, newProperties);
            if (newProp != null) {
                boolean wasReadOnly = currentMeta.isReadOnly();
                boolean isReadOnly = newProp.isReadOnly();
                boolean constraintChanged = false;
                if (currentMeta.getConstraint() != null && newProp.getConstraint() != null) {
                    // Constraints are compared by their toString text, because separate instances
                    // with the same rule are not equal by reference.
                    if (! currentMeta.getConstraint().toString().equals(newProp.getConstraint().toString())) {
                        constraintChanged = true;
                    }
                } else {
                    // Reached when at least one constraint is null. The result is "changed" unless
                    // both are null.
                    if (currentMeta.getConstraint() != newProp.getConstraint()) {
                        constraintChanged = true;
                    }
                }
                // A property is kept when its read-only state differs, when it is read-only in
                // both, or when its constraint differs. A property that is writable in both with
                // an equal constraint is dropped.
                if ((wasReadOnly != isReadOnly) || (wasReadOnly == isReadOnly && wasReadOnly) || constraintChanged) {
                    multiSelProps.add(newProp); // That might be a common one. Add it to the list which will be used to identify the common new properties set.
                }
            }
        }
        return multiSelProps;
    }

    
    /**
     * Retrieves the PropertyMeta that matches the given current meta from the given PropertySet
     * @param current The current PropertyMeta being processed
     * @param newOne the PropertySet in question
     * @return the PropertyMeta that matches the given current meta from the given PropertySet, else null
     */
    private static PropertyMeta retrieveMeta(PropertyMeta current, List<PropertySet> newOne) {
        for (PropertySet ps : newOne) {
        	// Properties are matched by name only, and the first set containing that name wins.
        	PropertyMeta pm = ps.findProperty(current.getName());
            if (pm != null) {
                return pm;
            }

        }
        return null;
    }

    /**
     * Convenience method for creating a menu header for container constraints.
     *
     * @return a convenience method for creating a menu header for container
     * constraints.
     */
    public static Category getContainerConstraintsSection(ComponentReference ref) {       
        assert (ref != null);
        if (ref.getParentComponent() == null) {
            return null; // shouldn't be null but in case it is, let's not bomb.
        }
        return new CustomCategory(MessageFormat.format(Utils.getI18N().getString("side.constraints"), ref.getParentComponent().getClass().getSimpleName()));
        
    }

    /**
     * Returns a list of flat PropertyMeta objects built from the properties
     * of the given property set.
     *
     * @param ps the property set.
     *
     * @return a list of flat PropertyMeta objects built from the given
     * property set
     */
    private List<PropertyMeta> makePlatformProperties(PropertySet ps) {
        List<PropertyMeta> propSet = new ArrayList<PropertyMeta>();
        // Return value unused; the lookup is made before querying applicable constraints.
        ComponentDictionary.lookupDefinition(target.getClass());
        Collection<PropUtils.LayoutConstraint<?>> constraints = ComponentDictionary.getApplicableConstraints(ref);
        for (PropertyMeta property : ps.getProperties()) {
            
            ModelProperty modelProp = property.getModelProperty();
            boolean readonly = property.isReadOnly();
            // A writable model property becomes read-only when a CSS rule sets it, or when an
            // active layout constraint on the node impacts it.
            if (!readonly && modelProp.isProp()) {
                Prop prop = modelProp.getProp();
                readonly = CssUtils.isCssRuled(target, prop);
                if (!readonly) {
                    for (PropUtils.LayoutConstraint<?> constraint : constraints) {
                        // The cast assumes the target is a Node whenever applicable constraints
                        // exist.
                        if (constraint.isSetFor((Node) target)) {
                            Collection<Prop> props = constraint.getImpactedProperties();
                            readonly = props.contains(prop);
                            if (readonly) {
                                break; // exit as soon as one constraint is impacting the requested property.
                            }
                        }
                    }
                }
            }
            PropertyMeta nodeProperty = wrapProperty(property, target, readonly);
            propSet.add(nodeProperty);
        }
        return propSet;
    }

   /*
    * Gets the layout properties for the current {@link Node}. Layout properties correspond
    * to the {@link PropUtils.LayoutConstraint} objects that the {@link ComponentDictionary}
    * reports as applicable to the current component reference.
    * @return List<PropertyMeta> the list of layout properties. Could be an empty list if none exist.
    */    
    private List<PropertyMeta> makeLayoutProperties() {
        ComponentDictionary.lookupDefinition(target.getClass());
        Collection<PropUtils.LayoutConstraint<?>> constraints = ComponentDictionary.getApplicableConstraints(ref);

        // An empty list means no container-constraints section is added to the layout tab.
        if (constraints.isEmpty()) {
            return Collections.emptyList();
        }
        
        HashMap<PropUtils.LayoutConstraint<?>, PropertyMeta> propertiesHashMap = new HashMap<PropUtils.LayoutConstraint<?>, PropertyMeta>();

        for (PropUtils.LayoutConstraint<?> c : constraints) {
            PropertyMeta prop;
            Constraint dynamicConstraint = getDynamicConstraint(c.getFxmlName());
            if (dynamicConstraint == null) { // fixed constraint
                prop = new PropertyMeta(c.getFxmlName(), c.returnType);
            } else {   // dynamic (also called range constraint)
                prop = new PropertyMeta(c.getFxmlName(), c.returnType, dynamicConstraint);
            }
            prop.setModelProperty(ModelProperty.of(c));
            prop.setDisplayName(MetaData.toDisplayName(c.getDisplayName()));
            prop.setHint(c.getHint());
            prop.setInstance(target);
            propertiesHashMap.put(c, prop);
        }
        
        return reorderLayoutConstraintProperties(propertiesHashMap);
    }

    private Constraint getDynamicConstraint(final String propName) {
        Constraint constraint = null;
        boolean isRowIndex = propName.equals("GridPane.rowIndex");
        boolean isColumnIndex = propName.equals("GridPane.columnIndex");
        boolean isRowSpan = propName.equals("GridPane.rowSpan");
        boolean isColumnSpan = propName.equals("GridPane.columnSpan");
        // Only the four GridPane index and span names yield an axis. Every other constraint name
        // falls through and returns null, which the caller treats as a fixed constraint.
        GridPaneComponentDefinition.GridAxis axis = ((isRowIndex || isRowSpan) ? GridPaneComponentDefinition.GridAxis.ROW : ((isColumnIndex || isColumnSpan) ? GridPaneComponentDefinition.GridAxis.COLUMN : null));
        if (axis != null) { // legit row or column constraint
            // These casts hold only when the child's parent is a GridPane. Because the GridPane
            // names are produced only for such parents, the asserts document that precondition
            // rather than handle it.
            assert (ref.getParentComponent() instanceof GridPane);
            GridPane gridPane = (GridPane) ref.getParentComponent();
            ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(gridPane.getClass());
            assert (definition instanceof GridPaneComponentDefinition);
            GridPaneComponentDefinition.Grid grid = ((GridPaneComponentDefinition) definition).getGridFor(gridPane);
            if (isRowIndex || isColumnIndex) {
                // limit the index value from 0 to the number of rows/columns.
                final double from = 0, to = axis.getSize(grid);
                // Index range is inclusive of 0 and exclusive of the size. Example: a grid with 4
                // columns accepts column indexes 0 to 3.
                constraint = new RangeConstraint(from, true, to, false, true);
            } else if (isRowSpan || isColumnSpan) {
                // limit the span value from 1 to the (number of rows/columns) - index of the current node
                assert (ref.getChildComponent() instanceof Node);
                final double from = 1, to;
                Integer indexValue = axis.getIndexConstraint().getFor((Node) ref.getChildComponent());
                // A missing index counts as 0 and a negative one is clamped to 0, so the upper
                // span bound never exceeds the axis size.
                int index = indexValue == null ? 0 : Math.max(0, indexValue);
                to = axis.getSize(grid) - index;
                // Allows spans from 1 up to the cells remaining after the node's index, or the
                // single value Integer.MAX_VALUE, meaning the node spans all remaining rows or
                // columns. Example: 5 rows and row index 2 give spans 1 to 3, both ends inclusive.
                constraint = Constraint.or(new RangeConstraint(from, true, to, true, true), REMAINING);
            }
        }
        return constraint;
    }

    private List<PropertyMeta> reorderLayoutConstraintProperties(HashMap<PropUtils.LayoutConstraint<?>, PropertyMeta> propertiesHashMap) {

        List<PropertyMeta> properties = new ArrayList<PropertyMeta>();

        // Iteration order of a HashMap is unspecified, so the first key decides the layout. For
        // AnchorPane or GridPane parents a fixed property order is emitted once and the loop
        // stops. Any other container keeps map order.
        for (PropUtils.LayoutConstraint<?> c : propertiesHashMap.keySet()) {
            if (c.containerType.equals(AnchorPane.class)) {
                // Only the left anchor is emitted for an AnchorPane parent, even if other anchor
                // constraints are in the map.
                properties.add(propertiesHashMap.get(PropUtils.LEFT_ANCHOR));
                break;
            } else if (c.containerType.equals(GridPane.class)) {
                // If one of these fixed keys is absent from the map, get returns null and a null
                // entry is added to the list.
                properties.add(propertiesHashMap.get(PropUtils.GRID_ROW_INDEX));
                properties.add(propertiesHashMap.get(PropUtils.GRID_COLUMN_INDEX));
                properties.add(propertiesHashMap.get(PropUtils.GRID_ROW_SPAN));
                properties.add(propertiesHashMap.get(PropUtils.GRID_COLUMN_SPAN));
                properties.add(propertiesHashMap.get(PropUtils.GRID_HGROW));
                properties.add(propertiesHashMap.get(PropUtils.GRID_VGROW));
                properties.add(propertiesHashMap.get(PropUtils.GRID_VALIGNMENT));
                properties.add(propertiesHashMap.get(PropUtils.GRID_HALIGNMENT));
                properties.add(propertiesHashMap.get(PropUtils.GRID_MARGIN));
                break;
            } else {
                properties.add(propertiesHashMap.get(c));
            }
        }
        return properties;
    }

    private final Constraint javaId = new Constraint() {
        @Override
        public boolean valid(Object object) {
            // Delegates fx:id checking to Utils, which may also warn within the project. The value
            // is assumed to be a String.
            return Utils.checkFxIdAndWarnIfInvalid(project, target, (String) object);
        }

        @Override
        public String toString() {
            return "Check fxId";
        }
    };
    
    private List<PropertyMeta> makeConnectionToCodeProperties() {
        
        List<PropertyMeta> properties = Utils.newList();
        
        FxmlObject connectableObject = null;
        // Nodes get their FxmlNode wrapper; any other object goes through FxmlObject.make. If
        // neither gives an object, no fx:id entry is produced.
        if (ref.getChildComponent() instanceof Node) {
            connectableObject = FxmlNode.get((Node) ref.getChildComponent());
        } else {
            connectableObject = FxmlObject.make(ref.getChildComponent());
        }
 
        if (connectableObject != null) {
            PropertyMeta property = new PropertyMeta("fxId", String.class, javaId);
            property.setDisplayName("fx:id");
            property.setHint(Utils.getI18N().getString("side.tip.fxid"));
            Prop propRef = PropUtils.FxmlObject_FX_ID;
            property.setInstance(connectableObject);
            property.setProp(propRef);
            properties.add(property);
        }
        return properties;
    }   

    static class JavaClassConstraint extends Constraint {

        private JavaClassConstraint() {
        }
        private static final JavaClassConstraint instance = new JavaClassConstraint();

        static JavaClassConstraint getInstance() {
            return instance;
        }

        @Override
        public boolean valid(Object object) {
            // An empty or null class name counts as valid, so the controller class may be left
            // unset.
            if (object == null || "".equals(object)) {
                return true;
            }
            if (!(object instanceof String)) {
                return false;
            }
            String content = (String)object;
            // Check ending period
            if (content.endsWith(".")) {
                return false;
            }
            // Check if java identifier
            String[] items = content.split("\\.");
            // Each dot-separated segment must be a Java identifier. Example: "com.x.Main" is
            // valid, while "com..Main" fails on its empty segment.
            for (String item : items) {
                boolean ret = Utils.isValidJavaIdentifier(item);
                if (!ret) {
                    return false;
                }
            }
            return true;   
        }
    }
    
    private List<PropertyMeta> makeCodeProperties(Project project) {
        
        List<PropertyMeta> properties = Utils.newList();
        
        ScreenData screenData = project.getScreenData();
        
        PropertyMeta controllerClass = new PropertyMeta("controllerClass", String.class, JavaClassConstraint.getInstance());
        controllerClass.setDisplayName(Utils.getI18N().getString("side.controller.class"));
        controllerClass.setHint(Utils.getI18N().getString("side.controller.class.hint"));
        controllerClass.setProp(PropUtils.ScreenData_CONTROLLER_CLASS);
        controllerClass.setInstance(screenData);
        properties.add(controllerClass);
        
        return properties;
    }

    private boolean isFilterMatch(String filter, PropertyMeta prop) {
        // A null filter matches everything. Otherwise the match is a case-insensitive substring
        // test on the display name, and a null display name never matches.
        if (filter != null &&
                (prop.getDisplayName() == null || ! prop.getDisplayName().toLowerCase().contains(filter.toLowerCase()))) {
            return false; // skip
        }
        return true;
    }
    
    /**
     * Creates a Row or Column constraint PropertyMeta that calls the appropriate method on the parent GridPane
     * @param project the current project
     * @param name the RowConstraint or ColumnConstraint
     * @param hint the hint for the property
     * @param gridPane the GridPane
     * @return the created property meta.
     */
    private PropertyMeta createGridConstraintProperty(final Project project, final String name, String hint, final GridPane gridPane) {
        
        final String propName = name;
        SyntheticProperty constraintProp = new SyntheticProperty(propName, GridPaneComponentDefinition.BaseGridDimension.class);

        constraintProp.setHint(hint);

        ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(gridPane.getClass());
        assert (definition instanceof GridPaneComponentDefinition);
        final GridPaneComponentDefinition.Grid grid = ((GridPaneComponentDefinition) definition).getGridFor(gridPane);
        constraintProp.setGetter(new SyntheticProperty.Getter() {

            @Override
            public Object invoke(PropertyMeta property) {
                // Any name other than ROW_CONSTRAINT is treated as the column axis.
                if (propName.equals(ROW_CONSTRAINT)) {
                    return GridPaneComponentDefinition.GridAxis.ROW.getItemDimension(grid);
                } else {
                    return GridPaneComponentDefinition.GridAxis.COLUMN.getItemDimension(grid);
                }
            }
        });
        constraintProp.setSetter(new SyntheticProperty.Setter() {
            @Override
            public Object invoke(PropertyMeta property, Object value) {
                // Setting a row or column constraint only shows a warning and changes nothing.
                Utils.printWarning(project, Utils.getI18N().getString("messagebar.not.implemented"));
                return null;
            }
        });
        return constraintProp;
    }


    /**
     * Retrieves the constraints property associated with the given {@link GridPaneComponentDefinition.Constrained} object.
     * @param constraint the {@link GridPaneComponentDefinition.Constrained} object.
     * @return a new {@link PropertySet} object containing the properties.
     */
    public PropertySet getConstraintsContent(final GridPaneComponentDefinition.Constrained<?> constraint) {
        Info constraintInfo = Info.getFor(constraint.getConstraints());
        // When the constraints object has no metadata, the subsection is empty.
        final List<PropertySet> categories = constraintInfo == null ? Collections.<PropertySet>emptyList() : constraintInfo.getCategories();
        Category constraintCategory = new CustomCategory(constraint.getClass().getSimpleName());
        PropertySet ps = new SubSectionPropertySet(constraintCategory, new PropertySet.FuturePropertySet() {

            @Override
            public List<PropertyMeta> call() {
                List<PropertyMeta> properties = new ArrayList<PropertyMeta>();
                for (PropertySet category : categories) {
                    for (PropertyMeta property : category.getProperties()) {
                        properties.add(wrapProperty(property, constraint.getConstraints(), false));
                    }
                }
                return reorderConstraintsProperties(properties);
            }
        });
        return ps;
    }

    private List<PropertyMeta> reorderConstraintsProperties(List<PropertyMeta> properties) {

        List<PropertyMeta> orderedProperties = new ArrayList<PropertyMeta>();

        // Order of display. A property is matched by substring, so a name containing several keys
        // appears more than once. A name containing none is dropped.
        List<String> propNames = Arrays.asList("fill", "min", "max", "pref", "percent", "alignment", "grow");
        for (String name : propNames) {
            for (PropertyMeta prop : properties) {
                if (prop.getName().contains(name)) {
                    orderedProperties.add(prop);
                }
            }
        }
        return orderedProperties;
    }

    /**
     * Wraps the given property in a Property which may supersede it's
     * display name, constraint, etc ...
     * @param property the property to wrap.
     * @return the wrapped property.
     */
    private PropertyMeta wrapProperty(PropertyMeta property, Object target, boolean readonly) {
        
        // Read-only replaces the property's own constraint. Otherwise the original constraint is
        // kept, and a new PropertyMeta is bound to the given instance.
        ConstraintMetaData constraint = readonly? Constraint.READ_ONLY : property.getConstraint();
        PropertyMeta mutableproperty2 = new PropertyMeta(property.getName(), property.getType(), constraint);
        mutableproperty2.setInstance(target);
        mutableproperty2.setDisplayName(property.getDisplayName());
        mutableproperty2.setHint(property.getHint());
        mutableproperty2.setModelProperty(property.getModelProperty());
        return mutableproperty2;
    }

    
    
    class TabLAYOUTContentMaker implements CustomContentMaker {

        @Override
        public void addCustomSections(List<PropertySet> propertySets) {
            // Layout sections apply only when both child and parent are Nodes.
            if (ref.getChildComponent() instanceof Node && ref.getParentComponent() instanceof Node) {
                final Node child = (Node) ref.getChildComponent();
                final List<PropertyMeta> layoutProps = makeLayoutProperties();
                List<PropertySet> containerLst = new ArrayList<PropertySet>();
                if (! layoutProps.isEmpty()) {
                    PropertySet layoutSet = new PropertySet(getContainerConstraintsSection(ref), new PropertySet.FuturePropertySet() {
                        @Override
                        public List<PropertyMeta> call() {
                            return layoutProps;
                        }
                    });
                    containerLst.add(layoutSet);
                }

                if (! containerLst.isEmpty()) {
                    // Container constraints are placed before all other sections, including the
                    // untitled wrapper.
                    propertySets.addAll(0, containerLst);    
                }

                // Need to add GridPane row and column definitions
                if (child instanceof GridPane) {
                    List<String> categories = Arrays.asList(GRIDPANE_ROWS, GRIDPANE_COLUMNS);
                    for (final String category : categories) {
                        PropertySet constraintSet = new PropertySet(new CustomCategory(category), new PropertySet.FuturePropertySet() {
                        
                            @Override
                            public List<PropertyMeta> call() {
                                List<PropertyMeta> lst = new ArrayList<PropertyMeta>();
                                if (category.equals(GRIDPANE_ROWS)) {
                                    lst.add(createGridConstraintProperty(project, ROW_CONSTRAINT, Utils.getI18N().getString("side.grid.rowConstraint"), (GridPane) child));
                                } else {
                                    lst.add(createGridConstraintProperty(project, COLUMN_CONSTRAINT, Utils.getI18N().getString("side.grid.columnConstraint"), (GridPane) child));
                                }
                                return lst;
                            }
                        });
                        List<PropertySet> gridPaneLst = new ArrayList<PropertySet>();
                        gridPaneLst.add(constraintSet);
                        propertySets.addAll(gridPaneLst);    
                    }
                }
            }
        }
    }

    interface CustomContentMaker {

        void addCustomSections(List<PropertySet> propertySets);
        
    }
    
    private CustomContentMaker createCustomContentMaker() {
        if (! tabType.equals(TabType.LAYOUT) && ! tabType.equals(TabType.SEARCH)) {
            return null;
        }
        return new TabLAYOUTContentMaker();
    }

    // ============ Custom categories ==============
    private enum DocumentCategory implements Category {

        FILE(Utils.getI18N().getString("side.file")),
        DEFAULTS("Defaults"),
        SCENE(Utils.getI18N().getString("side.preview.settings"));

        private final String name;
        private boolean hasTitle = true;

        DocumentCategory(String name) {
            this.name = name;
            // FILE is recognized by comparing its localized label, and is the only constant
            // without a title bar.
            if (name.equals(Utils.getI18N().getString("side.file"))) {
                hasTitle = false;
            }
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean hasTitle() {
            return hasTitle;
        }

        @Override
        public void setHasTitle(boolean hasTitle) {
            this.hasTitle = hasTitle;
        }

    }

   /*
    * Internal class used to define a subSection's name and the list of
    * property names that this subsection contains.
    */
    private static class SubSectionInfo {
        String name;
        List<String> props = new ArrayList<String>();
    }

   /*
    * Defines the static Map of subsection / property names relationships.
    */
    private static final Map<String, List<SubSectionInfo>> LOOK_SUB_SECTIONS = new HashMap<String, List<SubSectionInfo>>();
    /**
     * Sentinel span value accepted alongside the numeric range, for a span that runs to the end of
     * the grid.
     */
    private static final Constraint REMAINING = Constraint.discrete(Integer.MAX_VALUE);

}
