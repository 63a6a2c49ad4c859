package com.gluonhq.charm.glisten.layout.responsive.grid;

/**
 * How many of the grid's 12 columns a GridSpan takes.
 */
public enum Span {
    SPAN_1, SPAN_2, SPAN_3, SPAN_4, SPAN_5, SPAN_6, SPAN_7, SPAN_8, SPAN_9, SPAN_10, SPAN_11, SPAN_12;

    /**
     * Ordinal plus one, so SPAN_1 takes 1 column and SPAN_12 takes all 12.
     */
    public int getSpan() {
        return ordinal() + 1;
    }
}
