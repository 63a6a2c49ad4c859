/*
 * Base class for state handlers that read and write through one XmlElement at a time.
 * load(XmlElement) and save(XmlElement) set the element, call the subclass's no-argument hook and
 * then clear it. As a result the tag-based helpers below see an element only while a hook runs. A
 * null element makes either call do nothing.
 */
package com.oracle.javafx.authoring;

public abstract class StateHolder extends StateHandler {
    private XmlElement element;
    
    public StateHolder() {
        // With the base getElement() the field is still null during construction, so this load
        // runs only if a subclass overrides getElement().
        if (getElement() != null) {
            load(getElement());
        }
    }
    
    public XmlElement getElement() { return element; }
    public void setElement(XmlElement element) { this.element = element; }
    
    protected abstract void save();
    protected void load() {
    }
    
    @Override public void load(XmlElement element) {
        if (element != null) {
            setElement(element);
            load();
            // Cleared after the hook returns; if the hook throws, the element stays set.
            setElement(null);
        }
    }

    @Override public void save(XmlElement element) {
        if (element != null) {
            setElement(element);
            save();
            setElement(null);
        }
    }
    
    // xml-friendly accessors
    protected XmlElement findChild(String tag) { 
        // Each helper forwards to StateHandler's element-taking variant with the current element,
        // so they are meant for use inside load() or save().
        return findChild(getElement(), tag);
     }
    protected double getDouble(String tag, double defaultValue) { 
        return getDouble(getElement(), tag, defaultValue);
    }
    protected boolean getBoolean(String tag, boolean defaultValue) { 
        return getBoolean(getElement(), tag, defaultValue);
     }
    protected int getInteger(String tag, int defaultValue) { 
        return getInteger(getElement(), tag, defaultValue); 
    }
    protected String getString(String tag, String defaultValue) { 
        return getString(getElement(), tag, defaultValue);
    }
    protected void setDouble(String tag, double number) { 
        setDouble(getElement(), tag, number); 
    }
    protected void setBoolean(String tag, boolean value) { 
        setBoolean(getElement(), tag, value); 
    }
    protected void setInteger(String tag, int number) { 
        setInteger(getElement(), tag, number); 
    }
}
