/*
 * Skin for a button that shows the selected menu item's text beside an arrow and opens a popup
 * menu of the control's items when pressed. Items are mirrored into an internal Menu, and each one
 * gets an action handler that makes it the control's selected item. The handlers map remembers
 * those handlers, so removing an item from the control detaches exactly the handler that was
 * added. Selection changes, whether from a menu click or from code, reach the label through the
 * selected-item listener.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.DropdownButton;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;

import java.util.HashMap;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class DropdownButtonSkin extends SkinBase<DropdownButton> {

    private final Menu menu;
    private final HBox container;
    private final Label label;
    private final Region arrow;
    private final MenuPopupView popup;
    /**
     * Keyed by item so onItemsChanged can find the handler to remove; an item added twice keeps
     * only its latest handler here.
     */
    private final HashMap<MenuItem, EventHandler<ActionEvent>> handlers 
            = new HashMap<>();

    public DropdownButtonSkin(DropdownButton dropdownButton) {
        super(dropdownButton);

        label = new Label();
        arrow = new Region();
        container = new HBox();
        menu = new Menu();
        popup = new MenuPopupView(container, menu) {
            @Override
            protected final boolean useContentSize() { return false; }
        };

        container.getStyleClass().add("container");
        arrow.getStyleClass().add("arrow");

        // Initial items are added before the list listener is registered, so they are not handled
        // twice.
        addItems(getSkinnable().getItems());
        dropdownButton.getItems().addListener(this::onItemsChanged);

        container.setAlignment(Pos.CENTER);
        container.getChildren().addAll(label, arrow);

        getChildren().add(container);
        
        // Runs after addItems, which may already have selected the first item, so the label shows
        // that item from the start.
        if (dropdownButton.getSelectedItem() != null) {
            updateSelectedText(dropdownButton.getSelectedItem());
        }
        
        dropdownButton.selectedItemProperty().addListener(
                (ov, oldVal, newVal) -> {
                    if (dropdownButton.getSelectedItem() != null) {
                        updateSelectedText(dropdownButton.getSelectedItem());
                    } else {
                        label.setText("");
                    }
                });

        // The popup width is taken from the container's current width on every press, so the menu
        // matches the button even after it has been resized.
        container.setOnMousePressed(e -> {
            popup.setPrefWidth(container.getBoundsInLocal().getWidth());
            popup.show();
        });
    }

    /**
     * Within each change step, removals are handled before additions, so a replaced item loses its
     * old handler before a new one is attached.
     */
    private void onItemsChanged(ListChangeListener.Change<? extends MenuItem> c) {
        while (c.next()) {
            if (c.wasRemoved()) {
                menu.getItems().removeAll(c.getRemoved());
                for (MenuItem item: c.getRemoved()) {
                    EventHandler<ActionEvent> eventHandler = handlers.get(item);
                    item.removeEventHandler(ActionEvent.ACTION, eventHandler);
                    handlers.remove(item);
                }
            }
            if (c.wasAdded()) {
                addItems(c.getAddedSubList());
            }
        }
    }

    private void addItems(List<? extends MenuItem> itemList) {
        // Returning early on an empty list also skips the default selection below.
        if (itemList.isEmpty()) {
            return;
        }
        menu.getItems().addAll(itemList);

        for (MenuItem item : itemList) {
            EventHandler<ActionEvent> eventHandler = evt -> getSkinnable().setSelectedItem(item);
            item.addEventHandler(ActionEvent.ACTION, eventHandler);
            handlers.put(item, eventHandler);
        }
        
        // Defaults to the first item of the whole menu, not of the passed list, and only when
        // nothing is selected yet.
        if (getSkinnable().getSelectedItem() == null) {
            getSkinnable().setSelectedItem(menu.getItems().get(0));
        }
    }

    private void updateSelectedText(MenuItem menuItem) {
        label.setText(menuItem.getText());
    }

    /**
     * Preferred size is the container's plus insets, and max returns the same, so the button does
     * not grow beyond its content.
     */
    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return leftInset + container.prefWidth(height) + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + container.prefHeight(width) + bottomInset;
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

}
