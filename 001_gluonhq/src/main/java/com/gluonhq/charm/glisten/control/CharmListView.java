package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.CharmListViewSkin;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeaderList;

import java.util.Comparator;
import java.util.function.Function;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * The CharmListView is a control similar to a ListView.<br>
 * It allows to have headers in the list, together with other features:
 * <ul>
 * <li>You need to specify a generic type {@code <K extends Comparable>} to take the place of the headers.
 * <li>Override the CharmListCell (Class CharmListCell&lt;T&gt;), and return it as cellFactory.
 * <li>Override the CharmListCell (same one) and return it as headerFactory.
 * </ul>
 * <p>Sample code:
 * <pre>
 * {@code
    CharmListView<MyCellObject, MyHeaderObject> list = new CharmListView();
    list.setItems( items );
    list.setHeaderComparator( myHeaderComparator );
    list.setComparator( myComparator );
    list.setCellFactory(( CharmListView<MyCellObject, MyHeaderObject> view ) ->
        new CharmListCell<MyCellObject>() {
            @Override
            protected void updateItem( MyCellObject item, boolean empty ){
                 super.updateItem(item, empty);
                 // .. build the cell;
                 // ..
            }
    });
    list.setHeaderCellFactory(( CharmListView<MyCellObject, MyHeaderObject> view ) ->
        new CharmListCell<MyCellObject>() {
            @Override
            protected void updateItem( MyCellObject item, boolean empty ){
                 super.updateItem(item, empty);
                 getStyleClass().add( "header" );
                 // .. build the header;
                 // ..
            }
    });
 * }
 * </pre>
 * </p>
 */
@DefaultProperty("items")
public class CharmListView<T, K extends Comparable> extends Control {

    /**
     * Built as a sorted view of the items, with header rows mixed in. It is rebuilt whenever the
     * items, the headers function, the comparator or the headers comparator changes, so never keep
     * a reference to an old instance.
     */
    private HeaderList<T, K> headers;

    private ListProperty<T> items;

    /**
     * A reference for the function, used to generate the headers list. Once this function is set, the headers
     * of the listview will be updated accordingly.
     *
     * @return A reference for the function, used to generate the headers list
     */
    public final ObjectProperty<Function<? super T, K>> headersFunctionProperty() {
        if (headersFunction == null) {
            headersFunction = new SimpleObjectProperty<Function<? super T, K>>(this, "function") {
                @Override
                protected final void invalidated() {
                    // When there is no headers function, items are sorted by the item comparator
                    // alone. When there is one, compareItems sorts by header first, so items with
                    // the same header end up next to each other.
                    headers = new HeaderList<>(new SortedList(CharmListView.this.items.get(),
                            getHeadersFunction() == null ? getComparator() : (o1, o2) -> compareItems(o1, o2)),
                            getHeadersFunction());
                }
            };
        }
        return headersFunction;
    }
    private ObjectProperty<Function<? super T, K>> headersFunction;

    /**
     * Returns the function that is used to get a header from the items.
     */
    public final Function<? super T, K> getHeadersFunction() {
        if (headersFunction == null) {
            return null;
        }
        return headersFunction.get();
    }

    /**
     * Any time the headers function in the listview is set, the items will be rearranged, according to this function.
     * This function needs to take an object T, and return an object K.
     *
     * @param function any function that takes an object T, and returns an object K
     */
    public final void setHeadersFunction(Function<? super T, K> function) {
        headersFunctionProperty().set(function);
    }

    private ObjectProperty<Comparator<? super T>> comparator;

    /**
     * A reference to the comparator, used to compare the objects in the list.
     *
     * @return the property of the comparator used to compare list items
     */
    public final ObjectProperty<Comparator<? super T>> comparatorProperty() {
        if (comparator == null) {
            comparator = new SimpleObjectProperty<Comparator<? super T>>(this, "comparator") {
                @Override
                protected final void invalidated() {
                    // This is the same rebuild as in the headers function property. It reads
                    // items.get() directly, so the items property must already exist when this
                    // runs. The constructor makes sure of that.
                    headers = new HeaderList<>(new SortedList(CharmListView.this.items.get(),
                            getHeadersFunction() == null ? getComparator() : (o1, o2) -> compareItems(o1, o2)),
                            getHeadersFunction());
                }
            };
        }
        return comparator;
    }

    /**
     * Returns the current value of comparator.
     */
    public final Comparator<? super T> getComparator() {
        if (comparator == null) {
            return null;
        }
        return comparator.get();
    }

    /**
     * Sets the value of the comparator property.
     */
    public final void setComparator(Comparator<? super T> comparator) {
        comparatorProperty().set(comparator);
    }

    private ObjectProperty<Comparator<? super K>> headersComparator;

    /**
     * A reference to the comparator, used to compare the headers objects.
     *
     * @return the property of the comparator used to compare the headers
     */
    public final ObjectProperty<Comparator<? super K>> headersComparatorProperty() {
        if (headersComparator == null) {
            headersComparator = new SimpleObjectProperty<Comparator<? super K>>(this, "headersComparator") {
                @Override
                protected final void invalidated() {
                    // The headers comparator only affects ordering through compareItems. With no
                    // headers function it is never consulted, but the list is still rebuilt.
                    headers = new HeaderList<>(new SortedList(CharmListView.this.items.get(),
                            getHeadersFunction() == null ? getComparator() : (o1, o2) -> compareItems(o1, o2)),
                            getHeadersFunction());
                }
            };
        }
        return headersComparator;
    }

    /**
     * Returns the current value of the headers comparator.
     */
    public final Comparator<? super K> getHeaderComparator() {
        if (headersComparator == null) {
            return null;
        }
        return headersComparator.get();
    }

    /**
     * Sets the value of the headers comparator property.
     */
    public final void setHeaderComparator(Comparator<? super K> comparator) {
        headersComparatorProperty().set(comparator);
    }

    private final ObjectProperty<StringConverter<K>> converter = new SimpleObjectProperty<StringConverter<K>>(this, "converter");

    /**
     * A reference for a string converter, in case the object K is not a String instance.
     *
     * @return A reference for a string converter, in case the object K is not a String instance
     */
    public final ObjectProperty<StringConverter<K>> converterProperty() {
        return converter;
    }

    /**
     * Sets a string converter, in case the object K is not a String
     *
     * @param value the string converter for the headers
     */
    public final void setConverter(StringConverter<K> value) {
        converterProperty().set(value);
    }

    /**
     * Gets the current value of the string converter
     *
     * @return the string converter for the headers
     */
    public final StringConverter<K> getConverter() {
        return converterProperty().get();
    }

    /**
     * Property that returns the cell factory that will be used in the view to generate a new cell from
     * type T.
     *
     * @return the property of the cell factory used in the view
     */
    public final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellFactoryProperty() {
        if (cellFactory == null) {
            cellFactory = new SimpleObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>>(this, "cellFactory");
        }
        return cellFactory;
    }
    /**
     * A callback that can be used to return a new cellFactory.
     */
    private ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellFactory;

    /**
     * Sets the cell factory.
     */
    public final void setCellFactory(Callback<CharmListView<T, K>, CharmListCell<T>> value) {
        cellFactoryProperty().set(value);
    }

    /**
     * Returns the cell factory.
     *
     * @return the cell factory
     */
    public final Callback<CharmListView<T, K>, CharmListCell<T>> getCellFactory() {
        if (cellFactory == null) {
            return null;
        }
        return cellFactory.get();
    }

    /**
     * Property that returns the cell factory that will be used in the view to generate a new header cell from
     * type T.
     *
     * @return the property of the header cell factory used in the view
     */
    public final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellHeaderFactoryProperty() {
        if (headerCellFactory == null) {
            headerCellFactory = new SimpleObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>>(this, "headerCellFactory");
        }
        return headerCellFactory;
    }
    /**
     * A callback that can be used to return a new header cellFactory.
     */
    private ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> headerCellFactory;

    /**
     * Sets the header cell factory.
     */
    public final void setHeaderCellFactory(Callback<CharmListView<T, K>, CharmListCell<T>> value) {
        cellHeaderFactoryProperty().set(value);
    }

    /**
     * Returns the header cell factory.
     *
     * @return the header cell factory
     */
    public final Callback<CharmListView<T, K>, CharmListCell<T>> getHeaderCellFactory() {
        if (headerCellFactory == null) {
            return null;
        }
        return headerCellFactory.get();
    }

    /**
     * A CharmListView is by default showing a floating header, which is a header which
     * stays at the top of the list while scrolling, and the next header pushes it while arriving
     * to the top.
     * This is the default mode of operation, but the user can direct the CharmListView
     * not to have the floating header, by using this property.
     *
     * @param visible when false, the CharmListView will be shown without the floating header
     */
    public final void setFloatingHeaderVisible(boolean visible) {
        floatingHeaderVisibleProperty().set(visible);
    }

    /**
     * Returns true if this CharmListView include the functionality for a floating header.
     */
    public final boolean isFloatingHeaderVisible() {
        if (floatingHeaderVisible == null) {
            return true;
        }
        return floatingHeaderVisible.get();
    }

    /**
     * A CharmListView is by default showing a floating header, which is a header which
     * stays at the top of the list while scrolling, and the next header pushes it while arriving
     * to the top.
     * This is the default mode of operation, but the user can direct the CharmListView
     * not to have the floating header, by using this property.
     */
    public final BooleanProperty floatingHeaderVisibleProperty() {
        if (floatingHeaderVisible == null) {
            floatingHeaderVisible = new SimpleBooleanProperty(this, "floatingHeaderVisible", true);
        }
        return floatingHeaderVisible;
    }
    /**
     * A state boolean property to determine if the floating header is visible in the CharmListView.
     */
    private BooleanProperty floatingHeaderVisible;

    /**
     * The property that manages a node which will be displayed when the
     * CharmListView has nothing to show.
     *
     * @return The property that manages a node which will be displayed when the
     * CharmListView has nothing to show
     */
    public final ObjectProperty<Node> placeholderProperty() {
        if (placeholder == null) {
            placeholder = new SimpleObjectProperty<>(this, "placeholder");
        }
        return placeholder;
    }

    /**
     * Sets placeholder Node to display in the CharmListView when there is nothing to show
     */
    public final void setPlaceholder(Node value) {
        placeholderProperty().set(value);
    }

    /**
     * Gets the placeholder Node to display in the CharmListView when there is nothing to show
     */
    public final Node getPlaceholder() {
        if (placeholder == null) {
            return null;
        }
        return placeholder.get();
    }

    private ObjectProperty<Node> placeholder;

    /**
     * EventHandler that can be added to this CharmListView instance to implement a pull to refresh gesture.
     *
     * @return Property that can be added to this CharmListView instance to implement a pull to refresh gesture
     */
    public final ObjectProperty<EventHandler<ActionEvent>> onPullToRefreshProperty() {
        return onPullToRefresh;
    }
    private final ObjectProperty<EventHandler<ActionEvent>> onPullToRefresh = new SimpleObjectProperty<>(this, "swipeRefresh");

    /**
     * Called once the view has been pulled down
     * @param eventHandler The event handler that is called once the view has been pulled down
     */
    public final void setOnPullToRefresh(EventHandler<ActionEvent> eventHandler) { onPullToRefresh.set(eventHandler); }

    /**
     * Returns the pull to refresh property.
     */
    public final EventHandler<ActionEvent> getOnPullToRefresh() { return onPullToRefresh.get(); }

    /**
     * A state boolean property to determine if the refresh indicator (visible at the top of the
     * CharmListView when the pull to refresh gesture is operating) is visible.
     */
    public final BooleanProperty refreshIndicatorVisibleProperty() {
        return refreshIndicatorVisible;
    }
    private final BooleanProperty refreshIndicatorVisible = new SimpleBooleanProperty(this, "refreshIndicatorVisible", false);

    /**
     * Mark the property as true to display the refresh indicator.
     * @param value true to display the refresh indicator
     */
    public final void setRefreshIndicatorVisible(boolean value) { refreshIndicatorVisible.set(value); }

    /**
     * Returns true if the property is set as true, that is, the gesture
     * to refresh the view has been activated.
     */
    public final boolean isRefreshIndicatorVisible() { return refreshIndicatorVisible.get(); }

    /**
     * Property that returns the selected item from the list.
     *
     * @return a property that is the selected item from the list.
     */
    public final ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>(this, "selectedItem");

    /**
     * Gets the current value of the selected item property.
     */
    public final T getSelectedItem() {
        return selectedItem.get();
    }

    /**
     * Sets the value of the selected item property.
     * @param value the value of the selected item property.
     */
    public final void setSelectedItem(T value) {
        this.selectedItem.set(value);
    }

    /**
     * Constructor for an empty CharmListView.
     */
    public CharmListView() {
        // Delegates so that the items property, and with it the first headers list, is always
        // created in the constructor.
        this(FXCollections.<T>observableArrayList());
    }

    /**
     * Constructor using a particular list of items.
     * @param items observable list of items.
     */
    public CharmListView(ObservableList<T> items) {
        // Setting the items fires invalidated, which builds the first headers list. Until then,
        // getHeadersList returns null.
        itemsProperty().set(items);
        getStyleClass().add("charm-list-view");
    }

    /**
     * Gets the list of the header items.
     */
    public final ObservableList<T> getHeadersList() {
        // This is the combined list of headers and items in display order, so indices in it are
        // display rows. It is null until items are first set.
        return headers;
    }

    /**
     * Sets the list of items.
     * @param value list of items, to be displayed in the list.
     */
    public final void setItems(ObservableList<T> value) {
        itemsProperty().set(value);
    }

    /**
     * Property that returns the list of items that is to be shown
     * currently.
     *
     * @return a list of items, to be shown in the list.
     */
    public final ListProperty<T> itemsProperty() {
        if (items == null) {
            items = new SimpleListProperty<T>(this, "items") {

                protected final void invalidated() {
                    // The items list is wrapped in a SortedList instead of being copied, so later
                    // changes to the list show up in the view. Replacing the list itself causes a
                    // rebuild.
                    headers = new HeaderList<>(new SortedList(CharmListView.this.items.get(),
                            getHeadersFunction() == null ? getComparator() : (o1, o2) -> compareItems(o1, o2)),
                            getHeadersFunction());
                }
            };
        }
        return items;
    }

    /**
     * Scroll the list so that the object passed as parameter is visible, according to its current position.
     * <p>
     * If the objects passed as argument belongs to the floating header that is currently displayed,
     * the objects in the previous header will be displayed in the list.
     *
     * @param object The object to be visible in the list, according to its linear position.
     */
    public void scrollTo(T object) {
        // Does nothing if the headers list has not been built yet or the control has no skin yet.
        if (getHeadersList() == null || getSkin() == null) {
            return;
        }

        // Gives -1 if the object is not in the list, and nothing is scrolled in that case.
        int linearIndex = getHeadersList().indexOf(object);
        if (isFloatingHeaderVisible()) {
            // With a floating header, the view scrolls to one row before the target so the target
            // is not hidden under the floating header. For example, an object at row 5 scrolls to
            // row 4. An object at row 0 scrolls to row 0.
            if (linearIndex >= 0) {
                ((CharmListViewSkin) getSkin()).scrollToIndex(Math.max(linearIndex - 1, 0));
            }
        } else {
            if (linearIndex >= 0) {
                ((CharmListViewSkin) getSkin()).scrollToIndex(linearIndex);
            }
        }
    }

    /**
     * Scroll the list so that the header passed as parameter is visible, according to its current position.
     * <p>
     * If the object passed as argument belongs to the floating header that is currently displayed,
     * the objects in the previous header will be displayed in the list for a while.
     *
     * @param object The object whose header need to be visible in the list, according to its linear position.
     */
    public void scrollToHeader(T object) {
        if (getHeadersList() == null || getSkin() == null) {
            return;
        }

        // If the object is missing, this is -1. previousSetBit(-1) also returns -1, so nothing is
        // scrolled.
        int linearIndex = getHeadersList().indexOf(object);
        int previousHeaderIndex;
        // Looks for the nearest header row at or before the item's row, which is the header of the
        // group the item belongs to.
        if ((previousHeaderIndex = headers.getHeaderIndices().previousSetBit(linearIndex)) >= 0) {
            ((CharmListViewSkin) getSkin()).scrollToIndex(previousHeaderIndex);
        }
    }

    /**
     * Returns the header text of the given item, as shown in the list view
     * @param item the item whose header text is requested
     * @return the header text, or an empty string if there is no header
     */
    public String toString(T item) {
        Comparable head;
        // The result is an empty string when there is no headers function, when the item is null,
        // or when the function returns a null header.
        if ((getHeadersFunction() == null) || (item == null)) {
            return "";
        } else if ((head = getHeadersFunction().apply(item)) == null) {
            return "";
        } else if (getConverter() != null) {
            // The converter, if set, takes priority over the header's own toString.
            return getConverter().toString((K) head);
        } else {
            return head.toString();
        }
    }

    /**
     * Recreates the list of cells in the view, which at the end ends up re-ordering the items in the list,
     * after the headers list has been updated.
     */
    public void refresh() {
        // Only sets a flag in the control's properties. The rebuild itself is left to whatever
        // listens for this key.
        getProperties().put("listRecreateKey", Boolean.TRUE);
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected Skin<?> createDefaultSkin() {
        return new CharmListViewSkin(this);
    }

    /**
     * Used as the sort order for the headers list. It orders by header first, then by the item
     * comparator for items with equal headers. Items with a null header are ordered by the item
     * comparator only, and give 0 when there is none.
     */
    private int compareItems(Object o1, Object o2) {

        // No header function, so compare only by its comparator
        if (getHeadersFunction() == null) {
            // If no comparator set, there is no ordering
            if (getComparator() != null) {
                return getComparator().compare((T) o1, (T) o2);
            }
            return 0;
        }

        // There is a header function for the objects, so it needs to be used
        Comparable head1 = getHeadersFunction().apply((T) o1);
        Comparable head2 = getHeadersFunction().apply((T) o2);

        // If either header is null, compare only by their comparators
        if ((head1 == null) || (head2 == null)) {
            if (getComparator() != null) {
                return getComparator().compare((T) o1, (T) o2);
            }
            return 0;
        }

        // They are both not null
        if (getHeaderComparator() != null) {

            // There is a custom comparator for headers
            if (getComparator() != null) {
                // There is also a custom comparator for the items
                // If headers are equal, compare by their own items comparator
                if (getHeaderComparator().compare((K) head1, (K) head2) == 0) {
                    return getComparator().compare((T) o1, (T) o2);
                }
            }
            // The headers comparator takes priority over the natural order of K. Without an item
            // comparator, items with equal headers give 0, so their relative order is left to the
            // SortedList.
            return getHeaderComparator().compare((K) head1, (K) head2);
        }

        // It only needs to compare its headers
        if (getComparator() != null) {
            if (head1.compareTo(head2) == 0) {
                // If headers are equal, compare by their own items comparator
                return getComparator().compare((T) o1, (T) o2);
            }
        }

        // Falls back to K's natural order, which is why K is required to be Comparable.
        return head1.compareTo(head2);
    }

}
