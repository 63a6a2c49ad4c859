/*
 * Builder that builds a SmartTitledPane: build creates one with no text or content, then the
 * inherited applyTo copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.TitledPaneBuilder;

/**
 * brief Builder class of SmartTitledPane
 * @see com.oracle.javafx.authoring.controls.SmartTitledPane
 */
public class SmartTitledPaneBuilder extends TitledPaneBuilder<SmartTitledPaneBuilder> {

    protected SmartTitledPaneBuilder() {
    }

    public static SmartTitledPaneBuilder create() {
        return new SmartTitledPaneBuilder();
    }

    @Override
    public SmartTitledPane build() {
        SmartTitledPane titledPane = new SmartTitledPane();
        super.applyTo(titledPane);
        return titledPane;
    }
}
