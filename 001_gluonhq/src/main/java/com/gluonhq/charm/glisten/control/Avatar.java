/*
 * Defines a control that shows an image at a given radius, with the radius also settable from CSS
 * through the -charm-radius property. Each constructor chains down to the no-argument one, which
 * assigns the avatar style class and installs an AvatarSkin directly, so the skin is in place
 * before any radius or image is applied. The radius is a styleable property tied to a static
 * CssMetaData entry. A static block appends that entry to the inherited Control metadata once, and
 * getControlCssMetaData reports the result.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.AvatarSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.WritableValue;
import javafx.css.CssMetaData;
import javafx.css.StyleConverter;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.scene.control.Control;
import javafx.scene.image.Image;

/**
 * An Avatar is an extended node with an image, to be used as a graphic node.
 * A user can set both an image and a radius to an avatar instance.
 *
 */
@DefaultProperty("image")
public class Avatar extends Control {

    public Avatar() {
        super();
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        // Installs the skin immediately instead of leaving it to createDefaultSkin, so a skin
        // exists as soon as the constructor returns.
        setSkin(new AvatarSkin(this));
    }

    public Avatar(double radius) {
        this();
        // Set through the property after the skin is installed, so new Avatar(5) reports
        // getRadius() == 5 instead of the default 18.
        radiusProperty().set(radius);
    }

    public Avatar(double radius, Image image) {
        this(radius);
        setImage(image);
    }
    
    
    /** property for avatar size */
    public final DoubleProperty radiusProperty() { return radius; }
    public final double getRadius() { return radiusProperty().get(); }
    public final void setRadius(double value) { radiusProperty().set(value); }
    /**
     * Defaults to 18, which is also the initial value reported by the CSS metadata.
     */
    private final DoubleProperty radius = new StyleableDoubleProperty(DEFAULT_RADIUS) {
        @Override public CssMetaData<? extends Styleable, Number> getCssMetaData() {
            return radiusCssMetaData;
        }

        @Override public Object getBean() {
            return Avatar.this;
        }

        @Override public String getName() {
            return "radius";
        }
    };

    /** property for the avatar image */
    public final ObjectProperty<Image> imageProperty() { return image; }
    public final void setImage(Image value) { image.set(value); }
    public final Image getImage() { return image.get(); }
    private final ObjectProperty<Image> image = new SimpleObjectProperty<Image>(this, "image");

    private static final String DEFAULT_STYLE_CLASS = "avatar";
    private static final double DEFAULT_RADIUS = 18;

    private static final CssMetaData<Avatar, Number> radiusCssMetaData = 
            new CssMetaData<Avatar, Number>("-charm-radius",
            StyleConverter.getSizeConverter(), DEFAULT_RADIUS) {
            @Override public boolean isSettable(Avatar node) {
                // Returns false while the radius is bound, so CSS processing never tries to write
                // into a bound property; the null check covers a call made before the instance
                // field is assigned.
                return node.radius == null || !node.radius.isBound();
            }
            @Override public StyleableProperty<Number> getStyleableProperty(Avatar node) {
                // The object in this field is the StyleableDoubleProperty created above, so this
                // cast holds at run time.
                return (StyleableProperty<Number>)(WritableValue<Number>) node.radius;
            }
    };

    private static final List<CssMetaData<? extends Styleable, ?>> classCssMetaData;
    static {
        // Copies the inherited Control entries and appends the radius entry, then wraps the list
        // so the shared static list cannot be modified by callers.
        final List<CssMetaData<? extends Styleable, ?>> list = new ArrayList<CssMetaData<? extends Styleable, ?>>(Control.getClassCssMetaData());
        list.add(radiusCssMetaData);
        classCssMetaData = Collections.unmodifiableList(list);
    }

    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return classCssMetaData;
    }

     @Override protected List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        return getClassCssMetaData();
    }


}
