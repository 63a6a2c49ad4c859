/*
 * Holds one cell of the responsive grid: an optional content node, an inner GridRow of child spans
 * and any number of nested rows, laid out top to bottom at the cell's full inner width. span and
 * offset give the cell's column count and shift inside its parent GridRow, defaulting to one
 * column and no offset. Changes to content and to the nested rows go through refreshChildren,
 * which rebuilds the scene children in that order and sets each row's parentSpan, the link
 * GridRow.isStacked climbs through.
 */
package com.gluonhq.charm.glisten.layout.responsive.grid;

import javafx.beans.DefaultProperty;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

@DefaultProperty(value="content")
public class GridSpan extends Region {

    GridRow parentRow;
    private final Span span;
    private final Offset offset;
    private final GridRow innerRow;
    private final ObservableList<GridRow> nestedRows;

    public GridSpan(@NamedArg(value = "span") Span span) {
        this(span, null);
    }

    public GridSpan(@NamedArg(value = "span") Span span, Node content) {
        this(span, Offset.OFFSET_0, content);
    }

    public GridSpan(@NamedArg(value = "span") Span span, @NamedArg(value = "offset") Offset offset, @NamedArg(value = "content") Node content) {
        this(span, offset, content, (GridSpan[]) null);
    }

    public GridSpan(@NamedArg(value = "span") Span span, @NamedArg(value = "offset") Offset offset, Node content, GridSpan... elements) {
        getStyleClass().add("grid-span"); //NOI18N
        this.span = (span == null) ? Span.SPAN_1 : span;
        this.offset = (offset == null) ? Offset.OFFSET_0 : offset;
        nestedRows = FXCollections.observableArrayList();

        nestedRows.addListener((ListChangeListener.Change<? extends GridRow> c) -> {
            refreshChildren();
        });
        // The inner row must exist before setContent, because a content change runs
        // refreshChildren, which adds innerRow to the children.
        innerRow = new GridRow(elements);
        innerRow.parentSpan = this;
        setContent(content);
        // Setting null on a property that is already null fires no invalidation, so this call is
        // what first adds innerRow when there is no content.
        refreshChildren();
    }

    private final ObjectProperty<Node> content = new SimpleObjectProperty<Node>(this, "content") {
        @Override
        protected final void invalidated() {
            refreshChildren();
        }
    };

    public final ObjectProperty<Node> contentProperty() {
        return content;
    }

    public final Node getContent() {
        return content.get();
    }

    public final void setContent(Node content) {
        this.content.set(content);
    }

    public final Span getSpan() {
        return span;
    }

    public final Offset getOffset() {
        return offset;
    }

    public final ObservableList<GridSpan> getSpans() {
        return innerRow.getSpans();
    }

    public final ObservableList<GridRow> getNestedRows() {
        return nestedRows;
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth() - (snappedLeftInset() + snappedRightInset());
        double height = getHeight() - (snappedTopInset() + snappedBottomInset());
        double x = snappedLeftInset();
        double y = snappedTopInset();
        Node content = getContent();
        if (content != null) {
            // Content gets at least its minimum height even when its preferred height is smaller.
            double h = Math.max(content.minHeight(width), content.prefHeight(width));
            content.resizeRelocate(x, y, width, h);
            y += h;
        }
        double h = innerRow.prefHeight(width);
        innerRow.resizeRelocate(x, y, width, h);
        y += h;
        int size = nestedRows.size();
        for (int i = 0; i < size; i++) {
            GridRow rn = nestedRows.get(i);
            h = rn.prefHeight(width);
            rn.resizeRelocate(x, y, width, h);
            y += h;
        }
    }

    @Override
    protected double computePrefHeight(double width) {
        double w = width - (snappedLeftInset() + snappedRightInset());
        Node content = getContent();
        double h = (content == null) ? 0 : Math.max(content.minHeight(w), content.prefHeight(w));
        // Calling computePrefHeight directly also recomputes the inner row's rowCount, which that
        // row's layoutChildren reads to size each line.
        double h1 = innerRow.computePrefHeight(w);
        double h2 = 0.0;
        int size = nestedRows.size();
        for (int i = 0; i < size; i++) {
            h2 += nestedRows.get(i).prefHeight(w);
        }
        // For example, content of 40, an inner row of 160 and one nested row of 60 give 260 plus
        // the top and bottom insets.
        return h + h1 + h2 + snappedTopInset() + snappedBottomInset();
    }

    @Override
    protected double computeMaxHeight(double width) {
        return computePrefHeight(width);
    }

    private void refreshChildren() {
        getChildren().clear();
        if (getContent() != null) {
            getChildren().addAll(getContent());
        }
        getChildren().add(innerRow);
        getChildren().addAll(nestedRows);
        // Nested rows need parentSpan so that their isStacked check can reach this span; the inner
        // row's link is set once in the constructor.
        nestedRows.stream().forEach((rn) -> {
            rn.parentSpan = this;
        });
    }
}
