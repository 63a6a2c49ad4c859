/*
 * Lets the authoring tool treat a JavaFX Tab as a container that holds at most one content node,
 * plus three named children: tooltip, context menu and graphic. A Tab is not a Node, so every edit
 * is recorded through the Transaction against the Element of the tab's owning TabPane. This means
 * the tab must already sit in a pane before it is changed. Resizing and free positioning of the
 * child are refused by throwing. Inline editing targets the tab itself, and the editor is placed
 * over the header text found at the mouse's scene position.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseContainerComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.v2.handles.TabPaneDesignInfoX;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public class TabComponentDefinition extends BaseContainerComponentDefinition {

    @Override
    public Class<? extends Tab> getInstanceClass() {
        return Tab.class;
    }

    /**
     * Reads the current value straight from the tab's own property; any child name other than the
     * three supported ones gives null.
     */
    @Override
    public Object getNamedChild(final Object component, final ChildName childName) {
        assert component instanceof Tab;

        Object result;
        Tab tab = (Tab) component;

        switch (childName) {
            case TOOLTIP:
                result = tab.getTooltip();
                break;

            case CONTEXT_MENU:
                result = tab.getContextMenu();
                break;

            case GRAPHIC:
                result = tab.getGraphic();
                break;

            default:
                result = null;
        }

        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert component instanceof Tab;

        // Support is derived from getNamedChildProp, so a child name is supported exactly when it
        // maps to a Prop. Keep the two switches in step when adding a name.
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert component instanceof Tab;

        boolean result;

        switch (childName) {
            case TOOLTIP:
                // A child of the right type is accepted only while the slot is empty, but null is
                // always accepted so that an occupied slot can be cleared. For example, a tab that
                // already has a tooltip refuses a second Tooltip but accepts null.
                result = ((child instanceof Tooltip) && getNamedChild(component, childName) == null) || child == null;
                break;

            case CONTEXT_MENU:
                result = ((child instanceof ContextMenu) && getNamedChild(component, childName) == null) || child == null;
                break;

            case GRAPHIC:
                result = ((child instanceof Node) && getNamedChild(component, childName) == null) || child == null;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void setNamedChild(final Object component, final ChildName childName, final Object child,
            Transaction t) {
        assert canSetNamedChild(component, childName, child);

        Tab tab = (Tab) component;
        // The Tab has no Element of its own, so the change is addressed to the enclosing TabPane's
        // Element, with the tab as the object whose property changes.
        Element controlE = Element.forNode(tab.getTabPane());

        Prop prop = getNamedChildProp(component, childName);
        t.setProperty(controlE, tab, prop, child, null);

    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        Prop result;

        switch (childName) {
            case TOOLTIP:
                result = PropUtils.Tab_TOOLTIP;
                break;

            case CONTEXT_MENU:
                result = PropUtils.Tab_CONTEXT_MENU;
                break;

            case GRAPHIC:
                // Unlike the other two cases, the graphic Prop is built on every call rather than
                // taken from a PropUtils constant.
                result = Prop.of(Tab.class, "graphic");
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        // should not be called because a Tab cannot be resized
        assert component instanceof Tab;
        // Throws whenever it is called, so callers must not offer resizing for a tab.
        throw new UnsupportedOperationException("Should not be called because a Tab cannot be resized");
    }

    @Override
    public Class<? extends Node> getChildrenClass() {
        return Node.class;
    }

    @Override
    public boolean isChildPositioningSupported() {
        return false;
    }

    @Override
    public void positionChild(Object container, Object child, double x, double y, Transaction t) {
        // Matches isChildPositioningSupported returning false; both positioning methods throw.
        throw new UnsupportedOperationException("Cannot position a component below an Tab");
    }

    @Override
    public void positionResizeChild(Object container, Object child, double x, double y, double w, double h,
            Transaction t) {
        throw new UnsupportedOperationException("Cannot position a component below an Tab");
    }

    @Override
    public List<? extends Node> listChildren(Object container) {
        assert container instanceof Tab;

        Tab tab = (Tab) container;

        List<Node> result;

        // The content slot maps to an empty list when unset and to a one-element list otherwise,
        // so callers can treat the tab like any indexed container.
        if (tab.getContent() == null) {
            result = Collections.<Node> emptyList();
        } else {
            result = Arrays.asList(tab.getContent());
        }

        return result;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof Tab;
        // Content holds a single node, so any positive index is refused. Zero or a negative index
        // is accepted, for example -1 for "append".
        if (candidateIndex > 0) {
            return false;
        }

        // A second node is refused while content is set; the existing content has to be removed
        // before another node can be added.
        return candidateChild instanceof Node && ((Tab) container).getContent() == null;
    }

    @Override
    public void addChild(final Object container, final Object child, final int childIndex, Transaction t) {
        assert canAddChild(container, child, childIndex);
        assert (childIndex <= 0) : childIndex;

        Tab tab = (Tab) container;
        Element tabPaneE = Element.forNode(tab.getTabPane());
        Element childE = Element.forNode((Node) child);

        assert tabPaneE != null;
        assert childE != null;

        // Stores the child in the tab's content property, recorded against the pane's Element;
        // both Elements must already exist, as the asserts require.
        t.setElementChild(tabPaneE, tab, childE, PropUtils.Tab_CONTENT);
    }

    @Override
    public Prop getIndexedChildProp(Object container) {
        assert container instanceof Tab;

        return PropUtils.Tab_CONTENT;
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert (child instanceof Node);

        // Precondition: the child must be the tab's current content.
        assert listChildren(container).contains((Node) child);
        Tab tab = (Tab) container;
        Element tabPaneE = Element.forNode(tab.getTabPane());
        Element childE = Element.forNode((Node) child);

        assert tabPaneE != null;
        assert childE != null;

        // Clears the content property through the transaction, the inverse of addChild.
        t.unsetElementChild(tabPaneE, tab, childE, PropUtils.Tab_CONTENT);
    }

    /**************************************************************************
     *                                                                         *
     * Inline Editing                                                          *
     *                                                                         *
     *************************************************************************/

    @Override
    public boolean isInlineEditable() {
        return true;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert component instanceof Tab;
        // The whole tab is the edit target, wherever the click landed.
        return component;
    }

    @Override
    public Node getInlineEditorBounds(final Object component, final MouseEvent me) {
        assert component instanceof Tab;

        Tab tab = (Tab) component;
        TabPaneDesignInfoX di = new TabPaneDesignInfoX();
        // Finds the header text node under the event's scene coordinates within the owning pane,
        // so the editor overlays the visible label.
        return di.lookupTabHeaderText(tab.getTabPane(), me.getSceneX(), me.getSceneY());
    }

    @Override
    public String getPresentationInfo(Object instance) {
        assert instance instanceof Tab;
        // The tab's text is what the tool shows as a summary of this tab.
        return ((Tab) instance).getText();
    }

}
