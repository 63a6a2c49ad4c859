/*
 * Exposes a parsed XML document as a read-only tree of XmlElement objects backed by W3C DOM
 * elements. The public constructor parses a Reader with validation off and keeps the document
 * element; every child handed out wraps a DOM Element in a new instance through the private
 * constructor. Navigation sees only element nodes, skipping text and comments. Adding children and
 * removing through the iterator are unsupported, while setAttribute changes only the in-memory
 * DOM.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.XmlElement;
import com.oracle.javafx.authoring.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomLoadElement implements XmlElement {

    final private Element domElement;

    public DomLoadElement(Reader reader) throws IOException {
        //Parse
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setValidating(false);
            // Do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // A parser that lacks one of these features makes setFeature throw
            // ParserConfigurationException, which reaches callers as an IOException below.
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            InputSource is = new InputSource(reader);
            Document doc = docBuilder.parse(is);

            //The document is made
            domElement = doc.getDocumentElement();
        } catch (SAXException ex) {
            Utils.println("Cannot load", ex);
            // Callers see parse failures only as IOException, carrying the original message and
            // cause after it is logged.
            IOException ioe = new IOException(ex.getMessage(), ex);
            throw ioe;
        } catch (ParserConfigurationException ex) {
            Utils.println("Cannot load", ex);
            IOException ioe = new IOException(ex.getMessage(), ex);
            throw ioe;
        }
    }

    private DomLoadElement(Element domElement) {
        this.domElement = domElement;
    }

    @Override
    public String getTagName() {
        return domElement.getTagName();
    }

    @Override
    public void setAttribute(String name, String value) {
        domElement.setAttribute(name, value);
    }

    @Override
    public String getAttribute(String name) {
        return domElement.getAttribute(name);
    }

    @Override
    public XmlElement addChild(String tag) {
        throw new UnsupportedOperationException("The load document is read only!");
    }

    @Override
    public Iterator<XmlElement> iterator() {
        final NodeList nl = domElement.getChildNodes();

        // hasNext moves index past non-element nodes and stops on the next element without
        // consuming it; next takes that node and steps past it. So next expects a preceding
        // hasNext that returned true, or the cast can meet a text node.
        return new Iterator<XmlElement>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                while (index < nl.getLength()) {
                    final Node node = nl.item(index);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        return true;
                    }
                    index++;
                }
                return false;
            }

            @Override
            public XmlElement next() {
                assert index < nl.getLength();
                Element domElement = (Element) nl.item(index++);
                return new DomLoadElement(domElement);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet");
            }
        };
    }

    @Override
    public String toString() {
        return "DomLoadElement(<" + getTagName() + ">:" + domElement + ")";
    }

    @Override
    public XmlElement findChild(String tag) {
        // Returns the first direct child element whose tag name equals tag exactly, or null;
        // deeper descendants are not searched.
        final NodeList nl = domElement.getChildNodes();

        for (int index = 0; index < nl.getLength(); index++) {
            final Node node = nl.item(index);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                if (tag.equals(child.getTagName())) {
                    return new DomLoadElement(child);
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getAttributes() {
        // The factory is not namespace aware, so names keep their prefixes, such as fx:id, and
        // xmlns declarations appear as ordinary entries.
        Map<String, String> map = new HashMap<String, String>();

        NamedNodeMap attributes = domElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Node attr = attributes.item(i);
            map.put(attr.getNodeName(), attr.getNodeValue());
        }
        return map;
    }
}
