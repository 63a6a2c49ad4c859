/*
 * Bundles an element, a state name and that state's target property list in final fields; the list
 * object itself can still be changed.
 */
package com.oracle.javafx.authoring.runtime;

public class StateData {

    public final String stateName;
    public final Element element;
    public final TargetPropertyList properties; // TODO shouldn't be modifiable
                                                // as it comes from metadata

    public StateData(Element element, String stateName,
            TargetPropertyList properties) {
        this.element = element;
        this.stateName = stateName;
        this.properties = properties;
    }
}
