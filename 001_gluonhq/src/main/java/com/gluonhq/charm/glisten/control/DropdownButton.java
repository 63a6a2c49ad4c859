package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.DropdownButtonSkin;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;

/**
 * Shows the selected menu item and opens a popup menu of all items to choose another one. With no
 * selection, the skin selects the first item.
 */
public class DropdownButton extends Control {

    public DropdownButton() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    private final ObservableList<MenuItem> items = FXCollections.observableArrayList();
    public final ObservableList<MenuItem> getItems() { return items; }

    /**
     * Nothing here keeps the selection within the items; with no selection, the skin picks the
     * first item.
     */
    private final ObjectProperty<MenuItem> selectedItem = new SimpleObjectProperty<>(this, "selectedItem");
    public final ObjectProperty<MenuItem> selectedItemProperty() { return selectedItem; }
    public final MenuItem getSelectedItem() { return selectedItem.get(); }
    public final void setSelectedItem(MenuItem value) { selectedItem.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        // The popup menu and the default selection come from this skin.
        return new DropdownButtonSkin(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "dropdown-button";

}
