/*
 * Abstract editor base whose edits apply immediately by default, with apply and cancel doing
 * nothing unless overridden.
 */
package com.oracle.javafx.authoring.metadata;

public abstract class Editor {

    public boolean immediate(){
        return true;
    }
    
    public void apply(){
    }
    
    public void cancel(){
    }
}
