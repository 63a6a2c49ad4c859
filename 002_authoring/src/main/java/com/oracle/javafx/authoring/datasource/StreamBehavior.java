/*
 * Holds the input and output object properties shared by stream behaviors, each with a getter, a
 * setter and an observable view. No logic links the two properties here. Subclasses such as
 * DataTransformer listen to input and set output.
 */
package com.oracle.javafx.authoring.datasource;

import com.oracle.javafx.authoring.runtime.JavaBehavior;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;

public abstract class StreamBehavior
        extends
          JavaBehavior {

    protected StreamBehavior() {}

    //
    // Data
    private ObjectProperty<Object> inputProperty = new SimpleObjectProperty<Object>();

    //
    // Data property accessors
    //
    public Object getInput() {
        return inputProperty.getValue();
    }

    public void setInput(final Object in) {
        inputProperty.setValue(in);
    }

    /**
     * The declared return type has no setter, so callers change the value through setInput.
     */
    public ObservableObjectValue<Object> inputProperty() {
        return inputProperty;
    }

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

}
