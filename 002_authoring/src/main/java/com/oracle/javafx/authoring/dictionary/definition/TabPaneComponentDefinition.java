/*
 * Treats a TabPane as a container whose ordered children are its tabs, held in the TabPane_TABS
 * list property. Adding and removing go through the Transaction's list operations on the pane's
 * Element. Assertions afterwards check the live tab list, so the transaction is expected to apply
 * the change at once. The presentation summary is built from the texts of the first two tabs.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ParentControlComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.TabElement;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class TabPaneComponentDefinition extends ParentControlComponentDefinition {

    @Override
    public Class<? extends TabPane> getInstanceClass() {
        return TabPane.class;
    }

    @Override
    public List<? extends Object> listChildren(Object container) {
        assert (container instanceof TabPane);

        TabPane tabPane = (TabPane)container;
        // Tabs are copied one by one into a list of their own rather than returning getTabs()
        // itself.
        List<Tab> result = Utils.newList();

        for (Tab tab : tabPane.getTabs()) {
            result.add(tab);
        }

        return result;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert (container instanceof TabPane);

        // The index is not checked here, because addChild clamps any out-of-range index.
        return (candidateChild instanceof Tab);
    }

    @Override
    public void addChild(final Object container, final Object child, final int childIndex, Transaction t) {
        assert canAddChild(container, child, childIndex);

        assert container instanceof TabPane;
        assert child instanceof Tab;

        assert Element.forNode((TabPane)container) != null;

        TabPane tabPane = (TabPane) container;
        Tab tab = (Tab) child;

        // Makes sure the tab has an Element before it is inserted, which the following assert
        // relies on.
        TabElement.createOrGet(tab);

        assert AbstractElement.forObj(child) != null;

        int size = tabPane.getTabs().size();

        int childIndex2 = childIndex;
        // An out-of-range index means append. With three tabs, index -1 or 7 becomes 3, and index
        // 3 also appends.
        if (childIndex2 < 0 || childIndex2 > size) {
            childIndex2 = size;
        }

        t.addItemToList(Element.forNode(tabPane), tabPane, getIndexedChildProp(tabPane), child, childIndex2);

        // The tab must land exactly at the clamped index once the transaction call returns.
        assert tabPane.getTabs().indexOf(tab) == childIndex2;
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert listChildren(container).contains(child);

        assert (container instanceof TabPane);
        assert (child instanceof Tab);

        assert Element.forNode((TabPane) container) != null;
        assert AbstractElement.forObj(child) != null;

        TabPane tabPane = (TabPane) container;
        Tab removedTab = (Tab) child;
        Element parentE = Element.forNode(tabPane);

        // Removes the tab from the TABS list through the transaction, recorded on the pane's
        // Element.
        t.removeItemFromList(parentE, tabPane, getIndexedChildProp(tabPane), removedTab);

        assert !tabPane.getTabs().contains(removedTab);
    }

    @Override
    public String getPresentationInfo(Object instance) {
        assert instance instanceof TabPane;

        TabPane tabPane = (TabPane) instance;
        List<Tab> tabs = tabPane.getTabs();
        String result;

        // Shows at most two tab texts. Tabs "A", "B", "C" give "A,B...", two tabs give "A,B", and
        // an empty pane gives null. A null tab text is concatenated as "null".
        switch (tabs.size()) {
        case 0:
            result = null;
            break;

        case 1:
            result = tabs.get(0).getText();
            break;

        case 2:
            result = tabs.get(0).getText() + "," + tabs.get(1).getText();
            break;
        default:
            result = tabs.get(0).getText() + "," + tabs.get(1).getText() + "...";
        }

        return result;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        // The first assert checks the type through getInstanceClass, and the second checks it
        // directly.
        assert getInstanceClass().isInstance(component);
        assert (component instanceof TabPane);

        return PropUtils.TabPane_TABS;
    }
}
