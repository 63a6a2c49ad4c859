/*
 * Holds the inspector metadata for one property: fixed fields for the standard keys, a Prop used
 * to read and write the live value, and an extra key map for everything else. get routes each
 * standard key to its field and every other key to the map. That map starts as the shared empty
 * map and is replaced by a private HashMap on the first put. getValue and setValue act on the
 * map's "object" entry when present, else on the given object. Both prefer a getter or setter
 * callback stored in the map before falling back to the Prop.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.controls.InlineEditor;
import com.oracle.javafx.authoring.persist.Prop;
import com.sun.javafx.beans.metadata.ConstraintMetaData;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that represent metadata information for a property. It will
 * indicate its name, human redable name and its type.
 */
public class Property extends PropertyMeta {

    // Public Properties Constants
    public static final String INSTANCE_KEY = "object";
    public static final String NAME_KEY = "name";
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String HINT_KEY = "hint";
    public static final String IS_READONLY_KEY = "readOnly";
    public static final String ORDINAL_KEY = "ordinal";
    public static final String TYPE_KEY = "type";
    public static final String CONSTRAINT_KEY = "constraint";
    public static final String VISUALIZER_KEY = "visualizer";
    public static final String IS_INPUT = "isInput";
    public static final String IS_OUTPUT = "isOutput";
    public static final String HIDE_IN_INSPECTOR = "hidden";
    public static final String GETTER_KEY = "getter";
    public static final String SETTER_KEY = "setter";
    public static final String IS_STATE_NAME_KEY = "state";
    public static final String ELEMENT_TARGET_PROPERTY_KEY = "elementTargetProperty";
    public static final String EDITOR_KEY = "editor";
    /**
     * Shared immutable placeholder; put swaps it out before writing, so it must never be written
     * to directly.
     */
    public static final Map<String, Object> EMPTY_MAP = Collections.<String, Object>emptyMap();
    private String name;
    private String displayName;
    private boolean isTransient;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }
    private String hint;

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
    private boolean readOnly;

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    /**
     * Properties start editable; MetadataUtils and PlatformJSONInfoFactory may turn this off after
     * construction.
     */
    private boolean editable = true;

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    private int ordinal;

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
    private ConstraintMetaData constraint;

    public ConstraintMetaData getConstraint() {
        return constraint;
    }

    public void setConstraint(ConstraintMetaData constraint) {
        this.constraint = constraint;
    }
    /**
     * The default visualizer and editor callbacks return null, so the getters return a callable
     * rather than null unless a setter stores null.
     */
    private Callable<PropertyVisualizer> visualizer = new Callable<PropertyVisualizer>() {
        public PropertyVisualizer call() {
            return null;
        }
    };

    public Callable<PropertyVisualizer> getVisualizer() {
        return visualizer;
    }

    public void setVisualizer(Callable<PropertyVisualizer> visualizer) {
        this.visualizer = visualizer;
    }
    private Callable<PropertyEditor> editor = new Callable<PropertyEditor>() {
        public PropertyEditor call() {
            return null;
        }
    };
    private Prop ref;

    public Callable<PropertyEditor> getEditor() {
        return editor;
    }

    public void setEditor(Callable<PropertyEditor> editor) {
        this.editor = editor;
    }

    public Property() {
        // name, type and constraint live in this class's own settable fields (getters overridden)
        super("", Object.class);
    }

    /**
     * Reads from the map's "object" entry when that key exists, even if it maps to null; otherwise
     * it reads from object. A GETTER_KEY callback, a NodeSequence.Function2 given this Property
     * and the target, takes priority over the Prop. A missing Prop is reported like any other
     * failure.
     */
    public Object getValue(Object object) {
        Object target = getMap().containsKey(Property.INSTANCE_KEY) ? getMap().get(Property.INSTANCE_KEY) : object;

        if (get(Property.GETTER_KEY) != null) {
            Object ret = ((NodeSequence.Function2) get(Property.GETTER_KEY)).invoke(this, target);
            return ret;
        }
        try {
            if (ref == null) {
                throw new IllegalArgumentException("Property reference can't be null for " + getName());
            }
            return ref.get(target);
        } catch (Throwable e) {
            Logger.getLogger(Property.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * Uses the same target choice as getValue. A SETTER_KEY callback, an InlineEditor.Function3
     * given this Property, the target and the value, takes priority; otherwise the Prop writes the
     * value. Unlike getValue, exceptions from either path reach the caller.
     */
    public <T> void setValue(Object object, Object value) throws Exception {
        Object target = getMap().containsKey(Property.INSTANCE_KEY) ? getMap().get(Property.INSTANCE_KEY) : object;

        if (get(Property.SETTER_KEY) != null) {
            @SuppressWarnings("unchecked")
            InlineEditor.Function3<Void, Property, Object, Object> setter =
                    (InlineEditor.Function3<Void, Property, Object, Object>) get(Property.SETTER_KEY);
            setter.invoke(this, target, value);
        } else {
            // With neither a callback nor a Prop the write has nowhere to go, so it throws instead
            // of ignoring the value.
            if (getProp() == null) {
                throw new UnsupportedOperationException("Can't set value for " + getName()
                        + " no SETTER_KEY nor Property reference");
            }
            Prop pr = getProp();
            @SuppressWarnings("unchecked") // the purpose of this is not to have compiler checks
                    Prop p = pr;
            p.set(target, value);
        }
    }

    public void setProp(Prop ref) {
        this.ref = ref;
    }

    public Prop getProp() {
        return ref;
    }
    private Map<String, Object> map = Property.EMPTY_MAP;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        // A null map becomes EMPTY_MAP; any other map is kept as given, so later puts write into
        // the caller's map.
        if (map == null) {
            map = EMPTY_MAP;
        }
        this.map = map;
    }

    /**
     * Standard keys are answered from the fields, so map entries under those keys are never
     * returned. For example, get("readOnly") returns the boolean field, while get("readonly")
     * falls through to the map. A null key throws, since equals is called on it.
     */
    public Object get(String key) {
        if (key.equals(NAME_KEY)) {
            return getName();
        }
        if (key.equals(DISPLAY_NAME_KEY)) {
            return getDisplayName();
        }
        if (key.equals(HINT_KEY)) {
            return getHint();
        }
        if (key.equals(IS_READONLY_KEY)) {
            return isReadOnly();
        }
        if (key.equals(ORDINAL_KEY)) {
            return getOrdinal();
        }
        if (key.equals(TYPE_KEY)) {
            return getType();
        }
        if (key.equals(CONSTRAINT_KEY)) {
            return getConstraint();
        }
        if (key.equals(VISUALIZER_KEY)) {
            return getVisualizer();
        }
        if (key.equals(EDITOR_KEY)) {
            return getEditor();
        }
        return getMap().get(key);
    }

    /**
     * A key stored with a null value also yields defaultValue.
     */
    public Object get(String key, Object defaultValue) {
        Object got = get(key);
        return got == null ? defaultValue : got;
    }

    /**
     * The first call replaces EMPTY_MAP with a HashMap. Entries under standard key names are
     * stored but never read back by get.
     */
    void put(String key, Object value) {
        if (map == EMPTY_MAP) {
            map = new HashMap<String, Object>();
        }
        map.put(key, value);
    }

    @Override
    public String toString() {
        // With a Prop the label uses the canonical class name and the Prop's text; otherwise it
        // uses the simple class name and the property name.
        if (ref != null) {
            return getClass().getCanonicalName() + "[" + ref.toString() + "]";
        } else {
            return getClass().getSimpleName() + "[" + getName() + "]";
        }
    }
}
