/*
 * Move handles for one tab of a tab pane: rather than framing the whole pane, they draw a crossed
 * frame over the tab's header and another over the pane's content area, both from
 * TabPaneDesignInfoX bounds.
 */
package com.oracle.javafx.authoring.stage.v2.handles.move;

import com.oracle.javafx.authoring.stage.v2.handles.TabPaneDesignInfoX;

import javafx.geometry.Bounds;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class TabMoveHandles extends GenericMoveHandles<TabPane> {

    final Tab targetTab;

    public TabMoveHandles(Tab targetTab) {
        super(targetTab.getTabPane());
        this.targetTab = targetTab;
    }

    @Override
    protected void createChildren() {
        TabPaneDesignInfoX di = new TabPaneDesignInfoX();

        boolean crossed = true;
        Bounds tb = di.computeTabBounds(targetTab.getTabPane(), targetTab);
        addSaltire(tb, crossed);

        Bounds cb = di.computeContentAreaBounds(targetTab.getTabPane());
        addSaltire(cb, crossed);
    }
}
