package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dnd.BehaviorTransferable;
import com.oracle.javafx.authoring.dnd.JavaBehaviorTransferable;
import com.oracle.javafx.authoring.runtime.JavaBehavior;

/**
 * An item that represents a java behavior, i.e. a pre-compiled subclass of
 * JavaBehavior.
 */
public class JavaBehaviorLibraryItem extends BehaviorLibraryItem {

    private final Class<? extends JavaBehavior> clazz;

    /**
     * Create a new JavaBehaviorLibraryItem.
     *
     * @param clazz The Java Class object associated with this item.
     */
    public JavaBehaviorLibraryItem(Class<? extends JavaBehavior> clazz) {
        // The class's simple name becomes the item's name, hint and display name.
        super(clazz.getSimpleName());
        this.clazz = clazz;
    }

    @Override
    public BehaviorTransferable createBehaviorTransferable(Project project) {
        JavaBehaviorTransferable transferable = new JavaBehaviorTransferable(clazz);
        // Java and JavaScript behavior items use the same MIME type, so drop targets treat them
        // alike.
        transferable.setMimeType("application/fx-authoring-behavior-script");
        return transferable;
    }
}
