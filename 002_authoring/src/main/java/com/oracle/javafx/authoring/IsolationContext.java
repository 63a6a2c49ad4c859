package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.runtime.Containment;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Tracks a single isolated Element at a time: while isolated, its node is taken out of its
 * original parent, a transparent decoy is recorded for its old bounds, and the node is shown
 * through the backstage pane wrapped in groups that copy the parent's transforms.
 */
public class IsolationContext {

    public static IsolationContext create() {
        return new IsolationContext();
    }

    private static final boolean BLUR_BACKGROUND = false;
    /**
     * Utility method for finding the actor in whose Scene Graph tree the given
     * node is; returns null if no such actor exists in the current workspace.
     *
     * @param node The node whose parent (or grandparent, etc.) actor we want to
     * find.
     * @return The actor within whose Scene Graph tree the given node is or null
     * if no such actor exists.
     */
    private static Element findActorContainerInScenegraph(Node node) {
        return Containment.DEFAULT.getContainer(node);
    }

    /**
     * Containment used while isolation is active; it makes the isolated root still look like a
     * child of its original parent, so the element tree reads as if nothing had moved.
     */
    private class IsolationContainment extends Containment {

        @Override
        public List<Element> getContained(Node node) {
            if (node == null) {
                return Collections.emptyList();
            }
            Element root = rootProperty.getValue();
            // Only the original parent needs special handling: its live children no longer include
            // the isolated node, so the list is rebuilt with the node put back at its old index.
            if (root != null && node != root.getNode()) {
                // not looking for isolationroot?
                if (node != oldParent) {
                    // and not looking for old parent?
                    return super.getContained(node);
                }
                // If we're here, we have to bypass theroot and provide the
                // parent's original children instead.
                List<Node> nodes = new ArrayList<Node>();
                nodes.addAll(oldParent.getChildrenUnmodifiable());
                // oldIndex is only -1 when oldParent was null, and in that case this branch cannot
                // be reached, so the insert is in range.
                nodes.add(oldIndex, getRoot().getNode());
                List<Element> res = new ArrayList<Element>();
                for (Node n : nodes) {
                    Element e = Element.forNode(n);
                    if (e != null) {
                        res.add(e);
                    } else {
                        // Nodes that are not Elements themselves are looked through, and their own
                        // contained Elements are added in their place.
                        res.addAll(DEFAULT.getContained(n));
                    }
                }
                return res;
            } else {
                return DEFAULT.getContained(node);
            }
        }

        @Override
        public Element getContainer(Node node) {
            Element root = rootProperty.getValue();
            // The original parent keeps its normal container lookup; without this, walking upward
            // from it would go through the isolation root again.
            if (node == oldParent || root == null) {
                return DEFAULT.getContainer(node);
            }

            Node rootNode = root.getNode();

            Element container = null;
            while (true) {
                if (container != null || node == null) {
                    return container;
                }
                // The isolated node's real parent is now the isolation group, so the walk jumps to
                // the saved oldParent to keep the logical ancestry.
                if (node == rootNode) {
                    node = oldParent;
                } else {
                    node = node.getParent();
                }
                if (node == null) {
                    return null;
                }
                container = Element.forNode(node);
            }
        }
    }
    public final Containment ISOLATION_CONTAINMENT = new IsolationContainment();

    /**
     * Stores the reference to the currently isolated root <code>Actor</code>.
     */
    private ObjectProperty<Element> rootProperty =
            new SimpleObjectProperty<Element>();

    /**
     * The <code>StageView</code> that is being used when
     * <code>Element</code>s are isolated.
     */
    private StageView stageView;

    public Element getRoot() {
        return rootProperty.getValue();
    }

    public ObservableObjectValue<Element> rootProperty() {
        return rootProperty;
    }

    public StageView getStageView() {
        return stageView;
    }

    /**
     * The path is rebuilt from the new root upward through getParent, so it follows the
     * isolation-aware containment and not the moved scene graph.
     */
    private void setRootAndStageView(Element newRoot, StageView stageView) {
        rootProperty.setValue(newRoot);
        this.stageView = stageView;
        if (newRoot != null) {
            newRoot.getNode().setVisible(true);

            ObservableList<Element> chain = FXCollections.observableArrayList();
            Element curr = newRoot;
            while (curr != null) {
                chain.add(curr);
                curr = getParent(curr);
            }
            setPath(chain);

        } else {
            setPath(FXCollections.<Element>observableArrayList());
        }
    }
    /** path of ancestors from the current root upwards */
    private final ObservableList<Element> path = FXCollections.<Element>observableArrayList();

    public ObservableList<Element> getPath() {
        return FXCollections.unmodifiableObservableList(path);
    }

    private void setPath(ObservableList<Element> newPath) {
        path.setAll(newPath);
    }
    /** The original parent node of the root Node, when isolation occurs */
    private Parent oldParent;
    /** The original parent node of the root Element, when isolation occurs */
    private Element oldContainer;
    /** The original index of desired isolation root, in oldParent's children */
    private int oldIndex;
    /**
     * a placeholder node covering the former bounds of the isolation root.
     */
    private Node decoy;
    private Group blurGroup;

    public void isolate(Element element, StageView stageView) {
        if (element == getRoot()) {
            return;
        }

        try {
            // The root and path change only after the scene graph has really been rearranged; a
            // refused isolation, such as a top-level element, leaves the state as it was.
            boolean applied = applyIsolation(getRoot(), element, stageView);
            if (!applied) {
                return;
            }
            setRootAndStageView(element, stageView);
        } catch (RuntimeException e) {
            Logger.getLogger(IsolationContext.class.getName()).log(Level.WARNING, "Failed to isolate element {0}: {1}", new Object[]{element, e});
            throw e;
        }
    }

    public boolean isIsolated(Element actor) {
        if (getRoot() == null) {
            return false;
        }

        Element current = actor;
        while (current != null) {
            if (current.equals(getRoot())) {
                return true;
            }
            current = findActorContainerInScenegraph(current.getNode());
        }

        return false;
    }

    /**
     * Returns the parent of the given <code>actor</code>, taking into account
     * potentially isolated <code>Element</code>s.
     *
     * @param actor the <code>Actor</code>
     * @return the parent of the <code>actor</code> (may be <code>null</code>)
     */
    public Element getParent(Element actor) {
        return ISOLATION_CONTAINMENT.getContainer(actor);
    }

    public List<Node> getContent(Parent group) {
        List<Node> res = new ArrayList<Node>();
        ObservableList<Node> content = group.getChildrenUnmodifiable();
        res.addAll(content);
        // Same rule as IsolationContainment.getContained: the saved parent reports the isolated
        // node at its original index even though it has been moved out.
        if (!group.equals(oldParent)) {
            return res;
        }
        // If we're here, group is the saved parent of the isolated node.
        res.add(oldIndex, getRoot().getNode());
        return res;
    }

    public void clear() {
        isolate(null, getStageView());
    }

    /**
     * Temporarily undoes the isolation around the call and then reapplies it. The isolation is
     * reapplied even if the call throws.
     */
    public Object runWithoutIsolation(Callable<Object> runnable) throws Exception {
        Object object;
        if (getRoot() != null) {
            applyIsolation(getRoot(), null, getStageView());
            Object returnValue;
            try {
                returnValue = runnable.call();
            } finally {
                applyIsolation(null, getRoot(), getStageView());
            }
            object = returnValue;
        } else {
            object = runnable.call();
        }
        return object;
    }

    /**
     * Performs the actual realization of an actor isolation, or the removal of
     * such. This method is invoked to configure things before, and restoring
     * them afterwards.
     *
     * @param oldRoot The initial root before the isolation
     * @param newRoot The isolation root
     * @param stageView The stage view in which to realize the root
     */
    private boolean applyIsolation(Element oldRoot, Element newRoot, StageView stageView) {
        // Returns false when nothing needs to change; true means the scene graph now matches
        // newRoot, which may be null.
        if (oldRoot != null && oldRoot.equals(newRoot)) {
            return false;
        }
        // Teardown first: the old root goes back into oldParent at its saved index and the decoy
        // is removed, then all saved state is reset before any new isolation is set up.
        if (oldRoot != null) {
            stageView.getBackstagePane().setIsolationNode(null);

            Node oldRootNode = oldRoot.getNode();

            ObservableList<Node> oldParentContent =
                    NodeSequence.getChildren(oldRootNode.getParent());

            if (oldParentContent.contains(oldRootNode)) {
                try {
                    oldParentContent.remove(oldRootNode);
                } catch (NullPointerException x) {
                    String msg = "Bug http://javafx-jira.kenai.com/browse/RT-9622: " + x;
                    Logger.getLogger(IsolationContext.class.getName()).log(Level.SEVERE, msg);
                    throw new RuntimeException(msg, x);
                }
            }
            if (decoy != null &&
                    oldParent.getChildrenUnmodifiable().contains(decoy)) {
                NodeSequence.getChildren(oldParent).remove(decoy);
            }

            // -1 means the index was never found, so the node is appended at the end instead.
            if (oldIndex == -1) {
                NodeSequence.getChildren(oldParent).add(oldRoot.getNode());
            } else {
                NodeSequence.getChildren(oldParent).add(oldIndex, oldRoot.getNode());
            }

            // Both the root and its former container return to default containment, undoing the
            // two setContainmentOn calls made during setup.
            ElementStates.setContainmentOn(oldRoot, Containment.DEFAULT);
            ElementStates.setContainmentOn(oldContainer, Containment.DEFAULT);

            oldParent = null;
            oldContainer = null;
            oldIndex = -1;
            decoy = null;
        }
        // Only nodes whose parent is a Group or a Pane can be isolated, because their child lists
        // can be edited; any other newRoot clears the isolation and gives false.
        if (newRoot != null &&
                (newRoot.getNode().getParent() instanceof Group ||
                newRoot.getNode().getParent() instanceof Pane)) {
            Element sceneActor = newRoot; // the actor we look for in the scene graph
            while (true) {
                Element parent = sceneActor.getContainer();
                if (parent == null) {
                    break;
                }
                sceneActor = parent;
            }
            // A top-level element has nothing to isolate it from, so the isolation is cleared and
            // the call reports that nothing was applied.
            if (newRoot.equals(sceneActor)) {
                setRootAndStageView(null, null);
                return false;
            }
            //==================================================================

            // If we're here, newRoot is part of a Scene Graph.

            oldParent = newRoot.getNode().getParent();
            oldContainer = newRoot.getContainer();
            oldIndex = -1;
            if (oldParent != null) {
                oldIndex = oldParent.getChildrenUnmodifiable().indexOf(newRoot.getNode());
            }

            //==================================================================
            // If we're here, it means we have to build a group in which to place
            // the sceneActor, along with the required transformations.

            Parent realParent = sceneActor.getNode().getParent();
            Group newParent = null;
            if (oldParent != null) {
                // Builds a chain of Groups copying the transforms between oldParent and the scene
                // root, so the isolated node is drawn where it was on screen.
                newParent = Utils.duplicateParentTransforms(oldParent, realParent, !BLUR_BACKGROUND);
            }

            // Collect the node's position for the placeholder
            Bounds oldBounds = newRoot.getNode().getBoundsInParent();

            // create a transparent placeholder with the node's former bounds
            double minX = oldBounds.getMinX();
            double minY = oldBounds.getMinY();
            double width = oldBounds.getWidth();
            double height = oldBounds.getHeight();
            decoy = new Rectangle(minX, minY, width, height);
            ((Rectangle) decoy).setFill(Color.TRANSPARENT);


            // Containment is switched before the node is removed, so queries made during the move
            // already see the logical tree.
            if (newRoot != null) {
                ElementStates.setContainmentOn(newRoot, ISOLATION_CONTAINMENT);
            }
            if (oldContainer != null) {
                ElementStates.setContainmentOn(oldContainer, ISOLATION_CONTAINMENT);
            }
            if (oldParent.getChildrenUnmodifiable().contains(newRoot.getNode())) {
                NodeSequence.getChildren(oldParent).remove(newRoot.getNode());
            }

            if (newParent == null) {
                // no transforms
                newParent = (Group) newRoot.getNode();
            } else {
                Group leaf = newParent;
                // The node goes into the innermost group of the transform chain, so every copied
                // transform applies to it.
                while (leaf.getChildren().size() > 0) {
                    leaf = (Group) leaf.getChildren().get(0);
                }
                leaf.getChildren().add(newRoot.getNode());
            }

            assert stageView != null;

            stageView.getBackstagePane().setIsolationNode(newParent);
            return true;
        }
        if (newRoot != null) {
            setRootAndStageView(null, null);
            return false;
        }
        return true;
    }
}
