/*
 * Lays out a ToggleButtonGroup's buttons in one row and tags each with the style class "left",
 * "center" or "right" by position. It also tags the group with "no-selection" while no button is
 * selected. The constructor adds the buttons present at creation, attaches a SelectionListener to
 * each and runs styleButtons to set the first classes. After that, a list listener keeps the
 * classes, children and listeners in step with the group's toggles. firstButton and lastButton
 * record which buttons hold the end classes, so only those need restyling when the ends change.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.ToggleButtonGroup;

import java.util.HashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SkinBase;
import javafx.scene.control.ToggleButton;

public class ToggleButtonGroupSkin extends SkinBase<ToggleButtonGroup> {

    /**
     * Keeps the exact listener attached to each button so that listener can be removed when the
     * button leaves the group.
     */
    private HashMap<ToggleButton, SelectionListener> buttonSkins = new HashMap<ToggleButton, SelectionListener>();
    private ToggleButton firstButton;
    private ToggleButton lastButton;

    final class SelectionListener implements InvalidationListener {
        private ToggleButtonGroupSkin skin;
        private ToggleButton button;
        public SelectionListener(ToggleButton button) {
            skin = ToggleButtonGroupSkin.this;
            this.button = button;
        }
        /**
         * For example, with three buttons and none selected, selecting one removes "no-selection";
         * deselecting it again finds none selected and adds the class back.
         */
        @Override public final void invalidated(Observable o) {
            ToggleButtonGroup control = skin.getSkinnable();
            // if this button is selected, we make sure the no-selection style is removed
            if (button.isSelected() && control.getStyleClass().contains("no-selection")) {
                control.getStyleClass().remove("no-selection");
            } else {
                // we check if any of them are selected, if not we add the
                // no-selection
                boolean selected = false;
                for (ToggleButton btn : control.getToggles()) {
                    if (btn.isSelected()) {
                        selected = true;
                    }
                }
                if (!selected) {
                    control.getStyleClass().add("no-selection");
                }
            }
        }
    }

    public ToggleButtonGroupSkin(final ToggleButtonGroup buttonGroup) {
        super(buttonGroup);

        buttonGroup.getToggles().addListener(new ListChangeListener<ToggleButton>(){
            
            @Override 
            public void onChanged(ListChangeListener.Change<? extends ToggleButton> change) {
                ToggleButtonGroup control = ToggleButtonGroupSkin.this.getSkinnable();
                // In the first pass, added buttons that are neither first nor last become
                // "center"; the two ends are handled below.
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (ToggleButton button : change.getAddedSubList()) {
                            if (button != control.getToggles().get(0) &&
                                button != control.getToggles().get(control.getToggles().size() - 1)) {
                                button.getStyleClass().add("center");
                            }
                        }
                    }
                }

                // When the first button changes, the old one drops "left" and, if still present,
                // becomes "center", or "right" if it is now last. The new first button then loses
                // any "center" or "right" before taking "left".
                if (!control.getToggles().isEmpty() && firstButton != control.getToggles().get(0)) {
                    if (firstButton != null) firstButton.getStyleClass().remove("left");
                    if (control.getToggles().contains(firstButton)) {
                        if (firstButton != control.getToggles().get(control.getToggles().size() - 1)) {
                            firstButton.getStyleClass().add("center");
                        } else {
                            firstButton.getStyleClass().add("right");
                        }
                    }
                    firstButton = control.getToggles().get(0);
                    firstButton.getStyleClass().removeAll("center", "right");
                    firstButton.getStyleClass().add("left");
                }

                // The last button is handled the same way; for example, appending D to A, B, C
                // turns C from "right" to "center" and gives D "right".
                if (!control.getToggles().isEmpty() && lastButton != control.getToggles().get(control.getToggles().size() - 1)) {
                    if (lastButton != null) lastButton.getStyleClass().remove("right");
                    if (control.getToggles().contains(lastButton)) {
                        if (lastButton != control.getToggles().get(0)) {
                            lastButton.getStyleClass().add("center");
                        } else {
                            lastButton.getStyleClass().add("left");
                        }
                    }
                    lastButton = control.getToggles().get(control.getToggles().size() - 1);
                    lastButton.getStyleClass().removeAll("center", "left");
                    lastButton.getStyleClass().add("right");
                }

                // rewind the change to register listeners for added and removed buttons
                change.reset();
                while (change.next()) {
                    if (change.wasRemoved()) {
                        // Removed buttons leave the children and lose their listener, which is
                        // looked up in buttonSkins.
                        getChildren().removeAll(change.getRemoved());
                        for (ToggleButton element : change.getRemoved()) {
                            SelectionListener selectionListener = buttonSkins.get(element);
                            element.selectedProperty().removeListener(selectionListener);
                            buttonSkins.remove(element);
                        }
                    }
                    if (change.wasAdded()) {
                        // Added buttons join the end of the children list, but their position on
                        // screen comes from layoutChildren, which walks the toggles list in order.
                        getChildren().addAll(change.getAddedSubList());
                        for (ToggleButton element : change.getAddedSubList()) {
                            SelectionListener selectionListener = new SelectionListener(element);
                            buttonSkins.put(element, selectionListener);
                            element.selectedProperty().addListener(selectionListener);
                        }
                    } 
                }
            }
        });
        for (ToggleButton element : buttonGroup.getToggles()) {
            getChildren().add(element);
            SelectionListener selectionListener = new SelectionListener(element);
            buttonSkins.put(element, selectionListener);
            element.selectedProperty().addListener(selectionListener);
        }
        // styleButtons also sets firstButton and lastButton, which the list listener compares
        // against on later changes.
        styleButtons();
    }

    private void styleButtons() {
        boolean selected = false;
        ToggleButtonGroup control = getSkinnable();
        for (int i = 0; i < control.getToggles().size(); i++) {
            if (control.getToggles().get(i).isSelected()) {
                selected = true;
            }
            // Index 0 is checked first, so a single button gets only "left", and lastButton stays
            // null until the list changes.
            if (i == 0) {
                control.getToggles().get(i).getStyleClass().add("left");
                firstButton = control.getToggles().get(i);
            } else if (i == control.getToggles().size() - 1) {
                control.getToggles().get(i).getStyleClass().add("right");
                lastButton = control.getToggles().get(i);
            } else {
                control.getToggles().get(i).getStyleClass().add("center");
            }
        }
        if (!selected) {
            control.getStyleClass().add("no-selection");
        }
    }

    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The width is the insets plus each button's pref width; for example, buttons of 60, 80
        // and 60 with zero insets give 200.
        double width = leftInset + rightInset;
        ToggleButtonGroup control = getSkinnable();
        for (ToggleButton button : control.getToggles()) {
            width += button.prefWidth(-1);
        }

        return width;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        ToggleButtonGroup control = getSkinnable();
        double height = 0;
        if (control.getToggles().size() == 0) {
            return 0;
        }
        // The height comes from the first button only, and an empty group has height 0.
        height = topInset + bottomInset + control.getToggles().get(0).prefHeight(-1);
        return height;
    }

    @Override
    protected void layoutChildren(final double contentX, final double contentY, final double contentWidth, final double contentHeight) {
        double x = contentX;

        ToggleButtonGroup control = getSkinnable();
        if (control.getToggles().size() == 0) {
            return;
        }
        // Each button is placed right after the previous one, at its own pref width and at the
        // first button's pref height, so all buttons share one height. contentWidth is not used,
        // so any extra width stays empty on the right.
        double height = control.getToggles().get(0).prefHeight(-1);
        for (ToggleButton element : control.getToggles()) {
            element.setLayoutX(x);
            element.setLayoutY(contentY);
            element.resize(element.prefWidth(-1), height);
            x += element.prefWidth(-1);
        }
    }

}
