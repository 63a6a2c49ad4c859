/*
 * Management bean that accepts file arguments from another process only when the caller presents
 * this instance's id. Accepted arguments are handed to DesignerTool.initFromRemote on the JavaFX
 * application thread.
 */
package com.oracle.javafx.authoring.mbeans;

import com.oracle.javafx.authoring.DesignerTool;

import javafx.application.Platform;

public class SceneBuilderMgt implements SceneBuilderMXBean {

    private final String id;

    public SceneBuilderMgt(String id) {
        this.id = id;
    }

    @Override
    public void forwardArgs(final String id, final String[] files) {

        // Be sure component is valid before taking actions.
        if (!isValid(id)) {
            return;
        }

        // The work is queued with Platform.runLater, so forwardArgs returns before the files are
        // handled and initFromRemote runs on the JavaFX application thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                DesignerTool.initFromRemote(files);
            }
        });
    }

    @Override
    public boolean isValid(String id) {
        // Exact string comparison; a null id from the caller gives false.
        return this.id.equals(id);
    }
}
