/*
 * Models a ScrollPane as a container with at most one child, its content, stored through the
 * ScrollPane_CONTENT property. listChildren, canAddChild, addChild and removeChild all read or
 * write that single slot, and getIndexedChildProp supplies the property they share. Wrapping a
 * selection puts it into a new ScrollPane, first grouping several children into an AnchorPane so
 * that the one-child rule holds, then sizing the viewport to the children's bounds. Unwrapping is
 * allowed and is handled by the inherited helper.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.ParentControlComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPaneBuilder;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.AnchorPaneBuilder;

public class ScrollPaneComponentDefinition extends ParentControlComponentDefinition {

    @Override
    public Class<? extends ScrollPane> getInstanceClass() {
        return ScrollPane.class;
    }

    @Override
    public List<? extends Object> listChildren(final Object container) {
        assert container instanceof ScrollPane;
        final ScrollPane scrollPane = (ScrollPane) container;
        List<javafx.scene.Node> result;
        // The result has zero or one element, and Arrays.asList gives a fixed-size list, so
        // callers cannot add to it.
        if (scrollPane.getContent() == null) {
            result = Collections.emptyList();
        } else {
            result = Arrays.asList(scrollPane.getContent());
        }
        return result;
    }

    @Override
    public boolean canAddChild(final Object container, final Object candidateChild, final int candidateIndex) {
        assert container instanceof ScrollPane;
        // Any index past 0 is refused because the only slot is index 0; an index of 0 or below
        // passes this check.
        if (candidateIndex > 0) {
            return false;
        }
        // Adding is allowed only while the slot is empty, so replacing existing content needs a
        // removal first.
        return candidateChild instanceof Node && ((ScrollPane) container).getContent() == null;
    }

    @Override
    public void addChild(final Object container, final Object child, final int childIndex, final Transaction t) {
        // This is checked at runtime as well as asserted, so an invalid add fails even when
        // assertions are disabled.
        if (!canAddChild(container, child, childIndex)) {
            throw new UnsupportedOperationException("Can't add " + child + " to " + container);
        }
        assert canAddChild(container, child, childIndex);
        assert childIndex <= 0 : childIndex;
        final ScrollPane parent = (ScrollPane) container;
        final Element parentE = Element.forNode(parent);
        final Element childE = Element.forNode((javafx.scene.Node) child);
        assert parentE != null;
        assert childE != null;
        // Writes the single content property; childIndex plays no part here beyond the check
        // above.
        t.setElementChild(parentE, parent, childE, getIndexedChildProp(container));
    }

    @Override
    public void removeChild(final Object container, final Object child, final Transaction t) {
        assert listChildren(container).contains(child);
        assert container instanceof ScrollPane;
        final ScrollPane parent = (ScrollPane) container;
        final Element parentE = Element.forNode(parent);
        final Element childE = Element.forNode((javafx.scene.Node) child);
        assert parentE != null;
        assert childE != null;
        // Clears the content property, and both Elements must exist, as asserted above.
        t.unsetElementChild(parentE, parent, childE, getIndexedChildProp(container));
    }

    @Override
    public Prop getIndexedChildProp(final Object component) {
        assert getInstanceClass().isInstance(component);
        assert component instanceof ScrollPane;
        return PropUtils.ScrollPane_CONTENT;
    }

    @Override
    public ScrollPane createEmptyContainer() {
        return ScrollPaneBuilder.create().build();
    }

    @Override
    public void wrap(final Element scrollPaneElement, final ComponentPath oldParentPath, final List<Element> children, final Bounds childrenBounds, final Transaction t) {
        assert scrollPaneElement != null;
        assert scrollPaneElement.getNode() instanceof ScrollPane;
        final ScrollPane scrollPane = (ScrollPane) scrollPaneElement.getNode();

        List<Element> nodesToWrap = children;
        // One child goes straight into the ScrollPane. Two or more, for example three selected
        // nodes, are first moved into a new AnchorPane, which then becomes the single element to
        // wrap.
        if (children.size() > 1) {
            /*
             * The components are first wrapped in an AnchorPane, and this single anchor pane is added to the scrollPane's viewport
             */
            final AnchorPane anchorPane = AnchorPaneBuilder.create().build();
            final Element anchorPaneElement = Element.create(anchorPane);
            anchorPaneElement.setId(Selection.WrapInType.ANCHORPANE.idBaseName);

            final ContainerComponentDefinition anchorPaneDefinition = ComponentDictionary.lookupContainerDefinition(AnchorPane.class);
            // The AnchorPane's own wrap moves the children out of their old parent into the
            // AnchorPane. It has to run before the ScrollPane takes the AnchorPane as its content.
            anchorPaneDefinition.wrap(anchorPaneElement, oldParentPath, children, childrenBounds, t);
            nodesToWrap = Utils.newList(anchorPaneElement);
        }

        assert nodesToWrap.size() == 1;
        wrapInNewContainer(scrollPaneElement, oldParentPath, nodesToWrap, childrenBounds, t);
        // The preferred viewport is set to the size of the area the children covered. For example,
        // bounds of 200 by 150 give a preferred viewport of 200 by 150.
        t.setProperty(scrollPaneElement, scrollPane, PropUtils.ScrollPane_PREF_VIEWPORT_HEIGHT, childrenBounds.getHeight(), null);
        t.setProperty(scrollPaneElement, scrollPane, PropUtils.ScrollPane_PREF_VIEWPORT_WIDTH, childrenBounds.getWidth(), null);
    }

    @Override
    public void unwrap(final ComponentReference componentRef, final Transaction t) {
        unwrapThisComponent(componentRef, t);
    }

    @Override
    protected boolean canUnwrap() {
        return true;
    }
}
