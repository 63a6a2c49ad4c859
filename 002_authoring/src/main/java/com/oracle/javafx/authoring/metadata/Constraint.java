/*
 * Value checks for property metadata. The base constraint and the shared READ_ONLY marker reject
 * every value. The static factories build anonymous constraints that accept a value when any of
 * several constraints accepts it, or when it matches one integer exactly. Each built constraint
 * also prints itself for diagnostics.
 */
package com.oracle.javafx.authoring.metadata;

import com.sun.javafx.beans.metadata.ConstraintMetaData;

import java.util.Arrays;

public class Constraint implements ConstraintMetaData {

    @Override
    public boolean valid(Object object) {
        return false;
    }
    
    public static final ConstraintMetaData READ_ONLY = new ReadOnly();
    
    private static class ReadOnly implements ConstraintMetaData {

        @Override
        public boolean valid(Object object) {
            return false;
        }
    }
    
    /**
     * Checks c1 first, then rest in order, and stops at the first that accepts; a null rest array
     * counts as empty, so or(c) behaves like c.
     */
    public static Constraint or(final Constraint c1, final Constraint ...rest) {
        return new Constraint() {

            @Override
            public boolean valid(Object object) {
                if (c1.valid(object)) {
                    return true;
                }
                if (rest != null) {
                    for (Constraint c : rest) {
                        if (c.valid(object)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public String toString() {
                return "or ("+c1+", "+Arrays.toString(rest)+")";
            }
        };
    }
    
    /**
     * Compares after Number.intValue, which cuts fractions toward zero: discrete(2) accepts 2 and
     * 2.7 but not 3, and rejects any non-Number, including null.
     */
    public static Constraint discrete(final int value) {
        return new Constraint() {

            @Override
            public boolean valid(Object object) {
                return object instanceof Number && ((Number)object).intValue() == value;
            }

            @Override
            public String toString() {
                return "discrete("+value+")";
            }
        };
    }
}
