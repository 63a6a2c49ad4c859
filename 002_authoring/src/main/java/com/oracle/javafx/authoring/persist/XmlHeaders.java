package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

/**
 * Xml headers of an xml file: the processing instructions and comments found
 * before the first other event. Also there is a low level version of the
 * format of the xml headers by exposing lists of XmlHeaderItem of two subtypes
 * XmlHeaderPI and XmlHeaderComment.
 *
 * @see XmlHeaderPI
 * @see XmlHeaderComment
 */
public class XmlHeaders implements Cloneable {

    /**
     * Superclass for the two types of xml headers.
     *
     * @see XmlHeaderPI
     * @see XmlHeaderComment
     */
    public static abstract class XmlHeaderItem {

        /**
         * The private constructor means only the two nested subclasses can exist, so every item is
         * either a PI or a comment.
         */
        private XmlHeaderItem() {
        }

        public boolean isPi() {
            return this instanceof XmlHeaderPI;
        }

        public boolean isComment() {
            return this instanceof XmlHeaderComment;
        }
    }

    /**
     * Processing instruction.
     */
    public static final class XmlHeaderPI extends XmlHeaderItem {

        public final String target;
        public final String data;

        public XmlHeaderPI(String t, String d) {
            assert t != null;
            assert d != null;
            target = t;
            data = d;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (o.getClass() != getClass()) {
                return false;
            }
            XmlHeaderPI opi = (XmlHeaderPI) o;
            return Utils.equal(target, opi.target) && Utils.equal(data, opi.data);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 89 * hash + (this.target != null ? this.target.hashCode() : 0);
            hash = 89 * hash + (this.data != null ? this.data.hashCode() : 0);
            return hash;
        }
    }

    /**
     * Comment.
     */
    public static final class XmlHeaderComment extends XmlHeaderItem {

        public final String comment;

        public XmlHeaderComment(String c) {
            assert c != null;
            comment = c;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (o.getClass() != getClass()) {
                return false;
            }
            XmlHeaderComment oc = (XmlHeaderComment) o;
            return Utils.equal(comment, oc.comment);
        }

        @Override
        public int hashCode() {
            return comment.hashCode();
        }
    }
    /**
     * The immediate headers of this xml.
     */
    final List<XmlHeaderItem> headers;
    /**
     * Map of target to all data values for all PIs for the target.
     */
    private Map<String, List<String>> cache;
    /**
     * Every change to headers that can touch a PI must reset this, or getPiData and getPiMap
     * return stale data.
     */
    boolean cacheIsValid = false;

    /**
     * Creates an empty XMLHeaders.
     *
     * @return XmlHeaders
     */
    public static XmlHeaders newXmlHeaders() {
        return new XmlHeaders();
    }

    private XmlHeaders() {
        this(Utils.<XmlHeaderItem>newList());
    }

    private XmlHeaders(List<XmlHeaderItem> list) {
        headers = list;
    }

    @Override
    public XmlHeaders clone() {
        // The copy gets its own list, so changes to either object's list do not affect the other.
        // The items are shared, but their fields are final. The copy builds its own PI map on
        // first use.
        return new XmlHeaders(Utils.newList(headers));
    }

    /**
     * Get the data values for all PIs with the given target.
     */
    public List<String> getPiData(String target) {
        Map<String, List<String>> piMap = getCachedMap();
        // The map is rebuilt with new lists after each change, so a list returned here keeps the
        // values it had when it was returned.
        List<String> list = piMap.get(target);
        if (list == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Gets a reference to the internal structure of the PIs. The map should not
     * be modified.
     *
     * @see #getCachedMap()
     */
    Map<String, List<String>> getPiMap() {
        // This is the live cached map. Changes made to it would show through until the next
        // rebuild.
        return getCachedMap();
    }

    /**
     * Helper method to encapsulate the lazy evaluation of the cache.
     */
    private Map<String, List<String>> getCachedMap() {
        if (!cacheIsValid) {
            cache = makePIMap();
            cacheIsValid = true;
        }
        return cache;
    }

    /**
     * Creates and returns a new map of target->list of data values for all PIs
     * of this.
     */
    private Map<String, List<String>> makePIMap() {
        // Data values for one target stay in header order; repeated targets add to the same list.
        Map<String, List<String>> piMap = Utils.newSortedMap();
        for (XmlHeaderPI item : Utils.filter(headers, XmlHeaderPI.class)) {
            List<String> list = piMap.get(item.target);
            if (list == null) {
                list = Utils.newList();
                piMap.put(item.target, list);
            }
            list.add(item.data);
        }
        return piMap;
    }

    /**
     * Adds a PI for target, data.
     *
     * @param target
     * @param data
     */
    public void addPI(String target, String data) {
        headers.add(new XmlHeaderPI(target, data));
        cacheIsValid = false;
    }

    /**
     * Remove all PIs from this for the given target. Returns a list of the data
     * values removed.
     *
     * @param target
     * @return List<String>, possibly empty, as docs indicate
     */
    public List<String> removePIsFor(String target) {
        //must not be null according to doc
        List<String> removed = Collections.emptyList();
        for (Iterator iterator = Utils.filter(headers, XmlHeaderPI.class).iterator(); iterator.hasNext();) {
            XmlHeaderPI pi = (XmlHeaderPI) iterator.next();
            if (!pi.target.equals(target)) {
                continue;
            }
            // Collections.emptyList is immutable, so a mutable list must replace it before the
            // first add.
            if (removed.isEmpty()) {
                removed = Utils.newList();
            }
            removed.add(pi.data);
            iterator.remove();
        }
        // The cache is reset even when nothing matched.
        cacheIsValid = false;
        return removed;
    }

    /**
     * Adds a PI read from the xml headers of an xml file.
     *
     * @param pi
     * @see #addPI(java.lang.String, java.lang.String)
     */
    private void addPI(ProcessingInstruction pi) {
        // This reverses encodePIData, so data written by write() reads back unchanged.
        String data = decodePIData(pi.getData());
        String target = pi.getTarget();
        addPI(target, data);
    }

    /**
     * Adds a comment read from an existing xml file.
     */
    private void addComment(Comment comment) {
        // Comments are not part of the PI map, so the cache stays valid.
        headers.add(new XmlHeaderComment(comment.getText()));
    }

    /**
     * Replaces all PIs assigned to target with the data items in datas. Returns
     * the new headers, with a new list of XmlHeaderItem.
     *
     * @param target
     * @param datas new datas
     * @return XmlHeaders this with replaced PIs
     * @see #setAllPIsFor(java.lang.String, java.util.List)
     */
    public XmlHeaders replace(String target, List<String> datas) {
        // Works on a clone; this object is left unchanged.
        XmlHeaders res = clone();
        res.setAllPIsFor(target, datas);
        return res;
    }

    /**
     * Replaces ALL PIs present having target with the PIs given by datas.
     * ALWAYS removes existing PIs: if datas is empty, the PIs will be
     * removed without replacement.
     *
     * @param target
     * @param datas new datas
     */
    public void setAllPIsFor(String target, List<String> datas) {
        // If there is nothing to remove and nothing to add, return without touching headers or the
        // cache.
        if (datas.isEmpty()) { // check if we're instructed to delete nothing
            List<String> lst = getCachedMap().get(target);
            if (lst == null || lst.isEmpty()) {
                return;
            }
        }

        // where to add the new entries
        int firstPi = -1; // first PI found for any target
        int biggerPi = -1; // first PI for a target > than target
        int samePi = -1; // the first occurrence of target
        // find where to enter what we have to enter
        for (int i = 0; i < headers.size(); ++i) {
            XmlHeaderItem item = headers.get(i);
            if (!(item instanceof XmlHeaderPI)) {
                continue;
            }
            if (firstPi < 0) {
                firstPi = i;
            }
            XmlHeaderPI pi = (XmlHeaderPI) item;
            // A null target throws NullPointerException here.
            int cmp = target.compareTo(pi.target);
            if (cmp == 0 && samePi < 0) {
                samePi = i;
            }
            if (cmp == 0) {
                // Step back so that the element shifted into index i is not skipped.
                headers.remove(i--);
            }
            // Once a match or a bigger target is seen, the insertion point is fixed and later PIs
            // no longer move it.
            if (cmp < 0 && biggerPi < 0 && samePi < 0) {
                biggerPi = i;
            }
            if (cmp > 0 && biggerPi < 0 && samePi < 0) {
                // firstPi ends at the last smaller-target PI seen before any bigger or equal one.
                // For example, with headers [comment, PI a, PI c] and target b, firstPi=1 and
                // biggerPi=2, so b is inserted at 2, between a and c.
                firstPi = i;
            }
        }
        // Priority for the insertion point: where the old entries were, then before the first
        // bigger target, then after the last smaller one, and finally the end of the list when
        // there are no PIs.
        int at = samePi >= 0 ? samePi : biggerPi >= 0 ? biggerPi : firstPi >= 0 ? firstPi + 1 : headers.size();
        for (String data : datas) {
            headers.add(at++, new XmlHeaderPI(target, data));
        }
        cacheIsValid = false;
        // The cached list for target must equal datas, in the same order.
        assert same(datas, getCachedMap().get(target));
    }

    /**
     * Test method.
     */
    private static boolean same(List<String> first, List<String> second) {
        // A null list and an empty list count as equal.
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty();
        }
        if (second == null || second.isEmpty()) {
            return false;
        }
        return Utils.newList(first).equals(Utils.newList(second));
    }

    /**
     * Writes headers to an xml file (a string).
     *
     * @return String
     */
    String write() {
        StringBuilder sb = new StringBuilder();
        for (XmlHeaderItem item : headers) {
            if (item instanceof XmlHeaderComment) {
                sb.append("<!--").append(((XmlHeaderComment) item).comment).append("-->\n");
            } else if (item instanceof XmlHeaderPI) {
                XmlHeaderPI pi = (XmlHeaderPI) item;
                // Target and data are separated by one space; the data is encoded so it cannot
                // close the PI early.
                sb.append("<?").append(pi.target).append(" ").append(encodePIData(pi.data)).append("?>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Read the xml headers of an xml file and returns the XmlHeaders from it.
     *
     * @param in
     * @return XmlHeaders read
     * @throws IOException
     */
    public static XmlHeaders readHeaders(InputStream in) throws IOException {
        try {
            XmlHeaders headers = new XmlHeaders();
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // External entities are not resolved while reading.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader xer = xif.createXMLEventReader(in);
            // An event reader reports StartDocument first, and it carries no header content.
            StartDocument start = (StartDocument) xer.nextEvent();
            while (true) {
                XMLEvent event = xer.nextEvent();
                if (event instanceof ProcessingInstruction) {
                    ProcessingInstruction pi = (ProcessingInstruction) event;
                    headers.addPI(pi);
                } else if (event instanceof Comment) {
                    headers.addComment((Comment) event);
                } else {
                    // The first event that is neither a PI nor a comment (normally the root
                    // element) ends the headers; the rest of the stream is not read.
                    break;
                }
            }
            return headers;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            // The stream is closed on every path, so the caller must not reuse it.
            in.close();
        }
    }

    /**
     * Decode PI data which has been encoded here.
     *
     * @param encoded
     * @return String decoded data
     * @see #encodePIData(java.lang.String)
     */
    private static String decodePIData(String encoded) {
        // Every '#' was encoded on write, so each '#' here starts a four-hex-digit escape. For
        // example, "a#0023b" decodes to "a#b".
        int index = encoded.indexOf('#');
        if (index < 0) {
            return encoded;
        }
        try {
            char unicode = (char) Integer.parseInt(encoded.substring(index + 1, index + 5), 16);
            return encoded.substring(0, index) + unicode + decodePIData(encoded.substring(index + 5));
        } catch (Exception e) {
            // If fewer than four characters follow, or they are not hex, the '#' is kept as a
            // literal and decoding continues after it.
            return encoded.substring(0, index + 1) + decodePIData(encoded.substring(index + 1));
        }
    }

    /**
     * Write the processing instructions from the map given as argument.
     *
     * @param map from target->list of values
     * @return String with the contents of the map written in the headers.
     */
    private static String writeProcessingInstructions(Map<String, List<String>> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String target = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                sb.append("<?").append(target).append(" ").append(encodePIData(value)).append("?>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Encode special characters in PI data so it does not end the XML statement
     * early. There are three special cases: a '?' followed by '>', which would
     * end the tag, a hash mark (which hopefully will not otherwise occur), and
     * any control character that would be translated to something else by a
     * program that actually tries to read out the headers.
     *
     * @param data to be encoded
     * @return String
     * @see #decodePIData(java.lang.String)
     */
    private static String encodePIData(String data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); ++i) {
            char c = data.charAt(i);
            boolean special
                    = Character.isISOControl(c) || c == '#'
                    || c == '?' && i + 1 < data.length() && data.charAt(i + 1) == '>';
            if (special) {
                // Four hex digits cover the full 16-bit char range; a newline becomes "#000a".
                sb.append('#').append(String.format("%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
