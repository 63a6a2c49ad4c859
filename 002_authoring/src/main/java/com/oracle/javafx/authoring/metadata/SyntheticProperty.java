/*
 * SyntheticProperty is a PropertyMeta whose reads and writes can go through plug-in Getter and
 * Setter callbacks. When a callback is unset, the inherited access is used.
 */
package com.oracle.javafx.authoring.metadata;

import com.sun.javafx.beans.metadata.ConstraintMetaData;

import java.lang.reflect.Type;

public class SyntheticProperty extends PropertyMeta {
    public interface Getter {
        public Object invoke(PropertyMeta prop);
    }

    public interface Setter {
        public Object invoke(PropertyMeta prop, Object value);
    }

    private Getter getter;
    private Setter setter;

    public SyntheticProperty(String name, Type type) {
        super(name, type);
    }

    public SyntheticProperty(String name, Type type, ConstraintMetaData constraint) {
        super(name, type, constraint);
    }

    public Getter getGetter() {
        return getter;
    }

    public void setGetter(Getter getter) {
        this.getter = getter;
    }

    public Setter getSetter() {
        return setter;
    }

    public void setSetter(Setter setter) {
        this.setter = setter;
    }

    @Override
    public Object getValue(Object object) {
        // The getter receives only this metadata, never the target object, so its result cannot
        // depend on which object is asked.
        return getGetter() != null ? getter.invoke(this) : super.getValue(object);
    }

    @Override
    public void setValue(Object object, Object value) throws Exception {
        if (getSetter() != null) {
            // The target object is not passed and the setter's return value is dropped; only the
            // new value reaches the callback.
            setter.invoke(this, value);
        } else {
            super.setValue(object, value);
        }
    }
}
