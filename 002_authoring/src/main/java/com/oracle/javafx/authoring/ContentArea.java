/*
 * Describes one UI panel by title, location and button id, and builds its pane on demand through a
 * Creator. Each get call creates a fresh pane, stores it as the current node and, when a title
 * exists, uses the title as the pane's id unless one is already set. onShow and onHide are
 * forwarded to the current node only if it implements ViewHandler, and do nothing before the first
 * get.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.internal.ViewHandler;

import javafx.scene.layout.Pane;

public class ContentArea {
    public ContentArea(String title, ViewLocation location, String buttonId,
                       Creator<Pane> creator) {
        this.title = title;
        this.location = location;
        this.buttonId = buttonId;
        this.creator = creator;
    }

    /**
     * Getter for the result of the create method call.
     */
    public Pane getNode() {
        return node;
    }

    /**
     * Setter for the result of the create method call.
     * may be overridden during {@link #get()}
     */
    public void setNode(Pane node) {
        this.node = node;
    }
    
    /**
     * Getter for the title.
     */
    public String getTitle() {
        return title;
    }
    
    public ViewLocation getLocation() {
        return location;
    }

    public String getButtonId() {
        return buttonId;
    }

    /**
     * Example: title "Console" and a created pane with no id give a pane whose id is "Console".
     */
    public Pane get() {
        setNode(creator.create());
        if (title != null && getNode().getId() == null) {
            getNode().setId(title);
        }
        return getNode();
    }

    @Override
    public String toString() {
        return "ContentArea(title=" + title + ", node="
               + getNode() + ")";
    }
    
    void onShow() {
        if(getNode() instanceof ViewHandler) {
            ((ViewHandler)getNode()).onShow();
        }
    }

    void onHide() {
        if(getNode() instanceof ViewHandler) {
            ((ViewHandler)getNode()).onHide();
        }
    }

    private final String title;
    private final ViewLocation location;
    private final Creator<Pane> creator;
    private final String buttonId;
    private Pane node;

    public interface Creator<Pane> {
        Pane create();
    }
}
