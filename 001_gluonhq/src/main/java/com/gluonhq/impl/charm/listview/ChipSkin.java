/*
 * Skin that lays out a chip as one row: an optional avatar showing the chip's image, a label bound
 * to the chip's text, and an optional cross that fires the chip's delete action when pressed. The
 * constructor builds the nodes once, and listeners add or remove the avatar and the cross as the
 * graphic and deletable properties change, so the child list follows those two properties. Layout
 * places the parts left to right at explicit x positions, so child order does not affect where
 * they appear. Min, pref and max sizes all equal the summed preferred size, so the chip is exactly
 * as big as its content.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.Chip;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

public class ChipSkin extends SkinBase<Chip> {

    private final StackPane crossContainer;
    private final Label crossIcon = new Label();
    private final Label textLabel = new Label();
    /**
     * A single Avatar is kept for the skin's lifetime; graphic changes only swap its image and
     * attach or detach it.
     */
    private Avatar avatar;

    public ChipSkin(Chip chip) {
        super(chip);
        crossContainer = new StackPane();
        avatar = new Avatar();

        // One-way binding, so the label's text follows the chip's text and is not set directly
        // here.
        textLabel.textProperty().bind(chip.textProperty());
        crossContainer.getChildren().add(crossIcon);

        if (chip.getGraphic() != null) {
            avatar.setImage(chip.getGraphic());
            getChildren().add(avatar);
        }
        getChildren().add(textLabel);
        // The cross container always exists but is a child only while the chip is deletable; the
        // deletable listener below keeps this in step.
        if(chip.isDeletable()) {
            getChildren().add(crossContainer);
        }
        
        crossContainer.getStyleClass().add("cross-container");
        crossIcon.getStyleClass().add("cross");

        // The handler is read at press time, so a delete action set after the skin was built still
        // runs; with none set, pressing does nothing. The event's source is the chip and its
        // target is null.
        crossIcon.setOnMousePressed((MouseEvent t) -> {
            EventHandler<ActionEvent> deleteAction = chip.getOnDeleteAction();
            if(deleteAction != null) {
                deleteAction.handle(new ActionEvent(getSkinnable(), null));
            }
        });

        chip.deletableProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if(newValue) {
                getChildren().add(crossContainer);
            } else {
                getChildren().remove(crossContainer);
            }
        });
        // Reuses the same avatar; the contains check stops a second add when one non-null image
        // replaces another, since the avatar is then already a child.
        chip.graphicProperty().addListener((ObservableValue<? extends Image> observable, Image oldValue, Image newValue) -> {
            if (newValue != null) {
                avatar.setImage(newValue);
                if (!getChildren().contains(avatar)) {
                    getChildren().add(avatar);
                }
            } else {
                getChildren().remove(avatar);
            }
        });
    }

    @Override
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {
        Chip chip = getSkinnable();
        double x = contentX;

        // The avatar sits at the top-left of the content area, and the text starts after the
        // avatar's snapped preferred width.
        if (chip.getGraphic() != null) {
            avatar.setLayoutX(contentX);
            avatar.setLayoutY(contentY);
            x += snapPosition(avatar.prefWidth(-1));
        }
        
        textLabel.setLayoutX(x);
        // Centres the label vertically: with contentY 4, contentHeight 32 and a label 16 high, it
        // lands at 4 + 16 - 8 = 12.
        textLabel.setLayoutY(snapPosition(contentY + contentHeight / 2 - textLabel.prefHeight(-1) / 2));
        textLabel.resize(snapSize(textLabel.prefWidth(-1)), snapSize(textLabel.prefHeight(-1)));
        x += snapPosition(textLabel.prefWidth(-1));
        // The cross follows the text directly, centred the same way, and both the icon and its
        // container are sized to their preferred sizes.
        if(chip.isDeletable()) {
            crossContainer.setLayoutX(x);
            crossContainer.setLayoutY(snapPosition(contentY + contentHeight / 2 - crossContainer.prefHeight(-1) / 2));
            crossIcon.resize(snapSize(crossIcon.prefWidth(-1)), snapSize(crossIcon.prefHeight(-1)));
            crossContainer.resize(snapSize(crossContainer.prefWidth(-1)), snapSize(crossContainer.prefHeight(-1)));
        }

    }

    /**
     * Min and max both return the preferred size, so a parent cannot stretch or shrink the chip.
     */
    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    /**
     * Sums the widths of the shown parts plus the side insets; insets 8 and 8, avatar 24, text 50
     * and a deletable chip with a cross 18 wide give 8 + 24 + 50 + 18 + 8 = 108.
     */
    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        Chip chip = getSkinnable();
        double width = leftInset;

        if (!chip.isDeletable() && chip.getGraphic() == null) {
            width += textLabel.prefWidth(-1);
        } else if (chip.isDeletable() && chip.getGraphic() == null) {
            width += textLabel.prefWidth(-1) + crossContainer.prefWidth(-1);
        } else {
            width += avatar.prefWidth(-1) + textLabel.prefWidth(-1) + (chip.isDeletable() ? crossContainer.prefWidth(-1) : 0);
        }
        width += rightInset;
        return width;
    }

    /**
     * Height is the tallest shown part plus top and bottom insets; a text 16 high beside an avatar
     * 24 high gives 24 plus the insets.
     */
    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        Chip chip = getSkinnable();
        double height = textLabel.prefHeight(-1);

        if (chip.isDeletable() && chip.getGraphic() == null) {
            height = Math.max(crossContainer.prefHeight(-1), height);
        } else if (chip.isDeletable() && chip.getGraphic() != null) {
            height = Math.max(crossContainer.prefHeight(-1), height);
            height = Math.max(avatar.prefHeight(-1), height);
        } else if (chip.getGraphic() != null) {
            height = Math.max(avatar.prefHeight(-1), height);
        }

        return topInset + height + bottomInset;
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }
}
