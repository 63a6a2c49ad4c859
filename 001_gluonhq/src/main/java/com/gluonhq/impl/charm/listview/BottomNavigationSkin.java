/*
 * Lays out the control's action buttons side by side in one row and keeps the selection to a
 * single button. The constructor copies the action items into the skin's children and selects the
 * first button when none is selected. It then installs listeners that mirror later list changes
 * into the children and attach or detach a per-button selection listener. Those listeners are
 * tracked in selectionListeners. When the type changes, the "shifting" pseudo-class is toggled; in
 * SHIFTING mode, layout gives the selected button extra width.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.BottomNavigation;
import com.gluonhq.charm.glisten.control.BottomNavigationButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;

public class BottomNavigationSkin extends SkinBase<BottomNavigation> {

    private static final PseudoClass shiftingPseudoClass = PseudoClass.getPseudoClass("shifting");
    /**
     * Records the listener attached to each button so that a removed button can have exactly that
     * listener detached again.
     */
    private final Map<BottomNavigationButton, ChangeListener<Boolean>> selectionListeners = new HashMap<>();

    /**
     * Caps each button's width; when the row has room beyond this cap times the button count, the
     * buttons are centered instead of stretched.
     */
    private static final double MAX_BUTTON_WIDTH = 168.0;

    public BottomNavigationSkin(BottomNavigation control) {
        super(control);
        getChildren().setAll(getSkinnable().getActionItems());
        ensureSelection(control);

        installListeners(control);
        updateShiftingStyle(control);
    }

    @Override
    protected void layoutChildren(double x, double y, double width, double height) {
        final List<BottomNavigationButton> children = getSkinnable().getActionItems();

        final List<BottomNavigationButton> managedChildren = new ArrayList<>();
        final boolean shifting = getSkinnable().getType() == BottomNavigation.Type.SHIFTING;
        // in shifting mode the selected button gets this extra width
        double shiftWidth = (shifting ? 50 : 0);
        // The height comes from the control's preferred height for this width, not from the height
        // argument, less the y offset and bottom inset.
        double h = getSkinnable().prefHeight(width) - y - snappedBottomInset();
        double w = width - snappedLeftInset() - snappedRightInset();

        for (BottomNavigationButton child: children) {
            if (child.isManaged()) {
                managedChildren.add(child);
            }
        }

        final int nmanaged = managedChildren.size();

        double buttonWidth;
        double startX;

        // Example: w = 400 with three managed buttons in shifting mode gives 400 < 504, so
        // buttonWidth = (400 - 50) / 3 ≈ 116.67 and the selected button gets 166.67, which fills
        // the row exactly. Without shifting, w = 600 gives 600 ≥ 504, so every button is 168 wide
        // and startX = x + 48.
        if (w < MAX_BUTTON_WIDTH * nmanaged) {
            // The zero check avoids dividing by zero; with no managed buttons the placement loop
            // below does nothing.
            buttonWidth = (w - shiftWidth) / (nmanaged == 0 ? 1 : nmanaged);
            startX = x;
        } else {
            buttonWidth = MAX_BUTTON_WIDTH;
            startX = x + (w - MAX_BUTTON_WIDTH * nmanaged) / 2.0;
        }

        for (BottomNavigationButton child : managedChildren) {
            double innerWidth = buttonWidth;
            if (shifting && child.isSelected()) {
                innerWidth += shiftWidth;
            }
            child.resizeRelocate(startX, y, innerWidth, h);

            // Buttons are placed left to right in action-item order, each starting where the
            // previous one's actual width ended.
            startX += innerWidth;
        }
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        double max = 0;
        // Uses the tallest managed child's preferred height, so unmanaged children never affect
        // the bar's height.
        for (Node child : getChildren()) {
            if (child.isManaged()) {
                max = Math.max(child.prefHeight(width), max);
            }
        }
        return topInset + max + bottomInset;
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        double result = 0.0;
        for (Node child : getChildren()) {
            if (child.isManaged()) {
                // Each managed child adds a 10-pixel allowance on top of its own preferred width.
                result += child.prefWidth(height) + 10;
            }
        }
        return leftInset + result + rightInset;
    }

    private static void ensureSelection(final BottomNavigation control) {
        // make sure that at least one button is selected
        boolean foundSelected = false;
        for (BottomNavigationButton child : control.getActionItems()) {
            if (child.isSelected()) {
                foundSelected = true;
                break;
            }
        }
        // An empty item list is left with no selection; otherwise the first button is selected.
        if (!foundSelected && control.getActionItems().size() > 0) {
            control.getActionItems().get(0).setSelected(true);
        }
    }

    private void installListeners(final BottomNavigation control) {
        for (BottomNavigationButton child : control.getActionItems()) {
            addSelectionListener(child);
        }

        // Keeps the skin's children and selectionListeners in step with the action items, handling
        // removals before additions within each change.
        control.getActionItems().addListener((ListChangeListener<BottomNavigationButton>) change -> {
            while (change.next()) {
                if (change.wasRemoved()) {
                    List<? extends BottomNavigationButton> removed = change.getRemoved();
                    getChildren().removeAll(removed);

                    for (BottomNavigationButton button : removed) {
                        BottomNavigationButton child = button;
                        ChangeListener<Boolean> listener = selectionListeners.get(child);
                        if (listener != null) {
                            child.selectedProperty().removeListener(listener);
                        }
                        // The map entry is dropped even when no listener was found for the button.
                        selectionListeners.remove(child);
                    }
                }

                if (change.wasAdded()) {
                    // Added buttons are appended to the children, but layoutChildren reads
                    // getActionItems, so their position on screen follows that list.
                    getChildren().addAll(change.getAddedSubList());
                    for (BottomNavigationButton add : change.getAddedSubList()) {
                        addSelectionListener(add);
                    }
                }
            }
        });

        // A type change must refresh the pseudo-class so that the CSS for the shifting style
        // applies or stops applying.
        control.typeProperty().addListener((ov, t, t1) -> {
            updateShiftingStyle(control);
            control.requestFocus();
        });
    }

    private void addSelectionListener(final BottomNavigationButton child) {
        ButtonSelectionListener listener = new ButtonSelectionListener(child);
        child.selectedProperty().addListener(listener);
        selectionListeners.put(child, listener);
    }

    private static void updateShiftingStyle(final BottomNavigation control) {
        control.pseudoClassStateChanged(shiftingPseudoClass, control.getType() == BottomNavigation.Type.SHIFTING);
    }

    /**
     * Makes selection exclusive: selecting any button clears every other button of the same
     * control.
     */
    final class ButtonSelectionListener implements ChangeListener<Boolean> {

        private BottomNavigationButton button;
        private BottomNavigationSkin owner;

        ButtonSelectionListener(BottomNavigationButton button) {
            this.owner = BottomNavigationSkin.this;
            this.button = button;
        }

        @Override
        public final void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
            Boolean selected = t1;
            // Deselection fires this listener again with false, which does nothing, so clearing
            // the other buttons cannot recurse.
            if (selected) {
                // deselect every other button
                for (BottomNavigationButton child : owner.getSkinnable().getActionItems()) {
                    if (child.equals(button)) {
                        continue;
                    }
                    child.setSelected(false);
                }
            }
        }
    }
}
