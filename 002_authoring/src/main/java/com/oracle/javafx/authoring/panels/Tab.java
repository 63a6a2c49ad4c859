package com.oracle.javafx.authoring.panels;

import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * One tab of a {@link TabContainer}: a named page with a content node, shown in the tab row by its
 * label, its short name or its icon. The container's skin makes the concrete tabs
 * ({@link TabContainerSkin.TabView}), which draw the tab header.
 */
public abstract class Tab {

    // the container this tab belongs to
    private final TabContainer container;

    // the shorter name shown when the full name does not fit
    private String shortName;

    /**
     * Creates a tab belonging to the given container.
     *
     * @param container the container that shows this tab
     */
    protected Tab(TabContainer container) {
        // Fixed for the tab's life. Null is allowed, and such a tab is never selected.
        this.container = container;
    }

    /**
     * Sets the shorter name shown in the tab header; the tab's name (its identity) stays unchanged.
     */
    public void setShortName(String shortName) {
        // getName, the tab's identity, is not affected.
        this.shortName = shortName;
    }

    /**
     * True when this tab is the one its container shows.
     */
    public boolean isSelected() {
        // Compared by identity, so only this very tab object counts as selected.
        return container != null && container.getSelectedTab() == this;
    }

    /**
     * Returns the name that identifies the tab (the panel type it holds).
     */
    public abstract String getName();

    /**
     * Returns the node shown below the tab row when this tab is selected.
     */
    public abstract Node getContent();

    /**
     * Sets the node shown below the tab row when this tab is selected.
     */
    public abstract void setContent(Node content);

    /**
     * Sets the icon shown in the tab header instead of the label.
     */
    public abstract void setIcon(Image icon);

    /**
     * Chooses between the icon (true) and the label (false) in the tab header.
     */
    public abstract void showIcon(boolean showIcon);
}
