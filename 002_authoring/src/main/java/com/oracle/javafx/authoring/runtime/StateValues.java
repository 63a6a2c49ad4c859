/*
 * Maps each state of one element to the target property values set in it, starting from a shared
 * empty map that is replaced by a HashMap on the first write. Queries find the states in which a
 * property has a non-free target, optionally with a given value, always skipping the state named
 * "Master". Presence and visibility in a state are read from a VISIBLE target on the element's
 * node, or forced by the onAllPages flag, which makeVisibleOnAllPages sets after switching the
 * master state's visibility on. Static helpers treat an element without StateValues as absent,
 * invisible and not on all pages.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;

/**
 * The StateValues takes care of tracking for a single element the states
 * and the TargetPropertyValues to be applied on those states.
 */
public class StateValues {

    /**
     * Shared immutable map; writers compare by identity and swap in a HashMap before putting,
     * because putting into it would throw.
     */
    private static final Map<State, TargetPropertyList> NONE = Collections.emptyMap();

    private Map<State, TargetPropertyList> values;
    /**
     * Set only by makeVisibleOnAllPages and not cleared in this class.
     */
    private boolean onAllPages;

    public StateValues() {
        // shared empty map until the first mutation replaces it
        this.values = NONE;
        this.onAllPages = false;
    }

    public TargetPropertyList getTargetValues(State state) {
        return values.get(state);
    }

    void setTargetValues(State state, TargetPropertyList targets) {
        if (values == NONE) {
            values = new HashMap<State, TargetPropertyList>();
        }
        values.put(state, targets);
    }

    void addTargetValue(State state, TargetPropertyValue value) {
        if (values == NONE) {
            values = new HashMap<State, TargetPropertyList>();
        }
        // The first value for a state creates that state's list.
        if (!values.containsKey(state)) {
            values.put(state, new TargetPropertyList());
        }
        TargetPropertyList targets = values.get(state);
        targets.add(value);
    }

    public TargetPropertyList remove(State state) {

        return values.remove(state);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    Set<State> getModifiedStates() {
        Set<State> keys = values.keySet();
        if (keys.isEmpty()) {
            return Collections.emptySet();
        } else {
            // A copy, so later changes to the map do not show through the returned set.
            return Collections.unmodifiableSet(new HashSet<State>(keys));
        }
    }

    /**
     * Counts the states that isCustomized accepts, leaving out the one named "Master".
     */
    final int getCustomizedStateCount() {
        if (values.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (State s : values.keySet()) {
            if (!isCustomized(s)) {
                continue;
            }
            if (isMaster(s)) {
                continue;
            }
            count++;
        }
        return count;
    }

    private boolean isMaster(State s) {
        return "Master".equals(s.getName()); // TODO: translate
    }

    // Matches when the property value is the same instance or equals()
    public final Set<State> findStatesWhere(Object bean, Prop property, Object value) {
        // Free targets never match. Example: A has opacity 0.5, B has opacity free, Master has
        // opacity 0.5; looking for 0.5 returns only A.
        Set<State> res = new HashSet<State>();
        for (State s : values.keySet()) {
            if (isMaster(s)) {
                continue;
            }
            TargetPropertyList list = values.get(s);
            if (list != null && !list.isEmpty()) {
                TargetPropertyValue target = list.findTargetFor(bean, property);
                if (target != null && !target.isFree()) {
                    Object targetValue = target.getValue();
                    if ((targetValue == value) || (targetValue != null && targetValue.equals(value))) {
                        res.add(s);
                    }
                }
            }
        }
        return res;
    }

    public final Set<State> findStatesWith(Object bean, Prop property) {
        // Same scan as findStatesWhere, but any non-free value counts.
        Set<State> res = new HashSet<State>();
        for (State s : values.keySet()) {
            if (isMaster(s)) {
                continue;
            }
            TargetPropertyList list = values.get(s);
            if (list != null && !list.isEmpty()) {
                TargetPropertyValue target = list.findTargetFor(bean, property);
                if (target != null && !target.isFree()) {
                    res.add(s);
                }
            }
        }
        return res;
    }

    /**
     * A state is not customized only when its list holds exactly one non-free VISIBLE=false target
     * on a Node that still has an Element. For example, one visible=false entry on a live node
     * gives false, visible=true gives true, and two entries of any kind give true.
     */
    private boolean isCustomized(State s) {
        TargetPropertyList list = values.get(s);
        if (list == null || list.isEmpty()) {
            return false;
        } else if (list.size() > 1) {
            return true;
        } else {
            final TargetPropertyValue val = list.get(0);
            Object bean = val.getBean();
            if (!(bean instanceof Node)) {
                return true;
            }
            if (!PropUtils.VISIBLE.equals(val.getProperty())) {
                return true;
            }
            if (val.isFree()) {
                return true;
            }
            // Some other trigger the customized state
            if (!Boolean.FALSE.equals(val.getValue())) {
                return true;
            }
            // The element has been deleted
            if (Element.forNode((Node)bean) == null) {
                return true;
            }
            return false;
        }
    }

    boolean isPresentIn(State state, Element e) {
        assert e.getStateValues() == this;

        // Any VISIBLE target makes the element present, whatever its value; isVisibleIn below also
        // requires TRUE, so a visible=false target means present but not visible.
        TargetPropertyValue presence = findTargetFor(state, e.getNode(), PropUtils.VISIBLE);
        return presence != null || onAllPages;
    }

    boolean isVisibleIn(State state, Element e) {
        assert e.getStateValues() == this;
        TargetPropertyValue presence = findTargetFor(state, e.getNode(), PropUtils.VISIBLE);
        return (presence != null && Boolean.TRUE.equals(presence.getValue()))
                || onAllPages;
    }

    void makeVisibleOnAllPages(Element e) {
        assert e.getStateValues() == this;
        // Repeated calls return here once the flag is set.
        if (onAllPages) {
            return;
        }
        for (State s : values.keySet()) {
            TargetPropertyValue presence = findTargetFor(s, e.getNode(), PropUtils.VISIBLE);
            assert presence == null; // We must have NO
                                     // presence value
        }
        // Set visible=true in master
        TargetPropertyValue presence = findTargetFor(ComponentState.MASTER, e.getNode(), PropUtils.VISIBLE);
        presence.setValue(Boolean.TRUE);
        presence.apply();

        onAllPages = true;
    }

    public TargetPropertyValue findTargetFor(State state, Object propertyOwner,
            Prop property) {
        // No list for the state means no target, so null is returned rather than an exception.
        TargetPropertyList targets = getTargetValues(state);
        if (targets == null) {
            return null;
        }
        return targets.findTargetFor(propertyOwner, property);
    }

    // Static helper accessors
    public static boolean isElementPresentIn(State state, Element e) {
        StateValues v = e.getStateValues();
        if (v == null) {
            return false;
        } else {
            return v.isPresentIn(state, e);
        }
    }

    public static boolean isElementVisibleIn(State state, Element e) {
        StateValues v = e.getStateValues();
        if (v == null) {
            return false;
        } else {
            return v.isVisibleIn(state, e);
        }
    }

    public static boolean isElementOnAllPages(Element element) {
        StateValues v = element.getStateValues();
        return v != null && v.onAllPages;
    }
}
