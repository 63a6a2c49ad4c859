/*
 * Describes to the authoring dictionary how a ContextMenu behaves as a container whose only
 * children are the MenuItems in its items list. It has no named children, cannot be resized and
 * does not support child positioning. Adding and removing children go through the supplied
 * Transaction as edits of the items property, recorded against the project's screen root element,
 * rather than by changing the menu directly. Callers are expected to check canAddChild before
 * addChild, and a child must already be listed by listChildren before removeChild is called.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseContainerComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class ContextMenuComponentDefinition extends BaseContainerComponentDefinition {
    @Override
    public Class<? extends ContextMenu> getInstanceClass() {
        return ContextMenu.class;
    }

    /**
     * A ContextMenu has no named children.
     */
    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        // The switch has only a default branch, so every child name yields null; the closing
        // assertion checks that this agrees with the property lookup, which is also null here.
        assert component instanceof ContextMenu;
        ContextMenu menu = (ContextMenu)component;
        Object result;

        switch (childName) {
            default:
                assert !canHaveNamedChild(component, childName);
                result = null;
        }
        assert (getNamedChildProp(component, childName) == null) ||
                (getNamedChildProp(component, childName).get(component) == result);
        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert component instanceof ContextMenu;
        // Derived from getNamedChildProp, which returns null for every name, so this is false for
        // every child name.
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert component instanceof ContextMenu;
        boolean result;
        // No case branch exists, so every name is rejected; the assertion after the switch checks
        // that a true answer would imply canHaveNamedChild.
        switch (childName) {
            default:
                assert !canHaveNamedChild(component, childName);
                result = false;
        }
        assert (!result || canHaveNamedChild(component, childName));
        return result;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        assert canSetNamedChild(component, childName, child);
        ContextMenu menu = (ContextMenu)component;
        Prop prop = getNamedChildProp(component, childName);
        assert prop != null;
        // The change is recorded through the transaction with the screen root element as context,
        // not set on the menu directly.
        t.setProperty(t.getTransactionManager().getProject().getScreenData().getRootElement(),
                menu, prop, child, null);
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        assert component instanceof ContextMenu;
        Prop result;
        // Null for every child name, which is what makes the named-child queries above report that
        // none exist.
        result = null;
        return result;
    }

    /**
     * It is not allowed to resize a ContextMenu.
     */
    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof ContextMenu;
        // Throws for any size, so callers must not offer resizing for a ContextMenu.
        throw new UnsupportedOperationException("Should not be called because a ContextMenu cannot be resized");
    }

    @Override
    public List<? extends MenuItem> listChildren(Object container) {
        assert container instanceof ContextMenu;
        assert getInstanceClass().isInstance(container);
        // Built from the menu's current items at the time of the call.
        return Utils.newList(((ContextMenu) container).getItems());
    }

    @Override
    public Class<? extends MenuItem> getChildrenClass() {
        return MenuItem.class;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert component instanceof ContextMenu;
        assert getInstanceClass().isInstance(component);
        // The items property is the one list that addChild and removeChild edit.
        return PropUtils.ContextMenu_ITEMS;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof ContextMenu;
        assert getInstanceClass().isInstance(container);
        // Only MenuItems pass; an index of -1 means no explicit position, and otherwise the index
        // may equal the item count to append. With 3 items, -1 and 0 through 3 pass, while 4 is
        // rejected.
        return candidateChild instanceof MenuItem
                && getChildrenClass().isInstance(candidateChild)
                && ((candidateIndex == -1) || (candidateIndex <= ((ContextMenu)container).getItems().size()));
    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert container instanceof ContextMenu;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        // Inserts into the items property at childIndex through the transaction, with the screen
        // root element as context.
        t.addItemToList(t.getTransactionManager().getProject().getScreenData().getRootElement(),
                container, getIndexedChildProp(container), child, childIndex);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert container instanceof ContextMenu;
        assert child instanceof MenuItem;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        // The child must currently be in the menu's items for the list removal to apply.
        assert listChildren(container).contains((MenuItem)child);
        t.removeItemFromList(t.getTransactionManager().getProject().getScreenData().getRootElement(),
                container, getIndexedChildProp(container), child);
    }

    /*
     * Child positioning is not supported for a ContextMenu.
     */
    @Override
    public boolean isChildPositioningSupported() {
        return false;
    }

    @Override
    public void positionChild(Object container, Object child, double sceneMinX, double sceneMinY, Transaction t) {
        // Throws because isChildPositioningSupported reports false for this container.
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }
}
