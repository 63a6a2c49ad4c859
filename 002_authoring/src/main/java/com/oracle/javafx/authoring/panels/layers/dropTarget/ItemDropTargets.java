/*
 * Chooses the drop target class for a hierarchy tree item by checking the item's class and then
 * its fx object's class, in a fixed order. Graphic placeholder rows come first and get a graphic
 * holder target matched to the owning control, with unknown owners causing a RuntimeException.
 * BorderPane region rows come next, then fx objects of known control types, and everything else
 * falls back to GenericItemDropTarget. A new target is created on every call.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.panels.layers.item.BorderPaneHolderItem;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;

import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.BorderPane;

/**
 * This class is responsible to return the appropriate drop target for a
 * hierarchy item, depending on the item kind and its object.
 */
public class ItemDropTargets {

    /**
     * Private so the class is used only through its static method.
     */
    private ItemDropTargets(){
    }

    public static ItemDropTarget getDropTarget(HierarchyItem item) {
        ItemDropTarget target = null;
        Object obj = item.getFxObj();
        // Item kinds are checked before fx object types, so a placeholder whose object is a
        // Labeled gets a graphic holder target rather than LabeledItemDropTarget.
        if (item instanceof ShyPlaceHolderItem) {
            if (obj instanceof Labeled) {
                target = new LabeledGraphicHolderDropTarget2(
                        (ShyPlaceHolderItem) item, (Labeled) obj);
            } else if (obj instanceof MenuItem) {
                target = new MenuItemGraphicHolderDropTarget(
                        (ShyPlaceHolderItem) item, (MenuItem) obj);
            } else if (obj instanceof Tab) {
                target = new TabGraphicHolderDropTarget((ShyPlaceHolderItem) item,
                        (Tab) obj);
            } else if (obj instanceof TableColumn) {
                target = new TableColumnGraphicPlaceHolderDropTarget((ShyPlaceHolderItem) item, (TableColumn) obj);
            } else {
                // A placeholder whose owner is none of these four types has no graphic target, so
                // it fails here.
                throw new RuntimeException("Unknown HierarchyItem " + item);
            }
        } else if (item instanceof BorderPaneHolderItem) {
            // Region rows are checked before BorderPane objects so they get the slot target.
            target = new BorderPaneHolderDropTarget((BorderPaneHolderItem) item);
        } else if (obj instanceof BorderPane) {
            target = new BorderPaneItemDropTarget(item);
        } else if (obj instanceof Tab) {
            target = new TabItemDropTarget(item);
        } else if (obj instanceof Labeled) {
            target = new LabeledItemDropTarget(item);
        } else if (obj instanceof MenuItem) {
            target = new MenuItemDropTarget(item);
        } else if (obj instanceof TableColumn) {
            target = new TableColumnItemDropTarget(item);
        } else {
            // Any object type not matched above gets the container and named-child handling in
            // GenericItemDropTarget.
            target = new GenericItemDropTarget(item);
        }
        return target;
    }

}
