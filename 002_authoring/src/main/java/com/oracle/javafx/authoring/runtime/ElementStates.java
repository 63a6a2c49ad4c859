/*
 * Static helpers that keep each component's per-state (page) property values in step with editing,
 * mostly by registering undoable actions on a Transaction. Public entry points check that a
 * selection shares one ComponentState, open a named transaction, register actions and close it.
 * The impl_ methods take those action objects and perform the ComponentState change, returning
 * whatever data a reversal needs. The singleton StateTransactionListener is registered statically
 * with TransactionManager and turns each registered property set, child addition or state rename
 * into follow-up Master or per-state stores in the same transaction. projectLoaded and
 * projectClosed attach and detach its object listening and the root component's state-change
 * hooks.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.Property;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.TransactionListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.AbstractStateAction;
import com.oracle.javafx.authoring.model.transactions.AddElementChildAction;
import com.oracle.javafx.authoring.model.transactions.AddStateAction;
import com.oracle.javafx.authoring.model.transactions.ChangeVisibilityInStateAction;
import com.oracle.javafx.authoring.model.transactions.CleanupStatePropertyTargets;
import com.oracle.javafx.authoring.model.transactions.DeleteStateAction;
import com.oracle.javafx.authoring.model.transactions.DuplicateStateAction;
import com.oracle.javafx.authoring.model.transactions.MakeElementSameAsInAction;
import com.oracle.javafx.authoring.model.transactions.MakeElementSameEverywhereAction;
import com.oracle.javafx.authoring.model.transactions.MakePropertyFreeAction;
import com.oracle.javafx.authoring.model.transactions.MakePropertyStateDrivenAction;
import com.oracle.javafx.authoring.model.transactions.MoveStatesAction;
import com.oracle.javafx.authoring.model.transactions.PasteElementChildAction;
import com.oracle.javafx.authoring.model.transactions.RemoveElementChildAction;
import com.oracle.javafx.authoring.model.transactions.RemoveElementKeyframesAction;
import com.oracle.javafx.authoring.model.transactions.RenameStateAction;
import com.oracle.javafx.authoring.model.transactions.ReparentElementChildAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.model.transactions.SetTransformsAction;
import com.oracle.javafx.authoring.model.transactions.StoreStatePropertyTarget;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.TransactionManager;
import com.oracle.javafx.authoring.model.transactions.events.ActionRegistered;
import com.oracle.javafx.authoring.model.transactions.events.TransactionEvent;
import com.oracle.javafx.authoring.panels.StatesPanel;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.ResetProperties;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utilities;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Shear;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import javax.annotation.Nonnull;

public class ElementStates {

    public static Action[] getPopupStateActions(Project project,
            ObservableList<Element> setToSequence) {
        return new Action[0];
    }

    /**
     * Command labels for state operations; the ones containing %s are String.format patterns that
     * take a state name.
     */
    public final static String CONVERT_TO_GROUP = "Convert Gadget To Group";
    public final static String CONVERT_TO_GADGET = "Convert To Gadget";
    public final static String MAKE_ACTOR_SAME = "Make Same Everywhere";
    public final static String MAKE_SAME_IN_CURRENT = "Make Same In Current State As In";
    public final static String INCLUDE_IN_ALL_STATES = "Include In All States";
    public final static String EXCLUDE_FROM_ALL_STATES = "Exclude From All States";
    public final static String INCLUDE_IN_CURRENT_STATE = "Include In Current State";
    public final static String EXCLUDE_FROM_CURRENT_STATE = "Exclude From Current State";
    public final static String EXCLUDE_FROM_TRANSITION = "Exclude From Transition";
    public final static String INCLUDE_IN_STATE = "Include In State '%s'";
    public final static String SHOW_IN_STATE = "Show In '%s'";
    public final static String EXCLUDE_FROM_STATE = "Exclude From State '%s'";
    public final static String HIDE_IN_STATE = "Hide In '%s'";
    public final static String RENAME_STATE = "Rename Page";

    /**
     * Shared zero-length result that getInitialProperties returns for transform types it does not
     * know, so nothing is stored for them.
     */
    private final static TargetPropertyValue[] EMPTY_TARGETS = new TargetPropertyValue[0];

    /**
     * Reduces the set in place to elements that have no ancestor in the set, walking breadth-first
     * from every member down through non-component elements and deleting any descendant that is
     * also a member. For example, {group G, child C of G, X} becomes {G, X}. Components are not
     * descended into, so an element inside a nested component survives even if that component is
     * in the set. A set of fewer than two elements cannot hold an ancestor and descendant pair,
     * hence the early return.
     */
    static void removeContained(final Set<Element> elements) {
        if (elements.size() < 2) {
            return;
        }
        List<Element> closure = new LinkedList<>();
        closure.addAll(elements);
        while (!closure.isEmpty()) {
            Element e = closure.get(0);
            if (!e.isComponent()) {
                for (Element c : e.getContained()) {
                    if (elements.contains(c)) {
                        elements.remove(c);
                    }
                    // The contains check queues each element once, so the walk ends even if the
                    // same element is reached from more than one member.
                    if (!closure.contains(c)) {
                        closure.add(c);
                    }
                }
            }
            closure.remove(0);
        }
    }

    /**
     * Grows the set in place with the descendants of its members, stopping at components and at
     * elements absent from the current (last) state. An absent child of a present element is still
     * added, but its own children are not. For example, with present group G holding absent child
     * C, which holds D, the set {G} becomes {G, C}.
     */
    static void addContainedIfPresent(final ComponentState states,
            final Set<Element> elements) {
        List<Element> closure = new LinkedList<>();
        closure.addAll(elements);
        String currentState = states.getLastState();
        while (!closure.isEmpty()) {
            Element e = closure.get(0);
            if (!e.isComponent() && states.isPresentIn(e, currentState)) {
                for (Element c : e.getContained()) {
                    if (!elements.contains(c)) {
                        elements.add(c);
                    }
                    if (!closure.contains(c)) {
                        closure.add(c);
                    }
                }
            }
            closure.remove(0);
        }
    }

    /**
     * Registers one MakeElementSameAsInAction per root of the selection, copying fromState onto
     * the component's current state. Descendants are dropped first by removeContained, so a child
     * is not handled a second time when its ancestor is also selected.
     */
    public static void makeElementsSameAsIn(Transaction transaction,
            ComponentState componentState, Collection<Element> elements,
            String fromState) {
        Set<Element> roots = new HashSet<>(elements);
        removeContained(roots);
        String toState = componentState.getLastState();
        for (Element e : roots) {
            AbstractAction action =
                    new MakeElementSameAsInAction(componentState, e, fromState, toState);
            transaction.register(action);
        }
    }

    /**
     * Only selected elements that are not yet present in the current state are kept. Elements that
     * are already present keep their current-state data instead of having it overwritten by
     * fromState.
     */
    public static void includeElementsAsIn(Transaction transaction,
            ComponentState componentState, Collection<Element> elements,
            String fromState) {
        Set<Element> retained = new HashSet<>();
        String toState = componentState.getLastState();
        for (Element e : elements) {
            // Every element must belong to the given ComponentState; this is checked only when
            // assertions are enabled.
            assert e.getContainingGadget().getComponentState() == componentState;
            if (componentState.isPresentIn(e, toState)) {
                continue;
            }
            retained.add(e);
        }
        makeElementsSameAsIn(transaction, componentState, retained, fromState);
    }

    /**
     * When componentState is null it is taken from the first element; every other element must
     * share it. If one does not, IllegalArgumentException is thrown before any transaction is
     * opened.
     */
    public static void includeElementsInCurrentStateAsInInTransaction(Project project,
            ComponentState componentState, Collection<Element> elements,
            String fromState) {
        for (Element e : elements) {
            if (componentState == null) {
                componentState = e.getContainingGadget().getComponentState();
            } else if (componentState != e.getContainingGadget().getComponentState()) {
                throw new IllegalArgumentException(
                        "Selected elements must be in the same component");
            }
        }
        // All actions registered by includeElementsAsIn belong to this one transaction, which is
        // closed before returning.
        Transaction transaction = project.getTransactionManager().create("transaction.include.in.current.state");
        includeElementsAsIn(transaction, componentState, elements, fromState);
        transaction.close();
    }

    /**
     * Only elements present in fromState are acted on. An element customized in more than one
     * state keeps existing but loses its keyframes for fromState. For example, an element
     * customized in A and B that is excluded from A stays in B. An element customized in one state
     * or none is removed from its container outright. An element with no container is left
     * untouched.
     */
    public static void excludeElementsFromState(Transaction transaction,
            ComponentState componentState, Collection<? extends Element> elements,
            String fromState) {
        Set<Element> retained = new HashSet<>();
        for (Element e : elements) {
            assert e.getContainingGadget().getComponentState() == componentState;
            if (!componentState.isPresentIn(e, fromState)) {
                continue;
            }
            retained.add(e);
        }
        for (Element e : retained) {
            if (componentState.getCustomizedStateCount(e) > 1) {
                transaction.register(new RemoveElementKeyframesAction(componentState, e, fromState));
            } else {
                Element parent = e.getContainer();
                if (parent != null) {
                    transaction.removeElementChild(parent, e);
                }
            }
        }
    }

    /**
     * Same single-component check as the include entry point. The state excluded from is the
     * component's current (last) state, read after the check.
     */
    public static void excludeElementsFromCurrentStateInTransaction(
            Project project, ComponentState componentState,
            Collection<Element> elements) {
        for (Element e : elements) {
            if (componentState == null) {
                componentState = e.getContainingGadget().getComponentState();
            } else if (componentState != e.getContainingGadget().getComponentState()) {
                throw new IllegalArgumentException(
                        "Selected elements must be in the same component");
            }
        }
        String fromState = componentState.getLastState();
        Transaction transaction = project.getTransactionManager().create(
                "transaction.exclude.from.current.state");
        excludeElementsFromState(transaction, componentState, elements, fromState);
        transaction.close();
    }

    /**
     * Properties that are never stored per state: element behaviors, plus the ScreenData stage
     * size, colours, font and component names. isIgnored consults this set.
     */
    private static final Set<Prop> ignoreSet = new SetBuilder<Prop>()
            .add(Prop.of(Element.class, "behaviors"))
            .add(Prop.of(ScreenData.class, "backgroundColor"))
            .add(Prop.of(ScreenData.class, "fillColor"))
            .add(Prop.of(ScreenData.class, "font"))
            .add(Prop.of(ScreenData.class, "foregroundColor"))
            .add(Prop.of(ScreenData.class, "stageHeight"))
            .add(Prop.of(ScreenData.class, "stageWidth"))
            .add(Prop.of(ScreenData.class, "componentName"))
            .add(Prop.of(ScreenData.class, "componentFullClassName"))
            .buildUnmodifiable();

    /**
     * Layout properties are tested first and are never ignored, whatever the other tests would
     * say. Any other property is ignored when it is in ignoreSet, when ResetProperties ignores its
     * name for this bean, or when the bean is a JsBehaviorInfo public interface. For an ignored
     * property, isPropertyStateDriven returns false, makePropertyFree and makePropertyStateDriven
     * do nothing, and onTransactionEvent skips propertyModified.
     */
    public static boolean isIgnored(Object bean, Prop prop) {
        if (PropUtils.isLayoutProperty(prop)) {
            return false;
        } else {
            return ignoreSet.contains(prop)
                    || ResetProperties.ignore(bean, prop.toString())
                    || JsBehaviorInfo.isPublicInterface(bean);
        }
    }

    /**
     * A non-ignored property counts as state-driven by default. The result is true when the
     * element has no containing gadget or when Master holds no target for it. It is false only
     * when Master's target is marked free.
     */
    public static boolean isPropertyStateDriven(Element element,
            Object bean, Prop property) {
        if (isIgnored(bean, property)) {
            return false;
        }
        Element component = element.getContainingGadget();
        if (component == null) {
            return true;
        }
        ComponentState componentState = component.getComponentState();
        TargetPropertyValue propertyTarget
                = componentState.findPropertyTarget(
                        "Master",
                        element, bean, property);
        if (propertyTarget == null) {
            return true;
        }
        return !propertyTarget.isFree();
    }

    /**
     * Unlike isPropertyStateDriven, this reads the target for the current (last) state rather than
     * Master. A missing target means false here, so a property with no entry in the current state
     * is not keyframed there.
     */
    public static boolean isPropertyKeyFramedInState(
            Element element, Object bean, Prop property) {
        Element component = element.getContainingGadget();
        if (isIgnored(bean, property)) {
            return false;
        }
        ComponentState componentState = component.getComponentState();
        TargetPropertyValue propertyTarget
                = componentState.findPropertyTarget(
                        componentState.getLastState(),
                        element, bean, property);

        if (propertyTarget == null) {
            return false;
        }
        return !propertyTarget.isFree();
    }

    /**
     * Starts from the selected elements present in the current state, then adds their present
     * descendants through addContainedIfPresent. Each collected element that is absent from the
     * current state can only be such a descendant, and it is removed from its container. Every
     * present one gets a MakeElementSameEverywhereAction. For example, a present group G with a
     * child C absent from the current state yields removal of C and a same-everywhere action for
     * G.
     */
    public static void makeElementsSameEverywhere(Transaction transaction,
            ComponentState componentState, Collection<Element> elements) {
        Set<Element> roots = new HashSet<>(elements);
        for (Element e : elements) {
            if (!componentState.isPresentIn(e, componentState.getLastState())) {
                roots.remove(e);
            }
        }
        addContainedIfPresent(componentState, roots);
        String currentState = componentState.getLastState();
        for (Element e : roots) {
            if (!componentState.isPresentIn(e, currentState)) {
                transaction.removeElementChild(e.getContainer(), e);
            } else {
                transaction.register(
                        new MakeElementSameEverywhereAction(
                                componentState, e));
            }
        }
    }

    /**
     * Resolves and checks the shared ComponentState the same way as the other entry points, then
     * does the work in its own transaction.
     */
    public static void makeElementsSameEverywhere(Project project,
            ComponentState componentState, Collection<Element> elements) {
        for (Element e : elements) {
            if (componentState == null) {
                componentState = e.getContainingGadget().getComponentState();
            } else if (componentState != e.getContainingGadget().getComponentState()) {
                throw new IllegalArgumentException(
                        "Selected elements must be in the same component");
            }
        }
        Transaction transaction = project.getTransactionManager().create("transaction.make.same.everywhere");
        makeElementsSameEverywhere(transaction, componentState, elements);
        transaction.close();
    }

    /**
     * Registers one MakePropertyFreeAction pairing two steps. The first stores the bean's current
     * value in Master with MAKE_FREE control. The second removes this property's targets from
     * every state except Master. Afterwards isPropertyStateDriven reads the free Master target and
     * reports false. An element without a containing gadget is only logged.
     */
    public static void makePropertyFree(final Transaction t,
            final Element element, final Object bean, final Prop property) {
        if (isIgnored(bean, property)) {
            return;
        }
        Element component = element.getContainingGadget();
        if (component == null) {
            logger.log(Level.WARNING, "Element {0} has no component!", element);
            return;
        }
        ComponentState componentState = component.getComponentState();
        StoreStatePropertyTarget action =
                new StoreStatePropertyTarget(componentState, element,
                bean, property,
                property.get(bean),
                "Master",
                StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY,
                StoreStatePropertyTarget.ChangeControlType.MAKE_FREE);

        CleanupStatePropertyTargets cleanup = new CleanupStatePropertyTargets(
                componentState, element, bean, property,
                CleanupStatePropertyTargets.Where.EVERYWHERE_BUT_IN_MASTER);

        t.register(new MakePropertyFreeAction(action, cleanup));
    }

    /**
     * Acts only on a property that is currently state-driven. Both actions go on the same
     * transaction in order. The first drops the per-state values and keeps the current value in
     * Master. The second re-requests state-driven control over that value. makePropertyStateDriven
     * re-checks isPropertyStateDriven before registering anything.
     */
    public static void makePropertySameEverywhere(
            final Transaction transaction,
            final Element e, Object bean, Prop property) {
        if (isPropertyStateDriven(e, bean, property)) {
            makePropertyFree(transaction, e, bean, property);
            makePropertyStateDriven(transaction, e, bean, property);
        }
    }

    /**
     * Returns early for ignored properties and for ones already state-driven. Otherwise it mirrors
     * makePropertyFree with MAKE_STATE_DRIVEN control: the current value goes to Master and
     * targets in every other state are cleaned up. As a result, all states begin from that one
     * Master value.
     */
    public static void makePropertyStateDriven(final Transaction t,
            final Element element, final Object bean, final Prop property) {
        if (isIgnored(bean, property)) {
            return;
        }
        if (isPropertyStateDriven(element, bean, property)) {
            return;
        }
        Element component = element.getContainingGadget();
        if (component == null) {
            logger.log(Level.WARNING, "Element {0} has no component!", element);
            return;
        }
        ComponentState componentState = component.getComponentState();
        StoreStatePropertyTarget action =
                new StoreStatePropertyTarget(componentState, element,
                bean, property,
                property.get(bean),
                "Master",
                StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY,
                StoreStatePropertyTarget.ChangeControlType.MAKE_STATE_DRIVEN);

        CleanupStatePropertyTargets cleanup = new CleanupStatePropertyTargets(
                componentState, element, bean, property,
                CleanupStatePropertyTargets.Where.EVERYWHERE_BUT_IN_MASTER);

        t.register(new MakePropertyStateDrivenAction(action, cleanup));
    }

    /**
     * Decides where a changed value is recorded. If Master's target is free, the element is on all
     * pages, or the element is customized in fewer than two states, the new value goes to Master.
     * A free target keeps its control; any other becomes state-driven. Otherwise Master is given
     * the old value with ADD_ONLY and the current state gets the new value. For example, with an
     * element customized in A and B, current state A and x changed from 10 to 20, Master gets 10
     * with ADD_ONLY and A gets 20.
     */
    private static void storePropertyValue(
            final Transaction transaction,
            final Element element,
            final String state,
            final ComponentState componentState,
            final Prop property,
            final Object bean,
            final Utilities.ValueChange changes) {
        TargetPropertyValue masterProperty =
                componentState.findPropertyTarget(
                        "Master", element,
                        bean, property);

        // A missing Master target counts as not free.
        boolean isFree = (masterProperty != null) && masterProperty.isFree();

        if (isFree || StateValues.isElementOnAllPages(element)
                || (componentState.getCustomizedStateCount(element) < 2)) {
            AbstractAction storeInMaster =
                    new StoreStatePropertyTarget(
                            componentState, element,
                            bean, property, changes.getNewValue(),
                            "Master", StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY,
                            isFree ? StoreStatePropertyTarget.ChangeControlType.NO_CHANGE
                            : StoreStatePropertyTarget.ChangeControlType.MAKE_STATE_DRIVEN);
            transaction.register(storeInMaster);
        } else {
            AbstractAction storeInMaster =
                    new StoreStatePropertyTarget(
                            componentState, element,
                            bean, property, changes.getOldValue(),
                            "Master",
                            StoreStatePropertyTarget.StoreType.ADD_ONLY);
            transaction.register(storeInMaster);

            AbstractAction storeInState =
                    new StoreStatePropertyTarget(
                            componentState, element,
                            bean, property, changes.getNewValue(),
                            state, StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY);
            transaction.register(storeInState);

        }
    }

    /**
     * Gives the identity values of a transform's properties: translation 0, scale 1, rotation
     * angle 0 about the z axis (0,0,1), shear 0, and an identity Affine matrix with zero
     * translation. storeNewTransform uses them as the old value of a newly added transform, so its
     * current settings are stored as a change away from identity.
     */
    private static TargetPropertyValue[] getInitialProperties(Transform transform) {
        if (transform instanceof Translate) {
            TargetPropertyValue[] res = {
                new TargetPropertyValue(PropUtils.Translate_X, transform, 0.0f),
                new TargetPropertyValue(PropUtils.Translate_Y, transform, 0.0f),
                new TargetPropertyValue(PropUtils.Translate_Z, transform, 0.0f)
            };
            return res;
        } else if (transform instanceof Scale) {
            TargetPropertyValue[] res = {
                new TargetPropertyValue(PropUtils.Scale_X, transform, 1.0f),
                new TargetPropertyValue(PropUtils.Scale_Y, transform, 1.0f),
                new TargetPropertyValue(PropUtils.Scale_Z, transform, 1.0f)
            };
            return res;
        } else if (transform instanceof Rotate) {
            TargetPropertyValue[] res = {
                new TargetPropertyValue(PropUtils.Rotate_ANGLE, transform, 0.0f),
                new TargetPropertyValue(Prop.of(Rotate.class, "axis"), transform, new Point3D(0, 0, 1))
            };
            return res;
        } else if (transform instanceof Shear) {
            TargetPropertyValue[] res = {
                new TargetPropertyValue(Prop.of(Shear.class, "x"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Shear.class, "y"), transform, 0.0f)
            };
            return res;
        } else if (transform instanceof Affine) {
            TargetPropertyValue[] res = {
                new TargetPropertyValue(Prop.of(Affine.class, "mxx"), transform, 1.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "mxy"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "mxz"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "myx"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "myy"), transform, 1.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "myz"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "mzx"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "mzy"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "mzz"), transform, 1.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "tx"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "ty"), transform, 0.0f),
                new TargetPropertyValue(Prop.of(Affine.class, "tz"), transform, 0.0f)
            };
            return res;
        } else {
            logger.log(Level.WARNING, "Unknown transform type: {0}. Skipping...", transform);
            return EMPTY_TARGETS;
        }
    }

    /**
     * Records a transforms-list change. Master's list starts as the node's new list in its new
     * order. If Master already holds a list, only transforms that were in it or were just added,
     * and not just deleted, are kept. For example, Master [T1] with new list [T1, T2, T3], where
     * only T3 was added, becomes [T1, T3]. With no Master entry the whole new list is stored. The
     * list is stored with NO_CHANGE control, so the list target's control is not altered.
     */
    private static void storeNewTransform(SetTransformsAction action) {
        Element element = action.getElement();
        Element component = element.getContainingGadget();
        if (component == null) {
            logger.log(Level.WARNING, "Element {0} has no component!", element);
            return;
        }
        ComponentState componentState = component.getComponentState();
        Object bean = action.getTarget();
        String state = componentState.getLastState();
        Prop property = action.getProperty();
        Transaction transaction = action.getTransaction();
        TargetPropertyValue propertyTarget
                = componentState.findPropertyTarget(
                        "Master", element, bean, PropUtils.Node_TRANSFORMS);
        List<Transform> newMasterValue = new ArrayList<>();
        newMasterValue.addAll(action.getNewValue());
        if (propertyTarget != null) {
            List<Transform> initialValue = (List<Transform>) propertyTarget.getValue();
            Set<Transform> keep = new HashSet<>();
            keep.addAll(initialValue);
            keep.addAll(action.getAddedTransforms());
            keep.removeAll(action.getDeletedTransforms());
            newMasterValue.retainAll(keep);
        }
        AbstractAction storeInMaster =
                new StoreStatePropertyTarget(
                        componentState, element,
                        bean, property, newMasterValue,
                        "Master", StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY,
                        StoreStatePropertyTarget.ChangeControlType.NO_CHANGE);
        transaction.register(storeInMaster);

        // Each deleted transform has every state target whose bean it is cleaned up, so none of
        // its property values stay behind in any state.
        Set<Transform> removed = action.getDeletedTransforms();
        for (Transform r : removed) {
            AbstractAction cleanup = new CleanupStatePropertyTargets(componentState, element, r);
            transaction.register(cleanup);
        }

        // Each property of an added transform goes through storePropertyValue, changing from its
        // identity value to its current value. This puts it in Master or in the current state by
        // the same rules as any other edit.
        Set<Transform> added = action.getAddedTransforms();
        for (Transform a : added) {
            TargetPropertyValue[] initial = getInitialProperties(a);
            for (TargetPropertyValue t : initial) {
                Prop tprop = t.getProperty().getProp();
                Object tbean = t.getBean();
                Object oldValue = t.getValue();
                Object newValue = tprop.get(tbean);
                storePropertyValue(transaction,
                        element,
                        state,
                        componentState,
                        tprop,
                        tbean,
                        Utilities.ValueChange.valueOf(oldValue, newValue));
            }
        }
    }

    /**
     * Stores an effect reference like any other property. It then cleans up the old effect's own
     * targets, but only if the element no longer reaches it through its node or any state's stored
     * values. Finally it seeds Master with the new effect's reset values using ADD_ONLY and their
     * own control types. Old and new are compared by identity, so replacing an effect with the
     * same instance does neither step.
     */
    private static void storeNewEffect(SetPropertyAction action) {
        Element element = action.getElement();
        Element component = element.getContainingGadget();
        if (component == null) {
            logger.log(Level.WARNING, "Element {0} has no component!", element);
            return;
        }
        ComponentState componentState = component.getComponentState();
        Object bean = action.getTarget();
        String state = componentState.getLastState();
        Prop property = action.getProperty();
        Transaction transaction = action.getTransaction();
        storePropertyValue(transaction,
                element,
                state,
                componentState,
                property,
                bean,
                Utilities.ValueChange.valueOf(action));

        Object newValue = action.getNewValue();
        Object oldValue = action.getOldValue();
        if (oldValue != null && oldValue != newValue
                && !isReferenced(action.getElement(), (Effect) oldValue)) {
            AbstractAction cleanup =
                    new CleanupStatePropertyTargets(componentState, element, oldValue);
            transaction.register(cleanup);
        }
        if (newValue != null && newValue != oldValue) {
            TargetPropertyList list = getResetValuesFor(element, newValue, false);
            for (TargetPropertyValue v : list.getTargetProperties()) {
                AbstractAction initReset =
                        new StoreStatePropertyTarget(componentState, element,
                        v.getBean(), v.getProperty().getProp(), v.getValue(),
                        "Master", StoreStatePropertyTarget.StoreType.ADD_ONLY,
                        StoreStatePropertyTarget.ChangeControlType.valueOf(v.getControlType()));
                transaction.register(initReset);
            }
        }
    }

    /**
     * Wraps a ResetPropertyList for the element and object in ResetProperties and converts its
     * reset values to a TargetPropertyList. With inReset true the list is first seeded from
     * Master; with obj null that seed covers every Master target of the element.
     */
    static TargetPropertyList getResetValuesFor(Element e, Object obj,
            boolean inReset) {
        return TargetPropertyList.of(new ResetProperties(
                new ResetPropertyList(e, obj, inReset)).getResetValues());
    }

    /**
     * An effect counts as referenced if it is the node's current effect or linked from it. It also
     * counts if it is, or is linked from, any Effect value stored in one of the element's modified
     * states. All comparisons are by identity, and a null effect is never referenced.
     */
    private static boolean isReferenced(Element element, Effect e) {
        Effect current = element.getNode().getEffect();
        if (e == null) {
            return false;
        }
        if (current == e) {
            return true;
        }
        if (current != null) {
            if (StageUtils.getLinkedEffects(current).contains(e)) {
                return true;
            }
        }
        StateValues v = element.getStateValues();
        for (State s : v.getModifiedStates()) {
            TargetPropertyList list = v.getTargetValues(s);
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (TargetPropertyValue tpv : list.getTargetProperties()) {
                if (tpv == null) {
                    continue;
                }
                Object av = tpv.getValue();
                if (!(av instanceof Effect)) {
                    continue;
                }
                if (av == e) {
                    return true;
                }
                if (StageUtils.getLinkedEffects((Effect) av).contains(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the ON_BOTH refresh policy.
     */
    public static void changeVisibilityIn(final Transaction transaction,
            final ComponentState componentState, final List<Element> elements,
            final String stateName,
            final boolean presence) {
        changeVisibilityIn(transaction, componentState, elements,
                stateName, presence, ChangeVisibilityInStateAction.RefreshPolicy.ON_BOTH);
    }

    /**
     * Changes presence in a named, non-Master state for the given elements and for their
     * descendants that have no visible target of their own in that state. Descendants with their
     * own entry keep it, and their subtrees are not visited. Components are not descended into.
     * The closure list grows while the first loop walks it, giving a breadth-first traversal.
     */
    public static void changeVisibilityIn(final Transaction transaction,
            final ComponentState componentState, final List<Element> elements,
            final String stateName,
            final boolean presence,
            final ChangeVisibilityInStateAction.RefreshPolicy policy) {
        assert !"Master".equals(stateName);
        logger.log(Level.FINE, "Changing presence of {0} to {1}",
                new Object[]{elements, presence});
        List<Element> closure = new LinkedList<>();
        closure.addAll(elements);
        for (int i = 0; i < closure.size(); i++) {
            Element e = closure.get(i);
            if (!e.isComponent()) {
                for (Element c : e.getContained()) {
                    if (componentState.findPropertyTarget(stateName, c,
                            c.getNode(), PropUtils.VISIBLE) == null) {
                        // A repeated child is only possible when several elements are selected,
                        // since each element has a single container; with one selected element the
                        // check is skipped.
                        if (elements.size() >= 2 && closure.contains(c)) {
                            continue;
                        }
                        closure.add(c);
                    }
                }
            }
        }
        // Only the first action gets the begin flag and only the last gets the end flag. Each flag
        // pair is intersected with the caller's policy. For example, three elements give (begin),
        // (neither) and (end), while a single element gets both flags.
        for (int i = 0; closure.size() > 0; i++) {
            boolean begin = (i + 1) == 1;
            boolean end = (closure.size() == 1);
            Element e = closure.remove(0);
            AbstractAction makePresent = new ChangeVisibilityInStateAction(
                    componentState,
                    e,
                    presence,
                    stateName,
                    ChangeVisibilityInStateAction.RefreshPolicy.intersection(
                            policy,
                            ChangeVisibilityInStateAction.RefreshPolicy.valueOf(begin, end)));
            transaction.register(makePresent);
        }
    }

    /**
     * Reset-property list bound to one element and one target object, whose Master values come
     * from the component's state model.
     */
    public static class ResetPropertyList extends ModelTracker.ResetPropertyList {

        private final Element element;
        private final boolean forReset;
        private final Object forObj;

        // The main list is told "not for reset" so that it does not seed itself from the element's
        // persisted values; this list seeds from the state model's Master values and answers
        // isForReset itself.
        ResetPropertyList(Element element, Object forObj, boolean forReset) {
            super(element, forObj, false);
            this.element = element;
            this.forReset = forReset;
            this.forObj = forObj;
            if (forReset) {
                initWithMasterValues();
            }
        }

        @Override
        public void add(PersistenceItem... values) {
            super.add(values);
        }

        /**
         * State-model Master entries are placed first in the returned list, followed by the
         * entries the superclass reports.
         */
        @Override
        public PersistenceItemList getMasterValues() {
            PersistenceItemList master = new PersistenceItemList();
            TargetPropertyList values = element.getStateValues().getTargetValues(ComponentState.MASTER);
            if (values != null) {
                master.addAll(values.getTargetProperties());
            }
            // The document's own values (the FXML model's master list) answer where Master holds none.
            master.addAll(super.getMasterValues().getTargetProperties());
            return master;
        }

        @Override
        public boolean isForReset() {
            return forReset;
        }

        public Object getForObj() {
            return forObj;
        }

        public Element getElement() {
            return element;
        }

        /**
         * Called from the constructor only when forReset is set. It adds the Master targets for
         * forObj, or all Master targets when forObj is null, and adds nothing when Master is
         * missing or empty.
         */
        private void initWithMasterValues() {
            Collection<TargetPropertyValue> initial =
                    lookupMasterPropertiesFor(element, forObj);
            super.addAll(initial);
        }
    }

    /**
     * A null target selects every Master entry; otherwise only the entries for that target are
     * returned. A missing or empty Master list yields Collections.emptyList(), which cannot be
     * added to.
     */
    static Collection<TargetPropertyValue> lookupMasterPropertiesFor(Element element, Object target) {
        TargetPropertyList master = element.getStateValues().getTargetValues(ComponentState.MASTER);
        if (master != null && !master.isEmpty()) {
            Collection<TargetPropertyValue> initial;
            if (target == null) {
                initial = master.getTargetProperties();
            } else {
                initial = master.findTargetFor(target);
            }
            return initial;
        }
        return Collections.emptyList();
    }

    /**
     * Moves the element's Master entries from the old component object onto the new one, matching
     * them by property name within the new object's class. Every old entry is removed from Master.
     * Only entries whose name exists in the new class are set on the new object and added back as
     * new entries. For example, entries for "text" and "foo" moved to a class with only "text"
     * keep "text" and drop "foo". A failed set is logged and its entry is not added back.
     */
    public static void migrateImportedComponent(Element element, Object oldComponent,
            Object newComponent) {
        Collection<TargetPropertyValue> values = lookupMasterPropertiesFor(element, oldComponent);
        ComponentState compState = element.getContainingGadget().getComponentState();
        Map<String, Prop> props = Prop.propsInClass(newComponent.getClass());
        for (TargetPropertyValue val : values) {
            compState.removeTargetProperty("Master", element, val);
            Prop p = props.get(val.getProperty().getProp().name);
            if (p != null) {
                try {
                    Prop prop = p;
                    System.out.println("Setting value  " + prop + " value " + val.getValue());
                    prop.set(newComponent, val.getValue());
                    TargetPropertyValue newValue = new TargetPropertyValue(prop, newComponent,
                            val.getControlType());
                    compState.addTargetProperty("Master", element, newValue);
                } catch (Exception ex) {
                    Logger.getLogger(ElementStates.class.getName())
                            .log(Level.WARNING, "Exception setting property to new Component {0}", ex);
                }
            }
        }
    }

    /**
     * Builds a readable dump: "states: {", then one line per modified state in the form "name":
     * list, then "}". With completeMaster set, the Master state is shown as its full reset values
     * instead of only the stored entries.
     */
    public static String printStateValues(Element e, boolean completeMaster) {
        StringBuilder sb = new StringBuilder();
        sb.append("states: {\n");
        for (State s : e.getStateValues().getModifiedStates()) {
            TargetPropertyList list;
            if (completeMaster && s == ComponentState.MASTER) {
                list = getResetValuesFor(e, null, true);
            } else {
                list = e.getStateValues().getTargetValues(s);
            }
            sb.append("\t\"").append(s).append("\": ").append(list.toString()).append("\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Prints this element followed by its state block, then recurses into every contained element,
     * including those inside nested components.
     */
    public static String printStateValuesRecursively(Element e, boolean completeMaster) {
        StringBuilder sb = new StringBuilder();
        sb.append(e).append(" ").append(printStateValues(e, completeMaster));
        for (Element c : e.getContained()) {
            sb.append(printStateValuesRecursively(c, completeMaster));
        }
        return sb.toString();
    }

    /**
     * The requestor is only checked, under assertions, to be non-null; the switch itself is left
     * entirely to ComponentState.visitState.
     */
    public static void visitState(StatesPanel requestor, ComponentState states, String stateName) {
        assert requestor != null;
        states.visitState(stateName);
    }

    /**
     * Renames the state in the ComponentState. Behavior values that name the state are rewritten
     * separately by stateRenamed, and StateTransactionListener.change forwards the rename when the
     * action is applied or reversed.
     */
    public static void impl_renameState(RenameStateAction action, String oldStateName,
            String newStateName) {
        ComponentState componentState = action.getComponentState();
        componentState.renameState(oldStateName, newStateName);
    }

    /**
     * On APPLIED the element is made the same in all states. On REVERSED the values kept by the
     * action are put back. Any other action type returns null.
     */
    public static StateValues impl_makeElementSameEverywhere(MakeElementSameEverywhereAction action, ObjectListener.ActionType actionType) {
        Element element = action.getElement();
        ComponentState states = action.getComponentState();
        switch (actionType) {
            case APPLIED:
                return states.makeSameEverywhere(element);
            case REVERSED:
                return states.revertToValues(element, action.getRemoved());
        }
        return null;
    }

    /**
     * The fromState data is snapshotted before the toState data is removed, so a call with equal
     * states puts back exactly what it took out. When toState is the current state, the element's
     * values are reapplied at once so the scene shows them. The removed data is returned for
     * impl_restoreElementAsIn.
     */
    public static List<StateData> impl_makeElementSameAsIn(MakeElementSameAsInAction action) {
        ComponentState states = action.getComponentState();
        String toState;
        Element element;
        String fromState;
        List<StateData> copy;
        List<StateData> removed;
        toState = action.getToState();
        element = action.getElement();
        fromState = action.getFromState();
        copy = states.makeStateDataFor(element, fromState);
        removed = states.removeStateData(element, toState);
        states.copyStateDataTo(copy, toState);
        if (states.getLastState().equals(toState)) {
            states.applyStateValuesRecursively(element, toState);
        }
        return removed;
    }

    /**
     * Inverse of impl_makeElementSameAsIn: drops the copied toState data, puts the earlier removed
     * data back, and reapplies the values when toState is current.
     */
    public static void impl_restoreElementAsIn(MakeElementSameAsInAction action) {
        ComponentState states = action.getComponentState();
        String toState;
        Element element;
        List<StateData> removed;
        toState = action.getToState();
        element = action.getElement();
        removed = action.getRemoved();
        states.removeStateData(element, toState);
        states.copyStateDataTo(removed, toState);
        if (states.getLastState().equals(toState)) {
            states.applyStateValuesRecursively(element, toState);
        }
    }

    /**
     * Removes the element's state data for fromState and reapplies values when that state is
     * current. The removed list is returned for impl_restoreElementKeyframes.
     */
    public static List<StateData> impl_removeElementKeyframes(RemoveElementKeyframesAction action) {
        ComponentState states = action.getComponentState();
        Element element = action.getElement();
        String fromState = action.getFromState();
        List<StateData> removed = states.removeStateData(element, fromState);
        if (states.getLastState().equals(fromState)) {
            states.applyStateValuesRecursively(element, fromState);
        }
        return removed;
    }

    /**
     * Copies the data removed by impl_removeElementKeyframes back into fromState, then reapplies
     * it if that state is showing.
     */
    public static void impl_restoreElementKeyframes(RemoveElementKeyframesAction action) {
        ComponentState states = action.getComponentState();
        Element element = action.getElement();
        String fromState = action.getFromState();
        List<StateData> removed = action.getRemoved();
        states.copyStateDataTo(removed, fromState);
        if (states.getLastState().equals(fromState)) {
            states.applyStateValuesRecursively(element, fromState);
        }
    }

    /**
     * Builds a fresh target from the action's property, bean and new value, and maps its initial
     * control type through changeControl. It adds the target to the given state and returns it so
     * a later removal can name it.
     */
    public static TargetPropertyValue impl_addTargetPropertyFor(StoreStatePropertyTarget action, ComponentState componentState, String state, StoreStatePropertyTarget.ChangeControlType changeControl) {
        TargetPropertyValue target = new TargetPropertyValue(action.getProperty(), action.getTarget(), action.getNewValue());
        target.setControlType(changeControl.change(target.getControlType()));
        componentState.addTargetProperty(state, action.getElement(), target);
        return target;
    }

    /**
     * Unlike impl_addTargetPropertyFor, this sets the free flag directly instead of mapping a
     * control type.
     */
    public static void addTargetProperty(String stateName, ComponentState componentState, Element element, Object container, Prop property, Object value, boolean isFree) {
        TargetPropertyValue tpv = new TargetPropertyValue(property, container, value);
        tpv.setFree(isFree);
        componentState.addTargetProperty(stateName, element, tpv);
    }

    public static boolean impl_removeTargetPropertyFor(StoreStatePropertyTarget action, ComponentState componentState, String state, TargetPropertyValue propertyTarget) {
        return componentState.removeTargetProperty(state, action.getElement(), propertyTarget);
    }

    /**
     * The control type is updated on the existing target before its value is changed. The result
     * is whatever ComponentState.changeTargetPropertyValue returns.
     */
    public static Object impl_changeTargetPropertyFor(StoreStatePropertyTarget action, ComponentState componentState, String state, TargetPropertyValue propertyTarget, Object newValue, StoreStatePropertyTarget.ChangeControlType changeControl) {
        propertyTarget.setControlType(changeControl.change(propertyTarget.getControlType()));
        return componentState.changeTargetPropertyValue(state, action.getElement(), propertyTarget, newValue);
    }

    /**
     * Maps the two cleanup scopes to state selectors; any other Where value throws
     * IllegalArgumentException carrying its name.
     */
    private static ComponentState.StateSelector getStateSelector(CleanupStatePropertyTargets.Where where) {
        switch (where) {
            case EVERYWHERE:
                return ComponentState.StateSelector.ALL;
            case EVERYWHERE_BUT_IN_MASTER:
                return ComponentState.StateSelector.ALL_BUT_MASTER;
            default:
                throw new IllegalArgumentException(String.valueOf(where));
        }
    }

    /**
     * Removes the targets matching the action's bean, property and scope, and returns them as
     * StateValues for the restore step.
     */
    public static StateValues impl_cleanupPropertyTargets(CleanupStatePropertyTargets action) {
        ComponentState componentState = action.getComponentState();
        ComponentState.PropertySelector selector = ComponentState.PropertySelector.valueOf(
                action.getBean(), action.getProperty(), getStateSelector(action.getWhere()));
        return componentState.cleanupPropertyTargets(action.getElement(), selector);
    }

    /**
     * Puts back everything the cleanup removed. The ALL selector is used whatever scope did the
     * removing, since the removed data holds only what was taken.
     */
    public static void impl_restorePropertyTargets(CleanupStatePropertyTargets action) {
        ComponentState componentState = action.getComponentState();
        componentState.restorePropertyTargets(action.getElement(),
                ComponentState.PropertySelector.ALL, action.getRemoved());
    }

    /**
     * Adds the state at the index, then restores data passed in. A non-empty list lets a removed
     * state come back with its contents. Finally the component is cut to the new state so it
     * becomes the current one.
     */
    public static String impl_addNewState(AbstractStateAction action, ComponentState states, String stateName, List<StateData> restore, int index) {
        String newState = states.addNewState(index, stateName);
        if (!restore.isEmpty()) {
            states.restoreStateData(restore);
        }
        states.cutToState(newState);
        return newState;
    }

    /**
     * The original state's data is snapshotted before the new state exists. The new state is added
     * at ComponentState's default position, filled with the copy if there is any, and made
     * current.
     */
    public static String impl_duplicateState(AbstractStateAction action, ComponentState states, String originalStateName, String newStateName) {
        List<StateData> copy = states.makeStateDataFor(originalStateName);
        String newState = states.addNewState(newStateName);
        if (!copy.isEmpty()) {
            states.copyStateDataTo(copy, newState);
        }
        states.cutToState(newState);
        return newState;
    }

    /**
     * The component is cut to lastState before the removal, so the state being removed is no
     * longer the current one. The removed data is returned and can be handed to impl_addNewState
     * for restoration.
     */
    public static List<StateData> impl_removeState(AbstractStateAction action, ComponentState states, String stateName, String lastState) {
        states.cutToState(lastState);
        return states.removeState(stateName);
    }

    /**
     * newStates is the complete new order, as computed by moveStatesInTransaction.
     */
    public static void impl_moveStates(AbstractStateAction action, ComponentState states, List<String> newStates) {
        states.moveStates(newStates);
    }

    public static void refreshContained(Element e) {
    }

    public static void setContainmentOn(Element element, Containment containment) {
        element.setContainment(containment);
    }

    /**
     * An element without a containing gadget is treated as present.
     */
    public static boolean isPresentInCurrentState(Element element) {
        Element component = element.getContainingGadget();
        if (component == null) {
            return true;
        }
        ComponentState states = component.getComponentState();
        return states.isPresentIn(element, states.getLastState());
    }

    /**
     * Resets only the root element's ComponentState.
     */
    public static void reset(Project project) {
        Element component = project.getScreenData().getRootElement();
        component.getComponentState().reset();
    }

    /**
     * Copies the stage width and height onto the root node's prefWidth and prefHeight through the
     * transaction. The lookup is by the node's class, and a class without such a layout property
     * gets null and is skipped. If setProperty registers a SetPropertyAction, that action comes
     * back through onTransactionEvent and is recorded, because layout properties are never
     * ignored.
     */
    public static void updateRootSize(Transaction transaction, ScreenData data) {
        Element root = data.getRootElement();
        Node rootNode = root.getNode();
        final Prop PREF_WIDTH = PropUtils.LayoutProperties.valueOf(rootNode.getClass(), "prefWidth");
        final Prop PREF_HEIGHT = PropUtils.LayoutProperties.valueOf(rootNode.getClass(), "prefHeight");
        if (PREF_WIDTH != null) {
            transaction.setProperty(root, rootNode, PREF_WIDTH, data.getStageWidth(), null);
        }
        if (PREF_HEIGHT != null) {
            transaction.setProperty(root, rootNode, PREF_HEIGHT, data.getStageHeight(), null);
        }
    }

    /**
     * Dispatches each registered action. A SetPropertyAction on a non-ignored property is recorded
     * per state. A change to stageWidth or stageHeight also resizes the root, even though those
     * two properties are themselves in ignoreSet. Child additions, including pastes, go to
     * newElementAdded, and state renames go to stateRenamed. Other events are ignored.
     */
    private static void onTransactionEvent(TransactionEvent event) {
        if (event instanceof ActionRegistered) {
            ActionRegistered actionEvent = (ActionRegistered) event;
            if (actionEvent.getAction() instanceof SetPropertyAction) {
                SetPropertyAction setProperty = (SetPropertyAction) actionEvent.getAction();
                if (!isIgnored(setProperty.getTarget(), setProperty.getProperty())) {
                    propertyModified(setProperty);
                }
                if (setProperty.getTarget() instanceof ScreenData) {
                    ScreenData data = (ScreenData) setProperty.getTarget();
                    String name = setProperty.getProperty().name;
                    if (name.equals("stageWidth") || name.equals("stageHeight")) {
                        updateRootSize(setProperty.getTransaction(), data);
                    }
                }
            } else if (actionEvent.getAction() instanceof AddElementChildAction) {
                AddElementChildAction addElement = (AddElementChildAction) actionEvent.getAction();
                newElementAdded(addElement);
            } else if (actionEvent.getAction() instanceof RenameStateAction) {
                RenameStateAction rename = (RenameStateAction) actionEvent.getAction();
                stateRenamed(rename);
            }
        }
    }

    /**
     * True only for the visible property of the element's own node; visibility of any other bean
     * is handled as an ordinary value.
     */
    private static boolean isVisibilityModified(Element element, Object bean, Prop property) {
        if (element == null || property == null || bean == null) {
            return false;
        }
        return PropUtils.VISIBLE.equals(property) && (bean == element.getNode());
    }

    /**
     * True for the node's effect property and for the "input" property of any Effect, so changes
     * deep in an effect chain take the effect path.
     */
    private static boolean isEffectAdded(Element element, Object bean, Prop property) {
        if (element == null || property == null || bean == null) {
            return false;
        }
        if (PropUtils.Node_EFFECT.equals(property)) {
            return true;
        }
        if (bean instanceof Effect && property.equals(Prop.of(bean.getClass(), "input"))) {
            return true;
        }
        return false;
    }

    /**
     * All selected elements must share one ComponentState, or IllegalArgumentException is thrown
     * before any transaction is opened. The transaction is named with the target state.
     */
    public static void showElementsInStateInTransaction(Project project,
            Element[] selection, String state) {
        ComponentState states = null;
        for (Element e : selection) {
            if (states == null) {
                states = e.getContainingGadget().getComponentState();
            } else if (states != e.getContainingGadget().getComponentState()) {
                throw new IllegalArgumentException(
                        "Selected elements must be in the same component");
            }
        }
        Transaction transaction = project.getTransactionManager().create(
                "transaction.show.in.state", state);
        changeVisibilityIn(transaction, states, Arrays.asList(selection), state, true);
        transaction.close();
    }

    /**
     * Mirror of showElementsInStateInTransaction with presence set to false.
     */
    public static void hideElementsInStateInTransaction(Project project,
            Element[] selection, String state) {
        ComponentState states = null;
        for (Element e : selection) {
            if (states == null) {
                states = e.getContainingGadget().getComponentState();
            } else if (states != e.getContainingGadget().getComponentState()) {
                throw new IllegalArgumentException(
                        "Selected elements must be in the same component");
            }
        }
        Transaction transaction = project.getTransactionManager().create(
                "transaction.hide.in.state", state);
        changeVisibilityIn(transaction, states, Arrays.asList(selection), state, false);
        transaction.close();
    }

    /**
     * Passes a null name to AddStateAction and returns the name the action reports.
     */
    private static String addStateInTransaction(Transaction t, Element component, int index) {
        assert component.isComponent();
        AddStateAction action = new AddStateAction(component, null, index);
        t.register(action);
        return action.getStateName();
    }

    /**
     * Delegates with index -1 in a transaction of its own.
     */
    public static String addStateInTransaction(Project project, Element component) {
        assert component.isComponent();
        Transaction transaction = project.getTransactionManager().create("transaction.new.state");
        String newState = addStateInTransaction(transaction, component, -1);
        transaction.close();
        return newState;
    }

    public static String addStateInTransaction(Project project, Element component, int index) {
        assert component.isComponent();
        Transaction transaction = project.getTransactionManager().create("transaction.new.state");
        String newState = addStateInTransaction(transaction, component, index);
        transaction.close();
        return newState;
    }

    /**
     * Asserts that the component has more than one state. deleteCurrentStateInTransaction passes
     * null for the state, and the deleted name is read back from the action.
     */
    private static String deleteStateInTransaction(Transaction t, Element component, String state) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 1;
        DeleteStateAction action = new DeleteStateAction(component, state);
        t.register(action);
        return action.getStateName();
    }

    public static String deleteCurrentStateInTransaction(Project project, Element component) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 1;
        Transaction transaction = project.getTransactionManager().create("transaction.delete.state");
        String oldState = deleteStateInTransaction(transaction, component, null);
        transaction.close();
        return oldState;
    }

    /**
     * Returns the deleted names in the order given, all deleted in one transaction.
     */
    public static List<String> deleteStatesInTransaction(Project project, Element component,
            List<String> states) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 1;
        Transaction transaction = project.getTransactionManager().create("transaction.delete.states");
        List<String> oldStates = new ArrayList<>();
        for (String state : states) {
            oldStates.add(deleteStateInTransaction(transaction, component, state));
        }
        transaction.close();
        return oldStates;
    }

    /**
     * Registers a DuplicateStateAction for the state, or for null as passed by the current-page
     * entry point, and returns the name it created.
     */
    private static String duplicatePageWithSharedState(Transaction t, Element component, String state) {
        assert component.isComponent();
        DuplicateStateAction action = new DuplicateStateAction(component, state);
        t.register(action);
        return action.getCreatedStateName();
    }

    public static String duplicateCurrentPageWithSharedState(Project project, Element component) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 0;
        Transaction transaction = project.getTransactionManager().create("transaction.duplicate.page.shared.state");
        String newState = duplicatePageWithSharedState(transaction, component, null);
        transaction.close();
        return newState;
    }

    /**
     * Copies a page with new elements rather than through DuplicateStateAction. A null state means
     * the current one. Copies of each direct child present in that state are built before any
     * action is registered. The new state is then added, which makes it current, as the assert
     * checks, and the copies are pasted into the component with the SIMPLE method.
     */
    private static String duplicatePage(Transaction t, Element component, String state) {
        assert component.isComponent();
        ComponentState states = component.getComponentState();
        if (state == null) {
            state = states.getLastState();
        }
        List<Element> list = new ArrayList<>();
        for (Element e : component.getContained()) {
            if (!states.isPresentIn(e, state)) {
                continue;
            }
            list.add(new ElementCopy(component, e, state).makeCopy());
        }
        String newName = states.makeNewStateName(state);
        AddStateAction action = new AddStateAction(component, newName);
        t.register(action);
        assert states.getLastState().equals(newName);
        for (Element e : list) {
            t.pasteElementChild(component,
                    new ElementPaste(component, e, ElementPaste.PasteMethod.SIMPLE).toPaste(t),
                    ElementPaste.PasteMethod.SIMPLE);
        }
        return action.getStateName();
    }

    public static String duplicateCurrentPage(Project project, Element component) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 0;
        Transaction transaction = project.getTransactionManager().create("transaction.duplicate.page");
        String newState = duplicatePage(transaction, component, null);
        transaction.close();
        return newState;
    }

    /**
     * Utils.reorder computes the complete new order from the current state list, the moved names
     * and the drop index. The action then carries that full list.
     */
    private static void moveStatesInTransaction(Transaction t, Element component,
            List<String> statesToMove, int dropIndex) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 1;
        List<String> newStates = Utils.reorder(component.getComponentState().getStates(),
                statesToMove, dropIndex);
        MoveStatesAction action = new MoveStatesAction(component, newStates);
        t.register(action);
    }

    public static void moveStatesInTransaction(Project project, Element component,
            List<String> statesToMove, int dropIndex) {
        assert component.isComponent();
        assert component.getComponentState().getStateCount() > 1;
        Transaction transaction = project.getTransactionManager().create("transaction.move.states");
        moveStatesInTransaction(transaction, component, statesToMove, dropIndex);
        transaction.close();
    }

    /**
     * Runs run() with the thread-local ignoreUnknownChanges flag set, so
     * StateTransactionListener.unknownChanges returns early meanwhile. The previous value is put
     * back in finally, which keeps nested calls and exceptions from leaving the flag on. A thread
     * that never set it reads null, which counts as not ignoring.
     */
    private static abstract class WithIgnoreUnknownChanges implements InvalidationListener {

        @Override
        public void invalidated(Observable valueModel) {
            Boolean old = StateTransactionListener.INSTANCE.ignoreUnknownChanges.get();
            StateTransactionListener.INSTANCE.ignoreUnknownChanges.set(true);
            try {
                run();
            } finally {
                StateTransactionListener.INSTANCE.ignoreUnknownChanges.set(old);
            }
        }

        abstract void run();
    }

    /**
     * Per-project hooks on a component's lastState and nextState properties that forward changes
     * to the project's TransactionManager as unknown changes. The handler stores itself in the
     * node's properties map so that the static release can find it again.
     */
    private static class StateChangedHandler {

        /**
         * Key for the handler in the node's properties map.
         */
        private final static String KEY = StateChangedHandler.class.getName();
        private final Project project;

        private StateChangedHandler(Project project) {
            this.project = project;
        }
        /**
         * A change of the last (current) state is reported as unknown changes having happened.
         */
        private final InvalidationListener lastStateListener = new WithIgnoreUnknownChanges() {

            @Override
            void run() {
                project.getTransactionManager().notifyUnknownChanges();
            }
        };
        /**
         * A change of the next state is reported as unknown changes starting.
         */
        private final InvalidationListener nextStateListener = new WithIgnoreUnknownChanges() {

            @Override
            void run() {
                project.getTransactionManager().notifyUnknownChangesStarting();
            }
        };

        public void register(Element component) {
            assert component.isComponent();
            ComponentState states = component.getComponentState();
            states.lastStateProperty().addListener(lastStateListener);
            states.nextStateProperty().addListener(nextStateListener);
            Map<Object, Object> properties = component.getNode().getProperties();
            properties.put(KEY, this);
        }

        /**
         * Removes both listeners and the map entry; a node with no stored handler is left as it
         * is.
         */
        public static void release(Element component) {
            ComponentState states = component.getComponentState();
            Node node = component.getNode();
            Map<Object, Object> properties = node.getProperties();
            StateChangedHandler listener = (StateChangedHandler) properties.get(KEY);
            if (listener != null) {
                states.lastStateProperty().removeListener(listener.lastStateListener);
                states.nextStateProperty().removeListener(listener.nextStateListener);
                properties.remove(KEY);
            }
        }
    }

    /**
     * Checks, under assertions, that the rename really changes the name and belongs to this
     * component's state. It then rewrites behavior values that name the old state throughout the
     * component.
     */
    private static void stateRenamed(RenameStateAction action) {
        Transaction t = action.getTransaction();
        Element component = action.getElement();
        ComponentState states = action.getComponentState();
        String oldName = action.getOldStateName();
        String newName = action.getNewStateName();
        assert component.isComponent();
        assert states == component.getComponentState();
        assert newName != null && !newName.equals(oldName);
        renameStateInChildren(t, states, component, oldName, newName);
    }

    /**
     * Nested components have their own behaviors updated but are not descended into, because their
     * contents answer to the nested component's states.
     */
    private static void renameStateInChildren(Transaction t,
            ComponentState states, Element element, String oldName, String newName) {
        for (Element e : element.getContained()) {
            renameStateInBehaviors(t, states, e, oldName, newName);
            if (!e.isComponent()) {
                renameStateInChildren(t, states, e, oldName, newName);
            }
        }
    }

    private static void renameStateInBehaviors(Transaction t,
            ComponentState states, Element element,
            String oldName, String newName) {
        for (Behavior b : element.getBehaviors()) {
            renameStateInBehavior(t, states, element, b, oldName, newName);
        }
    }

    /**
     * For each behavior property marked with metadata "state" set to TRUE, a Master value equal to
     * oldName is rewritten to newName. For example, a target of "Page1" becomes "Intro" when Page1
     * is renamed Intro. Non-free per-state values are handled the same way. Where a state has no
     * value, or a free one in the new-named state, the live property is set instead. That happens
     * only when the current state is newName and the property still holds oldName. Any exception
     * is logged so that the rename itself goes on.
     */
    private static void renameStateInBehavior(Transaction t, ComponentState states,
            Element element,
            Behavior behavior, String oldName, String newName) {
        try {
            Info info = Info.getFor(behavior);
            for (PropertySet s : info.getCategories()) {
                for (PropertyMeta p : s.getProperties()) {
                    if (p instanceof Property && Boolean.TRUE.equals(((Property) p).get("state"))) {
                        Prop prop = p.getProp();
                        TargetPropertyValue tpv = states.findPropertyTarget("Master", element, behavior, prop);
                        if (tpv != null) {
                            if (oldName.equals(tpv.getValue())) {
                                AbstractAction storeInMaster =
                                        new StoreStatePropertyTarget(
                                        states, element,
                                        behavior, prop, newName,
                                        "Master", StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY,
                                        StoreStatePropertyTarget.ChangeControlType.NO_CHANGE);
                                t.register(storeInMaster);
                            }
                        }
                        for (String st : states.getStates(element)) {
                            TargetPropertyValue stpv = states.findPropertyTarget(st, element, behavior, prop);
                            if (stpv != null && !stpv.isFree() && oldName.equals(stpv.getValue())) {
                                AbstractAction storeInState =
                                        new StoreStatePropertyTarget(
                                        states, element,
                                        behavior, prop, newName,
                                        st, StoreStatePropertyTarget.StoreType.ADD_OR_MODIFY,
                                        StoreStatePropertyTarget.ChangeControlType.NO_CHANGE);
                                t.register(storeInState);
                            } else if ((stpv == null || (stpv.isFree() && newName.equals(st)))
                                    && newName.equals(states.getLastState())
                                    && oldName.equals(prop.get(behavior))) {
                                t.setProperty(element, behavior, prop, newName, oldName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to rename state in behavior: " + e, e);
        }
    }

    /**
     * Equal names register nothing.
     */
    static void renameState(@Nonnull Transaction t, @Nonnull Element component,
            @Nonnull String oldName, @Nonnull String newName) {
        assert component.isComponent();
        if (oldName.equals(newName)) {
            return;
        }
        RenameStateAction action = new RenameStateAction(component, oldName, newName);
        t.register(action);
    }

    public static void renameStateInTransaction(Project project,
            Element component, String oldName, String newName) {
        Transaction transaction = project.getTransactionManager().create("transaction.rename.page");
        renameState(transaction, component, oldName, newName);
        transaction.close();
    }

    /**
     * Singleton with two roles. As a TransactionListener it is registered statically and routes
     * events to onTransactionEvent. As an ObjectListener, added per project, it records components
     * whose children change, forwards state renames, and refreshes the recorded components when
     * unknown changes are announced.
     */
    private final static class StateTransactionListener implements TransactionListener, ObjectListener {

        /**
         * Set to FALSE only on the thread that constructs the singleton; other threads start with
         * null, which unknownChanges treats as not ignoring.
         */
        public final ThreadLocal<Boolean> ignoreUnknownChanges = new ThreadLocal<>();

        private StateTransactionListener() {
            // INSTANCE is still null while make() runs the constructor, so the assertion fails
            // only for a second construction.
            assert (INSTANCE == null) : "This class is a singleton class. An instance already exists";
            ignoreUnknownChanges.set(Boolean.FALSE);
        }

        @Override
        public void receive(TransactionEvent event) {
            logger.log(Level.FINE, "TransactionEvent: {0}", event);
            onTransactionEvent(event);
        }

        private static StateTransactionListener make() {
            StateTransactionListener listener =  new StateTransactionListener();
            TransactionManager.addStaticListener(listener);
            return listener;
        }

        /**
         * Initialized with the nested class. Loading ElementStates reaches it through
         * TRANSACTIONS, so the static listener is registered as soon as ElementStates is
         * initialized.
         */
        private static final StateTransactionListener INSTANCE = make();
        /**
         * Components whose children were added, removed or reparented since the last
         * unknownChanges call; that method drains the set.
         */
        private final java.util.Set<Element> components = new HashSet<>();

        /**
         * For structural child changes, the actor's gadget is recorded for a later refresh. For
         * renames, ComponentState is told old to new on APPLIED and new to old on REVERSED.
         */
        @Override
        public void change(AbstractAction action, ActionType type, Object o, Prop prop, Element actor) {
            if (((action instanceof AddElementChildAction)
                    || (action instanceof RemoveElementChildAction)
                    || (action instanceof ReparentElementChildAction))) {
                Element component = actor.getGadget();
                if (component != null) {
                    components.add(component);
                } else {
                    logger.log(Level.SEVERE, "Element has no component: {0}", actor);
                }
            } else if (action instanceof RenameStateAction) {
                RenameStateAction rename = (RenameStateAction) action;
                ComponentState states = rename.getComponentState();
                switch (type) {
                    case APPLIED:
                        states.stateRenamed(rename.getOldStateName(), rename.getNewStateName());
                        break;
                    case REVERSED:
                        states.stateRenamed(rename.getNewStateName(), rename.getOldStateName());
                        break;
                }
            }
        }

        @Override
        public void unknownChangesStarting(Project project) {
        }

        /**
         * Does nothing while the thread-local flag is set. With nothing recorded, only the root
         * component's revision count is bumped. Otherwise each recorded component is refreshed and
         * then removed one at a time until the set is empty. Any component added to the set during
         * a refresh is processed before the loop ends.
         */
        @Override
        public void unknownChanges(Project project) {
            if (Boolean.TRUE.equals(ignoreUnknownChanges.get())) {
                return;
            }
            if (components.isEmpty()) {
                project.getScreenData().getRootElement().getComponentState().updateRevisionCount();
            }
            while (!components.isEmpty()) {
                Element component = components.iterator().next();
                ComponentState states = component.getComponentState();
                if (states != null) {
                    states.refreshState();
                }
                components.remove(component);
            }
        }

    }
    /**
     * Public handle on the singleton, whose initialization also registers it with
     * TransactionManager.
     */
    public final static TransactionListener TRANSACTIONS = StateTransactionListener.INSTANCE;
    private final static Logger logger
            = Logger.getLogger(ElementStates.class.getName());

    /**
     * Adds the object listener and hooks the root component's state changes; projectClosed undoes
     * both. Only the root component gets a StateChangedHandler.
     */
    public static void projectLoaded(Project project) {
        project.getTransactionManager().addObjectListener(StateTransactionListener.INSTANCE);
        StateChangedHandler stateChanged = new StateChangedHandler(project);
        stateChanged.register(project.getScreenData().getRootElement());
    }

    public static void projectClosed(Project project) {
        project.getTransactionManager().removeObjectListener(StateTransactionListener.INSTANCE);
        StateChangedHandler.release(project.getScreenData().getRootElement());
    }

    public static void refreshState(ComponentState componentState) {
        componentState.refreshState();
    }

    /**
     * Records each component's last and next state, with time 0, into stateMap. With overrides
     * false, an existing entry is kept. It recurses into every child whose node is tree-visible,
     * including the contents of nested components.
     */
    public static void storeComponentStates(Element rootElement,
            Map<Element, Transaction.PointInTime> stateMap,
            boolean overrides) {
        if (rootElement.isComponent()) {
            ComponentState states = rootElement.getComponentState();
            if (overrides || !stateMap.containsKey(rootElement)) {
                Transaction.PointInTime point = new Transaction.PointInTime(
                        states.getLastState(), states.getNextState(), 0L);
                stateMap.put(rootElement, point);
            }
        }
        for (Element child : rootElement.getContained()) {
            if (com.sun.javafx.scene.NodeHelper.isTreeVisible(child.getNode())) {
                storeComponentStates(child, stateMap, overrides);
            }
        }
    }

    /**
     * Nothing happens for null arguments, for a non-component, for a component already on this
     * transition, or when either state no longer exists. Otherwise the component is cut to
     * lastState.
     */
    public static void restoreStatesIfNeeded(Element gadget,
            String lastState, String nextState, long time) {
        if (gadget == null || lastState == null || nextState == null) {
            return;
        }
        if (!gadget.isComponent()) {
            return;
        }
        ComponentState states = gadget.getComponentState();
        boolean sameTransition
                = lastState.equals(states.getLastState())
                && nextState.equals(states.getNextState());
        if (sameTransition) {
            return;
        }
        if (!states.hasState(lastState)) {
            return;
        }
        if (!states.hasState(nextState)) {
            return;
        }
        if (!sameTransition) {
            states.cutToState(lastState);
        }
    }

    /**
     * Falls back to the transient states kept on the node when the element has no loaded
     * ComponentState.
     */
    public static ComponentState getLoadedComponentState(Element root) {
        if (root.getComponentState() != null) {
            return root.getComponentState();
        }
        return getTransientComponentState(root);
    }

    public static ComponentState getTransientComponentState(Element element) {
        return Element.getTransientStates(element.getNode());
    }

    /**
     * Returns null when the element has no Master list or no entry for this target and property.
     */
    public static TargetPropertyValue findInMaster(Element element, Object target, Prop prop) {
        TargetPropertyList master
                = element.getStateValues().getTargetValues(ComponentState.MASTER);
        TargetPropertyValue property
                = null;
        if (master != null) {
            property = master.findTargetFor(target, prop);
        }
        return property;
    }

    /**
     * Writes straight into the element's StateValues without registering an action. It creates the
     * Master list if it is missing, then updates a matching entry in place or appends a new one.
     */
    public static void storeInMaster(Element element, Object target, Prop property, Object val) {
        TargetPropertyList master
                = element.getStateValues().getTargetValues(ComponentState.MASTER);
        TargetPropertyValue tpv
                = null;
        if (master != null) {
            tpv = master.findTargetFor(target, property);
        } else {
            master = new TargetPropertyList();
            element.getStateValues().setTargetValues(ComponentState.MASTER, master);
        }
        if (tpv == null) {
            tpv = new TargetPropertyValue(property, target, val);
            master.add(tpv);
        } else {
            tpv.setValue(val);
        }
    }

    /**
     * Lists the states in which the element or any descendant has data, in the component's state
     * order. Descent stops at nested components. For example, states [A, B, C] with the element in
     * A and a child in C give [A, C]. Without a gadget, the transient states are used; with none
     * at all the result is empty.
     */
    public static List<String> getElementStatesList(Element element) {
        Element gadget = element.getGadget();
        ComponentState states;
        if (gadget != null) {
            states = gadget.getComponentState();
        } else {
            states = ElementStates.getTransientComponentState(element);
        }
        if (states == null) {
            assert element.getStateValues().getCustomizedStateCount() == 0;
            return Collections.emptyList();
        }
        List<String> stateList = new ArrayList<>(states.getStates());
        Set<String> closure = new HashSet<>();
        closure.addAll(states.getStates(element));
        addChildrenStates(states, element, closure);
        stateList.retainAll(closure);
        return stateList;
    }

    /**
     * Stops as soon as the closure holds as many names as the component has states, since further
     * walking cannot add one. A nested component contributes its own states, but its contents are
     * not walked.
     */
    static void addChildrenStates(ComponentState states, Element element,
            Set<String> closure) {
        if (closure.size() == states.getStateCount()) {
            return;
        }
        for (Element e : element.getContained()) {
            closure.addAll(states.getStates(e));
            if (closure.size() == states.getStateCount()) {
                return;
            }
            if (e.isComponent()) {
                continue;
            }
            addChildrenStates(states, e, closure);
        }
    }

    /**
     * Makes the new group present in every state where any of its content, or the content's
     * descendants, has data. States where it is already present are skipped. For example, content
     * in A and C makes the group present in A and C. The NEVER refresh policy is used, and
     * collection stops once every state has been found.
     */
    public static void setGroupPresence(Transaction transaction,
            Element newgroup, ObservableList<Element> content) {
        Element component = newgroup.getContainingGadget();
        ComponentState states = component.getComponentState();
        Set<String> groupStates = new HashSet<>();
        int max = states.getStateCount();
        for (Element e : content) {
            if (groupStates.size() >= max) {
                break;
            }
            groupStates.addAll(states.getStates(e));
            if (e.isComponent()) {
                continue;
            }
            addChildrenStates(states, e, groupStates);
        }
        for (String s : groupStates) {
            if (!states.isPresentIn(newgroup, s)) {
                changeVisibilityIn(transaction, states, Collections.singletonList(newgroup),
                        s, true, ChangeVisibilityInStateAction.RefreshPolicy.NEVER);
            }
        }
    }

    /**
     * Seeds Master for the new child and its descendants, not descending into nested components.
     * The list grows while it is walked, giving breadth-first order. A normal addition then makes
     * the child, and its descendants without a visible entry, present in the current state. A
     * special paste instead applies the existing state values to the child.
     */
    private static void newElementAdded(AddElementChildAction action) {
        List<Element> added = new ArrayList<>();
        Element component = action.getParent().getGadget();
        if (component == null) {
            logger.log(Level.SEVERE, "New Element has no component: {0}", action.getParent());
            return;
        }
        boolean isSpecial = false;
        if (action instanceof PasteElementChildAction) {
            isSpecial = ((PasteElementChildAction) action).isSpecial();
        }
        ComponentState componentState = component.getComponentState();
        Transaction transaction = action.getTransaction();
        added.add(action.getChild());
        for (int i = 0; i < added.size(); i++) {
            Element e = added.get(i);
            if (e.isComponent()) {
                continue;
            }
            for (Element c : e.getContained()) {
                added.add(c);
            }
        }

        for (Element a : added) {
            // The transforms list is copied, so later edits of the node's list do not alter the
            // stored Master value. It is added as free, while visibility is stored as false and
            // state-driven. Each element is therefore hidden in states where it has not been made
            // present.
            ObservableList<Transform> transforms = a.getNode().getTransforms();
            List<Transform> newValue = new ArrayList<>(transforms);
            AbstractAction storeInMaster =
                    new StoreStatePropertyTarget(
                            componentState, a,
                            a.getNode(), PropUtils.Node_TRANSFORMS, newValue,
                            "Master", StoreStatePropertyTarget.StoreType.ADD_ONLY,
                            StoreStatePropertyTarget.ChangeControlType.MAKE_FREE);
            transaction.register(storeInMaster);
            AbstractAction presenceInMaster =
                    new StoreStatePropertyTarget(
                            componentState, a,
                            a.getNode(), PropUtils.VISIBLE, false,
                            "Master", StoreStatePropertyTarget.StoreType.ADD_ONLY,
                            StoreStatePropertyTarget.ChangeControlType.MAKE_STATE_DRIVEN);
            transaction.register(presenceInMaster);

            // The element's reset values are also seeded into Master with ADD_ONLY, each keeping
            // its own control type.
            TargetPropertyList list = getResetValuesFor(a, null, false);

            for (TargetPropertyValue v : list.getTargetProperties()) {
                AbstractAction initReset = new StoreStatePropertyTarget(componentState, a,
                        v.getBean(), v.getProperty().getProp(), v.getValue(),
                        "Master", StoreStatePropertyTarget.StoreType.ADD_ONLY,
                        StoreStatePropertyTarget.ChangeControlType.valueOf(v.getControlType()));
                transaction.register(initReset);
            }
        }
        if (!isSpecial) {
            changeVisibilityIn(transaction, componentState,
                    Collections.singletonList(action.getChild()),
                    componentState.getLastState(), true,
                    ChangeVisibilityInStateAction.RefreshPolicy.NEVER);
        } else {
            componentState.applyStateValuesRecursively(action.getChild(), componentState.getLastState());
        }
    }

    /**
     * Routes a recorded property change by kind. Transform lists are checked first, then effects,
     * then visibility of an element not on all pages. Everything else goes through
     * storePropertyValue against the current state.
     */
    private static void propertyModified(SetPropertyAction action) {
        Element element = action.getElement();
        Element component = element.getGadget();
        if (component == null) {
            logger.log(Level.WARNING, "Element {0} has no component!", element);
            return;
        }
        ComponentState componentState = component.getComponentState();
        Object bean = action.getTarget();
        String state = componentState.getLastState();
        Prop property = action.getProperty();
        Transaction transaction = action.getTransaction();
        if (action instanceof SetTransformsAction) {
            storeNewTransform((SetTransformsAction) action);
        } else if (isEffectAdded(element, bean, property)) {
            storeNewEffect(action);
        } else if (isVisibilityModified(element, bean, property)
                && !StateValues.isElementOnAllPages(element)) {
            logger.log(Level.FINE, "Changing visibility of {0} to {1}",
                    new Object[]{bean, action.getNewValue()});
            // Visibility of an element on all pages is stored in Master as a plain value below,
            // since changeVisibilityIn only takes named states.
            changeVisibilityIn(transaction, componentState, Collections.singletonList(element),
                    state, (Boolean) action.getNewValue());
        } else {
            storePropertyValue(
                    transaction,
                    element,
                    state,
                    componentState,
                    property,
                    bean,
                    Utilities.ValueChange.valueOf(action));
        }
    }
}
