/*
 * Placeholder tree item for the empty graphic slot of a Labeled, MenuItem, Tab or TableColumn.
 * canHaveShy and needsShy tell callers whether such a slot exists and whether it is empty for a
 * Node child. createShyPlaceHolderItem builds the item with the graphic icon, a disabled localized
 * insert label, its own drop target and the GRAPHIC child name.
 */
package com.oracle.javafx.authoring.panels.layers.item;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.panels.layers.ItemPresentation;
import com.oracle.javafx.authoring.panels.layers.dropTarget.ItemDropTarget;
import com.oracle.javafx.authoring.panels.layers.dropTarget.ItemDropTargets;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ShyPlaceHolderItem extends HierarchyItem implements HolderItem {

    /**
     * Not final because the factory assigns it after construction, once the item exists to pass to
     * ItemDropTargets.
     */
    private ItemDropTarget dropping;

    public static Boolean canHaveShy(Object container) {
        return container instanceof Labeled || container instanceof MenuItem
                || container instanceof Tab || container instanceof TableColumn;
    }

    /**
     * True only when child is a Node and the container is one of the four graphic holders with no
     * graphic set. For example, a Button without a graphic gives true, while a Button with a
     * graphic, or a non-Node child, gives false.
     */
    public static Boolean needsShy(Object container, Object child) {
        boolean shy = false;
        if (child instanceof Node) {
            if (container instanceof Labeled) {
                shy = ((Labeled) container).getGraphic() == null;
            } else if (container instanceof MenuItem) {
                shy = ((MenuItem) container).getGraphic() == null;
            } else if (container instanceof Tab) {
                shy = ((Tab) container).getGraphic() == null;
            } else if (container instanceof TableColumn) {
                shy = ((TableColumn) container).getGraphic() == null;
            }
        }
        return shy;
    }

    /**
     * Returns null for containers outside the four supported types, so callers get a placeholder
     * only where canHaveShy is true.
     */
    public static HierarchyItem createShyPlaceHolderItem(HierarchyPanel hierarchy,
            Object container) {

        ShyPlaceHolderItem dropTarget = null;
        final String insertGraphic = Utils.getI18N().getString(
                "hierarchy.placeholder.insert.graphic");

        if (container instanceof Labeled || container instanceof MenuItem
                || container instanceof Tab || container instanceof TableColumn) {
            ImageView icon = Helper.getChildImage(ComponentDefinition.ChildName.GRAPHIC);
            dropTarget = new ShyPlaceHolderItem(hierarchy, container, icon, "  " + insertGraphic
                    + "  ");
            dropTarget.setDropping(ItemDropTargets.getDropTarget(dropTarget));
            // The value is an HBox here, so this only stores the name in the field, not in a
            // presentation.
            dropTarget.setChildName(ComponentDefinition.ChildName.GRAPHIC);
        }

        return dropTarget;
    }

    private ShyPlaceHolderItem(HierarchyPanel hierarchy, Object container, ImageView icon,
            String presentationText) {
        super(hierarchy, container);
        HBox hbox = new HBox();
        if (icon != null) {
            hbox.getChildren().add(icon);
        }

        Label label = new Label(presentationText);
        label.getStyleClass().add("placeholderBorder");
        label.setDisable(true);
        hbox.getChildren().add(label);

        setValue(hbox);
    }

    private void setDropping(ItemDropTarget dropping) {
        this.dropping = dropping;
    }

    @Override
    public ItemDropTarget getDropping() {
        return dropping;
    }

    /**
     * Empty because the base versions cast the value to ItemPresentation and would build children
     * for the container itself, while this item only shows a static label.
     */
    @Override
    public void updatePresentation(ItemPresentation.MODE mode, boolean local) {
    }

    @Override
    public void updateChildren() {
    }

}
