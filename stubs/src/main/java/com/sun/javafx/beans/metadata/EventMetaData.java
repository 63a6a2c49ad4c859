// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.EventMetaData, gone from JavaFX 21: an onXxx event
// handler property of a JavaFX class; its type is the raw EventHandler class.
package com.sun.javafx.beans.metadata;

import javafx.event.EventHandler;

public class EventMetaData extends PropertyMetaData {

    EventMetaData(String name, String category, Mutability mutability) {
        super(name, category, EventHandler.class, mutability);
    }
}
