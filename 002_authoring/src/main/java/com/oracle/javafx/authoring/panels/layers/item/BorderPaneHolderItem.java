/*
 * Tree item placeholder for an empty region of a BorderPane, made by
 * HierarchyItem.getBorderPaneChildren when the top, left, center, right or bottom region is null.
 * Its value is a plain HBox holding an optional child icon and a disabled label with the localized
 * insert text followed by the region's child name. It has no children of its own.
 */
package com.oracle.javafx.authoring.panels.layers.item;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.panels.layers.ItemPresentation;
import com.oracle.javafx.authoring.panels.layers.dropTarget.ItemDropTarget;
import com.oracle.javafx.authoring.panels.layers.dropTarget.ItemDropTargets;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class BorderPaneHolderItem extends HierarchyItem implements HolderItem {

    private final ItemDropTarget dropping;
    private final ComponentDefinition.ChildName childName;

    public BorderPaneHolderItem(HierarchyPanel hierarchy,
            BorderPane borderPane, ComponentDefinition.ChildName childName) {
        super(hierarchy, borderPane);
        this.childName = childName;
        // Computed after childName is assigned, so the field is already set when ItemDropTargets
        // receives this item; the superclass constructor builds its own target before that field
        // exists.
        dropping = ItemDropTargets.getDropTarget(this);
        HBox hbox = new HBox();
        ImageView icon = Helper.getChildImage(childName);
        if (icon != null) {
            hbox.getChildren().add(icon);
        }
        String insertText = Utils.getI18N().getString(
                "hierarchy.placeholder.insert");
        Label label = new Label(" " + insertText + " " + childName);
        label.setDisable(true);
        label.getStyleClass().add("placeholderBorder");
        hbox.getChildren().add(label);
        setValue(hbox);
    }

    @Override
    public ItemDropTarget getDropping() {
        return dropping;
    }

    @Override
    public ComponentDefinition.ChildName getChildName() {
        return childName;
    }
    
    /**
     * Left empty because the base version casts the value to ItemPresentation while this item
     * holds a plain HBox, and because a placeholder has no subtree to rebuild.
     */
    @Override
    public void updatePresentation(ItemPresentation.MODE mode, boolean local){
        
    }
    
    @Override
    public void updateChildren(){
        
    }

    @Override
    public String toString() {
        return "BorderPane-" + childName + "[Hierarchy]";
    }

}
