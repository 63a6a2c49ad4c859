/*
 * Sets a named property on any object through the Prop found for its runtime class.
 */
package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.persist.Prop;

public class FxUtil {
    
    public static void set(Object component, String propertyName, Object value) {
        Prop.of(component.getClass(), propertyName).set(component, value);
    }
}
