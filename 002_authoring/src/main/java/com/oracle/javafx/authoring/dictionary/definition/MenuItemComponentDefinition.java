/*
 * Describes how the authoring tool handles a JavaFX MenuItem. The item exposes one named child
 * slot, the graphic, and edits to that slot go through a Transaction instead of being set on the
 * node directly. getNamedChildProp is the one table that maps child names to persisted properties,
 * and canHaveNamedChild is derived from it. The assertions in getNamedChild and canSetNamedChild
 * check that their own switch statements agree with that table. Resizing is refused, and the menu
 * text is used as the presentation label.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

public class MenuItemComponentDefinition extends BaseComponentDefinition {

    @Override
    public Class<? extends MenuItem> getInstanceClass() {
        return MenuItem.class;
    }

    @Override
    public Object getNamedChild(final Object component, final ComponentDefinition.ChildName childName) {
        assert component instanceof MenuItem;
        final MenuItem item = (MenuItem) component;
        Object result;
        switch (childName) {
            case GRAPHIC: {
                assert canHaveNamedChild(component, childName);
                result = item.getGraphic();
                break;
            }
            default: {
                assert !canHaveNamedChild(component, childName);
                result = null;
                break;
            }
        }
        // The value read directly from the MenuItem must equal the value the Prop reports, so a
        // change to one switch without the matching change in getNamedChildProp fails here when
        // assertions are enabled.
        assert getNamedChildProp(component, childName) == null
                || getNamedChildProp(component, childName).get(component) == result;
        return result;
    }

    @Override
    public boolean canHaveNamedChild(final Object component, final ComponentDefinition.ChildName childName) {
        assert component instanceof MenuItem;
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(final Object component, final ComponentDefinition.ChildName childName, final Object child) {
        assert component instanceof MenuItem;
        boolean result;
        switch (childName) {
            case GRAPHIC: {
                assert canHaveNamedChild(component, childName);
                // A Node may be set only into an empty slot, and null may always be set to clear
                // it; replacing an existing graphic therefore takes two steps, clearing first and
                // then setting.
                result = (child instanceof Node && getNamedChild(component, childName) == null) || child == null;
                break;
            }
            default: {
                assert !canHaveNamedChild(component, childName);
                result = false;
                break;
            }
        }
        assert !result || canHaveNamedChild(component, childName);
        return result;
    }

    @Override
    public void setNamedChild(final Object component, final ComponentDefinition.ChildName childName, final Object child, final Transaction t) {
        assert canSetNamedChild(component, childName, child);
        final MenuItem item = (MenuItem) component;
        final Prop prop = getNamedChildProp(component, childName);
        assert prop != null;
        // The edit is recorded against the root element of the project's screen data, with the
        // item and the graphic Prop; no Element is looked up for the item itself.
        t.setProperty(t.getTransactionManager().getProject().getScreenData().getRootElement(), item, prop, child, null);
    }

    @Override
    public Prop getNamedChildProp(final Object component, final ComponentDefinition.ChildName childName) {
        Prop result;
        // Only GRAPHIC maps to a property; every other child name yields null, which
        // canHaveNamedChild turns into false.
        switch (childName) {
            case GRAPHIC: {
                result = PropUtils.MenuItem_GRAPHIC;
                break;
            }
            default: {
                result = null;
                break;
            }
        }
        return result;
    }

    @Override
    public void resize(final Object component, final double w, final double h, final Transaction t) {
        assert component instanceof MenuItem;
        // Always throws, so callers must not offer resizing for menu items.
        throw new UnsupportedOperationException("Should not be called because a MenuItem cannot be resized");
    }

    @Override
    public boolean isInlineEditable() {
        return true;
    }

    @Override
    public String getPresentationInfo(final Object instance) {
        assert instance instanceof MenuItem;
        return ((MenuItem) instance).getText();
    }
}
