package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ExtendableContainerDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.TransformHandler;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;
import javafx.scene.transform.Scale;

import javax.annotation.Nonnull;

/**
 * Partial implementation of {@link ComponentDefinition}.
 * See {@link ComponentDefinition} for details.
 */
public abstract class BaseComponentDefinition implements ComponentDefinition {

    /**
     * Returns a new set on each call, so callers may modify it.
     */
    @Override
    public Set<Sizing> getSizingMask(Object component) {
        // By default, all components support resizing.
       return EnumSet.of(Sizing.HORIZONTAL, Sizing.VERTICAL);
    }

    /**
     * Implements default fitToParent routine.
     * Subclasses may override each step if needed.
     */
    @Override
    public void fitToParent(Object parent, Object component, Transaction t) {
        assert parent instanceof Node && Element.forNode((Node)parent) != null;       // NOI18N
        assert component instanceof Node && Element.forNode((Node) component) != null;  // NOI18N

        final Node parentNode = (Node) parent;
        final Node componentNode = (Node) component;

        ContainerComponentDefinition parentDefinition =
                ComponentDictionary.lookupContainerDefinition(parentNode.getClass());

        Bounds parentBounds = parentNode.getLayoutBounds();
        
        // Only a warning is printed; the fit still goes ahead on a best-effort basis.
        if (! componentNode.isResizable()) {
            // It's not the same as ! componentDef instanceof ExtendableComponentDefinition.
            // Even though an ExtendableComponentDefinition can create resizable components,
             // the code below can't guarantee that subclasses does it properly.
            Utils.println("Component " + getInstanceClass() +  // NOI18N
                    " is not resizable: fitToParent will be in best effort");   // NOI18N
        }

        if (! componentNode.getTransforms().isEmpty()) {
            Utils.println("Component '" + component + "' has transforms: fitToParent will be in best effort");  // NOI18N
        }

        // The generic fit runs first, then an extendable container may adjust the result, so the
        // container's changes take precedence.
        fitChildToParent(parentNode, parentBounds, componentNode, parentDefinition, t);

        if (parentDefinition instanceof ExtendableContainerDefinition) {
            ((ExtendableContainerDefinition) parentDefinition).fitChildToContainer(parentNode,
                        parentBounds, componentNode, t);
        }
    }

    /**
     * @return {width, height}
     */
    protected double[] computeFitSize(Bounds parentBounds, Node componentNode, double origScaleX, double origScaleY) {
        // Dividing by the existing scale gives the unscaled size that, once scaled, fills the
        // parent. For example, a 400 wide parent with scale 2 gives a width of 200.
        double newWidth = parentBounds.getWidth() / origScaleX;
        double newHeight = parentBounds.getHeight() / origScaleY;

        Set<Sizing> sizing = getSizingMask(componentNode);

        // Components resizable on both axes simply take the full parent size.
        if (sizing.contains(Sizing.HORIZONTAL) && sizing.contains(Sizing.VERTICAL)) {
            return new double[]{newWidth, newHeight};
        }

        Bounds bounds = componentNode.getLayoutBounds();
        // SCALE is checked before the single-axis flags, so it takes precedence over HORIZONTAL or
        // VERTICAL alone.
        if (sizing.contains(Sizing.SCALE)) {
            // no resize in this use case: resize using scale, if we have to resize.
            if (bounds.getWidth() == 0) {
                // The component reports a zero width: only use the parent's height.
                return new double[]{0.0, newHeight};
            }
            if (bounds.getHeight() == 0) {
                // Same case for height
                return new double[]{newWidth, 0.0};
            } else {
                // Keeps the component's aspect ratio and fits the larger dimension that still lies
                // inside the parent. For example, a 200x100 component in a 300x300 parent gives
                // aspect 2; 300/2 = 150 is not above 300, so the result is {300, 150}.
                double aspect = bounds.getWidth() / bounds.getHeight();
                if (newWidth / aspect > newHeight) {
                    return new double[]{newHeight * aspect, newHeight};
                } else {
                    return new double[]{newWidth, newWidth / aspect};
                }
            }
        } else if (sizing.contains(Sizing.HORIZONTAL)) {
            // no vertical resize in this case
            return new double[]{newWidth, bounds.getHeight()};
        } else if (sizing.contains(Sizing.VERTICAL)) {
            // no horizontal resize in this case
            return new double[]{bounds.getWidth(), newHeight};
        } else {
            // no resize in either direction
            return new double[]{bounds.getWidth(), bounds.getHeight()};
        }
    }

    @Override
    public boolean canFitToParent(Object component) {
        assert component != null;
        assert component instanceof Node;

        Node node = (Node) component;
        Element componentE = Element.forNode(node);

        // Non-resizable nodes are refused here, although fitToParent itself still tries a
        // best-effort fit on them.
        if (! node.isResizable()) {
            return false;
        }
        ContainerComponentDefinition def = ComponentDictionary.findParentContainerDefinitionFor(componentE);
        if (def == null) {
            return false;
        }
        // The decision is left to the definition of the element's container.
        return def.containerCanFitChild(componentE.getContainer().getNode(), node);
    }

    /**
     * Subclasses may override this method for finer grain control
     */
    protected void fitChildToParent(Node parentNode, Bounds parentBounds, Node componentNode,
            ComponentDefinition parentDefinition, Transaction t) {
        // The scale is read before resize() because resize may change it, and the centering below
        // needs the prior scale.
        final Scale scale = TransformHandler.getScaleTransform(componentNode);
        double origScaleX = 1.0f;
        double origScaleY = 1.0f;
        if (scale != null) {
            origScaleX = scale.getX();
            origScaleY = scale.getY();
        }

        double[] newSize = computeFitSize(parentBounds, componentNode, origScaleX, origScaleY);
        double newWidth = newSize[0];
        double newHeight = newSize[1];

        // Layout bounds are read again after this call because resizing changes them.
        resize(componentNode, newWidth, newHeight, t);

        // BEWARE: if componentNode had a scale, its width and height changed!
        // Fit the component image to the parent's origin, taking scale into account
        // The juggling here is due to the fact that the translation
        // has to be computed based on prior translation and prior scale; not new scale
        Bounds componentBounds = componentNode.getLayoutBounds();
        // The offset uses the scale from before the resize and centers the scaled component in the
        // parent. For example, parent minX 0 and width 300, component minX 0, width 100 and scale
        // 2 give (300 - 200) / 2 = 50.
        double newLocalX = parentBounds.getMinX() - componentBounds.getMinX() +
                (parentBounds.getWidth() - componentBounds.getWidth() * origScaleX) / 2d;
        double newLocalY = parentBounds.getMinY() - componentBounds.getMinY() +
                (parentBounds.getHeight() - componentBounds.getHeight() * origScaleY) / 2d;

        // Position componentNode, the node whose layout bounds were used above.
        Element element = Element.forNode(componentNode);
        NodePosition.setXYInTransaction(element, componentNode, newLocalX, newLocalY, PixelRounding.ANCHOR, t);

    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getInstanceClass();  // NOI18N
    }

    /**
     * Resize the given node and adjust the scale factor, instead of
     * modifying the underlying nodes with and height properties.
     */
    public static void resizeWithScale(Node n, double w, double h, Transaction transaction) {
        Element element = Element.forNode(n);
        Node node = element.getNode();
        Bounds bounds = node.getLayoutBounds();
        double origTranslateX = NodePosition.getX(element.getNode());
        double origTranslateY = NodePosition.getY(element.getNode());
        double origScaleX = node.getScaleX();
        double origScaleY = node.getScaleY();
        // The result is a factor applied on top of the current scale, not an absolute scale. A
        // zero-size bound gives infinity here, and the clamp below limits it to 10000.
        double newScaleX = w / bounds.getWidth();
        double newScaleY = h / bounds.getHeight();

        // Keeps each factor within 0.0001 to 10000, so a zero or huge target never produces a zero
        // or infinite scale.
        if (newScaleX > 10000.0) {
            newScaleX = 10000.0;
        }
        if (newScaleX < 0.0001f) {
            newScaleX = 0.0001f;
        }
        if (newScaleY > 10000.0) {
            newScaleY = 10000.0;
        }
        if (newScaleY < 0.0001f) {
            newScaleY = 0.0001f;
        }

        // adjust x and y position due to scale and preserve "center" of the object.
        // NOTE: depending on the size of the object and scale, this could place
        // the object offscreen.
        double newTranslateX = origTranslateX + (((newScaleX - 1) * bounds.getWidth()) / 2);
        // Shifts by half the growth to keep the center fixed. For example, a width of 100 and a
        // factor of 1.5 shift x by 25.
        double newTranslateY = origTranslateY + (((newScaleY - 1) * bounds.getHeight()) / 2);

        // The stored scale is the old scale multiplied by the factor, so repeated calls compound.
        transaction.setProperty(element, node, PropUtils.Node_SCALE_X, origScaleX * newScaleX, null);
        transaction.setProperty(element, node, PropUtils.Node_SCALE_Y, origScaleY * newScaleY, null);

        NodePosition.moveElementTo(element, newTranslateX, newTranslateY, transaction);

    }

    public enum SizeType {

        MIN_SIZE, MAX_SIZE, PREF_SIZE;

        /**
         * @return the layout property associated with the width
         * of this sized property.
         * @throws IllegalArgumentException if the enum value is not
         * one of the listed values.
         */
        public Prop width(PropUtils.LayoutProperties props) {
            switch (this) {
                case MIN_SIZE:
                    return props.MIN_WIDTH;
                case PREF_SIZE:
                    return props.PREF_WIDTH;
                case MAX_SIZE:
                    return props.MAX_WIDTH;
                default:
                    throw new IllegalArgumentException(String.valueOf(this));
            }
        }

        /**
         * @return the layout property associated with the height
         * of this sized property.
         * @throws IllegalArgumentException if the enum value is not
         * one of the listed values.
         */
        public Prop height(PropUtils.LayoutProperties props) {
            switch (this) {
                case MIN_SIZE:
                    return props.MIN_HEIGHT;
                case PREF_SIZE:
                    return props.PREF_HEIGHT;
                case MAX_SIZE:
                    return props.MAX_HEIGHT;
                default:
                    throw new IllegalArgumentException(String.valueOf(this));
            }
        }

        /**
         * @return the computed width of this sized property.
         * @throws IllegalArgumentException if the enum value is not
         * one of the listed values.
         */
        public double computeWidth(Node node, double height) {
            switch (this) {
                case MIN_SIZE:
                    return node.minWidth(height);
                case PREF_SIZE:
                    return node.prefWidth(height);
                case MAX_SIZE:
                    return node.maxWidth(height);
                default:
                    throw new IllegalArgumentException(String.valueOf(this));
            }
        }

        /**
         * @return the computed height of this sized property.
         * @throws IllegalArgumentException if the enum value is not
         * one of the listed values.
         */
        public double computeHeight(Node node, double width) {
            switch (this) {
                case MIN_SIZE:
                    return node.minHeight(width);
                case PREF_SIZE:
                    return node.prefHeight(width);
                case MAX_SIZE:
                    return node.maxHeight(width);
                default:
                    throw new IllegalArgumentException(String.valueOf(this));
            }
        }

        /**
         * Sizes that must not exceed this one: MIN is below PREF, which is below MAX.
         */
        private EnumSet<SizeType> lower() {
            switch (this) {
                case MIN_SIZE:
                    return EnumSet.noneOf(SizeType.class);
                case PREF_SIZE:
                    return EnumSet.of(MIN_SIZE);
                case MAX_SIZE:
                    return EnumSet.of(MIN_SIZE, PREF_SIZE);
                default:
                    throw new IllegalArgumentException(String.valueOf(this));
            }
        }

        /**
         * Sizes that must not be lower than this one.
         */
        private EnumSet<SizeType> upper() {
            switch (this) {
                case MIN_SIZE:
                    return EnumSet.of(MAX_SIZE, PREF_SIZE);
                case PREF_SIZE:
                    return EnumSet.of(MAX_SIZE);
                case MAX_SIZE:
                    return EnumSet.noneOf(SizeType.class);
                default:
                    throw new IllegalArgumentException(String.valueOf(this));
            }
        }

        /**
         * The sizes to be constrained for this size.
         */
        public EnumSet<SizeType> constrained(SizeConstraints constraint) {
            switch (constraint) {
                case CHECK_LOWER_BOUNDS:
                    return lower();
                case CHECK_UPPER_BOUNDS:
                    return upper();
                default:
                    return EnumSet.noneOf(SizeType.class);
            }
        }

        /**
         * Returns null for an empty set; callers check for null before using the result.
         */
        public static SizeType maxOf(EnumSet<SizeType> sizes) {
            if (sizes.contains(MAX_SIZE)) {
                return MAX_SIZE;
            } else if (sizes.contains(PREF_SIZE)) {
                return PREF_SIZE;
            } else if (sizes.contains(MIN_SIZE)) {
                return MIN_SIZE;
            } else {
                return null;
            }
        }

        /**
         * Returns null for an empty set; callers check for null before using the result.
         */
        public static SizeType minOf(EnumSet<SizeType> sizes) {
            if (sizes.contains(MIN_SIZE)) {
                return MIN_SIZE;
            } else if (sizes.contains(PREF_SIZE)) {
                return PREF_SIZE;
            } else if (sizes.contains(MAX_SIZE)) {
                return MAX_SIZE;
            } else {
                return null;
            }
        }
    }

    public enum SizeConstraints {

        CHECK_LOWER_BOUNDS, CHECK_UPPER_BOUNDS
    }

    /*
     * Checks whether the width property for "size" has to be written:
     * always when it holds an explicit value, otherwise only when the width
     * computed by the node differs from "w".
     */
    private static boolean widthMustChange(Node node, double w, double h, SizeType size, PropUtils.LayoutProperties props) {
        // A positive stored width is an explicit value, so it is always written, even when equal
        // to "w".
        double cw = (Double) size.width(props).get(node);
        if (cw > 0) {
            return true;
        }
        
        if (cw < -1) {
            //This can occur for prefSize, if no value is set. See PropUtils.LayoutProperties for different values
            return true;
        }

        // At this point the property holds no explicit positive value,
        // so compare the width computed by the node with "w".
        double computedWidth = size.computeWidth(node, h);
        // Within one pixel after rounding counts as unchanged, so no redundant property is set; a
        // negative computed width always forces a write.
        if ((computedWidth >= 0) && (PixelRounding.ANCHOR.round(Math.abs(computedWidth - w)) < 1)) {
            return false;
        }

        return true;
    }
    
    private static boolean heightMustChange(Node node, double w, double h, SizeType size, PropUtils.LayoutProperties props) {
        double ch = (Double) size.height(props).get(node);
        if (ch > 0) {
            return true;
        }

        if ((ch < -1)) {
            //This can occur for prefSize, if no value is set. See PropUtils.LayoutProperties for different values
            return true;
        }

        // At this point the property holds no explicit positive value,
        // so compare the height computed by the node with "h".
        double computedHeight = size.computeHeight(node, w);
        // Within one pixel after rounding counts as unchanged, so no redundant property is set; a
        // negative computed height always forces a write.
        if ((computedHeight >= 0) && PixelRounding.ANCHOR.round(Math.abs(computedHeight - h)) < 1) {
            return false;
        }

        return true;
    }

    /**
     * Resize the given node to have the given "what"
     *
     * @param node The node we want to resize
     * @param w The new width for resizing
     * @param h THe new height for resizing
     * @param what The size, as defined in the enum above, we want to resize. It
     * must not be empty.
     * @param constraints Which of the other sizes of the component (lower
     * and/or upper bounds of "what") are adjusted as well, so that, for
     * instance, minHeight never ends up higher than maxHeight.
     * @param t The transaction in which the properties are set
     */
    protected static void resizeWithPrefSize(@Nonnull Node node, double w, double h, @Nonnull EnumSet<SizeType> what, EnumSet<SizeConstraints> constraints, Transaction t) {
        assert node != null;
        assert what != null;
        assert constraints != null;
        
        final Element element = StageUtils.getActorFor(node);
        assert element != null;
        final PropUtils.LayoutProperties props = PropUtils.LayoutProperties.of(node.getClass());
        assert props != null;
        assert !what.isEmpty();

        // Set the list of sizes
        for (SizeType size : what) {
            if (widthMustChange(node, w, h, size, props)) {
                t.setProperty(element, node, size.width(props), w, null);
            }
            if (heightMustChange(node, w, h, size, props)) {
                t.setProperty(element, node, size.height(props), h, null);
            }
        }

        // With no constraints, only the sizes in "what" are written and the other bounds stay as
        // they were.
        if (constraints.isEmpty()) {
            return;
        }

        // From the max, set the lower bounds
        SizeType max = SizeType.maxOf(what);
        if ((max != null) && constraints.contains(SizeConstraints.CHECK_LOWER_BOUNDS)) {
            EnumSet<SizeType> constrained = max.constrained(SizeConstraints.CHECK_LOWER_BOUNDS);
            for (SizeType size : constrained) {
                // Sizes in "what" were already written by the first loop, so they are not touched
                // again.
                if (what.contains(size)) {
                    continue;
                }
                double cw = (Double) size.width(props).get(node);

                // MIN_SIZE with a width of negative infinity is left untouched; for other sizes,
                // or a finite value, the width is clamped down to w when it exceeds it.
                if ((size != SizeType.MIN_SIZE) || (cw != Double.NEGATIVE_INFINITY)) {

                    // A negative stored width holds no explicit value, so the width the node
                    // computes for height h is compared instead.
                    if (cw < 0) {
                        cw = size.computeWidth(node, h);
                    }

                    // Only lowers a bound that exceeds the new width, and never writes a negative
                    // w into it.
                    if ((cw > w) && (w >= 0)) {
                        if (widthMustChange(node, w, h, size, props)) {
                            t.setProperty(element, node, size.width(props), w, null);
                        }
                    }
                }
                
                double ch = (Double) size.height(props).get(node);
                // MIN_SIZE with a height of negative infinity needs no lowering, so the rest of
                // this size is skipped.
                if ((size == SizeType.MIN_SIZE) && (ch == Double.NEGATIVE_INFINITY)) {
                    continue;
                }
                
                if (ch < 0) {
                    ch = size.computeHeight(node, w);
                }
                if ((ch > h) && (h >= 0)) {
                    if (heightMustChange(node, w, h, size, props)) {
                        t.setProperty(element, node, size.height(props), h, null);
                    }
                }

            }
        }
        
        // The smallest size in "what" sets the floor for the sizes above it: with what =
        // {PREF_SIZE}, only MAX_SIZE is checked and raised to w, h when smaller.
        SizeType min = SizeType.minOf(what);
        if ((min != null) && constraints.contains(SizeConstraints.CHECK_UPPER_BOUNDS)) {
            EnumSet<SizeType> constrained = min.constrained(SizeConstraints.CHECK_UPPER_BOUNDS);
            for (SizeType size : constrained) {
                if (what.contains(size)) {
                    continue;
                }
                double cw = (Double) size.width(props).get(node);
                // MAX_SIZE with a width of negative infinity is left untouched; other sizes are
                // raised to w when they fall below it.
                if ((size != SizeType.MAX_SIZE) || (cw != Double.NEGATIVE_INFINITY)) {
                    
                    // A non-negative stored value is compared directly; a negative one falls back
                    // to the width the node computes for height h.
                    if (((cw < w) && (cw >= 0)) || 
                        ((cw < 0) && (size.computeWidth(node, h) < w))) {
                        if (widthMustChange(node, w, h, size, props)) {
                            t.setProperty(element, node, size.width(props), w, null);
                        }
                    }
                }
                double ch = (Double) size.height(props).get(node);
                // MAX_SIZE with a height of negative infinity needs no raising, so the rest of
                // this size is skipped.
                if ((size == SizeType.MAX_SIZE) && (ch == Double.NEGATIVE_INFINITY)) {
                    continue;
                }
                
                if ((((ch < h) && (ch >= 0)) || 
                      ((ch < 0) && (size.computeHeight(node, w) < h))) &&
                      (heightMustChange(node, w, h, size, props))) {
                    t.setProperty(element, node, size.height(props), h, null);
                }
            }
        }
    }

    @Override
    public boolean canUnwrapTargetComponent(ComponentReference componentRef) {
        return false;
    }

    @Override
    public boolean isInlineEditable() {
        return false;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent mouseEvent) {
        throw new UnsupportedOperationException();
    }

    /**
     * By default, does not provide presentation info.
     */
    @Override
    public String getPresentationInfo(Object instance) {
        return null;
    }

    @Override
    public void useComputedSizes(Object component, Transaction t) {

        assert getInstanceClass().isInstance(component);

        final PropUtils.LayoutProperties sizes = PropUtils.LayoutProperties.of(component.getClass());

        assert sizes != null;

        assert component instanceof Node;
        
        // -1.0 marks each of the six size properties as unset, so the node falls back to its
        // computed sizes.
        t.setProperty(Element.forNode((Node) component), component, sizes.MAX_WIDTH, -1.0, null);
        t.setProperty(Element.forNode((Node) component), component, sizes.MAX_HEIGHT, -1.0, null);
        t.setProperty(Element.forNode((Node) component), component, sizes.MIN_WIDTH, -1.0, null);
        t.setProperty(Element.forNode((Node) component), component, sizes.MIN_HEIGHT, -1.0, null);
        t.setProperty(Element.forNode((Node) component), component, sizes.PREF_WIDTH, -1.0, null);
        t.setProperty(Element.forNode((Node) component), component, sizes.PREF_HEIGHT, -1.0, null);
    }

    @Override
    public boolean canUseComputedSizes(Object component) {

        assert getInstanceClass().isInstance(component);

        final PropUtils.LayoutProperties sizes = PropUtils.LayoutProperties.of(component.getClass());

        // Only classes that have layout size properties can use computed sizes.
        return (sizes != null);
    }
    
    @Override
    public List<DataFormat> getClipboardDataFormat(){
        return null;
    }
    @Override
    public Object getClipboardData(Object component, DataFormat dataFormat){
        return null;
    }

    @Override
    public boolean isContainerControlled(Object owner, Prop prop, PropertyLocation constraintSource) {
        assert owner != null;
        assert getInstanceClass().isInstance(owner);
        assert prop != null;
        
        if (! (owner instanceof Node)) {
            return false;
        }
        
        final Node ownerNode = (Node) owner;
        
        // this func only cares about layout properties
        if (!PropUtils.isLayoutPosition(prop)) {
            return false;
        }
        
        final Element element = Element.forNode(ownerNode);
        
        if (element == null) {
            return false;
        }
        
        // if it has no parent, then there is no constraint
        final Element container = element.getContainer();
        
        // A top-level element has no container, so nothing constrains its position.
        if (container == null) {
            return false;
        }
        
        // if the container has unsupported children positioning,
        // everything is overridden
        final ComponentDefinition def = ComponentDictionary.lookupDefinition(container.getNode().getClass());
        
        // A container with no container definition is assumed to control every position property
        // of its children.
        if (! (def instanceof ContainerComponentDefinition)) {
            return true;
        }
        
        final ContainerComponentDefinition containerDef = (ContainerComponentDefinition) def;
        
        // When the container does not support child positioning, its children's position
        // properties are all controlled by it.
        if (! containerDef.isChildPositioningSupported()) {
            return true;
        }
        
        // otherwise check whether the prop is overridden by
        // a supported_child position constraint
        for (PropUtils.LayoutConstraint<?> constraint : containerDef.getLayoutConstraints()) {
            // A position property is controlled only when a constraint affects it and that
            // constraint is set for this element at the given source.
            if (constraint.getImpactedProperties().contains(prop) 
               && constraintSource.isSet(constraint, element)) {
                return true;
            }
        }
        
        return false;
    }
}
