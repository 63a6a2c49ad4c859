/*
 * Binds a JavaFX Tab to a design-time element. The element holds the tab only through a weak
 * reference, and the tab-to-element link is stored in DesignData.USERTAB, so forTab reads it back
 * from the tab. createOrGet first looks for an existing element and calls create only when there
 * is none; create asserts that the tab has no element yet.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.model.DesignData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class TabElement extends AbstractElement<Tab> {

    // Can be reclaimed if the tab is removed from the tree
    private final WeakReference<Tab> tabRef;

    private TabElement(Tab tab) {
        assert (tab != null);
        assert (forTab(tab) == null);

        tabRef = new WeakReference<Tab>(tab);
        assert (Model.createOrGet(tab) != null);
    }

    /**
     * Returns null once the tab has been garbage collected.
     */
    public Tab getTab() {
        return tabRef.get();
    }

    @Override
    public Tab bean() {
        return getTab();
    }

    /**
     * The only referent is the TabPane that owns the tab; a tab outside any pane gives an empty
     * list.
     */
    @Override
    public List<Object> findReferents() {
        final TabPane tabPane = bean().getTabPane();
        if (tabPane == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList((Object)tabPane);
    }

    public static TabElement create(Tab tab) {
        assert (tab != null);
        assert (forTab(tab) == null);

        // Make element (creates association)
        TabElement element = new TabElement(tab);

        // Install in design data
        DesignData.USERTAB.set(tab, element);

        assert (element.getTab() == tab);

        return element;
    }

    public static TabElement createOrGet(Tab tab) {
        assert (tab != null);
        TabElement element = forTab(tab);
        assert (element == null || element.getTab() == tab);
        if (element != null) {
            return element;
        }
        assert (element == null);
        return create(tab);
    }

    public static TabElement forTab(Tab value) {
        assert (value != null);
        TabElement element = (TabElement)DesignData.USERTAB.get(value);
        assert (element == null || element.getTab() == value);
        return element;
    }
}
