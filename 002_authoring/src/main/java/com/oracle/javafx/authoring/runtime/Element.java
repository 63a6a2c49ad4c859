package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.HandleMap;
import com.oracle.javafx.authoring.persist.FxmlNode;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;

import javax.annotation.Nonnull;

/**
 * A class representing the combination of a node and the appropriate ElementModel for it.
 */
public final class Element extends AbstractElement<Node> {

    /**
     * The key used to store an element of this class against the node, in the node properties.
     */
    private static final String elementPropertyKey = Element.class.getName();

    /**
     * The wrapped node.
     */
    private final Node node;

    /**
     * Shared default; setContainment can swap it per element.
     */
    private Containment containment = Containment.DEFAULT;

    /**
     * The list of object-property valeus for this node.
     */
    private final PersistenceItemList targetPropertyList;

    /**
     * This field being set as true means that the node is independent of any containing element.
     */
    private final boolean isComponent;

    /**
     * Internal constructor.
     *
     * @param node the node.
     * @param isComponent whether the node must exist independently of its container.
     */
    private Element(Node node, boolean isComponent) {
        this.node = node;
        this.isComponent = isComponent;
        // The element shares the node's model list, so replacing the element keeps the same
        // property list.
        this.targetPropertyList = Model.createOrGet(node).list;
    }

    /**
     * Creation method for registered nodes.
     *
     * @param node The node to wrap
     * @param isComponent whether the node must exist independently of its container.
     * @return The corresponding element, stored in the node properties
     */
    public static Element create(Node node, boolean isComponent) {
        // Each node can have at most one element; registering a second one throws.
        Element existing = forNode(node);
        if (existing != null) {
            throw new IllegalStateException("Node already has element " + existing);
        }
        Element e = new Element(node, isComponent);
        CssUtils.trackNode(node);
        Map<Object, Object> properties = node.getProperties();
        // Stored under the class name key, so forNode can find it from the node alone.
        properties.put(elementPropertyKey, e);

        return e;
    }

    /**
     * Internal reinitialising method for registered nodes that change their registration status.
     *
     * @param old the previous element descriptor for the node.
     * @param isComponent whether the node must exist independently of its container.
     * @return the re-initialised element.
     */
    private static Element replace(Element old, boolean isComponent) {
        // An unchanged flag returns the same instance and registers nothing new.
        if (old.isComponent == isComponent) {
            return old;
        }

        // The copy keeps the node and property list. The node property and the HandleMap are then
        // repointed, so the old instance is no longer what lookups return.
        Element e = new Element(old, isComponent);
        Map<Object, Object> properties = old.getNode().getProperties();
        properties.put(elementPropertyKey, e);
        HandleMap.replace(old, e);

        return e;
    }

    /**
     * Creation method for registered nodes.
     *
     * @param node The node to wrap
     * @return The corresponding element, with the isComponent flag set to false.
     */
    public static Element create(Node node) {
        return create(node, false);
    }

    /**
     * Internal constructor used internally be the replace method.
     *
     * @param transientObject the previous element.
     * @param isComponent whether the node must exist independently of its container.
     */
    private Element(Element transientObject, boolean isComponent) {
        node = transientObject.node;
        this.isComponent = isComponent;
        this.targetPropertyList = transientObject.targetPropertyList;
        this.stateValues = transientObject.stateValues;
        this.behaviors = transientObject.behaviors;
        this.componentState = transientObject.componentState;
        this.preservedReferences = transientObject.preservedReferences;
        this.containment = transientObject.containment;
    }

    /**
     * @param element the element to update
     * @return the Element marked as a component.
     */
    public static Element asRoot(Element element) {
        // Only an element with no container may be marked as a root.
        assert element.getContainer() == null;
        return replace(element, true);
    }

    public Element withId(String id) {
        setId(id);
        return this;
    }

    /**
     * Static factory method
     *
     * @param node will return null if this is null
     * @return the element for this node
     */
    public static Element forNode(Node node) {
        if (node == null) {
            return null;
        }
        Element element = (Element) node.getProperties().get(elementPropertyKey);
        // An element stored on a node must wrap that same node.
        assert (element == null || element.node == node) : element.node;
        return element;
    }

    /**
     * Factory method for component references.
     *
     * @param ref the component result
     * @return the element represented by this component, or null if the component does not wrap an element.
     */
    public static Element forChildComponent(ComponentReference ref) {
        if (ref == null) {
            return null;
        }
        Object child = ref.getChildComponent();
        if (child instanceof Node) {
            return forNode((Node)child);
        }
        return null;
    }

    /**
     * @return The node, non-null
     */
    public Node getNode() {
        return node;
    }

    @Override
    public Node bean() {
        return getNode();
    }

    /**
     * @return this element's id
     */
    public String getId() {
        if (node == null) {
            return null;
        }
        return node.getId();
    }

    /**
     * Set this elements id.
     *
     * @param id the new id.
     */
    public void setId(String id) {
        node.setId(id);
    }

    /**
     * Set this element's containment algorithm.
     *
     * @param containment the containment alogoritim.
     */
    void setContainment(Containment containment) {
        this.containment = containment;
    }

    /**
     * Not yet implemented.
     *
     * @return never returns normally
     */
    public boolean isPlaying() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Determine the elements contained by this element or an empty list if this element is a leaf
     *
     * @return the list of contained children
     */
    public List<Element> getContained() {
        // The result depends on the current containment, so a swapped containment changes the tree
        // seen here.
        return containment.getContained(this);
    }

    /**
     * @return The parent element or null, if none
     */
    public Element getContainer() {
        return containment.getContainer(this);
    }

    @Override
    public List<Object> findReferents() {
        Element container = getContainer();
        if (container == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(container.getNode());
    }

    /**
     * @return true if this node is a component element (this is a persistent property of the element).
     */
    public boolean isComponent() {
        return isComponent;
    }

    /**
     * @param groupActor the candidate container
     * @return true if groupActor contains this element
     */
    public boolean isChildOf(Element groupActor) {
        // Checks every ancestor, not just the direct container, comparing by identity; an element
        // with no container is never a child.
        Element container = getContainer();
        if (container == null) {
            return false;
        }
        if (container == groupActor) {
            return true;
        }

        return container.isChildOf(groupActor);
    }

    /**
     * @return this element's root element
     */
    public Element getRootElement() {
        Element root = this;
        Element container;
        // Climbs until no container is found; an element with no container is its own root.
        while ((container = root.getContainer()) != null) {
            root = container;
        }
        return root;
    }

    /**
     * @return true if this element is a documented element of the current project.
     */
    public boolean isIncluded() {
        // TODO return whether this element is a documented element

        return true;
    }

    /**
     * @return this element's nearest containing component.
     */
    public Element getContainingGadget() {
        Element container = getContainer();
        if (container == null) {
            return null;
        }
        return container.getGadget();
    }

    /**
     * @return this element, if this element is a component, otherwise the nearest containing component element
     */
    public Element getGadget() {
        // Mutual recursion with getContainingGadget ends at the first component on the way up, or
        // null at the root.
        return isComponent() ? this : getContainingGadget();
    }

    /**
     * @param string The (short) element id to find
     * @return The contained element matching this id, searched breadth first; null if not found
     */
    public Element findLocal(String string) {
        // Breadth-first over descendants only; this element's own id is never tested. The id
        // string must be non-null.
        List<Element> contained = new ArrayList<>();
        contained.addAll(getContained());
        while (contained.size() > 0) {
            Element first = contained.remove(0);
            if (string.equals(first.getId())) {
                return first;
            }
            contained.addAll(first.getContained());
        }
        return null;

    }

    @Nonnull
    public PersistenceItemList getTargetPropertyList() {
        return targetPropertyList;
    }

    public Object getPropertyValue(Object target, ModelProperty property, Object defaultValue) {
        PersistenceItemList tpl = getTargetPropertyList();
        // A missing target gives the default; a stored null value comes back as null, not as the
        // default.
        TargetPropertyValue tpv = tpl.findTargetFor(target, property);
        if (tpv == null) {
            return defaultValue;
        }
        return tpv.getValue();
    }

    public Object getPropertyValue(Object target, Prop prop, Object defaultValue) {
        return getPropertyValue(target, ModelProperty.of(prop), defaultValue);
    }

    public Object getConstraintValue(PropUtils.LayoutConstraint<?> constraint, Object defaultValue) {
        PersistenceItemList tpl = getTargetPropertyList();
        TargetPropertyValue tpv = tpl.findTargetFor(getNode(), constraint);
        if (tpv == null) {
            return defaultValue;
        }
        return tpv.getValue();
    }

    public boolean isSetInModel(PropUtils.LayoutConstraint<?> constraint) {
        // A constraint stored with a null value counts as unset.
        return getConstraintValue(constraint, null) != null;
    }

    public Scene getScene() {
        Node n = getNode();
        if (n == null) {
            return null;
        }
        return n.getScene();
    }

    @Override
    public String toString() {
        return "Element[id=" + getId() + "]";
    }

    /**
     * Shared empty sentinel, compared by identity in addRef, so it is replaced before anything is
     * added to it.
     */
    private static final List<FxmlNode> NOTHING = Collections.emptyList();

    private List<FxmlNode> preservedReferences = NOTHING;

    private void addRef(FxmlNode fxmlNode) {
        if (preservedReferences == NOTHING) {
            preservedReferences = new ArrayList<>(1);
        }
        preservedReferences.add(fxmlNode);
    }

    public static FxmlNode lookup(Node node) {
        Element instance = forNode(node);
        if (instance == null) {
            return null;
        }
        if (instance.preservedReferences.isEmpty()) {
            return null;
        }
        // Only the first preserved reference is returned.
        return instance.preservedReferences.iterator().next();
    }

    static void hold(FxmlNode fxmlNode) {
        // TODO we really need to worry about components of components here
        if (fxmlNode.getObject() instanceof Node) {
            // The node must already have an element, or addRef cannot be called on it.
            Element instance = forNode((Node) fxmlNode.getObject());
            instance.addRef(fxmlNode);
        }

    }

    /** The nodes of the given elements, in the same order (used by the tool-based surface). */
    public static List<Node> nodesFor(java.util.Collection<Element> elements) {
        List<Node> nodes = new ArrayList<>(elements.size());
        for (Element element : elements) {
            nodes.add(element.getNode());
        }
        return nodes;
    }

    // States and behaviors of the element (runtime/ComponentState, StateValues, ElementStates, Behavior).

    /**
     * Key, in the node properties, of the states that a non-component element brought with it (a
     * loaded or copied part of a component), until they are merged into a component's states.
     */
    public static final String TRANSIENT_STATES = Element.class.getName() + ".transientStates";

    /** The states of this component; null until asked for, and always null for a non-component. */
    private ComponentState componentState;

    /** The values this element takes in each state; made when first asked for. */
    private StateValues stateValues;

    /** The behaviors attached to this element; made when first asked for. */
    private ObservableList<Behavior> behaviors;

    /**
     * Creates the element of a node with the states it was saved with: a component owns them, any
     * other element keeps them as transient states in its node properties.
     */
    public static Element create(Node node, boolean isComponent, String[] stateNames) {
        Element e = create(node, isComponent);
        if (stateNames != null && stateNames.length > 0) {
            ComponentState states = new ComponentState(stateNames);
            if (isComponent) {
                e.componentState = states;
                states.setComponent(e);
            } else {
                node.getProperties().put(TRANSIENT_STATES, states);
            }
        }
        return e;
    }

    /**
     * The states of this component (one default page for a component that has none yet), or null
     * when this element is no component.
     */
    public ComponentState getComponentState() {
        if (componentState == null && isComponent) {
            componentState = new ComponentState();
            componentState.setComponent(this);
        }
        return componentState;
    }

    /** The transient states kept in the node properties, or null. */
    public static ComponentState getTransientStates(Node node) {
        return (ComponentState) node.getProperties().get(TRANSIENT_STATES);
    }

    /** The values this element takes in each state of its component; never null. */
    public StateValues getStateValues() {
        if (stateValues == null) {
            stateValues = new StateValues();
        }
        return stateValues;
    }

    /** The live list of the behaviors of this element. */
    public ObservableList<Behavior> getBehaviors() {
        if (behaviors == null) {
            behaviors = FXCollections.observableArrayList();
        }
        return behaviors;
    }

    /** True when the element's node is drawn now, that is visible. */
    public boolean isDrawn() {
        return node.isVisible();
    }

    /** Sends the message, with its arguments, to each behavior of this element that handles it. */
    public void send(String message, Object... args) {
        for (Behavior b : new ArrayList<>(getBehaviors())) {
            if (b.messages().contains(message)) {
                b.send(message, args);
            }
        }
    }
}
