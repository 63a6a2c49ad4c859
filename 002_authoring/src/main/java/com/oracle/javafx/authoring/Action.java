package com.oracle.javafx.authoring;

/**
 * A menu action offered by a value editor (see SlotValueEditor.contentActions).
 */
public class Action {
}
