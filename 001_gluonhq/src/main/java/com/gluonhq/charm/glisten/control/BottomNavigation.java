/*
 * Defines a bottom navigation control that holds an observable list of BottomNavigationButtons and
 * a type choosing between FIXED and SHIFTING, with BottomNavigationSkin as its default skin. The
 * no-argument constructor delegates with FIXED, and the type is stored before the style class list
 * is replaced with bottom-nav and the control is passed to ControlInitializer.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.BottomNavigationSkin;
import com.gluonhq.impl.charm.glisten.util.ControlInitializer;

import javafx.beans.DefaultProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

@DefaultProperty("actionItems")
public class BottomNavigation extends Control {

    public BottomNavigation() {
        this(Type.FIXED);
    }
    
    public BottomNavigation(Type type) {
        // No null check here, so passing null leaves the type property empty.
        setType(type);
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        ControlInitializer.initialize(this);
    }

    /**
     * {@link BottomNavigationButton}s will be visible by default on the {@code BottomNavigation}.
     * @return the ObservableList of action items
     */
    public final ObservableList<BottomNavigationButton> getActionItems() { return actionItems; }
    /**
     * Named as the default property, so buttons nested inside the element in FXML are added to
     * this list.
     */
    private final ObservableList<BottomNavigationButton> actionItems = FXCollections.observableArrayList();

    public enum Type {
        FIXED, SHIFTING
    }

    private final ObjectProperty<Type> type = new SimpleObjectProperty<Type>(this, "type");
    public final ObjectProperty<Type> typeProperty() { return type; }
    public final Type getType() { return typeProperty().get(); }
    public final void setType(Type value) { typeProperty().set(value); }
    
    @Override protected Skin<?> createDefaultSkin() {
        return new BottomNavigationSkin(this);
    }
    
    
    private static final String DEFAULT_STYLE_CLASS = "bottom-nav";

}
