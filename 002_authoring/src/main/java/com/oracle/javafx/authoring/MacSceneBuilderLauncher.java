/*
 * Starts the designer through the glass Application's event callbacks instead of directly: launch
 * only installs a handler. The first activation initializes the designer unless an open-files
 * request came first. That request opens the files remotely when all of them exist, and otherwise
 * initializes normally. needInit, shared by the callbacks, limits the activation path to one init;
 * exit does nothing.
 */
package com.oracle.javafx.authoring;

import com.sun.glass.ui.Application;

import java.io.File;

import javafx.stage.Stage;

class MacSceneBuilderLauncher extends SceneBuilderLauncher {

    MacSceneBuilderLauncher(Main.Arguments args) {
        super(args);
    }

    /**
     * A null array fails; an empty array passes because the loop never runs.
     */
    boolean filesExist(String[] files) {
        if (files == null) {
            return false;
        }
        for (String path : files) {
            if (!(new File(path)).exists()) {
                return false;
            }
        }
        return true;
    }
    
    private boolean needInit = true;

    @Override
    public void launch(final Stage primaryStage) {
        Application app = Application.GetApplication();
        Application.EventHandler ev = new Application.EventHandler() {
            @Override
            public void handleDidBecomeActiveAction(Application app, long time) {
                if (needInit) {
                    needInit = false;
                    DesignerTool.init(primaryStage, MacSceneBuilderLauncher.this);
                }
            }
            @Override
            public void handleQuitAction(Application app, long time) {
                DesignerTool.exit();
            }
            @Override
            public void handleOpenFilesAction(Application app, long time, String[] files) {
                needInit = false;
                if (filesExist(files)) {
                    DesignerTool.initFromRemote(files);
                } else {
                    DesignerTool.init(primaryStage, MacSceneBuilderLauncher.this);
                }
            }
        };
        app.setEventHandler(ev);
    }

    @Override
    public void exit() {
    }
}
