package com.gluonhq.charm.glisten.control;

import javafx.scene.control.ListCell;

/**
 * Cell used by CharmListView for its regular and header rows. The list's skin renders each row by
 * calling updateItem on such a cell and copying its text, graphic and style, so updateItem is
 * public here.
 */
public class CharmListCell<T> extends ListCell<T> {

    @Override
    public void updateItem(T item, boolean empty) {
        // This only widens access; the behaviour stays ListCell's own.
        super.updateItem(item, empty);
    }

}
