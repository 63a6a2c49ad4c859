/*
 * Holds a tag name, ordered attributes and child elements in memory, and writeXml prints them as
 * indented XML, recursing into the children one indent deeper. The attribute map and child list
 * start as shared empty collections and are replaced by real ones on the first setAttribute or
 * addChild. addChild creates the child with its tag and returns it so the caller can fill it.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.XmlElement;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory XML element that can be written out as XML text.
 */
public class SaveElement
implements XmlElement
{
    public SaveElement()
    {
    }

    private String tagName;
    /**
     * Empty immutable map until the first setAttribute; the LinkedHashMap that replaces it keeps
     * attributes in insertion order for output.
     */
    private Map<String,String> attributes = Collections.<String,String>emptyMap();
    private List<SaveElement> children = Collections.<SaveElement>emptyList();

    @Override
    public Map<String, String> getAttributes(){
        return attributes;
    }

	public String getTagName(){
		return tagName;
	}
	
	public void setAttribute(String name, String value){
		if (attributes.isEmpty()){
			attributes = new LinkedHashMap<String,String>();
		}
		attributes.put(name, value);
	}
	@Override
	public String getAttribute(String name){
		String value = attributes.get(name);
		// A missing attribute, or one stored as null, reads as an empty string.
		return value == null ? "" : value;
	}

	public SaveElement addChild(String tag){
		SaveElement child = new SaveElement();
		child.tagName = tag;
		if (children.isEmpty()){
			children = new ArrayList<SaveElement>();
		}
		children.add( child);
		return child;
	}

	public Iterator<XmlElement> iterator()
	{
		// The raw cast lets the child list serve as an XmlElement iterator, yielding children in
		// insertion order.
		return (Iterator) children.iterator();
	}
	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}
	public void writeXml(Writer writer, int indent)
            throws IOException
    {
    	// An element whose type attribute is "element" is left out of the output, children
    	// included.
    	if ("element".equals( attributes.get( "type")))
    	{
    		return;
    	}
        PersistenceUtilities.indent( writer, indent);
        writer.write( '<');
        writer.write( tagName);
        Iterator<String> propNames = attributes.keySet().iterator();
        while (propNames.hasNext())
        {
            writer.write( ' ');
            String name = propNames.next();
            writer.write( name);
            writer.write( "=\"");
            String value = attributes.get( name);
            // Values are escaped by writeXmlAttributeText; names are written as they are.
            PersistenceUtilities.writeXmlAttributeText( writer, value);
            writer.write( '\"');
        }
        // With no children the tag self-closes, for example <Button text="OK"/>; otherwise
        // children are written at indent + 1 and the closing tag at this element's indent.
        if (children.isEmpty())
        {
            writer.write( "/>\n");
        }
        else
        {
            writer.write( ">\n");
            Iterator<SaveElement> childIter = children.iterator();
            while (childIter.hasNext())
            {
                childIter.next().writeXml( writer, indent + 1);
            }
            PersistenceUtilities.indent( writer, indent);
            writer.write( "</");
            writer.write( tagName);
            writer.write( ">\n");
        }
    }
    public String toString()
    {
        return "SaveElement(<" + getTagName() + ">("
            + attributes + ", childcount=" + (children == null ? "0" : children.size());
    }
	@Override
	public XmlElement findChild(String tag)
	{
		// Only direct children are searched, and the first match in insertion order is returned.
		for (SaveElement element: children){
			if (element.getTagName().equals( tag)){
				return element;
			}
		}
		return null;
		
	}

}
