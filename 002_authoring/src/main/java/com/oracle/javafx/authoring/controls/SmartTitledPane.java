/*
 * Titled pane that collapses on the Left arrow key and expands on Right, leaving other keys alone.
 * The handler occupies onKeyPressed, so a later setOnKeyPressed call replaces this behaviour.
 */
package com.oracle.javafx.authoring.controls;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * brief Title pane that can be expanded or collapsed with the arrow keys
 */
public class SmartTitledPane extends TitledPane {

    public SmartTitledPane() {
        this("", null);
    }

    public SmartTitledPane(String text, Node content) {
        super(text, content);
        setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.LEFT)) {
                    setExpanded(false);
                } else if (event.getCode().equals(KeyCode.RIGHT)) {
                    setExpanded(true);
                }
            }
        });
    }
}
