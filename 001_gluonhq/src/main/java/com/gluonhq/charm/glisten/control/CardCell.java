package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.listview.CardCellSkin;

import javafx.scene.control.Skin;

/**
 * A list cell shown as a card that takes the width of its enclosing ListView.
 */
public class CardCell<T> extends CharmListCell<T> {

    public CardCell() {
        // The style class is added alongside the list cell's own.
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CardCellSkin<>(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "card-cell";

}
