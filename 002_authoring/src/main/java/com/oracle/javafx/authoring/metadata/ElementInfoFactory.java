/*
 * Builds the property-sheet metadata that an authoring tool shows for a selected element, in the
 * form of an Info whose categories are grouped PropertySets. find() takes one of two paths. For
 * the root element it exposes the project's ScreenData (stage size, colours, font, component names
 * and read-only values) and the first behavior of the screen's root. For any other element it
 * merges the node's own categories, optional Gadget controls, one set per behavior and one per
 * effect in the node's effect chain. Each editable entry comes from wrapProperty, which copies a
 * PropertyMeta and records in its map the object that holds the value and the owning Element.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.JavaFXComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.layout.LayoutInfoBase;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

public class ElementInfoFactory extends InfoFactory {

    // walks the effect chain by reflectively following each effect's getInput()
    private static ObservableList<Effect> getEffects(Node node) {
        ObservableList<Effect> effects =
                FXCollections.observableArrayList();
        Effect effect = node.getEffect();
        while (effect != null) {
            effects.add(effect);
            try {
                // getInput is looked up by reflection on the concrete class, so any Effect
                // subclass that exposes it continues the chain. A null return ends the while loop.
                effect = (Effect)effect.getClass().getMethod("getInput").invoke(effect);
            } catch (Throwable e) {
                // Any failure, including a class with no public getInput, ends the chain here; the
                // effects collected so far are still returned.
                break;
            }
        }

        return effects;
    }

    /**
     * Copies the descriptive fields of a PropertyMeta (name, type, ordinal, constraint, read-only
     * and editable flags, display name, hint, prop) into a new MutableProperty. The copy is bound
     * to a different target through its map, so one metadata description can be reused for a node,
     * a component, a behavior or an effect.
     */
    private static Property wrapProperty(PropertyMeta property, final Object obj, final Element element) {
        // The map binds the copy to its runtime values. "object" is the instance that holds the
        // property value. "elementTargetProperty" is the Element that the edited object belongs
        // to.
        Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("object", obj);
        map.put("elementTargetProperty", element);

        MutableProperty propertyGen = new MutableProperty();

        propertyGen.setName(property.getName());
        propertyGen.setType(property.getType());
        propertyGen.setOrdinal(property.getOrdinal());
        propertyGen.setConstraint(property.getConstraint());
        propertyGen.setReadOnly(property.isReadOnly());
        propertyGen.setEditable(property.isEditable());
        propertyGen.setDisplayName(property.getDisplayName());
        propertyGen.setHint(property.getHint());
        propertyGen.setProp(property.getProp());
        propertyGen.setMap(map);

        return propertyGen;
    }

    /**
     * PropertySet that also keeps the Behavior its properties were wrapped from, so the consumer
     * of a category can reach the behavior instance itself. find() sets it right after
     * construction.
     */
    public static class BehaviorPropertySet extends PropertySet {
        private Behavior behavior;

        public BehaviorPropertySet(Category category, FuturePropertySet properties) {
            super(category, properties);
        }

        public Behavior getBehavior() {
            return behavior;
        }

        public void setBehavior(Behavior behavior) {
            this.behavior = behavior;
        }
    }

    /**
     * PropertySet that can also carry a LayoutInfoBase next to its properties. The field stays
     * null until setLayout is called.
     */
    public static class LayoutPropertySet extends PropertySet {
        private LayoutInfoBase layout;

        public LayoutPropertySet(Category category, FuturePropertySet properties) {
            super(category, properties);
        }

        public LayoutInfoBase getLayout() {
            return layout;
        }

        public void setLayout(LayoutInfoBase layout) {
            this.layout = layout;
        }
    }

    /**
     * PropertySet for one effect in a node's effect chain. It keeps both the Effect and the
     * Element that owns it, and find() sets both right after constructing the set.
     */
    public static class EffectPropertySet extends PropertySet {
        private Effect effect;
        private Element actor;

        public EffectPropertySet(Category category, FuturePropertySet properties) {
            super(category, properties);
        }

        public Effect getEffect() {
            return effect;
        }

        public void setEffect(Effect effect) {
            this.effect = effect;
        }

        public Element getActor() {
            return actor;
        }

        public void setActor(Element actor) {
            this.actor = actor;
        }
    }

    /**
     * Runtime version and URL read once, at class load, from a properties resource. Each is left
     * as "unknown" when the resource cannot be read.
     */
    private static final String RUNTIME_VERSION;
    private static final String RUNTIME_URL;

    static {
        // Defaults apply only when loading fails. If the resource loads but lacks a key,
        // getProperty returns null, and that null is stored instead.
        String version = "unknown";
        String url = "unknown";
        try {
            // The resource is resolved through the JavaFX Node class, so it is looked up where
            // that class was loaded from. A leading slash makes the path absolute.
            InputStream input = Node.class.getResourceAsStream("/javafx-runtime.properties");
            if (input == null) {
                throw new IOException("No such resource: /javafx-runtime.properties");
            }
            Properties p = new Properties();
            p.load(input);
            version = p.getProperty("runtime.ver");
            url = p.getProperty("runtime.url");
        } catch (IOException ex) {
            // A load failure is logged and does not fail class initialisation, so the final fields
            // are still assigned below.
            Logger.getLogger(ElementInfoFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        RUNTIME_VERSION = version;
        RUNTIME_URL = url;
    }

    /**
     * Accepts a String only when each of its characters is a Java identifier part. A dot fails, so
     * a qualified name is rejected, while the empty string passes because the loop never runs.
     */
    static class JavaFXValidClassNameConstraint extends Constraint {
            @Override
            public boolean valid(Object object) {
                if (object instanceof String) {
                    String str = (String)object;
                    for (char c : str.toCharArray()) {
                        if (!Character.isJavaIdentifierPart(c)) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    // Any non-String value, including null, is rejected.
                    return false;
                }
            }
            
        }
    private static final JavaFXValidClassNameConstraint VALID_FX_CLASS =
        new JavaFXValidClassNameConstraint();

    /**
     * Casts the given object to Element, so any other type fails with ClassCastException. The root
     * element gets scene-level categories and every other element gets node, behavior and effect
     * categories. In both cases the set-building work sits inside call() callbacks of
     * FutureCategories and FuturePropertySet and is not done in find() itself. The locals those
     * callbacks read are therefore final.
     */
    @Override
    public Info find(final Object object) {
        final Element actor = (Element)object;
        // Only the root of an element tree, the element that is its own root, takes the scene
        // branch. Every other element falls through to the element branch below.
        if (actor.getRootElement() == actor) {
            final Project project = Project.forElement(actor);
            // Captured once here. Every scene property below reads from and writes to this same
            // ScreenData instance through its "object" map entry.
            final ScreenData screen = project.getScreenData();
            Info sceneInfo = new Info(
                    new Info.FutureCategories() {

                public ObservableList<PropertySet> call() {
                    final ObservableList<PropertySet> propertySets =
                            FXCollections.observableArrayList();

                    // The "Scene" set describes ScreenData fields through
                    // Prop.of(ScreenData.class, name). Its name, type and constraint settings
                    // drive what the property sheet accepts for each field.
                    final PropertySet sceneSet = new PropertySet(new CustomCategory("Scene"), new PropertySet.FuturePropertySet() {

                        public ObservableList<PropertyMeta> call() {
                            // One immutable single-entry map is shared by every scene property.
                            // Unlike wrapProperty, it has no "elementTargetProperty" entry,
                            // because the target is the screen itself.
                            Map<String, Object> screenInstanceMap =
                                    Collections.singletonMap("object", (Object)screen);

                            ObservableList<PropertyMeta> properties =
                                    FXCollections.observableArrayList();

                            Property stageWidth = new Property();
                            stageWidth.setName("stageWidth");
                            stageWidth.setDisplayName("Width");
                            stageWidth.setHint("The width of the screen in pixels");
                            // POSITIVE restricts width and height, while the colour, font and name
                            // properties carry no range constraint.
                            stageWidth.setConstraint(RangeConstraint.POSITIVE);
                            stageWidth.setType(Double.class);
                            // Ordinals are set explicitly on the Property entries, and the display
                            // order presumably follows them. The SyntheticProperty entries get no
                            // ordinal here.
                            stageWidth.setOrdinal(2);
                            stageWidth.setReadOnly(false);
                            stageWidth.setProp(Prop.of(ScreenData.class, "stageWidth"));
                            stageWidth.setMap(screenInstanceMap);

                            Property stageHeight = new Property();
                            stageHeight.setName("stageHeight");
                            stageHeight.setDisplayName("Height");
                            stageHeight.setHint("The height of the screen in pixels");
                            stageHeight.setConstraint(RangeConstraint.POSITIVE);
                            stageHeight.setType(Double.class);
                            stageHeight.setOrdinal(3);
                            stageHeight.setReadOnly(false);
                            stageHeight.setProp(Prop.of(ScreenData.class, "stageHeight"));
                            stageHeight.setMap(screenInstanceMap);

                            Property backgroundColor = new Property();
                            backgroundColor.setName("backgroundColor");
                            backgroundColor.setType(Paint.class);
                            backgroundColor.setDisplayName("Background");
                            backgroundColor.setHint("The background color or gradient of the screen");
                            backgroundColor.setOrdinal(4);
                            backgroundColor.setProp(Prop.of(ScreenData.class, "backgroundColor"));
                            backgroundColor.setMap(screenInstanceMap);

                            Property foregroundColor = new Property();
                            foregroundColor.setName("foregroundColor");
                            foregroundColor.setType(Paint.class);
                            foregroundColor.setDisplayName("Foreground");
                            foregroundColor.setHint("The default foreground color to use for text and shapes");
                            foregroundColor.setOrdinal(5);
                            foregroundColor.setProp(Prop.of(ScreenData.class, "foregroundColor"));
                            foregroundColor.setMap(screenInstanceMap);

                            Property fillColor = new Property();
                            fillColor.setName("fillColor");
                            fillColor.setType(Paint.class);
                            fillColor.setDisplayName("Fill");
                            fillColor.setHint("The default fill color for shapes");
                            fillColor.setOrdinal(6);
                            fillColor.setProp(Prop.of(ScreenData.class, "fillColor"));
                            fillColor.setMap(screenInstanceMap);

                            Property font = new Property();
                            font.setName("font");
                            font.setType(Font.class);
                            font.setDisplayName("Font");
                            font.setHint("The default font for text");
                            font.setOrdinal(6);
                            font.setProp(Prop.of(ScreenData.class, "font"));
                            font.setMap(screenInstanceMap);

                            // Synthetic read-only entries have no backing field. Their values come
                            // only from the Getter, which here returns the version read in the
                            // static block.
                            SyntheticProperty javaFxVersion = new SyntheticProperty("JavaFX", String.class, Constraint.READ_ONLY);
                            javaFxVersion.setDisplayName("JavaFX");
                            javaFxVersion.setHint("JavaFX version");
                            javaFxVersion.setGetter(new SyntheticProperty.Getter() {

                                public Object invoke(PropertyMeta property) {
                                    return RUNTIME_VERSION;
                                }

                            });

                            SyntheticProperty sdkHome = new SyntheticProperty("SDK", String.class, Constraint.READ_ONLY);
                            sdkHome.setDisplayName("JavaFX SDK Home");
                            sdkHome.setHint("JavaFX SDK Home directory");
                            sdkHome.setGetter(new SyntheticProperty.Getter() {

                                public Object invoke(PropertyMeta property) {
                                    return "TODO";
                                }

                            });

                            SyntheticProperty exportAction = new SyntheticProperty("Export", String.class, Constraint.READ_ONLY);
                            exportAction.setDisplayName("Export");
                            exportAction.setHint("The action that is bound to the File/Export menu item");
                            exportAction.setGetter(new SyntheticProperty.Getter() {

                                public Object invoke(PropertyMeta property) {
                                    return "TODO";
                                }

                            });

                            SyntheticProperty previewAction = new SyntheticProperty("Preview", String.class, Constraint.READ_ONLY);
                            previewAction.setDisplayName("Preview");
                            previewAction.setHint("The action that is bound to the File/Preview menu item");
                            previewAction.setGetter(new SyntheticProperty.Getter() {

                                public Object invoke(PropertyMeta property) {
                                    return "TODO";
                                }

                            });

                            SyntheticProperty stagingDir = new SyntheticProperty("staging", String.class, Constraint.READ_ONLY);
                            stagingDir.setDisplayName("Export directory");
                            stagingDir.setHint("Directory in which exported artifacts are generated");
                            stagingDir.setGetter(new SyntheticProperty.Getter() {

                                public Object invoke(PropertyMeta property) {
                                    // Computed each time the getter runs, so it follows the
                                    // project's current staging directory, resolved to an absolute
                                    // path.
                                    return new File(project.getProjectStagingDir().getAbsolutePath(), "TODO").getAbsolutePath();
                                }

                            });

                            Property componentName = new Property();
                            componentName.setName("componentName");
                            componentName.setType(String.class);
                            componentName.setDisplayName("Component Name");
                            componentName.setHint("The component name");
                            componentName.setOrdinal(12);
                            componentName.setProp(Prop.of(ScreenData.class, "componentName"));
                            componentName.setMap(screenInstanceMap);
                            
                            Property componentFullClassName = new Property();
                            componentFullClassName.setName("componentFullClassName");
                            componentFullClassName.setType(String.class);
                            componentFullClassName.setDisplayName("Component class");
                            componentFullClassName.setHint("The component full class name");
                            componentFullClassName.setOrdinal(13);
                            // Validates a dotted, fully qualified class name. For example
                            // "com.example.Main" splits into three parts, each made only of
                            // identifier characters, so it passes. "com..Main" fails on its empty
                            // middle part, and "" fails because split yields one empty part.
                            componentFullClassName.setConstraint(new Constraint() {

                                @Override
                                public boolean valid(Object object) {
                                    if (!(object instanceof String)) {
                                        return false;
                                    }
                                    String name = (String)object;
                                    
                                    // This check is needed because String.split drops trailing
                                    // empty strings. Without it "com.example." would split into
                                    // two good parts and pass.
                                    if (name.endsWith(".")) {
                                        return false;
                                    }
                                    String[] pkgItems = name.split("\\.");
                                    for (String item: pkgItems) {
                                        if (item.length() == 0) {
                                            return false;
                                        }
                                        // Every character, including a segment's first, is checked
                                        // with isJavaIdentifierPart only.
                                        for (Character c: item.toCharArray()) {
                                            if (!Character.isJavaIdentifierPart(c)) {
                                                return false;
                                            }
                                        }
                                    }
                                    return true;
                                }

                            });
                            componentFullClassName.setProp(Prop.of(ScreenData.class, "componentFullClassName"));
                            componentFullClassName.setMap(screenInstanceMap);
                            
                            // The list order here is the order the entries are added to the Scene
                            // set.
                            properties.addAll(
                                    stageWidth,
                                    stageHeight,
                                    backgroundColor,
                                    foregroundColor,
                                    fillColor,
                                    font,
                                    javaFxVersion,
                                    sdkHome,
                                    exportAction,
                                    previewAction,
                                    stagingDir,
                                    componentName,
                                    componentFullClassName
                            );

                            return properties;
                        }
                    });

                    // Behaviors come from the screen's root element, which in this branch is the
                    // root element being shown.
                    List<Behavior> behaviors = project.getScreenData().getRootElement().getBehaviors();
                    if (!behaviors.isEmpty()) {
                        // Only the first behavior is shown for the scene. Its category comes from
                        // PlatformJSONInfoFactory.categoryFor with the behavior id, not from a
                        // custom name.
                        final Behavior behavior = behaviors.get(0);
                        BehaviorPropertySet behaviorSet = new BehaviorPropertySet(PlatformJSONInfoFactory.categoryFor(behavior.getId()), new PropertySet.FuturePropertySet() {

                            public ObservableList<PropertyMeta> call() {
                                ObservableList<PropertyMeta> properties =
                                        FXCollections.observableArrayList();

                                try {
                                    for (PropertySet ps: Info.getFor(behavior).getCategories()) {
                                        for (PropertyMeta property: ps.getProperties()) {
                                            // Every property from every category of the behavior's
                                            // Info is flattened into this single set, bound to the
                                            // behavior with the root element as owner.
                                            properties.add(wrapProperty(property, behavior, actor));
                                        }
                                    }
                                } catch (Exception ex) {
                                    // If the behavior's metadata cannot be built, the error is
                                    // logged and the properties gathered so far are returned, so
                                    // the set may be partly filled or empty.
                                    Logger.getLogger(ElementInfoFactory.class.getName()).log(Level.SEVERE, null, ex);
                                }

                                return properties;
                            }
                        });
                        behaviorSet.setBehavior(behavior);
                        propertySets.add(behaviorSet);
                    } else {
                        // With no behavior on the root, only a warning is logged and the result
                        // holds just the Scene set.
                        Logger.getLogger(ElementInfoFactory.class.getName()).warning("No interface behavior set in your project. Your project may be obsolete.");
                    }

                    // The behavior set, when present, is added first, so the Scene set always
                    // comes last.
                    propertySets.add(sceneSet);
                    return propertySets;
                }
            });
            return sceneInfo;
        }


        // Element branch. The final list is ordered: Gadget set (components only), Preview, the
        // node's own categories, View Size, one set per behavior, then one per effect.
        Info elementInfo = new Info(
        new Info.FutureCategories() {

            public ObservableList<PropertySet> call() {
                // The effect chain is read when this call() runs, not when find() was called.
                final ObservableList<Effect> effects = getEffects(actor.getNode());

                final List<PropertySet> nodeCategories;
                try {
                    // The node's own metadata defines which categories exist. Each one is
                    // re-wrapped below so that edits target this actor's node.
                    nodeCategories = Info.getFor(actor.getNode()).getCategories();
                } catch (Exception ex) {
                    Logger.getLogger(ElementInfoFactory.class.getName()).log(Level.SEVERE, ex.toString(), ex);
                    // If the node's metadata fails, the error is logged and this callback returns
                    // null rather than a partial list.
                    return null;
                }
                ObservableList<PropertySet> elementCategories =
                        FXCollections.observableArrayList();

                // Holds no properties. It only adds a "Preview" category to the list.
                final PropertySet previewCategory = new PropertySet(new CustomCategory("Preview"), new PropertySet.FuturePropertySet() {

                    public ObservableList<PropertyMeta> call() {
                        // category without properties
                        return FXCollections.observableArrayList();
                    }

                });


                ObservableList<PropertySet> propertySets =
                        FXCollections.observableArrayList();
                // Each node category keeps its original Category object but gets a new
                // FuturePropertySet, so its properties are wrapped against this actor.
                for (final PropertySet category: nodeCategories) {
                    final PropertySet categorySet;

                    // Only a category whose name is "Type", on a node that ComponentImporter
                    // reports as an imported component, takes its properties from the component's
                    // own metadata.
                    if (category.getCategory().toString().equals("Type") && ComponentImporter.isImportedComponent(actor.getNode())) {
                        // we tweak properties of the "Type" category to pick up those from the component
                        // (note that this will not work for JavaFX components other than imported)
                        categorySet = new PropertySet(category.getCategory(), new PropertySet.FuturePropertySet() {

                            public ObservableList<PropertyMeta> call() {
                                // The properties in this set target the JavaFXComponent found for
                                // the node, not the node, and they are flattened across all of the
                                // component's categories.
                                final JavaFXComponent comp = ComponentImporter.getFXComponent(actor.getNode());
                                List<PropertySet> compCategories;
                                try {
                                    compCategories = Info.getFor(comp).getCategories();
                                } catch (Exception ex) {
                                    Logger.getLogger(ElementInfoFactory.class.getName()).log(Level.SEVERE, ex.toString(), ex);
                                    // A failure to read the component's metadata is logged and
                                    // leaves this set's property list null.
                                    return null;
                                }
                                ObservableList<PropertyMeta> properties =
                                        FXCollections.observableArrayList();
                                for (PropertySet category: compCategories) {
                                    for (PropertyMeta property: category.getProperties()) {
                                        // A property named exactly "UI" is left out of the
                                        // component's properties.
                                        if (!property.getName().equals("UI")) {
                                            properties.add(wrapProperty(property, comp, actor));
                                        }
                                    }
                                }
                                return properties;
                            }

                        });
                    } else {
                        // Default path: the category's properties are copied one for one, with the
                        // actor's node as the edited object.
                        categorySet = new PropertySet(category.getCategory(), new PropertySet.FuturePropertySet() {

                            public ObservableList<PropertyMeta> call() {
                                final Object target = actor.getNode();
                                ObservableList<PropertyMeta> properties =
                                        FXCollections.observableArrayList();
                                for (PropertyMeta property: category.getProperties()) {
                                    properties.add(wrapProperty(property, target, actor));
                                }
                                return properties;
                            }

                        });
                    }
                    propertySets.add(categorySet);
                }

                // Only elements that report isComponent() get a Gadget set, and it is placed ahead
                // of Preview because it is added to elementCategories first.
                if (actor.isComponent()) {
                    PropertySet gadgetSet = new PropertySet(new CustomCategory("Gadget"), new PropertySet.FuturePropertySet() {

                        @Override
                        public ObservableList<PropertyMeta> call() {

                            ObservableList<PropertyMeta> gadgetProperties = FXCollections.observableArrayList();
                            // autoPlay is given no Prop or map here, unlike the scene properties.
                            Property autoPlay = new Property();
                            autoPlay.setName("autoPlay");
                            autoPlay.setType(Boolean.class);
                            autoPlay.setDisplayName("AutoPlay");
                            autoPlay.setHint("Whether the Gadget is auto playing.");
                            autoPlay.setOrdinal(1);

                            SyntheticProperty playing = new SyntheticProperty("playing", Boolean.class);
                            playing.setDisplayName("Playing");
                            playing.setHint("Is the gadget playing");
                            playing.setOrdinal(2);

                            // playing has no stored value. The getter asks the actor for its live
                            // state each time.
                            playing.setGetter(new SyntheticProperty.Getter() {

                                @Override
                                public Object invoke(PropertyMeta property) {
                                    return actor.isPlaying();
                                }
                            });

                            playing.setSetter(new SyntheticProperty.Setter() {

                                @Override
                                public Object invoke(PropertyMeta property, Object value) {
                                    // The value is unboxed to boolean, so null or a non-Boolean
                                    // value throws. true sends "play" to the actor and false sends
                                    // "pause".
                                    boolean play = (Boolean)value;
                                    String message = play ? "play" : "pause";
                                    actor.send(message);
                                    return null;
                                }
                            });

                            gadgetProperties.addAll(autoPlay, playing);
                            return gadgetProperties;
                        }
                    });
                    elementCategories.add(gadgetSet);
                } else {
                    PropertySet gadgetSet = null;
                }

                ObservableList<BehaviorPropertySet> behaviorSets =
                        FXCollections.observableArrayList();
                // Tracks names already used so that behaviors with the same id still get distinct
                // category names.
                Set<String> displayNames = new HashSet<String>();
                List<Behavior> behaviors = actor.getBehaviors();
                for (final Behavior behavior: behaviors) {
                    // Category name pattern: id plus " Behavior". For example, three behaviors
                    // with id "Drag" become "Drag Behavior", "Drag Behavior 2" and "Drag Behavior
                    // 3".
                    String name = behavior.getId() + " Behavior";
                    if (displayNames.contains(name)) {
                        // append a number to keep display names distinct
                        for (int i = 2; i <= 1000; i++) {
                            String distinctName = name + " " + i;
                            if (!displayNames.contains(distinctName)) {
                                name = distinctName;
                                break;
                            }
                        }
                    }
                    // Adding a name that is already present leaves the HashSet unchanged.
                    displayNames.add(name);

                    // Each behavior gets its own set, with its properties flattened and wrapped
                    // against that behavior with this actor as owner.
                    final BehaviorPropertySet behaviorSet = new BehaviorPropertySet(new CustomCategory(name), new PropertySet.FuturePropertySet() {

                        public ObservableList<PropertyMeta> call() {
                            ObservableList<PropertyMeta> properties =
                                    FXCollections.observableArrayList();

                            try {
                                for (PropertySet ps: Info.getFor(behavior).getCategories()) {
                                    for (PropertyMeta property: ps.getProperties()) {
                                        properties.add(wrapProperty(property, behavior, actor));
                                    }
                                }
                            } catch (Exception ex) {
                                Logger.getLogger(ElementInfoFactory.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            return properties;
                        }
                    });
                    behaviorSet.setBehavior(behavior);
                    behaviorSets.add(behaviorSet);
                }

                ObservableList<EffectPropertySet> effectSets =
                        FXCollections.observableArrayList();
                // Effects are processed outermost first, the same order getEffects returned them
                // in.
                for (Effect effect: effects) {
                    final Info info;
                    try {
                        info = Info.getFor(effect);
                    } catch (Exception ex) {
                        // An effect whose Info cannot be found is logged and skipped, so it gets
                        // no category while later effects are still processed.
                        Logger.getLogger(ElementInfoFactory.class.getName()).log(Level.SEVERE, null, ex);
                        continue;
                    }

                    final List<PropertySet> categories;
                    try {
                        categories = info.getCategories();
                    } catch (Exception ex) {
                        // Unlike a lookup failure, a failure to list the effect's categories is
                        // rethrown unchecked and ends the whole call().
                        throw new RuntimeException(ex);
                    }

                    // Named after the effect's runtime class. For example a DropShadow gives
                    // "DropShadow Effect". Two effects of the same class get the same name, since
                    // no numbering is applied here.
                    final EffectPropertySet effectSet = new EffectPropertySet(new CustomCategory(effect.getClass().getSimpleName() + " Effect"), new PropertySet.FuturePropertySet() {

                        public ObservableList<PropertyMeta> call() {
                            ObservableList<PropertyMeta> effectProperties =
                                    FXCollections.observableArrayList();
                            for (PropertySet category: categories) {
                                ObservableList<PropertyMeta> categoryProperties =
                                        FXCollections.observableArrayList();
                                for (PropertyMeta property: category.getProperties()) {
                                    // Properties are wrapped against the Effect instance, so edits
                                    // change that effect in the node's chain.
                                    categoryProperties.add(wrapProperty(property, effect, actor));
                                }
                                effectProperties.addAll(categoryProperties);
                            }
                            return effectProperties;
                        }
                    });
                    // Both the actor and the effect are stored on the set, in addition to being
                    // recorded in each wrapped property's map.
                    effectSet.setActor(actor);
                    effectSet.setEffect(effect);
                    effectSets.add(effectSet);
                }

                // An empty "View Size" category, placed between the node's categories and the
                // behavior sets.
                PropertySet layoutPresenter = new PropertySet(new CustomCategory("View Size"), new PropertySet.FuturePropertySet() {

                    public ObservableList<PropertyMeta> call() {
                        // category without properties
                        return FXCollections.observableArrayList();
                    }
                });

                // The order of these additions sets the final category order. Any Gadget set added
                // earlier stays at the front.
                elementCategories.add(previewCategory);
                elementCategories.addAll(propertySets);
                elementCategories.add(layoutPresenter);
                elementCategories.addAll(behaviorSets);
                elementCategories.addAll(effectSets);

                return elementCategories;
            }

        });
        return elementInfo;
    }
}
