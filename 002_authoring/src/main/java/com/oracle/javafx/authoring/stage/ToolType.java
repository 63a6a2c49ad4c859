package com.oracle.javafx.authoring.stage;

/**
 * ToolType contains the possible modes a Tool implementation
 * can be registered under.
 */
public enum ToolType {
    /**
     * Display names differ from constant names; PLAY_TOOL shows as "Browse Tool".
     */
    SELECT_TOOL("Select Tool"),
    PLAY_TOOL("Browse Tool"),
    WIRE_TOOL("Wire Tool");
    
    private String displayName;

    ToolType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName(){
        return displayName;
    }   
}
