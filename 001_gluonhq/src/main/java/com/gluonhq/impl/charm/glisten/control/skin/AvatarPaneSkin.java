/*
 * Builds a header row and a content area once, then keeps them in step with the pane. Each
 * listened property triggers a full rebuild of the avatar row, the content, or both, never an
 * incremental edit. A change of value touches both, because it moves the selection mark and picks
 * new content. The constructor runs both updates once, so the first layout already matches the
 * pane's state.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.AvatarPane;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A row of avatars over the content of the selected item. Expanded, the row holds an avatar for
 * every item, and a click on one selects its item; collapsed, only the selected item's avatar is
 * shown. The expand button appears only when the pane is collapsible, and the exit button only
 * when there is an exit action.
 */
public class AvatarPaneSkin<T> extends SkinBase<AvatarPane<T>> {

    /**
     * Lets stylesheets mark the selected item's avatar; it is switched on or off for every avatar
     * each time the row is rebuilt.
     */
    private static final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

    private final HBox avatarBox = new HBox();
    private final Button expandButton = new Button();
    private final Button exitButton = new Button("\u2715");
    private final StackPane contentPane = new StackPane();

    public AvatarPaneSkin(AvatarPane<T> pane) {
        super(pane);
        avatarBox.getStyleClass().add("avatar-box");
        avatarBox.setAlignment(Pos.CENTER_LEFT);
        avatarBox.setMinWidth(0);
        HBox.setHgrow(avatarBox, Priority.ALWAYS);
        expandButton.getStyleClass().add("expand-button");
        // Only flips the flag; the listener on expandedProperty then rebuilds the row and swaps
        // the arrow.
        expandButton.setOnAction(e -> pane.setExpanded(!pane.isExpanded()));
        exitButton.getStyleClass().add("exit-button");
        exitButton.setOnAction(e -> pane.getExitAction().run());
        contentPane.getStyleClass().add("content");

        HBox header = new HBox(avatarBox, expandButton, exitButton);
        header.getStyleClass().add("header");
        header.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(contentPane, Priority.ALWAYS);
        getChildren().add(new VBox(header, contentPane));

        // Each update reads the properties it listens to, which revalidates them, so later
        // invalidations keep arriving.
        InvalidationListener avatarsListener = o -> updateAvatars();
        pane.itemsProperty().addListener(avatarsListener);
        pane.avatarFactoryProperty().addListener(avatarsListener);
        pane.expandedProperty().addListener(avatarsListener);
        pane.collapsibleProperty().addListener(avatarsListener);
        pane.exitActionProperty().addListener(avatarsListener);
        InvalidationListener contentListener = o -> updateContent();
        pane.contentFactoryProperty().addListener(contentListener);
        pane.valueProperty().addListener(o -> {
            updateAvatars();
            updateContent();
        });
        updateAvatars();
        updateContent();
    }

    private void updateAvatars() {
        AvatarPane<T> pane = getSkinnable();
        expandButton.setText(pane.isExpanded() ? "\u25B4" : "\u25BE");
        setShown(expandButton, pane.isCollapsible());
        setShown(exitButton, pane.getExitAction() != null);

        avatarBox.getChildren().clear();
        if (pane.getAvatarFactory() == null || pane.getItems() == null) {
            return;
        }
        for (T item : pane.getItems()) {
            // Objects.equals tolerates a null value: with no selection nothing matches unless an
            // item is itself null, so a collapsed pane then shows an empty row.
            boolean selected = Objects.equals(item, pane.getValue());
            if (!pane.isExpanded() && !selected) {
                continue;
            }
            // The factory is called anew for each shown item on every rebuild, so avatars are
            // never reused; a null result is simply skipped.
            Avatar avatar = pane.getAvatarFactory().call(item);
            if (avatar != null) {
                avatar.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, selected);
                // Selecting goes through the pane's value, whose listener then rebuilds this row
                // and the content.
                avatar.setOnMouseClicked(e -> pane.setValue(item));
                avatarBox.getChildren().add(avatar);
            }
        }
    }

    private void updateContent() {
        AvatarPane<T> pane = getSkinnable();
        // With no content factory or no selected value, the content area is left empty.
        Node content = pane.getContentFactory() == null || pane.getValue() == null ? null
                : pane.getContentFactory().call(pane.getValue());
        if (content == null) {
            contentPane.getChildren().clear();
        } else {
            contentPane.getChildren().setAll(content);
        }
    }

    /**
     * Clearing managed as well as visible makes a hidden button give up its space in the header.
     */
    private static void setShown(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }
}
