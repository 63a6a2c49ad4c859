/*
 * Renders a Menu's items as a vertical column of labeled controls inside the scroll pane that
 * ScrollContainer supplies, and keeps that column in step with the menu's item list. The
 * constructor builds one node per item and records it in a map. It then listens for list changes,
 * so removed items lose their node and added items get one. createMenuItemNode picks the control
 * by item type. styleMenuItem binds the item's text, graphic and disable state to that control and
 * makes a click fire the item and hide the menu.
 */
package com.gluonhq.impl.charm.listview;

import java.util.HashMap;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class MenuSkin extends ScrollContainer {
    
    private final VBox container = new VBox();
    /**
     * Lets a removed MenuItem be matched to the exact node built for it, because the item itself
     * holds no reference to that node.
     */
    private final HashMap<MenuItem, Node> itemNodes;

    public MenuSkin(Menu menu) {
        setContent(container);
        
        getScrollPane().getStyleClass().setAll("menu");
        
        itemNodes = new HashMap<>();
        
        // we keep a map of MenuItem -> Node representing that node in the scene graph.
        menu.getItems().forEach(item -> {
            Node itemNode = createMenuItemNode(menu, item);
            itemNodes.put(item, itemNode);
            container.getChildren().add(itemNode);
        });
        
        // Within each change, removals run before additions, so a replaced entry loses its old
        // node before the new one is built; new nodes are appended at the end of the VBox.
        menu.getItems().addListener((ListChangeListener<MenuItem>) c -> {
            while (c.next()) {
                if (c.wasRemoved()) {
                    for (MenuItem item : c.getRemoved()) {
                        container.getChildren().remove(itemNodes.get(item));
                        itemNodes.remove(item);
                    }
                }
                if (c.wasAdded()) {
                    for (MenuItem item : c.getAddedSubList()) {
                        Node itemNode = createMenuItemNode(menu, item);
                        itemNodes.put(item, itemNode);
                        container.getChildren().add(itemNode);
                    }
                }
            }
        });
    }
    
    /**
     * CheckMenuItem and RadioMenuItem get a selectable control bound both ways, so toggling the
     * node updates the item and setting the item updates the node; any other item becomes a plain
     * Label.
     */
    private static Node createMenuItemNode(Menu menu, MenuItem item) {
        final Node labeled;
        if (item instanceof CheckMenuItem) {
            CheckMenuItem cmi = (CheckMenuItem) item;
            CheckBox checkBox = styleMenuItem(menu, item, new CheckBox());
            checkBox.selectedProperty().bindBidirectional(cmi.selectedProperty());
            labeled = checkBox;
        } else if (item instanceof RadioMenuItem) {
            RadioMenuItem rmi = (RadioMenuItem) item;
            RadioButton radioButton = styleMenuItem(menu, item, new RadioButton());
            radioButton.selectedProperty().bindBidirectional(rmi.selectedProperty());
            labeled = radioButton;
        } else {
            labeled = styleMenuItem(menu, item, new Label());
        }
        return labeled;
    }
    
    private static <T extends Labeled> T styleMenuItem(Menu menu, MenuItem item, T labeled) {
        labeled.getStyleClass().addAll("menu-item");
        labeled.disableProperty().bind(item.disableProperty());
        labeled.textProperty().bind(item.textProperty());
        labeled.graphicProperty().bind(item.graphicProperty());
        
        // An unbounded max width lets each entry stretch across the VBox, and wrapping lets long
        // text add height rather than width.
        labeled.setMaxWidth(Double.MAX_VALUE);
        labeled.setWrapText(true);
        
        // The item's action runs first, and only then is the menu hidden.
        labeled.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            item.fire();
            menu.hide();
        });
        
        return labeled;
    }
}
