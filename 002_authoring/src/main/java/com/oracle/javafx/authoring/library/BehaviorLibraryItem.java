package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.dnd.BehaviorTransferable;

/**
 * An Item for Behaviors.
 */
public abstract class BehaviorLibraryItem extends LibraryItem {

    private final String name;

    /**
     * Create a new BehaviorLibraryItem.
     *
     * @param name The name of the item.
     */
    public BehaviorLibraryItem(String name) {
        // The name also serves as the hint and display name, so all three match.
        super(null, name, name);
        this.name = name;
    }

    /**
     * Get the name of the item.
     *
     * @return The name of the item.
     */
    public String getName() {
        return name;
    }

    /**
     * Every behavior item produces a behavior transferable (a tree transferable), handed to the
     * library and stage side through the tree-to-stage bridge.
     */
    @Override
    public Transferable createTransferable(Project project) {
        return ItemNode.toStage(createBehaviorTransferable(project));
    }

    /**
     * Narrows the return type, so every behavior item must produce a behavior transferable.
     */
    public abstract BehaviorTransferable createBehaviorTransferable(Project project);
}
