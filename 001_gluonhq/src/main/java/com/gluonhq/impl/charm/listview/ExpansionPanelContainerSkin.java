/*
 * Skin that stacks expansion panels vertically inside one region, with one-pixel separators
 * between collapsed neighbours and a 20 pixel gap around expanded panels. Whenever the item list
 * changes, the region's children are rebuilt with a separator between every pair. A per-panel
 * listener on the expanded property then removes or inserts separators next to that panel and
 * starts a transition. The transition drives fields shared by the region, the animating panel and
 * a gap scale, which layout reads to grow or shrink that one panel's gaps.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.control.ExpansionPanelContainer;

import java.util.HashMap;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class ExpansionPanelContainerSkin extends SkinBase<ExpansionPanelContainer> {

    /**
     * Length of the gap animation.
     */
    static final Duration ANIMATION_DURATION = Duration.millis(350);
    
    /**
     * Created in a field initializer, which runs after the super call, so the PanelBox constructor
     * can already reach the skinnable's items.
     */
    private PanelBox panelBox = new PanelBox();
    
    final class PanelBox extends Region {
        
        /**
         * Direction of the current gap animation, shared by all panels; the most recent expanded
         * change sets it.
         */
        boolean expanded;
        /**
         * Scales the animating panel's gaps: 0 to 1 while expanding, 1 to 0 while collapsing, and
         * reset to 1 when an animation ends.
         */
        double gapScale = 1;
        
        private ExpansionPanel animatingPanel;
        /**
         * Maps each panel to its listener so the same instance can be removed when the panel
         * leaves the list.
         */
        private HashMap<ExpansionPanel,PanelListener> listeners = new HashMap<>();
        
        public PanelBox() {
            // Keeps one PanelListener attached to each panel as items come and go; this list
            // listener is registered before the skin's rebuild listener.
            getSkinnable().getItems().addListener((ListChangeListener.Change<? extends ExpansionPanel> change) -> {
                while (change.next()) {
                    if (change.wasRemoved()) {
                        for (ExpansionPanel panel : change.getRemoved()) {
                            panel.expandedProperty().removeListener(listeners.remove(panel));
                        }
                    }
                    
                    if (change.wasAdded()) {
                        for (ExpansionPanel panel : change.getAddedSubList()) {
                            PanelListener listener = new PanelListener(panel);
                            panel.expandedProperty().addListener(listener);
                            listeners.put(panel, listener);
                        }
                    }
                }
            });
            
            // handle initial list of panels
            for (ExpansionPanel panel : getSkinnable().getItems()) {
                PanelListener listener = new PanelListener(panel);
                panel.expandedProperty().addListener(listener);
                listeners.put(panel, listener);
            }
        }
        
        @Override
        public final ObservableList<Node> getChildren() {
            return super.getChildren();
        }
        
        @Override
        protected final void layoutChildren() {
            // Children are stacked top to bottom at their preferred height across the full inner
            // width; separators and other non-panel nodes simply take the next y.
            final double left = snappedLeftInset();
            double y = snappedTopInset();
            final double width = getWidth() - snappedLeftInset() - snappedRightInset();
            
            for (Node child : getChildren()) {
                double height = child.prefHeight(width);
                child.setLayoutX(left);
                
                if (child instanceof ExpansionPanel) {
                    ExpansionPanel panel = (ExpansionPanel) child;
                    ObservableList<ExpansionPanel> items = getSkinnable().getItems();
                    
                    // Gap above a panel: none for the first panel, or when the previous panel is
                    // expanded because that panel already added its gap below; otherwise gapScale
                    // times 20 while it animates, or 20 when it is expanded.
                    int index = items.indexOf(panel);
                    
                    // an expanded panel is set apart by a 20px gap, scaled while it animates
                    if (items.indexOf(panel) == 0) {
                        
                    } else if (items.get(index - 1).isExpanded()) {
                        
                    } else if (animatingPanel == panel) {
                        y += gapScale * 20;
                    } else if (panel.isExpanded()) {
                        y += 20;
                    }
                    
                    panel.setLayoutY(y);
                    
                    // Gap below follows the same rule, except the last panel gets none. A panel
                    // reached at y 100, 48 high, animating with gapScale 0.5, is placed at 110,
                    // and the next child starts at 110 + 10 + 48 = 168.
                    if (items.indexOf(panel) == items.size() - 1) {
                        
                    } else if (animatingPanel == panel) {
                        y += gapScale * 20;
                    } else if (panel.isExpanded()) {
                        y += 20;
                    }
                } else {
                    child.setLayoutY(y);
                }
                
                child.resize(width, height);
                y += height;
            }
        }
        
        /**
         * Reacts to one panel's expanded flag by fixing its neighbouring separators and animating
         * its gaps.
         */
        final class PanelListener implements ChangeListener<Boolean> {
            
            private ExpansionPanel panel;
            
            public PanelListener(ExpansionPanel panel) {
                this.panel = panel;
            }
            
            @Override
            public final void changed(ObservableValue<? extends Boolean> o, Boolean oldValue, Boolean newValue) {
                final boolean expandedNow = newValue;                
                // Marks this panel as the one whose gaps layout scales, replacing any earlier
                // animating panel.
                animatingPanel = panel;
                int index = getChildren().indexOf(panel);
                
                // On expand, separators directly above and below are removed so the gap takes
                // their place; index is decremented so the next check still looks at the slot
                // after the panel.
                if (expandedNow) {
                    if (index > 0 && getChildren().get(index - 1) instanceof Separator) {
                        getChildren().remove(index - 1);
                        index--;
                    }
                    if (index != getChildren().size()-1 && getChildren().get(index + 1) instanceof Separator) {
                        getChildren().remove(index + 1);
                    }
                    expanded = true;
                } else {
                    // On collapse, a separator is inserted only next to a neighbour that is a
                    // collapsed panel; an expanded neighbour keeps its gap, and an existing
                    // separator is left alone because that neighbour is not a panel.
                    Node previous;
                    if (index > 0 
                            && (previous = getChildren().get(index - 1)) instanceof ExpansionPanel
                            && !((ExpansionPanel) previous).isExpanded()) {
                        getChildren().add(index, createSeparator());
                        index++;
                    }
                    Node next;
                    if (index != getChildren().size() - 1
                            && (next = getChildren().get(index + 1)) instanceof ExpansionPanel
                            && !((ExpansionPanel) next).isExpanded()) {
                        getChildren().add(index + 1, createSeparator());
                    }
                    PanelBox.this.expanded = false;
                }
                
                // Each frame updates the scale and requests layout so the gaps move smoothly.
                Transition transition = new Transition() {
                    {
                        setCycleDuration(ANIMATION_DURATION);
                        setInterpolator(Interpolator.EASE_OUT);
                    }
                    
                    @Override
                    protected final void interpolate(double d) {
                        gapScale = expanded ? d : 1 - d;
                        requestLayout();
                    }
                };
                
                // Resets the shared state so the panel's gaps again follow its expanded flag
                // exactly.
                transition.setOnFinished(e -> {
                    gapScale = 1;
                    animatingPanel = null;
                    requestLayout();
                });
                transition.playFromStart();
            }
        }
    }
    
    public ExpansionPanelContainerSkin(ExpansionPanelContainer containerControl) {
        super(containerControl);
        
        getChildren().add(panelBox);
        
        // Any change in items rebuilds all children, which puts a separator between every pair
        // regardless of expanded state.
        containerControl.getItems().addListener((ListChangeListener.Change<? extends ExpansionPanel> c) ->
                rebuildPanels());
        rebuildPanels();
        panelBox.getStyleClass().add("container");
    }
    
    private void rebuildPanels() {
        panelBox.getChildren().clear();
        ObservableList<ExpansionPanel> items = getSkinnable().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                panelBox.getChildren().add(createSeparator());
            }
            panelBox.getChildren().add(items.get(i));
        }
    }
    
    /**
     * Builds a horizontal separator with a preferred height of one pixel.
     */
    private static Separator createSeparator() {
        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.setPrefHeight(1);
        return separator;
    }
}
