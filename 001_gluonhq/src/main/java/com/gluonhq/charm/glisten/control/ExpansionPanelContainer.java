/*
 * A control that only holds the panels in an observable list and adds a style class; the drawing
 * is left to the skin that createDefaultSkin returns, built on this control.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.ExpansionPanelContainerSkin;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * Stacks expansion panels vertically and sets expanded ones apart from their neighbours.
 */
public class ExpansionPanelContainer extends Control {

    public ExpansionPanelContainer() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    /**
     * Changes to this list are observable, so a skin can follow panels as they are added or
     * removed.
     */
    private final ObservableList<ExpansionPanel> items = FXCollections.observableArrayList();
    public final ObservableList<ExpansionPanel> getItems() { return items; }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ExpansionPanelContainerSkin(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "expansion-panel-container";

}
