/*
 * Extends the JavaFX progress indicator with a radius that stylesheets can set through -fx-radius,
 * defaulting to 12. The radius property and its CSS metadata refer to each other: the CSS engine
 * uses the metadata to check whether the radius may be styled and to reach the property it
 * updates. The class metadata list adds that entry to Control's list, and getControlCssMetaData
 * returns it so the radius is styleable on every instance.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ProgressIndicatorSkin;
import javafx.css.converter.SizeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * Class that shows a progress indicator with a styleable radius
 */
public class ProgressIndicator extends javafx.scene.control.ProgressIndicator {

    public ProgressIndicator() {
        // setAll replaces whatever style classes the superclass constructor added, leaving exactly
        // "progress-indicator".
        getStyleClass().setAll("progress-indicator");
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ProgressIndicatorSkin(this);
    }

    /**
     * The default of 12.0 matches the metadata's initial value, so an unstyled control and one
     * whose style is reset end up with the same radius.
     */
    private StyleableDoubleProperty radius = new SimpleStyleableDoubleProperty(radiusCssMetaData, this, "radius", 12.0);
    public final void setRadius(double x){ radiusProperty().set(x);}
    public final double getRadius(){return radius.get();}
    public final StyleableDoubleProperty radiusProperty() { return radius; }
    private static final CssMetaData<ProgressIndicator, Number> radiusCssMetaData =
            new CssMetaData<ProgressIndicator, Number>("-fx-radius",
                    SizeConverter.getInstance(), 12.0) {
                @Override
                public boolean isSettable(ProgressIndicator control) {
                    // CSS may set the radius only while it is not bound, because setting a bound
                    // property throws.
                    return control.radius == null || !control.radius.isBound();
                }

                @Override
                public StyleableProperty<Number> getStyleableProperty(ProgressIndicator n) {
                    return (StyleableProperty<Number>)n.radiusProperty();
                }

            };

    private static final List<CssMetaData<? extends Styleable, ?>> classCssMetaData;
    static {
        // The list is copied so the radius entry can be appended, then wrapped unmodifiable so
        // callers cannot change the shared static list.
        final List<CssMetaData<? extends Styleable, ?>> list = new ArrayList<>(Control.getClassCssMetaData());
        list.add(radiusCssMetaData);
        classCssMetaData = Collections.unmodifiableList(list);
    }

    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return classCssMetaData;
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        return getClassCssMetaData();
    }

}
