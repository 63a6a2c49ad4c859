/*
 * Draws a TreeView as a clipped Pane and a Group beside it. The Pane holds a stripe Path and the
 * tree's root NodeViews; the Group holds an optional background Rectangle and a vertical
 * ScrollBar. The constructor builds these nodes and routes mouse and wheel events to the behavior
 * or to wheelMoved. It also installs a dispatcher that offers key events to the behavior first.
 * Changes to scroll value, width or height all request layout, and layoutChildren stacks the rows,
 * sizes the scroll bar and scrolls by translating the panel. It redraws stripes, clip and
 * background only when lastWidth, lastHeight or lastScrollbarVisible show a change.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Style;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;

public class TreeViewSkin
        extends
          SkinBase<TreeView> {

    private final TreeViewBehavior behavior;

    public TreeViewBehavior getBehavior() {
        return behavior;
    }

    /**
     * Wraps whatever dispatcher the tree had when it was built, so it must be created before
     * setEventDispatcher replaces that dispatcher.
     */
    private final TreeViewSkinEventDispatcher    dispatcher;

    // Wraps the skin's original event dispatcher so that key events are
    // offered to the behavior first; everything else is passed through.
    private class TreeViewSkinEventDispatcher
            implements
              EventDispatcher {

        private final EventDispatcher dispatcher;

        TreeViewSkinEventDispatcher() {
            dispatcher = getSkinnable().getEventDispatcher();
        }

        /**
         * Only KeyEvents take the detour through the behavior; every other event goes to the
         * wrapped dispatcher unchanged.
         */
        public Event dispatchEvent(Event event, EventDispatchChain tail) {

            if (event instanceof KeyEvent) {
                return dispatchKeyEvent((KeyEvent) event, dispatcher, tail);
            }

            return dispatcher.dispatchEvent(event, tail);
        }

    }

    public TreeViewSkin(final TreeView tree) {
        super(tree);
        behavior = new TreeViewBehavior(tree);

        this.tree = tree;

        treeBehavior = getBehavior();

        // The background exists only for a non-transparent fill, so later code checks it for null.
        // The 200x200 size is replaced on the first layout, because lastWidth starts at -1.
        if (!tree.getFill().equals(Color.TRANSPARENT)) {
            background = new Rectangle(200, 200);
            background.setFill(tree.getFill());
            background.setSmooth(true);
        }

        if (tree.showStripes()) {
            stripes = new Path();
            stripes.getElements().clear();
            stripes.setStroke(STRIPE_COLOR);
        }

        scrollBar = new ScrollBar();
        // A scroll does not move anything directly: it requests layout, and layoutChildren applies
        // the new value as translations.
        scrollBar.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable ov) {
                getSkinnable().requestLayout();
            }
        });
        scrollBar.setOrientation(Orientation.VERTICAL);
        scrollBar.setMin(0);
        scrollBar.setMax(100);
        scrollBar.setValue(0);
        // One step is 19 px, one less than the stripe spacing.
        scrollBar.setUnitIncrement(STRIPE_HEIGHT - 1);

        /*
         * initialize top node: the skin has the tree's width and height, so a change of either
         * lays the skin out again
         */
        tree.requestLayout();
        tree.heightProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                tree.requestLayout();
            }
        });

        tree.widthProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                tree.requestLayout();
            }
        });

        getChildren().clear();
        ObservableList<Node> nodes = FXCollections.observableArrayList();

        nodes.add(stripes);
        nodes.addAll(tree.rootViews);

        panel = new Pane();
        panel.getChildren().addAll(nodes);

        getChildren().addAll(panel);

        clip = new Rectangle();
        clip.setSmooth(true);
        panel.setClip(clip);

        scrollGroup = new Group();
        scrollGroup.getChildren().clear();
        if (background != null) {
            scrollGroup.getChildren().add(background);
        }
        scrollGroup.getChildren().add(scrollBar);
        body = scrollGroup;
        getChildren().add(body);

        getSkinnable().requestLayout();

        getSkinnable().setOnMouseEntered(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent e) {
                treeBehavior.mouseEnter();
            }
        });

        // These handlers sit on the Group with the background and scroll bar, while mouse-entered
        // is on the tree itself.
        body.setOnMouseExited(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent e) {
                treeBehavior.mouseExit();
            }
        });

        body.setOnMousePressed(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent e) {
                treeBehavior.mousePress(e);
            }
        });

        body.setOnMouseReleased(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent e) {
                treeBehavior.mouseRelease(e);
            }
        });

        body.setOnScroll(new EventHandler<ScrollEvent>() {
            public void handle(ScrollEvent e) {
                wheelMoved(e);
            }
        });

        // Built here, after all children exist. Its constructor captures the tree's current
        // dispatcher before the next line swaps it out.
        dispatcher = new TreeViewSkinEventDispatcher();
        getSkinnable().setEventDispatcher(dispatcher);
    }

    @Override
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {

        double width = getSkinnable().getWidth();
        double origWidth = width;
        double height = getSkinnable().getHeight();
        // Rows start 3 px down, and each takes its preferred height plus a 1 px gap. For example,
        // two rows of height 20 end with ny = 3 + 21 + 21 = 45.
        double ny = 3;

        for (NodeView n : tree.rootViews) {
            n.setLayoutY(ny);
            ny += n.prefHeight(-1) + 1;
        }

        // The scroll bar shows only when the stacked rows run past the visible height. Its width
        // is reserved only in that case.
        boolean scrollBarVisible = ny > height;
        double scrollBarWidth = scrollBarVisible ? scrollBar.getWidth() : 0;
        scrollBar.setVisible(scrollBarVisible);

        // The scroll bar is resized and placed only when size or visibility changed. The initial
        // -1 values force this on the first pass.
        if (lastWidth != width
                || lastHeight != height
                || lastScrollbarVisible != scrollBarVisible) {

            scrollBar.resize(scrollBar.getWidth(), height);
            scrollBar.setPrefHeight(height);
            scrollBar.setLayoutX(width - scrollBarWidth);
        }

        if (scrollBarVisible) {

            // Stripes, clip, background and rows then use the narrower width, so they stop at the
            // scroll bar's left edge.
            width -= scrollBarWidth;

        }

        // draw stripes here if they are to be behind the content
        if (!tree.stripesAfterContent()) {

            int h = (int) height;
            // Redraws when visibility or width changes, or when the height crosses a multiple of
            // 19. For example, heights 190 and 200 both give 10 and skip the redraw, while 209
            // gives 11.
            if (lastScrollbarVisible != scrollBarVisible
                    || lastWidth != width
                    || ((int) lastHeight / (STRIPE_HEIGHT - 1)) != h / (STRIPE_HEIGHT - 1)) {
                ObservableList<PathElement> elements =
                        FXCollections.observableArrayList();

                final double max = width - 1;
                // One horizontal line every 20 px, from y + 1. A height of 45 gives lines at 1, 21
                // and 41.
                for (int y = 0; y <= height; y += STRIPE_HEIGHT) {
                    elements.add(new MoveTo(0, y + 1));
                    elements.add(new LineTo(max, y + 1));
                }

                stripes.getElements().clear();
                stripes.getElements().addAll(elements);
            }

        }

        if (lastWidth != width
                || lastHeight != height
                || lastScrollbarVisible != scrollBarVisible) {
            if (background != null) {
                background.setWidth(width);
                background.setHeight(height);
            }
            clip.setWidth(width);
            clip.setHeight(height);
        }

        for (NodeView n : tree.rootViews) {
            n.resize(width, n.getHeight());
        }

        // draw stripes here if they are to be after content
        if (tree.stripesAfterContent()) {

            ObservableList<PathElement> elements =
                    FXCollections.observableArrayList();

            final double max = width - 1;
            // In this mode the lines start below the last row (ny) and fill only the empty space
            // under the content.
            for (int y = (int) ny; y <= height; y += STRIPE_HEIGHT) {
                elements.add(new MoveTo(0, y + 1));
                elements.add(new LineTo(max, y + 1));
            }

            stripes.getElements().clear();
            stripes.getElements().addAll(elements);
        }

        scrollBar.setVisible(scrollBarVisible);
        if (scrollBarVisible) {
            // Adjust the scrollBar max based on unused layout space
            double newMax = Math.max(0, ny - height);
            if (newMax != scrollBar.getMax()) {
                scrollBar.setMax(newMax);
                if (scrollBar.getValue() > newMax) {
                    scrollBar.setValue(newMax);
                }
                scrollBar.setVisibleAmount(height / ny * newMax);
            }

            // The panel moves up by the value and the clip moves down by the same amount. This
            // keeps the clip fixed over the viewport while the rows slide under it.
            panel.setTranslateY(-scrollBar.getValue());
            // The stripes sit inside the panel, so their net shift is only -(value % 20). With
            // value 45 they move back 40, for a net -5. The short set of lines drawn for the
            // viewport height therefore keeps covering it while the pattern appears to scroll.
            stripes.setTranslateY(((int) scrollBar.getValue())
                    - (scrollBar.getValue() % STRIPE_HEIGHT));
            clip.setTranslateY(scrollBar.getValue());

        } else if (lastScrollbarVisible != scrollBarVisible) {

            // Offsets are reset only on the pass where the scroll bar has just hidden.
            panel.setTranslateY(0.0);
            clip.setTranslateY(0.0);

        }

        lastScrollbarVisible = scrollBarVisible;
        // Stores the width from before the scroll bar deduction.
        lastWidth = origWidth;
        lastHeight = height;
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The preferred size is the current size, so the skin never asks for more space than the
        // tree already has.
        return getSkinnable().getWidth();
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return tree.getHeight();
    }

    private static final Color     STRIPE_COLOR  = Style.getColor(0x30);

    /**
     * The stripe spacing in pixels. It also sets the scroll unit and the margin ensureVisible
     * leaves around a row.
     */
    private static final int       STRIPE_HEIGHT = 20;

    private TreeView               tree;
    private TreeViewBehavior       treeBehavior;
    private Path                   stripes;
    private ScrollBar              scrollBar;
    Rectangle                      background;
    /**
     * -1 cannot equal a real size, so the first layout always redraws.
     */
    private double                 lastWidth     = -1;
    private double                 lastHeight    = -1;
    private boolean                lastScrollbarVisible   = false;
    private Rectangle              clip;
    private Group                  scrollGroup;
    private Node                   body;
    private Pane                   panel;
    
    // Translates mouse wheel events into moves of the scrollBar
    public void wheelMoved(ScrollEvent e) {
        // This only acts while the scroll bar shows. Each event moves 5 px against the sign of
        // deltaY, whatever its size, and is clamped to min and max. From value 0, a deltaY of 40
        // gives -5, which is clamped to 0.
        if (scrollBar.isVisible()) {
            double val = scrollBar.getValue() + (5 * -Math.signum(e.getDeltaY()));
            if (val < scrollBar.getMin()) {
                val = scrollBar.getMin();
            } else if (val > scrollBar.getMax()) {
                val = scrollBar.getMax();
            }
            scrollBar.setValue(val);
        }
    }

    void ensureVisible(NodeView view) {
        double min = 0;
        NodeView curr = view;
        // Adds up layoutY along the chain of parent NodeViews to get the row's top inside the
        // panel.
        while (curr != null) {
            min += curr.getLayoutY();
            curr = curr.getParentNodeView();
        }
        double max = min + view.getHeight();
        double minVisible = scrollBar.getValue();
        double maxVisible = minVisible + tree.getHeight();
        // A row below the viewport is scrolled up so its bottom sits one stripe above the bottom
        // edge. With min 400, row height 20, tree height 300 and value 0, the new value is 420 -
        // 300 + 20 = 140. A row above the viewport is scrolled to one stripe above its top,
        // floored at 0.
        if (max > maxVisible) {
            scrollBar.setValue(max - tree.getHeight() + STRIPE_HEIGHT);
            panel.requestLayout();
        } else if (min < minVisible) {
            scrollBar.setValue(Math.max(0, min - STRIPE_HEIGHT));
            panel.requestLayout();
        }
    }

    private Event dispatchKeyEvent(KeyEvent e, EventDispatcher dispatcher,
            EventDispatchChain tail) {
        // The behavior must be an EventConsumingBehavior, or the cast throws. A true result
        // returns null, which ends dispatch as consumed.
        if (((EventConsumingBehavior) getBehavior()).actionForEvent(e)) {
            return null;
        }
        return dispatcher.dispatchEvent(e, tail);
    }

}
