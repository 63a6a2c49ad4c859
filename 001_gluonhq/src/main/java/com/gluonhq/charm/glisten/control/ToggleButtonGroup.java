package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.ToggleButtonGroupSkin;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

/**
 * Toggle buttons laid out side by side as one segmented control. At most one of them is selected.
 */
public class ToggleButtonGroup extends Control {

    /**
     * Every toggle in the list joins this group, and leaves it when removed from the list.
     */
    private final ToggleGroup toggleGroup = new ToggleGroup();

    private final ObservableList<ToggleButton> toggles = FXCollections.observableArrayList();
    public final ObservableList<ToggleButton> getToggles() { return toggles; }

    public ToggleButtonGroup() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        // Keeps group membership in step with the list, whether buttons are added, removed or
        // replaced.
        toggles.addListener((ListChangeListener<ToggleButton>) c -> {
            // Removals are handled before additions. A button that one change both removes and
            // adds, as setAll can, ends up in the group.
            while (c.next()) {
                for (ToggleButton button : c.getRemoved()) {
                    // Only a group this control set is cleared, so a button that has already moved
                    // to another group keeps that group.
                    if (button.getToggleGroup() == toggleGroup) {
                        button.setToggleGroup(null);
                    }
                }
                for (ToggleButton button : c.getAddedSubList()) {
                    button.setToggleGroup(toggleGroup);
                }
            }
        });
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ToggleButtonGroupSkin(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "toggle-button-group";

}
