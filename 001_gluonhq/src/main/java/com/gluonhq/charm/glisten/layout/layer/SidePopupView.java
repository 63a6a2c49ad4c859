/*
 * Places its content against one edge of the glass pane, spanning the full width for TOP and
 * BOTTOM or the full height for LEFT and RIGHT. It animates the content in and out from that edge
 * over 600 ms. The side is read each time a transition is built or a layout runs, so a change
 * takes effect at the next show, hide or layout. When fadeRequired is true, transition progress
 * drives the background fade between 0 and 0.5. Swiping left or pressing back hides the layer.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.animation.FadeInDownBigTransition;
import com.gluonhq.charm.glisten.animation.FadeInLeftBigTransition;
import com.gluonhq.charm.glisten.animation.FadeInRightBigTransition;
import com.gluonhq.charm.glisten.animation.FadeInUpBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutDownBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutLeftBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutRightBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutUpBigTransition;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.animation.Transition;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * A Layer whose content slides in from one side of the glass pane.
 */
public class SidePopupView extends Layer {

    /**
     * Shared by every show and hide animation, and the divisor in the background fade.
     */
    private static final Duration transitionDuration = Duration.millis(600);
    /**
     * Sized, placed and animated by this layer; it is added as a child only when non-null.
     */
    private Node content;
    private GlassPane glassPane = null;
    /**
     * The LEFT default is replaced by the constructor's side argument.
     */
    private final ObjectProperty<Side> side = new SimpleObjectProperty<>(Side.LEFT);

    public SidePopupView(@NamedArg("content") Node content) {
        this(content, Side.LEFT, Boolean.TRUE);
    }

    public SidePopupView(@NamedArg("content") Node content, @NamedArg("side") Side side, @NamedArg("fadeRequired") Boolean fadeRequired) {
        this.content = content;
        setSide(side);

        if (content != null) {
            getChildren().add(content);
        }
 
        MobileApplication app = MobileApplication.getInstance();
        if (app != null) {
            glassPane = app.getGlassPane();
        }

        // Each side gets the entrance that moves in from that edge; for example, BOTTOM uses the
        // upward transition. LEFT shares the default branch.
        setShowTransitionFactory(btn -> {
            Transition transition;
            Node n = content;
            switch (getSide()) {
                case TOP:
                    transition = new FadeInDownBigTransition(n, false, transitionDuration);
                    break;
                case RIGHT:
                    transition = new FadeInRightBigTransition(n, false, transitionDuration);
                    break;
                case BOTTOM:
                    transition = new FadeInUpBigTransition(n, false, transitionDuration);
                    break;
                case LEFT:
                default:
                    transition = new FadeInLeftBigTransition(n, false, transitionDuration);
            }
            Transition finalTransition = transition;
            transition.setDelay(Duration.ZERO);
            // Background fade rises linearly with elapsed time, from 0 to 0.5; at 300 of 600 ms it
            // is 0.25.
            if (fadeRequired) {
                finalTransition.currentTimeProperty().addListener(observable ->
                        setBackgroundFade(0.5 * finalTransition.getCurrentTime().toMillis() / finalTransition.getCycleDuration().toMillis()));
            }
            return finalTransition;
        });

        // Exits leave toward the same edge the content entered from; for example, TOP uses the
        // upward fade-out.
        setHideTransitionFactory(btn -> {
            Transition transition;
            Node n = content;
            switch (getSide()) {
                case TOP:
                    transition = new FadeOutUpBigTransition(n, false, transitionDuration);
                    break;
                case RIGHT:
                    transition = new FadeOutRightBigTransition(n, false, transitionDuration);
                    break;
                case BOTTOM:
                    transition = new FadeOutDownBigTransition(n, false, transitionDuration);
                    break;
                case LEFT:
                default:
                    transition = new FadeOutLeftBigTransition(n, false, transitionDuration);
            }
            Transition finalTransition = transition;
            transition.setDelay(Duration.ZERO);
            // Mirrors the show fade, falling from 0.5 to 0. At 150 ms it is 0.5 × (1 − 150/600) =
            // 0.375.
            if (fadeRequired) {
                finalTransition.currentTimeProperty().addListener(observable ->
                        setBackgroundFade(0.5 * (1 - finalTransition.getCurrentTime().toMillis() / finalTransition.getCycleDuration().toMillis())));
            }
            return finalTransition;
        });

        // A left swipe and the back button both close the layer; consuming the back event stops it
        // from propagating further.
        setOnSwipeLeft(e -> hide());
        addEventHandler(MobileApplication.MobileEvent.BACK_BUTTON_PRESSED, e -> {
            hide();
            e.consume();
        });
    }

    public final ObjectProperty<Side> sideProperty() {
        return side;
    }

    public final void setSide(Side value) {
        side.set(value);
    }

    public final Side getSide() {
        return side.get();
    }

    @Override
    public void layoutChildren() {
        boolean shown = isShowing();
        // Visibility follows the showing state, and it is set before the early return so hidden
        // content is made invisible.
        content.setVisible(shown);

        if (!shown) {
            return;
        }

        // Fetched here when no application existed at construction.
        if (glassPane == null) {
            glassPane = MobileApplication.getInstance().getGlassPane();
        }

        double x = 0;
        double y = 0;

        double width;
        double height;

        // Content spans the pane along the chosen edge and takes its preferred thickness across
        // it. RIGHT and BOTTOM shift it so its far edge meets the pane edge; for example, a pane
        // 400 wide with content preferring 250 on RIGHT gives x 150.
        switch (getSide()) {
            case TOP:
                width = glassPane.getWidth();
                height = content.prefHeight(width);
                break;
            case RIGHT:
                height = glassPane.getHeight();
                width =  content.prefWidth(height);
                x = glassPane.getWidth() - width;
                break;
            case BOTTOM:
                width = glassPane.getWidth();
                height = content.prefHeight(width);
                y = glassPane.getHeight() - height;
                break;
            case LEFT:
            default:
                height = glassPane.getHeight();
                width =  content.prefWidth(height);
                break;
        }

        content.resizeRelocate(x, y, width, height);

        // The content's bounds are set first, then the superclass layout runs.
        super.layoutChildren();
    }

    @Override
    protected double computePrefWidth(double height) {
        // Preferred size is the content's preferred size plus this region's snapped insets, so
        // padding and borders add to it.
        return snappedLeftInset() + content.prefWidth(height) + snappedRightInset();
    }

    @Override
    protected double computePrefHeight(double width) {
        return snappedTopInset() + content.prefHeight(width) + snappedBottomInset();
    }

}
