/*
 * Draws selection handles around one tab of a TabPane, tracking the whole pane while the tab's
 * node is located through TabPaneDesignInfoX. When the handles attach, a listener on the pane's
 * skin is installed, because a new skin can replace the node shown for the tab. Each skin change
 * looks that node up again and moves a bounds-in-parent listener onto it, so a moving tab triggers
 * tryUpdate.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Draws selection handles on a given tab of a TabPane.
 */
public class TabSelectionHandles extends GenericSelectionHandles<TabPane> {

    private final Tab targetTab;
    /**
     * The node currently carrying targetTabNodeBoundsListener, or null when none is hooked.
     */
    private Node targetTabNode;
    
    private final ChangeListener<Skin> skinListener = new ChangeListener<Skin>() {
        @Override
        public void changed(ObservableValue ov, Skin oldSkin, Skin newSkin) {
            skinDidChange();
        }
    };

    private final ChangeListener<Bounds> targetTabNodeBoundsListener = new ChangeListener<Bounds>() {
        @Override
        public void changed(ObservableValue ov, Bounds oldBounds, Bounds newBounds) {
            tryUpdate();
        }
    };

    public TabSelectionHandles(Tab targetTab) {
        // The tab must already belong to a TabPane, since that pane becomes the tracked target.
        super(targetTab.getTabPane());
        this.targetTab = targetTab;
    }

    @Override
    protected void trackerDidAttachToTarget() {
        getTarget().skinProperty().addListener(skinListener);
        // Called once directly so the current tab node is hooked even if the skin never changes
        // afterwards.
        skinDidChange();
    }
    
    @Override
    protected void trackerWillDetachFromTarget() {
        // Passing null unhooks the bounds listener from the current tab node, so no stale node
        // keeps a listener after detach.
        changeTargetTabNode(null);
        getTarget().skinProperty().removeListener(skinListener);
    }

    @Override
    protected void createChildren() {
        TabPaneDesignInfoX di = new TabPaneDesignInfoX();
        Bounds tb = di.computeTabBounds(targetTab.getTabPane(), targetTab);
        addGenericHandles(tb, false);
    }

    private void skinDidChange() {
        TabPaneDesignInfoX di = new TabPaneDesignInfoX();
        Node newTargetTabNode = di.getTabNode(getTarget(), targetTab);
        changeTargetTabNode(newTargetTabNode);
    }
    
    private void changeTargetTabNode(Node newTargetTabNode) {
        // An unchanged node is skipped, which also prevents adding the same listener twice.
        if (newTargetTabNode != targetTabNode) {
            if (targetTabNode != null) {
                targetTabNode.boundsInParentProperty().removeListener(targetTabNodeBoundsListener);
            }
            targetTabNode = newTargetTabNode;
            if (targetTabNode != null) {
                targetTabNode.boundsInParentProperty().addListener(targetTabNodeBoundsListener);
            }
        }
    }
}
