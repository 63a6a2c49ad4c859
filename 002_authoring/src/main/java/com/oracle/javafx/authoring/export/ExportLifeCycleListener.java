/*
 * Receives start, done and failed messages from a background component build.
 */
package com.oracle.javafx.authoring.export;

public interface ExportLifeCycleListener {
    
    public void start(String message);
    public void done(String message);
    public void failed(String message);
    
}
