/*
 * Groups property metadata under one category. The list is produced on demand by a supplier, which
 * is called anew on every getProperties, isEmpty, findProperty and toString.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.util.CallableX;

import java.util.List;

public class PropertySet {
    
    public PropertySet(Category category, FuturePropertySet properties) {
        this.category = category;
        this.properties = properties;
    }

    private final Category category;

    private final CallableX<List<PropertyMeta>, RuntimeException> properties;

    public Category getCategory() {
        return category;
    }

    public List<PropertyMeta> getProperties() {
        return properties.call();
    }

    /**
     * Unlike getProperties, this tolerates a null supplier or a null list and reports either as
     * empty.
     */
    public boolean isEmpty() {
        if (properties == null) {
            return true;
        }
        List<PropertyMeta> list = properties.call();
        if (list == null) {
            return true;
        }
        return list.isEmpty();
    }

    /**
     * Returns the first entry with exactly this name; any exception while listing or matching
     * yields null, the same as no match.
     */
    public PropertyMeta findProperty(String propertyName) {
        try {
            for (PropertyMeta p : getProperties()) {
                if (p.getName().equals(propertyName)) return p;
            }
        } catch (Exception x) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "PropertySet{" + "category=" + getCategory() + ", properties=" + getProperties() + '}';
    }

    public interface FuturePropertySet extends CallableX<List<PropertyMeta>, RuntimeException> {}
}
