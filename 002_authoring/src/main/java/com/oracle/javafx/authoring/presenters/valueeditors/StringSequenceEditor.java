/*
 * Edits a list of strings through a count field and one text field per item. Changing the count
 * pads the model list with "Item n" entries or cuts it to size, then hands the result to setValue,
 * which adds or removes item fields and copies the strings into them. Each item field's edits call
 * updateValue(true), and getValue collects all item texts into a new observable list.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.presenters.SlotPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class StringSequenceEditor extends SlotValueCustomizer {

    protected static final int VALUE_WIDTH = 30;
    private VBox vbox;
    private NumTextBox numStringsTB;

    private String lastCorrectText;

    {
        // The count box is made once with the editor, before createContent reads it.
        StringSequenceEditor.this.numStringsTB = new NumTextBox();
        lastCorrectText = StringSequenceEditor.this.numStringsTB.getText();
        StringSequenceEditor.this.numStringsTB.textProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable valueModel) {
                try {
                    // Counts below 2 are raised to 2, so "0" or "-5" give two items; the field
                    // keeps the typed text until setValue rewrites it with the list's size.
                    numStrings = Integer.parseInt(numStringsTB.getText());
                    if (numStrings < 2) {
                        numStrings = 2;
                    }
                    List<String> strings = (List<String>) getModelValue();
                    if (strings.size() < numStrings) {
                        // The model list is copied before padding so the model's own list is not
                        // changed; with ["a"] and a count of 3 the result is ["a", "Item 2", "Item
                        // 3"].
                        strings  = FXCollections.<String>observableArrayList(strings);
                        ObservableList<String> newItems = FXCollections.<String>observableArrayList();
                        for (int i = strings.size(); i < numStrings; i++) {
                            newItems.add("Item " + (i + 1));
                        }
                        strings.addAll(newItems);
                    } else if (strings.size() > numStrings) {
                        // A smaller count keeps the first items as a subList view of the model
                        // list.
                        strings = strings.subList(0, numStrings);
                    }
                    // Before setup the count is parsed and remembered, but no value is written.
                    if (initialized) {
                        StringSequenceEditor.this.setValue(strings);
                        StringSequenceEditor.this.updateValue();
                    }
                    lastCorrectText = numStringsTB.getText();
                } catch (Throwable e) {
                    // Only a different text is put back: setting the same text fires this listener
                    // again, and an unparsable last text would then loop for ever.
                    if (!numStringsTB.getText().equals(lastCorrectText)) {
                        numStringsTB.setText(lastCorrectText);
                    }
                }
            }
        });
    }

    private class StringEditor extends TextField {

        StringEditor() {
            Style.configure(this);
            this.textProperty().addListener(new InvalidationListener() {

                @Override
                public void invalidated(Observable valueModel) {

                    // Once setup is done, each keystroke in an item field commits the whole list
                    // through updateValue(true).
                    if (initialized) {
                        StringSequenceEditor.this.updateValue(true);
                        for (SlotEditorMaker.ObjectHolder objectHolder : getObjectHolders()) {
                            Object node = objectHolder.getFxObject();
                            if (node instanceof ListView) {
                                ListView l = (ListView) node;
                                Logger.getLogger(StringEditor.class.getName()).warning(
                                        "Some code needs to be checked here: ListView.getItems()");
                            }
                        }
                    }
                }
            });

        }
    }

    private static class NumTextBox extends TextField {

        NumTextBox() {
            Style.configure(this, true);
        }
    }
    /**
     * Item fields in list order; the field at index i edits element i of the list.
     */
    private List<TextField> stringEditors = new ArrayList<TextField>();
    private int numStrings = 3;

    public StringSequenceEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected Node createContent() {

        vbox = new SlotPresenter.MaxedVBox();

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.BASELINE_LEFT);
        hbox.getChildren().clear();
        Label l = new Label("Number of items:  ");
        Style.configure(l);
        hbox.getChildren().addAll(l, numStringsTB);

        vbox.getChildren().clear();
        vbox.getChildren().addAll(hbox);
        return vbox;
    }

    @Override
    public String getPreviewString() {
        // Preview is the item count in brackets, e.g. "(3)".
        List<String> modelValue = (List<String>) getModelValue();
        return "(" + modelValue.size() + ")";
    }

    /**
     * Unchecked cast whose type comes from the assignment target.
     */
    private <T> T cast(Object value) {
        return (T) value;
    }

    @Override
    public void setValue(Object value) {
        boolean bool;
        // Ignored before setup, or before createContent has built the column.
        if (initialized) {
            if (vbox != null) {

                List<String> strings = cast(value);

                // This fires the count listener, which reads back the model value. The editors
                // below are then rebuilt from the strings passed in.
                // Set only when it differs: JavaFX 21 fires on an equal text too, which would recurse.
                if (!numStringsTB.getText().equals("" + strings.size())) {
                    numStringsTB.setText("" + strings.size());
                }

                int n = strings.size();
                int m = stringEditors.size();

                // Surplus fields beyond the new size are taken off the column and the list is cut
                // to n.
                if (m > n) {
                    for (TextField tb : stringEditors.subList(n, stringEditors.size())) {
                        vbox.getChildren().remove(tb);
                    }
                    stringEditors = stringEditors.subList(0, n);
                } else if (m < n) {
                    for (int i = 0; i < n - m; i++) {
                        final StringEditor editor = new StringEditor();
                        // Each new field follows the column's width, staying 30 pixels narrower: a
                        // 200-pixel column gives 170.
                        vbox.widthProperty().addListener(new InvalidationListener() {

                            @Override
                            public void invalidated(Observable valueModel) {
                                editor.resize(vbox.getWidth() - VALUE_WIDTH, editor.getHeight());
                            }
                        });
                        editor.resize(vbox.getWidth() - VALUE_WIDTH, editor.getHeight());
                        vbox.getChildren().add(editor);
                        stringEditors.add(editor);
                    }
                }
                // Texts are copied by position; each setText can fire that field's listener and so
                // call updateValue(true).
                for (TextField tb : stringEditors) {
                    int i = stringEditors.indexOf(tb);
                    tb.setText(strings.get(i));
                }
            }
            bool = true;
        } else {
            bool = false;
        }
        return;
    }

    @Override
    public Object getValue() {
        // A fresh list is returned on every call, in field order.
        ObservableList<String> result = FXCollections.<String>observableArrayList();
        for (TextField editor : stringEditors) {
            result.add(editor.getText());
        }
        return result;
    }

    @Override
    public Class<?> getValueType() {
        // The declared type is ObservableList, matching what getValue returns.
        return ObservableList.class;
    }
}
