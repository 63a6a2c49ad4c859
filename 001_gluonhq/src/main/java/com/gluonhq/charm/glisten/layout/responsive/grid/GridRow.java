/*
 * Lays out GridSpan children as a responsive row of twelve equal columns, placing each span after
 * the previous one and wrapping to a new line when the columns would pass twelve. When the
 * outermost enclosing GridSpan has less than 767 of content width, every span takes the full width
 * and the spans stack vertically instead. computePrefHeight counts the wrapped lines into
 * rowCount, and layoutChildren divides the height by that count, so layout depends on an earlier
 * height computation.
 */
package com.gluonhq.charm.glisten.layout.responsive.grid;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

@DefaultProperty(value = "spans")
public class GridRow extends Region {

    GridSpan parentSpan;
    private final ObservableList<GridSpan> spans;
    /**
     * Number of lines counted by the last computePrefHeight call; layoutChildren reads it to split
     * the height, and it stays 1 in stacked mode.
     */
    private int rowCount = 1;

    public GridRow() {
        this(null);
    }

    public GridRow(GridSpan... elements) {
        getStyleClass().add("grid-row"); //NOI18N
        spans = FXCollections.observableArrayList();
        
        // Any change rebuilds the children in list order and points each span back at this row,
        // which is the link isStacked climbs through from nested rows to the outermost span.
        spans.addListener((ListChangeListener.Change<? extends GridSpan> c) -> {
            getChildren().setAll(spans);
            spans.stream().forEach((rn) -> {
                rn.parentRow = this;
            });
        });
        if (elements != null) {
            spans.addAll(elements);
        }
    }

    public final ObservableList<GridSpan> getSpans() {
        return spans;
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth() - (snappedLeftInset() + snappedRightInset());
        double height = getHeight() - (snappedTopInset() + snappedBottomInset());
        double x = snappedLeftInset();
        double y = snappedTopInset();
        double oy = y;
        if (isStacked()) {
            int size = spans.size();
            for (int i = 0; i < size; i++) {
                GridSpan rn = spans.get(i);
                double h = rn.prefHeight(width);
                rn.resizeRelocate(x, y, width, h);
                y += h;
            }
        } else {
            int span = 0;
            // the row is divided into 12 columns
            double w = width / 12.0;
            double h = (height - oy) / rowCount;
            int size = spans.size();
            // With width 1200 (w = 100) and spans of 6, 4 and 4 columns with no offset, the first
            // goes at x 0, the second at x 600 (total 10), and the third would reach 14, so it
            // wraps to x 0 one line down.
            for (int i = 0; i < size; i++) {
                GridSpan rn = spans.get(i);
                int rspan = rn.getSpan().getSpan();
                int roff = rn.getOffset().getOffset();
                // A span that would pass column 12 starts a new line at x 0, and the column
                // count restarts at that span's own width.
                if (span + rspan + roff > 12) {
                    span = rspan + roff;
                    x = 0.0;
                    y += h;
                } else {
                    span += rspan + roff;
                    x += roff * w;
                }
                double sw = rspan * w;
                rn.resizeRelocate(x, y, sw, h);
                x += sw;
            }
        }
    }

    @Override
    protected double computePrefHeight(double width) {
        final boolean stacked = isStacked();
        double w = width / 12.0;
        double page = 0;
        int span = 0;
        rowCount = 1;
        int size = spans.size();
        for (int i = 0; i < size; i++) {
            double sw = 0;
            GridSpan rn = spans.get(i);
            int rspan = rn.getSpan().getSpan();
            int roff = rn.getOffset().getOffset();
            if (stacked) {
                sw = width;
            } else {
                sw = rspan * w;
            }
            double h = rn.prefHeight(sw);
            if (stacked) {
                page += h;
            } else {
                if (span + rspan + roff > 12) {
                    span = rspan + roff;
                    rowCount++;
                    // page keeps the tallest span across all lines, not per line, so heights 50
                    // and 80 on one line and 30 on the next give page 80, rowCount 2 and 160 plus
                    // insets.
                    page = Math.max(page, h);
                } else {
                    span += rspan + roff;
                    page = Math.max(page, h);
                }
            }
        }
        return page * rowCount + snappedTopInset() + snappedBottomInset();
    }

    @Override
    protected double computeMaxHeight(double width) {
        return computePrefHeight(width);
    }

    // Walks up to the outermost span; the layout is stacked when its content width is below 767
    final boolean isStacked() {
        GridRow row = this;
        do {
            if (row.parentSpan == null) {
                throw new IllegalStateException("parentSpan should never be null");
            }
            GridSpan gn = row.parentSpan;
            
            GridRow parentRow = gn.parentRow;
            if (parentRow != null) {
                row = parentRow;
                continue;
            }
            // This is the span's current laid-out width, so before its first layout pass it is 0
            // and the row counts as stacked.
            double nodeWidth = gn.getWidth() - (gn.snappedLeftInset() + gn.snappedRightInset());
            if (nodeWidth < 767.0) {
                return true;
            }
            return false;
        } while (true);
    }
}
