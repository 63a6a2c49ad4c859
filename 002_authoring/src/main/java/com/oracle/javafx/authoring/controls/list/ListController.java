package com.oracle.javafx.authoring.controls.list;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Extends VBox.
 * A controller for list views. It contains a ListView and a bar with buttons below.
 * It is also possible to specify a default height if the list is small.
 * @param <T> The type of the list view
 */
public abstract class ListController<T> extends VBox {

    public enum HeightType { DEFAULT, SMALL };
    
    /**
     * A list cell edited through a text field.
     * If pressing "enter" the commit cycle is called when the text changed, otherwise the edit is cancelled.
     * If focus is lost out of the text field the commit method is called without gesture. So changing selection
     * without pressing "enter" generates an edit.
     */
    public class TextFieldListCell extends ListCell<T> {
        private final Label               label = new Label();
        private TextField         textField;
        private boolean commiting;
        private final Callback<String, T> onCommit;

        public TextFieldListCell(Callback<String, T> onCommit) {
            this.onCommit = onCommit;
        }

        @Override
        public void startEdit() {
            super.startEdit();

            if (null == textField) {
                createTextField();
            }

            textField.setText(text());
            setGraphic(textField);

            Utils.doNextFrame(new Runnable() {
                @Override
                public void run() {
                    textField.selectAll();
                    textField.requestFocus();
                }
            });
        }

        @Override
        public void cancelEdit() {
            // When focus has moved elsewhere while editing, super.cancelEdit() is skipped so the
            // focus listener's commit is not turned into a cancel; the label is restored either
            // way.
            if (isFocused() || !isEditing()) {
                super.cancelEdit();
            }

            label.setText(text());
            setGraphic(label);
        }

        @Override
        public void commitEdit(T value) {
            super.commitEdit(value);
            label.setText(text());
            setGraphic(label);
        }

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            // Empty cells drop their graphic; label and text are only refreshed for
            // rows that hold an item.
            if (empty) {
                setGraphic(null);
                return;
            }

            if (null != item) {
                final boolean isEnabled = doIsEnabled(item);
                label.setDisable(!isEnabled);
            }

            label.setText(text());
            setGraphic(label);
        }

        private void createTextField() {
            textField = new TextField(text());

            textField.setOnKeyReleased(new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent event) {
                    try {
                        if (event.getCode() == KeyCode.ENTER) {
                            if (needsCommit()) {
                                // The flag stops the focus listener from committing a second time
                                // when commitEdit moves focus off the text field during this Enter
                                // commit.
                                assert(!commiting);
                                commiting = true;
                                T val = onCommit.call(textField.getCharacters().toString());
                                commitEdit(val);
                            } else {
                                cancelEdit();
                            }
                        } else if (event.getCode() == KeyCode.ESCAPE) {
                            cancelEdit();
                        }
                    } finally {
                        commiting = false;
                    }
                }
            });

            textField.focusedProperty().addListener(new ChangeListener<Boolean>() {

                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    final boolean focused = textField.isFocused();

                    // Losing focus with changed text commits without Enter, so changing selection
                    // mid-edit still produces an edit; unchanged text commits nothing.
                    if (!commiting && !focused && needsCommit()) {
                        T val = onCommit.call(textField.getText());
                        commitEdit(val);
                    }
                }
            });
        }

        private boolean needsCommit() {
            // Compares against the label, which holds the item text from before the edit started,
            // so typing the same text back counts as no change.
            return !label.getText().equals(textField.getText());
        }

        private String text() {
            // Null items show as an empty string, so the label never holds null and needsCommit
            // cannot throw on it.
            return (null == getItem() ? "" : getItem().toString());
        }
    }
    private final ListView<T> list = new ListView<>();
    private final MenuButton add = new MenuButton();
    private final Button remove = new Button();
    private final MenuButton actions = new MenuButton();
    private HBox buttonsBar;
    /* Contains the list content initially */
    private final ObservableList<T> exposedModel = FXCollections.observableArrayList();
    /* The original model if editation process was canceled */
    private ObservableList<T> cancelModel = null;
    /* Turned on if we want to control manually the updates we send back to the original model */
    private boolean modelChange = true;
    private final Project project;
    private boolean editError;
    private static final Image listPlus = Utils.getImage(Frame.class, "images/ui/list-plus.png");
    private static final Image listMinus = Utils.getImage(Frame.class, "images/ui/list-minus.png");
    private HeightType heightType;
    /**
     * Counts every instance created in the process; it is never decremented.
     */
    static int count = 0;
    
    /**
     * @param project The current project
     * @param editable if true the user can edit elements
     * @param needActions If true an actions menu appears
     * @param readOnly If true the add/remove buttons do not appear
     * @param heightType The default height of the list
     */
    protected ListController(final Project project, final boolean editable, boolean needActions, boolean readOnly, HeightType heightType) {
        super(1.0d);
        count++;
        
        this.project = project;
        this.heightType = heightType;

        if (!readOnly) {
            // Add button: we need to use a pop up menu with items to deal with "add" actions here
            add.setGraphic(ImageViewBuilder.create().image(listPlus).build());
            add.showingProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
                    // Only acts when the menu opens; with no add actions the menu stays empty and
                    // addingItem() runs straight away.
                    if(newValue) {
                        T selectedItem = getSelectedItem();
                        ObservableList<MenuItem> items = getAddActions(selectedItem);
                        final boolean noActions = items == null || items.isEmpty();
                        if(noActions) {
                            ListController.this.addingItem();
                        } else {
                            add.getItems().setAll(items);
                        }
                    }
                }
            });

            remove.setGraphic(ImageViewBuilder.create().image(listMinus).build());
            remove.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    removeItem();
                }
            });
        }

        add.getStyleClass().addAll("list-button", "list-plus-button");
        remove.getStyleClass().addAll("list-button", "list-minus-button");
        actions.getStyleClass().addAll("list-button", "list-actions-button");

        actions.showingProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
                if(newValue) {
                    final ObservableList<MenuItem> items = getActions(getSelectedItem());
                    // An empty action list leaves the previous items in the menu instead of
                    // clearing it.
                    if (!items.isEmpty()) {
                        actions.getItems().setAll(items);
                    }
                }
            }
        });

        // Default height value
        if (HeightType.SMALL == heightType) {
            list.setPrefHeight(55.0);
        } else {
            list.setPrefHeight(75.0);
        }
        
        // Assign an initial content to the list view and watch its changes
        final ObservableList<T> emptyModel = FXCollections.observableArrayList();
        list.setItems(emptyModel);
        // Each change to the view content runs modelListener, which copies it into exposedModel
        // only while modelChange is true.
        emptyModel.addListener(modelListener);

        // List view & Buttons bar
        if (editable) {
            list.setEditable(true);

            Callback<ListView<T>, ListCell<T>> factory = new Callback<ListView<T>, ListCell<T>>() {

                /**
                 * This method is called once for each ListCell, so it isn't a 
                 * problem to keep references of each instance
                 */
                @Override
                public ListCell<T> call(ListView<T> listView) {
                    TextFieldListCell cell = new TextFieldListCell(new Callback<String, T>() {

                        @Override
                        public T call(String param) {
                            // Converts the typed text; keeps the selected item on error
                            T val = getSelectedItem();
                            // Reset before each conversion so a failure from an earlier edit does
                            // not block this commit.
                            editError = false;
                            try {
                                // When typedInContent throws, val stays the selected item and
                                // editError makes the commit handler skip rowEdited, so the row
                                // keeps its old value.
                                val = typedInContent(param, getSelectedItem());
                            } catch(Exception ex) {
                                editError = true;
                            }
                            return val;
                        }
                    });
                    
                    cell.setEditable(true); 
                    
                    return cell;
                }
            };
            
            // Manage edit commit
            list.setOnEditCommit(new EventHandler<ListView.EditEvent<T>>() {

                @Override
                public void handle(ListView.EditEvent<T> event) {
                    // After an error, the content saved before a transient item was added is
                    // restored, as on cancel.
                    if(!editError) {
                        try {
                            rowEdited(event.getIndex(), event.getNewValue());
                        } finally {
                            cancelModel = null;
                        }
                    } else if(cancelModel != null) {
                        try {
                            replaceModelContent(cancelModel);
                            list.getSelectionModel().clearSelection();
                        } finally {
                            modelChange = true;
                            cancelModel = null;
                        }
                    }

                }
            });

            // Manage edit cancel
            list.setOnEditCancel(new EventHandler<ListView.EditEvent<T>>() {

                @Override
                public void handle(ListView.EditEvent<T> event) {
                    try {
                        // Restore the content saved before a transient item was added
                        if(cancelModel != null) {
                            // Restores the snapshot taken by addTransientItemFromEdition, dropping
                            // the half-added item; modelChange is still false here, so
                            // exposedModel does not see the restore.
                            replaceModelContent(cancelModel);
                            list.getSelectionModel().clearSelection();
                        }
                    } finally {
                        // Syncing to exposedModel is switched back on whether or not a snapshot
                        // was restored.
                        modelChange = true;
                        cancelModel = null;
                    }
                }
            });

            list.setCellFactory(factory);
        }

        if (needActions || !readOnly) {
            buttonsBar = new HBox(0.0d);
            buttonsBar.getStyleClass().addAll("button-bar");
            buttonsBar.setMinHeight(20.0);
            buttonsBar.setPrefHeight(20.0);
            buttonsBar.setMaxHeight(20.0);
            buttonsBar.setFillHeight(true);
            add.setMaxHeight(Double.MAX_VALUE);
            remove.setMaxHeight(Double.MAX_VALUE);
            actions.setMaxHeight(Double.MAX_VALUE);
            add.setPrefSize(21.0, 20.0);
            remove.setPrefSize(21.0, 20.0);
            actions.setPrefSize(21.0, 20.0);

            if(!readOnly) {
                buttonsBar.getChildren().addAll(add, remove);
            }
            if (needActions) {
                final Pane spacer = new Pane();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                buttonsBar.getChildren().addAll(spacer, actions);
            }
        }

        getChildren().add(list);

        if (null != buttonsBar) {
            getChildren().add(buttonsBar);
        }

        VBox.setVgrow(list, Priority.ALWAYS);

        // Simulate a standard model
        exposedModel.addListener(new ListChangeListener<T>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends T> c) {
                try {
                    modelChange = false;
                    replaceModelContent(c.getList());
                } finally {
                    modelChange = true;
                }
            }
        });
        
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                remove.setDisable(!canRemove(newValue));
                add.setDisable(!canAdd(newValue));
                selectedItem.setValue(newValue);
            }
        });

        list.getStyleClass().add("list");

        setSpacing(0.0d);
        
        // if backspace or delete are pressed, we intercept them before they are
        // handled by the parent. This prevent
        // key shortcuts from being fired.
        list.addEventHandler(KeyEvent.ANY, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // if control is in the hierarchy of the event target, we ignore
                // events when list has the focus
                // Note: we should also check that we are not in a textfield
                // for the moment textfield are ignored so no check
                // alternatively we could also check if the inputmap of the node
                // consume this event, but that is slower
                if ((list.isFocused()) && (KeyCode.BACK_SPACE.equals(event.getCode()) || KeyCode.DELETE.equals(event.getCode()))) {
                    event.consume();
                }
            }
        });

        // Redirect scrolling event to parent if the list has no scrollbar!
        list.addEventFilter(ScrollEvent.ANY, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                // Unless the list has focus and its items overflow, scrolling goes to this
                // controller so the enclosing pane scrolls instead of the list.
                if (!(list.isFocused() && hasScrollbar())) {
                    ListController.this.fireEvent(event.copyFor(this, null));
                    event.consume();
                }
            }
        });

    }
    
    /**
     * Detects if the list has a scrollbar
     * This method is used to know if an user scroll on a part of the list handled
     * by a scrollbar or not. Scrolling is redirected to the parent if there is no scrollbar.
     */
    public boolean hasScrollbar() {
        if(heightType == HeightType.SMALL && list.getItems().size() > 2) {
            return true;
        } 
        if(heightType == HeightType.DEFAULT && list.getItems().size() > 3) {
            return true;
        }
        return false;
    }

    /**
     * Get an "add items" button
     *
     * @return
     */
    public MenuButton getAddButton() {
        return add;
    }

    public Button getRemoveButton() {
        return remove;
    }

    /**
     * Get the actions button
     *
     * @return
     */
    public MenuButton getActionsButton() {
        return actions;
    }

    /**
     * Get the ListView
     *
     * @return
     */
    protected ListView<T> getListView() {
        return list;
    }

    /**
     * Overridable method to control the can remove hypothesis when a item is selected or de-selected.
     * This is a local check to reflect immediately some local change.
     * @param val The new value
     * @return If removal is possible or not
     */
    protected boolean canRemove(T val) {
        return true;
    }
    /**
     * Overridable method to control the can add hypothesis. 
     * When overriding this method please consider overriding also addingItem() method that is
     * called when the user clicks on the add button.
     * This is a local check to reflect immediately some local change.
     *
     * @param val The new value
     * @return If addition is possible or not
     */
    protected boolean canAdd(T val) {
        return true;
    }

    public void clearSelection() {
        list.getSelectionModel().clearSelection();
    }
    
    /**
     * Get the model: do not change content except if you know exactly what you do
     *
     * @return The ListView model content
     */
    protected ObservableList<T> getContent() {
        return list.getItems();
    }
    
    public boolean isEmpty() {
        return list.getItems().size() == 0;
    }

    public ObservableList<T> getObservableList() {
        return exposedModel;
    }
    
    /**
     * Called by implementation classes when the add button is pressed and there are no additional actions.
     * The implementation class has then to decide what to do which most implementation classes do when a file
     * is required from the user through a file chooser window interaction.
     */
    protected abstract void addingItem();
    

    /**
     * Returns the selected item, or null when nothing is selected.
     */
    public T getSelectedItem() {
        int index = getSelectedIndex();
        // Index -1 means no selection; any other index is read from the view content.
        if (index == -1) {
            return null;
        }
        return getContent().get(index);
    }

    /**
     * Model listener created to simulate a standard model
     */
    private ListChangeListener<T> modelListener = new ListChangeListener<T>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends T> c) {
            if (modelChange) {
                final Collection<? extends T> lst;
                // In undeterminated mode items with isUndeterminatedItem true are left out of
                // exposedModel, so it can hold fewer items than the view.
                if(isUndeterminated()) {
                    List<T> newList = FXCollections.observableArrayList();
                    for(T val : c.getList()) {
                        if(!isUndeterminatedItem(val)) {
                            newList.add(val);
                        }
                    }
                    lst = newList;
                } else {
                    lst = c.getList();
                }
                exposedModel.setAll(lst);
            }
        }
    };

    /**
     * Replace the list content with other elements
     * @param newModel 
     */
    private void replaceModelContent(ObservableList<? extends T> newModel) {
        // Skipped when the view already holds it: this runs again from the view's own change
        // (through modelListener), and JavaFX 8+ refuses to change a list while it reports one.
        if (!list.getItems().equals(newModel)) {
            list.getItems().setAll(newModel);
        }
    }


    public int getSelectedIndex() {
        return list.getSelectionModel().getSelectedIndex();
    }

    /**
     * Used to save current selected item for external use. getSelectedItem() wouldn't do.
     * A property that holds the selected object if one is selected. This property makes
     * it possible to detect gaining or loosing focus.
     */
    ReadOnlyObjectWrapper<T> selectedItem = new ReadOnlyObjectWrapper<T> () {
    };
    
    /* Id for those actions that wants to put it in global menu (as in sidebars) */
    public static final String ENABLE_MENU_ITEM_ID = "enableItem";
    protected static final String EDIT_MENU_ITEM_ID = "editItem";
    protected static final String REVEAL_MENU_ITEM_ID = "revealItem";
    public static final String MOVE_MENU_ITEMS_ID = "moveItem";

    public ReadOnlyObjectProperty<T> selectedItemProperty() {
        return selectedItem.getReadOnlyProperty();
    }

    /**
     * Selects an item, scrolls to it and focuses the list
     *
     * @param index The item index
     */
    public void setSelectedIndex(int index) {
        list.getSelectionModel().select(index);
        list.scrollTo(index);
        list.requestFocus();
    }

    /**
     * Selects an item
     *
     * @param item The item to be selected
     */
    public void setSelectedItem(T item) {
        list.getSelectionModel().select(item);
        list.requestFocus();
    }

    /**
     * Replaces the row at the given index with the edited value and selects it.
     * @param index The row index of the edited cell
     * @param newValue The new row index content
     */
    protected void rowEdited(int index, T newValue) {
        assert(index != -1);
        // Only the removal is hidden from exposedModel; the add below triggers one sync with the
        // whole edited content.
        modelChange = false;
        getContent().remove(index);
        modelChange = true;
        // Add new item, which must of the same type as previous
        getContent().add(index, newValue);
        setSelectedIndex(index);
    }

    /**
     * Handles the creation of a specific item.
     * @param item 
     */
    protected void addItem(final T item) {
        final int index = getAddIndex();
        addItem(index, item);
    }
    
    /**
     * Handles the creation of a specific item at the given index
     * @param index 
     * @param item 
     */
    protected void addItem(final int index, final T item) {
        getContent().add(index, item);
        setSelectedItem(item);
        list.scrollTo(index);
    }

    /**
     * Override this to insert an element to a particular index.
     * @return The index where the item will be inserted
     */
    protected int getAddIndex() {
        return getContent().size();
    }
    
    /**
     * Called when we add something through edition.
     * The item is added and edited; the previous content is restored if the edit is cancelled.
     * @param item The item that will be inserted. 
     */
    protected void addTransientItemFromEdition(T item) {
        // Simulates a transient state to set edit mode and assume it could cancel
        // at any moment
        if(cancelModel != null) {
            // Adding two new items between edit cycles is not something that would happen
            // If it occurs something is wrong
            return;
        }
        // Left false until the edit is cancelled or fails, so the transient item does not reach
        // exposedModel yet; a commit goes through rowEdited, whose add syncs it.
        modelChange = false;
        cancelModel = FXCollections.observableArrayList(getContent());
        
        final int index = getAddIndex();
        getContent().add(index, item);
        setSelectedItem(item);
        list.scrollTo(index);
        
        // We start edit operation after the skin is ready.
        Utils.doNextFrame(new Runnable() {
            @Override
            public void run() {
                list.edit(index);
            }
        });
    }

    protected void removeItem() {
        int i = list.getSelectionModel().getSelectedIndex();
        if (i != -1) {
            final T elem = getContent().remove(i);
            itemRemoved(elem);
        }

        // After removing the last row the selection moves to the new last row, e.g. removing index
        // 4 of 5 selects index 3; on an empty list this is -1.
        if (i >= getContent().size()) {
            i = getContent().size() - 1;
        }

        setSelectedIndex(i);
    }
    
    protected void itemRemoved(T elem) { }

    /**
     * Override to suggest better names
     * @param selected The selected item update 
     * @return
     */
    protected String getEditActionLabel(T selected) {
        return Utils.getI18N().getString("side.open");
    }
    
    /**
     * Override to suggest better names
     * @param selected The selected item update 
     * @return
     */
    protected String getRevealActionLabel(T selected) {
        return Utils.IS_MAC ? Utils.getI18N().getString("side.reveal.finder") : Utils.getI18N().getString("side.reveal.explorer");
    }
    
    /**
     * Implement here the conversion string to edited type
     * @param text
     * @param selected
     * @return 
     */
    protected abstract T typedInContent(String text, T selected);
    
    /**
     * Called when the button to open the action pop up menu is clicked.
     * @param selectedItem
     * @return 
     */
    protected ObservableList<MenuItem> getActions(T selectedItem) {
        final boolean disabled = selectedItem == null;
        final boolean canMove = canMove(selectedItem);
        // indexOf finds the first equal item, so with duplicates these checks use the first
        // occurrence's position.
        final boolean canMoveUp = canMove && getContent().indexOf(selectedItem) != 0;
        final boolean canMoveDown = canMove && getContent().indexOf(selectedItem) != getContent().size() - 1;
        final boolean canEdit = canEdit(selectedItem);
        final boolean canReveal = canRevealInFinder(selectedItem);

        MenuItem menu1 = new MenuItem();
        String label = Utils.getI18N().getString("side.enable.disable");
        if(!disabled) {
            label = doIsEnabled(selectedItem) ? Utils.getI18N().getString("side.disable") : Utils.getI18N().getString("side.enable");
        }
        menu1.setId(ENABLE_MENU_ITEM_ID);
        menu1.setText(label);
        menu1.setDisable(disabled);
        menu1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                T item = getSelectedItem();
                if(item == null) {
                    return;
                }
                itemChangedState(item);
                list.requestFocus();
            }
        });

        MenuItem menu2 = new MenuItem();
        menu2.setDisable(disabled || !canMoveUp);
        menu2.setText(Utils.getI18N().getString("side.move.up"));
        menu2.setId(MOVE_MENU_ITEMS_ID);
        menu2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                int index = getSelectedIndex();

                // Guards against a selection change between opening the menu and clicking the
                // item.
                if (index <= 0) {
                    return;
                }

                moveItem(index, -1);
            }
        });

        MenuItem menu3 = new MenuItem();
        menu3.setDisable(disabled || !canMoveDown);
        menu3.setId(MOVE_MENU_ITEMS_ID);
        menu3.setText(Utils.getI18N().getString("side.move.down"));
        menu3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                int index = getSelectedIndex();
                int size = getContent().size();

                if (index >= size - 1) {
                    return;
                }

                moveItem(index, 1);
            }
        });
        
        MenuItem menu4 = new MenuItem();
        menu4.setId(EDIT_MENU_ITEM_ID);
        menu4.setDisable(disabled || !canEdit);
        menu4.setText(getEditActionLabel(selectedItem));
        menu4.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                File path = getPath(getSelectedItem());
                if(path == null) {
                    Frame.get(project).printWarning("messagebar.cannot.edit.file");
                 } else {
                    // Relative paths are resolved against the project FXML file before editing.
                    if(!path.isAbsolute()) {
                        path = Utils.getAbsoluteFile(project.getProjectFxmlFile(), path.getPath());
                    }
                    doEdit(project, path);
                }
            }
        });        

        MenuItem menu5 = new MenuItem();
        menu5.setId(REVEAL_MENU_ITEM_ID);
        menu5.setDisable(disabled || !canReveal);
        menu5.setText(getRevealActionLabel(selectedItem));
        menu5.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                File path = getPath(getSelectedItem());
                if(path == null) {
                    Frame.get(project).printWarning("messagebar.cannot.reveal.file");
               } else {
                    // Relative paths are resolved against the project FXML file, as for the edit
                    // action.
                    if(!path.isAbsolute()) {
                        path = Utils.getAbsoluteFile(project.getProjectFxmlFile(), path.getPath());
                    }
                    try {
                        Utils.revealInFileBrowser(path);
                    } catch (IOException e) {
                        Frame.get(project).printWarning("messagebar.cannot.reveal.file.path", e, new Object[] { path });
                    }
                   list.requestFocus();
                }
            }
        });        
        
        final ObservableList<MenuItem> items = FXCollections.observableArrayList(menu1, menu2, menu3, menu4, menu5);
        return items;
    }
    
    /**
     * Used to edit and reveal menu items.
     * @param item
     * @return 
     */
    protected abstract File getPath(T item);
    
    protected void doEdit(Project project, File file) {
        try {
            Utils.editFile(file);
       } catch(IOException e) {
            Frame.get(project).printWarning(e.getMessage(), e);
       }
        list.requestFocus();
    }

    /**
     * The content itself is not reordered here; itemMoved gets a reordered copy and must apply it,
     * or the list keeps its old order while the selection moves to newIndex.
     */
    private void moveItem(int index, int incr) {
        int newIndex = index + incr;
        T item = getSelectedItem();
        List<T> copy = new ArrayList<>(getContent());
        // remove(Object) drops the first equal item, which with duplicates may not be the selected
        // row.
        copy.remove(item);
        copy.add(newIndex, item);
        
        this.itemMoved(copy, index, newIndex); 
        setSelectedIndex(newIndex);
        list.requestFocus();
    }    
    
    /** Implements this method to propose actions if the add button is clicked */
    protected ObservableList<MenuItem> getAddActions(T selectedItem) {
        return FXCollections.emptyObservableList();
    }
    
    /** Implements this method to propose actions if the remove button is clicked */
    protected ObservableList<MenuItem> getRemoveActions(T selectedItem) {
        return FXCollections.emptyObservableList();
    }    

    /**
     * Subclasses must implement this method when this name's priority order is changed.
     * @param items The ordered items
     * @param oldIndex Old index
     * @param newIndex New index
     */
    protected void itemMoved(List<T> items, int oldIndex, int newIndex) { 
        itemMoved(items);
    }

    /**
     * Subclasses must implement this method when this name's priority order is changed.
     * @param items The ordered items
     */
    protected void itemMoved(List<T> items) { }

    /**
    * Enable or disable an item: items can be disabled/enabled from the options popup
    * @param item The item that is selected
    */
    protected void itemChangedState(T item) { }

    protected boolean isEnabled(T item) {
        return true;
    }

    /**
     * Override to say if an item in the list can be edited or not
     * By default a item can be edited
     * @param item The item to be tested
     * @return 
     */
    protected boolean canEdit(T item) {
        return true;
    }
    
    /**
     * Override to say if an item can be selected to be revealed in finder.
     * In default implementation all elements can be revealed
     * @param item The item to be tested
     * @return true by default
     */
    protected boolean canRevealInFinder(T item) {
        return true;
    }
    
    protected boolean canMove(T item) {
        return true;
    }

    /* Managed for optional properties, we use this as an alternative to optionals in order
       to customize only some items
     */
    private boolean undeterminated;

    /**
     * Marks the list as undeterminated and sets whether it can be edited
     * @param editable 
     */
    public void setUndeterminated(boolean editable) {
        this.undeterminated = true;
         list.setEditable(editable);
    }
    
    /**
     * Check whether or not the list is undeterminated
     * @return 
     */
    public boolean isUndeterminated() {
        return undeterminated;
    }
    
    /**
     * Check whether or not the element is enabled; undeterminated items are disabled
     * @param item
     * @return 
     */
    private boolean doIsEnabled(T item) {
        // Undeterminated items always show as disabled, whatever isEnabled says.
        if(isUndeterminated() && isUndeterminatedItem(item)) {
            return false;
        }
        return isEnabled(item);
    }

    /**
     * Check whether or not the element is undeterminated
     * @param item
     * @return 
     */
    protected abstract boolean isUndeterminatedItem(T item);

}
