package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ExtendableContainerDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BasePaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.stage.TransformHandler;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;

/**
 * AnchorPane definition; children are placed freely by the user, and their anchors are
 * recalculated when they are wrapped or unwrapped.
 */
public class AnchorPaneComponentDefinition extends BasePaneComponentDefinition implements ExtendableContainerDefinition {
    
    @Override
    public boolean containerCanFitChild(Node component, Node child) {
        // Only resizable children can be stretched between anchors to fit the pane.
        return child.isResizable();
    }  

    public AnchorPaneComponentDefinition() {
        super(AnchorPane.class, BaseRegionComponentDefinition.ChildPositioning.USER_CONTROLLED);
    }
   
    /**
     * Positions a child with respect to its container.
     * This function takes child coordinates in scene space rather than
     * parent space.
     * 
     * @treatAsPrivate
     */
    @Override
    public void positionChild(Object container, Object child, 
            double sceneMinX, double sceneMinY, Transaction t) {
        assert child instanceof Node;
        assert listChildren(container).contains((Node) child) : 
            "container "+container+" does not contain "+child;
        assert Element.forNode((Pane) container) != null;
        Node childNode = (Node) child;
        Bounds childBounds = childNode.getLayoutBounds();
        AnchorPane anchorPane = (AnchorPane)container;
        Element childElement = Element.forNode(childNode);
        // The target corner arrives in scene space and is converted into the pane's local space,
        // which is the child's parent space.
        Point2D newMin = anchorPane.sceneToLocal(sceneMinX, sceneMinY);
        Point2D currentMin = childNode.localToParent(
                childBounds.getMinX(), childBounds.getMinY());
        // Moves by a delta rather than to an absolute point, so the child's own transforms are
        // kept. Example: target local x 50 with current min x 30 gives dx 20.
        double dx = newMin.getX()-currentMin.getX();
        double dy = newMin.getY()-currentMin.getY();
        assert childElement.getNode() == childNode;
        NodePosition.moveElementBy(childElement, dx, dy, t);
    }
    
    /**
     * Sets a child such that it fits perfectly in its container.
     * 
     * @treatAsPrivate
     */
    @Override
    public void fitChildToContainer(Node containerNode, Bounds containerBounds, 
            Object component, Transaction t) {
        assert containerNode != null;
        assert component instanceof Node;
        assert Element.forNode((Node) component) != null;
        Node componentNode = (Node) component;
        Element e = Element.forNode(componentNode);
        ComponentDefinition childDefinition = 
                ComponentDictionary.lookupDefinition(component.getClass());
        //node may already be scaled. (example: a picture dragged in) 
        //if we fit it to the container without unresizing it, we would then 
        //scale it by the container size
        final Scale scale = TransformHandler.getScaleTransform(componentNode);
        // A missing Scale transform counts as scale 1.
        double origScaleX = 1, origScaleY = 1;
        if (scale != null) {
            origScaleX = scale.getX();
            origScaleY = scale.getY();
        }
        Set<ComponentDefinition.Sizing> sizing = childDefinition.getSizingMask(component);
        boolean isResizable = componentNode.isResizable();
        boolean resizableX = isResizable && sizing.contains(ComponentDefinition.Sizing.HORIZONTAL);
        boolean resizableY = isResizable && sizing.contains(ComponentDefinition.Sizing.VERTICAL);
        Bounds componentBounds = componentNode.getLayoutBounds();
        // A resizable axis is pinned at 0 on both sides; otherwise the scaled child is centred.
        // Example: container width 200, child 50 at scale 2 gives x = (200-100)/2 = 50.
        double x = resizableX ? 0
                : (containerBounds.getWidth() - componentBounds.getWidth()*origScaleX)/2;
        double y = resizableY ? 0
                : (containerBounds.getHeight() - componentBounds.getHeight()*origScaleY)/2;

        t.setAnchorFor(e, componentNode, PropUtils.LEFT_ANCHOR, x, PixelRounding.ANCHOR);
        t.setAnchorFor(e, componentNode, PropUtils.TOP_ANCHOR, y, PixelRounding.ANCHOR);
        if (resizableX) {
            t.setAnchorFor(e, componentNode, PropUtils.RIGHT_ANCHOR, 0.0, PixelRounding.ANCHOR);
        } else if (ComponentDefinition.PropertyLocation.ANYWHERE.isSet(PropUtils.RIGHT_ANCHOR, e)) {
            t.removeAnchorFor(e, componentNode, PropUtils.RIGHT_ANCHOR);
        }
        
        if (resizableY) {
            t.setAnchorFor(e, componentNode, PropUtils.BOTTOM_ANCHOR, 0.0, PixelRounding.ANCHOR);
        } else if (ComponentDefinition.PropertyLocation.ANYWHERE.isSet(PropUtils.BOTTOM_ANCHOR, e)) {
            t.removeAnchorFor(e, componentNode, PropUtils.BOTTOM_ANCHOR);
        }
    }

    /**
     * @treatAsPrivate @return an empty AnchorPane 
     */
    @Override
    public AnchorPane createEmptyContainer() {
        return new AnchorPane();
    }

    /**
     * Wraps the child components in an {@link AnchorPane} and adds it to
     * the original parent.
     * @treatAsPrivate
     */
    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, 
            List<Element> children, Bounds childrenBoundsInOldParent, Transaction t) {
        assert emptyComponent.getNode() instanceof AnchorPane;
        assert oldParentPath != null;
        Node oldParentNode = oldParentPath.getNearestParentNode();
        assert oldParentNode != null;
        Bounds parentBounds = oldParentNode.getLayoutBounds();
        
        //to relate a child's bounds and its anchors,
        //we need to know the bounds of an AnchorPane 
        //to calculate distances to edges.
        //map from child node to 
        //{right, bottom, left, top} anchors relative to AnchorPane bounds.
        //these will later be translated to relative to new AnchorPane bounds.
        Map<Element, Double[]> anchorsMap;
        // Anchors are saved only when the old parent is an AnchorPane; elsewhere anchor values
        // have no effect on layout.
        if (oldParentNode instanceof AnchorPane) {
            anchorsMap = makeAnchorsMapFor(children);
        } else {
            anchorsMap = Collections.emptyMap();
        }
        
        if (!(oldParentNode instanceof AnchorPane)) {
            // Anchors left over from a non-AnchorPane parent would take effect once the children
            // are inside the new AnchorPane, so they are cleared first.
            removeAnchors(children, t);
        }
        // Anchors are saved before wrapping because wrapping moves the children; the saved values
        // are rebased afterwards.
        wrapInNewContainer(emptyComponent, oldParentPath, children, 
                childrenBoundsInOldParent, t);
        
        //wrapping will adjust layout positions,
        //that would obviate anchors from relating to parent.
        double dw = parentBounds.getWidth()-childrenBoundsInOldParent.getMaxX();
        double dh = parentBounds.getHeight()-childrenBoundsInOldParent.getMaxY();
        double dx = childrenBoundsInOldParent.getMinX();
        double dy = childrenBoundsInOldParent.getMinY();
        
        for (Element e : children) {
            Node n = e.getNode();
            //shift the saved anchors to the new container's bounds
            Double[] anchors = anchorsMap.get(e);
            // Children with no saved anchors, including every child when the old parent was not an
            // AnchorPane, keep what wrapping gave them.
            if (anchors == null) {
                continue;
            }
            assert anchors.length == 4;
            Double right = anchors[0];
            if (right != null) {
                t.setAnchorFor(e, n, PropUtils.RIGHT_ANCHOR, right-dw, 
                        PixelRounding.ANCHOR);
            }
            Double bottom = anchors[1];
            if (bottom != null) {
                t.setAnchorFor(e, n, PropUtils.BOTTOM_ANCHOR, bottom-dh, 
                        PixelRounding.ANCHOR);
            }
            Double left = anchors[2];
            if (left != null) {
                t.setAnchorFor(e, n, PropUtils.LEFT_ANCHOR, left-dx, 
                        PixelRounding.ANCHOR);
            }
            Double top = anchors[3];
            if (top != null) {
                t.setAnchorFor(e, n, PropUtils.TOP_ANCHOR, top-dy, 
                        PixelRounding.ANCHOR);
            }
        }
        
        // In a GridPane the cell controls the size, so pref and min sizes are reset to computed
        // values and the pane is aligned to the top of its cell instead of being resized.
        if (!(oldParentNode instanceof GridPane)) {
            //set the anchor pane to be the size of the selection bounds
            resize(emptyComponent.getNode(), childrenBoundsInOldParent.getWidth(),
                    childrenBoundsInOldParent.getHeight(), t);
        } else {
            t.setProperty(emptyComponent, emptyComponent.getNode(), 
                            PropUtils.LayoutProperties.of(AnchorPane.class).MIN_HEIGHT,
                            Double.NEGATIVE_INFINITY, null);
            t.setProperty(emptyComponent, emptyComponent.getNode(), 
                            PropUtils.LayoutProperties.of(AnchorPane.class).MIN_WIDTH,
                            Double.NEGATIVE_INFINITY, null);
            t.setProperty(emptyComponent, emptyComponent.getNode(), 
                            PropUtils.LayoutProperties.of(AnchorPane.class).PREF_HEIGHT,
                            -1.0, null);
            t.setProperty(emptyComponent, emptyComponent.getNode(), 
                            PropUtils.LayoutProperties.of(AnchorPane.class).PREF_WIDTH,
                            -1.0, null);
            t.setLayoutConstraintFor(
                    emptyComponent, emptyComponent.getNode(), PropUtils.GRID_VALIGNMENT, 
                    VPos.TOP);
        }
    }
    
    @Override
    public void unwrap(ComponentReference groupRef, Transaction t) {
        //like Group, AnchorPane should not scale its children,
        //so no need to do anything more than the parent implementation
        unwrapThisComponent(groupRef, t);
    }

    /**
     * @treatAsPrivate @return anchor values of each child, as {right, bottom, left, top}
     */
    private Map<Element, Double[]> makeAnchorsMapFor(List<Element> children) {
        // Identity map: the entries are keyed by these exact Element instances, not by equals.
        Map<Element, Double[]> anchorsMap = 
                new IdentityHashMap<Element, Double[]>();
        for (Element e : children) {
            Node n = e.getNode();
            Double right = PropUtils.RIGHT_ANCHOR.getFor(n);
            Double bottom = PropUtils.BOTTOM_ANCHOR.getFor(n);
            Double left = PropUtils.LEFT_ANCHOR.getFor(n);
            Double top = PropUtils.TOP_ANCHOR.getFor(n);
            // Order is {right, bottom, left, top}; both readers of this map index it this way. An
            // entry is null where no anchor is set.
            Double[] anchors
                = new Double[]{right, bottom, left, top};
            anchorsMap.put(e, anchors);
        }
        return anchorsMap;
    }
    
    /**
     * Unwraps a child such that anchor positions are updated.
     * @treatAsPrivate
     */
    @Override
    public void unwrapChild(ComponentReference componentRef, Transaction t) {
        assert componentRef.getParentComponent() instanceof AnchorPane;
        Element oldParent = Element.forNode((Node) componentRef.getChildComponent());
        Element parent = Element.forNode((Node) componentRef.getParentComponent());
        // The contents are read before unwrapping because afterwards the old parent no longer
        // holds them.
        List<Element> children = oldParent.getContained();
        Element childToUnwrap = oldParent;
        
        // Bounds are taken before super.unwrapChild moves anything.
        Bounds oldParentBounds = Utils.BoundSelector.LAYOUT_BOUNDS_IN_CONTAINER.getBounds(oldParent.getNode());
        Bounds newParentBounds = parent.getNode().getLayoutBounds();
        
        //map from child node to 
        //{right, bottom, left, top} anchors relative to AnchorPane bounds.
        //these will later be translated to relative to new AnchorPane bounds.
        final Map<Element, Double[]> anchorsMap;
        if (childToUnwrap.getNode() instanceof AnchorPane) {
            anchorsMap = makeAnchorsMapFor(children);
        } else {
            anchorsMap = Collections.emptyMap();
        }
        // Anchors must be read before this call and rewritten after it, since unwrapping moves the
        // children into the parent.
        super.unwrapChild(componentRef, t);
        
        //once the anchor pane contents are moved into its parent,
        //update the anchor locations of the contents so they are
        //maintained relative to the container bounds
        if ((oldParent.getNode() instanceof AnchorPane) 
                && !anchorsMap.isEmpty()) {
            AnchorPane a = (AnchorPane) parent.getNode();
            // Right and bottom anchors grow by the gap between the edges; left and top anchors are
            // shifted by the change in origin. Example: old maxX 100, new maxX 400 gives right 10
            // becoming 310.
            double dw = newParentBounds.getMaxX() - oldParentBounds.getMaxX();
            double dh = newParentBounds.getMaxY() - oldParentBounds.getMaxY();
            double dx = newParentBounds.getMinX() - oldParentBounds.getMinX();
            double dy = newParentBounds.getMinY() - oldParentBounds.getMinY();
            for (Element e : children) {
                Node n = e.getNode();
                Double[] anchors = anchorsMap.get(e);
                if (anchors == null) {
                    continue;
                }
                assert anchors.length == 4;
                Double right = anchors[0];
                if (right != null) {
                    t.setAnchorFor(e, n, PropUtils.RIGHT_ANCHOR, right+dw, 
                            PixelRounding.ANCHOR);
                }
                Double bottom = anchors[1];
                if (bottom != null) {
                    t.setAnchorFor(e, n, PropUtils.BOTTOM_ANCHOR, bottom+dh, 
                            PixelRounding.ANCHOR);
                }
                Double left = anchors[2];
                if (left != null) {
                    t.setAnchorFor(e, n, PropUtils.LEFT_ANCHOR, left-dx, 
                            PixelRounding.ANCHOR);
                }
                Double top = anchors[3];
                if (top != null) {
                    t.setAnchorFor(e, n, PropUtils.TOP_ANCHOR, top-dy, 
                            PixelRounding.ANCHOR);
                }
            }
            
        }
    }
    
    @Override
    protected boolean canUnwrap() {
        return true;
    }
}
