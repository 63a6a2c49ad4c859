package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.stage.ToolType;

/**
 * One tool the frame can have as its current tool (the selection tool, the browse/play tool...):
 * the tool bar's buttons and the message bar compare the frame's current ToolItem with these by
 * identity, and show its name.
 */
public class ToolItem {

    private final ToolType type;

    /**
     * Make one instance per tool and keep it, because comparisons are by identity.
     */
    public ToolItem(ToolType type) {
        this.type = type;
    }

    /** The kind of stage tool this item selects. */
    public ToolType getType() {
        return type;
    }

    /** The tool's display name, e.g. "Select Tool". */
    @Override
    public String toString() {
        // This is the text a button or list cell shows for the tool.
        return type.getDisplayName();
    }
}
