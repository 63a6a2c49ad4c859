/*
 * Draws a pull-to-refresh indicator: a white background circle under a group holding either a
 * circular arrow with a transparent sizing circle, or a ProgressIndicator. The control's state
 * chooses which one shows through showArrow and showProgress. Each pullProgress change rebuilds
 * the arrow path from the current radius, arc length and rotation. The arrow and spinner colour
 * comes from the styleable color property, which CSS reaches under -fx-color through
 * COLOR_META_DATA. That metadata finds the property by casting the control's skin to this class.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.ProgressIndicator;
import com.gluonhq.impl.charm.controls.RefreshIndicator;
import javafx.css.converter.PaintConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.scene.Group;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * Default skin implementation of the refresh indicator.
 */
public class RefreshIndicatorSkin extends SkinBase<RefreshIndicator> {

    /**
     * Painted onto the arrow at construction; later changes also restyle the progress indicator.
     */
    private StyleableObjectProperty<Paint> color = new SimpleStyleableObjectProperty<Paint>(COLOR_META_DATA, this,
            "color", Paint.valueOf("#3C87EE"));

    private ProgressIndicator progressIndicator;
    private Circle backgroundCircle;
    private Circle transparentCircle;
    private Path arrow;

    private final Group indicatorGroup;

    /**
     * Arrow body length in degrees; it keeps 300 until the first pull below 1 updates it.
     */
    private double arcLength = 300;
    private double radius = 0;
    private double rotation = 0;

    public RefreshIndicatorSkin(RefreshIndicator control) {
        super(control);
        radius = control.getRadius();
        // Both circles are 10 px wider than the radius; the transparent one gives the arrow group
        // a stable size.
        backgroundCircle = new Circle(radius + 10, Color.WHITE);
        backgroundCircle.getStyleClass().setAll("circle");

        progressIndicator = new ProgressIndicator();
        progressIndicator.setRadius(radius);

        arrow = new Path();
        arrow.setStroke(color.getValue());
        arrow.setFill(color.getValue());

        transparentCircle = new Circle(radius + 10, Color.TRANSPARENT);

        if (control.getState() == RefreshIndicator.RefreshState.REFRESHING) {
            showProgress();
        } else {
            showArrow();
        }

        control.radiusProperty().addListener(o -> {
            radius = control.getRadius();
            progressIndicator.setRadius(radius);
            backgroundCircle.setRadius(radius + 10);
            transparentCircle.setRadius(radius + 10);
            control.requestLayout();
        });

        color.addListener((obs, ov, newValue) -> {
            if (newValue != null) {
                arrow.setStroke(newValue);
                arrow.setFill(newValue);
                // Color.toString yields a 0x-prefixed hex string; swapping the prefix for # gives
                // a CSS colour literal.
                progressIndicator.setStyle("-fx-color: " + newValue.toString().replace("0x", "#") + ";");
            }
        });

        indicatorGroup = new Group(transparentCircle, arrow, progressIndicator);
        getChildren().addAll(backgroundCircle, indicatorGroup);

        // Rebuild the arrow path for the current pull progress
        control.pullProgressProperty().addListener((obs, ov, nv) -> {
            double degree = nv.doubleValue();

            // Below 1 the arrow stays at 0.2 opacity and grows with the pull. At 0.5, arcLength =
            // -0.5 * 320 = -160 and rotation = -30. From 1 up, arcLength keeps its last value and
            // only the rotation keeps turning.
            if (degree < 1) {
                arrow.setOpacity(0.2);
                arcLength = -degree * (300 + 4 * 5);
                rotation = -degree * 60;
            } else {
                arrow.setOpacity(1);
                rotation = -degree * 50;
            }

            double headTheta = Math.abs(arcLength);
            // The head angle a, and b, are capped at 30 degrees, so short arcs get a
            // proportionally smaller head.
            double a = headTheta > 30 ? 30 : headTheta;
            double b = headTheta > 30 ? 30 : headTheta;

            double alpha = Math.tan(Math.toRadians(a));
            double beta = Math.toRadians(b);

            // For radius 12: the width is 2 beyond 30 degrees, while at headTheta 15 it is (12 *
            // 15 / 30) / 6 = 1.
            double arrowHeadWidth = headTheta > 30 ? (radius / 6.0) : (radius * headTheta / 30) / 6.0;

            // The y values are negated because screen y grows downward. Points 1 and 7 lie at the
            // start angle, points 2 and 6 at the end angle plus a, on radii half a head width
            // inside and outside the circle.
            double startX1 = (radius - arrowHeadWidth / 2) * Math.cos(Math.toRadians(rotation));
            double startY1 = -(radius - arrowHeadWidth / 2) * Math.sin(Math.toRadians(rotation));

            double remainingAngle = arcLength + rotation;
            double startX2 = (radius - arrowHeadWidth / 2) * Math.cos(Math.toRadians(remainingAngle + a));
            double startY2 = -(radius - arrowHeadWidth / 2) * Math.sin(Math.toRadians(remainingAngle + a));

            // Points 3 and 5 are the arrowhead's base corners, pulled in and out from the radius
            // by beta * alpha. Point 4 is the tip, offset from point 3 by 2 * radius * beta *
            // alpha.
            double startX3 = radius * Math.cos(Math.toRadians(remainingAngle + a)) * (1 - beta * alpha);
            double startY3 = -radius * Math.sin(Math.toRadians(remainingAngle + a)) * (1 - beta * alpha);

            double startX4 = startX3 + 2 * radius * beta * alpha * Math.cos(Math.toRadians(60 - remainingAngle - a));
            double startY4 = startY3 + 2 * radius * beta * alpha * Math.sin(Math.toRadians(60 - remainingAngle - a));

            double startX5 = radius * Math.cos(Math.toRadians(remainingAngle + a)) * (1 + beta * alpha);
            double startY5 = -radius * Math.sin(Math.toRadians(remainingAngle + a)) * (1 + beta * alpha);

            double startX6 = (radius + arrowHeadWidth / 2) * Math.cos(Math.toRadians(remainingAngle + a));
            double startY6 = -(radius + arrowHeadWidth / 2) * Math.sin(Math.toRadians(remainingAngle + a));

            double startX7 = (radius + arrowHeadWidth / 2) * Math.cos(Math.toRadians(rotation));
            double startY7 = -(radius + arrowHeadWidth / 2) * Math.sin(Math.toRadians(rotation));

            ArcTo outerArc = new ArcTo();
            outerArc.setX(startX2);
            outerArc.setY(startY2);
            outerArc.setRadiusX(radius - arrowHeadWidth / 2);
            outerArc.setRadiusY(radius - arrowHeadWidth / 2);
            outerArc.setSweepFlag(true);
            // Once headTheta passes 30, b is 30, so the large-arc flag turns on above 210 degrees.
            outerArc.setLargeArcFlag(headTheta > b + 180);

            ArcTo innerArc = new ArcTo();
            innerArc.setX(startX7);
            innerArc.setY(startY7);
            innerArc.setRadiusX(radius + arrowHeadWidth / 2);
            innerArc.setRadiusY(radius + arrowHeadWidth / 2);
            innerArc.setSweepFlag(false);
            innerArc.setLargeArcFlag(headTheta > b + 180);

            // Under 115 degrees the arrow is a bare band; from 115 up the three head points are
            // inserted. A pull of 0.5 gives 160, so a head is drawn.
            if (headTheta < 115) {
                arrow.getElements().setAll(
                        new MoveTo(startX1, startY1),
                        outerArc,
                        new LineTo(startX6, startY6),
                        innerArc,
                        new ClosePath()
                );
            } else {
                arrow.getElements().setAll(
                        new MoveTo(startX1, startY1),
                        outerArc,
                        new LineTo(startX3, startY3),
                        new LineTo(startX4, startY4),
                        new LineTo(startX5, startY5),
                        new LineTo(startX6, startY6),
                        innerArc,
                        new ClosePath()
                );
            }
        });

        control.stateProperty().addListener((obs, ov, nv) -> {
            if (nv == RefreshIndicator.RefreshState.REFRESHING) {
                showProgress();
            } else {
                showArrow();
            }
        });

        // The spinner follows the control's progress value directly.
        progressIndicator.progressProperty().bind(control.progressProperty());
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // Compute center
        double centerX;
        double minX;
        centerX = x + w / 2;
        centerX = snapSize(centerX);
        double centerY;
        double minY;
        centerY = y + h / 2;
        centerY = snapSize(centerY);

        // Reposition background
        backgroundCircle.setCenterX(centerX);
        backgroundCircle.setCenterY(centerY);

        // Reposition indicator
        minX = centerX - (indicatorGroup.getBoundsInLocal().getWidth() / 2);
        minX = snapSize(minX);
        minY = centerY - (indicatorGroup.getBoundsInLocal().getHeight() / 2);
        minY = snapSize(minY);

        if (getSkinnable().getState() == RefreshIndicator.RefreshState.REFRESHING) {
            // The progress indicator is nudged 1 px right and down relative to the arrow position.
            indicatorGroup.relocate(minX + 1.0, minY + 1.0);
        } else {
            indicatorGroup.relocate(minX, minY);
        }
    }

    /**
     * Toggling managed along with visible keeps hidden nodes out of layout.
     */
    private void showArrow() {
        arrow.setManaged(true);
        arrow.setVisible(true);
        transparentCircle.setManaged(true);
        transparentCircle.setVisible(true);

        progressIndicator.setManaged(false);
        progressIndicator.setVisible(false);
    }

    private void showProgress() {
        arrow.setManaged(false);
        arrow.setVisible(false);
        transparentCircle.setManaged(false);
        transparentCircle.setVisible(false);

        progressIndicator.setManaged(true);
        progressIndicator.setVisible(true);
    }

    private static final CssMetaData<RefreshIndicator, Paint> COLOR_META_DATA =
            new CssMetaData<RefreshIndicator, Paint>("-fx-color", PaintConverter.getInstance(),
                    Paint.valueOf("#3C87EE")) {

                @Override
                public final StyleableProperty<Paint> getStyleableProperty(RefreshIndicator refreshIndicator) {
                    // Assumes the control's skin is a RefreshIndicatorSkin; any other skin type
                    // makes this cast fail.
                    final RefreshIndicatorSkin skin = (RefreshIndicatorSkin) refreshIndicator.getSkin();
                    return skin.color;
                }

                @Override
                public final boolean isSettable(RefreshIndicator refreshIndicator) {
                    final RefreshIndicatorSkin skin = (RefreshIndicatorSkin) refreshIndicator.getSkin();
                    // CSS may set the colour unless code has bound the property.
                    return skin.color == null || !skin.color.isBound();
                }
            };

    private static final List<CssMetaData<? extends Styleable, ?>> CSS_META_DATA;
    static {
        // The list holds Control's metadata plus -fx-color; it is built once and is read-only.
        final List<CssMetaData<? extends Styleable, ?>> styleables
                = new ArrayList<>(Control.getClassCssMetaData());
        Collections.addAll(styleables, COLOR_META_DATA);
        CSS_META_DATA = Collections.unmodifiableList(styleables);
    }

    /**
     * @return The CssMetaData associated with this class, which may include the
     * CssMetaData of its super classes.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return CSS_META_DATA;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }
}
