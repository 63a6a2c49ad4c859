/*
 * Builds the property-sheet metadata for a script behavior. The Info's categories are deferred:
 * when asked, they yield one PROPERTIES set whose entries come from introspect, which turns each
 * property descriptor reported by the script into a Property backed by a JavaScript Prop.
 * getInfoFor also works out which properties of the element's node the script declares free,
 * keeping only names the node's class actually has. isPublicInterface and introspect both single
 * out behaviors whose prototype name is the component-interface type.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.MetadataUtils;
import com.oracle.javafx.authoring.metadata.Property;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.metadata.StandardCategory;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.script.ScriptInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;

public class JsBehaviorInfo {

    /**
     * Prototype name that marks a behavior as a component's public interface; such behaviors also
     * have their id hidden from the property sheet.
     */
    public static final String COMPONENT_INTERFACE_TYPE = "ATComponentInterface";

    public static boolean isPublicInterface(Object bean) {
        return bean instanceof JsBehavior
            && ((JsBehavior) bean).getBehaviorType().equals(COMPONENT_INTERFACE_TYPE);
    }

    /**
     * The argument must be a JsBehavior or the cast fails; null yields Info.NONE.
     */
    public static Info getInfoFor(Behavior baseBehavior) {
        final JsBehavior behavior = (JsBehavior)baseBehavior;
        if (behavior == null) {
            return Info.NONE;
        }
        final ScriptInstance scriptInstance = behavior.getScriptInstance();

        // The callback runs only when the Info asks for its categories, and introspection is
        // repeated on each call.
        Info.FutureCategories properties = new Info.FutureCategories() {
            @Override public ObservableList<PropertySet> call() {
                ObservableList<PropertySet> res = FXCollections.observableArrayList();

                PropertySet.FuturePropertySet properties = new PropertySet.FuturePropertySet() {
                    @Override public ObservableList<PropertyMeta> call() {
                        return introspect(behavior);
                    }
                };
                PropertySet set = new PropertySet(StandardCategory.PROPERTIES, properties); // TODO must be
                                                  // localizable
                res.add(set);
                return res;
            }
        };

        Info info = new Info(properties);
        info.setHint("Behavior: " + baseBehavior.getId());
        List<String> freeProps = scriptInstance.getFreeNodePropertiesInfo();
        List<Prop> propReferences = new ArrayList<Prop>();
        // Needs the behavior to be attached to an element that has a node.
        Node node = behavior.getElement().getNode();
        Map<String, Prop> nodeProps = Prop.propsInClass(node.getClass());
        // Names the node's class does not know are dropped; for example, free names ["opacity",
        // "foo"] on a node class that has only opacity give one Prop.
        for (String p : freeProps) {
            Prop prop = nodeProps.get(p);
            if (prop != null) {
                propReferences.add(prop);
            }
        }
        info.setNodePropertiesToFree(propReferences);

        return info;
    }

    /**
     * Each descriptor map is expected to hold "name" and "readonly" as strings; one Property is
     * produced per descriptor, in the script's order.
     */
    static ObservableList<PropertyMeta> introspect(JsBehavior behavior) {
        ScriptInstance scriptInstance = behavior.getScriptInstance();

        ObservableList<PropertyMeta> res = FXCollections.observableArrayList();

        List<Map<String, Object>> infos = scriptInstance.getPropertiesInfo();
        for (Map<String, Object> prop : infos) {
            prop.get("value");
            final String name = (String) prop.get("name");
            final String readonly = (String) prop.get("readonly");

            // The id of a component-interface behavior is left out so it cannot be edited in the
            // sheet.
            if (name.equals("id") && behavior.getBehaviorType().equals(COMPONENT_INTERFACE_TYPE)) {
                continue;
            }
            com.oracle.javafx.authoring.metadata.Property property = MetadataUtils.propertyFromMetadata(prop,
                    new MetadataUtils.PropFactory() {
                        @Override public Prop newProp(String name) {
                            // TODO check "name".equals("id")
                            // TODO take into
                            // account initonly
                            Prop ref = Prop.js(name, Boolean.valueOf(readonly), false);
                            return ref;
                        }
                    });
            res.add(property);
        }
        return res;
    }
}
