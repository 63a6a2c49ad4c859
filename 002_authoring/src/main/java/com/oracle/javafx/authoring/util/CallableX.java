package com.oracle.javafx.authoring.util;

import java.util.concurrent.Callable;

/**
 * Variation on {@link Callable} that takes a kind of exception as a type
 * parameter.
 * @param <R> see {@link Callable}
 * @param <T> exception type
 */
public interface CallableX<R, T extends Exception> extends Callable<R>
{
    /**
     * Makes a computation and produces a result
     * @return the result
     * @throws T if the computation failed for some reason
     */
    @Override
    public R call() throws T;
}
