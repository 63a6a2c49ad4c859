/*
 * Base for overlay panes that are shown and hidden with animations and that report each stage as a
 * LifecycleEvent. show() and hide() only record a pending request, fire SHOWING or HIDING and ask
 * for layout. The next layoutChildren pass builds the transition from the matching factory, or a
 * NoTransition when none is set, and plays it. When the show transition stops, SHOWN is fired;
 * when the hide transition stops, showing turns false and HIDDEN is fired. While either transition
 * runs, further show() and hide() calls are ignored, and subclasses that override layoutChildren
 * must call this one for transitions to start.
 */
package com.gluonhq.charm.glisten.layout;

import com.gluonhq.charm.glisten.animation.NoTransition;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.impl.charm.layers.ViewRegistry;

import java.util.Optional;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;

public class Layer extends Pane {

    /**
     * Set by show() and hide(), then consumed and cleared by the next layoutChildren pass.
     */
    private boolean pendingShow;
    private boolean pendingHide;
    /**
     * Kept so isTransitioning can check whether the last transition built is still running.
     */
    private Transition showTransition;
    private Transition hideTransition;

    /**
     * Visibility follows this flag. It goes false only when the hide transition has stopped, so
     * the layer stays visible while it animates out.
     */
    private final BooleanProperty showing = new SimpleBooleanProperty(this, "showing", false) {
        @Override
        protected final void invalidated() {
            setVisible(get());
        }
    };

    private final BooleanProperty autoHide = new SimpleBooleanProperty(this, "autoHide", true);

    public Layer() {
        // Empty parts of the pane let mouse events reach nodes below; only its children can be
        // picked.
        setPickOnBounds(false);
    }

    public final ReadOnlyBooleanProperty showingProperty() {
        return showing;
    }

    public final boolean isShowing() {
        return showing.get();
    }

    public final BooleanProperty autoHideProperty() {
        return autoHide;
    }

    public final boolean isAutoHide() {
        return autoHide.get();
    }

    public final void setAutoHide(boolean autoHide) {
        this.autoHide.set(autoHide);
    }

    /**
     * Called with this layer on every show to build the transition; if it returns the same
     * instance each time, that instance is replayed.
     */
    private final ObjectProperty<Function<Layer, Transition>> showTransitionFactory = new SimpleObjectProperty<>(this, "showTransitionFactory");

    public final ObjectProperty<Function<Layer, Transition>> showTransitionFactoryProperty() {
        return showTransitionFactory;
    }

    public final Function<Layer, Transition> getShowTransitionFactory() {
        return showTransitionFactory.get();
    }

    public final void setShowTransitionFactory(Function<Layer, Transition> showTransitionFactory) {
        this.showTransitionFactory.set(showTransitionFactory);
    }

    /**
     * Called on every hide; when it is null, layoutChildren falls back to a NoTransition.
     */
    private final ObjectProperty<Function<Layer, Transition>> hideTransitionFactory = new SimpleObjectProperty<>(this, "hideTransitionFactory");

    public final ObjectProperty<Function<Layer, Transition>> hideTransitionFactoryProperty() {
        return hideTransitionFactory;
    }

    public final Function<Layer, Transition> getHideTransitionFactory() {
        return hideTransitionFactory.get();
    }

    public final void setHideTransitionFactory(Function<Layer, Transition> hideTransitionFactory) {
        this.hideTransitionFactory.set(hideTransitionFactory);
    }

    private final DoubleProperty backgroundFade = new SimpleDoubleProperty(0);

    public final DoubleProperty backgroundFadeProperty() {
        return backgroundFade;
    }

    public final void setBackgroundFade(double opacity) {
        this.backgroundFade.set(opacity);
    }

    public final double getBackgroundFade() {
        return backgroundFade.get();
    }

    /**
     * Each of these setters installs its handler with setEventHandler, so it replaces, rather than
     * adds to, any handler set the same way earlier for that event type.
     */
    private final ObjectProperty<EventHandler<LifecycleEvent>> onShowing = new SimpleObjectProperty<>(this, "onShowing") {
        @Override
        protected final void invalidated() {
            Layer.this.setEventHandler(LifecycleEvent.SHOWING, get());
        }
    };

    public final ObjectProperty<EventHandler<LifecycleEvent>> onShowingProperty() {
        return onShowing;
    }

    public final void setOnShowing(EventHandler<LifecycleEvent> value) {
        onShowing.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnShowing() {
        return onShowing.get();
    }

    private final ObjectProperty<EventHandler<LifecycleEvent>> onShown = new SimpleObjectProperty<>(this, "onShown") {
        @Override
        protected final void invalidated() {
            Layer.this.setEventHandler(LifecycleEvent.SHOWN, get());
        }
    };

    public final ObjectProperty<EventHandler<LifecycleEvent>> onShownProperty() {
        return onShown;
    }

    public final void setOnShown(EventHandler<LifecycleEvent> value) {
        onShown.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnShown() {
        return onShown.get();
    }

    private final ObjectProperty<EventHandler<LifecycleEvent>> onHiding = new SimpleObjectProperty<>(this, "onHiding") {
        @Override
        protected final void invalidated() {
            Layer.this.setEventHandler(LifecycleEvent.HIDING, get());
        }
    };

    public final ObjectProperty<EventHandler<LifecycleEvent>> onHidingProperty() {
        return onHiding;
    }

    public final void setOnHiding(EventHandler<LifecycleEvent> value) {
        onHiding.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnHiding() {
        return onHiding.get();
    }

    private final ObjectProperty<EventHandler<LifecycleEvent>> onHidden = new SimpleObjectProperty<>(this, "onHidden") {
        @Override
        protected final void invalidated() {
            Layer.this.setEventHandler(LifecycleEvent.HIDDEN, get());
        }
    };

    public final ObjectProperty<EventHandler<LifecycleEvent>> onHiddenProperty() {
        return onHidden;
    }

    public final void setOnHidden(EventHandler<LifecycleEvent> value) {
        onHidden.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnHidden() {
        return onHidden.get();
    }

    public void show() {
        // A call made during a running transition is dropped, not deferred, so callers must stop a
        // running transition first to show or hide at once.
        if (isShowing() || isTransitioning()) {
            return;
        }
        fireEvent(new LifecycleEvent(this, LifecycleEvent.SHOWING));

        // the show transition starts on the next layout pass
        pendingShow = true;
        // The layer is added to the shared ViewRegistry list only once, even across repeated
        // shows.
        ObservableList layers = ViewRegistry.getLayers();
        if (!layers.contains(Layer.this)) {
            layers.add(Layer.this);
        }
        // Setting this makes the layer visible before any transition runs.
        showing.setValue(true);
        // as in hide(): a layer shown again starts its transition only on a new layout pass
        requestLayout();
    }

    public void hide() {
        // Ignored when already hidden or mid-transition; showing stays true until the hide
        // transition stops.
        if (!isShowing() || isTransitioning()) {
            return;
        }
        // the hide transition starts on the next layout pass
        pendingHide = true;
        fireEvent(new LifecycleEvent(this, LifecycleEvent.HIDING));
        requestLayout();
    }

    @Override
    public void layoutChildren() {
        // Both flags may be set in one pass, for instance when show() is followed by hide() before
        // layout. The show transition then starts first and the hide one right after it, so both
        // play together.
        if (pendingShow) {
            pendingShow = false;

            showTransition = Optional.ofNullable(getShowTransitionFactory()).map(f -> f.apply(Layer.this))
                    .orElse(new NoTransition());
            // The listener fires SHOWN once the transition reaches STOPPED, whether it ended or
            // was stopped early, and then removes itself so a reused transition does not collect
            // listeners.
            showTransition.statusProperty().addListener(new ChangeListener<Animation.Status>() {
                @Override
                public void changed(ObservableValue<? extends Animation.Status> observable, Animation.Status oldValue, Animation.Status newValue) {
                    if (newValue == Animation.Status.STOPPED) {
                        fireEvent(new LifecycleEvent(Layer.this, LifecycleEvent.SHOWN));
                        showTransition.statusProperty().removeListener(this);
                    }
                }
            });
            showTransition.play();
        }
        if (pendingHide) {
            pendingHide = false;

            hideTransition = Optional.ofNullable(getHideTransitionFactory()).map(f -> f.apply(Layer.this))
                    .orElse(new NoTransition());
            hideTransition.statusProperty().addListener(new ChangeListener<Animation.Status>() {
                @Override
                public void changed(ObservableValue<? extends Animation.Status> observable, Animation.Status oldValue, Animation.Status newValue) {
                    if (newValue == Animation.Status.STOPPED) {
                        // Clearing showing only here, after the animation, hides the node and lets
                        // a later show() pass its guard.
                        showing.setValue(false);
                        fireEvent(new LifecycleEvent(Layer.this, LifecycleEvent.HIDDEN));
                        hideTransition.statusProperty().removeListener(this);
                    }
                }
            });
            hideTransition.play();
        }
    }

    /**
     * True while the last show or hide transition is running; a paused transition does not count.
     */
    private boolean isTransitioning() {
        if (showTransition != null && showTransition.getStatus() == Animation.Status.RUNNING) {
            return true;
        }
        if (hideTransition != null && hideTransition.getStatus() == Animation.Status.RUNNING) {
            return true;
        }
        return false;
    }
}
