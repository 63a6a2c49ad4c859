package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.ExpansionPanelSkin;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Control;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;

public class ExpansionPanel extends Control {
    // Default constructor
    public ExpansionPanel(){
        getStyleClass().add("expansion-panel");
    }
    // Constructor into which we can pass the collapsed node and expanded node
    public ExpansionPanel(Node collapsedNode, Node expandedNode) {
        this(); // Call default constructor
        setCollapsedContent(collapsedNode);
        setExpandedContent(expandedNode);
    }

    // CollapsedContent - content shown when panel is collapsed
    private final ObjectProperty<Node> collapsedContent = new SimpleObjectProperty<>();
    public final ObjectProperty<Node> collapsedContentProperty() { return collapsedContent; }
    public final void setCollapsedContent(Node content) { collapsedContent.set(content);    }
    public final Node getCollapsedContent() { return collapsedContent.get(); }

    // ExpandedContent - content shown when panel is expanded
    private final ObjectProperty<Node> expandedContent = new SimpleObjectProperty<>();
    public final ObjectProperty<Node> expandedContentProperty() { return expandedContent; }
    public final void setExpandedContent(Node content) { expandedContent.set(content); }
    public final Node getExpandedContent() { return expandedContent.get(); }

    // Whether the panel is currently expanded - by default it isn't
    private final BooleanProperty expanded = new SimpleBooleanProperty(false);
    public final BooleanProperty expandedProperty() { return expanded; }
    public final void setExpanded(boolean expanded) { this.expanded.set(expanded); }
    public final boolean isExpanded() { return expanded.get(); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ExpansionPanelSkin(this);
    }

    // Panel that lays out its title nodes side by side
    @DefaultProperty("titleNodes")
    //CollapsedPanel is the inner class shown as the collapsed content
    public static class CollapsedPanel extends Region {
        public CollapsedPanel() {
            titleNodes.addListener((ListChangeListener<Node>) change -> {
                // To aid simplicity, the container children are
                // cleared on change of items in the list
                getChildren().clear();
                // we now reinsert the title nodes as children
                for (int i = 0; i < titleNodes.size(); i++) {
                    Node node = titleNodes.get(i);
                    getChildren().add(node);
                    // the second node gets the center-text style
                    if (i==1){
                        node.getStyleClass().add("center-text");
                    }
                }
            });
            // Collapsed panel style class is assigned to the collapsed panel
            getStyleClass().add("collapsed-panel");
        }
        private ObservableList<Node> titleNodes = javafx.collections.FXCollections.observableArrayList();
        public ObservableList<Node> getTitleNodes() {
            return titleNodes;
        }
        @Override
        protected void layoutChildren() {
            double x = snappedLeftInset();
            double y = snappedTopInset();
            double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            double h = getHeight() - (snappedTopInset() + snappedBottomInset());

            // The first node takes 33% of the width, the others share the rest
            for (int i = 0; i < getChildren().size(); i++) {
                final Node node = getChildren().get(i);
                node.setLayoutX(x); node.setLayoutY(y);
                double fraction;
                if (i==0){
                    fraction = 0.33;
                } else {
                    // Other nodes split 67% evenly. With four children and a width of 300, the
                    // first gets 99 and each of the other three gets about 67. With one child this
                    // branch never runs, so there is no division by zero.
                    fraction = 0.67/(getChildren().size()-1);
                }
                double nodeWidth = fraction * w;
                node.resize(nodeWidth, h);
                // Nodes are placed left to right and each takes its full share. Insets are removed
                // once from the total width, not from each node.
                x += nodeWidth;
            }
        }
        @Override
        protected double computePrefHeight(double width) {
            double maxh = 0;
            for (Node node : getChildren()) {
                // The tallest title node sets the height. Each node is asked with the full width,
                // not its own share.
                maxh = Math.max(node.prefHeight(width), maxh);
            }
            return maxh + snappedTopInset() + snappedBottomInset();
        }
    }

    // Panel that stacks its content, a separator and a bar of buttons vertically
    public static class ExpandedPanel extends Region {
        private FlowPane buttonBar; // Holds the buttons

        public ExpandedPanel() {
            buttonBar = new FlowPane();
            buttonBar.getStyleClass().add("button-bar");
            getChildren().add(new Separator(Orientation.HORIZONTAL));
            getChildren().add(buttonBar);
            buttonBar.setAlignment(Pos.CENTER_RIGHT);
            // The content always goes in at index 0 so it stays above the separator and button
            // bar, which the constructor added first. The old node is removed before the new one
            // is added, so only one content node is ever a child.
            content.addListener((ChangeListener<Node>) (observable, oldNode, node) -> {
                if (oldNode != null) {
                    getChildren().remove(oldNode);
                }
                if (node != null) {
                    // Setting the same node again adds "content" to its style classes a second
                    // time.
                    node.getStyleClass().add("content");
                    getChildren().add(0, node);
                }
            });
            buttons.addListener((ListChangeListener<ButtonBase>)c -> {
                // The bar is rebuilt from the whole list on every change. Each rebuild adds "flat"
                // and "light" again to every button.
                buttonBar.getChildren().clear();
                for (ButtonBase button : buttons) {
                    button.getStyleClass().removeAll("default-button");
                    button.getStyleClass().addAll("flat", "light");
                    buttonBar.getChildren().add(button);
                }
                // Make the last button the default button
                if (!buttonBar.getChildren().isEmpty()) {
                    Node lastNode = buttonBar.getChildren().get(buttonBar.getChildren().size() - 1);
                    // Every button lost "default-button" above, so only the last one has it. A
                    // button that was last earlier loses it when the bar is rebuilt.
                    if (!lastNode.getStyleClass().contains("default-button")) {
                        lastNode.getStyleClass().add("default-button");
                    }
                }
            });
            getStyleClass().add("expanded-panel");
        }
        /**
         * This field is set in the instance initializer below. That runs before the constructor
         * body, so the listener in the constructor can attach to it.
         */
        private ObjectProperty<Node> content;
        public final ObjectProperty<Node> contentProperty() { return content; }
        public final Node getContent() { return content.get(); }
        public final void setContent(Node content) { this.content.set(content); }
        {
            content = new SimpleObjectProperty<>();
        }
        // Create a list of buttons
        private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();
        public final ObservableList<ButtonBase> getButtons() { return buttons; }

        @Override
        protected void layoutChildren() {
            double contentWidth = getWidth() - (snappedLeftInset() + snappedRightInset());
            double y = snappedTopInset();
            double x = snappedLeftInset();
            // Children are stacked top to bottom in list order: content, separator, buttons. Each
            // child is as tall as its preferred height at the full inner width. The panel's own
            // height is not used to limit them.
            for (final Node node : getChildren()) {
                double contentHeight = node.prefHeight(contentWidth);
                node.resizeRelocate(x, y, contentWidth, contentHeight);
                y += contentHeight;
            }
        }
    }

}
