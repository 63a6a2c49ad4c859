/*
 * Holds the state that a pull-to-refresh list drives, and leaves the drawing to a
 * RefreshIndicatorSkin created as the default skin. Callers set a progress value (starting at
 * -1.0), a pull progress (starting at 0.0) and a PULLING or REFRESHING state. The radius starts at
 * 12.0 and can also be set from CSS as -fx-radius. That CSS hook works through a static
 * CssMetaData that is appended once to Control's own metadata, so every instance reports the same
 * list.
 */
package com.gluonhq.impl.charm.controls;

import com.gluonhq.impl.charm.listview.RefreshIndicatorSkin;
import javafx.css.converter.SizeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A Refresh Indicator control used in a pull-to-refresh list view
 */
public final class RefreshIndicator extends Control {

    public enum RefreshState {
        PULLING,
        REFRESHING
    }

    private DoubleProperty progress = new SimpleDoubleProperty(this, "progress", -1.0d);

    public final DoubleProperty progressProperty() {
        return progress;
    }
    
    private DoubleProperty pullProgress = new SimpleDoubleProperty(this, "pullProgress", 0.0d);

    public final DoubleProperty pullProgressProperty() {
        return pullProgress;
    }

    public final void setPullProgress(double value) {
        pullProgress.set(value);
    }

    private final ObjectProperty<RefreshState> state =
            new SimpleObjectProperty<>(RefreshState.PULLING);

    public final RefreshState getState() {
        return state.get();
    }
    
    public final void setState(RefreshState state) {
        this.state.set(state);
    }
    /**
     * Property describing the current state of this Refresh Indicator.
     * @return  the state of this Refresh Indicator
     */
    public final ObjectProperty<RefreshState> stateProperty() {
        return state;
    }

    public RefreshIndicator() {
        // setAll leaves "refresh-indicator" as the only style class, and style sheets use that
        // selector to target this control.
        getStyleClass().setAll("refresh-indicator");
    }
    
    @Override
    protected final Skin<?> createDefaultSkin() {
        return new RefreshIndicatorSkin(this);
    }    

    private StyleableDoubleProperty radius =
            new SimpleStyleableDoubleProperty(RADIUS_META_DATA, this, "radius", 12.0);

    public final double getRadius() {
        return radius.get();
    }

    public final StyleableDoubleProperty radiusProperty() {
        return radius;
    }

    /**
     * SizeConverter turns CSS lengths into pixels for -fx-radius, and its initial value of 12.0
     * matches the property's own default.
     */
    private static final CssMetaData<RefreshIndicator,Number>  RADIUS_META_DATA =
            new CssMetaData<RefreshIndicator, Number>("-fx-radius", SizeConverter.getInstance(), 12.0) {

        @Override
        public final boolean isSettable(RefreshIndicator n) {
            // CSS must not overwrite a radius that code has bound; the null check covers a call
            // made before the field is assigned.
            return n.radius == null || !n.radius.isBound();
        }

        @Override
        public final StyleableProperty getStyleableProperty(RefreshIndicator n) {
            return (StyleableProperty)n.radiusProperty();
        }
    };

    private static final List<CssMetaData<? extends Styleable, ?>> cssMetaDataList;

    static {
        // Copying Control's metadata first keeps the inherited styleable properties, and wrapping
        // the list as unmodifiable lets every instance share it.
        List<CssMetaData<? extends Styleable, ?>> list =
                new ArrayList<>(Control.getClassCssMetaData());
        list.add(RADIUS_META_DATA);
        cssMetaDataList = Collections.unmodifiableList(list);
    }

    @Override
    public final List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        return cssMetaDataList;
    }

}
