/*
 * Builds the library panel: a header holding a title and a search box, above a single-selection
 * list in which each category appears as a plain heading label followed by one LibraryLabel per
 * item. Mouse drags, moves and releases on the list are passed to a LibraryDragSupport, which
 * reads the current selection to decide what is dragged. A double-click on the selected row or
 * Enter inserts the selected item into the stage view's selection when that selection accepts it,
 * then focus moves to the stage view. Typing in the search box rebuilds the list with only
 * matching items and selects the first item again.
 */
package com.oracle.javafx.authoring.panels.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.MessageEmitter;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.controls.search.SearchBox;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.library.LibraryCategory;
import com.oracle.javafx.authoring.library.LibraryItem;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Library Panel containing Library Items
 */
public class LibraryPanel extends StackPane implements MessageEmitter {

    /**
     * Row height handed to the drag support, which uses it as the height of the default drag
     * outline.
     */
    private static final double HEIGHT = 19;
    private final Frame frame;
    private final VBox library;
    private final HBox header;
    private final SearchBox searchBox;
    private final ListView<Label> listView;
    private final LibraryDragSupport dragSupport;
    /**
     * Held in a field because the frame only sees it through a WeakChangeListener; without this
     * strong reference the listener could be collected and the header would stop tracking the
     * title height.
     */
    private final ChangeListener<Number> titleHeightListener;

    /**
     * Create a library panel for the given frame.
     *
     * @param frame the frame to use
     */
    public LibraryPanel(Frame frame) {
        this.frame = frame;
        setId("LibraryPanel");
        library = new VBox();
        library.getStyleClass().add("library");

        header = new HBox();
        header.getStyleClass().addAll("library", "header");
        header.setAlignment(Pos.CENTER_LEFT);

        titleHeightListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Setting min and max to the same value pins the header to exactly the frame's
                // title height.
                header.setMaxHeight(newValue.doubleValue());
                header.setMinHeight(newValue.doubleValue());
            }
        };
        this.frame.titleHeightProperty().addListener(new WeakChangeListener<Number>(titleHeightListener));

        searchBox = new SearchBox();
        searchBox.setMaxWidth(Double.MAX_VALUE);
        searchBox.getStyleClass().addAll("library", "search-box");

        Label headerLabel = new Label(Utils.getI18N().getString("menu.view.library"));
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the title keeps its full text width
        // while the search box takes the remaining space.
        headerLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        CssUtils.workaroundForRT23223(headerLabel);

        HBox.setMargin(searchBox, new Insets(2, 0, 2, 0));
        HBox.setHgrow(searchBox, Priority.ALWAYS);
        header.getChildren().addAll(headerLabel, searchBox);

        listView = new ListView<Label>();
        listView.setId("LibraryPanelListView");
        listView.getStyleClass().add("library");
        // Drag, click and key handlers all read the one selected label, so only single selection
        // is meaningful here.
        listView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // A category with no items adds nothing, not even its heading.
        for (LibraryCategory category : LibraryCategory.CATEGORIES) {
            final ObservableList<Label> items = getLibraryLabels(category);
            listView.getItems().addAll(items);
        }

        // select the first draggable item
        selectFirstDraggableItem();
        // Created after the list is set up because the drag support reads the list's width and
        // position to draw its default outline.
        dragSupport = new LibraryDragSupport(this.frame, listView, HEIGHT);
        // A filter runs before the list's own handlers; releases with the secondary button held
        // are skipped, so right-clicks never end a drag.
        listView.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (!me.isSecondaryButtonDown()) {
                    dragSupport.handleMouseRelease(me);
                }
            }
        });

        listView.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (!me.isSecondaryButtonDown()) {
                    // The dragged label comes from the selection, not the event target; category
                    // headings are rejected inside handleMouseDrag because they are not
                    // LibraryLabels.
                    dragSupport.handleMouseDrag(me, listView.getSelectionModel().getSelectedItem());
                }
            }
        });

        listView.addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (!me.isSecondaryButtonDown()) {
                    // A plain move means no button is held, so any leftover drag is cancelled and
                    // the next drag builds a new context.
                    dragSupport.handleMouseMove(me);
                }
            }
        });

        listView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Don't add item to stage when the selected item is a category label
                if (me.getClickCount() == 2) {
                    Label item = listView.getSelectionModel().getSelectedItem();
                    // The hover test on the selected label's parent ties the double-click to the
                    // selected row rather than to some other spot in the list.
                    if ((item != null) && item.getParent().isHover()) {
                        addElement(item);
                        LibraryPanel.this.frame.getStageView().requestFocus();
                    }
                }
            }
        });

        listView.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                Label selectedItem = listView.getSelectionModel().getSelectedItem();
                // Enter inserts the selected item just as a double-click does; heading labels are
                // excluded by the type check.
                if (KeyCode.ENTER == ke.getCode() && selectedItem instanceof LibraryLabel) {
                    addElement(selectedItem);
                    LibraryPanel.this.frame.getStageView().requestFocus();
                }
            }
        });

        // Every text change empties the list and refills it from all categories; clearing the
        // selection first leaves no stale label selected while the items are replaced.
        searchBox.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> arg0, String oldValue, String newValue) {
                // Rebuild the list with the items matching the filter
                listView.getItems().clear();
                listView.getSelectionModel().clearSelection();
                for (LibraryCategory category : LibraryCategory.CATEGORIES) {
                    final ObservableList<Label> items = getLibraryLabels(category, newValue);
                    listView.getItems().addAll(items);
                }

                // select the first draggable item
                selectFirstDraggableItem();
            }
        });

        VBox.setVgrow(listView, Priority.ALWAYS);
        library.getChildren().addAll(header, listView);
        getChildren().setAll(library);
    }

    /**
     * Headings are plain Labels, so this picks the first real item; when the list is empty or
     * holds no items, nothing is selected.
     */
    private void selectFirstDraggableItem() {
        for (Label label : listView.getItems()) {
            if (label instanceof LibraryLabel) {
                listView.getSelectionModel().select(label);
                break;
            }
        }
    }

    @Override
    public void requestFocus() {
        // Focus requests on the panel go to the search box so the user can start filtering at
        // once.
        searchBox.requestFocus();
    }

    /**
     * Gets contained ListView component.
     * @return the Library ListView
     */
    public final ListView<Label> getListView() {
        return listView;
    }

    /**
     * Gets contained SearchBox component.
     * @return the SearchBox component
     */
    public final SearchBox getSearchBox() {
        return searchBox;
    }

    /**
     * A new Transferable is built from the frame's current project each time and inserted only
     * when the stage selection reports it can take it.
     */
    private void addElement(Label item) {
        if (item instanceof LibraryLabel) {
            LibraryLabel clickedItem = (LibraryLabel) item;
            final Transferable trans = clickedItem.getLibraryItem().createTransferable(frame.getProject());
            final StageView stageView = frame.getStageView();
            if (stageView.getSelection().canInsertTransferable(trans)) {
                addTransferable(trans);
            }
        }
    }

    private String message(Throwable t) {
        // Yields the localized message, or an empty string when the throwable has none.
        final String m = t.getLocalizedMessage();
        if (m != null) {
            return m;
        }
        return "";
    }

    private void addTransferable(Transferable trans) {
        frame.getProject();
        final StageView stageView = frame.getStageView();
        // clear existing message before adding new transferable to stage
        frame.clearWarning(this);
        stageView.getSelection().insertTransferable(trans);
    }

    private ObservableList<Label> getLibraryLabels(LibraryCategory category) {
        return getLibraryLabels(category, null);
    }

    /**
     * A null filter keeps every item; otherwise both sides are lowercased for a substring test, so
     * filter "BUT" keeps an item named "Button". The heading is added only when at least one item
     * survives, and always precedes its items.
     */
    private ObservableList<Label> getLibraryLabels(LibraryCategory category, final String filter) {
        final ObservableList<Label> items = FXCollections.observableArrayList();
        final List<Label> list = new ArrayList<>();
        for (LibraryItem item : category.getItems()) {
            if (filter == null || item.getDisplayName().toLowerCase().contains(filter.toLowerCase())) {
                Label label = new LibraryLabel(frame, item);
                label.getStyleClass().add("library-item-label");
                list.add(label);
            }
        }
        if (!list.isEmpty()) {
            Label categoryLabel = new Label(category.getDisplayName());
            categoryLabel.getStyleClass().add("library-category-label");
            // The heading's id is its display text, just as item labels use their display names.
            categoryLabel.setId(categoryLabel.getText());
            items.add(categoryLabel);
            items.addAll(list);
        }
        return items;
    }
}
