/*
 * Full-screen dialog page that restyles the app bar while it is shown. A clear icon replaces the
 * navigation icon, and the title node and action buttons are copied in. A "dialog-fullscreen"
 * style class is also added, and it is removed again when the view's HIDDEN lifecycle event fires.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

final class FullscreenDialogView extends View {

    private Node titleNode;
    private final Region closeButton;
    /**
     * Only returned by getTitle; the app bar shows titleNode, not this string.
     */
    private String title;
    private final ObservableList<ButtonBase> actionItems;

    public FullscreenDialogView(String title) {
        super();
        this.title = title;
        closeButton = MaterialDesignIcon.CLEAR.button();
        actionItems = FXCollections.observableArrayList();
        getStyleClass().add("dialog-fullscreen");
        closeButton.getStyleClass().add("close-button");

        addEventHandler(LifecycleEvent.HIDDEN, e -> {
            MobileApplication.getInstance().getAppBar().getStyleClass().remove("dialog-fullscreen");
        });
    }

    @Override
    protected final void updateAppBar(AppBar appBar) {
        appBar.getStyleClass().add("dialog-fullscreen");
        appBar.setNavIcon(closeButton);
        appBar.setTitle(titleNode);
        // setAll copies the items present at this moment and does not bind the lists, so later
        // changes to actionItems reach the app bar only when updateAppBar runs again.
        appBar.getActionItems().setAll(actionItems);
    }

    final String getTitle() {
        return title;
    }

    public final ObservableList<ButtonBase> getActionItems() {
        return actionItems;
    }

    public final void setTitleNode(Node titleNode) {
        this.titleNode = titleNode;
    }

    public final void setCloseHandler(EventHandler<MouseEvent> handler) {
        // Replaces any earlier pressed handler; it fires on mouse press, not on a full click.
        closeButton.setOnMousePressed(handler);
    }

}
