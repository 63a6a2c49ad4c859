/*
 * Shows content in a ScrollContainer's ScrollPane as a layer placed next to an owner node, with
 * 250 ms fades in and out. Changes to content, side, padding or vertical offset request a new
 * layout. layoutChildren measures the scroll pane and keeps that size while useContentSize is
 * true. It then takes the position from the owner's bounds in scene coordinates and flips the
 * popup above the owner when there is no room below. Finally it clamps the popup to the glass pane
 * and applies this view's min and max size. Popup padding is styleable through -fx-popup-padding,
 * and its sides act as margins from the pane edges.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.animation.FadeInTransition;
import com.gluonhq.charm.glisten.animation.FadeOutTransition;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.listview.ScrollContainer;
import javafx.css.converter.InsetsConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.Transition;
import javafx.beans.NamedArg;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class PopupView extends Layer {

    private final Node ownerNode;
    private final ScrollContainer renderer;
    private final ScrollPane scrollPane;

    private GlassPane glassPane;
    /**
     * Cached scroll pane size; -1 means not yet measured. layoutChildren resets both to -1 on
     * every pass when useContentSize returns false.
     */
    private double contentWidth = -1.0d;
    private double contentHeight = -1.0d;

    private final DoubleProperty verticalOffset = new SimpleDoubleProperty(0);
    /**
     * layoutChildren uses the top, left, right and bottom values as margins against the scene
     * edges, not as space inside the content.
     */
    private final StyleableObjectProperty<Insets> popupPadding = new SimpleStyleableObjectProperty<Insets>(
            popupPaddingCssMetaData, this, "popupPadding", Insets.EMPTY);
    private final ObjectProperty<PopupSide> side = new SimpleObjectProperty<>(this,"side",PopupSide.LEFT);

    /**
     * Maps -fx-popup-padding to popupPadding; CSS can set it only while the property is not bound.
     */
    private static final CssMetaData<PopupView, Insets> popupPaddingCssMetaData = new CssMetaData<PopupView, Insets>(
            "-fx-popup-padding", InsetsConverter.getInstance(), Insets.EMPTY) {

        @Override
        public final boolean isSettable(PopupView control) {
            return !control.popupPadding.isBound();
        }

        @Override
        public final StyleableProperty<Insets> getStyleableProperty(PopupView control) {
            return (StyleableProperty<Insets>) control.popupPaddingProperty();
        }
    };

    private static final List<CssMetaData<? extends Styleable, ?>> classCssMetaData;
    static {
        // Starts from Region's list so inherited properties stay styleable, then appends popup
        // padding.
        final List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<>(Region.getClassCssMetaData());
        styleables.add(popupPaddingCssMetaData);
        classCssMetaData = Collections.unmodifiableList(styleables);
    }

    protected PopupView(Node ownerNode, ScrollContainer renderer) {
        this.ownerNode = ownerNode;
        this.renderer = renderer;
        this.scrollPane = renderer.getScrollPane();
        // Starts invisible. The show transition fades it in, and the hide transition sets opacity
        // back to zero when it finishes, so it stays hidden between showings.
        scrollPane.setOpacity(0);

        getChildren().add(scrollPane);

        // The glass pane is taken now if an application exists; otherwise layoutChildren fetches
        // it on its first pass.
        MobileApplication app = MobileApplication.getInstance();
        if (app != null) {
            this.glassPane = app.getGlassPane();
        }

        getStyleClass().setAll("popup-view");

        setShowTransitionFactory(btn -> {
            Transition transition = new FadeInTransition(scrollPane, Duration.millis(250));
            transition.setDelay(Duration.ZERO);
            return transition;
        });

        setHideTransitionFactory(btn -> {
            Transition transition = new FadeOutTransition(scrollPane, Duration.millis(250));
            transition.setDelay(Duration.ZERO);
            transition.setOnFinished(e -> {
                scrollPane.setOpacity(0d);
            });
            return transition;
        });

        // Each of these values feeds the popup's size or position, so a change requests a fresh
        // layout.
        contentProperty().addListener(observable -> requestLayout());
        sideProperty().addListener(observable -> requestLayout());
        popupPaddingProperty().addListener(observable -> requestLayout());
        verticalOffsetProperty().addListener(observable -> requestLayout());
    }

    public PopupView(@NamedArg("ownerNode") Node ownerNode) {
        this(ownerNode, new ScrollContainer());
    }

    public PopupView(Node ownerNode, Node content) {
        this(ownerNode);
        setContent(content);
    }

    public final ObjectProperty<Node> contentProperty() {
        return renderer.contentProperty();
    }

    public final void setContent(Node content) {
        renderer.setContent(content);
    }

    public final Node getContent() {
        return renderer.getContent();
    }

    public final void setVerticalOffset(double verticalOffset) {
        this.verticalOffset.set(verticalOffset);
    }

    public double getVerticalOffset() {
        return verticalOffset.get();
    }

    public DoubleProperty verticalOffsetProperty() {
        return verticalOffset;
    }

    public final StyleableObjectProperty<Insets> popupPaddingProperty() {
        return popupPadding;
    }

    public final Insets getPopupPadding() {
        return popupPadding.get();
    }

    public final void setPopupPadding(Insets value) {
        popupPadding.set(value);
    }

    public final ObjectProperty<PopupSide> sideProperty() {
        return side;
    }

    public final PopupSide getSide() {
        return side.get();
    }

    public final void setSide(PopupSide value) {
        side.set(value);
    }

    @Override
    public void layoutChildren() {
        // Nothing is placed while the layer is hidden, so the scroll pane keeps its last bounds.
        boolean shown = isShowing();
        if (!shown) {
            return;
        }
        if (!useContentSize()) {
            contentHeight = -1;
            contentWidth = -1;
        }
        if (glassPane == null) {
            glassPane = MobileApplication.getInstance().getGlassPane();
        }
        double sceneWidth = glassPane.getWidth();
        double sceneHeight = glassPane.getHeight();

        // With an empty cache, width is the scroll pane's preferred width and height its preferred
        // height for that width. A positive prefWidth or prefHeight set on this view overrides
        // either one.
        double width = contentWidth == -1 ? scrollPane.prefWidth(-1.0) : contentWidth;
        double height = contentHeight == -1 ? scrollPane.prefHeight(width) : contentHeight;

        width = getPrefWidth() > 0 ? getPrefWidth() : width;
        height = getPrefHeight() > 0 ? getPrefHeight() : height;
        scrollPane.resize(width, height);

        // Stores the first measured size so later passes reuse it, as long as useContentSize keeps
        // returning true.
        if (contentWidth == -1) {
            contentWidth = width;
        }
        if (contentHeight == -1) {
            contentHeight = height;
        }

        PopupSide popupSide = getSide();
        double vOffset = getVerticalOffset();
        double padding = getPopupPadding().getTop();
        double walign = getPopupPadding().getRight();
        double lalign = getPopupPadding().getLeft();
        Bounds b = ownerNode.getLocalToSceneTransform().transform(ownerNode.getLayoutBounds());

        double w = scrollPane.prefWidth(-1);
        double h = scrollPane.prefHeight(w);

        // LEFT lines the popup's left edge up with the owner's left edge, but not nearer the scene
        // edge than the left padding. For example, owner minX 5 with left padding 8 gives x 8.
        double leftAlignment = Math.max(b.getMinX(), lalign);
        // RIGHT lines the popup's right edge up with the owner's right edge, using the right
        // padding as a floor for that edge. It falls back to the left padding if the result lands
        // further left. For example, owner maxX 300 with w 120 gives x 180.
        if (popupSide == PopupSide.RIGHT) {
            double when = Math.max(b.getMaxX(), walign) - w;
            leftAlignment = when > lalign ? when : lalign;
        }

        // Top starts at the owner's top plus the offset, not above the top padding. If the popup
        // would pass the scene bottom and there is more room above the owner than below it, the
        // popup is moved to end at the owner's bottom minus the offset. For example, with scene
        // 800, owner 700–740 and h 300, top becomes 440.
        double topAlignment = Math.max(b.getMinY() + vOffset, padding);
        Scene s = getScene();
        if (topAlignment + h > s.getHeight() && b.getMaxY() > s.getHeight() - b.getMinY()) {
            topAlignment = b.getMaxY() - vOffset - h;
        }

        Point2D p = new Point2D(leftAlignment, topAlignment);

        double x = p.getX();
        double y = p.getY();
        double bottomPadding = getPopupPadding().getBottom();
        Bounds localToScene = this.ownerNode.getLocalToSceneTransform().transform(this.ownerNode.getLayoutBounds());
        double rightPadding = getPopupPadding().getRight();
        // Narrows the popup so its right edge plus the right padding stays inside the glass pane,
        // then remeasures height for that width. For example, pane 400, x 250, width 200 and right
        // padding 10 give width 140.
        if (x + width + rightPadding > sceneWidth) {
            width = sceneWidth - x - rightPadding;
            height = this.scrollPane.prefHeight(width);
        }
        double realHeight;
        // A popup at or below the owner's top is limited to the space down to the pane bottom,
        // less bottom padding and offset. A popup moved above is kept below the top padding and
        // limited to the space above the owner's bottom.
        if (p.getY() >= localToScene.getMinY()) {
            realHeight = Math.min(height, sceneHeight - localToScene.getMinY() - bottomPadding - getVerticalOffset());
        } else {
            if (p.getY() < getPopupPadding().getTop()) {
                y = getPopupPadding().getTop();
            }
            realHeight = Math.min(height, localToScene.getMaxY() - getPopupPadding().getTop() - getVerticalOffset());
        }

        // Applies this view's min and max size. A max of zero or less, including the unset -1, is
        // ignored, and min wins over max.
        double realWidth = Math.max(getMinWidth(), (getMaxWidth() > 0) ? Math.min(width, getMaxWidth()) : width);
        realHeight = Math.max(getMinHeight(), (getMaxHeight() > 0) ? Math.min(realHeight, getMaxHeight()) : realHeight);
        this.scrollPane.resizeRelocate(x, y, realWidth, realHeight);
        super.layoutChildren();
    }

    /**
     * Subclasses return false to remeasure the scroll pane on every layout instead of reusing the
     * first size.
     */
    protected boolean useContentSize() {
        return true;
    }

    /**
     * @return The CssMetaData associated with this class, which may include the
     * CssMetaData of its super classes.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return classCssMetaData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    /**
     * Picks which owner edge the popup aligns with horizontally: LEFT matches left edges, RIGHT
     * matches right edges.
     */
    public enum PopupSide {
        LEFT,
        RIGHT;
    }
}
