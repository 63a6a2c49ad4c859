/*
 * Base type for one persisted entry about a bean. It holds the bean weakly along with its
 * FxmlItemType. Subclasses supply the target value, the preserved XML element, apply and cloneFor.
 * The isFor overloads match the owner first and then, where one is given, the property through
 * getProperty.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.FxmlObject;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.SaveFxml;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class PersistenceItem implements Cloneable {

    /**
     * A weak reference, so an item does not keep its bean alive. getBean can return null after the
     * bean is collected, and addModelToList relies on this to drop such items.
     */
    private final WeakReference<Object> beanRef;
    final FxmlItemType fxmlItemType;

    public static enum FxmlItemType {
        PROPERTY, XML, FXDEFINE
    }

    /**
     * The assertions require the argument to be the bean itself, not a reference, a Model or
     * another item.
     */
    public PersistenceItem(Object beanRef, FxmlItemType fxmlItemType) {
        assert !(beanRef instanceof Reference);
        assert !(beanRef instanceof Model);
        assert !(beanRef instanceof PersistenceItem);
        assert beanRef != null;
        assert fxmlItemType != null;
        this.beanRef = new WeakReference<>(beanRef);
        this.fxmlItemType = fxmlItemType;
    }

    /**
     * Owners match by identity, or by equals only when both are FxmlObject instances.
     */
    public final boolean isFor(Object propertyOwner) {
        Object bean = getBean();
        return (bean == propertyOwner)
                || ((bean instanceof FxmlObject)
                && (propertyOwner instanceof FxmlObject)
                && (((FxmlObject) bean).equals(propertyOwner)));
    }

    public final boolean isFor(Object propertyOwner, Prop property) {
        ModelProperty modelProp = getProperty();
        return modelProp != null && isFor(propertyOwner) && modelProp.isFor(property);
    }

    public final boolean isFor(Object propertyOwner, PropUtils.LayoutConstraint<?> property) {
        ModelProperty modelProp = getProperty();
        return modelProp != null && isFor(propertyOwner) && modelProp.isFor(property);
    }

    public final boolean isFor(Object propertyOwner, ModelProperty property) {
        ModelProperty modelProp = getProperty();
        return modelProp != null && isFor(propertyOwner) && modelProp.equals(property);
    }

    public final Object getBean() {
        return beanRef.get();
    }

    /**
     * Returns null by default, so an item that does not override this never matches a
     * property-specific isFor query.
     */
    ModelProperty getProperty() {
        return null;
    }

    public abstract TargetPropertyValue getTargetPropertyValue();

    public abstract SaveFxml.XmlPreservedElement getXmlPreservedElement();

    public boolean isUnknownTypeElement() {
        return false;
    }

    public boolean isUnknownStaticPropertyElement() {
        return false;
    }

    /**
     * Applies this value to the underlying bean instance.
     */
    abstract void apply();

    /**
     * Delegates to cloneFor with the current bean, which may be null once the bean has been
     * collected.
     */
    @Override
    public PersistenceItem clone() {
        return cloneFor(getBean());
    }

    abstract PersistenceItem cloneFor(Object bean);
}
