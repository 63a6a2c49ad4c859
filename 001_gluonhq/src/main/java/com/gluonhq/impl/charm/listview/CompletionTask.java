/*
 * Runs the field's completer on its current text as a background Task, and returns an empty list
 * for empty text without calling the completer.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.AutoCompleteTextField;

import java.util.Collections;
import java.util.List;

import javafx.concurrent.Task;

final class CompletionTask<T> extends Task<List<T>> {
    private AutoCompleteTextField field;
    
    CompletionTask(AutoCompletePopupSkin skin, AutoCompleteTextField f) {
        this.field = f;
    }

    @Override
    protected final List<T> call() throws Exception {
        List<T> all;
        if (field.getText().isEmpty()) {
            all = Collections.emptyList();
        } else {
            // The raw cast does not check element types against T.
            all = (List) field.getCompleter().apply(field.getText());
        }
        return all;
    }
    
}
