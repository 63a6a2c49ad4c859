package com.oracle.javafx.authoring.metadata;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Accepts every value and only records whether null is allowed, which
 * PropertyMeta.isNullValueAllowed reads.
 */
public class EnumConstraint extends Constraint {
    
    /**
     * Shared instance with canBeNull true; new instances default to false.
     */
    public static final EnumConstraint CAN_BE_NULL = getCanBeNull();
    
    private boolean canBeNull = false;
    
    private void setCanBeNull(boolean canBeNull) {
        this.canBeNull = canBeNull;
    }
    
    public boolean canBeNull() {
        return canBeNull;
    }

    @Override
    public boolean valid(Object object) {
        return true;
    }

    private static EnumConstraint getCanBeNull() {
        EnumConstraint enumConstraint = new EnumConstraint();
        enumConstraint.setCanBeNull(true);
        return enumConstraint;
    }

    private ObservableList<Object> options = FXCollections.observableArrayList();

    /**
     * The values offered for choosing, as read from metadata (e.g. a JSON "enumeration" entry);
     * empty unless set. They do not restrict what valid accepts.
     */
    public ObservableList<Object> getOptions() {
        return options;
    }

    public void setOptions(ObservableList<Object> options) {
        this.options = options == null ? FXCollections.observableArrayList() : options;
    }
}
