package com.oracle.javafx.authoring;

import java.util.Iterator;
import java.util.Map;

/**
 * Tag-and-attribute view of one XML element, used for the settings tree. Attribute values are
 * strings only, so callers convert numbers and booleans themselves. It is Iterable, so for-each
 * works over it.
 */
public interface XmlElement extends Iterable<XmlElement> {

    /**
     * Returns the name of this tag
     * @return
     */
    public String getTagName();

    /**
     * Sets the value to the given attribute
     * @param name
     * @param value
     */
    public void setAttribute(String name, String value);

    /**
     * Returns the value for the given attribute
     * @param name
     * @return
     */
    public String getAttribute(String name);

    /**
     * Creates a child element and adds it to this element
     * @param tagName
     * @return
     */
    public XmlElement addChild(String tagName);

    /**
     * Implements Iterable<XmlElement>
     * @return
     */
    @Override
    public Iterator<XmlElement> iterator();

    /**
     * Finds a direct child of this element with the given tag name
     * @param tagName
     * @return
     */
    public XmlElement findChild(String tagName);

    /**
     * Returns a map of all of the attributes for this element
     * @return
     */
    public Map<String, String> getAttributes();

}
