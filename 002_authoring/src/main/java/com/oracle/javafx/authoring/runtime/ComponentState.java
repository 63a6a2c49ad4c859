/*
 * Keeps the ordered list of named states for one authored component and moves the component's
 * contained elements between them. Two StateVariable properties track the state whose values are
 * applied (last) and the state being moved to (next). cutToState applies values at once.
 * tweenToState builds a one-key-frame Timeline whose action later posts a CutToState to the FX
 * thread. Each element keeps per-state property targets in its StateValues, and the MASTER
 * pseudo-state supplies defaults wherever a state has no value of its own. The editing methods
 * add, move, rename and remove states and targets, and capture or restore state data for undo;
 * setComponent must run before any method that walks the component's children.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.util.ListBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.util.Duration;

public class ComponentState {

    /**
     * Base for generated names: the constructor's single default state is this plus "1", and
     * addNewState passes it to makeNewStateName when no name is given.
     */
    private static final String DEFAULT_STATE_BASE_NAME = "Page "; //NOI18N
    public static final String MASTER_STATE_NAME = "Master"; //NOI18N

    /**
     * Wraps a value in makeStateMap output when its target is free, so readers of the map can tell
     * free values from fixed ones.
     */
    public static class Transparent {

        public final Object value;

        public Transparent(Object value) {
            this.value = value;
        }
    }

    // this is a pseudo-state which represents all the model values
    // not in any other state. It is also referred to as "all states". 
    public static final State MASTER = new State(MASTER_STATE_NAME);

    /**
     * Element whose contained children receive state values and behavior messages; setComponent
     * assigns it once.
     */
    private Element component;
    /**
     * Bumped by refreshState after values are reapplied; exposed read-only through
     * revisionCountProperty() so observers can react to each refresh.
     */
    private LongProperty revisionCountProperty = new SimpleLongProperty(0);

    /**
     * Ordered real states; index 0 is where reset() goes. The constructor filters out the MASTER
     * name, and addNewState rejects it through hasState, so these paths never add MASTER here.
     */
    final List<State> states;
    /**
     * Last is the state whose values are applied; next is the target of a transition and equals
     * last when no tween is pending.
     */
    private StateVariable lastStateProperty = new StateVariable();
    private StateVariable nextStateProperty = new StateVariable();
    /**
     * Non-null only between tweenToState and clearTimeline; getMinDuration and refreshState treat
     * null or STOPPED as "no tween running".
     */
    private Timeline timeline = null;

    /**
     * Values changed temporarily by a crossfade, kept so they can be restored; applyStateValues
     * drains and applies them before any per-element values.
     */
    private final TargetPropertyList transitionTweaks = new TargetPropertyList();

    public static final Prop STATES
            = Prop.of(ComponentState.class, "states"); // NON-NLS

    ComponentState() {
        this(null);
    }

    /**
     * Duplicates and any name matching MASTER are dropped, keeping first-seen order:
     * {"A","A","Master","B"} gives [A, B]. A null or empty array gives [Page 1]. If every name is
     * filtered out, as with {"Master"}, an IllegalArgumentException carries the array.
     */
    ComponentState(String[] stateNames) {
        ListBuilder<State> builder = ListBuilder.make();
        Set<String> seen = new HashSet<String>();
        if (stateNames != null && stateNames.length > 0) {
            for (String s : stateNames) {
                if (!seen.contains(s) && !MASTER.isNamed(s)) {
                    builder.add(new State(s));
                    seen.add(s);
                }
            }
        } else {
            builder.add(new State(DEFAULT_STATE_BASE_NAME + "1")); //NOI18N
        }
        states = builder.build();
        if (states.size() < 1) {
            throw new IllegalArgumentException(Arrays.toString(stateNames));
        }
        
        // Both variables start on the first state, so nothing is pending and getValue never sees a
        // null state.
        lastStateProperty.setState(states.get(0));
        nextStateProperty.setState(lastStateProperty.getState());
    }

    /**
     * Returns a fresh unmodifiable list of names, so callers can read the order but cannot change
     * the states through it.
     */
    private List<String> toStrings(List<State> stateList) {
        List<String> res = new ArrayList<String>(stateList.size());

        for (State s : stateList) {
            res.add(s.getName());
        }

        return Collections.<String>unmodifiableList(res);
    }

    private Set<String> toStrings(Set<State> stateSet) {
        Set<String> res = new HashSet<String>();

        for (State s : stateSet) {
            res.add(s.getName());
        }

        return Collections.<String>unmodifiableSet(res);
    }

    /**
     * Tests each real state, never MASTER, against the presence predicate for the element.
     */
    private Set<State> selectStatesWhere(Element e, StatePresence selector) {
        Set<State> selected = new HashSet<State>();

        for (State s : states) {
            if (selector.eval(s, e)) {
                selected.add(s);
            }
        }

        return selected;
    }

    long getRevisionCount() {
        return revisionCountProperty.getValue();
    }

    void updateRevisionCount() {
        revisionCountProperty.setValue(getRevisionCount() + 1);
    }

    public ObservableLongValue revisionCountProperty() {
        return revisionCountProperty;
    }

    /**
     * Builds a new snapshot on every call, so names reflect renames made through renameState.
     */
    public List<String> getStates() {
        return toStrings(states);
    }

    public Set<String> getVisible(Element e) {
        return toStrings(selectStatesWhere(e, StatePresence.IS_VISIBLE));
    }

    public Set<String> getStates(Element e) {
        return toStrings(selectStatesWhere(e, StatePresence.IS_PRESENT));
    }

    /**
     * MASTER counts as existing even though it is never in the states list, which keeps
     * addNewState from creating a state with that name.
     */
    public boolean hasState(String someState) {
        return getStates().contains(someState)
                || ComponentState.MASTER.isNamed(someState);
    }

    /**
     * Read through StateVariable.getValue, which derives the name from the held State, so a
     * renamed current state reports its new name.
     */
    public String getLastState() {
        return lastStateProperty.getValue();
    }

    public ObservableStringValue lastStateProperty() {
        return lastStateProperty;
    }

    public String getNextState() {
        return nextStateProperty.getValue();
    }

    public ObservableStringValue nextStateProperty() {
        return nextStateProperty;
    }

    /**
     * Unknown names throw from lookup before anything changes. The next state is set and announced
     * first, any running tween is stopped, values are applied, and only then is the last state
     * stored, styled and announced.
     */
    public void cutToState(String stateName) {
        State state = lookup(stateName);

        impl_setNextState(state);
        clearTimeline();

        applyStateValues(state, ApplyValues.STATE_DRIVEN);

        impl_setLastState(state);
    }

    /**
     * Same steps as cutToState but stores both states without firing change events, so listeners
     * are not told; the style class is still updated.
     */
    void visitState(String stateName) {
        State state = lookup(stateName);

        impl_storeNextState(state);
        clearTimeline();

        applyStateValues(state, ApplyValues.STATE_DRIVEN);

        impl_storeLastState(state);
        updateStyleClass();   
    }

    /**
     * Returns to the first state. Behaviors receive "reset" before values are applied in RESET
     * mode, which also applies free MASTER values, and "init" afterwards so they start from the
     * restored values.
     */
    void reset() {
        State reset = states.get(0);

        impl_setNextState(reset);
        clearTimeline();

        resetAllBehaviors();
        applyStateValues(reset, ApplyValues.RESET);
        initAllBehaviors();

        impl_setLastState(reset);
    }

    private void resetAllBehaviors() {
        for (Element e : component.getContained()) {
            sendToElementsRecursively(e, "reset");
        }
    }

    private void initAllBehaviors() {
        for (Element e : component.getContained()) {
            sendToElementsRecursively(e, "init");
        }
    }

    /**
     * Sends to the element, then walks its children; a nested component gets the message but its
     * own children are not visited here.
     */
    private void sendToElementsRecursively(Element element, String message, Object... args) {
        element.send(message, args);
        for (Element e : element.getContained()) {
            if (e.isComponent()) {
                // nested components handle their own children
                e.send(message, args);
            } else {
                sendToElementsRecursively(e, message, args);
            }
        }
    }

    /**
     * Pausing and clearing the key frames removes the frame whose action would post CutToState;
     * nulling the field marks that no tween is running.
     */
    private void clearTimeline() {
        if (timeline != null) {
            timeline.pause();
            timeline.getKeyFrames().clear();
            timeline.stop();
            timeline = null;
        }
    }

    /**
     * The transition type must be a constant name such as "PLAIN" or "CROSSFADE", or valueOf
     * throws. Until the key frame fires, the last state stays the old one; the frame's action
     * posts CutToState through Platform.runLater to apply final values and store the last state.
     */
    public void tweenToState(String stateName, long duration, String transitionType) {
        // Must run before clearTimeline, which would null the timeline and remove the cap.
        final long maxDuration = getMinDuration(duration);

        final State state = lookup(stateName);

        impl_setNextState(state);
        clearTimeline();
        KeyFrame kf = createTargetKeyFrameFor(stateName, 
                TransitionType.valueOf(transitionType),
                Duration.millis(maxDuration), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Platform.runLater(new CutToState(ComponentState.this, state));
            }
        });

        timeline = new Timeline();
        timeline.getKeyFrames().setAll(kf);
        timeline.play();
    }

    /**
     * A running timeline caps the new duration at its remaining time: with a 500 ms cycle at 200
     * ms and 1000 requested, the result is min(1000, 300) = 300.
     */
    long getMinDuration(long maxDuration) {
        // a running timeline limits the duration to its remaining time
        if (timeline == null || timeline.getStatus() == Animation.Status.STOPPED) {
            return maxDuration;
        }        
        
        return Math.min(maxDuration, (long)timeline.getCycleDuration().toMillis() - (long)timeline.getCurrentTime().toMillis() );
    }

    public String addNewState(String stateName) {
        return addNewState(-1, stateName);
    }

    /**
     * A null or empty name is replaced by a generated one. A name already in use, or MASTER,
     * throws. Any out-of-range index, including -1, appends: with [Page 1, Page 2] and index 5 the
     * new state goes to position 2.
     */
    String addNewState(int index, String stateName) {
        if (!isDefined(stateName)) {
            stateName = makeNewStateName(DEFAULT_STATE_BASE_NAME);
        }

        if (hasState(stateName)) {
            throw new IllegalArgumentException("State " + stateName + " already exists"); //NOI18N
        }

        if (index < 0 || index >= states.size()) {
            index = states.size();
        }
        states.add(index, new State(stateName));

        return stateName;
    }

    public Element getComponent() {
        return component;
    }

    /**
     * A second call with a different element throws; a repeat call with the same element is
     * allowed. The style class is only set when the element is a component.
     */
    void setComponent(Element component) {
        if (this.component != null && this.component != component) {
            throw new IllegalStateException(
                    "This ComponentState already has a component"); //NOI18N
        }
        this.component = component;

        if (component.isComponent()) {
            updateStyleClass();
        }
    }

    public int getStateCount() {
        return states.size();
    }

    public int getStateCount(Element e) {
        return selectStatesWhere(e, StatePresence.IS_PRESENT).size();
    }

    public int getVisibleCount(Element e) {
        return selectStatesWhere(e, StatePresence.IS_VISIBLE).size();
    }

    /**
     * Zero when the element has no state values or they are empty.
     */
    int getCustomizedStateCount(Element e) {
        StateValues values = e.getStateValues();

        if (values == null || values.isEmpty()) {
            return 0;
        }

        return values.getCustomizedStateCount();
    }

    /**
     * Accepts the MASTER name through lookupGeneral. Returns null when the element has no state
     * values; an unknown state name throws.
     */
    public TargetPropertyValue findPropertyTarget(
            String stateName, Element e,
            Object propertyOwner, Prop property) {
        StateValues values = e.getStateValues();

        if (values == null) {
            return null;
        }

        State state = lookupGeneral(stateName);

        return values.findTargetFor(state, propertyOwner, property);
    }

    /**
     * Numbering starts from the base's trailing number, or 1 if it has none, and ends one past the
     * highest matching existing number at or above that. For base "Page " with [Page 1, Page 3]:
     * "Page 1" moves it to 2 and "Page 3" to 4, giving "Page 4". For base "Page 2": the start is 2
     * and the base becomes "Page ".
     */
    public String makeNewStateName(String base) {
        int suffix = getSuffix(base);

        if (suffix > 0) {
            base = base.substring(0, base.length() - String.valueOf(suffix).length());
        } else {
            suffix = 1;
        }

        for (State st : states) {
            String s = st.toString();

            if (s.startsWith(base)) {
                int ss = getSuffix(s);

                // The equality check skips names whose digits differ in form: "Page 01" parses to
                // 1, but "Page 1" differs from it, so it is ignored.
                if (ss >= suffix && (base + String.valueOf(ss)).equals(s)) {
                    suffix = ss + 1;
                }
            }
        }

        return base + String.valueOf(suffix);
    }

    private static boolean isDefined(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Parses the run of trailing digits: "Page 12" gives 12, and "Page " gives 0 because its last
     * character is not a digit.
     */
    private static int getSuffix(String name) {
        String realBase = name;

        while (Character.isDigit(realBase.codePointAt(realBase.length() - 1))) {
            realBase = realBase.substring(0, realBase.length() - 1);
        }

        if (realBase.length() == name.length()) {
            return 0;
        }

        int result = Integer.parseInt(name.substring(realBase.length()));

        return result;
    }

    /**
     * Matches only the real states, so the MASTER name throws here.
     */
    private State lookup(String stateName) {
        for (State state : states) {
            if (state.isNamed(stateName)) {
                return state;
            }
        }

        throw new IllegalArgumentException("No such state: " + stateName);
    }

    /**
     * Like lookup but also resolves the MASTER name, for methods that read or write the
     * pseudo-state's values.
     */
    private State lookupGeneral(String stateName) {
        if (ComponentState.MASTER.isNamed(stateName)) {
            return ComponentState.MASTER;
        }

        return lookup(stateName);
    }

    /**
     * Expects the State to already carry the new name, since cutToState looks it up by that name.
     * A renamed current state is cut to again so values, style class and events refresh. A renamed
     * pending state only has its change announced.
     */
    void stateRenamed(String oldStateName, String newStateName) {
        assert oldStateName != null && newStateName != null;

        if (oldStateName.equals(newStateName)) {
            return;
        }

        if (newStateName.equals(lastStateProperty.getValue())) {
            cutToState(newStateName);
        } else if (newStateName.equals(nextStateProperty.getValue())) {
            nextStateProperty.fireChangedEvent();
        }
    }

    /**
     * MASTER is rejected, since it holds defaults and is not a state to show.
     */
    private void impl_setNextState(State state) {
        if (state == MASTER) {
            throw new IllegalArgumentException("Cannot switch to MASTER state"); //NOI18N
        }

        impl_storeNextState(state);
        nextStateProperty.fireChangedEvent();
    }

    private String getStyleClassFor(State state) {
        return state.getName();        
    }

    /**
     * Replaces every style class on the component's root node with the current state's name, so
     * stylesheets can match on the state; other classes on that node are removed.
     */
    private void updateStyleClass() {
        Node root = component.getNode();        
        root.getStyleClass().setAll(getStyleClassFor(lastStateProperty.getState()));
    }

    /**
     * The style class is updated before the event fires, so listeners see the node already styled
     * for the new state.
     */
    private void impl_setLastState(State state) {
        if (state == MASTER) {
            throw new IllegalArgumentException("Cannot switch to MASTER state"); //NOI18N
        }

        impl_storeLastState(state);
        updateStyleClass();
        lastStateProperty.fireChangedEvent();
    }

    private void impl_storeLastState(State state) {
        lastStateProperty.setState(state);
    }

    private void impl_storeNextState(State state) {
        nextStateProperty.setState(state);
    }

    /**
     * The assignment inside assert runs only when assertions are enabled, so the duplicate check
     * through findPropertyTarget costs nothing otherwise. This method does not null-check the
     * element's state values, and it creates the state's list on first use.
     */
    void addTargetProperty(String stateName, Element element,
            TargetPropertyValue target) {
        boolean asserting = false;
        assert asserting = true;

        if (asserting) {
            TargetPropertyValue oldTarget
                    = findPropertyTarget(
                            stateName, element,
                            target.getBean(),
                            target.getProperty().getProp());

            assert oldTarget == null
                    : "state " + stateName
                    + " old " + oldTarget
                    + " new " + target;
        }

        StateValues values = element.getStateValues();
        State state = lookupGeneral(stateName);
        TargetPropertyList targets = values.getTargetValues(state);

        if (targets == null) {
            targets = new TargetPropertyList();
            values.setTargetValues(state, targets);
        }

        Logger.getLogger(ComponentState.class.getName())
                .log(Level.FINE, "Adding {0}={1} to {2}",
                        new Object[]{target.getProperty(),
                    target.getValue(), target.getBean()});
        targets.add(target);
    }

    /**
     * Returns false when the element or state has nothing stored. An emptied list removes the
     * state's entry, so the state no longer counts as modified for the element.
     */
    boolean removeTargetProperty(String stateName,
            Element element, TargetPropertyValue target) {
        assert findPropertyTarget(
                stateName, element,
                target.getBean(),
                target.getProperty().getProp())
                == target;

        StateValues values = element.getStateValues();

        if (values == null) {
            return false;
        }

        State state = lookupGeneral(stateName);
        TargetPropertyList targets = values.getTargetValues(state);

        if (targets == null) {
            return false;
        }

        Logger.getLogger(ComponentState.class.getName())
                .log(Level.FINE, "Removing {0}={1} from {2}",
                        new Object[]{target.getProperty(),
                    target.getValue(), target.getBean()});

        boolean removed = targets.remove(target);

        if (targets.isEmpty()) {
            values.remove(state);
        }

        return removed;
    }

    /**
     * Returns the previous value so a caller can change it back. The log line is written before
     * setValue, so it shows the old value.
     */
    Object changeTargetPropertyValue(String stateName, Element element,
            TargetPropertyValue target, Object newValue) {
        assert findPropertyTarget(
                stateName, element,
                target.getBean(),
                target.getProperty().getProp())
                == target;

        Object old = target.getValue();

        Logger.getLogger(ComponentState.class.getName())
                .log(Level.FINE, "Changing {0}={1} on {2}",
                        new Object[]{target.getProperty(),
                    target.getValue(), target.getBean()});
        target.setValue(newValue);

        return old;
    }

    /**
     * Reapplies the current state's values only when no tween is running, so a refresh never
     * overrides an animation in progress; the revision count is bumped only in that case.
     */
    void refreshState() {
        if (timeline == null || timeline.getStatus() == Animation.Status.STOPPED) {
            applyStateValues(lastStateProperty.getState(), ApplyValues.STATE_DRIVEN);
            updateRevisionCount();
        }
    }

    /**
     * The names must be a permutation of the current ones. Sizes are checked first, then each name
     * is looked up (unknown throws) and duplicates are rejected. Reordering [A, B, C] to [C, A, B]
     * keeps the same State objects, so per-element values stay attached.
     */
    void moveStates(List<String> newStates) {
        if (newStates.size() < states.size()) {
            throw new IllegalArgumentException("missing states in " + newStates); //NOI18N
        } else if (newStates.size() > states.size()) {
            throw new IllegalArgumentException("too many states in " + newStates); //NOI18N
        }

        List<State> newStatesObj = ListBuilder.<State>make().build();

        for (String stateName : newStates) {
            State state = lookup(stateName);

            if (newStatesObj.contains(state)) {
                throw new IllegalArgumentException(state + " is specified twice"); //NOI18N
            }
            newStatesObj.add(state);
        }

        assert new HashSet<State>(states).equals(new HashSet<State>(newStatesObj));

        states.clear();
        states.addAll(newStatesObj);
    }

    /**
     * Renames the shared State object in place rather than replacing it; no event fires here, and
     * stateRenamed handles notification.
     */
    void renameState(String oldName, String newName) {
        State state = lookup(oldName);

        state.rename(newName);
    }

    /**
     * Tweaks left by a crossfade are removed and applied first, restoring values such as opacity,
     * so the state's own values applied after them take precedence.
     */
    private void applyStateValues(State state, ApplyValues applier) {
        while (!transitionTweaks.isEmpty()) {
            transitionTweaks.remove(0).apply();
        }

        for (Element e : component.getContained()) {
            applyStateValuesRecursively(e, state, applier);
        }
    }

    // now will NOT change the state machine state or what not
    // this oonly executes all the stuff
    void applyStateValuesRecursively(Element e, String stateName) {
        State state = lookup(stateName);

        applyStateValuesRecursively(e, state, ApplyValues.STATE_DRIVEN);
    }

    /**
     * Hides elements not visible in the state but never sets visibility back to true here.
     * Descends into children unless the element is itself a component.
     */
    private void applyStateValuesRecursively(Element e, State state, ApplyValues applier) {
        if (!isVisibleIn(e, state.getName())) {
            e.getNode().setVisible(false);
        }

        applyStateValues(e, state, applier);
        if (!e.isComponent()) {
            for (Element child : e.getContained()) {
                applyStateValuesRecursively(child, state, applier);
            }
        }
    }

    private TargetPropertyList getAllMasterPropertiesFor(Element e) {
        return ElementStates.getResetValuesFor(e, null, true);
    }

    /**
     * For a real state, each master value is applied unless the state has its own target for the
     * same bean and property, and then the state's own targets are applied. With master opacity 1
     * and width 100, and state B holding opacity 0.5, B gets width 100 from master and opacity 0.5
     * from B. For MASTER, the master list is applied once.
     */
    private void applyStateValues(
            Element e,
            State state,
            ApplyValues applier) {
        StateValues values = e.getStateValues();

        if (values == null) {
            return;
        }

        TargetPropertyList targets = values.getTargetValues(state);
        TargetPropertyList master = getAllMasterPropertiesFor(e);

        if (master != null && state != MASTER) {
            nextProperty:
            for (TargetPropertyValue property : master.getTargetProperties()) {
                if (targets != null) {
                    TargetPropertyValue overrides
                            = targets.findTargetFor(property.getBean(),
                                    property.getProperty());

                    if (overrides != null) {
                        continue nextProperty;
                    }
                }

                applier.apply(MASTER, property);
            }
        }

        if (state == MASTER) {
            targets = master;
        }

        if (targets != null) {
            for (TargetPropertyValue property : targets.getTargetProperties()) {
                applier.apply(state, property);
            }
        }
    }

    /**
     * Takes every target out of the element into the returned StateValues for undo, rebuilds
     * MASTER from a clone of the removed master list, then folds the current state's values into
     * master. New properties are copied in; for existing ones a free value passes only its control
     * type and a fixed value passes its value.
     */
    StateValues makeSameEverywhere(Element element) {

        State current = lastStateProperty.getState();

        StateValues result = cleanupPropertyTargets(element, PropertySelector.ALL);

        StateValues values = element.getStateValues();

        // clone so that changes below leave the returned result untouched
        values.setTargetValues(MASTER, result.getTargetValues(MASTER).clone());

        TargetPropertyList master = values.getTargetValues(MASTER);

        TargetPropertyList same = result.getTargetValues(current);

        if (same == null) {
            return result;
        }

        valueLoop:
        for (TargetPropertyValue val : same.getTargetProperties()) {
            // The element's own visibility is not folded into master; it is handled below.
            if (PropUtils.VISIBLE.equals(val.getProperty())
                    && element.getNode() == val.getBean()) {
                continue valueLoop;
            }
            TargetPropertyValue mval = master.findTargetFor(val.getBean(), val.getProperty());

            if (mval == null) {
                master.add(val.clone());
                continue;
            }

            if (val.isFree()) {
                mval.setControlType(val.getControlType());
            } else {
                mval.setValue(val.getValue());
            }
        }

        // The current state's visibility for the node is given to every real state, with a
        // separate clone for each, so a later edit in one state leaves the others alone.
        TargetPropertyValue visible = same.findTargetFor(element.getNode(), PropUtils.VISIBLE);
        if (visible != null) {
            for (State s : states) {
                values.addTargetValue(s, visible.clone());
            }
        }

        return result;
    }

    /**
     * Removes all current targets, then installs clones of the saved ones; the returned
     * StateValues holds what was removed, so passing it back reverses this revert.
     */
    StateValues revertToValues(Element element, StateValues before) {
        StateValues values = element.getStateValues();

        StateValues result = cleanupPropertyTargets(element, PropertySelector.ALL);

        for (State s : before.getModifiedStates()) {
            values.setTargetValues(s, before.getTargetValues(s).clone());
        }

        return result;
    }

    // this works by iterating the stateful properties of this one element only

    StateValues cleanupPropertyTargets(Element element, PropertySelector selector) {
        StateValues result = new StateValues();
        StateValues current = element.getStateValues();

        for (State s : current.getModifiedStates()) {
            TargetPropertyList list = current.getTargetValues(s);
            if (list == null || list.isEmpty()) {
                continue;
            }

            for (TargetPropertyValue target : list.getTargetProperties()) {
                if (!selector.select(s, element, target)) {
                    continue;
                }
                list.remove(target);
                result.addTargetValue(s, target);
            }
        }

        return result;
    }

    /**
     * Adds stored targets that the selector accepts back to the element, the reverse of
     * cleanupPropertyTargets with the same selector.
     */
    void restorePropertyTargets(Element element, PropertySelector selector, StateValues stored) {
        StateValues current = element.getStateValues();

        for (State s : stored.getModifiedStates()) {
            TargetPropertyList list = stored.getTargetValues(s);
            if (list == null || list.isEmpty()) {
                continue;
            }

            for (TargetPropertyValue target : list.getTargetProperties()) {
                if (!selector.select(s, element, target)) {
                    continue;
                }
                current.addTargetValue(s, target);
            }
        }
    }

    /**
     * Refuses to remove the current state, the pending state, or the only state. Per-element data
     * is collected from the whole tree before the State is dropped. restoreStateData looks names
     * up, so restoring needs a state of that name to exist again.
     */
    List<StateData> removeState(String stateName) {
        State state = lookup(stateName);

        if (lastStateProperty.getState() == state) {
            throw new IllegalArgumentException("Can't remove current state: " + state); //NOI18N
        }
        if (nextStateProperty.getState() == state) {
            throw new IllegalArgumentException("Can't remove next state: " + state); //NOI18N
        }
        if (states.size() == 1) {
            throw new IllegalArgumentException("Can't remove last remaining state: " + state); //NOI18N
        }

        List<StateData> removed = new ArrayList<StateData>();

        for (Element e : component.getContained()) {
            removeStateData(removed, e, state);
        }

        states.remove(state);

        return removed;
    }

    List<StateData> removeStateData(Element element, String stateName) {
        State state = lookup(stateName);

        List<StateData> removed = new ArrayList<StateData>();
        removeStateData(removed, element, state);
        return removed;
    }

    List<StateData> makeStateDataFor(Element element, String stateName) {
        State state = lookup(stateName);
        List<StateData> copy = new ArrayList<StateData>();
        makeStateDataFor(copy, element, state);
        return copy;
    }

    /**
     * Each entry is removed from the element even when empty, but only non-empty lists are
     * recorded; the walk stops at nested components, which hold their own states.
     */
    private void removeStateData(List<StateData> removed, Element e, State state) {
        StateValues stateValues = e.getStateValues();
        TargetPropertyList properties = stateValues.remove(state);
        if (properties != null && !properties.isEmpty()) {
            StateData data = new StateData(e, state.getName(), properties);
            removed.add(data);
        }
        if (e.isComponent()) {
            return;
        }
        for (Element c : e.getContained()) {
            removeStateData(removed, c, state);
        }
    }

    List<StateData> makeStateDataFor(String originalStateName) {
        State state = lookup(originalStateName);
        List<StateData> data = new ArrayList<StateData>();
        for (Element e : component.getContained()) {
            makeStateDataFor(data, e, state);
        }
        return data;
    }

    /**
     * Unlike removeStateData, it records clones and leaves the element's lists untouched.
     */
    private void makeStateDataFor(List<StateData> data, Element e, State state) {
        StateValues stateValues = e.getStateValues();
        TargetPropertyList properties = stateValues.getTargetValues(state);
        if (properties != null && !properties.isEmpty()) {
            StateData d = new StateData(e, state.getName(), properties.clone());
            data.add(d);
        }
        if (e.isComponent()) {
            return;
        }
        for (Element c : e.getContained()) {
            makeStateDataFor(data, c, state);
        }
    }

    /**
     * Installs a clone of each captured list under the other state, skipping elements no longer
     * under the component; the target state is expected to be empty for those elements. Cloning
     * lets the same capture be copied again.
     */
    void copyStateDataTo(List<StateData> copy, String otherState) {
        for (StateData data : copy) {
            State state = lookup(otherState);
            if (data.element.isChildOf(component)) {
                StateValues values = data.element.getStateValues();
                assert values.getTargetValues(state) == null
                        || values.getTargetValues(state).isEmpty();
                values.setTargetValues(state,
                        data.properties.clone());
            }
        }
    }

    /**
     * Puts the captured lists themselves back, not clones, under the state named in each record.
     */
    void restoreStateData(List<StateData> restore) {
        for (StateData data : restore) {
            State state = lookup(data.stateName);
            if (data.element.isChildOf(component)) {
                StateValues values = data.element.getStateValues();
                assert values.getTargetValues(state) == null
                        || values.getTargetValues(state).isEmpty();
                values.setTargetValues(state,
                        data.properties);
            }
        }
    }

    /**
     * Both checks resolve real states only, so an unknown name or the MASTER name throws.
     */
    public boolean isPresentIn(Element e, String stateName) {
        return StatePresence.IS_PRESENT.eval(lookup(stateName), e);
    }

    public boolean isVisibleIn(Element e, String stateName) {
        return StatePresence.IS_VISIBLE.eval(lookup(stateName), e);
    }

    /**
     * Top-level children neither drawn now nor present in the target state are skipped, since they
     * have nothing to animate.
     */
    private KeyFrame createTargetKeyFrameFor(String stateName, TransitionType type,
            Duration d, EventHandler<ActionEvent> action) {
        State state = lookup(stateName);

        final ObservableList<KeyValue> values = FXCollections.observableArrayList();

        for (Element child : component.getContained()) {
            if (!child.isDrawn() && !isPresentIn(child, state.getName())) {
                continue;
            }

            appendTargetKeyValuesFor(child, state, values, type);
        }

        return new KeyFrame(d, (String) null, action, values);
    }

    /**
     * PLAIN always descends; CROSSFADE descends only into containers present in the target state
     * and drawn now, since a fading container carries its children with it.
     */
    private void appendTargetKeyValuesFor(Element element, State state, List<KeyValue> list, TransitionType type) {
        list.addAll(makeTargetKeyValuesFor(element, state, type));

        if (!element.isComponent() && type.processChildren(this, state, element)) {
            for (Element child : element.getContained()) {
                if (!child.isDrawn() && !isPresentIn(child, state.getName())) {
                    continue;
                }

                appendTargetKeyValuesFor(child, state, list, type);
            }
        }
    }

    /**
     * Keeps the first non-free, writable value for each bean and property and rejects later ones.
     * The caller's order therefore gives state values priority over master, and both over tweaks.
     */
    private boolean checkAndRetains(TargetPropertyList retainedList, TargetPropertyValue val) {
        if (val.isFree()) {
            return false;
        }

        if (!val.getProperty().isWritable()) {
            return false;
        }

        TargetPropertyValue retained = retainedList.findTargetFor(val.getBean(), val.getProperty());

        if (retained != null) {
            return false;
        }

        retainedList.add(val);

        return true;
    }

    private void addKeyValues(TargetPropertyList fromList, TargetPropertyList retainedList,
            List<KeyValue> kvlist) {
        for (TargetPropertyValue val : fromList.getTargetProperties()) {
            if (!checkAndRetains(retainedList, val)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            KeyValue kv = val.makeKeyValue();

            kvlist.add(kv);
        }
    }

    /**
     * Same as addKeyValues but limited to values whose bean is the given node.
     */
    private void addKeyValuesFor(Node target, TargetPropertyList fromList, TargetPropertyList retainedList,
            List<KeyValue> kvlist) {
        for (TargetPropertyValue val : fromList.getTargetProperties()) {
            if (val.getBean() != target) {
                continue;
            }

            if (!checkAndRetains(retainedList, val)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            KeyValue kv = val.makeKeyValue();

            kvlist.add(kv);
        }
    }

    /**
     * The transition type gets first say. When it returns true, as on a crossfade fade in or out,
     * only its key values are used. Otherwise the state's values come first, then master values
     * the state did not set, then tweaks for the element's node.
     */
    private List<KeyValue> makeTargetKeyValuesFor(Element element, State state, TransitionType type) {
        StateValues values = element.getStateValues();

        TargetPropertyList master = getAllMasterPropertiesFor(element);
        TargetPropertyList list = values.getTargetValues(state);

        List<KeyValue> kvlist = new ArrayList<KeyValue>();
        TargetPropertyList retainedList = new TargetPropertyList();

        if (type.handle(this, state, element, master,
                list, retainedList, transitionTweaks, kvlist)) {
            return kvlist;
        }

        if (list != null) {
            addKeyValues(list, retainedList, kvlist);
        }
        addKeyValues(master, retainedList, kvlist);

        // any live values not handled yet
        addKeyValuesFor(element.getNode(), transitionTweaks, retainedList, kvlist);

        return kvlist;
    }

    /**
     * Maps each bean by identity to state, then property, then value, for the whole tree under the
     * component; free values are wrapped in Transparent.
     */
    public Map<Object, Map<State, Map<Prop, Object>>> makeStateMap() {
        ComponentState.StateMap stateMap = new ComponentState.StateMap();
        makeStateMap(stateMap, this.component);
        return stateMap;
    }

    public static Map<Object, Map<State, Map<Prop, Object>>> makeStateMap(Element root) {
        ComponentState.StateMap stateMap = new ComponentState.StateMap();
        makeStateMap(stateMap, root);
        return stateMap;
    }

    /**
     * For MASTER on a non-component element, the full reset value list stands in for the stored
     * master targets; components use what they store.
     */
    private static TargetPropertyList mapTargetValuesFor(Element e, State s) {
        if (s == MASTER && !e.isComponent()) {
            return ElementStates.getResetValuesFor(e, null, true);
        }

        StateValues stateValues = e.getStateValues();
        return stateValues.getTargetValues(s);
    }

    /**
     * Children are mapped before their parent and nested components are descended into, unlike the
     * state-data walks; a later put for the same bean, state and property replaces an earlier one.
     */
    private static void makeStateMap(StateMap stateMap, Element element) {
        for (Element child : element.getContained()) {
            makeStateMap(stateMap, child);
        }

        StateValues stateValues = element.getStateValues();

        for (State state : stateValues.getModifiedStates()) {
            TargetPropertyList tpl = ComponentState.mapTargetValuesFor(element, state);

            for (TargetPropertyValue tpv : tpl.getTargetProperties()) {
                stateMap.add(state, tpv);
            }
        }
    }

    @Override
    public String toString() {
        // Strips the brackets that List.toString adds, so "[A, B]" becomes "A, B".
        String stateString = states.toString();
        stateString = stateString.substring(1, stateString.length() - 1);
        return "ComponentState[" + component + "]{" + stateString + "}"; // NON-NLS
    }

    /**
     * Keyed by bean identity, so distinct beans that compare equal stay apart. The inner TreeMaps
     * have no comparator, so State and Prop must be naturally ordered.
     */
    private static class StateMap extends IdentityHashMap<Object, Map<State, Map<Prop, Object>>> {

        void add(State state, TargetPropertyValue tpv) {
            Map<State, Map<Prop, Object>> propToStateValues = get(tpv.getBean());
            if (propToStateValues == null) {
                propToStateValues = new TreeMap<State, Map<Prop, Object>>();
                put(tpv.getBean(), propToStateValues);
            }

            Map<Prop, Object> stateToValue = propToStateValues.get(state);
            if (stateToValue == null) {
                stateToValue = new TreeMap<Prop, Object>();
                propToStateValues.put(state, stateToValue);
            }

            Object value = tpv.getValue();

            if (tpv.isFree()) {
                value = new ComponentState.Transparent(value);
            }

            stateToValue.put(tpv.getProperty().getProp(), value);
        }
    }

    /**
     * Predicates choosing which targets cleanupPropertyTargets moves out and
     * restorePropertyTargets puts back.
     */
    abstract static class PropertySelector {

        public abstract boolean select(State s, Element e, TargetPropertyValue target);

        /**
         * Matches every target whose bean is this exact object, by identity.
         */
        public static PropertySelector valueOf(final Object bean) {
            return new PropertySelector() {
                @Override
                public boolean select(State s, Element e, TargetPropertyValue target) {
                    return target.getBean() == bean;
                }
            };
        }

        /**
         * A null property widens the match to every property of the bean.
         */
        public static PropertySelector valueOf(final Object bean, final Prop p) {
            if (p == null) {
                return valueOf(bean);
            }
            return new PropertySelector() {
                @Override
                public boolean select(State s, Element e, TargetPropertyValue target) {
                    return target.getBean() == bean && target.getProperty().equals(p);
                }
            };
        }

        /**
         * With ALL the state test adds nothing, so the simpler selector is returned; otherwise the
         * state must also pass stateSelector.
         */
        public static PropertySelector valueOf(final Object bean, final Prop p,
                final StateSelector stateSelector) {
            if (stateSelector == StateSelector.ALL) {
                return valueOf(bean, p);
            }
            return new PropertySelector() {
                @Override
                public boolean select(State s, Element e, TargetPropertyValue target) {
                    return target.getBean() == bean
                            && (p == null || target.getProperty().equals(p))
                            && stateSelector.select(s);
                }
            };
        }

        public static final PropertySelector ALL = new PropertySelector() {
            @Override
            public boolean select(State s, Element e, TargetPropertyValue target) {
                return true;
            }
        };
        public static final PropertySelector NONE = new PropertySelector() {
            @Override
            public boolean select(State s, Element e, TargetPropertyValue target) {
                return false;
            }
        };
        public static final PropertySelector ALL_BUT_MASTER = new PropertySelector() {
            @Override
            public boolean select(State s, Element e, TargetPropertyValue target) {
                return StateSelector.ALL_BUT_MASTER.select(s);
            }
        };
    }

    /**
     * Chooses states by their relation to the MASTER pseudo-state, compared by identity.
     */
    static enum StateSelector {

        ALL,
        MASTER_ONLY,
        ALL_BUT_MASTER;

        public boolean select(State s) {
            switch (this) {
                case ALL:
                    return true;
                case MASTER_ONLY:
                    return s == MASTER;
                case ALL_BUT_MASTER:
                    return s != MASTER;
            }
            throw new UnsupportedOperationException("" + this);
        }
    }

    /**
     * Runs on the FX thread after a tween's key frame fires. It leaves the next state, already set
     * by tweenToState, and the timeline alone.
     */
    private static final class CutToState implements Runnable {

        private final ComponentState states;
        private final State state;

        CutToState(ComponentState states, State state) {
            this.states = states;
            this.state = state;
        }

        @Override
        public void run() {
            states.applyStateValues(state, ApplyValues.STATE_DRIVEN);
            states.impl_setLastState(state);

        }
    }

    /**
     * Chooses between the presence and visibility checks that StateValues provides.
     */
    private static enum StatePresence {

        IS_PRESENT,
        IS_VISIBLE;

        public boolean eval(State state, Element e) {
            switch (this) {
                case IS_PRESENT:
                    return StateValues.isElementPresentIn(state, e);
                case IS_VISIBLE:
                    return StateValues.isElementVisibleIn(state, e);
            }

            throw new IllegalArgumentException(String.valueOf(this));
        }
    }

    /**
     * A string property whose value is always the held State's name. setState does not notify, so
     * callers fire fireChangedEvent themselves; this lets visitState change state silently.
     * Setting a string value is rejected.
     */
    private static class StateVariable extends SimpleStringProperty {

        private State state;

        State getState() {
            return state;
        }

        void setState(State state) {
            this.state = state;
        }

        void fireChangedEvent() {
            super.fireValueChangedEvent();
        }

        @Override
        public String get() {
            return getValue();
        }

        @Override
        public String getValue() {
            return state.getName();
        }

        @Override
        public void setValue(String v) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * STATE_DRIVEN skips free values, leaving whatever is live. RESET applies MASTER values even
     * when free, so a reset restores defaults; for other states it acts as STATE_DRIVEN.
     */
    private static enum ApplyValues {

        STATE_DRIVEN,
        RESET;

        public void apply(State state, TargetPropertyValue v) {
            switch (this) {
                case STATE_DRIVEN:
                    if (!v.isFree()) {
                        v.apply();
                    }
                    break;
                case RESET:
                    if (state == ComponentState.MASTER) {
                        v.apply();
                    } else {
                        STATE_DRIVEN.apply(state, v);
                    }
                    break;
            }
        }
    }

    public static enum TransitionType {

        PLAIN,
        CROSSFADE;

        /**
         * PLAIN always walks into children. CROSSFADE only walks into containers present in the
         * target state and drawn now.
         */
        boolean processChildren(ComponentState states, State target, Element container) {
            if (this == PLAIN) {
                return true;
            } else {
                return states.isPresentIn(container, target.getName()) && container.isDrawn();
            }
        }

        /**
         * Returns true only for CROSSFADE when visibility changes, meaning the element's key
         * values are complete. Any other case returns false and the caller builds ordinary key
         * values.
         */
        boolean handle(ComponentState states, State state, Element element,
                TargetPropertyList master, TargetPropertyList stateList,
                TargetPropertyList retainedList,
                TargetPropertyList transitionTweaks, List<KeyValue> kvlist) {
            if (this == CROSSFADE) {
                boolean visibleNow = element.isDrawn();
                boolean visibleNext = states.isVisibleIn(element, state.getName());

                // Fade out: the key value is made while the target holds 0, then the target takes
                // the node's current opacity and becomes a tweak. At opacity 0.8 the animation
                // runs toward 0 and 0.8 is restored on the next apply. Only the first tweak per
                // node is kept, so an interrupted fade keeps the original opacity.
                if (visibleNow && !visibleNext) {
                    // fade out
                    @SuppressWarnings("unchecked")
                    TargetPropertyValue val
                            = new TargetPropertyValue(
                                    PropUtils.OPACITY,
                                    element.getNode(),
                                    Integer.valueOf(0));
                    retainedList.add(val);
                    kvlist.add(val.makeKeyValue());
                    if (transitionTweaks.findTargetFor(element.getNode(), PropUtils.OPACITY) == null) {
                        val.setValue(element.getNode().getOpacity());
                        transitionTweaks.add(0, val);
                    }

                    return true;
                } else if (!visibleNow && visibleNext) {
                    // fade in
                    TargetPropertyValue targetOpacity = stateList == null ? null
                            : stateList.findTargetFor(element.getNode(), PropUtils.OPACITY);
                    // Fade in: the target opacity comes from the state, then master, then tweaks,
                    // skipping free values, and finally the node's current opacity.
                    if (targetOpacity == null || targetOpacity.isFree()) {
                        targetOpacity = master.findTargetFor(element.getNode(), PropUtils.OPACITY);
                    }
                    if (targetOpacity == null || targetOpacity.isFree()) {
                        targetOpacity = transitionTweaks.findTargetFor(element.getNode(), PropUtils.OPACITY);
                    }
                    if (targetOpacity == null || targetOpacity.isFree()) {
                        @SuppressWarnings("unchecked")
                        TargetPropertyValue opacity
                                = new TargetPropertyValue(
                                        PropUtils.OPACITY,
                                        element.getNode(),
                                        Double.valueOf(element.getNode().getOpacity()));
                        targetOpacity = opacity;
                    }
                    retainedList.add(targetOpacity);
                    kvlist.add(targetOpacity.makeKeyValue());
                    // add any tweaks
                    states.addKeyValuesFor(element.getNode(), transitionTweaks, retainedList, kvlist);

                    // apply the target state values before making the element visible
                    states.applyStateValuesRecursively(element, state, ApplyValues.STATE_DRIVEN);

                    // start fully transparent, then make visible
                    element.getNode().setOpacity(0);
                    // The state's values are applied and the node is set to opacity 0 before it is
                    // shown, so it animates up from transparent instead of flashing at full
                    // opacity.
                    element.getNode().setVisible(true);

                    // so we can restore it later.
                    if (transitionTweaks.findTargetFor(element.getNode(), PropUtils.OPACITY) == null) {
                        // The target opacity is recorded as a tweak unless the node already has
                        // one, so the next value application restores it.
                        transitionTweaks.add(0, targetOpacity);
                    }
                    return true;
                }
            }

            return false;
        }
    }
}
