/*
 * A breadcrumb-style bar that draws an ordered list of Items as a row: the first item as a home
 * icon and later ones as text, each with a hover highlight shape behind it and an angled separator
 * between groups. rebuildItems throws away all child nodes and recreates them from the items list,
 * adding up an x offset per item and finally resizing the pane to the total width. setItems
 * rebuilds at once. A name change on an item bound to the bar marks the bar stale and posts a
 * deferred rebuild with Platform.runLater, so a burst of changes leads to a single rebuild.
 * Continuation items attach to the previous item with a ": " prefix and no separator between them.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.util.LayoutHelper;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.effect.Glow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Text;

public class LocationBar extends Pane
{
    /**
     * Starting x of the first item. It also sets the plus or minus 2 adjustment of each
     * highlight's right edge.
     */
    private static final int             INDENT = -2;
    private static final Image           HOME_IMAGE = Utils.getImage(LocationBar.class, "home-12x12.png");   
    private static final int             SPACING = 25;
    private static final int             DEFAULT_HEIGHT = 25;
    /**
     * Integer division: 25 / 2 gives 12, and HALF_SPACING below is also 12.
     */
    private static final int             HALF_HEIGHT = DEFAULT_HEIGHT / 2;
    private static final int             HALF_SPACING = SPACING / 2;
    private static final Color           SEPARATOR_STROKE = Style.COLOR_111;
    private static final int             SEPARATOR_HALF_WIDTH = 6;
    /**
     * Moves every chevron 3 pixels left of the point it would otherwise use.
     */
    private static final int             SEPARATOR_SHIFT = -3;
    
    /**
     * The bar's own list; setItems copies elements into it, so later changes to the caller's list
     * do not reach the bar.
     */
    private final ObservableList<Item> items = FXCollections.observableArrayList();

    
    public LocationBar()
    {
        Utils.setBlocksMouse(this, true);
        
        setId("LocationBar");
        setHeight(DEFAULT_HEIGHT);

        // With no items this leaves no children and a width of -2 + 25 = 23.
        rebuildItems();
    }
    
    public static class Item
    {
        /**
         * True when the item belongs with the item before it: it gets a ": " prefix, half spacing
         * and no separator before it.
         */
        private boolean continuation;
        /**
         * Set by newItem and set again for every item on each rebuild.
         */
        private LocationBar bar;
        private String name;
        private boolean clickable;
        private Click click;


        public boolean getContinuation() {
            return continuation;
        }

        public void setContinuation(boolean continuation) {
            this.continuation = continuation;
        }

        public LocationBar getBar() {
            return bar;
        }

        private void setBar(LocationBar bar) {
            this.bar = bar;
        }

        public String getName() {
            return name;
        }

        /**
         * A rebuild is requested only when the item has a bar, a previous non-null name and a
         * different new name. The first naming of an item never triggers a rebuild, and setting an
         * equal name does nothing.
         */
        public void setName(String name) {
            String old = this.name;
            this.name = name;
            
            if (getBar() != null) {
                if (old != null) {
                    if (!old.equals(getName())) {
                        getBar().requestRebuildItems();
                    }
                }
            }
            
        }

        public boolean getClickable() {
            return clickable;
        }

        /**
         * No rebuild is needed, because the mouse handlers read clickable when each event arrives.
         */
        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        public Click getClick() {
            return click;
        }

        public void setClick(Click click) {
            this.click = click;
        }

        @Override public String toString() {
            return getName();
        }
                
        /**
         * Can be added to a string observable to keep the name in sync. The cast means it only
         * works on an ObservableStringValue.
         */
        public final InvalidationListener nameListener = new InvalidationListener() {

            @Override
            public void invalidated(Observable valueModel) {
                setName(((ObservableStringValue) valueModel).getValue());
            }
        };
    }
    
    public interface Click
    {
        public void click(Item item, MouseEvent e);
    }
    
    /**
     * Set when a rebuild is requested and cleared by rebuildItems, so queued runLater calls after
     * the first one do nothing.
     */
    private boolean itemStale = false;
    
    private void rebuildItemsIfStale()
    {
        if (itemStale) {
            rebuildItems();
        }
    }
    
    private void requestRebuildItems() {
        itemStale = true;
        Platform.runLater(new Runnable() {

            public void run() {
                rebuildItemsIfStale();
            }
        });
    }
    
    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }
    
    public void setItems(ObservableList<Item> items)
    {
        this.items.clear();
        this.items.addAll(items);
        
        rebuildItems();
    }
    
    /**
     * Binds the item to this bar so its name changes request rebuilds. The item is not added to
     * items.
     */
    public Item newItem()
    {
        Item res = new Item();
        res.setBar(this);
        return res;
    }
    
    
    private void rebuildItems()
    {
        itemStale = false;
        double layoutX = INDENT;
        int index = -1;
        
        ObservableList<Node> allNodes = FXCollections.observableArrayList();
        
        ObservableList<Node> nodes = FXCollections.observableArrayList();
                
        for(final Item item : items)
        {
            item.setBar(this);
            
            index++;
            // Looks ahead one item; the size check makes the last item never followed by a
            // continuation.
            final boolean nextIsContinuation = index+1 < items.size() && items.get(index+1).getContinuation();
            Node label;
            Bounds bounds;
            
            // The first item is always drawn as the home icon, whatever its name, and is centered
            // vertically by (25 - image height) / 2.
            if (index == 0) {
                ImageView view = new ImageView();
                view.setId("LocationBarHome");
                view.setImage(HOME_IMAGE);
                view.setLayoutX(layoutX+HALF_SPACING);
                view.setLayoutY((DEFAULT_HEIGHT - HOME_IMAGE.getHeight()) / 2);
                bounds = view.getBoundsInLocal();
                label = view;
            } else {
                Text text = new Text();
                text.setId(item.getName());
                text.setText(item.getContinuation() ? ": "+item.getName() : item.getName());
                text.setFont(Style.SMALL_FONT);
                text.setLayoutX(layoutX + (item.getContinuation() ? 0 : HALF_SPACING));
                text.setFill(Style.MENU_TEXT_COLOR);

                bounds = text.getBoundsInLocal();
                // Adds the baseline offset plus half of the spare height to center the text in the
                // 25-pixel bar. For example, text bounds 15 high add 5 after the baseline offset.
                text.setLayoutY(text.getLayoutY()+text.getBaselineOffset()+(DEFAULT_HEIGHT-bounds.getHeight())/2);
                label = text;
            }
            
            // A standalone item gets 25 pixels of padding, and one inside a continuation group
            // gets 12. For example, text 40 wide standing alone gives 65.
            double itemWidth = bounds.getWidth() + (item.getContinuation() || nextIsContinuation ? HALF_SPACING : SPACING);
            
            // The right edge is a chevron unless the next item continues this one. The left edge
            // is notched only for a non-first item that is not a continuation.
            final boolean angledBack = !nextIsContinuation;
            final boolean angledFront = (index != 0) && !item.getContinuation();
            
            // Since INDENT is -2, the edge is itemWidth + 2 before a separator and itemWidth - 2
            // inside a group. For example, a width of 65 gives 67.
            final double highlightMaxX = itemWidth + (nextIsContinuation ? INDENT : -INDENT);
            final int highlightMinX = item.getContinuation() ? 5 : -5;

            // Create the location "button"
            
            final Path highlight = new Path();
            highlight.setStrokeWidth(0.0);
            highlight.setStroke(Color.TRANSPARENT);
            highlight.setFill(Color.TRANSPARENT);
            highlight.setLayoutX(layoutX);
            highlight.setId("LocBarBgPath");
            
            ObservableList<PathElement> backElements;
            
            // With highlightMaxX 67, the edge runs to x 58 at the top, out to the tip at (64, 12),
            // and back to (58, 25).
            if (angledBack) {
                backElements = FXCollections.observableArrayList();
                
                backElements.addAll(new PathElement[] {
                        new HLineTo(highlightMaxX-SEPARATOR_HALF_WIDTH+SEPARATOR_SHIFT),
                        new LineTo(highlightMaxX+SEPARATOR_HALF_WIDTH+SEPARATOR_SHIFT, HALF_HEIGHT),
                        new LineTo(highlightMaxX-SEPARATOR_HALF_WIDTH+SEPARATOR_SHIFT, DEFAULT_HEIGHT),
                    });
                
            } else {
                backElements = FXCollections.observableArrayList();
                
                backElements.addAll(new PathElement[] {
                        new HLineTo(highlightMaxX),
                        new VLineTo(DEFAULT_HEIGHT),
                    });
            }
            
            ObservableList<PathElement> frontElements;
            
            // With highlightMinX -5, the bottom runs to x -8, the notch points inward to (4, 12),
            // and the edge returns to (-8, 0), fitting the previous item's chevron.
            if (angledFront) {
                frontElements = FXCollections.observableArrayList();
                
                frontElements.addAll(new PathElement[] {
                        new HLineTo(highlightMinX+SEPARATOR_SHIFT),
                        new LineTo(highlightMinX+HALF_HEIGHT+SEPARATOR_SHIFT, HALF_HEIGHT),
                        new LineTo(highlightMinX+SEPARATOR_SHIFT, 0),
                    });
                
            } else {
                frontElements = FXCollections.observableArrayList();
                
                frontElements.addAll(new PathElement[] {
                        new HLineTo(highlightMinX),
                        new VLineTo(0),
                    });
            }
            
            // The outline starts at the top-left, goes along the top and down the right edge, then
            // back along the bottom and up the left edge. The fill covers the closed region even
            // though no ClosePath is added.
            highlight.getElements().clear();
            highlight.getElements().add(new MoveTo(highlightMinX, 0));
            highlight.getElements().addAll(backElements);
            highlight.getElements().addAll(frontElements);
            
            highlight.setOnMouseEntered(new EventHandler<MouseEvent>() {
                
                public void handle(MouseEvent e)
                {
                    // Only clickable items react to hover: a translucent accent fill plus a glow
                    // on the label. The exit handler undoes exactly these changes.
                    if (item.clickable) {
                        highlight.setFill(Style.ACCENT_COLOR);
                        highlight.setOpacity(0.2f);
                        Glow glow = new Glow();
                        glow.setLevel(0.5);
                        label.setEffect(glow);
                    }
                }
            });
            
            highlight.setOpacity(1);
            
            highlight.setOnMouseExited(new EventHandler<MouseEvent>() {
                
                public void handle(MouseEvent e)
                {
                    if (item.clickable) {
                        highlight.setFill(Color.TRANSPARENT);
                        highlight.setOpacity(1);
                        label.setEffect(null);
                    }
                }
            });
            
            highlight.setOnMouseClicked(new EventHandler<MouseEvent>() {
                
                public void handle(MouseEvent e)
                {
                    if (item.getClickable()) {
                        // A clickable item must have a Click set, because the handler calls it
                        // directly.
                        item.click.click(item, e);
                    }
                }
            });

            layoutX += itemWidth;

            // Create the border line to the right of the label.
            
            Polyline separator;
            
            // A separator is drawn only between groups, never after the last item. It uses the
            // same chevron shape at the new layoutX, which is 2 pixels left of the highlight tip
            // because highlightMaxX adds 2.
            if (!nextIsContinuation && index < getItems().size()-1) {
                double[] values = {layoutX-SEPARATOR_HALF_WIDTH+SEPARATOR_SHIFT,0,
                        layoutX+SEPARATOR_HALF_WIDTH+SEPARATOR_SHIFT,HALF_HEIGHT,
                        layoutX-SEPARATOR_HALF_WIDTH+SEPARATOR_SHIFT,DEFAULT_HEIGHT};
                separator = new Polyline(values);
                separator.setStrokeWidth(1.0);
                separator.setStroke(SEPARATOR_STROKE);
                separator.setStrokeLineJoin(StrokeLineJoin.ROUND);
            } else {
                separator = null;
            }

            // Collect this item's nodes, skipping a missing separator.
            ObservableList<Node> itemNodes = FXCollections.observableArrayList();
            // The highlight is added after the label, so it lies on top and receives the mouse
            // events over the label.
            addAll(itemNodes, label, highlight, separator);
            nodes.addAll(itemNodes);
        }
        
        allNodes.addAll(nodes);
        
        // All old nodes and their handlers are dropped; nothing is reused between rebuilds.
        getChildren().clear();
        getChildren().addAll(allNodes);
        
        {
            // Total width is -2, plus the sum of the item widths, plus 25 of trailing space.
            layoutX += SPACING;
            LayoutHelper.resizeNode(this, layoutX, getHeight());
            // Layout is requested only once the bar is in a parent and a scene.
            if (getParent() != null && getScene()!=null) {
                requestLayout();
            }
        }
    }
    
    /**
     * Skips null arguments, so an item without a separator adds only its label and highlight.
     */
    private <T> void addAll(ObservableList<T> sequence, T... nodes) {
        for (T t : nodes) {
            if (t != null) {
                sequence.add(t);
            }
        }
    }
    
    /**
     * Reports 25 as the preferred width no matter how many items there are. The real width comes
     * from the resize at the end of rebuildItems.
     */
    @Override
    public double computePrefWidth(double height)
    {
        return DEFAULT_HEIGHT;
    }

    @Override
    public double computePrefHeight(double width)
    {
        return DEFAULT_HEIGHT;
    }   
}
