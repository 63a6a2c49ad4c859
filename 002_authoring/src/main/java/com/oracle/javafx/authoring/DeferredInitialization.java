/*
 * Abstract base whose single method onShow takes a boolean recreate flag.
 */
package com.oracle.javafx.authoring;

public abstract class DeferredInitialization {

    public abstract void onShow(boolean recreate);
}
