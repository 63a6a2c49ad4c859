/*
 * Gives each project a lookup key, and lets any element find its owning project through the
 * properties map of its root element's node.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.script.AbstractScripts;

public abstract class AbstractProject {

    public static final String PROPERTY_KEY = AbstractProject.class.getName();

    public abstract AbstractScripts getScripts();

    public static AbstractProject forElement(Element element) {
        // lookup the root element
        Element root = element.getRootElement();
        // now lookup the property
        return (AbstractProject)(root.getNode().getProperties().get(PROPERTY_KEY));
    }
}
