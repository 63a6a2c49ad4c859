/*
 * Draws a thin progress bar as three stacked panes: a full-width track, a determinate bar, and a
 * second bar used only in indeterminate mode. All three are coloured from the CSS-styleable
 * -fx-color property. A listener on the control's width and progress stops any running animation,
 * recomputes the bar width and requests layout. layoutChildren places the panes from stored widths
 * and offsets and starts an IndeterminateTransition when the control is indeterminate and no
 * animation exists. The transition writes those same fields on every frame.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.ProgressBar;
import javafx.css.converter.PaintConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

public class ProgressBarSkin extends SkinBase<ProgressBar> {

    /**
     * Each skin owns its colour property; COLOR_META_DATA reaches it through the control's current
     * skin by casting getSkin() to this class.
     */
    private StyleableObjectProperty<Paint> colorProperty = new SimpleStyleableObjectProperty<>(COLOR_META_DATA, this, "color", Paint.valueOf("#3C87EE"));
    private StackPane trackPane;
    private StackPane barPane;
    private StackPane indeterminateBarPane;
    private double barWidth;
    private double indeterminateBarWidth;
    private double barOffset;
    private double indeterminateBarOffset;

    private Animation animation;
    private boolean indeterminate = false;

    private final static CssMetaData<ProgressBar, Paint> COLOR_META_DATA = new CssMetaData<ProgressBar, Paint>(
            "-fx-color", PaintConverter.getInstance(), Paint.valueOf("#3C87EE")) {
        @Override
        public StyleableProperty<Paint> getStyleableProperty(ProgressBar pb) {
            return ((ProgressBarSkin) pb.getSkin()).colorProperty;
        }

        @Override
        public boolean isSettable(ProgressBar pb) {
            // CSS may set the colour unless it has been bound in code.
            ProgressBarSkin skin = (ProgressBarSkin) pb.getSkin();
            return skin.colorProperty == null || !skin.colorProperty.isBound();
        }
    };

    private static final List<CssMetaData<? extends Styleable, ?>> CSS_META_DATA_LIST;

    static {
        final List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<CssMetaData<? extends Styleable, ?>>(
                Control.getClassCssMetaData());
        styleables.add(COLOR_META_DATA);
        CSS_META_DATA_LIST = Collections.unmodifiableList(styleables);
    }

    public ProgressBarSkin(ProgressBar progressBar) {
        super(progressBar);
        // The property was just created, so this reads its default value; styled values arrive
        // later through the colour listener.
        Color color = (Color) colorProperty.get();

        Color trackColor = null;
        if (color != null) {
            trackColor = toTrackColor(color);
        }

        trackPane = new StackPane();
        trackPane.setPrefHeight(3);
        trackPane.getStyleClass().setAll("pb-track");
        trackPane.setBackground(new Background(new BackgroundFill(trackColor, CornerRadii.EMPTY, Insets.EMPTY)));

        barPane = new StackPane();
        barPane.setPrefHeight(3);
        barPane.getStyleClass().setAll("pb-bar");
        barPane.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));

        indeterminateBarPane = new StackPane();
        indeterminateBarPane.setPrefHeight(3);
        indeterminateBarPane.getStyleClass().setAll("pb-bar");
        indeterminateBarPane.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));

        getChildren().setAll(trackPane, barPane, indeterminateBarPane);

        // A null colour keeps the previous fills; any other value recolours all three panes, and
        // the track gets the derived lighter shade.
        colorProperty.addListener((ob, ov, nv) -> {
            if (nv != null) {
                trackPane.setBackground(new Background(new BackgroundFill(toTrackColor((Color) nv), CornerRadii.EMPTY, Insets.EMPTY)));
                barPane.setBackground(new Background(new BackgroundFill(nv, CornerRadii.EMPTY, Insets.EMPTY)));
                indeterminateBarPane.setBackground(new Background(new BackgroundFill(nv, CornerRadii.EMPTY, Insets.EMPTY)));
            }
        });

        // Stopping and clearing the animation zeroes every width and offset, so the next layout
        // builds a fresh transition that reads the current track width.
        final InvalidationListener invalidationListener = o -> {
            final ProgressBar pb = getSkinnable();
            final boolean indeterminate = pb.isIndeterminate();
            if (animation != null) {
                animation.stop();
                animation = null;
                barWidth = 0;
                barOffset = 0;
                indeterminateBarWidth = 0;
                indeterminateBarOffset = 0;
            }
            // Skipped only while the bar stays indeterminate. The inner width is truncated to an
            // int, doubled, and halved again below: a 200.7-wide bar with no insets at progress
            // 0.5 gives 200 << 1 = 400, then 400 * 0.5 / 2 = 100. Progress is clamped to 0..1, so
            // a negative value gives an empty bar.
            if (!(indeterminate && this.indeterminate)) {
                final double width = (int) (pb.getWidth() - snappedLeftInset() - snappedRightInset()) << 1;
                barWidth = width * Math.min(1, Math.max(0, pb.getProgress())) / 2;
            }
            this.indeterminate = indeterminate;
            getSkinnable().requestLayout();
        };
        progressBar.widthProperty().addListener(invalidationListener);
        progressBar.progressProperty().addListener(invalidationListener);
        progressBar.requestLayout();

    }

    /**
     * Keeps hue and saturation, multiplies brightness by ten (held within the valid range) and
     * quarters the opacity.
     */
    private static Color toTrackColor(Color color) {
        return color.deriveColor(0, 1, 10, 0.25);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        trackPane.resizeRelocate(x, y, w, h);
        barPane.resizeRelocate(x + barOffset, y, barWidth, h);
        indeterminateBarPane.resizeRelocate(x + indeterminateBarOffset, y, indeterminateBarWidth, h);
        final ProgressBar pb = getSkinnable();
        boolean isIndeterminate = pb.isIndeterminate();
        // A null animation field acts as the signal to start a new transition, which happens on
        // the first indeterminate layout or after the listener has cleared it.
        if (isIndeterminate && this.animation == null) {
            animation = new IndeterminateTransition(this);
            animation.play();
        }
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return Math.max(100, leftInset + barPane.prefWidth(getSkinnable().getWidth()) + rightInset);
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + barPane.prefHeight(width) + bottomInset;
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return getSkinnable().prefWidth(height);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return getSkinnable().prefHeight(width);
    }

    public static List<CssMetaData<? extends Styleable, ?>> getCssMetaDataList() {
        return CSS_META_DATA_LIST;
    }

    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getCssMetaDataList();
    }

    /**
     * The skin is held only weakly, so an endless animation does not keep a discarded skin alive;
     * the first frame after the skin is gone stops the transition.
     */
    static final class IndeterminateTransition extends Transition {

        private final WeakReference<ProgressBarSkin> skinRef;
        private double trackWidth;

        IndeterminateTransition(final ProgressBarSkin skin) {
            skinRef = new WeakReference<>(skin);
            if (skin != null) {
                // Read once; a width change stops this transition through the skin's listener, and
                // its replacement reads the new width.
                trackWidth = skin.trackPane.getWidth();
            }
            setInterpolator(Interpolator.LINEAR);
            setCycleCount(Transition.INDEFINITE);
            setCycleDuration(Duration.seconds(2.0));
        }

        // moves the two bars through the phases of one indeterminate cycle
        @Override
        protected final void interpolate(final double frac) {
            final ProgressBarSkin skin = skinRef.get();
            if (skin == null) {
                stop();
                return;
            } else if (!skin.getSkinnable().isIndeterminate()) {
                skin.barOffset = 0;
                skin.indeterminateBarOffset = 0;
            } else if (frac <= 0.25) {
                skin.barWidth = (frac * 2.5) * trackWidth;
            } else if (frac > 0.25 && frac <= 0.375) {
                skin.barOffset = (frac * 3 - 0.75) * trackWidth;
            } else if (frac > 0.375 && frac <= 0.625) {
                double factor = -2.5 * frac + 1.5625;
                skin.barWidth = factor * trackWidth;
                skin.barOffset = trackWidth - factor * trackWidth;
                if (frac > 0.5) {
                    skin.indeterminateBarWidth = (4.0 * frac - 2.0) * trackWidth;
                }
            } else if (frac > 0.625 && frac <= 0.75) {
                if (frac < 0.65) {
                    skin.indeterminateBarWidth = (4.0 * frac - 2.0) * trackWidth;
                }
                skin.indeterminateBarOffset = (2.64 * frac - 1.65) * trackWidth;
                skin.barWidth = 0;
                skin.barOffset = 0;
            } else if (frac > 0.75 && frac <= 0.9) {
                skin.indeterminateBarWidth = (-4.0 * frac + 3.6) * trackWidth;
                skin.indeterminateBarOffset = (4.466 * frac - 3.0194) * trackWidth;
            } else if (frac > 0.9) {
                skin.barWidth = 0;
                skin.barOffset = 0;
                skin.indeterminateBarWidth = 0;
                skin.indeterminateBarOffset = 0;
            }
            skin.getSkinnable().requestLayout();
        }

    }

}
