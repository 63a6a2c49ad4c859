/*
 * A list cell for choosing a year: each non-empty cell shows its year text in a centered label,
 * marked selected when it matches the picker's year. A click marks the cell and hands the parsed
 * year back to the picker. The last item is kept in a field so the click handler knows which year
 * the cell holds.
 */
package com.gluonhq.charm.glisten.control;

import java.time.Year;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

final class DatePickerEClosure extends ListCell<String> {

    private final Label label = new Label();
    private final HBox container;
    private String selectedText;
    private DatePicker.YearPicker picker;

    {
        container = new HBox(label);
        container.setAlignment(Pos.CENTER);
        container.getStyleClass().add("year-cell");
        container.setMaxWidth(Double.MAX_VALUE);
        // The handler reads selectedText, which updateItem sets, so clicking a cell whose item was
        // cleared to null does nothing.
        container.setOnMouseClicked(this::selectYear);
    }

    DatePickerEClosure(DatePicker.YearPicker picker) {
        this.picker = picker;
    }

    @Override
    protected final void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        selectedText = item;
        if (item != null && !empty) {
            // mark the cell of the currently selected year
            this.container.pseudoClassStateChanged(DatePicker.YearPicker.SELECTED_PSEUDO_CLASS, this.picker.getSelectedYear().equals(Year.parse(item)));
            label.setText(item);
            this.setGraphic(this.container);
        } else {
            // Empty cells drop the container so no stale year stays visible.
            this.setGraphic(null);
        }
    }

    private void selectYear(MouseEvent e) {
        if (selectedText != null) {
            // Only this cell is marked here; other cells drop the mark only when updateItem runs
            // on them again.
            this.container.pseudoClassStateChanged(DatePicker.YearPicker.SELECTED_PSEUDO_CLASS, true);
            picker.setSelectedYear(Year.parse(selectedText));
        }
    }
}
