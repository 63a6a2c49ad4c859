package com.oracle.javafx.authoring.metadata;

/**
 * Abstract designed for visualizing property values
 */
public abstract class PropertyVisualizer {
    
}
