package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.scene.Node;

/**
 * The ElementModel for collections, particularly the containment hierarchy etc.
 */
public class CollectionModel extends Model {
    /**
     * Construct a CollectionsModel from its owner, and the item list containing persistence items.
     *
     * @param owner the owner.
     * @param list the items.
     */
    CollectionModel(Object owner, ModelPropertyList list) {
        super(owner, list);
    }

    /**
     * @return the objects wrapped by the persistence items that are actually collection members
     */
    public List<Object> getContainedObjects() {
        // Starts as the shared immutable empty list and allocates a real list only on the first
        // member, so an empty result must not be modified.
        List<Object> res = Collections.emptyList();
        for (XmlNestedInstance item : XmlNestedInstance.filter(getModelList())) {
            Object contained = item.getNestedObject();
            // Items whose nested object is null are not collection members and are skipped.
            if (contained == null) {
                continue;
            }
            if (res.isEmpty()) {
                res = Utils.newList();
            }
            res.add(contained);
        }
        return res;
    }

    /**
     * @return the item list modelled by this CollectionModel
     */
    ModelPropertyList getModelList() {
        return list;
    }

    /**
     * @return the bean that owns the item list modelled by this CollectionModel
     */
    Object getModelListOwner() {
        return owner.get();
    }

    /**
     * Add a contained object to this collection.
     *
     * @param contained the added contained object
     */
    public void addContainedObject(Object contained) {
        add(new XmlNestedInstance(getModelListOwner(), contained));
    }

    void add(PersistenceItem contained) {
        getModelList().add(contained);
        // After adding, the item's bean must be backed by this very list and share the owner's
        // model.
        assert ModelPropertyList.get(contained.getBean()) == getModelList();
        assert Model.get(contained.getBean()) == Model.get(getModelListOwner());
    }

    void addAll(Collection<? extends PersistenceItem> contained) {
        for (PersistenceItem pi : contained) {
            add(pi);
        }
    }

    /**
     * @param items the list to search.
     * @param object the object to find.
     * @return the XmlNestedInstance wrapping object if present else null
     */
    private static XmlNestedInstance lookupNestedObject(Iterable<PersistenceItem> items, Object object) {
        assert object != null;
        assert !(object instanceof PersistenceItem);

        Iterator<XmlNestedInstance> it = XmlNestedInstance.filter(items).iterator();
        return lookupNestedObject(it, object);
    }

    /**
     * @param it an iterator over a collection.
     * @param object the object to find.
     * @return the XmlNestedInstance wrapping object if present else null
     */
    private static XmlNestedInstance lookupNestedObject(Iterator<XmlNestedInstance> it, Object object) {
        assert object != null;
        assert !(object instanceof PersistenceItem);
        XmlNestedInstance found = null;

        // An identical object wins at once; otherwise the first equal one is kept as a fallback
        // while the search goes on for an identical match.
        while (it.hasNext()) {
            XmlNestedInstance next = it.next();
            if (object == next.getNestedObject()) {
                found = next;
                break;
            } else if (found == null && object.equals(next.getNestedObject())) {
                found = next;
            }
        }
        return found;
    }

    /**
     * Remove a contained object from this collection.
     *
     * @param contained the added contained object.
     *
     * @return the XmlNestedInstance wrapping contained if present else null
     */
    public XmlNestedInstance removeContainedObject(Object contained) {
        XmlNestedInstance found = lookupNestedObject(getPersistenceItems(), contained);
        if (found != null) {
            getModelList().remove(found);
        }
        return found;
    }

    /**
     * Update the model with the changes from a {@link javafx.collections.ListChangeListener} change.
     *
     * This update method is quite complex as it must preserve the order of new items in the collection and be robust
     * to existing items in the collection. It does this by iterating over both the old collection in the model and
     * the new collection in the change.
     *
     * We walk over the two lists together updating any entries in the order that do not match, moving the current
     * postion of the model array forwards.
     *
     * Once the current postion is resolved any subsequent items are added to the array for the current postion. Given
     * that all of the other changes have been committed up to this point, the current postion must be correct for
     * the new elements.
     *
     * We can then expect to reach the end of both lists more or less simultaneously. Any pending elements from the
     * change list, ie the items after the last item from the model are appended.
     *
     * NB removed elements are looked up by identity or {@link Object#equals(Object)}.
     *
     * @param change the change to use for the update.
     */
    public void update(Utils.ValueChange change) {

        // Removals are applied first so removed values cannot be matched during the walk below.
        for (Object o : change.getRemovedItems()) {
            removeContainedObject(o);
        }

        @SuppressWarnings("unchecked")
        Iterator<Object> nit = ((Iterable) change.getNewValue()).iterator();
        // Snapshot taken after the removals, so the walk sees only the surviving items.
        List<PersistenceItem> before = Utils.newList(getPersistenceItems());
        Iterator<PersistenceItem> pit = before.iterator();
        List<Object> added = Utils.newList(change.getAddedItems());
        List<PersistenceItem> res = new ArrayList<>(before.size() + change.getAddedItems().size());
        // Nested entries not yet matched; each match is taken out, so two equal values pair with
        // two distinct entries.
        List<XmlNestedInstance> current = Utils.newList(XmlNestedInstance.filter(before));
        List<XmlNestedInstance> toAdd = new ArrayList<>(change.getAddedItems().size());

        while (pit.hasNext() && nit.hasNext()) {
            Object n = nit.next();
            XmlNestedInstance found = null;
            // A value not in the added list must already have an entry; if none is found it is
            // skipped, and it must not be a registered node.
            if (!added.contains(n)) {
                Iterator<XmlNestedInstance> cit = current.iterator();
                found = lookupNestedObject(cit, n);
                if (found != null) {
                    current.remove(found);
                } else {
                    assert !(n instanceof Node) || Element.forNode((Node) n) == null : "Node " + n + " not found: \nparent children: " + Element.forNode((Node) n).getContainer().getContained() + "\npersistence: " + before
                            + "\n change: " + change;
                    continue;
                }
            }
            // Example: model [A, B], new list [b, a, c] with c added. Step one places B ahead of
            // A, step two places A, and the tail loop appends a new entry for c, giving res [B, A,
            // C].
            PersistenceItem p = null;
            do {
                p = pit.next();
                // Non-nested items such as property values are copied through unchanged in their
                // current position.
                while (!(p instanceof XmlNestedInstance)) {
                    res.add(p);
                    if (pit.hasNext()) {
                        p = pit.next();
                    } else {
                        // Model items ran out before a nested entry was reached; p stays null so
                        // only the found or added branches can place n.
                        p = null;
                        break;
                    }
                }
                XmlNestedInstance pni = (XmlNestedInstance) p;
                // If the model's next nested entry already holds n, it stays in place. Otherwise a
                // model entry that is passed over is not copied here, and its value is placed
                // later through the lookup in current.
                if ((pni != null) && n.equals(pni.getNestedObject())) {
                    res.add(p);
                    break;
                } else if (found != null) {
                    res.add(found);
                    break;
                } else if (added.contains(n)) {
                    // Consumed, so a second equal value later in the walk is not wrapped again
                    // here.
                    added.remove(n);
                    XmlNestedInstance xni = new XmlNestedInstance(getModelListOwner(), n);
                    toAdd.add(xni);
                    res.add(xni);
                    break;
                }
            } while (pit.hasNext());
        }
        // Model items left after the walk keep their order at the end.
        while (pit.hasNext()) {
            res.add(pit.next());
        }
        // Remaining new values: existing ones reuse their entry, and added ones get fresh entries
        // appended.
        while (nit.hasNext()) {
            Object n = nit.next();
            if (!added.contains(n)) {
                Iterator<XmlNestedInstance> cit = current.iterator();
                XmlNestedInstance found = lookupNestedObject(cit, n);
                if (found != null) {
                    current.remove(found);
                    res.add(found);
                } else {
                    assert !(n instanceof Node) || Element.forNode((Node) n) == null : "Node " + n + " not found: \nparent children: " + Element.forNode((Node) n).getContainer().getContained() + "\npersistence: " + before
                            + "\n change: " + change;
                    continue;
                }
            } else {
                added.remove(n);
                XmlNestedInstance xni = new XmlNestedInstance(getModelListOwner(), n);
                res.add(xni);
                toAdd.add(xni);
            }
        }
        // Both sources must be fully consumed by the loops above.
        assert !nit.hasNext();
        assert !pit.hasNext();

        // New entries join the list first; res, which holds every entry in its final order, is
        // then passed to sortAll.
        addAll(toAdd);
        getModelList().sortAll(res);
    }
}
