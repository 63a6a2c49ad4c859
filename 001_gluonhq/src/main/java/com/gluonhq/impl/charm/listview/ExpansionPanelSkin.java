/*
 * Skin for a panel that shows either its collapsed or its expanded content, with a toggle button
 * at the top right, and animates its height between the two. Only one content node is a child at a
 * time, kept at index 0 in front of the button container. Layout and preferred height both read
 * animationProgress to pick a height between the collapsed and expanded sizes. Expanding swaps in
 * the expanded content at once and grows it, while collapsing keeps the expanded content shrinking
 * until the transition ends and only then swaps in the collapsed content.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ExpansionPanelSkin extends SkinBase<ExpansionPanel> {

    static final Duration ANIMATION_DURATION = Duration.millis(350);
    
    private final StackPane buttonContainer = new StackPane();
    private final Button expandButton;
    /**
     * True from the start of an expand until its animation ends; together with collapsing it tells
     * computePrefHeight to interpolate.
     */
    boolean showingExpanded;
    /**
     * True while a collapse animation runs; it also sets the direction used in interpolate.
     */
    private boolean collapsing;
    
    /**
     * Runs from 0 to 1 while expanding, from 1 to 0 while collapsing, and stays at 1 at rest.
     */
    double animationProgress = 1;
    
    public ExpansionPanelSkin(ExpansionPanel expansionPanel) {
        super(expansionPanel);
        
        expandButton = MaterialDesignIcon.KEYBOARD_ARROW_DOWN.button();
        buttonContainer.getChildren().add(expandButton);
        
        getChildren().add(buttonContainer);
        
        expandButton.getStyleClass().add("expand-button");
        buttonContainer.getStyleClass().add("expand-button-container");
        
        // Toggling the property triggers the listener below, which disables this button while an
        // animation runs, so presses cannot start another.
        expandButton.setOnAction(e -> expansionPanel.setExpanded(!expansionPanel.isExpanded()));
        
        // Returns early unless both contents are set, since the animation interpolates between
        // their heights; reading isExpanded inside keeps the invalidation listener firing on later
        // changes.
        expansionPanel.expandedProperty().addListener(e -> {
            ExpansionPanel panel = getSkinnable();
            
            Node collapsed = panel.getCollapsedContent();
            Node expanded = panel.getExpandedContent();
            if (collapsed == null || expanded == null) {
                return;
            }
                    
            if (panel.isExpanded()) {
                getChildren().remove(panel.getCollapsedContent());
                // Index 0 keeps the content behind the button container, and layoutChildren
                // resizes child 0 as the content.
                getChildren().add(0, panel.getExpandedContent());
                showingExpanded = true;
            } else {
                collapsing = true;
            }
            // The button shows an up arrow while expanded and a down arrow while collapsed.
            expandButton.setText(panel.isExpanded() ? MaterialDesignIcon.KEYBOARD_ARROW_UP.text : MaterialDesignIcon.KEYBOARD_ARROW_DOWN.text);
            
            Transition transition = new Transition() {
                {
                    setCycleDuration(ANIMATION_DURATION);
                    setInterpolator(Interpolator.EASE_OUT);
                }
                
                @Override
                protected final void interpolate(double d) {
                    animationProgress = collapsing ? 1 - d : d;
                    getSkinnable().requestLayout();
                }
            };
            // When a collapse ends, the expanded content is swapped for the collapsed one, and all
            // flags reset so sizing returns to the resting branches.
            transition.setOnFinished(evt -> {
                if (collapsing) {
                    getChildren().remove(panel.getExpandedContent());
                    getChildren().add(0, panel.getCollapsedContent());
                }
                showingExpanded = false;
                collapsing = false;
                animationProgress = 1;
                expandButton.setDisable(false);
                getSkinnable().requestLayout();
            });
            
            // Sets the start value before playing, so a layout pass before the first frame does
            // not use the resting value of 1.
            animationProgress = collapsing ? 1 : 0;
            expandButton.setDisable(true);
            
            transition.playFromStart();
        });
        
        // The initial content is chosen from the current state, with no animation.
        if (expansionPanel.isExpanded()) {
            expandButton.setText(MaterialDesignIcon.KEYBOARD_ARROW_UP.text);
            Node expandedContent = expansionPanel.getExpandedContent();
            if (expandedContent != null) {
                getChildren().add(0, expandedContent);
            }
        } else {
            Node collapsedContent = expansionPanel.getCollapsedContent();
            if (collapsedContent != null) {
                getChildren().add(0, collapsedContent);
            }
        }
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        ExpansionPanel panel = getSkinnable();
        Node collapsedContent = panel.getCollapsedContent();
        Node expandedContent = panel.getExpandedContent();
        
        // With no content for the current state, the button is hidden and nothing else is laid
        // out.
        if ((panel.isExpanded() && expandedContent == null)
                || (!panel.isExpanded() && collapsedContent == null)) {
            buttonContainer.setVisible(false);
            return;
        }
        buttonContainer.setVisible(true);

        double width = w - snappedLeftInset() - snappedRightInset();
        double height = h - snappedTopInset() - snappedBottomInset();
        
        double collapsedHeight = collapsedContent == null ? 0 : collapsedContent.prefHeight(width);
        // Height runs from the collapsed preferred height to the full available height: collapsed
        // 48, available 200 and progress 0.5 give 48 + 0.5 × 152 = 124.
        height = collapsedHeight + animationProgress * (height - collapsedHeight);
        
        // The clip hides the part of the content below the animated height.
        Rectangle rectangle = new Rectangle(width, height);
            
        double buttonContainerPrefWidth = buttonContainer.prefWidth(-1);
        double buttonContainerPrefHeight = buttonContainer.prefHeight(buttonContainerPrefWidth);
        buttonContainer.resize(buttonContainerPrefWidth, buttonContainerPrefHeight);
        // The button container is right-aligned at its preferred size at the top of the content
        // area.
        buttonContainer.setLayoutX(snappedLeftInset() + width - buttonContainerPrefWidth);
        buttonContainer.setLayoutY(snappedTopInset());

        // Child 0 is the current content, because the content is always inserted at index 0.
        Node node = getChildren().get(0);
        node.resize(width, height);
        node.setClip(rectangle); 
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        ExpansionPanel panel = getSkinnable();
        // During an animation both contents were set when it started, so their heights are read
        // without null checks.
        if (showingExpanded || collapsing) {
            double collapsedHeight = panel.getCollapsedContent().prefHeight(width);
            return collapsedHeight + animationProgress * (panel.getExpandedContent().prefHeight(width) - collapsedHeight);
        } else if (panel.isExpanded()) {
            Node expandedContent = panel.getExpandedContent();
            if (expandedContent == null) { 
                return 0;
            }
            return panel.getExpandedContent().prefHeight(width);
        } else {
            Node collapsedContent = panel.getCollapsedContent();
            if (collapsedContent == null) { 
                return 0;
            }
            return panel.getCollapsedContent().prefHeight(width);
        }
    }
    
}
