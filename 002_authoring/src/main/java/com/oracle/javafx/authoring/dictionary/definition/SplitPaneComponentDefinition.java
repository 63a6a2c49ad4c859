/*
 * Models a SplitPane whose items form an ordered list of children, with the divider positions kept
 * in step with that list. Adding or removing a child edits SplitPane_ITEMS through a Transaction
 * and then rewrites SplitPane_DIVIDER_POSITIONS, recording the old array next to the new one. To
 * wrap a selection, the code sorts the elements by position, and sortChildren picks the
 * orientation by counting the distinct columns and rows the elements fall into. That orientation
 * is set before the elements move into the new pane, and the presentation label names it.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ParentControlComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.SplitPane;

public class SplitPaneComponentDefinition extends ParentControlComponentDefinition {

    @Override
    public Class<? extends SplitPane> getInstanceClass() {
        return SplitPane.class;
    }

    @Override
    public List<? extends Object> listChildren(final Object container) {
        assert container instanceof SplitPane;
        final SplitPane splitPane = (SplitPane) container;
        return Utils.newList(splitPane.getItems());
    }

    @Override
    public boolean canAddChild(final Object container, final Object candidateChild, final int candidateIndex) {
        assert container instanceof SplitPane;
        // Any Node is accepted, and the index is not range-checked here.
        return candidateChild instanceof Node;
    }

    @Override
    public void addChild(final Object container, final Object child, final int childIndex, final Transaction t) {
        assert canAddChild(container, child, childIndex);
        final Element parentE = Element.forNode((SplitPane) container);
        final Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        // The divider positions are read before the item is added, so newpos is computed from the
        // array that matches the old item count.
        final double[] dividerpos = ((SplitPane) container).getDividerPositions();
        // Before the child joins the pane, its position is reset to 0,0 with integer rounding.
        NodePosition.setXYInTransaction(childE, (Node) child, 0d, 0d, PixelRounding.INTEGER, t);
        t.addElementChildToList(parentE, childE, PropUtils.SplitPane_ITEMS, childIndex);
        // The size is checked after the add, so the first child creates no divider. Each later
        // child inserts one tied to childIndex; for example, adding a second item at index 1 turns
        // an empty array into one divider.
        if (((SplitPane) container).getItems().size() > 1) {
            // add a divider once there are at least two items in the split
            final double[] newpos = Utils.addOneDivider(dividerpos, childIndex, PixelRounding.PROPORTION);
            t.setProperty(parentE, container, PropUtils.SplitPane_DIVIDER_POSITIONS, newpos, dividerpos);
        }
    }

    @Override
    public void removeChild(final Object container, final Object child, final Transaction t) {
        assert listChildren(container).contains(child);
        final Element parentE = Element.forNode((SplitPane) container);
        final Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        final double[] dividerpos = ((SplitPane) container).getDividerPositions();
        // The index is taken before removal, because indexOf would return -1 once the child is
        // gone.
        final int childIndex = ((SplitPane) container).getItems().indexOf(child);
        t.removeElementChildFromList(parentE, childE, getIndexedChildProp(container));
        // A pane with a single item has no dividers, so the array is left alone. Otherwise one
        // divider tied to the removed child's index is dropped, and the old array is kept for
        // undo.
        if (dividerpos.length > 0) {
            final double[] newpos = Utils.removeOneDivider(dividerpos, childIndex, PixelRounding.PROPORTION);
            t.setProperty(parentE, container, PropUtils.SplitPane_DIVIDER_POSITIONS, newpos, dividerpos);
        }
    }

    @Override
    public Prop getIndexedChildProp(final Object component) {
        assert getInstanceClass().isInstance(component);
        assert component instanceof SplitPane;
        return PropUtils.SplitPane_ITEMS;
    }

    @Override
    public Parent createEmptyContainer() {
        return new SplitPane();
    }

    @Override
    public void wrap(final Element emptyComponent, final ComponentPath oldParentPath, final List<Element> children,
            final Bounds childrenBounds, final Transaction t) {
        assert emptyComponent != null;
        assert emptyComponent.getNode() instanceof SplitPane;
        // Sorting happens on a copy, so the caller's list keeps its order.
        final List<Element> sorted = new ArrayList<>(children);
        final Orientation orientation = sortChildren(sorted);
        ((SplitPane) emptyComponent.getNode()).setOrientation(orientation);
        wrapInNewContainer(emptyComponent, oldParentPath, sorted, childrenBounds, t);
    }

    @Override
    public void unwrap(final ComponentReference componentRef, final Transaction t) {
        unwrapThisComponent(componentRef, t);
    }

    @Override
    protected boolean canUnwrap() {
        return true;
    }

    @Override
    public String getPresentationInfo(final Object instance) {
        assert instance instanceof SplitPane;
        final String info;
        if (Orientation.HORIZONTAL.equals(((SplitPane) instance).getOrientation())) {
            info = "(Horizontal Flow)";
        } else {
            info = "(Vertical Flow)";
        }
        return info;
    }

    /**
     * Sorts the list in place with the course's comparator, then walks neighbouring pairs. The
     * count rises whenever two neighbours compare unequal and the later one starts at or past the
     * end of the earlier one along the course. It returns the highest count reached: 0 for a
     * single element, -1 for an empty list. For example, three non-overlapping elements that the
     * comparator separates give 2.
     */
    int sortAndcomputeSizeByCourse(final List<Element> unsorted, final GridPaneComponentDefinition.GridCourse course) {
        final GridPaneComponentDefinition.GridCourseElementComparator comparator = GridPaneComponentDefinition.GridCourseElementComparator.of(course);
        Collections.sort(unsorted, comparator);
        Element last = null;
        int rc = 0;
        int max = -1;
        for (int i = 0; i < unsorted.size(); i++) {
            final Element cur = unsorted.get(i);
            if (last != null && comparator.compare(last, cur) != 0) {
                final Bounds b1 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(last.getNode());
                final Bounds b2 = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(cur.getNode());
                if (course.getMinY(b2) >= course.getMaxY(b1)) {
                    rc++;
                }
            }
            max = Math.max(max, rc);
            last = cur;
        }
        return max;
    }

    private Orientation sortChildren(final List<Element> unsorted) {
        // Each call sorts the list in place, so the list keeps the order of the last sort applied
        // before returning.
        final int cols = sortAndcomputeSizeByCourse(unsorted, GridPaneComponentDefinition.GridCourse.COL_BY_COL);
        if (cols == unsorted.size()) {
            return Orientation.HORIZONTAL;
        }
        final int rows = sortAndcomputeSizeByCourse(unsorted, GridPaneComponentDefinition.GridCourse.ROW_BY_ROW);
        if (rows == unsorted.size()) {
            return Orientation.VERTICAL;
        }
        // Falls back to the course with the larger count, with ties going to horizontal, then
        // re-sorts the list along that single axis so the item order follows the chosen
        // orientation.
        final Orientation orientation = (cols >= rows) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        Collections.sort(unsorted, GridPaneComponentDefinition.UnidimensionalCourseElementComparator.of(orientation));
        return orientation;
    }
}
