package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * A screen of the application, with its content in the centre. The application switches between
 * views by name and fires SHOWING, SHOWN, HIDING and HIDDEN on them; as a view is SHOWING it fills
 * the application's freshly cleared app bar in updateAppBar.
 */
public class View extends BorderPane {

    public View() {
        this(null);
    }

    public View(Node content) {
        super(content);
        getStyleClass().add("view");
        // Runs on every SHOWING, not just once, so the bar is refilled each time the view comes
        // back. getInstance() must return the running application by then.
        addEventHandler(LifecycleEvent.SHOWING, e -> updateAppBar(MobileApplication.getInstance().getAppBar()));
    }

    /**
     * Sets this view's title, navigation icon and actions on the app bar. Does nothing by default.
     */
    protected void updateAppBar(AppBar appBar) {
    }
}
