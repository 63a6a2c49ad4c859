/*
 * Turns each new input into an output. Every invalidation of the input property caches the current
 * input and runs the subclass's transformSource, storing the result as output. A null input is
 * skipped, so the previous output stays. Both properties are described as not persisted.
 */
package com.oracle.javafx.authoring.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;

public abstract class DataTransformer
        extends
          StreamBehavior {

    private Object lastInput;

    public DataTransformer() {
        inputProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // Reading the value here also revalidates the property, so the next change fires
                // this listener again.
                lastInput = getInput();
                fireTransformation();
            }
        });
    }

    protected abstract Object transformSource(final Object source);

    /**
     * Runs only when an input has arrived. Subclasses can call it to recompute from the cached
     * input.
     */
    protected void fireTransformation() {
        if (lastInput != null) {
            Object transformed = transformSource(lastInput);
            setOutput(transformed);
        }
    }

    public List<Map<String ,? extends Object>> getBehaviorMetadata() {
        List<Map<String ,? extends Object>> res = new ArrayList<Map<String ,? extends Object>>();
        Map<String, String> prop1 = new HashMap<String, String>();
        prop1.put("name", "output");
        prop1.put("description", "Data Transformation Output");
        prop1.put("persist", "false");
	
        Map<String, String> prop2 = new HashMap<String, String>();
        prop2.put("name", "input");
        prop2.put("description", "Data Transformation Input");
        prop2.put("persist", "false");
        res.add(prop1);
        res.add(prop2);
        return res;
    }

}
