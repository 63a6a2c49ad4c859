package com.oracle.javafx.authoring.metadata;

import javafx.scene.Node;

/**
 * Abstract designed for editing property values
 */
public abstract class PropertyEditor extends Editor {

    /**
     * Retrieve the node that will be used as the property editor
     * control.
     *
     * Implementors can assume that get() will be called sometime
     * following the attach() method. and before the detach() method.
     *
     * @param height of the node, based on the items in the property inspector.
     */
    public abstract Node get(double height);

    /**
     * Attach an object to bind to the node that is returned by
     * get(). The implementor should create a binding between
     * the property param and the node that is returned from get()
     * @param prop Property to edit
     */
    public abstract Object attach(Property prop);
    
    /**
     * Detach an object from the node that is returned by get.
     * The implementor should remove any bindings that were established
     * in the attach function
     * @param prop Property to stop editing
     */
    public abstract Object detach(Property prop);
    
}
