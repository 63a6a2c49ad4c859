package com.oracle.javafx.authoring.metadata;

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
}
