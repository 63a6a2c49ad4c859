/*
 * Shows, inside a VBox, the content of one named tab taken from the PresenterWrapper shared by its
 * frame, where type names the tab. It reloads that content whenever the wrapper fires its update,
 * and onShow and onHide only record a shown flag.
 */
package com.oracle.javafx.authoring.internal;

import com.oracle.javafx.authoring.Frame;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class TabPanel extends VBox implements ViewHandler {

    /**
     * These names are matched against tab names in PresenterWrapper.getTabContent.
     */
    public static final String BEHAVIORS_PANEL = "Behaviors";
    public static final String EFFECTS_PANEL = "Effects";
    public static final String LAYOUT_PANEL = "Layout";
    public static final String PROJECT_INFO_PANEL = "Project";
    public static final String TYPE_PANEL = "Type";
    public static final String NODE_PANEL = "Node";
    final static String PREVIEW_PANEL = "Preview";
    final static String SCENE_PANEL = "Scene";
    
    private final Frame frame;
    private final String type;
    private final PresenterWrapper presenter;
    private Node node;

    public TabPanel(Frame frame, String type) {
        this.frame = frame;
        this.type = type;
        presenter = PresenterWrapper.getPresenter(frame);
        setNode();
        InvalidationListener listener = new InvalidationListener() {

            public void invalidated(Observable valueModel) {
                setNode();
            }
        };
        presenter.updatedProperty().addListener(listener);
    }

    public String getType() {
        return type;
    }

    public Frame getFrame() {
        return frame;
    }

    private boolean shown = false;


    public void onHide() {
        shown = false;
    }

    public void onShow() {
        shown = true;
    }

    public boolean isOnShow() {
        return shown;
    }

       private void setNode() {
        // A Project panel keeps its old content when the new VBox would be empty, so the view is
        // not blanked.
        if (PROJECT_INFO_PANEL.equals(type)) {
            Pane bx = (Pane)presenter.getTabContent(type);
            if (bx == null || bx.getChildren().size() == 0) {
                return;
            }
        }
        // Otherwise the old node is removed first; if no tab matches, the panel stays empty.
        this.getChildren().clear();
        node = presenter.getTabContent(type);
        if (node != null) {
            this.getChildren().add(node);
        }
    }

}
