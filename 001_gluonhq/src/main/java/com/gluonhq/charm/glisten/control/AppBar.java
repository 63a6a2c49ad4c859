package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.AppBarSkin;
import com.gluonhq.impl.charm.glisten.util.CacheSettings;
import com.gluonhq.impl.charm.glisten.util.ControlInitializer;
import javafx.css.converter.SizeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;

/**
 * A AppBar is a convenience component typically used as a header at
 * the top of a view or in a navigation panel.
 * <p>The AppBar is composed of four main items:
 * <ul>
 * <li>The navigation icon</li>
 * <li>A title text</li>
 * <li>A series of actionItems. These actions will be show on the view</li>
 * <li>A series of menuItems</li>
 * </ul>
 *
 */
public class AppBar extends Control {

    private final ObjectProperty<Node> title = new SimpleObjectProperty<>(this, "title");
    /**
     * A normal {@code Node} that can be used for the title
     * @return the title
     */
    public final Node getTitle() {
        return title.get();
    }
    /**
     * The ObjectProperty representing the view title
     * @return the ObjectProperty managing the title for this AppBar
     */
    public final ObjectProperty<Node> titleProperty() {
        return title;
    }
    /**
     * Sets the node used as the title.
     * @param title the title node
     */
    public final void setTitle(Node title) {
        this.title.set(title);
    }
    
    /**
     * Setting a non-null text replaces the title node with a fresh Label every time; setting null
     * leaves the current title node untouched, so null alone never clears a title.
     */
    private final StringProperty titleText = new SimpleStringProperty(this, "titleText") {
        @Override protected void invalidated() {
            // A null check is needed because invalidated also runs when clear() resets the text to
            // null.
            if (get() != null) {
                setTitle(new Label(get()));
            }
        }
            
    };
    /**
     * @return the title text
     */
    public final String getTitleText() {
        return titleText.get();
    }
    /**
     * The {@code titleText} is used to determine a title for the view. A non-null
     * value replaces the title with a new {@code Label}.
     * @return the StringProperty managing the title text
     */
    public final StringProperty titleTextProperty() {
        return titleText;
    }
    /**
     * Set a title text
     * @param titleText the title text
     */

    
    public final void setTitleText(String titleText) {
        this.titleText.set(titleText);
    }
    
    /**
     * action items will be visible by default on a {@code AppBar}. They can be
     * any kind of {@code Node} for maximum flexibility, although it is
     * recommended that a {@code Button} will be used.
     * @return the ObservableList of action items
     */
    public final ObservableList<Node> getActionItems() { return actionItems; }
    private final ObservableList<Node> actionItems = FXCollections.observableArrayList();

    /**
     * menu items will be gathered in a menu.
     * They can only be {@code MenuItem}s. 
     * @return the ObservableList of menu Items
     */
    public final ObservableList<MenuItem> getMenuItems() { return menuItems; }
    private final ObservableList<MenuItem> menuItems = FXCollections.observableArrayList();


    private final ObjectProperty<Node> navIcon = new SimpleObjectProperty<>(this, "navIcon");
    /**
     * Returns the current navigation icon.
     * @return the current navigation icon
     */
    public final Node getNavIcon() {
        return navIcon.get();
    }
    /**
     * The {@code navIcon} property.
     * @return the ObjectProperty managing the navigation icon 
     */
    public final ObjectProperty<Node> navIconProperty() {
        return navIcon;
    }
    /**
     * Sets a specific navigation icon.
     * @param navIcon a graphic Node to be used as the navigation icon
     */    
    public final void setNavIcon(Node navIcon) {
        this.navIcon.set(navIcon);
    }
    
    /**
     * Some visual progression compared to an internal process. In case the progression is indeterminate,
     * it should be set to -1.0
     * @return the DoubleProperty representing a progression
     */
    private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress", -1);
    /**
     * A value of -1 (the default) marks the progress as indeterminate; other values are passed
     * through unchecked.
     */
    public final DoubleProperty progressProperty() {
        return progress;
    }
    public final double getProgress() {
        return progress.get();
    }
    public final void setProgress(double value) {
        progress.set(value);
    }

    /**
     * Hidden by default; visibility is independent of the progress value held above.
     */
    private final BooleanProperty progressBarVisible = new SimpleBooleanProperty(this, "progressBarVisible", false);
    /**
     * Whether the progress bar is visible.
     * @return the BooleanProperty managing the progress bar visibility
     */
    public final BooleanProperty progressBarVisibleProperty() {
        return progressBarVisible;
    }
    public final boolean isProgressBarVisible() {
        return progressBarVisible.get();
    }
    public final void setProgressBarVisible(boolean value) {
        progressBarVisible.set(value);
    }

    private final BooleanProperty autoHideProgressBar = new SimpleBooleanProperty(this, "autoHideProgressBar", DEFAULT_AUTO_HIDE_PROGRESS_BAR);
    /**
     * Specifies whether the progress bar should be hidden automatically.
     * <p>The default value is {@code DEFAULT_AUTO_HIDE_PROGRESS_BAR=}{@code false}.
     *
     * @return the BooleanProperty managing the auto-hide property
     */
    public final BooleanProperty autoHideProgressBarProperty() {
        return autoHideProgressBar;
    }
    public final boolean isAutoHideProgressBar() {
        return autoHideProgressBar.get();
    }
    public final void setAutoHideProgressBar(boolean value) {
        autoHideProgressBar.set(value);
    }
    
    private static final double DEFAULT_SPACING = 0d;

    /**
     * Not final, unlike the other properties. isSettable below still guards against null.
     */
    private StyleableDoubleProperty spacing = new StyleableDoubleProperty(DEFAULT_SPACING) {
        @Override
        public final CssMetaData<AppBar, Number> getCssMetaData() {
            // Links the property to the "-fx-spacing" CSS key, so a stylesheet value overrides the
            // default 0.
            return AppBar.spacingCssMetaData;
        }

        @Override
        public final Object getBean() {
            return AppBar.this;
        }

        @Override
        public final String getName() {
            return "spacing";
        }
    };

    public final StyleableDoubleProperty spacingProperty() {
        return spacing;
    }

    public final void setSpacing(double spacing) {
        spacingProperty().set(spacing);
    }

    public final double getSpacing() {
        return spacing.get();
    }

    /**
     * Resets the bar to an empty, visible state. The title node is nulled before the text, and
     * since a null text creates no Label, the title stays empty afterwards.
     */
    public void clear() {
        setNavIcon(null);
        setTitle(null);
        // Resetting the text to null matters: otherwise setting the same text again later would
        // not invalidate the property, and no new Label would be created.
        setTitleText(null);
        getActionItems().clear();
        getMenuItems().clear();
        setVisible(true);
    }
    
    /**
     * Constructs an instance of the AppBar object.
     */
    
    public AppBar() {
        // setAll, not add, so the control carries only the "app-bar" style class and none
        // inherited from Control.
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        // Caching is switched on only when the global cache setting allows it; otherwise the
        // Control default is kept.
        if (CacheSettings.isCacheEnabled()) setCache(true);
        ControlInitializer.initialize(this);
    }

    private static final CssMetaData<AppBar, Number> spacingCssMetaData = new CssMetaData<AppBar, Number>("-fx-spacing",
            SizeConverter.getInstance(), DEFAULT_SPACING) {

        @Override
        public final boolean isSettable(AppBar node) {
            // CSS may set spacing only while the property is not bound; a bound value must not be
            // overwritten by a stylesheet.
            return node.spacing == null || !node.spacing.isBound();
        }

        @Override
        public final StyleableProperty<Number> getStyleableProperty(AppBar node) {
            return (StyleableProperty<Number>) node.spacingProperty();
        }
    };

    protected Skin<?> createDefaultSkin() {
        return new AppBarSkin(this);
    }

    
    private static final List<CssMetaData<? extends Styleable, ?>> classCssMetaData;
    static {
        // Copies the inherited Control metadata first so that the standard CSS properties still
        // apply alongside -fx-spacing.
        final List<CssMetaData<? extends Styleable, ?>> list = new ArrayList<>(Control.getClassCssMetaData());
        list.add(spacingCssMetaData);
        // Wrapped unmodifiable because the same static list is shared by every AppBar instance.
        classCssMetaData = Collections.unmodifiableList(list);
    }    
    
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return classCssMetaData;
    }

    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        return getClassCssMetaData();
    }

    
    private static final String DEFAULT_STYLE_CLASS = "app-bar";
    /**
     * Auto-unboxing of Boolean.FALSE; the effective default is false.
     */
    private static final boolean DEFAULT_AUTO_HIDE_PROGRESS_BAR = Boolean.FALSE;
    
}
