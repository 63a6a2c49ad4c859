package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Deque;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * XmlIncludes knows about xml files referenced by an xml. It does not deal with
 * writing, but reading only, and provides support for finding all the files
 * needed to open up a bundle of files linking to each other.
 */
public class XmlIncludes {

    private static final QName FX_INCLUDE
            = new QName("http://javafx.com/fxml", "include");
    private static final QName FX_SOURCE
            = new QName("http://javafx.com/fxml", "source");
    /**
     * The unqualified attribute is accepted as a fallback when fx:source is absent.
     */
    private static final QName SOURCE = new QName("source");
    /**
     * Only direct includes; deeper ones hang off each nested entry.
     */
    final List<XmlIncludes> nested = Utils.newList();
    private final File location;
    private final String source;
    private final XmlIncludes parent;
    /**
     * The absolute path when the file is known, otherwise the raw source. hashCode uses it, which
     * agrees with pointsTo in both matching cases.
     */
    private final String absolute;

    /**
     * Constructor of XmlIncludes.
     *
     * @param parent
     * @param source
     * @param location
     */
    XmlIncludes(XmlIncludes parent, String source, File location) {
        assert source != null;
        this.location = location;
        this.source = source;
        this.parent = parent;
        if (this.location != null) {
            absolute = this.location.getAbsolutePath();
        } else {
            absolute = source;
        }
    }

    /**
     * Adds another source for inclusion to this. The input source is a
     * string that usually would be denoting a file: it may be either an
     * absolute URI, or a path relative to the location of this. An absolute
     * URI that does not point to a readable file is entered without a
     * location.
     *
     * @param source
     */
    public void addSource(String source) {
        XmlIncludes toAdd = null;
        // try as absolute URI to new XmlIncludes
        try {
            // A relative path fails here, since URI.create or toURL throws, and is retried below
            // against this file's directory.
            URL url = URI.create(source).toURL();
            // Created first without a location, so an absolute URI is still recorded when it is
            // not a readable file.
            toAdd = new XmlIncludes(this, source, null);
            File file = new File(url.getPath());
            if (file.canRead()) {
                toAdd = new XmlIncludes(this, source, file);
            }
        } catch (Exception x) {
            // try source relative to this
            if (location != null) {
                try {
                    // The relative path is resolved against the directory holding this file. If
                    // that file does not exist, the source is dropped without notice.
                    File file = new File(location.getParentFile(), source);
                    if (file.exists()) {
                        toAdd = new XmlIncludes(this, source, file);
                    }
                } catch (Exception xx) {
                }
            }
        }

        // cycles?
        if (toAdd != null) {
            // Can throw a RuntimeException if the source closes a cycle.
            add(toAdd);
        }
    }

    /**
     * An XmlIncludes points to a specific source only if one of the following
     * holds:
     * <ol>
     * <li>Both are localizable and their absolute names match.
     * <li>Neither location is a file but their sources match (uris, so they
     * may point to resources that are not files).
     * </ol>
     *
     * @param other
     * @return boolean result of comparison.
     */
    private boolean pointsTo(XmlIncludes other) {
        if (location != null && other.location != null) {
            return absolute.equals(other.absolute);
        } else if (location == null && other.location == null) {
            assert URI.create(source) != null;
            assert URI.create(other.source) != null;
            return source.equals(other.source);
        }
        // A located entry never matches an unlocated one.
        return false;
    }

    @Override
    public String toString() {
        return source;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && pointsTo((XmlIncludes) other);
    }

    @Override
    public int hashCode() {
        return absolute.hashCode();
    }

    /**
     * Add operation: ensure addition does not cause cycle.
     *
     * @param toAdd
     * @throws RuntimeException if toAdd would cause a cycle.
     */
    private void add(XmlIncludes toAdd) {
        // The check covers this entry and all its ancestors. Two siblings including the same file
        // are not treated as a cycle.
        for (XmlIncludes p = this; p != null; p = p.parent) {
            if (p.pointsTo(toAdd)) {
                throw new RuntimeException("cycle detected: " + p + " includes " + toAdd + " through " + this);
            }
        }
        nested.add(toAdd);
    }

    /**
     * Read method: Read all includes from the given xml input stream. Assign
     * all includes to the given parent. Will throw a RuntimeException if any
     * include causes a cycle.
     *
     * @param parent
     * @param in
     * @return the parent, now enriched with the fxincludes detected in the xml.
     * @throws IOException
     */
    public static XmlIncludes readIncludes(XmlIncludes parent, InputStream in)
            throws IOException {
        try {
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader xer = xif.createXMLEventReader(in);
            StartDocument start = (StartDocument) xer.nextEvent();
            // Unlike the header reader, this scans the whole document, because includes can appear
            // at any depth.
            while (xer.hasNext()) {
                XMLEvent event = xer.nextEvent();
                if (event instanceof StartElement) {
                    StartElement open = (StartElement) event;
                    if (!FX_INCLUDE.equals(open.getName())) {
                        continue;
                    }
                    // The fx-namespaced attribute takes precedence over the plain one.
                    Attribute attr = open.getAttributeByName(FX_SOURCE);
                    if (attr == null) {
                        attr = open.getAttributeByName(SOURCE);
                    }
                    if (attr != null) {
                        parent.addSource(attr.getValue());
                    }
                }
            }
            return parent;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Get all includes from the input stream given as second argument, which
     * holds the contents of the file given as first argument. So it creates a
     * list of the files that are included, directly or indirectly, from the
     * given xml file.
     *
     * @param location of xml to analyze
     * @param in contents of the xml to analyze
     * @return List<File> containing the files included from there
     * @throws IOException
     */
    public static List<File> findAllIncludes(File location, InputStream in)
            throws IOException {
        // The root is never added to processed, so the result holds only included files. An
        // include that points back to it throws as a cycle.
        XmlIncludes parent = new XmlIncludes(null, location.getName(), location);
        List<File> list = Utils.newList();
        // a BFS of all includes.
        // at each step there is a current includes with a given in stream,
        // a list of those still to process
        // and a list of those that were already processed.
        // At the end, all the files from those that were explored are added
        // to a list of File, but not using the ones already added.
        XmlIncludes current = parent;
        InputStream stream = in;
        Deque<XmlIncludes> toProcess = Utils.newDeque();
        List<XmlIncludes> processed = Utils.newList();
        while (true) {
            // readIncludes closes each stream, including the caller's in.
            current = readIncludes(current, stream);
            for (XmlIncludes nested : current.nested) {
                // Includes without a file cannot be opened, so they are not followed.
                if (nested.location == null) {
                    continue;
                }
                // contains uses equals, so the same file reached by two paths is read once.
                if (processed.contains(nested)) {
                    continue;
                }
                if (toProcess.contains(nested)) {
                    continue;
                }
                toProcess.add(nested);
            }
            if (toProcess.isEmpty()) {
                break;
            }
            // we got a new item
            current = toProcess.pop();
            // This stream is closed by the next readIncludes call.
            stream = new BufferedInputStream(new FileInputStream(current.location));
            processed.add(current);
        }
        // breadth first search end: now build the list
        for (XmlIncludes xi : processed) {
            File toAdd = xi.location;
            // Keeps breadth-first order and drops duplicate File values.
            if (!list.contains(toAdd)) {
                list.add(toAdd);
            }
        }
        return list;
    }
}
