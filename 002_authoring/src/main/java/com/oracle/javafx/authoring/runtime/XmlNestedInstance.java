package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Represents instance of child object (including those created using FXML i.e) for
 * a bean object and owned.
 *
 */
public class XmlNestedInstance extends PersistenceItem {

    /**
     * Represent an instance that has an owner.
     */
    private final WeakReference<Object> nestedRef;

    /**
     * @param ownerRef parent bean that owns this nested object
     * @param nestedRef reference to this nested object in the control
     */
    public XmlNestedInstance(Object ownerRef, Object nestedRef) {
        super(ownerRef, FxmlItemType.XML);
        this.nestedRef = new WeakReference<Object>(nestedRef);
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
    * Get nested object
    */
    public final Object getNestedObject() {
        return nestedRef.get();
    }

   /**
    * Get original instance
    */
    public Object getPersistedObject() {
        return nestedRef.get();
    }

    @Override
    /*package*/ void apply() {
        // XmlNestedObject are already realized
    }

    @Override
    /*package*/ XmlNestedInstance cloneFor(Object bean) {
        // The clone shares the same nested object under a new owner.
        return new XmlNestedInstance(bean, getNestedObject());
    }

    public static Iterable<XmlNestedInstance> filter(Iterable<PersistenceItem> items) {
        return new Utils.SubTypeIterable<>(items, XmlNestedInstance.class);
    }

   /**
    * Convert to String
    */
    @Override
    public String toString() {
        return String.valueOf(getPersistedObject());
    }
}
