package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Map;

/**
 * A key and value pair for a map-valued bean; the value is weakly held.
 */
public class XmlMapEntry extends PersistenceItem implements Map.Entry<String, Object> {

    private WeakReference<Object> valueRef;
    private final String key;

    /**
     * @param ownerRef parent map that owns this nested object
     * @param key entry key
     * @param value entry value
     */
    public XmlMapEntry(Object ownerRef, String key, Object value) {
        super(ownerRef, FxmlItemType.XML);
        // The owner must be the map that holds the entry.
        assert (ownerRef instanceof Map);
        this.valueRef = new WeakReference<Object>(value);
        this.key = key;
    }

   /**
    * Get TargetPropertyValue instance
    */
    @Override
    public final TargetPropertyValue getTargetPropertyValue() {
        return null;
    }

   /**
    * Get parsing fxml element from AST
    */
    @Override
    public final SaveFxml.XmlPreservedElement getXmlPreservedElement() {
        return null;
    }

   /**
    * Get value
    */
    @Override
    public final Object getValue() {
        // Returns null once the value has been reclaimed.
        return valueRef.get();
    }

    @Override
    public Object setValue(Object v) {
        Object old = valueRef.get();
        // Replaces only this entry's value; the owning map is not updated.
        valueRef = new WeakReference<Object>(v);
        return old;
    }

   /**
    * Get key
    */
    @Override
    public final String getKey() {
        return key;
    }

   /**
    * Get entry
    */
    public Map.Entry<String, Object> getPersistedObject() {
        // Snapshot of the pair at call time; the value may be null once reclaimed.
        return new AbstractMap.SimpleEntry<String, Object>(key, valueRef.get());
    }

    @Override
    /*package*/ void apply() {
        // XmlNestedObject are already realized
    }

    @Override
    /*package*/ XmlMapEntry cloneFor(Object bean) {
        return new XmlMapEntry(bean, getKey(), getValue());
    }

    public static Iterable<XmlMapEntry> filter(Iterable<PersistenceItem> items) {
        return new Utils.SubTypeIterable<>(items, XmlMapEntry.class);
    }

   /**
    * Convert to String
    */
    @Override
    public String toString() {
        return String.valueOf(getPersistedObject());
    }
}
