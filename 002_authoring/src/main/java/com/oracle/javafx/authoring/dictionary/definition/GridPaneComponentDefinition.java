/*
 * Models a JavaFX GridPane for an authoring tool: it creates empty panes, wraps loose children
 * into a new grid by their on-screen layout, and unwraps or adds children while keeping their row
 * and column indices. The nested Grid keeps observable Row and Column lists in step with the
 * pane's constraint lists and with each child's index properties. Listeners on both call update(),
 * and an updating flag stops them from re-entering while an edit runs. Each edit (add, delete,
 * move, resize, edit a constraint) builds new constraint lists, writes them and any shifted child
 * indices or spans through a Transaction, resets the wrapper list and then calls update() once.
 * Comparators order nodes by grid index on an axis or by their bounds, and the wrap code uses the
 * bounds comparators to assign cells.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BasePaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.ColumnConstraintsBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneBuilder;
import javafx.scene.layout.GridPaneDesignInfo;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.RowConstraintsBuilder;

public class GridPaneComponentDefinition extends BasePaneComponentDefinition {

    public static final double DEFAULT_MARGIN = 5.0;
    public static final double DEFAULT_MARGIN_TOP = 0.0;
    public static final double DEFAULT_MARGIN_BOTTOM = 0.0;
    public static final double DEFAULT_MARGIN_RIGHT = 0.0;
    public static final double DEFAULT_MARGIN_LEFT = 0.0;
    /**
     * Also used as the percentWidth of a new column when the grid's columns are in PERCENT mode,
     * so such a column starts at 10 percent. DEFAULT_MIN_HEIGHT plays the same two roles for rows.
     */
    public static final double DEFAULT_MIN_WIDTH = 10.0;
    public static final double DEFAULT_MIN_HEIGHT = 10.0;
    public static final double DEFAULT_HGAP = 0.0;
    public static final double DEFAULT_VGAP = 0.0;
    public static final boolean ADD_MARGIN = false;

    public GridPaneComponentDefinition() {
        super(GridPane.class, BaseRegionComponentDefinition.ChildPositioning.CONTAINER_CONTROLLED);
    }

    /**
     * Creates new GridPane
     * @return new GridPane instance
     */
    @Override
    public GridPane createEmptyContainer() {
        return GridPaneBuilder.create().build();
    }

    /**
     * Pairs one row or column constraint object of the pane with the Grid that owns it. The
     * constraint is null when the wrapper stands for an index that exists only because a child
     * sits there, with no entry yet in the pane's constraint list.
     */
    public static abstract class Constrained<T> {

        /**
         * Grid's edit methods assign this field directly and bypass setConstraints. They attach
         * default constraints to unconstrained wrappers when the constraint list is extended over
         * them.
         */
        T constraints;
        Grid grid;

        Constrained(T c, Grid grid) {
            this.constraints = c;
            this.grid = grid;
        }

        public T getConstraints() {
            return constraints;
        }

        /**
         * Accepts a value only while the field is unset or when it is the same instance, so once
         * bound a wrapper cannot be switched to a different constraint object; trying throws
         * IllegalArgumentException.
         */
        public void setConstraints(T constraints) {
            if (this.constraints != null && this.constraints != constraints) {
                throw new IllegalArgumentException("Constraints already set");
            }
            this.constraints = constraints;
        }

        @Override
        public String toString() {
            // Takes the first space-separated token of the constraint's string form and strips
            // "Constraints" from it. When that form starts with the class name this yields, for
            // example, "[2] Row". With null constraints String.valueOf gives "[2] null".
            return "[" + getIndex() + "] " + String.valueOf(getConstraints()).split(" ")[0].replaceAll("Constraints", "");
        }

        /**
         * Computed from the wrapper's position in its grid's current list, not stored, so it
         * follows moves. It is -1 once the wrapper has been dropped from that list.
         */
        public abstract int getIndex();
    }

    /**
     * Result of Grid.getDimensionType: PERCENT when every item has a percent size, ABSOLUTE when
     * none has (or the axis is empty), MIXED when both kinds are present.
     */
    public static enum GridDimensionType {

        ABSOLUTE,
        PERCENT,
        MIXED

    }

    /**
     * Holds everything that differs between rows and columns: the Grid accessors, the persisted
     * constraint-list property, the per-child index and span layout constraints, and the selection
     * calls. This lets Grid and the comparators use one code path for both axes.
     */
    public static enum GridAxis {

        ROW {

                    @Override
                    public GridRows getItemDimension(Grid grid) {
                        return grid.getGridRows();
                    }

                    @Override
                    public GridDimensionType getDimensionType(Grid grid) {
                        return grid.getRowsType();
                    }

                    @Override
                    public Prop getConstraintsProp() {
                        return PropUtils.GridPane_ROW_CONSTRAINTS;
                    }

                    @Override
                    public PropUtils.LayoutConstraint<Integer> getIndexConstraint() {
                        return PropUtils.GRID_ROW_INDEX;
                    }

                    @Override
                    public PropUtils.LayoutConstraint<Integer> getSpanConstraint() {
                        return PropUtils.GRID_ROW_SPAN;
                    }

                    @Override
                    public String getName() {
                        return "Row";
                    }

                    @Override
                    public int[] getSelectedItems(SelectionContext context) {
                        return context.getSelectedRows();
                    }

                    // Expects exactly one selected component, the grid pane itself, which is
                    // checked only by assertions. It replaces the selection with that same grid
                    // plus a one-element row selection and passes null for the columns.
                    @Override
                    public void selectItem(SelectionContext context, int index) {
                        ComponentReference[] selected = context.getSelection();
                        assert (selected.length == 1);
                        ComponentReference gridReference = selected[0];
                        assert (gridReference.getChildComponent() instanceof GridPane);
                        ComponentPath scopePath = context.getScopePath();
                        context.select(scopePath, gridReference, new int[]{index}, null);
                    }

                    @Override
                    public int getSize(Grid grid) {
                        return grid.getRowCount();
                    }
                },
        COLUMN {

                    @Override
                    public GridColumns getItemDimension(Grid grid) {
                        return grid.getGridColumns();
                    }

                    @Override
                    public GridDimensionType getDimensionType(Grid grid) {
                        return grid.getColumnsType();
                    }

                    @Override
                    public Prop getConstraintsProp() {
                        return PropUtils.GridPane_COLUMN_CONSTRAINTS;
                    }

                    @Override
                    public PropUtils.LayoutConstraint<Integer> getIndexConstraint() {
                        return PropUtils.GRID_COLUMN_INDEX;
                    }

                    @Override
                    public PropUtils.LayoutConstraint<Integer> getSpanConstraint() {
                        return PropUtils.GRID_COLUMN_SPAN;
                    }

                    @Override
                    public String getName() {
                        return "Column";
                    }

                    @Override
                    public int[] getSelectedItems(SelectionContext context) {
                        return context.getSelectedColumns();
                    }

                    // Mirror of ROW.selectItem: the single index goes into the column slot and the
                    // row slot is null.
                    @Override
                    public void selectItem(SelectionContext context, int index) {
                        ComponentReference[] selected = context.getSelection();
                        assert (selected.length == 1);
                        ComponentReference gridReference = selected[0];
                        assert (gridReference.getChildComponent() instanceof GridPane);
                        ComponentPath scopePath = context.getScopePath();
                        context.select(scopePath, gridReference, null, new int[]{index});
                    }

                    @Override
                    public int getSize(Grid grid) {
                        return grid.getColumnCount();
                    }
                };

        public abstract GridDimension<? extends Constrained<?>, ?> getItemDimension(Grid grid);

        public abstract GridDimensionType getDimensionType(Grid grid);

        public abstract String getName();

        public abstract int[] getSelectedItems(SelectionContext context);

        public abstract void selectItem(SelectionContext context, int idx);

        public abstract Prop getConstraintsProp();

        public abstract PropUtils.LayoutConstraint<Integer> getIndexConstraint();

        public abstract PropUtils.LayoutConstraint<Integer> getSpanConstraint();

        public abstract int getSize(Grid g);

        /**
         * True when every item on this axis is selected; for example 3 rows with 3 selected rows
         * gives true, and 3 rows with 2 selected gives false. The assertion expects the selection
         * never to exceed the item count.
         */
        public boolean isLastItem(BaseGridDimension dim, SelectionContext context) {
            int itemCount = dim.getCount();
            int itemSelected = getSelectedItems(context).length;
            assert (itemCount >= itemSelected);
            return itemCount == itemSelected;
        }
    }

    /**
     * Row wrapper whose index is derived from its place in Grid.rows. Its static builder is what
     * Grid passes to the generic add, delete, move and edit code for the row axis.
     */
    public static final class Row extends Constrained<RowConstraints> {

        public Row(RowConstraints c, Grid grid) {
            super(c, grid);
        }

        @Override
        public int getIndex() {
            // indexOf scans the grid's row list on every call. Row does not override equals here,
            // so the match is by identity.
            return grid.getRows().indexOf(this);
        }
        /**
         * Row factory for the generic Grid code. It creates wrappers and makes new RowConstraints,
         * either copies of an existing one or defaults that depend on the grid's current row type.
         */
        private static final ConstrainedBuilder<Row, RowConstraints> builder = new ConstrainedBuilder<Row, RowConstraints>() {
            @Override
            public Row make(RowConstraints constraint, Grid grid) {
                return new Row(constraint, grid);
            }

            @Override
            public RowConstraints makeConstraintFor(Grid grid, RowConstraints like) {
                // Copies each listed property into a new object rather than reusing like. Grid
                // asserts that no constraint object appears at two indices, so a shared instance
                // would break that rule.
                if (like != null) {
                    // clone
                    return RowConstraintsBuilder.create()
                            .minHeight(like.getMinHeight())
                            .maxHeight(like.getMaxHeight())
                            .fillHeight(like.isFillHeight())
                            .percentHeight(like.getPercentHeight())
                            .prefHeight(like.getPrefHeight())
                            .valignment(like.getValignment())
                            .vgrow(like.getVgrow())
                            .build();
                }
                // In PERCENT mode a new row also gets percentHeight = DEFAULT_MIN_HEIGHT (10),
                // which keeps the grid all-percent. In ABSOLUTE or MIXED mode it gets only the
                // minimum height and SOMETIMES growth.
                if (grid.getRowsType() == GridDimensionType.PERCENT) {
                    return RowConstraintsBuilder.create()
                            .minHeight(DEFAULT_MIN_HEIGHT)
                            .percentHeight(DEFAULT_MIN_HEIGHT)
                            .vgrow(Priority.SOMETIMES)
                            .build();
                } else {

                    return RowConstraintsBuilder.create()
                            .minHeight(DEFAULT_MIN_HEIGHT)
                            .vgrow(Priority.SOMETIMES)
                            .build();
                }
            }

            @Override
            public GridAxis getGridAxis() {
                return GridAxis.ROW;
            }

            // JavaFX leaves percentHeight negative when it is unset, so any value of zero or more
            // counts as a percent row.
            @Override
            public boolean isPercent(RowConstraints c) {
                return c.getPercentHeight() >= 0.0;
            }
        };
    }

    /**
     * Column counterpart of Row: same index derivation and builder role, with width, halignment
     * and hgrow in place of height, valignment and vgrow.
     */
    public static class Column extends Constrained<ColumnConstraints> {

        public Column(ColumnConstraints c, Grid grid) {
            super(c, grid);
        }

        @Override
        public int getIndex() {
            return grid.getColumns().indexOf(this);
        }
        private static final ConstrainedBuilder<Column, ColumnConstraints> builder = new ConstrainedBuilder<Column, ColumnConstraints>() {

            @Override
            public Column make(ColumnConstraints constraint, Grid grid) {
                return new Column(constraint, grid);
            }

            @Override
            public ColumnConstraints makeConstraintFor(Grid grid, ColumnConstraints like) {
                // Same rule as the Row clone: a new object with every listed property copied, so
                // no constraint instance is shared by two columns.
                if (like != null) {
                    // clone
                    return ColumnConstraintsBuilder.create()
                            .maxWidth(like.getMaxWidth())
                            .minWidth(like.getMinWidth())
                            .percentWidth(like.getPercentWidth())
                            .prefWidth(like.getPrefWidth())
                            .fillWidth(like.isFillWidth())
                            .halignment(like.getHalignment())
                            .hgrow(like.getHgrow())
                            .build();
                }

                // In PERCENT mode a new column gets percentWidth 10 so the axis stays all-percent;
                // otherwise it gets only a 10-pixel minimum width and SOMETIMES growth.
                if (grid.getColumnsType() == GridDimensionType.PERCENT) {
                    return ColumnConstraintsBuilder.create()
                            .minWidth(DEFAULT_MIN_WIDTH)
                            .percentWidth(DEFAULT_MIN_WIDTH)
                            .hgrow(Priority.SOMETIMES)
                            .build();
                } else {
                    return ColumnConstraintsBuilder.create()
                            .minWidth(DEFAULT_MIN_WIDTH)
                            .hgrow(Priority.SOMETIMES)
                            .build();
                }
            }

            @Override
            public GridAxis getGridAxis() {
                return GridAxis.COLUMN;
            }

            // A negative percentWidth means unset in JavaFX; zero or more counts as percent.
            @Override
            public boolean isPercent(ColumnConstraints c) {
                return c.getPercentWidth() >= 0.0;
            }
        };
    }

    /**
     * Live editing model of one GridPane. It holds one Row per row index and one Column per column
     * index, each bound to the pane's constraint object at that index when there is one. Public
     * edit methods take a Transaction for every pane change and leave rows and cols consistent
     * afterwards.
     */
    public static class Grid {

        /**
         * INIT is the constructor's first pass, which also hooks the property listener onto each
         * existing child. UPDATE only recomputes the lists, because childrenListener handles later
         * additions and removals.
         */
        private enum Phase {
            INIT,
            UPDATE
        }
        /**
         * Created on first request by getGridColumns or getGridRows and then kept, so repeated
         * calls return the same view object.
         */
        private GridColumns gridColumns = null;
        private GridRows gridRows = null;
        public final GridPane gridPane;
        public final Element gridPaneE;
        /**
         * The row count is the larger of the row-constraint list size and the highest child row
         * index plus one, so indices past the constraint list get wrappers with null constraints.
         */
        private final ObservableList<Row> rows = FXCollections.<Row>observableArrayList();
        private final ObservableList<Column> cols = FXCollections.<Column>observableArrayList();
        private final GridPaneComponentDefinition definition;
        // avoid recursive update between children and idx callbacks
        private volatile boolean updating = false;
        /**
         * Attached to both constraint lists and to every child's properties map. GridPane stores a
         * child's row and column index there, so index changes trigger a recompute too.
         */
        private final InvalidationListener listener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (!updating) {
                    update();
                }
            }
        };
        /**
         * The pane and children hold only this weak wrapper, so they do not keep the Grid
         * reachable. The strong listener field keeps the wrapped listener alive for as long as the
         * Grid is.
         */
        private final WeakInvalidationListener weakListener = new WeakInvalidationListener(listener);
        /**
         * Keeps the property listener on exactly the current children: it is removed from removed
         * nodes and added to added ones. Permutations and updates are skipped because they do not
         * change which nodes are children.
         */
        private final ListChangeListener<Node> childrenListener
                = new ListChangeListener<Node>() {

                    public void onChanged(ListChangeListener.Change<? extends Node> changes) {
                        while (changes.next()) {

                            if (changes.wasPermutated() || changes.wasUpdated()) {
                                continue;
                            }
                            for (Node n : changes.getRemoved()) {
                                n.getProperties().removeListener(weakListener);
                            }
                            for (Node n : changes.getAddedSubList()) {
                                n.getProperties().addListener(weakListener);
                            }
                        }
                        // Runs once after all changes in the batch are processed, not once per
                        // change.
                        if (!updating) {
                            update();
                        }
                    }
                };

        /**
         * The order matters: the INIT update fills rows and cols and hooks the existing children
         * before the list listeners are attached, so building the initial state fires no callbacks
         * into a half-built Grid.
         */
        private Grid(GridPane gridPane) {
            assert (gridPane != null);
            ComponentDefinition d =
                    ComponentDictionary.lookupContainerDefinition(gridPane.getClass());
            assert (d instanceof GridPaneComponentDefinition);
            definition = (GridPaneComponentDefinition) d;
            this.gridPane = gridPane;
            gridPaneE = Element.forNode(gridPane);
            assert (gridPaneE != null);
            // During INIT each child first has this grid's listener removed and then added, so a
            // child never ends up holding it twice.
            update(Phase.INIT);

            this.gridPane.getChildren().addListener(
                    new WeakListChangeListener(childrenListener));
            this.gridPane.getRowConstraints().addListener(weakListener);
            this.gridPane.getColumnConstraints().addListener(weakListener);
        }

        /**
         * Chooses the wrapper for index i. It keeps the one already at i when it holds constraint
         * i, else it searches for the wrapper holding that constraint object, else it makes a new
         * one. For example, after the pane's constraints become [B, A] while rows are [Row(A),
         * Row(B)], fetch(0) finds Row(B) at position 1.
         */
        private <R extends Constrained<C>, C> R fetch(int i,
                List<C> constraints,
                List<R> colOrRows,
                ConstrainedBuilder<R, C> builder) {

            C rc = null;
            if (i < constraints.size()) {
                rc = constraints.get(i);
            }
            // Identity comparison. When i is past the constraint list both sides can be null, so
            // an existing unconstrained wrapper at i is kept.
            if (i < colOrRows.size() && colOrRows.get(i).constraints == rc) {
                return colOrRows.get(i);
            }
            if (i < constraints.size() && rc != null) {
                // find the right element for the existing constraints
                for (int j = 0; j < colOrRows.size(); j++) {
                    if (colOrRows.get(j).constraints == rc) {
                        return colOrRows.get(j);
                    }
                }
            }
            // Nothing matched, so a fresh wrapper is made; rc is null when i is past the
            // constraint list.
            return builder.make(rc, this);
        }

        private Row fetchRow(int i) {
            return fetch(i, gridPane.getRowConstraints(), rows, Row.builder);
        }

        private Column fetchCol(int i) {
            return fetch(i, gridPane.getColumnConstraints(), cols, Column.builder);
        }

        private void update() {
            update(Phase.UPDATE);
        }

        /**
         * Recomputes both counts and rebuilds rows and cols index by index through fetch. Existing
         * Row and Column objects therefore keep their identity while their constraint object is
         * still in the pane.
         */
        private void update(Phase phase) {
            boolean wasUpdating = updating;
            assert (!wasUpdating);
            updating = true;
            try {
                // Counts start from the constraint list sizes and grow to reach every child's
                // index. For example, 2 column constraints plus a child at column 4 give 5
                // columns, and columns 2 to 4 get null constraints. Children without an index do
                // not add to the count.
                int ncol = gridPane.getColumnConstraints().size();
                int nrow = gridPane.getRowConstraints().size();
                for (Node n : gridPane.getChildren()) {
                    if (phase == Phase.INIT) {
                        // just remove, no clean
                        n.getProperties().removeListener(weakListener);
                    }
                    Integer r = GridPane.getRowIndex(n);
                    Integer c = GridPane.getColumnIndex(n);
                    if (c != null) {
                        ncol = Math.max(ncol, c + 1);
                    }
                    if (r != null) {
                        nrow = Math.max(nrow, r + 1);
                    }
                    if (phase == Phase.INIT) {
                        n.getProperties().addListener(weakListener);
                    }
                }
                // The assertion catches one Row being chosen for two indices, which fetch's search
                // could do if two indices shared a constraint object.
                ArrayList<Row> rowlist = new ArrayList<Row>(nrow);
                for (int i = 0; i < nrow; i++) {
                    rowlist.add(fetchRow(i));
                }
                assert IdentitySet.make(rowlist).size() == rowlist.size() : "Same Row used multiple times";
                // setAll replaces the whole content in one change, so observers of the list see
                // the rebuilt state at once.
                rows.setAll(rowlist);
                ArrayList<Column> collist = new ArrayList<Column>(ncol);
                for (int i = 0; i < ncol; i++) {
                    collist.add(fetchCol(i));
                }
                assert IdentitySet.make(collist).size() == collist.size() : "Same Column used multiple times";
                cols.setAll(collist);

            } finally {
                // Restores the previous value rather than writing false, so a nested run hands the
                // flag back unchanged to its caller.
                updating = wasUpdating;
            }
        }

        /**
         * A wrapper with null constraints counts as absolute. For example [percent, null] gives
         * MIXED, [percent, percent] gives PERCENT, and an empty list gives ABSOLUTE.
         */
        private <R extends Constrained<C>, C> GridDimensionType getDimensionType(
                ObservableList<R> colOrRows,
                ConstrainedBuilder<R, C> builder) {
            boolean percentFound = false;
            boolean absoluteFound = false;
            builder.getGridAxis();

            for (R colOrRow : colOrRows) {
                C c = colOrRow.constraints;
                if (c == null) {
                    absoluteFound = true;
                } else {
                    if (builder.isPercent(c)) {
                        percentFound = true;
                    } else {
                        absoluteFound = true;
                    }
                }
            }
            if (percentFound && absoluteFound) {
                return GridDimensionType.MIXED;
            } else if (percentFound) {
                return GridDimensionType.PERCENT;
            } else {
                return GridDimensionType.ABSOLUTE;
            }
        }

        /**
         * Inserts one row or column at where. If like is a valid index into the constraint list,
         * the new constraint copies that one; otherwise it gets defaults. Children at or after
         * where move up one index.
         */
        private <R extends Constrained<C>, C> void add(Transaction t,
                int where,
                ObservableList<R> colOrRows,
                List<C> constraints,
                ConstrainedBuilder<R, C> builder,
                int like) {
            assert (where > -1);
            boolean wasUpdating = updating;
            assert (!wasUpdating);
            updating = true;
            try {
                int tableSize = colOrRows.size();
                int constraintsCount = constraints.size();

                ArrayList<R> newColOrRowList = new ArrayList<R>(colOrRows);
                ArrayList<C> newConstraintList = new ArrayList<C>(constraints);
                GridAxis axis = builder.getGridAxis();

                // adding between row 3 and 4 means 4 is the new row, hense we use <=, which is not a typo
                if (where <= constraintsCount) {
                    // there alreay were N cols
                    // adding where is in N-1 ...0 -> just add
                    C likeC = constraints.size() > like && like >= 0 ? constraints.get(like) : null;
                    // likeC is null when like is negative or past the constraint list, so for
                    // example addRow(t, 2, -1) creates a default row. The new wrapper and
                    // constraint go in at the same index in both lists.
                    C c = builder.makeConstraintFor(this, likeC);
                    R r = builder.make(c, this);
                    newConstraintList.add(where, c);
                    newColOrRowList.add(where, r);
                } else {
                    // where lies beyond the constraint list. Each index from constraintsCount to
                    // where-1 gets a default constraint, reusing existing unconstrained wrappers,
                    // and index where gets a new wrapper. For example, with 2 constraints, 4 rows
                    // and where=5, rows 2 and 3 are reused, row 4 is appended, row 5 is new, and
                    // both lists reach 6. like is ignored in this branch.
                    for (int i = constraintsCount; i <= where; i++) {
                        C c = builder.makeConstraintFor(this, null);
                        if (i < where) {
                            // re-use r for new constraint
                            R r = i < tableSize ? colOrRows.get(i) : builder.make(c, this);
                            // A wrapper reused here must be unconstrained, because its index lies
                            // past the constraint list.
                            assert (r.constraints == null || r.constraints == c);
                            r.constraints = c;
                            if (i >= tableSize) {
                                newColOrRowList.add(i, r);
                            }
                        } else {
                            // create new r
                            R r = builder.make(c, this);
                            newColOrRowList.add(i, r);
                        }
                        newConstraintList.add(i, c);
                    }
                }
                // The new list is written to the pane through the transaction. Children at or
                // after where then move up so they stay with their cells; for example a child in
                // row 3 moves to row 4 when a row is inserted at 3. Spans are left as they are.
                t.setProperty(gridPaneE, gridPane, axis.getConstraintsProp(), newConstraintList, null);
                PropUtils.LayoutConstraint<Integer> indexConstraint = axis.getIndexConstraint();
                for (Element e : gridPaneE.getContained()) {
                    Node n = e.getNode();
                    Integer nr = indexConstraint.getFor(n);
                    if (nr != null && nr >= where) {
                        t.setLayoutConstraintFor(e, n, indexConstraint, nr + 1);
                    }
                }
                // The wrapper list is set while the flag still blocks listeners. The update()
                // afterwards reconciles it with the pane's new constraints and the children's new
                // indices.
                colOrRows.setAll(newColOrRowList);
                assert (constraints.size() == Math.max(where +
                        1, constraintsCount + 1));
                assert (colOrRows.size() == Math.max(where + 1, tableSize + 1));
            } finally {
                updating = wasUpdating;
            }
            // Recomputes only when this call was not nested, so any listener notifications it
            // suppressed are caught up exactly once.
            if (!wasUpdating) {
                update();
            }
        }

        /**
         * @param start first element included
         * @param stop last element excluded
         */
        private <R extends Constrained<C>, C> void delete(Transaction t,
                int start,
                int stop,
                ObservableList<R> colOrRows,
                List<C> constraints,
                ConstrainedBuilder<R, C> builder) {
            // Removes the items from start to stop-1. Their constraints and wrappers are deleted,
            // children whose index falls in the range are removed from the pane, spans that reach
            // into the range from before it are cut, and children at or after stop move back by
            // stop - start.
            assert (start > -1);
            assert (stop > -1);
            assert (stop > start) : "stop must be strictly greater than start";
            assert (stop <= colOrRows.size());
            boolean wasUpdating = updating;
            assert !wasUpdating || stop - start > 1;
            updating = true;
            try {
                int tableSize = colOrRows.size();

                ArrayList<R> newColOrRowList = new ArrayList<R>(colOrRows);
                int constraintsCount = constraints.size();
                ArrayList<C> newConstraintList =
                        new ArrayList<C>(constraints);
                GridAxis axis = builder.getGridAxis();
                // Walks from the end so that each remove leaves the lower indices still pointing
                // at the right items. An index past the constraint list has only a wrapper to
                // remove; for example, with start 1, stop 3 and 2 constraints, index 2 removes a
                // wrapper only and index 1 removes both.
                for (int i = stop; i > start; i--) {
                    int where = i - 1;
                    if (where < constraintsCount) {
                        newConstraintList.remove(where);
                    }
                    if (where < tableSize) {
                        newColOrRowList.remove(where);
                    }
                }
                t.setProperty(gridPaneE, gridPane,
                        axis.getConstraintsProp(),
                        newConstraintList, null);
                // Checks that the transaction applied the new list to the pane immediately, since
                // the passes below read children against the new layout.
                assert (axis.getConstraintsProp().get(gridPane).equals(
                        newConstraintList));
                PropUtils.LayoutConstraint<Integer> indexConstraint =
                        axis.getIndexConstraint();
                PropUtils.LayoutConstraint<Integer> spanConstraint =
                        axis.getSpanConstraint();
                for (Element e : gridPaneE.getContained()) {
                    Node n = e.getNode();
                    Integer nr = indexConstraint.getFor(n);
                    if (nr == null) {
                        continue;
                    }
                    // A child whose own index is in the deleted range is removed from the pane
                    // rather than moved.
                    if (nr >= start && nr < stop) {
                        // child belongs to a deleted row/column
                        t.removeElementChild(gridPaneE, e);
                        continue;
                    }
                    if (nr < start) {
                        // child starts before start
                        Integer ns = spanConstraint.getFor(n);
                        // A missing span or GridPane.REMAINING (Integer.MAX_VALUE) needs no
                        // change; a finite span that ends before start does not touch the range.
                        if (ns == null || ns == Integer.MAX_VALUE) {
                            continue;
                        }
                        int span = ns;
                        if (span <= 0 || nr + span - 1 < start) {
                            continue;
                        }
                        // The span is cut to end just before start. For example, a child at row 1
                        // with span 4 and start 3 gets span 2; a result of 1 removes the span
                        // constraint instead, since 1 is the default. A span that also extends
                        // past stop is cut the same way.
                        span = start - nr;
                        assert span >= 1;
                        if (span > 1) {
                            // child spans on first deleted row
                            // it must be reduced
                            t.setLayoutConstraintFor(e, n, spanConstraint, span);
                        } else {
                            t.removeLayoutConstraintFor(e, n, spanConstraint);
                        }
                    }
                }

                // Second pass over the children, run after removals and span trimming. For
                // example, deleting rows 2 and 3 (start 2, stop 4) moves a child in row 6 to row
                // 4.
                for (Element e : gridPaneE.getContained()) {
                    Node n = e.getNode();
                    Integer nr = indexConstraint.getFor(n);
                    if (nr != null && nr >= stop) {
                        t.setLayoutConstraintFor(e, n, indexConstraint,
                                nr - (stop - start));
                    }

                }
                // Wrappers are reset after the transaction changes, and update() below rebuilds
                // them from the pane.
                colOrRows.setAll(newColOrRowList);
            } finally {
                updating = wasUpdating;
            }
            if (!wasUpdating) {
                update();
            }

        }

        private <R extends Constrained<C>, C> void move(Transaction t,
                int from,
                int to,
                ObservableList<R> colOrRows,
                List<C> constraints,
                ConstrainedBuilder<R, C> builder) {
            // Moves the item at from to index to and updates constraints, child indices and spans
            // to match. Whether from and to fall inside the constraint list decides how that list
            // is edited.
            int upper = Math.max(from, to);
            Math.min(from, to);
            assert (from >= 0);
            assert (to >= 0);
            boolean wasUpdating = updating;
            assert (!wasUpdating);
            updating = true;
            try {
                int constraintsCount = constraints.size();

                ArrayList<R> newColOrRowList = new ArrayList<R>(colOrRows);
                ArrayList<C> newConstraintList = new ArrayList<C>(constraints);
                GridAxis axis = builder.getGridAxis();
                // The axis size after the move, at least to+1. It is the limit used below to trim
                // the span of children moved later in the grid.
                int dim = Math.max(colOrRows.size(), Math.max(from, to + 1));


                // False only when both positions are past the constraint list; then the list is
                // not rewritten and only child indices change.
                boolean constraintsModified = true;
                // special case if to is after the last constraint
                if (to >= constraintsCount && from < constraintsCount) {
                    // from is constrained but to is not: indices constraintsCount through to get
                    // default constraints on their existing wrappers first, then constraint from
                    // moves to to. For example, with 3 constraints and 5 rows, move 1→4 gives [c0,
                    // c2, d3, d4, c1]. colOrRows must already contain index to.
                    for (int i = constraintsCount; i <= upper; i++) {
                        C c = builder.makeConstraintFor(this, null);
                        R r = colOrRows.get(i);
                        // all the constraints from constraintsCount to To
                        assert (r.constraints == null);
                        r.constraints = c;
                        newConstraintList.add(i, c);
                    }
                    newConstraintList.add(to, newConstraintList.remove(from));
                } else if (to < constraintsCount && from >= constraintsCount) {
                    // from is past the constraint list and to is inside it. The moved wrapper gets
                    // a default constraint inserted at to, so the list grows by one; for example,
                    // with 2 constraints, moving row 3 to 0 gives [d, c0, c1].
                    C c = builder.makeConstraintFor(this, null);
                    R r = colOrRows.get(from);
                    assert (r.constraints == null);
                    r.constraints = c;
                    newConstraintList.add(to, c);
                } else if (to < constraintsCount && from < constraintsCount) {
                    // standard case: just change the order of the colOrRows constraints
                    newConstraintList.add(to, newConstraintList.remove(from));
                } else {
                    // to >= colcount && from >= colcount:
                    // no need to edit, but we still need to move
                    constraintsModified = false;
                }

                // The wrapper list is reordered the same way, so the moved wrapper ends up at to.
                newColOrRowList.add(to, newColOrRowList.remove(from));
                if (constraintsModified) {
                    t.setProperty(gridPaneE, gridPane, axis.getConstraintsProp(), newConstraintList, null);
                }

                PropUtils.LayoutConstraint<Integer> indexConstraint = axis.getIndexConstraint();
                PropUtils.LayoutConstraint<Integer> spanConstraint =
                        axis.getSpanConstraint();
                // update index
                // 1 record indexes from From
                List<Element> fromFrom = new ArrayList<Element>();
                // Children at from are collected before any index changes, because the next pass
                // can give other children the index from.
                for (Element e : gridPaneE.getContained()) {
                    Node n = e.getNode();
                    Integer nr = indexConstraint.getFor(n);
                    if (nr != null && nr == from) {
                        fromFrom.add(e);
                    }
                }
                // 2 change others indexes
                for (Element e : gridPaneE.getContained()) {
                    Node n = e.getNode();
                    Integer nr = indexConstraint.getFor(n);
                    if (nr == null) {
                        continue;
                    }
                    // Children between the two positions shift one step toward from. Moving 4→1
                    // turns rows 1–3 into 2–4; moving 1→4 turns rows 2–4 into 1–3. Children at
                    // from match neither range and are handled afterwards.
                    int i = nr;
                    if (from > to && (i >= to && i < from)) {
                        i++;
                    } else if (to > from && (i > from && i <= to)) {
                        i--;
                    }
                    if (i != nr) {
                        t.setLayoutConstraintFor(e, n, indexConstraint, i);
                    }
                }

                // 3 set new index of children that where in fromFrom
                for (Element e : fromFrom) {
                    Node n = e.getNode();
                    t.setLayoutConstraintFor(e, n, indexConstraint, to);
                    // A child moved earlier keeps its span, since moving earlier only leaves more
                    // room after it.
                    if (to <= from) {
                        // no span issue if position becomes earlier
                        continue;
                    }
                    // span must not exceed the grid dimension
                    Integer ns = spanConstraint.getFor(n);
                    if (ns == null || ns == Integer.MAX_VALUE) {
                        continue;
                    }
                    int span = ns;
                    // A span that would run past dim is cut. For example, with dim 5, to 3 and
                    // span 4, 3+4 > 5 gives span 2; a result of 1 removes the span instead.
                    if (span <= 0 || to + span <= dim) {
                        continue;
                    }
                    span = dim - to;
                    assert span >= 1;
                    if (span > 1) {
                        // span is reduced to fit the grid
                        t.setLayoutConstraintFor(e, n, spanConstraint, span);
                    } else {
                        // span reduced to one: no more span
                        t.removeLayoutConstraintFor(e, n, spanConstraint);
                    }
                }

                colOrRows.setAll(newColOrRowList);
            } finally {
                updating = wasUpdating;
            }
            if (!wasUpdating) {
                update();
            }
        }

        private <R extends Constrained<C>, C> void ensureDimension(Transaction t,
                int nb,
                ObservableList<R> colOrRows,
                List<C> constraints,
                ConstrainedBuilder<R, C> builder) {
            // Makes sure the constraint list reaches index nb. Existing unconstrained wrappers get
            // constraints and new wrappers are added past the current size. The first constraint
            // made is default and each later one is a copy of the one before. Unlike the other
            // edits, it may run while the flag is already set, as addNode and setCount call it.
            assert (nb >= 0);
            boolean wasUpdating = updating;
            updating = true;
            try {
                int constraintsCount = constraints.size();
                int tableSize = colOrRows.size();
                assert (tableSize >= constraintsCount);
                // nb already has a constraint, so there is nothing to do. Returning inside try
                // restores the flag in finally but skips the trailing update() call.
                if (nb < constraintsCount) {
                    return;
                }
                ArrayList<C> newConstraintList = new ArrayList<C>(constraints);
                // The wrapper list is copied only when wrappers must be appended; otherwise it is
                // only read, and it is not reset at the end.
                List<R> newColOrRowList = nb >= tableSize ? new
                        ArrayList<R>(colOrRows) : colOrRows;
                GridAxis axis = builder.getGridAxis();
                Utils.newList();
                if (nb >= constraintsCount) {
                    C like = null;
                    for (int i = constraintsCount; i <= nb; i++) {
                        // A wrapper built here already holds a fresh constraint, so the next line
                        // reuses it rather than making a second one.
                        R r = i < tableSize ? colOrRows.get(i) : builder.make(builder.makeConstraintFor(this, like), this);
                        C c = r.constraints != null ?
                                r.constraints :     // first, reuse constraint from row/col
                                builder.makeConstraintFor(this, like);
                        assert (r.constraints == null || r.constraints == c);
                        assert (!IdentitySet.make(constraints).contains(c));
                        r.constraints = c;
                        // Later indices copy this constraint, so a run of added rows shares the
                        // first one's settings but not its instance.
                        like = c;

                        newConstraintList.add(i, c);
                        if (i >= tableSize) {
                            newColOrRowList.add(r);
                        }
                    }
                }
                t.setProperty(gridPaneE, gridPane, axis.getConstraintsProp(), newConstraintList, null);
                if (nb >= tableSize) {
                    colOrRows.setAll(newColOrRowList);
                }
            } finally {
                updating = wasUpdating;
            }
            if (!wasUpdating) {
                update();
            }
        }

        private <R extends Constrained<C>, C> void edited(Transaction t,
                int where,
                C edited,
                ObservableList<R> colOrRows,
                List<C> constraints,
                ConstrainedBuilder<R, C> builder) {
            // Records that edited is the constraint for index where. If it already sits at where,
            // it is only attached to the wrapper and nothing is written. If where is past the
            // list, the gap is filled with defaults and edited is placed at where. The constraint
            // list is then written through the transaction.
            assert (where >= 0);
            boolean wasUpdating = updating;
            assert (!wasUpdating);
            updating = true;
            try {
                GridAxis axis = builder.getGridAxis();
                Utils.newList();
                int constraintsCount = constraints.size();
                // The early return inside try skips the trailing update(), since no pane property
                // changed.
                if (where < constraintsCount && edited == constraints.get(where)) {
                    R r = colOrRows.get(where);
                    // we should never get two constraints with the same row
                    assert (r.constraints == null || r.constraints == edited);
                    if (r.constraints == null) {
                        assert (!IdentitySet.make(constraints).contains(edited));
                        r.constraints = edited;
                    }
                    return;
                }
                ArrayList<C> newConstraintList = new ArrayList<C>(constraints);
                // Indices between the list end and where get default constraints on their existing
                // wrappers; index where gets edited itself.
                if (where >= constraintsCount) {
                    assert (!IdentitySet.make(constraints).contains(edited));
                    for (int i = constraintsCount; i <= where; i++) {
                        C c = i < where ? builder.makeConstraintFor(this, null) : edited;
                        R r = colOrRows.get(i);
                        assert (r.constraints == null || r.constraints == c);
                        r.constraints = c;
                        newConstraintList.add(i, c);
                    }
                }
                t.setProperty(gridPaneE, gridPane, axis.getConstraintsProp(), newConstraintList, null);
            } finally {
                updating = wasUpdating;
            }
            if (!wasUpdating) {
                update();
            }
        }

        private <R extends Constrained<C>, C> void setCount(Transaction t,
                int count,
                ObservableList<R> colOrRows,
                List<C> constraints,
                ConstrainedBuilder<R, C> builder) {

            // Grows or shrinks an axis to count items. Growth is capped at 20 new items per call;
            // for example 3 rows and a request for 50 give 23.
            assert (count >= 0);
            int nb = colOrRows.size();
            if (count == nb) {
                return;
            }
            if (count > nb + 20) {
                count = nb + 20;
            }
            boolean wasUpdating = updating;
            assert (!wasUpdating);
            updating = true;
            try {
                if (count > nb) {
                    // The highest index passed is count-1. ensureDimension sees the flag set, so
                    // it skips its own update and the one below runs instead.
                    ensureDimension(t, count - 1, colOrRows, constraints, builder);
                } else if (count < nb) {
                    // The flag is cleared before delete so it runs as a top-level call and does
                    // its own update(); finally then restores the outer value.
                    updating = false;
                    delete(t, count, nb, colOrRows, constraints, builder);
                }
            } finally {
                updating = wasUpdating;
            }
            assert (colOrRows.size() == count);
            if (!wasUpdating) {
                update();
            }
        }

        /**
         * A read-only view; the content changes only through this Grid's update and edit methods.
         */
        public ObservableList<Row> getRows() {
            return FXCollections.unmodifiableObservableList(rows);
        }

        /**
         * Recomputed on every call from the current wrappers' constraints.
         */
        public GridDimensionType getRowsType() {
            return getDimensionType(rows, Row.builder);
        }

        public ObservableList<Column> getColumns() {
            return FXCollections.unmodifiableObservableList(cols);
        }

        public GridDimensionType getColumnsType() {
            return getDimensionType(cols, Column.builder);
        }

        /**
         * like is the index of the row whose constraints the new one copies; a negative or
         * out-of-list value gives defaults. Afterwards the row count is the larger of where+1 and
         * the old count plus one.
         */
        public void addRow(Transaction t, int where, int like) {
            int before = rows.size();
            add(t, where, rows, gridPane.getRowConstraints(), Row.builder, like);
            assert (rows.size() == Math.max(where + 1, before + 1));
        }

        public void addColumn(Transaction t, int where, int like) {
            int before = cols.size();
            add(t, where, cols, gridPane.getColumnConstraints(), Column.builder, like);
            assert (cols.size() == Math.max(where + 1, before + 1));
        }

        /**
         * Removes one row and also removes from the pane every child whose row index is where;
         * later children move up one.
         */
        public void deleteRow(Transaction t, int where) {
            int before = rows.size();
            assert (before > 0);
            assert (where < before);
            assert (where > -1);
            delete(t, where, where + 1, rows, gridPane.getRowConstraints(), Row.builder);
            assert (rows.size() == before - 1);
        }

        public void deleteColumn(Transaction t, int where) {
            int before = cols.size();
            assert (before > 0);
            assert (where < before);
            assert (where > -1);
            delete(t, where, where + 1, cols, gridPane.getColumnConstraints(), Column.builder);
            assert (cols.size() == before - 1);
        }

        /**
         * from must be an existing row, while to may reach past the end within the limits move
         * accepts. The same Row object ends at index to.
         */
        public void moveRow(Transaction t, int from, int to) {
            int before = rows.size();
            assert (before > 0);
            assert (from < before);
            assert (to > -1);
            assert (from > -1);
            Row r = rows.get(from);
            move(t, from, to, rows, gridPane.getRowConstraints(), Row.builder);
            assert (rows.size() == before);
            assert (rows.get(to) == r);
        }

        public void moveColumn(Transaction t, int from, int to) {
            int before = cols.size();
            assert (before > 0);
            assert (from < before);
            assert (to > -1);
            assert (from > -1);
            Column c = cols.get(from);
            move(t, from, to, cols, gridPane.getColumnConstraints(), Column.builder);
            assert (cols.size() == before);
            assert (cols.get(to) == c);
        }

        /**
         * Returns the constraint to edit at index n: the wrapper's own one, or for an
         * unconstrained wrapper (which must lie past the list) a new copy of the last constraint
         * in the list, or defaults when the list is empty. For example, with 3 constraints,
         * editing row 5 gives a copy of constraint 2.
         */
        private <R extends Constrained<C>, C> C edit(List<R> colOrRows,
                List<C> constraints,
                int n,
                ConstrainedBuilder<R, C> builder) {
            R r = colOrRows.get(n);
            if (r.constraints == null) {
                int count = constraints.size();
                C like = null;
                if (count > 0) {
                    assert (n >= count);
                    like = constraints.get(count - 1);
                }
                return builder.makeConstraintFor(this, like);
            } else {
                return r.constraints;
            }
        }

        /**
         * Gets the object to edit, then registers it at the given row so that the constraint list
         * extends to cover that row.
         */
        public RowConstraints editRow(Transaction t, int row) {
            assert (row >= 0);
            assert (row < rows.size());
            RowConstraints r = edit(rows, gridPane.getRowConstraints(), row, Row.builder);

            rowConstraintEdited(t, row, r);
            return r;
        }

        public ColumnConstraints editColumn(Transaction t, int col) {
            assert (col >= 0);
            assert (col < cols.size());
            ColumnConstraints c = edit(cols, gridPane.getColumnConstraints(), col, Column.builder);

            columnConstraintEdited(t, col, c);
            return c;
        }

        /**
         * Binds edited to the given row through edited(...). The assertions check the row count is
         * unchanged and that the same Row now holds edited.
         */
        public void rowConstraintEdited(Transaction t, int row, RowConstraints edited) {
            int before = rows.size();
            assert (before > 0);
            assert (row < before);
            assert (row > -1);
            Row r = rows.get(row);
            assert (r.constraints == null || r.constraints == edited);

            edited(t, row, edited, rows, gridPane.getRowConstraints(), Row.builder);
            assert (r.constraints == edited);
            assert (rows.get(row) == r);
            assert (before == rows.size());
        }

        public void columnConstraintEdited(Transaction t, int col, ColumnConstraints edited) {
            int before = cols.size();
            assert (before > 0);
            assert (col < before);
            assert (col > -1);
            Column c = cols.get(col);
            assert (c.constraints == null || c.constraints == edited);

            edited(t, col, edited, cols, gridPane.getColumnConstraints(), Column.builder);
            assert (c.constraints == edited);
            assert (cols.get(col) == c);
            assert (before == cols.size());
        }

        /**
         * Makes both axes reach the target cell, adds the child at that cell and childIndex, then
         * trims its spans to the grid size. That size is taken before the axes are extended; for
         * example, with a 3x3 grid and column 5, w is 6, so a column span of 4 is cut to 1 and
         * removed.
         */
        public void addNode(Transaction t, Element child, int row, int col, int childIndex) {
            assert (row >= 0);
            assert (col >= 0);
            boolean wasUpdating = updating;
            assert (!wasUpdating);
            updating = true;
            try {
                int w = Math.max(col + 1, getColumnCount());
                int h = Math.max(row + 1, getRowCount());
                // Passes the target index itself as the highest index that must have a constraint,
                // so column col exists afterwards.
                ensureDimension(t, col, cols, gridPane.getColumnConstraints(), Column.builder);
                ensureDimension(t, row, rows, gridPane.getRowConstraints(), Row.builder);
                definition.addChild(gridPane, child, col, row,
                        childIndex, t);

                // if span crashes border, set it to the margin
                definition.trimRowSpanIfNeeded(gridPane, child.getNode(), h, t);
                definition.trimColumnSpanIfNeeded(gridPane, child.getNode(), w, t);
            } finally {
                updating = wasUpdating;
            }
            if (!wasUpdating) {
                update();
            }

        }

        /**
         * Growth is capped at 20 more rows; setCount applies the same cap again.
         */
        public void setRowCount(Transaction t, int rowcount) {
            assert (rowcount >= 0);
            int nrows = rows.size();
            if (rowcount > nrows + 20) {
                rowcount = nrows + 20;
            }
            setCount(t, rowcount, rows, gridPane.getRowConstraints(), Row.builder);
            assert (rows.size() == rowcount);
        }

        public void setColumnCount(Transaction t, int colcount) {
            assert (colcount >= 0);
            int ncols = cols.size();
            if (colcount == ncols) {
                return;
            }
            if (colcount > ncols + 20) {
                colcount = ncols + 20;
            }
            setCount(t, colcount, cols, gridPane.getColumnConstraints(), Column.builder);
            assert (cols.size() == colcount);
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return cols.size();
        }

        /**
         * Created on first call and then cached on this Grid.
         */
        public GridColumns getGridColumns() {
            if (gridColumns == null) {
                gridColumns = new GridColumns(this);
            }
            return gridColumns;
        }

        public GridRows getGridRows() {
            if (gridRows == null) {
                gridRows = new GridRows(this);
            }
            return gridRows;
        }
    }

    /**
     * Axis-independent editing API over one Grid axis, for callers that do not care whether they
     * edit rows or columns.
     */
    public static abstract class BaseGridDimension {

        public abstract void add(Transaction t, int where, int like);

        public abstract void delete(Transaction t, int where);

        public abstract void move(Transaction t, int from, int to);

        public abstract void setCount(Transaction t, int count);

        public abstract int getCount();

        public abstract GridDimensionType getType();

        public abstract GridAxis getAxis();

        public void sortByIndex(List<Element> elements) {
            // Sorts by the element's index on this axis; elements with no index sort before all
            // indexed ones.
            Collections.sort(elements, ElementGridIndexComparator.of(getAxis()));
        }
    }

    public static abstract class GridDimension<D extends Constrained<C>, C> extends
            BaseGridDimension {

        public abstract ObservableList<D> get();

        public abstract void constraintEdited(Transaction t, int where, C edited);
    }

    /**
     * Row-axis view that forwards every call to the matching Grid row method.
     */
    public static final class GridRows extends GridDimension<Row, RowConstraints> {

        public final Grid grid;

        private GridRows(Grid grid) {
            this.grid = grid;
        }

        @Override
        public GridDimensionType getType() {
            return grid.getRowsType();
        }

        @Override
        public ObservableList<Row> get() {
            return grid.getRows();
        }

        @Override
        public void add(Transaction t, int where, int like) {
            grid.addRow(t, where, like);
        }

        @Override
        public void delete(Transaction t, int where) {
            grid.deleteRow(t, where);
        }

        @Override
        public void move(Transaction t, int from, int to) {
            grid.moveRow(t, from, to);
        }

        @Override
        public void constraintEdited(Transaction t, int where, RowConstraints edited) {
            grid.rowConstraintEdited(t, where, edited);
        }

        @Override
        public void setCount(Transaction t, int count) {
            grid.setRowCount(t, count);
        }

        @Override
        public int getCount() {
            return grid.getRowCount();
        }

        @Override
        public GridAxis getAxis() {
            return GridAxis.ROW;
        }
    }

    /**
     * Column-axis view that forwards every call to the matching Grid column method.
     */
    public static final class GridColumns extends GridDimension<Column, ColumnConstraints> {

        public final Grid grid;

        private GridColumns(Grid grid) {
            this.grid = grid;
        }

        @Override
        public GridDimensionType getType() {
            return grid.getColumnsType();
        }

        @Override
        public ObservableList<Column> get() {
            return grid.getColumns();
        }

        @Override
        public void add(Transaction t, int where, int like) {
            grid.addColumn(t, where, like);
        }

        @Override
        public void delete(Transaction t, int where) {
            grid.deleteColumn(t, where);
        }

        @Override
        public void move(Transaction t, int from, int to) {
            grid.moveColumn(t, from, to);
        }

        @Override
        public void constraintEdited(Transaction t, int where, ColumnConstraints edited) {
            grid.columnConstraintEdited(t, where, edited);
        }

        @Override
        public void setCount(Transaction t, int count) {
            grid.setColumnCount(t, count);
        }

        @Override
        public int getCount() {
            return grid.getColumnCount();
        }

        @Override
        public GridAxis getAxis() {
            return GridAxis.COLUMN;
        }
    }

    /**
     * Builds a new Grid on each call by scanning the pane and attaching fresh weak listeners;
     * nothing here caches one Grid per pane.
     */
    public Grid getGridFor(GridPane gridPane) {
        Grid grid = new Grid(gridPane);
        return grid;

    }

    /**
     * ROW_BY_ROW reads bounds as they are, while COL_BY_COL swaps x and y. The same comparison
     * code therefore walks rows or, transposed, columns.
     */
    enum GridCourse {

        ROW_BY_ROW,
        COL_BY_COL;

        public double getMinX(Bounds b) {
            switch (this) {
                case ROW_BY_ROW:
                    return b.getMinX();
                case COL_BY_COL:
                    return b.getMinY();
                default:
                    throw new IllegalArgumentException(this + "");
            }
        }

        public double getMaxX(Bounds b) {
            switch (this) {
                case ROW_BY_ROW:
                    return b.getMaxX();
                case COL_BY_COL:
                    return b.getMaxY();
                default:
                    throw new IllegalArgumentException(this + "");
            }
        }

        public double getMinY(Bounds b) {
            switch (this) {
                case ROW_BY_ROW:
                    return b.getMinY();
                case COL_BY_COL:
                    return b.getMinX();
                default:
                    throw new IllegalArgumentException(this + "");
            }
        }

        public double getMaxY(Bounds b) {
            switch (this) {
                case ROW_BY_ROW:
                    return b.getMaxY();
                case COL_BY_COL:
                    return b.getMaxX();
                default:
                    throw new IllegalArgumentException(this + "");
            }
        }

        /**
         * Slot in the per-element int[2] built by wrap: 0 holds the row index and 1 the column
         * index.
         */
        public int index() {
            switch (this) {
                case ROW_BY_ROW:
                    return 0;
                case COL_BY_COL:
                    return 1;
                default:
                    throw new IllegalArgumentException(this + "");
            }
        }
    }

    /**
     * Orders nodes by their index on one axis; a node without an index sorts before any node that
     * has one.
     */
    private static final class NodeGridIndexComparator implements Comparator<Node> {

        static final int N1GREATER = 1;
        static final int N2GREATER = -1;
        private final GridAxis axis;

        public NodeGridIndexComparator(GridAxis axis) {
            this.axis = axis;
        }

        @Override
        public int compare(Node n1, Node n2) {
            assert (n1 != null);
            assert (n2 != null);
            if (n1 == n2) {
                return 0;
            }
            Integer i1 = axis.getIndexConstraint().getFor(n1);
            Integer i2 = axis.getIndexConstraint().getFor(n2);
            if (i1 == null && i2 == null) {
                return 0;
            } else if (i1 == null) {
                return N2GREATER;
            } else if (i2 == null) {
                return N1GREATER;
            } else if (i1 > i2) {
                return N1GREATER;
            } else if (i2 > i1) {
                return N2GREATER;
            } else {
                return 0;
            }
        }

        /**
         * Returns one shared instance per axis, so callers need not allocate.
         */
        public static NodeGridIndexComparator of(GridAxis axis) {
            switch (axis) {
                case ROW:
                    return rowIndexComparator;
                case COLUMN:
                    return columnIndexComparator;
                default:
                    throw new IllegalArgumentException(axis.toString());
            }
        }
        public static final NodeGridIndexComparator rowIndexComparator = new NodeGridIndexComparator(
                GridAxis.ROW);
        public static final NodeGridIndexComparator columnIndexComparator = new NodeGridIndexComparator(
                GridAxis.COLUMN);
    }

    /**
     * Orders nodes in reading order for the course: a node entirely past the other along the
     * course's y sorts later; if they overlap there, x decides the same way; if they overlap on
     * both, they compare equal.
     */
    static class GridCourseNodeComparator implements Comparator<Node> {

        static final int B1GREATER = 1;
        static final int B2GREATER = -1;
        private final GridCourse course;

        public GridCourseNodeComparator(GridCourse course) {
            this.course = course;
        }

        @Override
        public int compare(Node t1, Node t2) {
            Bounds b1 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(t1);
            Bounds b2 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(t2);
            int test1 = compareBounds(b1, b2);
            if (test1 != 0) {
                return test1;
            }
            int test2 = compareBounds(b2, b1);
            if (test2 != 0) {
                return -test2;
            }
            return 0;
        }

        /**
         * For example, in ROW_BY_ROW a node at y 0–20 and one at y 30–50 compare by y whatever
         * their x; two nodes at y 0–20 with x 0–40 and x 50–90 compare by x.
         */
        int compareBounds(Bounds b1, Bounds b2) {
            if (course.getMaxY(b2) <= course.getMinY(b1)) {
                return B1GREATER;
            } else if (course.getMinY(b2) >= course.getMaxY(b1)) {
                return B2GREATER;
            } else if (course.getMaxX(b2) <= course.getMinX(b1)) {
                return B1GREATER;
            } else if (course.getMinX(b2) >= course.getMaxX(b1)) {
                return B2GREATER;
            } else {
                return 0;
            }
        }
        public static final GridCourseNodeComparator rowByRow = new GridCourseNodeComparator(
                GridCourse.ROW_BY_ROW);
        public static final GridCourseNodeComparator colByCol = new GridCourseNodeComparator(
                GridCourse.COL_BY_COL);
    }

    /**
     * Compares only the minimum x of the course (minimum y for COL_BY_COL), ignoring the other
     * axis.
     */
    static class UnidimensionalCourseNodeComparator implements Comparator<Node> {

        static final int B1GREATER = 1;
        static final int B2GREATER = -1;
        private final GridCourse course;

        public UnidimensionalCourseNodeComparator(GridCourse course) {
            this.course = course;
        }

        @Override
        public int compare(Node t1, Node t2) {
            Bounds b1 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(t1);
            Bounds b2 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(t2);
            return compareBounds(b1, b2);
        }

        int compareBounds(Bounds b1, Bounds b2) {
            if (course.getMinX(b2) < course.getMinX(b1)) {
                return B1GREATER;
            }
            if (course.getMinX(b2) > course.getMinX(b1)) {
                return B2GREATER;
            }
            return 0;
        }

        public static final UnidimensionalCourseNodeComparator leftToRight =
                new UnidimensionalCourseNodeComparator(GridCourse.ROW_BY_ROW);
        public static final UnidimensionalCourseNodeComparator topToBottom =
                new UnidimensionalCourseNodeComparator(GridCourse.COL_BY_COL);
    }

    /**
     * Adapts a node comparator to Elements by comparing their nodes.
     */
    static class ElementComparator implements Comparator<Element> {

        private final Comparator<Node> comparator;

        public ElementComparator(Comparator<Node> comparator) {
            this.comparator = comparator;
        }

        @Override
        public int compare(Element e1, Element e2) {
            return comparator.compare(e1.getNode(), e2.getNode());
        }
    }

    /**
     * Element form of NodeGridIndexComparator, with one shared instance per axis.
     */
    private static final class ElementGridIndexComparator extends ElementComparator {

        private ElementGridIndexComparator(GridAxis axis) {
            super(NodeGridIndexComparator.of(axis));
        }

        public static ElementGridIndexComparator of(GridAxis axis) {
            switch (axis) {
                case ROW:
                    return rowIndexComparator;
                case COLUMN:
                    return columnIndexComparator;
                default:
                    throw new IllegalArgumentException(axis.toString());
            }
        }

        public static final ElementGridIndexComparator rowIndexComparator = new ElementGridIndexComparator(
                GridAxis.ROW);
        public static final ElementGridIndexComparator columnIndexComparator = new ElementGridIndexComparator(
                GridAxis.COLUMN);
    }

    /**
     * Element form of GridCourseNodeComparator, used by computeIndexByCourse.
     */
    static class GridCourseElementComparator extends ElementComparator {

        public GridCourseElementComparator(GridCourseNodeComparator comparator) {
            super(comparator);
        }

        public static GridCourseElementComparator of(GridCourse course) {
            switch (course) {
                case ROW_BY_ROW:
                    return rowByRow;
                case COL_BY_COL:
                    return colByCol;
                default:
                    throw new IllegalArgumentException(course.toString());
            }
        }

        /**
         * ROW maps to the row-by-row course and COLUMN to the column-by-column course.
         */
        public static GridCourseElementComparator of(GridAxis axis) {
            switch (axis) {
                case ROW:
                    return rowByRow;
                case COLUMN:
                    return colByCol;
                default:
                    throw new IllegalArgumentException(axis.toString());
            }
        }
        public static final GridCourseElementComparator rowByRow = new GridCourseElementComparator(
                GridCourseNodeComparator.rowByRow);
        public static final GridCourseElementComparator colByCol = new GridCourseElementComparator(
                GridCourseNodeComparator.colByCol);
    }

    static class UnidimensionalCourseElementComparator extends ElementComparator {

        public UnidimensionalCourseElementComparator(UnidimensionalCourseNodeComparator comparator) {
            super(comparator);
        }

        public static UnidimensionalCourseElementComparator of(GridCourse course) {
            switch (course) {
                case ROW_BY_ROW:
                    return leftToRight;
                case COL_BY_COL:
                    return topToBottom;
                default:
                    throw new IllegalArgumentException(course.toString());
            }
        }

        /**
         * HORIZONTAL orders left to right and VERTICAL top to bottom.
         */
        public static UnidimensionalCourseElementComparator of(Orientation course) {
            switch (course) {
                case HORIZONTAL:
                    return leftToRight;
                case VERTICAL:
                    return topToBottom;
                default:
                    throw new IllegalArgumentException(course.toString());
            }
        }
        public static final UnidimensionalCourseElementComparator leftToRight =
                new UnidimensionalCourseElementComparator(
                UnidimensionalCourseNodeComparator.leftToRight);
        public static final UnidimensionalCourseElementComparator topToBottom =
                new UnidimensionalCourseElementComparator(
                UnidimensionalCourseNodeComparator.topToBottom);
    }

    /**
     * Assigns each child a row index (ROW_BY_ROW) or column index (COL_BY_COL) into its int[2] in
     * indices and returns the highest index given, or -1 when there are no children. For example,
     * nodes at y 0–20, 0–20 and 40–60 get rows 0, 0, 1 and the result is 1.
     */
    int computeIndexByCourse(List<Element> children, GridCourse course,
            Map<Element, int[]> indices) {
        List<Element> sortedList = new ArrayList<Element>(children);
        GridCourseElementComparator comparator = GridCourseElementComparator.of(course);
        Collections.sort(sortedList, comparator);
        Element last = null;
        int rc = 0;
        int max = -1;
        for (int i = 0; i < sortedList.size(); i++) {
            Element cur = sortedList.get(i);
            int[] ind = indices.get(cur);
            // The first course creates the child's int[2] and the second course fills the other
            // slot of the same array.
            if (ind == null) {
                ind = new int[2];
                indices.put(cur, ind);
            }
            if (last != null && comparator.compare(last, cur) != 0) {
                Bounds b1 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(last.getNode());
                Bounds b2 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(cur.getNode());
                // A new row starts only when the current node starts at or below the previous
                // node's bottom; a difference along x alone keeps the same index.
                if (course.getMinY(b2) >= course.getMaxY(b1)) {
                    rc++;
                }

            }
            ind[course.index()] = rc;
            max = Math.max(max, rc);
            last = cur;
        }
        return max;
    }

    /**
     * Each column width is the largest local-bounds width among its children and each row height
     * the largest height. Both index slots must already be filled and the arrays sized to the
     * highest indices plus one.
     */
    void computeSizes(List<Element> children, Map<Element, int[]> indices,
            double[] columnWidth, double[] rowHeight) {
        for (Element e : children) {

            double width = e.getNode().getBoundsInLocal().getWidth();
            double height = e.getNode().getBoundsInLocal().getHeight();
            int[] ind = indices.get(e);
            int col = ind[GridCourse.COL_BY_COL.index()];
            int row = ind[GridCourse.ROW_BY_ROW.index()];
            columnWidth[col] = Math.max(columnWidth[col], width);
            rowHeight[row] = Math.max(rowHeight[row], height);
        }
    }

    /**
     * Wraps children in GridPane
     */
    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath,
            List<Element> children, Bounds childrenBounds, Transaction t) {
        // Both courses run before any arrays are sized, so columnWidth and rowHeight have maxcol+1
        // and maxrow+1 entries.
        Map<Element, int[]> indices = new HashMap<Element, int[]>();
        int maxrow = computeIndexByCourse(children, GridCourse.ROW_BY_ROW, indices);
        int maxcol = computeIndexByCourse(children, GridCourse.COL_BY_COL, indices);
        double[] columnWidth = new double[maxcol + 1];
        double[] rowHeight = new double[maxrow + 1];
        computeSizes(children, indices, columnWidth, rowHeight);
        List<ColumnConstraints> columns = FXCollections.<ColumnConstraints>observableArrayList();
        for (int i = 0; i <= maxcol; i++) {
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setHgrow(Priority.SOMETIMES);
            // The minimum width is capped at 10: content 4.5 wide gives 4.5, and content 80 wide
            // gives 10.
            if (columnWidth[i] >= 10) {
                constraint.setMinWidth(DEFAULT_MIN_WIDTH);
            } else {
                constraint.setMinWidth(columnWidth[i]);
            }
            columns.add(constraint);
        }
        List<RowConstraints> rows = FXCollections.<RowConstraints>observableArrayList();
        for (int i = 0; i <= maxrow; i++) {
            RowConstraints constraint = new RowConstraints();
            constraint.setVgrow(Priority.SOMETIMES);
            if (rowHeight[i] >= 10) {
                constraint.setMinHeight(DEFAULT_MIN_HEIGHT);
            } else {
                constraint.setMinHeight(rowHeight[i]);
            }
            rows.add(constraint);
        }
        // The children move into the new container first; then its column and row constraints are
        // set, and each child gets its computed row and column index.
        wrapInNewContainer(emptyComponent, oldParentPath, children, childrenBounds, t);
        t.setProperty(emptyComponent, emptyComponent.getNode(), PropUtils.GridPane_COLUMN_CONSTRAINTS, columns, null);
        t.setProperty(emptyComponent, emptyComponent.getNode(), PropUtils.GridPane_ROW_CONSTRAINTS, rows, null);
        for (int i = 0; i < children.size(); i++) {
            Element cur = children.get(i);
            int[] ind = indices.get(cur);
            t.setLayoutConstraintFor(cur, cur.getNode(), PropUtils.GRID_ROW_INDEX, ind[GridCourse.ROW_BY_ROW.index()]);
            t.setLayoutConstraintFor(cur, cur.getNode(), PropUtils.GRID_COLUMN_INDEX, ind[GridCourse.COL_BY_COL.index()]);
        }
    }
    
    /**
     * Places the new group at the smallest column and the smallest row among the children, with a
     * missing index counted as 0 and negatives clamped to 0. For example, children at (col 2, row
     * 1) and (col 1, row 3) put the group at column 1, row 1. The base class then moves the
     * children.
     */
    @Override
    public void wrapChildren(Element newEmptyGroup, 
            ComponentPath oldParentPath,
            List<Element> children, 
            Bounds childrenBounds, 
            Transaction t) {
        Object oldParent = oldParentPath.getTargetChild();
        assert(oldParent != null);
        assert(oldParent instanceof GridPane);
        int col = Integer.MAX_VALUE;
        int row = Integer.MAX_VALUE;
        for(Element e : children) {
            Integer i = GridPane.getColumnIndex(e.getNode());
            if (i == null) {
                i = 0;
            }
            col = Math.min(col, Math.max(0, i));
            i = GridPane.getRowIndex(e.getNode());
            if (i == null) {
                i = 0;
            }
            row = Math.min(row, Math.max(0, i));
        }
        // Still MAX_VALUE only when there are no children; the group then goes to cell 0,0.
        if (col == Integer.MAX_VALUE) {
            col = 0;
        }
        if (row == Integer.MAX_VALUE) {
            row = 0;
        }
        t.setLayoutConstraintFor(newEmptyGroup, 
                newEmptyGroup.getNode(), GridAxis.COLUMN.getIndexConstraint(), col);
        t.setLayoutConstraintFor(newEmptyGroup, 
                newEmptyGroup.getNode(), GridAxis.ROW.getIndexConstraint(), row);
        super.wrapChildren(newEmptyGroup, oldParentPath, children, childrenBounds, t);
    }

    /**
     * Unwraps child from GridPane
     */
    @Override
    public void unwrapChild(ComponentReference componentRef, Transaction t) {
        // The wrapper's indices and its children are read before super.unwrapChild removes the
        // wrapper, so each freed child can be placed in the wrapper's former cell.
        Object newParent = componentRef.getParentComponent();
        assert (newParent instanceof GridPane);
        Object oldParent = componentRef.getChildComponent();
        assert (oldParent instanceof Node);
        Integer col = GridPane.getColumnIndex((Node) oldParent);
        Integer row = GridPane.getRowIndex((Node) oldParent);
        ContainerComponentDefinition oldParentDefinition =
                ComponentDictionary.lookupContainerDefinition(oldParent.getClass());
        Collection<Node> nodes = BaseContainerComponentDefinition.wrappedChildrenNodes(
                oldParentDefinition, oldParent);
        super.unwrapChild(componentRef, t);
        for (Node n : nodes) {
            Element e = Element.forNode(n);
            assert (e != null);
            if (row != null) {
                t.setLayoutConstraintFor(
                        e, n, GridAxis.ROW.getIndexConstraint(), row);
            } else {
                assert (row != null);
            }
            if (col != null) {
                t.setLayoutConstraintFor(
                        e, n, GridAxis.COLUMN.getIndexConstraint(), col);
            } else {
                assert (col != null);
            }
        }
    }

    @Override
    public void unwrap(ComponentReference componentRef, Transaction t) {
        unwrapThisComponent(componentRef, t);
    }

    @Override
    protected boolean canUnwrap() {
        return true;
    }

    /**
     * Inserts the node at childIndex in the pane's children and then writes its row and column
     * index through the transaction.
     */
    protected void addChild(GridPane parent, Element child, int columnIndex, int rowIndex,
            int childIndex, Transaction t) {
        assert(columnIndex > -1);
        assert(rowIndex > -1);
        super.addChild(parent, child.getNode(), childIndex, t);
        t.setLayoutConstraintFor(child, child.getNode(), PropUtils.GRID_ROW_INDEX, rowIndex);
        t.setLayoutConstraintFor(child, child.getNode(), PropUtils.GRID_COLUMN_INDEX, columnIndex);
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        // Any Node is accepted, whatever its index values.
        assert container instanceof GridPane;

        return candidateChild instanceof Node;

    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        // Keeps the child's current row and column index, treating a missing one as 0, and goes
        // through Grid.addNode so the grid grows to cover that cell.
        assert (canAddChild(container, child, childIndex));
        GridPane containerPane = (GridPane) container;
        Node childNode = (Node) child;
        Element childE = Element.forNode(childNode);
        assert (childE != null);
        Integer rowIndex = GridPane.getRowIndex(childNode);
        Integer columnIndex = GridPane.getColumnIndex(childNode);
        Grid grid = getGridFor(containerPane);
        int row = rowIndex == null ? 0 : rowIndex;
        int col = columnIndex == null ? 0 : columnIndex;
        grid.addNode(t, childE, row, col, childIndex);
    }

    @Override
    public String getPresentationInfo(Object instance) {
        // Gives "columns x rows", for example "3 x 2"; for anything that is not a GridPane it
        // returns null.
        String info = null;
        if (instance instanceof GridPane) {
            GridPane gp = (GridPane) instance;
            GridPaneDesignInfo designInfo = new GridPaneDesignInfo();
            info = designInfo.getColumnCount(gp) + " x " + designInfo.getRowCount(gp);
        }
        return info;
    }

    public boolean trimRowSpanIfNeeded(GridPane gridPane, Node child,
            int maxRowCount, Transaction t) {
        return trimSpanIfNeeded(GridAxis.ROW, gridPane, child, maxRowCount, t);
    }

    public boolean trimColumnSpanIfNeeded(GridPane gridPane, Node child,
            int maxColumnCount, Transaction t) {
        return trimSpanIfNeeded(GridAxis.COLUMN, gridPane, child, maxColumnCount, t);
    }

    /**
     * Cuts the child's span on axis so it ends by maxDim and returns true when it changed the
     * span. It returns false when there is no index, no span, a span below 1, or
     * GridPane.REMAINING (Integer.MAX_VALUE).
     */
    public boolean trimSpanIfNeeded(GridAxis axis,
            GridPane gridPane, Node child, int maxDim, Transaction t) {
        assert (listChildren(gridPane).contains(child));
        assert (t != null);
        assert (!t.isClosed());
        Integer index = axis.getIndexConstraint().getFor(child);
        if (index == null) {
            return false;
        }
        Integer span = axis.getSpanConstraint().getFor(child);
        if (span == null) {
            return false;
        }
        if (span < 1) {
            return false;
        }
        if (span == Integer.MAX_VALUE) {
            return false;
        }
        // For example, index 2, span 5 and maxDim 4 give a new span of 2. A new span of 1 or less
        // removes the span constraint.
        if (index + span > maxDim) {
            int newSpan = maxDim - index;
            if (newSpan > 1) {
                t.setLayoutConstraintFor(
                        Element.forNode(child), child, axis.getSpanConstraint(),
                        newSpan);
            } else {
                t.removeLayoutConstraintFor(Element.forNode(child),
                        child, axis.getSpanConstraint());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-axis strategy that lets Grid's generic methods create wrappers, create or copy
     * constraints, name their axis and classify a constraint as percent or absolute.
     */
    private interface ConstrainedBuilder<R extends Constrained<C>, C> {

        R make(C constraints, Grid grid);

        C makeConstraintFor(Grid grid, C like);

        GridAxis getGridAxis();

        boolean isPercent(C constraints);
    }
}
