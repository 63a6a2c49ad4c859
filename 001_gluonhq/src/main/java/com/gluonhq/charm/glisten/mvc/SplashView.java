package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;

import javafx.animation.PauseTransition;
import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * The SplashView is a View intended to be shown at the beginning of the application, for a limited time.
 * If a Duration is set, the SplashView hides itself once that time has expired after it is shown, and the
 * next view is shown.
 */
public class SplashView extends View {

    /**
     * Read-only from outside; fixed at construction.
     */
    private final ReadOnlyStringProperty nextView;
    private final ReadOnlyObjectProperty<Duration> duration;
    
    /**
     * Creates an empty SplashView.
     */
    public SplashView() {
        // With no duration the splash never hides itself; hideSplashView must be called.
        this("home", null, null);
    }

    /**
     * Creates an empty SplashView with a nextView String. When the time in Duration {@link #durationProperty()}
     * has expired, the SplashView is hidden and this nextView is shown.
     * 
     * @param nextView A String representing the next View to be shown
     */
    public SplashView(@NamedArg("nextView") String nextView) {
        this(nextView, null, null);
    }
    
    /**
     * Creates a SplashView with a Node.
     * 
     * @param content A Node containing the splash screen.
     */    
    public SplashView(@NamedArg("content") Node content) {
        this("home", content, null);
    }
    
    /**
     * Creates a SplashView with a Node and a nextView String. When the time in Duration {@link #durationProperty()}
     * has expired, and the SplashView is hidden, the nextView is shown.
     * 
     * @param nextView A String representing the next View to be shown
     * @param content A Node containing the splash screen.
     */    
    public SplashView(@NamedArg("nextView") String nextView, @NamedArg("content") Node content) {
        this(nextView, content, null);
    }
    
    /**
     * Creates a SplashView with a Node, a nextView String and a Duration. When the time in Duration {@link #durationProperty()}
     * has expired, the SplashView is hidden and the nextView shown.
     * 
     * @param nextView A String representing the next View to be shown
     * @param content A Node containing the splash screen.
     * @param duration The time before the splash screen is hidden and the next view is shown
     */    
    public SplashView(@NamedArg("nextView") String nextView, @NamedArg("content") Node content, @NamedArg("duration") Duration duration) {
        super(content);
        getStyleClass().add("splash-view");
        this.nextView = new SimpleStringProperty(nextView);
        this.duration = new SimpleObjectProperty<>(duration);
        // once hidden, the splash view factory is no longer needed
        addEventHandler(LifecycleEvent.HIDDEN, (f) -> {
            MobileApplication.getInstance().removeViewFactory("splash");            
        });
        // Checked once at construction; the SHOWN handler is only added when a duration was given.
        if (getDuration() != null) {
            // A new PauseTransition starts on each SHOWN event, so showing the view again restarts
            // the countdown.
            addEventHandler(LifecycleEvent.SHOWN, (e) -> {
                PauseTransition pt = new PauseTransition(getDuration());                    
                pt.setOnFinished(f -> hideSplashView());
                pt.play();
            });
        }
    }
    
    /**
     * Returns a String representing the next view shown after the splash screen hides itself
     * @return A String representing the next view name
     */
    public final String getNextView() {
        return nextView.get();    
    }

    /**
     * Returns the next view shown as String after the splash screen hides itself
      * @return A read only String property
    */
    public final ReadOnlyStringProperty nextViewProperty() {
        return nextView;        
    }

    /**
     * Returns the Duration after which the splash screen will be dismissed
     * @return The Duration after which the splash screen will be dismissed
     */
    public final Duration getDuration() {
        return duration.get();
    }

    /**
     * Returns the Duration, as a read only property, after which the splash screen will be dismissed
     * @return The Duration, as a read only property, after which the splash screen will be dismissed
     */    
    public final ReadOnlyObjectProperty<Duration> durationProperty() {
        return duration;
    }
    
   /**
    * Will hide the SplashView and switch to the next view, or to the home view if there is none
    */
    public void hideSplashView() {
        // A null next view falls back to "home", matching the default used by the constructors
        // without a nextView.
        MobileApplication.getInstance().switchView(getNextView() != null ? getNextView() : "home");
    }

    /**
     * The SplashView does not show the AppBar, so this is overridden in order to set it to invisible
     * @param appBar the AppBar of the application
     */
    @Override
    protected void updateAppBar(AppBar appBar) {
        appBar.setVisible(false);
    }
}
