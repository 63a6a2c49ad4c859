/*
 * Extends PropertySet with a reference to another PropertySet, passed in as master and returned by
 * getSource; the two-argument constructor leaves it null. The category and future properties go to
 * the superclass.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.metadata.Category;
import com.oracle.javafx.authoring.metadata.PropertySet;

public class SubSectionPropertySet extends PropertySet {
    
    private PropertySet source;
    
    public SubSectionPropertySet(Category category, PropertySet.FuturePropertySet properties, PropertySet master) {
        super(category, properties);
        this.source = master;
    }
    
    public SubSectionPropertySet(Category category, PropertySet.FuturePropertySet properties) {
        this(category, properties, null);
    }
    
    public PropertySet getSource(){
        return source;
    }
}
