/*
 * Describes a TitledPane to the authoring tool. Its content is a single indexed child stored under
 * TitledPane_CONTENT, and its graphic is a named child stored under Labeled_GRAPHIC. The
 * can-methods decide which edits are allowed, and the add, remove and set methods assert those
 * checks before recording the change on the Transaction. Inline editing targets the pane, with the
 * editor placed over the Text node its skin uses for the title, and the title text also serves as
 * presentation info.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ParentControlComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * The component definition for <code>javafx.scene.control.TitledPane</code>.
 * 
 */
public class TitledPaneComponentDefinition extends ParentControlComponentDefinition {
    /**
     * The instance class is supplied by this override; getIndexedChildProp asserts the component
     * against it.
     */
    @Override
    public Class<? extends TitledPane> getInstanceClass() {
        return TitledPane.class;
    }

    /*
     * Overridden methods of ContainerComponentDefinition interface
     */

    @Override
    public List<? extends Object> listChildren(Object container) {
        assert container instanceof TitledPane;

        TitledPane titledPane = (TitledPane) container;

        // Content is the only indexed child, so the list is empty or holds one node.
        return titledPane.getContent() == null ? Collections.emptyList() : Arrays
                .asList(titledPane.getContent());

    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof TitledPane;

        TitledPane titledPane = (TitledPane) container;

        // Index -1 or 0 is allowed; any positive index is refused because there is at most one
        // child.
        if (candidateIndex > 0) {
            return false; // no support inserting between
        }

        // A Node fits only while the content is empty. With no content, a Button at index 0 is
        // accepted, but once content is set, every candidate is refused until it is removed.
        return titledPane.getContent() == null && candidateChild instanceof Node;
    }

    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        assert container instanceof TitledPane;

        // Exactly one candidate is accepted, checked at index -1; an empty collection or two
        // candidates yields false.
        return candidateChildren.size() == 1 ? canAddChild(container,
                candidateChildren.iterator().next(), -1) : false;
    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert canAddChild(container, child, childIndex);
        assert childIndex <= 0 : childIndex;
        TitledPane parent = (TitledPane) container;
        Element parentE = Element.forNode(parent);
        Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        // Records the child as the pane's content through the transaction instead of calling
        // setContent.
        t.setElementChild(parentE, parent, childE, getIndexedChildProp(parent));
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert listChildren(container).contains(child);
        TitledPane parent = (TitledPane) container;
        Element parentE = Element.forNode(parent);
        Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        t.unsetElementChild(parentE, parent, childE, getIndexedChildProp(parent));
    }

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        assert component instanceof TitledPane;

        Object result;
        if (childName == ChildName.GRAPHIC) {
            TitledPane titledPane = (TitledPane) component;
            result = titledPane.getGraphic();
        } else {
            result = super.getNamedChild(component, childName);
        }
        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert component instanceof TitledPane;
        // The answer comes from getNamedChildProp, so any name that method maps to a Prop counts
        // as supported.
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert component instanceof TitledPane;
        boolean result;
        switch (childName) {
            case GRAPHIC:
                // A graphic Node may be set only while none is present; null, which clears it,
                // always passes.
                result = child instanceof Node && getNamedChild(component, childName) == null
                        || child == null;
                break;
            default:
                result = super.canSetNamedChild(component, childName, child);
                break;
        }
        return result;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        assert canSetNamedChild(component, childName, child);
        if (childName == ChildName.GRAPHIC) {
            TitledPane titlePane = (TitledPane) component;
            Element titlePaneE = Element.forNode(titlePane);
            t.setProperty(titlePaneE, titlePane, PropUtils.Labeled_GRAPHIC, child, null);
        } else {
            super.setNamedChild(component, childName, child, t);
        }
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        Prop result;
        switch (childName) {
            case GRAPHIC:
                result = PropUtils.Labeled_GRAPHIC;
                break;
            case PLACEHOLDER:
                result = PropUtils.Labeled_GRAPHIC;
                break;
            default:
                result = super.getNamedChildProp(component, childName);
                break;
        }
        return result;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert getInstanceClass().isInstance(component);
        assert component instanceof TitledPane;
        return PropUtils.TitledPane_CONTENT;
    }

    @Override
    public boolean isInlineEditable() {
        return true;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert component instanceof TitledPane;
        return component;
    }

    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent mouseEvent) {
        assert component instanceof TitledPane;
        TitledPane titledPane = (TitledPane) component;
        // assume presence of Labeled part of the skin
        Set<Node> set = titledPane.lookupAll(".text");
        for (Node node : set) {
            if (node instanceof Text) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String getPresentationInfo(Object instance) {
        // Any other type yields null.
        String info = null;
        if (instance instanceof TitledPane) {
            TitledPane tp = (TitledPane) instance;
            info = tp.getText();
        }
        return info;
    }
}
