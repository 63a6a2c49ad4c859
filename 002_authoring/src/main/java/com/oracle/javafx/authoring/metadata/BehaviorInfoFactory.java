/*
 * Builds the Info that describes a behavior's editable properties. find sends JsBehavior objects
 * to JsBehaviorInfo and every other object to the nested Java path. The Java path asks the
 * behavior for property metadata by reflection, or falls back to one bare entry per Prop found in
 * its class. It tags each resulting property with the behavior and its element, and wraps the list
 * in a lazily built, single PROPERTIES category. It then reads the names of node properties to
 * free, also by reflection, and resolves them against the element's node class.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.JavaBehavior;
import com.oracle.javafx.authoring.runtime.JsBehavior;
import com.oracle.javafx.authoring.runtime.JsBehaviorInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * Factory to find info about a behavior.
 */
public class BehaviorInfoFactory extends InfoFactory {


    static class JavaBehaviorInfo {

        public static Info getInfoFor(final JavaBehavior behavior) {
            Object metadata = null;
            // If getBehaviorMetadata is missing or throws, the exception is swallowed and metadata
            // stays null, which selects the fallback branch below.
            try {
                Method getMetadata = behavior.getClass().getMethod("getBehaviorMetadata");
                metadata = getMetadata.invoke(behavior);
            } catch (Exception ex) {
            }

            ObservableList<PropertyMeta> props = FXCollections.observableArrayList();
            final Map<String, Prop> propRefs = Prop.propsInClass(behavior.getClass());

            if (metadata != null) {
                props = FXCollections.observableArrayList();
                // The metadata must be a list of maps, one map per property, and each map's name
                // is resolved to a Prop through propRefs.
                List<Map<String, Object>> metadataList = (List<Map<String, Object>>) metadata;
                for (Map<String, Object> meta : metadataList) {
                    Property p = MetadataUtils.propertyFromMetadata(meta, new MetadataUtils.PropFactory() {
                        public Prop newProp(String name) {
                            Prop p = propRefs.get(name);
                            if (p == null) {
                                // This exception is not caught in getInfoFor, so a single unknown
                                // property name makes the whole lookup for the behavior fail.
                                throw new IllegalArgumentException("No property reference for " + name + " in " + behavior.getClass());
                            }
                            return p;
                        }
                    });

                    props.add(p);
                }

            } else {
                // Without metadata, each Prop the class exposes becomes a property described only
                // by its name. The factory ignores the name it is passed and returns the captured
                // Prop.
                for (Map.Entry<String, Prop> entry : propRefs.entrySet()) {
                    final String name = entry.getKey();
                    final Prop ref = entry.getValue();

                    Map<String, Object> meta = new HashMap<String, Object>();
                    meta.put("name", name);

                    MetadataUtils.PropFactory propFactory = new MetadataUtils.PropFactory() {
                        public Prop newProp(String name) {
                            return ref;
                        }
                    };
                    Property p = MetadataUtils.propertyFromMetadata(meta, propFactory);
                    props.add(p);
                }
            }

            // Each property gets its own map: the behavior and its element, then the property's own
            // entries.
            for (PropertyMeta p : props) {
                Map<String, Object> map = new HashMap<String, Object>(2);
                map.put("object", behavior);
                map.put("elementTargetProperty", behavior.getElement());
                // These entries are added last, so a property map that defines object or
                // elementTargetProperty replaces the values set just above.
                map.putAll(((Property) p).getMap());
                ((Property) p).setMap(map);
            }

            Info.FutureCategories properties = null;
            final ObservableList<PropertyMeta> finalProps = props;
            // Categories are built on demand: each call returns a new list holding one PROPERTIES
            // set, but every set serves the same finalProps list.
            properties = new Info.FutureCategories() {
                public ObservableList<PropertySet> call() {
                    ObservableList<PropertySet> res = FXCollections.observableArrayList();
                    PropertySet.FuturePropertySet properties = new PropertySet.FuturePropertySet() {
                        public ObservableList<PropertyMeta> call() {
                            return finalProps;
                        }
                    };

                    PropertySet set = new PropertySet(StandardCategory.PROPERTIES, properties);
                    res.add(set);
                    return res;
                }
            };

            Info info = new Info(properties);
            info.setHint("Behavior: " + behavior.getId());

            Object freeProps = null;
            // As with the metadata lookup, a missing getFreeNodeProperties, or one that throws,
            // leaves freeProps null and skips the freeing step.
            try {
                Method getFreeProps = behavior.getClass().getMethod("getFreeNodeProperties");
                freeProps = getFreeProps.invoke(behavior);
            } catch (Exception ex) {
            }
            if (freeProps != null) {
                List<Prop> propReferences = new ArrayList();
                @SuppressWarnings("unchecked")
                List<String> lstFreeProps = (List<String>) freeProps;
                Node node = behavior.getElement().getNode();
                for (String p : lstFreeProps) {
                    // Each name is resolved against the runtime class of the element's node, not
                    // against the behavior's class.
                    Prop prop = Prop.of(node.getClass(), p);
                    propReferences.add(prop);
                }
                info.setNodePropertiesToFree(propReferences);
            }

            return info;
        }
    }

    ObservableList<Property> properties(Behavior behavior) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Info find(Object data) {
        if (data instanceof JsBehavior) {
            return JsBehaviorInfo.getInfoFor((JsBehavior) data);
        } else {
            // Any object that is not a JsBehavior is cast to JavaBehavior, so passing another type
            // fails with a ClassCastException.
            return JavaBehaviorInfo.getInfoFor((JavaBehavior) data);
        }
    }
}
