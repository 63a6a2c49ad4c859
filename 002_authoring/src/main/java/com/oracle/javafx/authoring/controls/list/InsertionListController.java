/*
 * Adds new list items just below the current selection, or at the end when nothing is selected.
 */
package com.oracle.javafx.authoring.controls.list;

import com.oracle.javafx.authoring.Project;

public abstract class InsertionListController<T> extends ListController<T> {

    protected InsertionListController(Project project, boolean editable, boolean needActions,
            HeightType heightStrategy) {
        super(project, editable, needActions, false, heightStrategy);
    }

    @Override
    protected int getAddIndex() {
        // With index 2 selected the add goes to 3; with no selection (-1) in a five-item list it
        // goes to 5.
        int index = getSelectedIndex();
        if (index == -1) {
            index = getObservableList().size();
        } else {
            index = index + 1;
        }
        return index;
    }

}
