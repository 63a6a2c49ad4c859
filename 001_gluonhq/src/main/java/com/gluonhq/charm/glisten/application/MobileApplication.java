package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.impl.charm.layers.ViewRegistry;
import com.sun.javafx.event.EventUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * The application that hosts the views: a subclass registers its views by name with
 * addViewFactory, and start shows the "splash" view if there is one, else the "home" view. The
 * scene's root is the GlassPane, holding the AppBar above the current view and the layers over
 * both. The back button (Escape on a desktop) goes first to the shown layers, front to back, and
 * if none consumes it, back to the previous view.
 */
public class MobileApplication extends Application {

    public static class MobileEvent extends Event {

        public static final EventType<MobileEvent> ANY = new EventType<>(Event.ANY, "MOBILE_EVENT");
        public static final EventType<MobileEvent> BACK_BUTTON_PRESSED = new EventType<>(ANY, "BACK_BUTTON_PRESSED");

        public MobileEvent(Object source, EventType<MobileEvent> eventType) {
            super(source, null, eventType);
        }
    }

    /**
     * This holds the most recently constructed application.
     */
    private static MobileApplication instance;

    private final ViewRegistry<View> views = new ViewRegistry<>();
    private final ReadOnlyObjectWrapper<View> view = new ReadOnlyObjectWrapper<>(this, "view");
    /** names of the views to go back to, the last shown on top */
    private final Deque<String> history = new ArrayDeque<>();
    private boolean keepInHistory;
    private final BorderPane content = new BorderPane();
    private AppBar appBar;
    private GlassPane glassPane;

    public MobileApplication() {
        instance = this;
    }

    public static MobileApplication getInstance() {
        return instance;
    }

    public final void addViewFactory(String viewName, Supplier<View> factory) {
        views.register(viewName, factory);
    }

    public final void removeViewFactory(String viewName) {
        views.remove(viewName);
    }

    public final AppBar getAppBar() {
        return appBar;
    }

    public final GlassPane getGlassPane() {
        return glassPane;
    }

    public final ReadOnlyObjectProperty<View> viewProperty() {
        return view.getReadOnlyProperty();
    }

    public final View getView() {
        return view.get();
    }

    @Override
    public void start(Stage stage) {
        appBar = new AppBar();
        // a view may hide the app bar; then it leaves its room to the view
        appBar.managedProperty().bind(appBar.visibleProperty());
        content.setTop(appBar);
        glassPane = new GlassPane(content);
        Scene scene = new Scene(glassPane, 800, 600);
        // Escape stands in for the back button and is consumed so nothing else handles it.
        scene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                back();
                e.consume();
            }
        });
        stage.setScene(scene);
        switchView(views.contains("splash") ? "splash" : "home");
        stage.show();
    }

    public final void switchView(String viewName) {
        switchView(viewName, ViewStackPolicy.USE);
    }

    /**
     * Shows the view registered under the name; an unknown name, or the view already shown,
     * changes nothing.
     */
    public final void switchView(String viewName, ViewStackPolicy policy) {
        Optional<View> next = views.get(viewName);
        // Asking for the view already shown does nothing and leaves the history unchanged.
        if (!next.isPresent() || next.get() == getView()) {
            return;
        }
        if (policy == ViewStackPolicy.CLEAR) {
            history.clear();
        } else if (getView() != null && keepInHistory) {
            history.push(ViewRegistry.getViewName(getView()));
        }
        // A view shown with SKIP will not be pushed when it is left.
        keepInHistory = policy != ViewStackPolicy.SKIP;
        show(next.get(), viewName);
    }

    private void show(View next, String viewName) {
        View old = getView();
        next.getProperties().put("gls-view-name", viewName);
        if (old != null) {
            // The order is: HIDING on the old view, SHOWING on the new one before it joins the
            // scene, the swap, then HIDDEN and SHOWN.
            old.fireEvent(new LifecycleEvent(old, LifecycleEvent.HIDING));
        }
        // The app bar is cleared before SHOWING, so the new view's handlers can fill it.
        appBar.clear();
        next.fireEvent(new LifecycleEvent(next, LifecycleEvent.SHOWING));
        content.setCenter(next);
        view.set(next);
        if (old != null) {
            old.fireEvent(new LifecycleEvent(old, LifecycleEvent.HIDDEN));
        }
        next.fireEvent(new LifecycleEvent(next, LifecycleEvent.SHOWN));
    }

    private void back() {
        // Layers are asked front to back, and the first one that consumes the event stops the
        // rest.
        for (Layer layer : glassPane.getLayersInFront()) {
            // a null answer means a handler consumed the event
            if (EventUtil.fireEvent(layer, new MobileEvent(layer, MobileEvent.BACK_BUTTON_PRESSED)) == null) {
                return;
            }
        }
        // A name whose factory has since been removed is popped and skipped.
        while (!history.isEmpty()) {
            String viewName = history.pop();
            Optional<View> previous = views.get(viewName);
            if (previous.isPresent()) {
                // A view reached by going back is pushed again when it is left.
                keepInHistory = true;
                show(previous.get(), viewName);
                return;
            }
        }
    }
}
