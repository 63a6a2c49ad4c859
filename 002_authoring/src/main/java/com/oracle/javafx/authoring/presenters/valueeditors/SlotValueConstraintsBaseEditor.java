/*
 * Edits the row or column constraints of a grid pane as a list: setValue takes a GridRows or
 * GridColumns dimension (or an undeterminate value), wraps each Constrained entry and loads the
 * wrappers into a SlotConstraint list controller, and listListener rebuilds them whenever the
 * dimension's list changes. Selecting an entry builds a property editor for that single constraint
 * below a title and pushes the index into the project's SelectionContext. Selection changes in the
 * context flow back through updateEditorSelection with the model-change flag raised, so they are
 * not written back. Add, move and delete actions never edit the list directly; they call
 * modifyGrid on the stage selection with a transaction name built from the action and the axis.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.ApplicationMenu;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.controls.LabelValueBun;
import com.oracle.javafx.authoring.controls.LabelValuePane;
import com.oracle.javafx.authoring.controls.list.ListController;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.panels.EditorInfo;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.panels.TabContentMaker;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.layout.VBox;

public class SlotValueConstraintsBaseEditor extends SlotValueEditor {
    /**
     * Stored by setPaths, but only its first element is used afterwards, through path.
     */
    private List<ComponentPath> paths;
    /**
     * First of the selected component paths; it supplies the parent path and target reference for
     * selection updates and for the TabContentMaker.
     */
    private ComponentPath path;
    private Frame frame;

    /**
     * Lets the list show either a real constraint or a single "-" placeholder for an undeterminate
     * value, in which case value is null.
     */
    private class WrappedConstrained {
        private GridPaneComponentDefinition.Constrained<?> value;
        /**
         * When true, toString gives "-" and canAdd, canRemove and canMove all return false for
         * this item.
         */
        private boolean undeterminate;

        private WrappedConstrained(GridPaneComponentDefinition.Constrained<?> value) {
            this(value, false);
        }

        private WrappedConstrained(GridPaneComponentDefinition.Constrained<?> value, boolean undeterminate) {
            this.value = value;
            this.undeterminate = undeterminate;
        }

        @Override
        public String toString() {
            if (undeterminate) {
                return "-";
            }
            return value.toString();
        }
    }

    /**
     * Recomputed by getRowsOrColumns from the dimension's type; it picks the title text and
     * decides which of the two selection listeners reacts.
     */
    private boolean rowEditor = false;
    private Label constraintTitle;
    private String rowTitleString = Utils.getI18N().getString("side.grid.selected.row.constraint");
    private String columnTitleString = Utils.getI18N().getString("side.grid.selected.column.constraint");

    /**
     * Created once by getEditorNode; most methods reach it through getEditorNode, but
     * updateEditorSelection and the listeners assume it already exists.
     */
    private SlotConstraint editor;
    private VBox vbox;
    /**
     * The constraint editor pane currently shown under the title; removed and re-added on each
     * selection change.
     */
    private Node editConstraint;

    public SlotValueConstraintsBaseEditor(Frame frame, String slotName) {
        super(frame, slotName);
        this.frame = frame;
        constraintTitle = new Label();
        constraintTitle.getStyleClass().add("gridpane-constraint-title");
    }

    public void setPaths(List<ComponentPath> paths) {
        this.paths = paths;
        // Throws on an empty list, since get(0) has no element to return.
        path = paths.get(0);
    }

    public String getAxisName() {
        return getAxis().getName();
    }

    /**
     * Falls back to ROW while no dimension is stored, e.g. when setValue receives an undeterminate
     * value before any real one.
     */
    public GridPaneComponentDefinition.GridAxis getAxis() {
        if (value == null) {
            return GridPaneComponentDefinition.GridAxis.ROW; // default value
        }
        return value.getAxis();
    }

    /**
     * The key depends on the current axis, so the same action gives different transaction names
     * for rows and for columns.
     */
    String getTransactionName(Selection.GridAction action) {
        return ApplicationMenu.makeGridTransactionI18NKey(action, getAxis());
    }

    private void setTitleText() {
        if (rowEditor) {
            constraintTitle.setText(rowTitleString);
        } else {
            constraintTitle.setText(columnTitleString);
        }
    }

    /**
     * List controller whose edits are turned into grid modifications on the stage selection; its
     * items are replaced only by setValue and listListener.
     */
    private class SlotConstraint extends ListController<WrappedConstrained> {

        final ObservableList<MenuItem> addMenus = FXCollections.observableArrayList();

        @SuppressWarnings("synthetic-access")
        public SlotConstraint(Project project) {
            super(project, false, true, false, HeightType.DEFAULT);
            // Menu items to add a row or column before or after the selected one
            String key = ApplicationMenu.makeGridMenuI18NKey(Selection.GridAction.ADD, getAxis(),
                    Selection.GridPlace.BEFORE);
            String name = Utils.getI18N().getString(key);
            // Menu labels read getAxis once, here at construction, and each item calls add with
            // its own place.
            addMenus.add(MenuItemBuilder.create().text(name).onAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent arg0) {
                    add(Selection.GridPlace.BEFORE);
                }
            }).build());

            key = ApplicationMenu.makeGridMenuI18NKey(Selection.GridAction.ADD, getAxis(), Selection.GridPlace.AFTER);
            name = Utils.getI18N().getString(key);
            addMenus.add(MenuItemBuilder.create().text(name).onAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent arg0) {
                    add(Selection.GridPlace.AFTER);
                }
            }).build());
        }

        @SuppressWarnings("synthetic-access")
        private void modifyGrid(final Selection.GridAction action, final Selection.GridPlace where) {
            frame.getStageView().getSelection()
                    .modifyGrid(SlotValueConstraintsBaseEditor.this.getTransactionName(action), action, getAxis(), where);
        }

        private void add(Selection.GridPlace where) {
            modifyGrid(Selection.GridAction.ADD, where);
        }

        @Override
        protected boolean isEnabled(WrappedConstrained item) {
            return true;
        }

        @Override
        protected ObservableList<MenuItem> getActions(WrappedConstrained selectedItem) {
            // Drops the inherited items with ids enableItem, editItem and revealItem and keeps the
            // others in order, in a new list so the inherited one is left as it was.
            ObservableList<MenuItem> items = super.getActions(selectedItem);
            ObservableList<MenuItem> copy = FXCollections.observableArrayList();
            for (MenuItem i : items) {
                if (!"enableItem".equals(i.getId()) && !"editItem".equals(i.getId())
                        && !"revealItem".equals(i.getId())) {
                    copy.add(i);
                }
            }
            return copy;
        }

        /**
         * Does nothing; adding goes through the two menu items built in the constructor.
         */
        @Override
        protected void addingItem() {
        }

        @Override
        protected void itemMoved(List<WrappedConstrained> items, int oldIndex, int newIndex) {
            // Only the direction reaches modifyGrid: a move from index 2 to 3 gives AFTER, from 3
            // to 2 gives BEFORE, and equal indexes give BEFORE.
            Selection.GridPlace gridPlace = (newIndex > oldIndex) ? Selection.GridPlace.AFTER : Selection.GridPlace.BEFORE;
            modifyGrid(Selection.GridAction.MOVE, gridPlace);
        }

        @Override
        protected WrappedConstrained typedInContent(String text, WrappedConstrained selectedItem) {
            return null;
        }

        @Override
        protected File getPath(WrappedConstrained item) {
            return null;
        }

        @Override
        protected void removeItem() {
            // Without a selected index (-1) nothing is deleted.
            int i = getListView().getSelectionModel().getSelectedIndex();
            if (i != -1) {
                modifyGrid(Selection.GridAction.DELETE, null);
            }
        }

        @Override
        protected boolean canAdd(WrappedConstrained val) {
            // Adding needs a selected entry and a real, not placeholder, item.
            return (getSelectedIndex() != -1 && !val.undeterminate);
        }

        @Override
        protected boolean canRemove(WrappedConstrained val) {
            // Requires at least two entries, so with one row left, size 1 fails the test and the
            // last row or column can't be removed.
            return (getSelectedIndex() != -1 && getListView().getItems().size() > 1 && !val.undeterminate);
        }

        @Override
        protected boolean canMove(WrappedConstrained val) {
            // Same rule as removal, so a lone entry can't be moved either.
            return canRemove(val);
        }

        @Override
        protected ObservableList<MenuItem> getAddActions(WrappedConstrained selectedItem) {
            return addMenus;
        }

        @Override
        protected boolean isUndeterminatedItem(WrappedConstrained item) {
            return item.undeterminate;
        }

    }

    /**
     * Reused for every selected constraint; cleared before the new editor bundle is added.
     */
    private LabelValuePane lvp = new LabelValuePane();
    /**
     * Maker for the most recently selected constraint; refresh walks its editors.
     */
    private SlotEditorMaker maker;
    /**
     * Null until setValue receives a real dimension; the undeterminate case leaves it unchanged.
     */
    private GridPaneComponentDefinition.BaseGridDimension value = null;
    /**
     * Rebuilds all wrappers from the dimension's list on any change; getRowsOrColumns also re-sets
     * rowEditor and the title as a side effect.
     */
    private final InvalidationListener listListener = new InvalidationListener() {

        @Override
        public void invalidated(Observable observable) {
            final ObservableList<GridPaneComponentDefinition.Constrained<?>> list = getRowsOrColumns();
            editor.getObservableList().setAll(toWrappedList(list));
        }
    };

    /**
     * Returns a new list with one non-undeterminate wrapper per entry, in the same order; an empty
     * input gives an empty list.
     */
    private ObservableList<WrappedConstrained> toWrappedList(
            final ObservableList<GridPaneComponentDefinition.Constrained<?>> list) {
        final ObservableList<WrappedConstrained> copyList = FXCollections.observableArrayList();
        for (final GridPaneComponentDefinition.Constrained<?> c : list) {
            copyList.add(new WrappedConstrained(c));
        }
        return copyList;
    }

    /**
     * Ignored while editing rows; the model-change flag around updateEditorSelection makes the
     * selection listener skip writing the index back to SelectionContext.
     */
    private final InvalidationListener columnSelectionListener = new InvalidationListener() {

        @Override
        public void invalidated(Observable observable) {
            if (rowEditor) {
                return;
            }
            setModelChange(true);
            updateEditorSelection();
            setModelChange(false);
        }
    };

    /**
     * Mirror of the column listener, reacting only while editing rows.
     */
    private final InvalidationListener rowSelectionListener = new InvalidationListener() {

        @Override
        public void invalidated(Observable observable) {
            if (!rowEditor) {
                return;
            }
            setModelChange(true);
            updateEditorSelection();
            setModelChange(false);
        }
    };

    @Override
    public GridPaneComponentDefinition.BaseGridDimension getValue() {
        return value;
    }

    /**
     * The VBox, and with it the list controller and its listeners, is built on first call even
     * when binding mode returns the base class node instead.
     */
    @Override
    public javafx.scene.Node getNode() {
        if (vbox == null) {
            vbox = new VBox(5);
            vbox.getChildren().addAll(getEditorNode());
        }
        if (isBindingMode()) {
            return super.getNode();
        }
        return vbox;
    }

    /**
     * Creates the controller and registers its listeners only once; later calls just return it.
     */
    private SlotConstraint getEditorNode() {
        if (editor == null) {
            editor = new SlotConstraint(getFrame().getProject());
            // On each selection change the old title and constraint editor are removed first, so
            // at most one of each is shown.
            editor.selectedItemProperty().addListener(new ChangeListener<WrappedConstrained>() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void changed(ObservableValue<? extends WrappedConstrained> observable,
                        WrappedConstrained oldValue, WrappedConstrained newValue) {
                    vbox.getChildren().remove(constraintTitle);
                    vbox.getChildren().remove(editConstraint);
                    // A null selection or the placeholder, whose value is null, leaves only the
                    // list visible.
                    if (newValue != null && newValue.value != null) {
                        ArrayList<SlotEditorMaker.ObjectHolder> holders = new ArrayList<SlotEditorMaker.ObjectHolder>();

                        // The holder wraps the constraint's own constraints object with the
                        // current path, so the maker edits that one row or column.
                        SlotEditorMaker.ObjectHolder holder = new SlotEditorMaker.ObjectHolder(newValue.value.getConstraints(), path);
                        List<PropertySet> lst = new ArrayList<>();
                        PropertySet ps = makeTabContentMaker().getConstraintsContent(newValue.value);
                        lst.add(ps);
                        holder.setCategories(lst);
                        holders.add(holder);

                        /* set up the maker using the Holder built above */
                        maker = new SlotEditorMaker(getFrame(), holders);
                        LabelValueBun lvb = maker.makeVBoxLabelValueBun(ps);
                        lvp.clear();
                        lvp.add(lvb);
                        editConstraint = lvp;

                        // Exactly one of the two arrays gets the selected index, chosen by whether
                        // the entry is a Row; the other stays null.
                        int[] selectedRows = null;
                        int[] selectedColumns = null;
                        if (newValue.value instanceof GridPaneComponentDefinition.Row) {
                            selectedRows = new int[1];
                            selectedRows[0] = editor.getSelectedIndex();
                        } else {
                            selectedColumns = new int[1];
                            selectedColumns[0] = editor.getSelectedIndex();
                        }

                        // Skipped while a selection change is being applied from SelectionContext,
                        // so the same selection is not pushed back.
                        if (!getModelChange()) {
                            // Update SelectionContext.
                            getSelectionContext().select(path.getParentPath(), path.getTargetReference(), selectedRows,
                                    selectedColumns);

                        }

                        vbox.getChildren().addAll(constraintTitle, editConstraint);
                    }

                }
            });

            // Weak wrappers let the SelectionContext drop these listeners with this editor; the
            // fields rowSelectionListener and columnSelectionListener hold the strong references.
            getSelectionContext().selectedRowsProperty().addListener(new WeakInvalidationListener(rowSelectionListener));
            getSelectionContext().selectedColumnsProperty()
                    .addListener(new WeakInvalidationListener(columnSelectionListener));

            // The first sync with the current selection is deferred through Utils.doNextFrame
            // instead of running during creation.
            Utils.doNextFrame(new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    updateEditorSelection();
                }
            });

            // Both buttons start disabled; updateEditorSelection re-enables Add when the list is
            // empty.
            editor.getRemoveButton().setDisable(true);
            editor.getAddButton().setDisable(true);
        }
        return editor;
    }

    /**
     * Mirrors the context selection on the current axis: exactly one index selects that entry,
     * e.g. {2} selects the third, while none or several, e.g. {1, 3}, clear the list selection.
     */
    private void updateEditorSelection() {
        assert editor != null;

        final int[] indexes = getAxis().getSelectedItems(getSelectionContext());
        if (indexes.length == 1) {
            // Skips reselecting the same index so the selection listener does not rebuild the
            // editor needlessly.
            if (editor.getSelectedIndex() != indexes[0]) {
                editor.setSelectedIndex(indexes[0]);
            }
        } else {
            editor.clearSelection();
        }
        // An empty list has nothing to select, so Add is enabled to let the first entry be
        // created.
        if (editor.isEmpty()) {
            editor.getAddButton().setDisable(false);
        }
    }

    private SelectionContext getSelectionContext() {
        return frame.getProject().getSelection();
    }

    /**
     * A new maker is built for each selection, targeting the component referenced by path.
     */
    private TabContentMaker makeTabContentMaker() {
        return new TabContentMaker(getFrame().getProject(), path.getTargetReference(), TabContentMaker.TabType.UNKNOWN);
    }

    @Override
    public void refresh() {
        if (maker != null) {
            for (EditorInfo editorInfo : maker.getValueEditorMap().values()) {
                editorInfo.getSlotValueEditor().refresh();
            }
        }
    }

    /**
     * Besides returning the list, sets rowEditor and the title text to match the stored dimension;
     * any other type gives an empty list.
     */
    private ObservableList<GridPaneComponentDefinition.Constrained<?>> getRowsOrColumns() {
        assert value instanceof GridPaneComponentDefinition.GridDimension;
        if (value instanceof GridPaneComponentDefinition.GridDimension) {
            if (value instanceof GridPaneComponentDefinition.GridRows) {
                rowEditor = true;
            } else {
                rowEditor = false;
            }
            setTitleText();

            final ObservableList<GridPaneComponentDefinition.Constrained<?>> list = ((GridPaneComponentDefinition.GridDimension) value)
                    .get();
            return list;
        }
        return FXCollections.emptyObservableList();
    }

    @Override
    public void setValue(final Object value) {
        final ObservableList<WrappedConstrained> list;
        if (isUndeterminate(value)) {
            getEditorNode().setUndeterminated(false);
            list = FXCollections.observableArrayList();
            list.add(new WrappedConstrained(null, true));
        } else {
            assert value instanceof GridPaneComponentDefinition.GridRows
                    || value instanceof GridPaneComponentDefinition.GridColumns;

            // The listener must be detached before this.value is replaced, since getRowsOrColumns
            // reads this.value to find the old list.
            if (this.value != null) {
                getRowsOrColumns().removeListener(listListener);
            }
            this.value = (GridPaneComponentDefinition.BaseGridDimension) value;
            final ObservableList<GridPaneComponentDefinition.Constrained<?>> lst = getRowsOrColumns();
            lst.addListener(listListener);
            list = toWrappedList(lst);
        }
        getEditorNode().getObservableList().setAll(list);

    }

    /**
     * Does nothing; edits made here reach the model through modifyGrid or the per-constraint
     * editors.
     */
    @Override
    protected void setModelValue(Object value, boolean useTransaction) {
    }

    @Override
    public Class<?> getValueType() {
        return GridPaneComponentDefinition.BaseGridDimension.class;
    }
}
