package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dnd.BehaviorTransferable;
import com.oracle.javafx.authoring.dnd.JsBehaviorTransferable;

/**
 * An item that represents a Javascript behavior.
 */
public class JsBehaviorLibraryItem extends BehaviorLibraryItem {

    /**
     * Create a new JsBehaviorLibraryItem.
     *
     * @param name The name of the item.
     */
    public JsBehaviorLibraryItem(String name) {
        super(name);
    }

    @Override
    public BehaviorTransferable createBehaviorTransferable(Project project) {
        // The script is found by its name alone. The project argument is not used.
        BehaviorTransferable transferable = new JsBehaviorTransferable(getName());
        transferable.setMimeType("application/fx-authoring-behavior-script");
        return transferable;
    }
}
