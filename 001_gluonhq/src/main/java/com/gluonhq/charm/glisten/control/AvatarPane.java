/*
 * Holds a list of items, a currently shown value, a collapsible expanded state, and factories that
 * turn an item into an Avatar or a content Node. This class only stores the factories and the exit
 * action and never calls them; AvatarPaneSkin, created as the default skin, receives the control.
 * The constructor wraps the given list in the items property and preselects its first element,
 * after which value and items change independently. Expansion is guarded: expanded starts true and
 * collapsible false, so setCollapsible(true) must come before setExpanded(false). The user agent
 * stylesheet is loaded on first request and cached in a static field shared by every instance.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.AvatarPaneSkin;
import com.gluonhq.impl.charm.glisten.util.StylesheetLoader;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;

/**
 * An AvatarPane is a Control that represents a collection of items.
 * On the top of the Pane one of these items is viewed, represented by some
 * avatar. Optionally, a series of other avatars, corresponding to all the
 * items in the collection, can be expanded.
 *
 */
@DefaultProperty("items")
public class AvatarPane<T> extends Control {

    public AvatarPane() {
        // Starts with an empty list, so no value is preselected and getValue() returns null.
        this(FXCollections.observableArrayList());
    }
    
    public AvatarPane(ObservableList<T> items) {
        super();
        getStyleClass().add(DEFAULT_STYLE_CLASS);

        this.items.setValue(items);
        // The list must not be null, or isEmpty throws a NullPointerException. With items [a, b,
        // c], value becomes a; with an empty list, value stays null.
        if (!items.isEmpty()) {
            setValue(items.get(0));
        }
    }

    private final ListProperty<T> items = new SimpleListProperty<>(this, "items");
    public final ListProperty<T> itemsProperty() { return items; }
    public final ObservableList<T> getItems() { return items.get(); }
    public final void setItems(ObservableList<T> value) { items.set(value); }


    private final ObjectProperty<Callback<T, Avatar>> avatarFactory = new SimpleObjectProperty<>(this, "avatarFactory");
    public final ObjectProperty<Callback<T, Avatar>> avatarFactoryProperty() { return avatarFactory; }
    public final Callback<T, Avatar> getAvatarFactory() { return avatarFactory.get(); }
    public final void setAvatarFactory(Callback<T, Avatar> value) { avatarFactory.set(value); }

    private final ObjectProperty<Callback<T, Node>> contentFactory = new SimpleObjectProperty<>(this, "contentFactory");
    public final ObjectProperty<Callback<T, Node>> contentFactoryProperty() { return contentFactory; }
    public final Callback<T, Node> getContentFactory() { return contentFactory.get(); }
    public final void setContentFactory(Callback<T, Node> value) { contentFactory.set(value); }

    /**
     * Not checked against items, and not updated when the items list is replaced or edited later.
     */
    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");
    public final ObjectProperty<T> valueProperty() { return value; }
    public final T getValue() { return value.get(); }
    public final void setValue(T value) { this.value.set(value); }


    private BooleanProperty expanded = new SimpleBooleanProperty(this, "expanded", true) {
        @Override protected void invalidated() {
            // Runs after the new value is stored, and rejects expanded == false whenever
            // collapsible is false; with the defaults, setExpanded(false) throws until
            // setCollapsible(true) has been called.
            if (!isCollapsible() && !isExpanded()) {
                throw new IllegalStateException("Cannot set expanded to false when collapsible is false");
            }
        }
    };
    public final BooleanProperty expandedProperty() { return expanded; }
    public final void setExpanded(boolean value) { expandedProperty().set(value); }
    public final boolean isExpanded() { return expanded.get(); }

    private BooleanProperty collapsible = new SimpleBooleanProperty(this, "collapsible", false);
    public final BooleanProperty collapsibleProperty() { return collapsible; }
    public final void setCollapsible(boolean value) { collapsible.set(value); }
    public final boolean isCollapsible() { return collapsible.get(); }

    private final ObjectProperty<Runnable> exitAction = new SimpleObjectProperty<>(this, "exitAction");
    public final ObjectProperty<Runnable> exitActionProperty() { return exitAction; }
    public final Runnable getExitAction() { return exitAction.get(); }
    public final void setExitAction(Runnable value) { exitAction.set(value); }

    private static final String DEFAULT_STYLE_CLASS = "avatar-pane";

    protected Skin<?> createDefaultSkin() {
        return new AvatarPaneSkin<>(this);
    }

    private static String userAgentStylesheet;
    @Override
    public String getUserAgentStylesheet() {
        // Loaded on the first call only; later calls from any instance return the cached string.
        if (userAgentStylesheet == null) {
            userAgentStylesheet = StylesheetLoader.load("avatarPane.gls");
        }
        return userAgentStylesheet;
    }

}
