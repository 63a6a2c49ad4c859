/*
 * Holds the state shared by every message kind as JavaFX properties: the text, how long it stays
 * and an id, while displaying and cancelling it are left wholly to subclasses through show and
 * cancel. Each setter writes into its property, so listeners or bindings on the property objects
 * see every change.
 */
package com.gluonhq.charm.glisten.control;

import com.sun.javafx.beans.IDProperty;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

@IDProperty("id")
public abstract class Message {

    /**
     * Two and three and a half seconds, offered as ready values for setDuration.
     */
    public static final Duration LENGTH_SHORT = new Duration(2000);
    public static final Duration LENGTH_LONG = new Duration(3500);
    
    private final StringProperty message = new SimpleStringProperty();

    public final void setMessage(String value) {
        message.set(value);
    }

    public final String getMessage() {
        return message.get();
    }

    public final StringProperty messageProperty() {
        return message;
    }

    /**
     * Starts as null; neither constant is applied by default, so code reading getDuration must
     * handle null.
     */
    private final ObjectProperty<Duration> duration= new SimpleObjectProperty<>();

    public final void setDuration(Duration value) {
        this.duration.set(value);
    }

    public final Duration getDuration() {
        return duration.get();
    }

    public final ObjectProperty<Duration> durationProperty() {
        return duration;
    }
    
    private final StringProperty id = new SimpleStringProperty();

    public final StringProperty idProperty() {
        return id;
    }

    public final void setId(String id) {
        this.id.setValue(id);
    }

    public final String getId() {
        return id.get();
    }
    
    public abstract void show();

    public abstract void cancel();
}
