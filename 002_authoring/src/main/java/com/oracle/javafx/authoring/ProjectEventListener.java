/*
 * Listener interface with a single callback for each ProjectEvent.
 */
package com.oracle.javafx.authoring;

import java.util.EventListener;

public interface ProjectEventListener extends EventListener {
    public void handleProjectEvent(ProjectEvent e);
}
