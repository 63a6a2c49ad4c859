package com.oracle.javafx.authoring.datasource;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.JavaBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;

import org.mozilla.javascript.NativeObject;

/**
 * Base behavior that publishes data from getData on its output property.
 */
public abstract class DataSource
        extends
          JavaBehavior {

    /*
     * Provides the extension point for subclasses
     * to supply data content.
     *
     * This method is called from init() to obtain
     * the initial set of data.
     */
    abstract protected Object getData();

    //
    // Data
    private ObjectProperty<Object> outputProperty = new SimpleObjectProperty<Object>();

    //
    // Data property accessors
    //
    public Object getOutput() {
        return outputProperty.getValue();
    }

    public void setOutput(final Object out) {
        outputProperty.setValue(out);
    }

    public ObservableObjectValue<Object> outputProperty() {
        return outputProperty;
    }

    /**
     * Every non-null property value becomes its toString form, so nested objects flatten into
     * strings. A null obj gives an empty map.
     */
    public static Map<String, Object> toMap(final NativeObject obj) {
        Map<String, Object> mapParams = new HashMap<String, Object>();
        if (obj != null) {
            Object[] propIds = NativeObject.getPropertyIds(obj);
            for (Object propId : propIds) {
                String key = propId.toString();
                // A property whose value is null maps to null.
                Object raw = NativeObject.getProperty(obj, key);
                String value = raw == null ? null : raw.toString();
                mapParams.put(key, value);
            }
        }
        return mapParams;
    }

    /**
     * Unlike toMap, values stay as they are, each wrapped in a constant Prop keyed by the object's
     * class.
     */
    public static List<Prop> toList(final NativeObject obj) {
        List<Prop> lst = new ArrayList<Prop>();
        if (obj != null) {
            Object[] propIds = NativeObject.getPropertyIds(obj);
            for (Object propId : propIds) {
                String key = propId.toString();
                Object value =
                        NativeObject.getProperty(obj, key);
                Prop ref = Prop.constant(obj.getClass(), key, value);
                lst.add(ref);
            }
        }
        return lst;
    }

    public void init() {
        // Output is set once; later changes in the source are not picked up unless init is run
        // again.
        setOutput(getData());
    }

    /**
     * Describes the single output property to the authoring tool; it is marked as not persisted.
     */
    public List<Map<String ,? extends Object>> getBehaviorMetadata() {
        List<Map<String ,? extends Object>> res = new ArrayList<Map<String ,? extends Object>>();
        Map<String, String> prop1 = new HashMap<String, String>();
        prop1.put("name", "output");
        prop1.put("description", "Data Source content.");
        prop1.put("persist", "false");
        res.add(prop1);
        return res;
    }
}
