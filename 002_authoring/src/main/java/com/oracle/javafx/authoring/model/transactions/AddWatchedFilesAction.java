/*
 * Registers an element's files with the project's watcher on apply and unregisters them on
 * reverse. It is the mirror of RemoveWatchedFilesAction.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.runtime.Element;

/**
 * Add files to watched list action.
 */
public class AddWatchedFilesAction extends AbstractAction {

    private final Handle<Element> elementH;

    public AddWatchedFilesAction(Element elem) {
        this.elementH = Handle.make(elem);
    }

    /**
     * Returns null, because the action works only through its element.
     */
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
        // The project is reached through the owning transaction, so the action must be injected
        // into one before apply.
        getProject().getWatcher().addFiles(getElement());
    }

    @Override
    public void reverse() throws Exception {
        getProject().getWatcher().removeFiles(getElement());
    }
}
