package com.oracle.javafx.authoring.controls;

import javafx.concurrent.Task;

/**
 * An asynchronous task that supports later creation of Runnable.
 */
public abstract class AsyncTask<T> extends Task<T> {

    /**
     * Create a Runnable.
     * @return Runnable to be run
     */
    public abstract Runnable create();


}
