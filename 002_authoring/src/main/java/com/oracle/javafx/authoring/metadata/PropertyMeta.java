/*
 * Describes one editable property. Its name, type and optional constraint are fixed at
 * construction. Display text, ordering, editability and the model property used for reading and
 * writing are set afterwards. Reads and writes go through the model property, aimed at a fixed
 * instance when one is set and otherwise at the object passed in. Natural order is by name alone.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Type;

public class PropertyMeta implements Comparable<PropertyMeta> {

    private final String name;

    private String displayName;

    private String hint;

    /**
     * When non-null, getValue and setValue act on this object and ignore their object argument.
     */
    private Object instance;

    private ModelProperty ref;

    /**
     * May be null; only the exact Constraint.READ_ONLY instance makes the property read-only, and
     * only an EnumConstraint can allow null values.
     */
    private final com.sun.javafx.beans.metadata.ConstraintMetaData constraint;

    private final Type type;

    public PropertyMeta(String name, Type type) {
        this(name, type, null);
    }

    public PropertyMeta(String name, Type type, com.sun.javafx.beans.metadata.ConstraintMetaData constraint) {
        assert name != null;
        assert type != null;
        this.name = name;
        this.type = type;
        this.constraint = constraint;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isReadOnly() {
        return constraint == com.oracle.javafx.authoring.metadata.Constraint.READ_ONLY;
    }

    public Type getType() {
        return type;
    }

    public Object getInstance() {
        return instance;
    }

    public void setInstance(Object instance) {
        this.instance = instance;
    }

    public com.sun.javafx.beans.metadata.ConstraintMetaData getConstraint() {
        return constraint;
    }

    public boolean isEnum() {
        return getType() instanceof Class && ((Class) getType()).isEnum();
    }

    /**
     * Any exception, including the one for a missing model property, is logged and turned into
     * null, so a null result can also mean failure.
     */
    public Object getValue(Object object) {
        Object target = instance == null ? object : instance;
        try {
            if (ref == null) {
                throw new IllegalArgumentException("Property reference can't be null for " + getName());
            }
            return ref.get(target);
        } catch (Exception e) {
            Utils.println("Can't get value of " + this, e);
            return null;
        }
    }

    /**
     * Unlike getValue, failures surface here: a missing model property gives
     * UnsupportedOperationException, and any exception from the model property's set propagates.
     */
    public <T> void setValue(Object object, Object value) throws Exception {
        Object target = instance == null ? object : instance;
        if (getModelProperty() != null) {
            ModelProperty pr = getModelProperty();
            pr.set(target, value);
        } else {
            throw new UnsupportedOperationException("Can't set value for " + getName() + " no Property reference");
        }

    }

    public void setProp(Prop ref) {
        setModelProperty(ModelProperty.of(ref));
    }

    public void setModelProperty(ModelProperty ref) {
        this.ref = ref;
    }

    public ModelProperty getModelProperty() {
        return ref;
    }

    /**
     * EnumConstraint.CAN_BE_NULL gives true; a plain EnumConstraint, any other constraint or no
     * constraint gives false.
     */
    public boolean isNullValueAllowed() {
        if (getConstraint() instanceof EnumConstraint) {
            EnumConstraint constr = (EnumConstraint) getConstraint();
            return constr.canBeNull();
        }
        return false;
    }

    @Override
    public String toString() {
        // With a model property, the canonical class name and that property are shown; otherwise
        // the simple class name and the property name.
        if (ref != null) {
            return getClass().getCanonicalName() + "[" + ref.toString() + "]";
        }
        return getClass().getSimpleName() + "[" + getName() + "]";
    }

    /**
     * Compares names only, so two entries with the same name but different types order as equal;
     * PlatformMDFactory sorts by this before its index sort.
     */
    public int compareTo(PropertyMeta t) {
        return (getName().compareTo(t.getName()));
    }

    private int ordinal;

    private boolean editable = true;

    /**
     * The place of this property among the properties of its set, as given by whoever built it
     * (0 when none was given).
     */
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Whether the property is offered for editing; independent of isReadOnly, which says whether
     * its value can be written at all. True unless set otherwise.
     */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The Prop that reads and writes this property, or null when its model property is unset or
     * is no plain Prop (a static property or a layout constraint).
     */
    public Prop getProp() {
        return ref != null && ref.isProp() ? ref.getProp() : null;
    }
}
