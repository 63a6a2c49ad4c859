package com.oracle.javafx.authoring.mbeans;

/**
 * Lets callers hand files to the running instance, guarded by an id.
 */
public interface SceneBuilderMXBean {

    /**
     * Forwards the given files to the running instance if the id is valid.
     */
    public void forwardArgs(String id, String[] args);

    /**
     * true if the given id matches the id of this instance.
     */
    public boolean isValid(String id);
}
