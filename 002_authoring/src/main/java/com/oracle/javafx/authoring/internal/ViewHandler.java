package com.oracle.javafx.authoring.internal;

/**
 * Lets a view get notified whenever it is shown or hidden in the UI.
 */
public interface ViewHandler {

    /**
     * Notifies the view, that it is now shown.
     */
    void onShow();

    /**
     * Notifies the view, that it is now hidden.
     */
    void onHide();

    /**
     * @return true if the view is currently shown
     */
    boolean isOnShow();

}
