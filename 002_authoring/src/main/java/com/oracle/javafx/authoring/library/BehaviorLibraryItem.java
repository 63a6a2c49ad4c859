package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;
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
        this.name = name;
        // The name also serves as the hint and display name, so all three match until changed by a
        // caller.
        setHint(name);
        setDisplayName(name);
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
     * Narrows the return type, so every behavior item must produce a behavior transferable.
     */
    @Override
    public abstract BehaviorTransferable createTransferable(Frame frame);
}
