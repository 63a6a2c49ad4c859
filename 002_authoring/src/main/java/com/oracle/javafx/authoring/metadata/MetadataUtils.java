/*
 * Builds Property metadata from a string-keyed metadata map and resolves its optional constraint.
 * propertyFromMetadata reads the flags, asks the caller's PropFactory for the reflective Prop,
 * picks the value type and fills a new Property, calling getConstraint along the way.
 * getConstraint turns the "constraint" entry into a Constraint instance and attaches any
 * enumeration options. Both methods keep their state in local variables. They log lookup failures
 * instead of throwing, except for a missing property name.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.Prop;
import com.sun.javafx.beans.metadata.MetaData;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.mozilla.javascript.NativeArray;

public final class MetadataUtils {

    private MetadataUtils() {
 
    }

    /**
     * Supplies the Prop for a property name; propertyFromMetadata treats a null result as an
     * unknown property, logs it using the factory's toString and returns null.
     */
    static public interface PropFactory {

        public Prop newProp(String propName);
    }

    /**
     * Builds a Property from one metadata map, or returns null when the factory has no Prop for
     * the name. String flags are parsed with Boolean.valueOf, so only "true" in any letter case
     * counts as true. "readonly" defaults to false, "persist" and "editable" default to true, and
     * "persist" set to "false" marks the property transient.
     */
    public static Property propertyFromMetadata(Map<String, Object> o, PropFactory ref_factory) {
        String name = (String) o.get(Property.NAME_KEY);
        // The name is the lookup key for the Prop, so nothing can be built without it; this is the
        // one case that throws instead of logging.
        if (name == null) {
            throw new RuntimeException("Invalid metadata, no property name");
        }
        //get the display name
        String displayName = (String) o.get(Property.DISPLAY_NAME_KEY);
        if (displayName == null) {
            // if no display name, automatic transformation of camelCase to human readable string
            displayName = MetaData.toDisplayName(name);
        }

        //get the description
        String description = (String) o.get("description");
        // Falls back to the display name so the hint is never null when no description is given.
        if (description == null) {
            description = displayName;
        }
        //get the readOnly
        String isReadOnly = (String) o.get("readonly");
        String persist = (String) o.get("persist");
        String isStateName = (String) o.get(Property.IS_STATE_NAME_KEY);
        boolean doPersist = persist == null ? true : Boolean.valueOf(persist);

        // get the constraint
        Constraint constraint = getConstraint(o);

        boolean readOnly = isReadOnly == null ? false : Boolean.valueOf(isReadOnly);
        boolean stateName = isStateName == null ? false : Boolean.valueOf(isStateName);
        String isEditable = (String) o.get("editable");
        boolean editable = isEditable == null ? true : Boolean.valueOf(isEditable);
        Property property = new Property();
        Prop ref = ref_factory.newProp(name);
        // The constraint has already been resolved, and may already have logged, before this early
        // return.
        if (ref == null) {
            Logger.getLogger(MetadataUtils.class.getName()).log(Level.SEVERE, "Unknown property {0} in {1}", new Object[]{name, ref_factory});
            return null;
        }
        String type = (String) o.get(Property.TYPE_KEY);

        // Starts from the Prop's own type; an explicit "type" entry naming a loadable class
        // overrides it, and a name that fails to load is logged while the Prop's type is kept.
        Type propertyType = ref.getType();
        if (type != null) {
            try {
                propertyType = Class.forName(type);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(MetadataUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // With no known type the value is shown as a read-only String, whatever "readonly" said.
        if (propertyType == null) {
            readOnly = true;
            propertyType = String.class;
        }

        property.setProp(ref);
        property.setName(name);
        property.setDisplayName(displayName);
        property.setReadOnly(readOnly);
        property.setEditable(editable);
        property.setType(propertyType);
        property.setHint(description);
        property.setConstraint(constraint);
        property.setTransient(!doPersist);
        // Only a true state flag is stored, so the extra map stays unallocated for ordinary
        // properties.
        if (stateName) {
            property.put(Property.IS_STATE_NAME_KEY, stateName);
        }
        return property;
    }

    /**
     * Resolves the "constraint" entry in two forms. "Name" instantiates the class Name of this
     * package through its no-argument constructor. "Name.FIELD" reads the public static field
     * FIELD of that class, and parts after the second are ignored. Returns null when there is no
     * entry. On any exception it logs and returns whatever was assigned so far, which may be a
     * constraint without its options.
     */
    private static Constraint getConstraint(Map<String, Object> o) {
        String constraintName = (String) o.get(Property.CONSTRAINT_KEY);
        Constraint ret = null;
        if (constraintName == null) {
            return ret;
        }
        Object enumeration = o.get("enumeration");
        String[] arr = constraintName.split("\\.");
        try {
            Class<Constraint> clazz = (Class<Constraint>) Class.forName("com.oracle.javafx.authoring.metadata." + arr[0]);
            if (arr.length >= 2) {
                Field constraint = clazz.getField(arr[1]);
                ret = (Constraint) constraint.get(null);
            } else {
                ret = clazz.newInstance();
            }
            // Options may arrive as a java.util.List, a Java array (read through reflection, so
            // primitive arrays work too) or a Rhino NativeArray read element by element; any other
            // form leaves seq null.
            if (enumeration != null) {
                ObservableList<Object> seq = null;
                if (enumeration instanceof List) {
                    List<Object> th = (List<Object>) enumeration;
                    seq = FXCollections.observableArrayList(th);
                } else if (enumeration.getClass().isArray()) {
                    seq = FXCollections.observableArrayList();
                    for (int i = 0; i < Array.getLength(enumeration); i++) {
                        seq.add(Array.get(enumeration, i));
                    }
                } else if (enumeration instanceof NativeArray) {
                    seq = FXCollections.observableArrayList();
                    NativeArray na = (NativeArray) enumeration;
                    for (int i = 0; i < na.getLength(); i++) {
                        seq.add(na.get(i, na));
                    }
                }
                // Options are applied only to an EnumConstraint. Any other constraint, or an
                // enumeration of an unsupported form, is logged and returned without options.
                if (seq != null && ret instanceof EnumConstraint) {
                    if (arr.length >= 2) {
                        // A static field is a shared constant: the options go on a fresh
                        // constraint that keeps its null flag.
                        final boolean canBeNull = ((EnumConstraint) ret).canBeNull();
                        ret = new EnumConstraint() {
                            @Override
                            public boolean canBeNull() {
                                return canBeNull;
                            }
                        };
                    }
                    ((EnumConstraint) ret).setOptions(seq);
                } else {
                    Logger.getLogger(MetadataUtils.class.getName()).log(Level.SEVERE, "enumeration not supported for constraint {0}", new Object[]{constraintName});
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(MetadataUtils.class.getName()).log(Level.SEVERE, "{0} Unknown constraint {1}", new Object[]{ex, constraintName});
        }
        return ret;
    }
}
