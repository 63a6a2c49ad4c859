package com.gluonhq.charm.glisten.layout.responsive.grid;

/**
 * How many of the grid's 12 columns are left empty before a GridSpan.
 */
public enum Offset {
    OFFSET_0, OFFSET_1, OFFSET_2, OFFSET_3, OFFSET_4, OFFSET_5, OFFSET_6, OFFSET_7, OFFSET_8, OFFSET_9, OFFSET_10, OFFSET_11;

    /**
     * The ordinal is the column count: OFFSET_3 leaves 3 columns empty. Reordering the constants
     * changes every offset.
     */
    public int getOffset() {
        return ordinal();
    }
}
