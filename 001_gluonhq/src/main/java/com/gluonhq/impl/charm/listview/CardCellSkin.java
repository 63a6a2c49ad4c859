/*
 * Gives a card cell a preferred width that fits inside its enclosing ListView. The width is found
 * by walking up the parent chain and subtracting each region's horizontal padding from the
 * ListView's width.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.CardCell;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.ListCellSkin;
import javafx.scene.layout.Region;

public class CardCellSkin<T> extends ListCellSkin<T> {

    public CardCellSkin(CardCell<T> control) {
        super(control);
    }

    // width of the enclosing ListView minus the horizontal paddings of all regions in between
    @Override protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        final CardCell<T> control = (CardCell<T>) getSkinnable();
        double sumPadding = 0;
        double sumPane = 0;
        Node parent = control;
        // The cell must sit somewhere inside a ListView, since the walk only stops when it reaches
        // one.
        do {
            parent = ((Parent) parent).getParent();
            if (parent instanceof Region) {
                final Region reg = (Region) parent;
                final double padding = snapSpace(reg.getPadding().getLeft() + reg.getPadding().getRight());
                if (reg instanceof ListView) {
                    // The ListView's own padding is taken off its width here rather than added to
                    // the intermediate sum.
                    sumPane = snapSize(reg.getWidth()) - padding;
                } else {
                    sumPadding += padding;
                }
            }
        } while (! (parent instanceof ListView));
        // Example: a ListView 400 wide with 16 of padding, one region with 10 of padding, and a
        // cell with 4 of padding gives 384 - 10 - 4 - 1 = 369.
        return snapSize(sumPane) - snapSpace(sumPadding) - snapSpace(control.getPadding().getLeft() + control.getPadding().getRight()) - 1;
    }
}
