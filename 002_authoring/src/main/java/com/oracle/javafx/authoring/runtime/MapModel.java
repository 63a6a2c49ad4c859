/*
 * A Model whose owner is a Map, with entries kept as XmlMapEntry persistence items in the shared
 * ModelPropertyList. putContainedObject removes any entry under the same key before adding the new
 * one, so writes through it leave one entry per key. getContainedObjects rebuilds a key-to-value
 * map from those entries.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/** {@link Model} for a {@link Map} object. */
public class MapModel extends Model {

    MapModel(Map<?, ?> owner, ModelPropertyList list) {
        super(owner, list);
    }

    /**
     * Returns the immutable empty map when there are no entries and only then allocates a real
     * map. If two entries share a key, the later one overwrites the earlier.
     */
    public Map<String, Object> getContainedObjects() {
        Map<String, Object> res = Collections.emptyMap();
        for (XmlMapEntry entry : XmlMapEntry.filter(getModelList())) {
            Object contained = entry.getValue();
            if (res.isEmpty()) {
                res = Utils.newMap();
            }
            res.put(entry.getKey(), contained);
        }
        return res;
    }

    ModelPropertyList getModelList() {
        return list;
    }

    Object getModelListOwner() {
        return owner.get();
    }

    XmlMapEntry getEntry(String key) {
        return lookupXmlMapEntry(getPersistenceItems(), key);
    }

    /**
     * Replacing rather than appending keeps one entry per key. The new entry's bean is the owning
     * Map, read through the weak reference.
     */
    public void putContainedObject(String key, Object contained) {
        removeEntry(key);
        add(new XmlMapEntry(getModelListOwner(), key, contained));
    }

    /**
     * After adding, the item's bean must resolve to this same list and model; the asserts catch
     * items built for another owner.
     */
    void add(PersistenceItem contained) {
        getModelList().add(contained);
        assert (ModelPropertyList.get(contained.getBean()) == getModelList());
        assert (Model.get(contained.getBean()) == this);
    }

    void addAll(Collection<? extends PersistenceItem> contained) {
        for (PersistenceItem pi : contained) {
            add(pi);
        }
    }

    /**
     * Linear scan that returns the first entry whose key matches; the key must not be null.
     */
    private static XmlMapEntry lookupXmlMapEntry(Iterable<PersistenceItem> items, String key) {
        assert (key != null);
        final Iterable<XmlMapEntry> it = XmlMapEntry.filter(items);
        for (XmlMapEntry entry : it) {
            if (key.equals(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the removed entry, or null when no entry had that key; at most the first match is
     * removed.
     */
    public XmlMapEntry removeEntry(String key) {
        XmlMapEntry found = lookupXmlMapEntry(getPersistenceItems(), key);
        if (found != null) {
            getModelList().remove(found);
        }
        assert lookupXmlMapEntry(getPersistenceItems(), key) == null;
        return found;
    }
}
