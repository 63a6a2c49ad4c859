package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.ChipSkin;
import com.sun.javafx.css.StyleManager;
import javafx.css.converter.StringConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.WritableValue;
import javafx.css.CssMetaData;
import javafx.css.PseudoClass;
import javafx.css.StyleOrigin;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.StyleableStringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;

/**
 * Chip is a small block of information.
 * It allows to set a graphic and a text. The chip can be marked as deletable, by setting the
 * property {@link #deletable} to true.
 * <p>
 * You can also set a graphic via the classic JavaFX API:
 * <pre>
 * {@code
 * Chip chip = new Chip("example");
 * Image image = new Image("/resources/icon.png");
 * chip.setGraphic(image);
 * }
 * </pre>
 * <p>
 * Or via a CSS style rule:
 * <pre>
 * {@code
 * .user-chip {
 *     -fx-graphic: url("icon.png");
 * }
 * }
 * </pre>
 */
@DefaultProperty("text")
public class Chip extends Control {

    /**
     * Constructs a new Chip instance with empty text and default settings.
     */
    public Chip() {
        this("", false);
    }

    /**
     * Constructs a new Chip instance with the provided text and default settings.
     * @param text The text.
     */
    public Chip(String text) {
        this(text, false);
    }

    /**
     * Constructs a new Chip instance with the provided text, and specifies if it is
     * deletable or not.
     *
     * @param text The text
     * @param isDeletable A boolean property to indicate if the chip can be deleted.
     */
    public Chip(String text, boolean isDeletable) {
        setText(text);
        setDeletable(isDeletable);
        // setAll replaces any default style classes, so "chip" is the only one at the start.
        getStyleClass().setAll("chip");
    }

    /**
     * A boolean property to determine if the chip is deletable or not.
     */
    private BooleanProperty deletable =
    new SimpleBooleanProperty(this, "deletable") {
        @Override
        protected final void invalidated() {
            // Keeps the :deletable pseudo-class in step with the property, so CSS can style
            // deletable chips.
            pseudoClassStateChanged(deletablePseudoClass, get());
        }
    };

    public final BooleanProperty deletableProperty() {
        return deletable;
    }

    public final void setDeletable(boolean deletable) {
        deletableProperty().set(deletable);
    }

    public final boolean isDeletable() {
        return deletableProperty().get();
    }

    /**
     * The text property to set the chip string.
     * <p>
     * By default an empty string.
     */
    private StringProperty text = new SimpleStringProperty(this, "text");

    public final StringProperty textProperty() {
        return this.text;
    }

    public final void setText(String text) {
        this.textProperty().setValue(text);
    }

    public final String getText() {
        return this.textProperty().getValue();
    }

    /**
     * A property to be called when the user clicks to delete the chip.
     */
    private final ObjectProperty<EventHandler<ActionEvent>> onDeleteAction =
            new SimpleObjectProperty<EventHandler<ActionEvent>>(this, "onDeleteAction");
    public final ObjectProperty<EventHandler<ActionEvent>> onDeleteActionProperty() {
        return onDeleteAction;
    }

    public final void setOnDeleteAction(EventHandler<ActionEvent> onClose) {
        onDeleteAction.set(onClose);
    }

    public final EventHandler<ActionEvent> getOnDeleteAction() {
        return onDeleteAction.get();
    }

    /**
     * A property to set a graphic in the chip.
     * <p>
     * It can also be set via a CSS style rule:
     * <pre>
     * {@code
     * .user-chip {
     *     -fx-graphic: url("icon.png");
     * }
     * }
     * </pre>
     */
    private final StyleableObjectProperty<Image> graphic = new StyleableObjectProperty<Image>() {

        @Override
        protected void invalidated() {
            // :has-graphic is turned on whenever an image is set, whether from code or from CSS.
            pseudoClassStateChanged(graphicPseudoClass, get() != null);
        }

        @Override
        public Object getBean() {
            return Chip.this;
        }

        @Override
        public String getName() {
            return "graphic";
        }

        @Override
        public CssMetaData getCssMetaData() {
            return graphicCssMetaData;
        }
    };

    public final StyleableObjectProperty<Image> graphicProperty() {
        return graphic;
    }

    public final void setGraphic(Image value) {
        graphic.setValue(value);
    }

    public final Image getGraphic() {
        return graphic.getValue();
    }

    private static final PseudoClass deletablePseudoClass = PseudoClass.getPseudoClass("deletable");
    private static final PseudoClass graphicPseudoClass = PseudoClass.getPseudoClass("has-graphic");

    // support for css
    private StyleableStringProperty imageUrl = new StyleableStringProperty() {
        // Holds the origin of the CSS pass that is in progress, so invalidated can pass it on to
        // the graphic. It is reset to USER afterwards, so later direct sets count as user values.
        private StyleOrigin origin = StyleOrigin.USER;
        @Override
        public void applyStyle(StyleOrigin newOrigin, String value) {
            origin = newOrigin;
            // A bound graphic is never overwritten by a CSS value.
            if (graphic == null || !graphic.isBound()) {
                super.applyStyle(newOrigin, value);
            }
            origin = StyleOrigin.USER;
        }

        @Override
        protected void invalidated() {
            // super.get() returns the URL that was stored. The overridden get() below would give
            // the current graphic's URL instead.
            final String _imageUrl = super.get();

            if (_imageUrl == null) {
                ((StyleableProperty)graphicProperty()).applyStyle(origin, null);
            } else {
                final Image img = graphicProperty().get();
                // If the requested URL matches the graphic already shown, the image is not loaded
                // again.
                if (img != null && _imageUrl.equals(img.getUrl())) {
                    // The same image is already set: nothing to do
                } else {
                    // Images come from StyleManager's cache. If no image is returned, the graphic
                    // stays as it was.
                    final Image image = StyleManager.getInstance().getCachedImage(_imageUrl);
                    if (image != null) {
                        ((StyleableProperty)graphicProperty()).applyStyle(origin, image);
                    }
                }
            }
        }
        // Reads back from the graphic, so the reported URL always follows the image actually
        // shown, even if it was set in code.
        @Override public String get() { final Image img = getGraphic(); return img != null ? img.getUrl() : null; }
        @Override public StyleOrigin getStyleOrigin() { return graphic != null ? ((StyleableProperty)graphic).getStyleOrigin() : null; }
        @Override public CssMetaData<Chip,String> getCssMetaData() { return graphicCssMetaData; }
        @Override public Object getBean() { return Chip.this; }
        @Override public String getName() { return "imageUrl"; }
    };

    private final static CssMetaData<Chip,String> graphicCssMetaData =
            new CssMetaData<Chip,String>("-fx-graphic",StringConverter.getInstance()) {
                @Override
                public boolean isSettable(Chip n) {
                    final Image graphic = n.graphic.get();
                    return graphic == null || !n.graphic.isBound();
                }

                @Override
                @SuppressWarnings("unchecked")
                public StyleableProperty<String> getStyleableProperty(Chip n) {
                    // -fx-graphic is stored as a URL string in imageUrl, which then turns it into
                    // an Image on the graphic property.
                    return (StyleableProperty<String>)(WritableValue<String>)n.imageUrl;
                }

            };

    private static final List<CssMetaData<? extends Styleable, ?>> cssMetaDataList;
    static {
        final List<CssMetaData<? extends Styleable, ?>> list =
                new ArrayList<>(Control.getClassCssMetaData());
        // Adds -fx-graphic to the inherited Control metadata. The list is unmodifiable so callers
        // cannot change the shared static list.
        Collections.addAll(list, graphicCssMetaData);
        cssMetaDataList = Collections.unmodifiableList(list);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ChipSkin(this);
    }

    /**
     * @return The {@code CssMetaData} associated with this class, which may include the
     * {@code CssMetaData} of its superclasses.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return cssMetaDataList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        return getClassCssMetaData();
    }

}
