package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

@CoverageCritical
public class SelectionContext {

    /**
     * Shared zero-length arrays; every empty input is mapped to these, so an empty selection never
     * holds a fresh array and identity checks on empties stay cheap.
     */
    static final ComponentReference[] NONE = new ComponentReference[0];
    private static final int[] NOROWS = new int[0];
    /**
     * Rows and columns share one empty array; code that writes into it would affect both, which is
     * harmless only because it has no elements.
     */
    private static final int[] NOCOLS = NOROWS;
    private final Project project;

    private SelectionContext(Project project) {
        this.project = project;
    }

    /**
     * Creates a new SelectionContext which can only be used in a unit test
     *
     * @return a new SelectionContext.
     */
    public static SelectionContext create() {
        // Without a project, consistencyDiagnosis skips the user-defined checks, so this form is
        // limited to unit tests.
        assert Utils.isRunningUnitTests();
        return new SelectionContext(null);
    }

    /**
     * Creates a new SelectionContext for a project
     *
     * @return a new SelectionContext.
     */
    public static SelectionContext create(Project project) {
        assert project != null;
        return new SelectionContext(project);
    }

    // Selection model: the path to the scope and the selected elements, which
    // are all children of the scope. The scope itself is derived from the
    // scope path and cached alongside it.

    static class SelectionProperties {
        // Revision updated after every commit.
        public final SimpleIntegerProperty revisionProperty = new SimpleIntegerProperty(0);
        // Current scope.
        public final SimpleObjectProperty<Object> scopeProperty = new SimpleObjectProperty<Object>(null);
        // "Selected columns" if any for a GridPane.
        public final SimpleObjectProperty<int[]> selectedColumnsProperty = new SimpleObjectProperty<int[]>(NOCOLS);
        // "Selected rows" if any for a GridPane.
        public final SimpleObjectProperty<int[]> selectedRowsProperty = new SimpleObjectProperty<int[]>(NOROWS);

        /**
         * Never null; commit maps null or empty input to NONE before storing.
         */
        private ComponentReference[] selectedItems = NONE;
        // Current scope; all selected items are its children.
        private Object scope = null;
        private ComponentReference primary = null;
        /**
         * Never null; the empty path means the root, where scope is null.
         */
        private ComponentPath scopePath = ComponentPath.EMPTY;

        private int[] selectedRows = NOROWS;
        private int[] selectedColumns = NOCOLS;
        private final String name;

        public SelectionProperties(String name) {
            this.name = name;
        }

        /**
         * Select a component from the scope.
         *
         * @param scopePath path to the scope
         * @param primary primary selection or null if selection is empty
         * @param selected selected components, can be zero sized (empty
         * selection), one sized (single selection) or larger (multiple
         * selection). selection must be consistent with scope.
         * @return the new revision.
         */
        public int select(ComponentPath scopePath, ComponentReference primary, ComponentReference[] selected) {
            if (scopePath == null) {
                scopePath = ComponentPath.EMPTY;
            }
            // Empty input is replaced by NONE so that isSelected compares like with like and
            // repeated empty selections do not bump the revision.
            if (selected == null || selected.length == 0) {
                selected = NONE;
            }

            // Primary and selection are empty together: a null primary with items, or items
            // without a primary, is rejected.
            assert (primary == null) == (selected.length == 0);
            // primary can be null !
            assert primary == null
                    || Arrays.asList(selected).contains(primary);
            // At the root, a selected item has no parent component; below the root, its parent
            // must be the path's target.
            assert !scopePath.isEmpty()
                    || primary == null
                    || primary.getParentComponent() == null;
            assert scopePath.isEmpty()
                    || primary == null
                    || primary.getParentComponent() == scopePath.getTargetChild();
            // Scope comes from the primary's parent when there is one, else from the path target,
            // so clearing the items keeps the scope given by the path.
            Object selectionScope = primary != null ? primary.getParentComponent()
                    : scopePath.isEmpty()
                              ? null
                              : scopePath.getTargetChild();
            // A component selection always drops any grid row and column selection.
            return commit(scopePath, primary, selectionScope, selected, NOROWS, NOCOLS);
        }

        /**
         * Select a cell in a GridPane. The notion of scope and selection
         * doesn't quite apply to GridPane cells. Selected columns and selected
         * rows take immutable arrays.
         *
         * @param scopePath path to the scope
         * @param gridReference the Grid Pane element or null if selection is
         * empty
         * @return the new revision.
         */
        public int select(ComponentPath scopePath, ComponentReference gridReference, int[] rows, int[] columns) {
            if (scopePath == null) {
                scopePath = ComponentPath.EMPTY;
            }
            if (rows == null || rows.length == 0) {
                rows = NOROWS;
            }
            if (columns == null || columns.length == 0) {
                columns = NOCOLS;
            }
            // A grid reference is present exactly when at least one row or column is given; rows
            // alone or columns alone are enough.
            assert (gridReference == null) == (rows.length == 0 && columns.length == 0);
            assert (rows.length == 0 && columns.length == 0)
                    || (gridReference != null && gridReference.getChildComponent() instanceof GridPane);
            assert !scopePath.isEmpty()
                    || gridReference == null
                    || gridReference.getParentComponent() == null;
            assert scopePath.isEmpty()
                    || gridReference == null
                    || gridReference.getParentComponent() == scopePath.getTargetChild();
            // protection from aliasing from the outside.
            if (rows != selectedRows) {
                rows = copy(rows);
            }
            if (columns != selectedColumns) {
                columns = copy(columns);
            }
            Object selectionScope = gridReference != null ? gridReference.getParentComponent()
                    : scopePath.isEmpty()
                              ? null
                              : scopePath.getTargetChild();
            // The grid itself becomes the single selected item and the primary, so one-item
            // selection rules also hold for cell selections.
            return commit(scopePath, gridReference, selectionScope, single(gridReference), rows, columns);
        }

        // Single commit point for every selection change.
        private int commit(ComponentPath scopePath, ComponentReference primary,
                Object scope, ComponentReference[] selected, int[] rows, int[] columns) {
            // Make absolutely sure we are never committing a
            // null selection, null path, null rows or null columns.
            if (scopePath == null) {
                scopePath = ComponentPath.EMPTY;
            }
            if (selected == null || selected.length == 0) {
                selected = NONE;
            }
            if (rows == null || rows.length == 0) {
                rows = NOROWS;
            }
            if (columns == null || columns.length == 0) {
                columns = NOCOLS;
            }
            // Consistency, same as in select.
            // primary can be null !
            assert !scopePath.isEmpty()
                    || primary == null
                    || primary.getParentComponent() == null;
            assert scopePath.isEmpty()
                    || primary == null
                    || primary.getParentComponent() == scopePath.getTargetChild();
            // Scope and path agree: both empty at the root, or the scope is exactly the path
            // target.
            assert (scopePath.isEmpty() && scope == null)
                    || (!scopePath.isEmpty() && scope != null && scopePath.getTargetChild() == scope);
            assert (primary == null) == (selected.length == 0);
            assert scope != null || primary == null || primary.getParentComponent() == null;
            assert primary == null || Arrays.asList(selected).contains(primary);
            assert primary == null || scope == primary.getParentComponent();
            // Rows and columns may only be non-empty when the only selected item is a GridPane.
            assert primary == null
                    || (primary.getChildComponent() instanceof GridPane && selected.length == 1)
                    || rows.length == 0;
            assert primary == null
                    || (primary.getChildComponent() instanceof GridPane && selected.length == 1)
                    || columns.length == 0;
            // Reselecting the same state returns the current revision without firing any listener.
            if (isSelected(scopePath, primary, scope, selected, rows, columns)) {
                return revisionProperty.get();
            }
            // The revision rises by one per real change, for example 4 becomes 5; it is not
            // checked for int overflow.
            int revision = revisionProperty.get() + 1;
            // Store the new state, then update the properties.
            selectedItems = selected;
            this.scope = scope;
            this.primary = primary;
            selectedColumns = columns;
            selectedRows = rows;
            this.scopePath = scopePath;
            // Update revision first!
            revisionProperty.set(revision);
            // Scope is compared by identity and rows and columns by content, so these properties
            // fire only on an actual change.
            if (scope != scopeProperty.get()) {
                scopeProperty.set(scope);
            }
            if (!Arrays.equals(selectedColumnsProperty.get(), selectedColumns)) {
                selectedColumnsProperty.set(selectedColumns);
            }
            if (!Arrays.equals(selectedRowsProperty.get(), selectedRows)) {
                selectedRowsProperty.set(selectedRows);
            }
            return revision;
        }

        /**
         * Copies the state of another SelectionProperties into this one through the normal commit
         * path.
         */
        int commit(SelectionProperties pending) {
            return commit(pending.getScopePath(),
                    pending.getPrimarySelection(),
                    pending.getScope(), pending.getSelection(),
                    pending.getSelectedRows(), pending.getSelectedColumns());
        }

        /**
         * Compares scope and primary by identity and the arrays by content; cheap length checks
         * run before the full array comparisons.
         */
        boolean isSelected(ComponentPath scopePath, ComponentReference primary, Object scope, ComponentReference[] selected, int[] rows, int[] cols) {
            if (this.primary != primary) {
                return false;
            }
            if (this.scope != scope) {
                return false;
            }
            if (selectedItems.length != selected.length) {
                return false;
            }
            if (selectedRows.length != rows.length) {
                return false;
            }
            if (selectedColumns.length != cols.length) {
                return false;
            }
            if (!Arrays.equals(selectedItems, selected)) {
                return false;
            }
            if (!Arrays.equals(selectedRows, rows)) {
                return false;
            }
            if (!Arrays.equals(selectedColumns, cols)) {
                return false;
            }
            if (!Utils.equal(this.scopePath, scopePath)) {
                return false;
            }
            return true;
        }

        /**
         * Cleared means no selection at the root; an empty selection inside a scope is not
         * cleared.
         */
        public boolean isCleared() {
            return primary == null && scope == null;
        }

        public boolean isEmpty() {
            return primary == null;
        }

        /**
         * Clears the selection.
         *
         * @return the new revision.
         */
        public int clear() {
            return select(null, null, NONE);
        }

        /**
         * Changes the scope, loses the current selection if any.
         *
         * @param scopePath path to the new scope
         * @return the new revision.
         */
        public int changeScope(ComponentPath scopePath) {
            if (scopePath == null) {
                scopePath = ComponentPath.EMPTY;
            }
            Object newScope = scopePath.isEmpty() ? null : scopePath.getTargetChild();
            assert newScope == null || ComponentDictionary.lookupDefinition(newScope.getClass()) != null;
            // Changing to the current scope keeps the selection and the revision.
            if (newScope == scope && Utils.equal(this.scopePath, scopePath)) {
                // Same.
                return revisionProperty.get();
            }
            // A new scope always discards the selection and any grid rows and columns.
            return commit(scopePath, null, newScope, NONE, NOROWS, NOCOLS);
        }

        public ComponentPath getScopePath() {
            return scopePath;
        }

        public Object getScope() {
            return scope;
        }

        /**
         * Returns the stored array itself; callers must not write into it.
         */
        public ComponentReference[] getSelection() {
            return selectedItems;
        }

        public ComponentReference getPrimarySelection() {
            return primary;
        }

        /**
         * Rows and columns are handed out as copies so callers cannot change the stored arrays.
         */
        public int[] getSelectedRows() {
            return copy(selectedRows);
        }

        public int[] getSelectedColumns() {
            return copy(selectedColumns);
        }
    }

    /**
     * Snapshot of selection context used to capture document snapshots.
     */
    public static final class SelectionSnapshot {

        private final ComponentReference[] selectedItems;
        private final Handle<Object> scopeH;
        private final ComponentReference primary;
        private final ComponentPath path;
        private final int[] selectedRows;
        private final int[] selectedColumns;

        private SelectionSnapshot(ComponentPath scopePath,
                ComponentReference[] selectedItems,
                Object scope,
                ComponentReference primary,
                int[] selectedRows,
                int[] selectedColumns) {
            this.selectedItems = copy(selectedItems);
            // The scope is held through a Handle and read back with get at restore time.
            this.scopeH = Handle.make(scope);
            this.primary = primary;
            this.selectedRows = copy(selectedRows);
            this.selectedColumns = copy(selectedColumns);
            this.path = scopePath;
        }

        private ComponentReference[] getSelection() {
            return copy(selectedItems);
        }

        private void commit(SelectionProperties selection) {
            // Fresh copies are passed so the snapshot's own arrays never become the live selection
            // state.
            selection.commit(path, primary, scopeH.get(), getSelection(), copy(selectedRows), copy(selectedColumns));
        }

        private static SelectionSnapshot take(SelectionProperties selection) {
            return new SelectionSnapshot(selection.scopePath,
                    selection.selectedItems, selection.scope, selection.primary,
                    selection.selectedRows, selection.selectedColumns);
        }

        public boolean isCleared() {
            // Tests the path rather than the scope, unlike SelectionProperties.isCleared.
            return primary == null && path.isEmpty();
        }

        public boolean isEmty() {
            return primary == null;
        }

    }
    final SelectionProperties selection = new SelectionProperties("Selection");

    public void restoreSelection(SelectionSnapshot snapshot) {
        snapshot.commit(selection);
    }

    public SelectionSnapshot takeSnapshot() {
        return SelectionSnapshot.take(selection);
    }

    /**
     * Gets the current selected elements.
     *
     * @return the current selected elements.
     */
    public ComponentReference[] getSelection() {
        return selection.getSelection();
    }

    /**
     * Each selected item is joined to the current scope path, in selection order.
     */
    public ComponentPath[] getSelectionPaths() {
        // Derive paths from scope path + selected items
        ComponentPath[] pathes = new ComponentPath[selection.selectedItems.length];
        for (int i = 0; i < selection.selectedItems.length; i++) {
            pathes[i] = ComponentPath.make(selection.scopePath, selection.selectedItems[i]);
        }
        return pathes;
    }

    /**
     * Checks whether we pass consistency checking in the selection model.
     *
     * @return true if everything ok, false if a diagnostic is available.
     */
    public boolean isConsistent() {
        return consistencyDiagnosis() == null;
    }

    public boolean isCleared() {
        return selection.isCleared();
    }

    public boolean isEmpty() {
        return selection.isEmpty();
    }

    /**
     * Checks the consistency of the selection model.
     *
     * @return If consistent, returns null, otherwise a diagnosis.
     */
    public String consistencyDiagnosis() {
        ComponentPath scopePath = getScopePath();
        // Checks run in order and the first problem found is reported.
        if (!scopePath.isConsistent()) {
            return "Scope path is not consistent: " + getScopePath();
        }
        if (project != null) {
            // only check if we have a project
            for (ComponentReference c : scopePath.getPath()) {
                if (!project.isComponentUserDefined(c)) {
                    return "A component of of the scope path is not user defined: " + c + "\n in path: " + scopePath;
                }
            }
        }
        Object parent = scopePath.getTargetChild();
        if (parent != getScope()) {
            return "Scope path target is not scope: " + getScope() + "\n scope path: " + scopePath;
        }
        for (ComponentReference c : getSelection()) {
            if (!c.isConsistent()) {
                return "Selected element is not consistent: " + c + "\n scope path: " + scopePath;
            }
            if (c.getParentComponent() != parent) {
                return "Selected element parent is not scope: " + c + "\n scope path: " + scopePath;
            }
            if (project != null && !project.isComponentUserDefined(c)) {
                return "Selected element is not user defined: " + c + "\n scope path: " + scopePath;
            }
        }
        return null;
    }

    /**
     * Gets the scope of the current selection.
     *
     * @return the scope path.
     */
    public ComponentPath getScopePath() {
        return selection.getScopePath();
    }

    public ComponentReference getPrimarySelection() {
        return selection.getPrimarySelection();
    }

    public Object getScope() {
        return selection.getScope();
    }

    public int[] getSelectedRows() {
        return selection.getSelectedRows();
    }

    public int[] getSelectedColumns() {
        return selection.getSelectedColumns();
    }

    public ObservableValue<int[]> selectedRowsProperty() {
        return selection.selectedRowsProperty;
    }

    public ObservableValue<int[]> selectedColumnsProperty() {
        return selection.selectedColumnsProperty;
    }

    public ObservableValue<Object> scopeProperty() {
        return selection.scopeProperty;
    }

    public int getRevision() {
        return selection.revisionProperty.get();
    }

    public ObservableIntegerValue revisionProperty() {
        return selection.revisionProperty;
    }

    /**
     * The first reference counts as the primary; null for a null or empty array.
     */
    static ComponentReference primary(ComponentReference[] references) {
        return references == null || references.length < 1 ? null : references[0];
    }

    static ComponentReference[] nonNull(ComponentReference... references) {
        return references == null ? NONE : references;
    }

    static ComponentReference[] single(ComponentReference reference) {
        return reference == null ? NONE : new ComponentReference[]{reference};
    }

    // Make some defense copies.
    static int[] copy(int[] array) {
        assert array != null;
        if (array.length == 0) {
            return array;
        }
        int[] copy = new int[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    static ComponentReference[] copy(ComponentReference[] array) {
        assert array != null;
        if (array.length == 0) {
            return array;
        }
        ComponentReference[] copy = new ComponentReference[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    /**
     * Select one or more components from the current scope.
     *
     * @param scopePath path to the scope
     * @param actors components, must be consistent with scope. If none,
     * selection is cleared
     */
    public int select(ComponentPath scopePath, Collection<ComponentReference> actors) {
        // The primary is the collection's first element in iteration order.
        return select(scopePath, actors.toArray(new ComponentReference[actors.size()]));
    }

    public int select(ComponentPath scopePath, ComponentReference actor) {
        return select(scopePath, actor, single(actor));
    }

    /**
     * Select one or more components from the current scope. The selection can
     * be empty.
     *
     * @param scopePath path to the scope
     * @param actors components, must be consistent with scope. If not provided,
     * selection is cleared
     */
    public int select(ComponentPath scopePath, ComponentReference... actors) {
        return select(scopePath, primary(actors), nonNull(actors));
    }

    /**
     * Returns true if the selection contains supplied element.
     *
     * @param element element to be checked
     * @return true if the selection contains supplied element
     */
    public boolean contains(ComponentReference element) {
        return indexOf(element) != -1;
    }

    /**
     * Returns true if the selection contains supplied element.
     *
     * @param element element to be checked
     * @return true if the selection contains supplied element
     */
    public boolean contains(Element element) {
        return Arrays.asList(selectedElements(getSelection())).contains(element);
    }

    /**
     * Returns component position in selection
     *
     * @param element
     * @return position or -1 if not in selection
     */
    public int indexOf(ComponentReference element) {
        // Uses equals, not identity, to find the reference.
        return Arrays.asList(selection.selectedItems).indexOf(element);
    }

    /**
     * Select cells of a GridPane.
     *
     * @param scopePath path to the scope
     * @param gridElement the GridPane element or null
     */
    public int select(ComponentPath scopePath, ComponentReference gridElement, int[] selectedRows, int[] selectedColumns) {
        if (scopePath == null) {
            scopePath = ComponentPath.EMPTY;
        }
        assert scopePath != null;
        assert scopePath.isConsistent() : "Path is not consistent: " + scopePath;
        int revision = selection.select(scopePath, gridElement, selectedRows, selectedColumns);
        // Consistency is checked after the change, with the diagnosis as the assertion message.
        assert isConsistent() : consistencyDiagnosis();
        return revision;
    }

    /**
     * select items with a specific primary item.
     */
    public int select(ComponentPath scopePath, ComponentReference primary, Collection<ComponentReference> actors) {
        return select(scopePath, primary, actors.toArray(new ComponentReference[actors.size()]));
    }

    int select(ComponentPath scopePath, ComponentReference primary, ComponentReference... actors) {
        actors = nonNull(actors);
        if (scopePath == null) {
            scopePath = ComponentPath.EMPTY;
        }
        assert scopePath != null;
        assert scopePath.isConsistent() : "Path is not consistent: " + scopePath;
        assert primary != null || actors.length == 0;
        // A non-empty selection must contain the given primary.
        assert (primary == null && actors.length == 0) || Arrays.asList(actors).contains(primary);
        int revision = selection.select(scopePath, primary, actors);
        assert isConsistent() : consistencyDiagnosis();
        return revision;
    }

    /**
     * Changes the scope loses selection.
     *
     * @param scopePath path to the parent of the selection. If null, root
     */
    public int changeScope(ComponentPath scopePath) {
        if (scopePath == null) {
            scopePath = ComponentPath.EMPTY;
        }
        int revision = selection.changeScope(scopePath);
        assert isConsistent() : consistencyDiagnosis();
        return revision;
    }

    /**
     * Clears selection context.
     */
    public int clear() {
        int revision = selection.clear();
        assert isConsistent() : consistencyDiagnosis();
        return revision;
    }

    /**
     * Checks if this selection context is considered to be the same selection.
     *
     * @param selected selection target with paths
     * @return true if same
     */
    public boolean isSameSelection(ComponentPath[] selected) {
        ComponentPath scopePath = getScopePath();
        ComponentReference[] selectedRefs = getSelection();
        if (selected == null || selected.length == 0) {
            // Same if selection context is empty.
            return selectedRefs.length == 0;
        }
        if (selectedRefs.length != selected.length) {
            return false;
        }
        // Order matters: the same items in a different order are not the same selection.
        for (int i = 0; i < selectedRefs.length; i++) {
            if (!scopePath.equals(selected[i].getParentPath())) {
                return false;
            }
            if (!selectedRefs[i].equals(selected[i].getTargetReference())) {
                return false;
            }
        }
        return true;
    }

    public ComponentPath getPasteParentPath(Selection.PasteMethod pasteMethod, Node projectRoot) {
        ComponentReference[] selectedItems = getSelection();
        ComponentReference selected;
        // Falls back to the first item if no primary is set, though select keeps the two in step.
        if (selectedItems.length == 0) {
            selected = null;
        } else if (getPrimarySelection() != null) {
            selected = getPrimarySelection();
        } else {
            selected = selectedItems[0];
        }
        ComponentPath scopePath = getScopePath();
        // At the root, pasting goes under the project root node.
        ComponentPath parentPath = scopePath.isEmpty()
                ? ComponentPath.root(projectRoot)
                : scopePath;
        if (selected == null) {
            return parentPath;
        } else if (pasteMethod == Selection.PasteMethod.SPECIAL) {
            return ComponentPath.make(scopePath, selected);
        } else {
            return parentPath;
        }
    }

    /**
     * References with no Element are skipped, so the result may be shorter than the input.
     */
    public static Element[] selectedElements(ComponentReference[] selection) {
        List<Element> selected = Utils.newList();
        for (ComponentReference cr : selection) {
            Element e = Element.forChildComponent(cr);
            if (e != null) {
                selected.add(e);
            }
        }
        return selected.toArray(new Element[selected.size()]);
    }

    public FxCoord getInsertionPoint(Selection.PasteMethod pasteMethod, Node parent, PixelRounding rounding) {
        // A special paste, or a paste with no selected elements, goes at the scene center of the
        // parent.
        if (pasteMethod == Selection.PasteMethod.SPECIAL) {
            return Utils.sceneCenter(parent, rounding);
        } else {
            Element[] selectedItems = selectedElements(getSelection());
            if (selectedItems.length == 0) {
                return Utils.sceneCenter(parent, rounding);
            } else {
                assert Element.forNode(parent) != null;
                return Utils.topLeftInScene(Element.forNode(parent), selectedItems, rounding);
            }
        }
    }

    public ComponentPath lookupComponent(Object component) {
        ComponentReference[] items = getSelection();
        int i = 0;
        // Matches the child component by identity; returns null when it is not selected.
        for (; i < items.length && items[i].getChildComponent() != component; i++) {
            // nothing
        }
        final ComponentPath result;
        if (i < items.length) {
            assert items[i].getChildComponent() == component;
            result = ComponentPath.make(getScopePath(), items[i]);
        } else {
            result = null;
        }
        return result;
    }

    public void select(ComponentPath componentPath) {
        assert componentPath != null;
        assert componentPath.isConsistent() : "Path is not consistent: " + componentPath;
        // The path needs at least one step; its last reference is selected within its parent path.
        assert componentPath.getPath().size() >= 1;
        ComponentReference componentRef = componentPath.getTargetReference();
        ComponentPath scopePath = componentPath.getParentPath();
        select(scopePath, componentRef);
    }
}
