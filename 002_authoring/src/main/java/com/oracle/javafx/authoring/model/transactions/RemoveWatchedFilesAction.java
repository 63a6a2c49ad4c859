/*
 * Unregisters an element's files from the project's watcher on apply and registers them again on
 * reverse. It is the mirror of AddWatchedFilesAction.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.runtime.Element;

/**
 * Remove watched files action.
 */
public class RemoveWatchedFilesAction extends AbstractAction {

    private final Handle<Element> elementH;

    public RemoveWatchedFilesAction(Element elem) {
        this.elementH = Handle.make(elem);
    }

    @Override
    public Object getTarget() {
        return null;
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    @Override
    public void apply() throws Exception {
        // getProject goes through the owning transaction, so apply fails if the action was never
        // injected into one.
        getProject().getWatcher().removeFiles(getElement());
    }

    @Override
    public void reverse() throws Exception {
        getProject().getWatcher().addFiles(getElement());
    }
}
