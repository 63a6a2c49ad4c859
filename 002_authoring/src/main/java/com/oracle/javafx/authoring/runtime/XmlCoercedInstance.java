/*
 * Nested item whose superclass holds the coerced object weakly as the nested object, while the
 * original object is kept in a strong field and reported as the persisted object; cloneFor carries
 * both to a new owner.
 */
package com.oracle.javafx.authoring.runtime;

public final class XmlCoercedInstance extends XmlNestedInstance {

    private final Object original;

    public XmlCoercedInstance(Object ownerRef, Object original, Object coerced) {
        super(ownerRef, coerced);
        this.original = original;
    }

   /**
    * Get original instance
    */
    @Override
    public Object getPersistedObject() {
        return original;
    }

    @Override
    /*package*/ XmlCoercedInstance cloneFor(Object bean) {
        return new XmlCoercedInstance(bean, getPersistedObject(), getNestedObject());
    }
}
