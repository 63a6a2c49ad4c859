/*
 * Event that carries a Project as its source and one of two change kinds, an external edit or a
 * CSS change.
 */
package com.oracle.javafx.authoring;

import java.util.EventObject;

public class ProjectEvent extends EventObject {
    public static enum Type { 
        EXTERNAL_EDIT, CSS_CHANGED 
    };
    
    private static final long serialVersionUID = 0L;    
    
    public ProjectEvent(Project source, Type type) {
        super(source);
        this.type = type;
    }
    
    public Project getProject() {
        // Casts the source back; the constructor accepts only a Project.
        return (Project) getSource();
    }
    
    public Type getType() {
        return type;
    }
    
    private Type type;
}
