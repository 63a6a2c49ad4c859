/*
 * Presents a list control as an inner JavaFX ListView whose items are the control's header list, a
 * flat list mixing header rows and item rows, with a BitSet marking which indices are headers.
 * Each inner cell renders its row through a cached CharmListCell from the control's cell or header
 * factory, copying that cell's text, graphic, style and pseudo-classes onto itself. A floating
 * Label above the list shows the nearest header above the top row. Scroll bar changes feed
 * updateHeaderVisibility, whose properties drive that label's visibility and vertical offset.
 * Pull-to-refresh swaps the VirtualFlow's event dispatcher on a touch press at the top, grows
 * pullOffset from scroll events, and turns on the refresh indicator on release. Most listeners are
 * installed only once the inner ListView has a skin, because they need its VirtualFlow and scroll
 * bar.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.glisten.control.CharmListCell;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.impl.charm.controls.RefreshIndicator;
import com.gluonhq.impl.charm.glisten.util.CacheSettings;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeaderList;
import javafx.scene.control.skin.VirtualFlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.shape.Rectangle;

/**
 * T is the item type and K the comparable header key type of the wrapped control.
 */
public class CharmListViewSkin<T, K extends Comparable> extends SkinBase<CharmListView<T, K>> {

    /**
     * True from a touch press made while the list is at its top until the next release; scroll
     * events only grow the pull while it is set.
     */
    private boolean pulling;
    /**
     * Vertical position in pixels of the refresh indicator: 35 is the threshold that starts a
     * refresh, and pulling caps it at 55.
     */
    private double pullOffset;
    private RefreshIndicator refreshIndicator;
    /**
     * The VirtualFlow's own dispatcher, put back on touch release after touchEventDispatcher has
     * replaced it.
     */
    private EventDispatcher savedDispatcher;
    private TouchPressedHandler touchPressedHandler;
    private TouchReleasedHandler touchReleasedHandler;
    /**
     * Reentrancy guard so that selectItem and syncSelection do not trigger each other through the
     * selection listeners.
     */
    private boolean selecting;
    /**
     * Screen Y of the last mouse press, or -1 when no press is pending; used to tell a drag from a
     * tap.
     */
    private double pressScreenY = -1;

    final CharmListView<T, K> control;
    final ListView<T> listView;
    
    private HeaderList<T, K> headerList;
    /**
     * Bit i is set when row i of headerList is a header row; replaced each time refreshItems swaps
     * in a new list.
     */
    BitSet headerBits;

    private VirtualFlow virtualFlow;
    private ScrollBar scrollBar;
    /** The actual default list cell used for the floating header row */
    private CharmListCell<T> headerCell;

    /**
     * Putting this key into the control's properties forces the inner cells to be rebuilt; the
     * listener removes the key afterwards, so it can be put again.
     */
    public static final String LIST_RECREATE_KEY = "listRecreateKey";
    
    /**
     * Bound only on desktop; on other platforms it stays 0, so the floating header and its clip
     * use the full list width.
     */
    private final DoubleProperty scrollBarWidth = new SimpleDoubleProperty();
    /**
     * True when the top row's index is above 0; combined with the control's flag, it makes the
     * floating header visible.
     */
    private final BooleanProperty scrolledPastHeader = new SimpleBooleanProperty();
    /**
     * Index in headerList of the header the floating label shows, or -1 after a reset.
     */
    private final IntegerProperty headerIndex = new SimpleIntegerProperty(-1);
    private final BooleanProperty currentIsHeader = new SimpleBooleanProperty();
    /**
     * Index of the top row handled last; -1 forces the next updateHeaderVisibility call to
     * recompute everything.
     */
    private final IntegerProperty currentIndex = new SimpleIntegerProperty(-1);
    /**
     * Layout Y of the top row when that row is a header, otherwise 0; drives how far the floating
     * header is pushed up.
     */
    private final DoubleProperty headerOffset = new SimpleDoubleProperty();


    public CharmListViewSkin(CharmListView<T, K> control) {
        super(control);
        this.control = control;
        listView = new ListView<>();
        listView.setFocusTraversable(false);

        /**
         * Once the inner ListView has a skin, look up its VirtualFlow and scroll bar and install
         * the listeners that depend on them. This runs only once.
         */
        InvalidationListener skinListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // The listener removes itself on the first non-null skin, so the lookups and the
                // listener setup below run once.
                if (listView.getSkin() != null) {
                    listView.skinProperty().removeListener(this);
                    // Both lookups use the style classes of the default ListView skin's
                    // VirtualFlow and scroll bar.
                    virtualFlow = (VirtualFlow) listView.lookup(".virtual-flow");
                    scrollBar = (ScrollBar) listView.lookup(".scroll-bar");
                    if (Platform.isDesktop()) {
                        scrollBarWidth.bind(scrollBar.widthProperty());
                    }
                    // Each scroll position change recomputes the floating header state from the
                    // new top row.
                    scrollBar.valueProperty().addListener(o -> {
                        scrolledPastHeader.set(updateHeaderVisibility());
                    });
 
                    // Saved before any touch press can replace the dispatcher, so that release can
                    // restore the original.
                    savedDispatcher = virtualFlow.getEventDispatcher();
                    touchPressedHandler = new TouchPressedHandler();
                    touchReleasedHandler = new TouchReleasedHandler();
                    pulling = false;
                    
                    CharmListView<T, K> charmListView = getSkinnable();
                    // Filters are added only on a null-to-handler change and removed only on a
                    // handler-to-null change, so replacing one handler with another keeps exactly
                    // one set of filters installed.
                    charmListView.onPullToRefreshProperty().addListener(
                        (observable, oldHandler, newHandler) -> {
                            if (oldHandler == null && newHandler != null) {
                                virtualFlow.addEventFilter(ScrollEvent.SCROLL, scrollEventHandler);
                                virtualFlow.addEventFilter(TouchEvent.TOUCH_RELEASED, touchReleasedHandler);
                                virtualFlow.addEventFilter(TouchEvent.TOUCH_PRESSED, touchPressedHandler);
                            } else if (oldHandler != null && newHandler == null) {
                                virtualFlow.removeEventFilter(ScrollEvent.SCROLL, scrollEventHandler);
                                virtualFlow.removeEventFilter(TouchEvent.TOUCH_RELEASED, touchReleasedHandler);
                                virtualFlow.removeEventFilter(TouchEvent.TOUCH_PRESSED, touchPressedHandler);
                            }
                        });
                    // Covers a handler that was set before the inner skin existed, since the
                    // listener above only sees later changes.
                    if (charmListView.getOnPullToRefresh() != null) {
                        virtualFlow.addEventFilter(ScrollEvent.SCROLL, scrollEventHandler);
                        virtualFlow.addEventFilter(TouchEvent.TOUCH_RELEASED, touchReleasedHandler);
                        virtualFlow.addEventFilter(TouchEvent.TOUCH_PRESSED, touchPressedHandler);
                    }
                    // Turning the indicator off removes it and resets pullOffset to 0, so the next
                    // pull starts from zero.
                    charmListView.refreshIndicatorVisibleProperty().addListener(
                            (observable, oldValue, newValue) -> {
                            if (newValue) {
                                startRefreshing();
                            } else {
                                getChildren().remove(refreshIndicator);
                                refreshIndicator = null;
                                pullOffset = 0;
                            }
                        });
                     if (charmListView.isRefreshIndicatorVisible()) {
                        startRefreshing();
                    }
                
                    headerList.addListener(headersChangeListener);
                    
                    // A change to the items, the headers function or either comparator means the
                    // header list must be read again, so the header state is reset and the items
                    // are reloaded.
                    control.itemsProperty().addListener((o, ov, nv) -> {
                        resetHeaderState();
                        refreshItems();
                    });
                    
                    control.headersFunctionProperty().addListener((o, ov, nv) -> {
                        resetHeaderState();
                        refreshItems();
                    });
                                        
                    control.comparatorProperty().addListener((o, ov, nv) -> {
                        resetHeaderState();
                        refreshItems();
                    });
                    
                    control.headersComparatorProperty().addListener((o, ov, nv) -> {
                        resetHeaderState();
                        refreshItems();
                    });
                  
                    // Each inner cell caches the CharmListCell built by the old factory, so
                    // refresh is needed to rebuild the cells with the new one.
                    charmListView.cellFactoryProperty().addListener((o, ov, nv) -> {
                        listView.refresh();
                        charmListView.requestLayout();
                    });
                    
                    charmListView.cellHeaderFactoryProperty().addListener((o, ov, nv) -> {
                        listView.refresh();
                        // Clearing the header cell factory falls back to the default header cell.
                        headerCell = nv != null ? nv.call(charmListView) : createHeaderCell(true);
                        charmListView.requestLayout();
                        updateHeaderCell(currentIndex.get());
                    });
                    
                    charmListView.placeholderProperty().addListener((o, ov, nv) -> {
                        listView.setPlaceholder(nv);
                    });
                }
            }
        };
        // The skin is usually not yet installed here, so the setup above waits for it.
        listView.skinProperty().addListener(skinListener);
        
        // Recreate the cells when the list view is placed in a new scene
        listView.sceneProperty().addListener((obs, oScene, nScene) -> {
            // A non-null virtualFlow means the skin setup has already run.
            if (nScene != null && virtualFlow != null) {
                listView.refresh();
            }
        });
        
        /**
         * Use the control's header list as the items and keep the flags marking
         * which indices are headers.
         */
        headerList = (HeaderList<T, K>)control.getHeadersList();
        // The inner ListView shows headers and items together, so every index used with it counts
        // header rows.
        listView.setItems(headerList);
        headerBits = headerList.getHeaderIndices();
        listView.setPlaceholder(control.getPlaceholder());
        
        /**
         * Each cell determines whether it is a header by checking its index in the headerBits set.
         */
        listView.setCellFactory(listView -> {
            ListCell<T> c;
            c = new ListCell<T>() {
                
                private boolean isHeader;
                private CharmListCell<T> currentCell;
                // Each inner cell keeps one regular and one header renderer, each built at most
                // once, because a reused cell can move between header and item rows.
                private CharmListCell<T> regularCellCache;
                private CharmListCell<T> headerCellCache;
                // Snapshot of the inner cell's original style classes, restored when the row
                // becomes empty.
                private final List defaultStyleClasses = new ArrayList<>(getStyleClass());

                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);
                    // Clears the pseudo-classes copied from the previous renderer before
                    // currentCell may change; the call at the end adds those of the new one.
                    updatePseudoClassStates(false);

                    if (item != null && !empty) {
                        // getIndex is a row of headerList, the same indexing that headerBits uses.
                        isHeader = headerBits.get(getIndex());
                        if (isHeader) {
                            if (headerCellCache == null) {
                                // The factory is consulted only when the cache is empty, so a
                                // factory change needs listView.refresh to take effect.
                                if (control.getHeaderCellFactory() != null) {
                                    headerCellCache = control.getHeaderCellFactory().call(control);
                                } else {
                                    headerCellCache = createHeaderCell(true);
                                }
                            }
                            currentCell = headerCellCache;
                        } else {
                            if (regularCellCache == null) {
                                if (control.getCellFactory() != null) {
                                    regularCellCache = control.getCellFactory().call(control);
                                } else {
                                    // Regular rows made by the default cell show the item's own
                                    // toString instead of the control's conversion.
                                    regularCellCache = CharmListViewSkin.this.createHeaderCell(false);
                                }
                            }
                            currentCell = regularCellCache;
                        }

                        // The renderer is filled with the item and then copied; its text, graphic,
                        // gap and style become this cell's.
                        currentCell.updateItem(item, empty);
                        setGraphicTextGap(currentCell.getGraphicTextGap());
                        setText(currentCell.getText());
                        setGraphic(currentCell.getGraphic());
                        setStyle(currentCell.getStyle());

                        // Copy the style classes of the rendering cell and mark the row as header or regular cell
                        List<String> styleClass = new ArrayList<>(currentCell.getStyleClass());
                        if (isHeader) {
                            styleClass.add("header-cell");
                        } else {
                            styleClass.add("regular-cell");
                        }
                        List<String> listViewStyleClass = getStyleClass();
                        // Style classes are replaced only when they differ as a set of the same
                        // size; an unchanged set then fires no list change. For example, renderer
                        // classes [a] plus header-cell equal to current [header-cell, a] leaves
                        // them alone.
                        if (!(listViewStyleClass != null
                                && styleClass != null
                                && listViewStyleClass.size() == styleClass.size()
                                && listViewStyleClass.containsAll(styleClass))) {
                            getStyleClass().setAll(styleClass);
                        }
                    } else {
                        // Empty rows drop the renderer's content and style and go back to the
                        // original style classes.
                        setText(null);
                        setGraphic(null);
                        setStyle(null);
                        getStyleClass().setAll(defaultStyleClasses);
                    }

                    updatePseudoClassStates(true);
                }

                private void updatePseudoClassStates(boolean add) {
                    if (currentCell != null) {
                        ObservableSet<PseudoClass> pseudoClassStates = currentCell.getPseudoClassStates();
                        for (PseudoClass pseudoClass : pseudoClassStates) {
                            // States in PSEUDO_CLASSES are skipped because the inner ListCell
                            // keeps them itself; copying them would override its own odd, even,
                            // selected, focused, empty and filled state.
                            if (!PSEUDO_CLASSES.contains(pseudoClass.getPseudoClassName())) {
                                pseudoClassStateChanged(pseudoClass, add);
                            }
                        }
                    }
                }
            };

            // Bitmap caching of cells is turned on only when CacheSettings allows it.
            if (CacheSettings.isCacheEnabled()) {
                c.setCache(true);
            }
            return c;
        });
        
        // keep the inner selection in sync with the control's selected item
        if (control.getSelectedItem() != null) {
            selectItem(control.getSelectedItem());
        }
        control.selectedItemProperty().addListener((o, ov, nv) -> selectItem(nv));
        
        getChildren().add(listView);

        /**
         * Attach a floating header row.
         */
        floatingHeader = new Label();
        // The large preferred width only lets the label stretch; its real width comes from
        // layoutInArea in layoutChildren.
        floatingHeader.setPrefWidth(Double.MAX_VALUE);
        floatingHeader.getStyleClass().addAll("floating-header", "list-cell", "header-cell");
        
        // The floating header is added and wired only when a headers function exists when the skin
        // is built; otherwise the label is created but never shown.
        if  (control.getHeadersFunction() != null) {
            if (getSkinnable().getHeaderCellFactory() != null) {
                headerCell = getSkinnable().getHeaderCellFactory().call(control);
            } else {
                headerCell = createHeaderCell(true);
            }

            // Negative indices, set by resetHeaderState, leave the label's content unchanged.
            headerIndex.addListener((o, ov, nv) -> {
                int sectionIndex = nv.intValue();
                if (sectionIndex >= 0) {
                    updateHeaderCell(sectionIndex);
                }
            });

            floatingHeader.visibleProperty().bind(
                Bindings.and(
                    control.floatingHeaderVisibleProperty(),
                    scrolledPastHeader
                ));
            PseudoClass snapped = PseudoClass.getPseudoClass("snapped");
            // The label gets the snapped pseudo-class while it is translated upward, that is,
            // while a header below is pushing it.
            floatingHeader.translateYProperty().addListener((o, ov, nv) -> {
                floatingHeader.pseudoClassStateChanged(snapped, nv.doubleValue() < 0);
            });
            // The clip width leaves out the scroll bar and the horizontal padding, and its height
            // is the label height plus 10.
            Rectangle headerClip = new Rectangle();
            headerClip.widthProperty().bind(Bindings.createDoubleBinding(() -> {
                return listView.getWidth() - scrollBarWidth.get() - listView.getPadding().getLeft() - listView.getPadding().getRight();
            }, listView.widthProperty(), scrollBarWidth, listView.paddingProperty()));
            headerClip.heightProperty().bind(floatingHeader.heightProperty().add(10));

            floatingHeader.setClip(headerClip);
            // When the top row is a header closer to the top than the label's height, the label
            // moves up by the gap. For example, with a label height of 30 and the next header at
            // layout Y 12, translateY is 12 - 30 = -18; at layout Y 30 or more, or on a regular
            // row, it is 0.
            floatingHeader.translateYProperty().bind(
                    Bindings.when(currentIsHeader.and(headerOffset.lessThan(floatingHeader.heightProperty())))
                            .then(headerOffset.subtract(floatingHeader.heightProperty()))
                            .otherwise(0));
            getChildren().add(floatingHeader);
        }
        
        // Clips the control to its own bounds, so an upward-translated header and the refresh
        // indicator do not draw outside it.
        Rectangle listClip = new Rectangle();
        listClip.widthProperty().bind(control.widthProperty());
        listClip.heightProperty().bind(control.heightProperty());
        control.setClip(listClip);
        
        listView.setOnMousePressed(event -> {
            pressScreenY = event.getScreenY();
        });
        // A release or click at least 10 px from the press is treated as a drag and consumed;
        // otherwise the inner selection is pushed to the control. For example, a press at 200 and
        // a release at 215 is consumed, and the following click resets pressScreenY.
        listView.addEventFilter(MouseEvent.ANY, (MouseEvent event) -> {
            if (event.getEventType().equals(MouseEvent.MOUSE_RELEASED)
                || event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                if (pressScreenY != -1 && Math.abs(event.getScreenY() - pressScreenY) >= 10) {
                    event.consume();
                    if (event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                        pressScreenY = -1; // reset, click is the last event after the press
                        return;
                    }
                } else {
                    pressScreenY = -1;
                    int selectedIndex;
                    // If the inner selection has not changed yet when the event arrives, a
                    // one-shot listener waits for the first non-negative index, syncs it and
                    // removes itself.
                    if ((selectedIndex = listView.getSelectionModel().getSelectedIndex()) >= 0) {
                        syncSelection(selectedIndex);
                    } else {
                        listView.getSelectionModel().selectedIndexProperty().addListener(new InvalidationListener() {

                            @Override
                            public void invalidated(Observable observable) {
                                final int selectedIndex;
                                if ((selectedIndex = listView.getSelectionModel().getSelectedIndex()) >= 0) {
                                    syncSelection(selectedIndex);
                                    listView.getSelectionModel().selectedIndexProperty().removeListener(this);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Clears any leftover key before the listener is attached, so a later put is seen as a new
        // addition.
        control.getProperties().remove(LIST_RECREATE_KEY);
        control.getProperties().addListener(propertiesListener);
    }
    
    /**
     * The index counts header rows, since it addresses headerList.
     */
    public void scrollToIndex(int index) {
        listView.scrollTo(index);
    }
    
    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        layoutInArea(listView, x, y, w, h, -1, HPos.CENTER, VPos.CENTER);
        // The floating header is laid out at the top inside the list's padding, narrowed by the
        // scroll bar width, so it lines up with the rows.
        layoutInArea(floatingHeader, x + listView.getPadding().getLeft(), y + listView.getPadding().getTop(), 
                w - scrollBarWidth.get() - listView.getPadding().getRight() - listView.getPadding().getLeft(), 
                h, -1, HPos.CENTER, VPos.TOP);
        if (refreshIndicator != null) {
            // Only the X position is set here, centred on the width; the Y position follows
            // pullOffset elsewhere.
            refreshIndicator.setLayoutX(snapPosition(w / 2));
        }
    }
    
    /**
     * Shows the indicator, reusing any indicator from a pull, in the refreshing state at the 35 px
     * threshold position.
     */
    private void startRefreshing() {
        if (refreshIndicator == null) {
            refreshIndicator = new RefreshIndicator();
            getChildren().add(refreshIndicator);
        }
        pullOffset = 35.0;
        refreshIndicator.setState(RefreshIndicator.RefreshState.REFRESHING);
        refreshIndicator.setLayoutY(pullOffset);
        getSkinnable().requestLayout();
    }

    private boolean hasPullToRefresh() {
        return getSkinnable().getOnPullToRefresh() != null;
    }
    
    /**
     * While pulling, each scroll delta moves the indicator: 0.4 px per unit below 35 and 0.2
     * above, capped at 55. For example, from 30 a delta of 20 gives 38, and another 20 gives 42,
     * which is a progress of 42 / 35 = 1.2. Negative deltas shrink the pull and hide the indicator
     * below 0; once the offset is 0, only a downward pull restarts it.
     */
    private EventHandler<ScrollEvent> scrollEventHandler = event -> {
        double deltaY = event.getDeltaY();
        if (pulling && (deltaY > 0 || pullOffset > 0) && !getSkinnable().isRefreshIndicatorVisible()) {
            if (refreshIndicator == null) {
                refreshIndicator = new RefreshIndicator();
                getChildren().add(refreshIndicator);
            }
            refreshIndicator.setVisible(true);
            refreshIndicator.setState(RefreshIndicator.RefreshState.PULLING);
            double offsetFactor = pullOffset < 35.0 ? 0.4 : 0.2;
            pullOffset += deltaY * offsetFactor;
            if (pullOffset > 55.0) {
                pullOffset = 55.0;
            }
            refreshIndicator.setPullProgress(pullOffset / 35.0);
            refreshIndicator.setLayoutY(pullOffset);
            if (pullOffset < 0 && refreshIndicator != null) {
                refreshIndicator.setVisible(false);
            }
        }
    };

    /**
     * Pseudo-class names the inner ListCell manages itself; updatePseudoClassStates never copies
     * these from a renderer.
     */
    static final List<String> PSEUDO_CLASSES = Arrays.asList(
        "odd", "even",
        "selected", "focused",
        "empty", "filled");

    final class TouchReleasedHandler implements EventHandler<TouchEvent> {

        /**
         * Raw-typed reference to the enclosing skin, used to reach its private state.
         */
        private CharmListViewSkin skin = CharmListViewSkin.this;

        @Override
        public void handle(TouchEvent event) {
            onTouchReleased();
        }
        
        /**
         * Acts only when no refresh is already showing: it drops the pull indicator and ends the
         * pull. At 35 or more it turns the indicator on, which starts the refreshing display
         * through the property listener, then runs HClosure5 on a daemon thread. It always
         * restores the saved dispatcher.
         */
        public void onTouchReleased() {
            if (skin.hasPullToRefresh() && !skin.control.isRefreshIndicatorVisible()) {
                skin.getChildren().remove(skin.refreshIndicator);
                skin.refreshIndicator = null;
                skin.pulling = false;
                
                if (skin.pullOffset >= 35.0 && hasPullToRefresh()) {
                    Thread startRefresh = new Thread(new HClosure5(skin));
                    startRefresh.setDaemon(true);
                    skin.control.setRefreshIndicatorVisible(true);
                    startRefresh.start();
                }
                skin.virtualFlow.setEventDispatcher(skin.savedDispatcher);
            }
        } 
    }
    
    final class TouchPressedHandler implements EventHandler<TouchEvent> {

        private CharmListViewSkin skin = CharmListViewSkin.this;
        
        @Override
        public void handle(TouchEvent event) {
            onTouchPressed();
        }

        public void onTouchPressed() {
            // A pull can start only when the VirtualFlow is at its very top and no refresh is
            // showing; the dispatcher swap then routes the events through touchEventDispatcher.
            if (skin.hasPullToRefresh() && ! skin.control.isRefreshIndicatorVisible() && skin.virtualFlow.getPosition() == 0.0) {
                skin.pullOffset = 0;
                skin.pulling = true;
                skin.virtualFlow.setEventDispatcher(skin.touchEventDispatcher);
            }
        }
    }
    
    /**
     * Returns null, which ends dispatch: while pulling, the VirtualFlow sees no events, so the
     * list does not scroll and scroll deltas only grow the pull.
     */
    private EventDispatcher touchEventDispatcher = (event, tail) -> {
        if (event instanceof ScrollEvent) {
            scrollEventHandler.handle((ScrollEvent) event);
        } else if (event instanceof TouchEvent) {                
            TouchEvent te = (TouchEvent) event;
            if (te.getEventType().equals(TouchEvent.TOUCH_RELEASED)) {
                touchReleasedHandler.onTouchReleased();
            } else if (te.getEventType().equals(TouchEvent.TOUCH_PRESSED)) {
                touchPressedHandler.onTouchPressed();
            }
        }
        return null;
    };
    
    /** The label used to render the actual header value within the floating header cell */
    private final Label floatingHeader;

    /** The change listener that is applied to watch for changes of the header list. */
    private final ListChangeListener<T> headersChangeListener = (change) -> {
        resetHeaderState();
        refreshItems();
    };

    /**
     * Resets the header state, which is the visibility and value of the floating header.
     */
    private void resetHeaderState() {
        // currentIndex -1 makes the next updateHeaderVisibility call treat the top row as new.
        scrolledPastHeader.set(false);
        headerIndex.set(-1);
        currentIsHeader.set(false);
        currentIndex.set(-1);
        headerIndex.set(-1);
    }

    /**
     * Sets the items into the ListView and refreshes the associated state.
     */
    private void refreshItems() {
        // Detaches from the old list first, because getHeadersList may return a different list
        // that needs its own listener.
        if (headerList != null) {
            headerList.removeListener(headersChangeListener);
        }
        headerList = (HeaderList<T, K>) getSkinnable().getHeadersList();
        headerBits = headerList.getHeaderIndices();
        listView.setItems(headerList);
        getSkinnable().requestLayout();
        // Recomputes the floating header at once instead of waiting for the next scroll.
        scrolledPastHeader.set(updateHeaderVisibility());
        headerList.addListener(headersChangeListener);
    }
    
    /**
     * Updates the floating header state from the first visible cell of the VirtualFlow. When the top cell
     * has changed, records whether it is a header, binds the header offset to its layout position if so,
     * and sets the header index to the nearest header before it (before the previous row when the top cell
     * is itself a header).
     *
     * @return true if the top visible cell is past the first row, false otherwise.
     */
    private boolean updateHeaderVisibility() {
        ListCell topCell = (ListCell) this.virtualFlow.getFirstVisibleCell();
        // the first cell lying wholly within the viewport: skip one that starts above its top
        if (topCell != null && topCell.getLayoutY() < 0) topCell = (ListCell) virtualFlow.getVisibleCell(topCell.getIndex() + 1);
        if (topCell != null) {
            if (currentIndex.get() != topCell.getIndex()) {
                currentIsHeader.set(headerBits.get(topCell.getIndex()));
                if (headerOffset.isBound()) {
                    headerOffset.unbind();
                }
                headerOffset.bind(Bindings.when(currentIsHeader).then(topCell.layoutYProperty()).otherwise(0));

                // When the top row is itself a header, the search starts one row earlier, so the
                // label shows the section that header is pushing out. For example, with header
                // bits {0, 6}, a top row of 6 gives previousSetBit(5) = 0; with bits {0, 3}, a top
                // row of 6 gives 3.
                int headerCellIndex = headerBits.previousSetBit(topCell.getIndex() - (currentIsHeader.getValue() ? 1 : 0));
                if (headerCellIndex >= 0) {
                    headerIndex.set(headerCellIndex);
                }
                currentIndex.set(topCell.getIndex());
            }

            // Being past row 0 is what makes the floating header worth showing.
            return currentIndex.get() > 0;
        }
        return false;
    }

    /**
     * Update the content of the floating header (the Label) from the headerCell, first filling
     * the cell with the item at the given index when that index is not negative.
     */
    private void updateHeaderCell(int headerIndex) {
        if (headerIndex >= 0) {
            // A negative index skips refilling and only copies the header cell's current content
            // to the label.
            headerCell.updateItem(headerList.get(headerIndex), false);
        }
        floatingHeader.setGraphic(headerCell.getGraphic());
        floatingHeader.setText(headerCell.getText());
        floatingHeader.setGraphicTextGap(headerCell.getGraphicTextGap());
    }

    /**
     * Creates the default cell used when no cell factory is supplied. When callFunction is set,
     * items are converted to text by the control, otherwise by their own toString.
     */
    private CharmListCell<T> createHeaderCell(boolean callFunction) {
        // Copied into a final local for the anonymous cell below.
        final boolean applyFunction = callFunction;
        return new CharmListCell<T>() {
            @Override
            public void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                CharmListCell thiz = this;
                String textValue = null;
                if (empty) {
                    thiz.setText(textValue);
                    setGraphic(null);
                } else {
                    // Node items are shown as the graphic instead of as text.
                    if (item instanceof Node) {
                        setText(null);
                        setGraphic((Node) item);
                    } else {
                        // Null items show an empty string; otherwise header cells use the
                        // control's toString(item) and regular default cells use the item's own
                        // toString.
                        textValue = item == null ? "" : (applyFunction ? getSkinnable().toString(item) : item.toString());
                        thiz.setText(textValue);
                        setGraphic(null);
                    }
                }
            }
        };
    }

    /*
        Selects the given item in the inner ListView. If the matching index is a header, the row after it
        is selected instead. The flag marks selections made here, so that they are not pushed back to the
        control by syncSelection.
    */
    private void selectItem(T newValue) {
        // Scans the inner items linearly with equals and acts on the first match only. For
        // example, with items [H, a] and header bits {0}, a value equal to H selects row 1.
        if (selecting) return;
        selecting = true;
        if (newValue != null) {
            for (int index = 0; index < listView.getItems().size(); index++) {
                if (newValue.equals(listView.getItems().get(index))) {
                    boolean isHeader = headerBits.get(index);
                    if (isHeader) {
                        listView.getSelectionModel().select(++index);
                    } else {
                        listView.getSelectionModel().select(index);
                    }
                    break;
                }
            }
        } else {
            // A null value clears the inner selection.
            listView.getSelectionModel().clearSelection();
        }
        selecting = false;
    }

    /*
        Pushes the selection of the inner ListView to the control's selected item. Header rows are ignored.
     */
    private void syncSelection(int index) {
        // Header rows are never pushed to the control; the selecting flag keeps the control's
        // listener from calling selectItem back.
        boolean isHeader = headerBits.get(index);
        if (!isHeader) {
            selecting = true;
            getSkinnable().setSelectedItem(listView.getSelectionModel().getSelectedItem());
            selecting = false;
        }
    }

    private MapChangeListener<Object, Object> propertiesListener = new MapChangeListener<Object, Object>() {
        @Override
        public void onChanged(MapChangeListener.Change<? extends Object, ? extends Object> change) {
            // Removals are ignored, including the removal done below after handling the key.
            if (!change.wasAdded()) {
                return;
            }
            if (LIST_RECREATE_KEY.equals(change.getKey())) {
                listView.refresh();
                getSkinnable().requestLayout();
                getSkinnable().getProperties().remove(LIST_RECREATE_KEY);
            }
        }
    };
}
