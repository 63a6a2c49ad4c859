/*
 * Builds a class's metadata Info by reflection. Each readable Prop returned by Prop.propsInClass
 * becomes a Property carrying its name, display name, read-only flag, ordinal and type. These
 * Properties form one PropertySet, whose category comes from PlatformJSONInfoFactory.categoryFor
 * applied to the class's simple name. That set is appended to the category list taken from the
 * superclass's Info, or to a new empty list when there is none, and the resulting list is wrapped
 * in the returned Info.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.Prop;
import com.sun.javafx.beans.metadata.MetaData;

import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@SuppressWarnings("unchecked")
public class ReflectInfoFactory extends ClassInfoFactory {

    private boolean reflectInherited = false;

    public boolean getReflectInherited() {
        return reflectInherited;
    }

    public void setReflectInherited(boolean reflectInherited) {
        this.reflectInherited = reflectInherited;
    }

    @Override
    public Info find(Class<?> clazz) {
        // Class.getSuperclass returns null for Object, interfaces and primitives, so those start
        // from an empty category list.
        Info superInfo = clazz.getSuperclass() != null ? (Info.getFor(clazz.getSuperclass())) : null;

        List<PropertySet>categories;
        if (superInfo != null) {
            categories = superInfo.getCategories();
        } else {
            categories = FXCollections.observableArrayList();
        }

        int index = 0;
        
        // Have every readable property of the class be a property
        ObservableList<PropertyMeta> properties = FXCollections.observableArrayList();

        // Object itself yields no Info; by this point superInfo is already null because Object has
        // no superclass.
        if (clazz.equals(Object.class)) {
            return null;
        }

        Map<String, Prop> props;

        props = Prop.propsInClass(clazz);

        for (Map.Entry<String, Prop> entry : props.entrySet()) {
            String name = entry.getKey();
            Prop prop = entry.getValue();

            // Only readable props are shown as properties
            if (prop.isReadable() == true){
                Property property = new Property();

                property.setProp(prop);
                
                property.setName(name);
                property.setDisplayName(MetaData.toDisplayName(name));
                // A prop that can be read but not written is shown as read-only.
                property.setReadOnly(!prop.isWritable());
                // Ordinals count only readable props, in the map's iteration order: if the second
                // of three props is unreadable, the others get ordinals 0 and 1.
                property.setOrdinal(index++);

                // Set the Type to store metadata about the "Type" of property
                // value
                property.setType(prop.getType());
                
                properties.add(property);
            }
        }

        // The list is already fully built; the FuturePropertySet only hands that same list back
        // when called.
        PropertySet propertyset = new PropertySet(PlatformJSONInfoFactory.categoryFor(clazz.getSimpleName()),
                new PropertySet.FuturePropertySet() {

            @Override
            public ObservableList<PropertyMeta> call() {
                return properties;
            }
        });

        categories.add(propertyset);
        final List<PropertySet> fcategories = categories;
        Info info = new Info(new Info.FutureCategories() {
            @Override
            public List<PropertySet> call() {
                return fcategories;
            }
        });

        return info;
    }
}
