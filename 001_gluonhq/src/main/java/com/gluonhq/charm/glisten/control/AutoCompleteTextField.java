package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.AutoCompletePopupSkin;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * A text field that offers completions: the completer maps the typed text to a list of results,
 * shown in a popup below the field. Picking a result sets the text and the value.
 */
public class AutoCompleteTextField<T> extends TextInput {

    public AutoCompleteTextField() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        // The skin stores a picked result in the properties; it becomes the value and the entry
        // is taken out again.
        getProperties().addListener((MapChangeListener<Object, Object>) c -> {
            // Only the addition of this one key counts; the removal below fires a change that is
            // ignored here.
            if (c.wasAdded() && AutoCompletePopupSkin.SET_VALUE_KEY.equals(c.getKey())) {
                @SuppressWarnings("unchecked")
                T picked = (T) c.getValueAdded();
                // With the key taken out, the next pick, even of the same result, arrives as a new
                // addition.
                getProperties().remove(AutoCompletePopupSkin.SET_VALUE_KEY);
                // The value is set after the entry is gone, so listeners on the value see a clean
                // properties map.
                value.set(picked);
            }
        });
    }

    /**
     * Runs off the FX thread, so it must not touch the scene graph.
     */
    private final ObjectProperty<Function<String, List<T>>> completer = new SimpleObjectProperty<>(this, "completer");
    public final ObjectProperty<Function<String, List<T>>> completerProperty() { return completer; }
    public final Function<String, List<T>> getCompleter() { return completer.get(); }
    public final void setCompleter(Function<String, List<T>> value) { completer.set(value); }

    /**
     * Turns a result into text; without one, the result's toString is used.
     */
    private final ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<>(this, "converter");
    public final ObjectProperty<StringConverter<T>> converterProperty() { return converter; }
    public final StringConverter<T> getConverter() { return converter.get(); }
    public final void setConverter(StringConverter<T> value) { converter.set(value); }

    /**
     * By default each result is shown as a Label with the converted text.
     */
    private final ObjectProperty<Function<T, Node>> resultNodeFactory = new SimpleObjectProperty<>(this, "resultNodeFactory", result -> {
        // The converter is read for each result, so changing it affects later results only.
        Label label = new Label(getConverter() == null ? String.valueOf(result) : getConverter().toString(result));
        label.setMaxWidth(Double.MAX_VALUE);
        // This tag lets the skin tell a label from the default factory apart from user-made nodes.
        label.setUserData(AutoCompletePopupSkin.DEFAULT_RESULT_NODE_FACTORY_KEY);
        return label;
    });
    public final ObjectProperty<Function<T, Node>> resultNodeFactoryProperty() { return resultNodeFactory; }
    public final Function<T, Node> getResultNodeFactory() { return resultNodeFactory.get(); }
    public final void setResultNodeFactory(Function<T, Node> value) { resultNodeFactory.set(value); }

    /**
     * How long typing must pause before a search starts. The skin reads it once, when created.
     */
    private final ObjectProperty<Duration> completerWaitDuration = new SimpleObjectProperty<>(this, "completerWaitDuration", Duration.millis(250));
    public final ObjectProperty<Duration> completerWaitDurationProperty() { return completerWaitDuration; }
    public final Duration getCompleterWaitDuration() { return completerWaitDuration.get(); }
    public final void setCompleterWaitDuration(Duration value) { completerWaitDuration.set(value); }

    public enum CompleterMode {
        /** A search starts whenever typing pauses. */
        SEARCH_AUTOMATICALLY,
        /** A search starts only when search() is called. */
        SEARCH_ON_REQUEST
    }

    private final ObjectProperty<CompleterMode> completerMode = new SimpleObjectProperty<>(this, "completerMode", CompleterMode.SEARCH_AUTOMATICALLY);
    public final ObjectProperty<CompleterMode> completerModeProperty() { return completerMode; }
    public final CompleterMode getCompleterMode() { return completerMode.get(); }
    public final void setCompleterMode(CompleterMode value) { completerMode.set(value); }

    /**
     * The result last picked from the popup.
     */
    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");
    public final ObjectProperty<T> valueProperty() { return value; }
    /**
     * valueProperty is public and writable, so the value may also come from outside a pick.
     */
    public final T getValue() { return value.get(); }

    /**
     * Runs the completer on the current text and shows its results.
     */
    public final void search() {
        // This only fires ON_SEARCH at the field; the search happens wherever that event is
        // handled.
        fireEvent(new AutoCompleteEvent(AutoCompleteEvent.ON_SEARCH));
    }

    public static class AutoCompleteEvent extends Event {

        public static final EventType<AutoCompleteEvent> ANY = new EventType<>(Event.ANY, "AUTO_COMPLETE");
        public static final EventType<AutoCompleteEvent> ON_SEARCH = new EventType<>(ANY, "ON_SEARCH");

        public AutoCompleteEvent(EventType<AutoCompleteEvent> eventType) {
            super(eventType);
        }
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AutoCompletePopupSkin<>(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "auto-complete-text-field";

}
