/*
 * Records a change to a node's transforms list as a property action. The new and old lists are
 * held as unmodifiable snapshots. getAddedTransforms and getDeletedTransforms compare the two
 * snapshots as sets on their first call and cache the result. A null old list is kept as null,
 * while an empty or null new list becomes the shared empty list.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.transform.Transform;

public class SetTransformsAction extends SetPropertyAction {

    /**
     * Shared empty list that toList returns for any null or empty input.
     */
    private static List<Transform> NONE = Collections.emptyList();

    static List<Transform> toList(Collection<Transform> transforms) {
        if (transforms == null || transforms.isEmpty()) {
            return NONE;
        }
        // Copied and then wrapped, so later edits to the source list do not change the stored
        // value.
        return Collections.unmodifiableList(new ArrayList<>(transforms));
    }

    static List<Transform> toOldList(Collection<Transform> transforms) {
        if (transforms == null) {
            return null; // this case makes null and ordinary NONE distinct
        }
        return toList(transforms);
    }

    SetTransformsAction(Element element,
            ObservableList<Transform> newTransforms,
            ObservableList<Transform> oldTransforms) {
        // The property is keyed on Node.class and targets the element's node, not the element
        // itself.
        super(element, element.getNode(), Prop.of(Node.class, "transforms"),
                toList(newTransforms), toOldList(oldTransforms));
    }

    private static final Set<Transform> NOTHING = Collections.emptySet();
    /**
     * Computed lazily: null means not yet computed, and NOTHING means computed and empty.
     */
    private Set<Transform> added = null;
    private Set<Transform> removed = null;

    /**
     * Returns old value.
     */
    @Override
    public List<Transform> getOldValue() {
        return (List<Transform>) super.getOldValue();
    }

    /**
     * Returns new value.
     */
    @Override
    public List<Transform> getNewValue() {
        return (List<Transform>) super.getNewValue();
    }

    /**
     * Returns a set of the transforms that were added with all the references retained.
     * @return a Set of added transforms.
     */
    public Set<Transform> getAddedTransforms() {
        if (added == null) {
            final List<Transform> oldT = getOldValue();
            final List<Transform> newT = getNewValue();
            // Computes new minus old as sets: old [r, s] and new [s, t] gives {t}. Order and
            // duplicates are ignored.
            final Set<Transform> res = new HashSet<>();
            res.addAll(newT);
            res.removeAll(oldT);
            if (res.isEmpty()) {
                // An empty result is stored as the shared NOTHING, so the cache is non-null after
                // the first call.
                added = NOTHING;
            } else {
                added = Collections.unmodifiableSet(res);
            }
        }
        return added;
    }

    /**
     * Returns a set of the transforms that were removed with all the references retained.
     * @return a Set of removed transforms.
     */
    public Set<Transform> getDeletedTransforms() {
        if (removed == null) {
            final List<Transform> oldT = getOldValue();
            final List<Transform> newT = getNewValue();
            // Computes old minus new: with the same example, old [r, s] and new [s, t] gives {r}.
            final Set<Transform> res = new HashSet<>();
            res.addAll(oldT);
            res.removeAll(newT);
            if (res.isEmpty()) {
                removed = NOTHING;
            } else {
                removed = Collections.unmodifiableSet(res);
            }
        }
        return removed;
    }

}
