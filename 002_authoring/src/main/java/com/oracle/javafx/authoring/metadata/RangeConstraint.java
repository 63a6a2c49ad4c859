/*
 * RangeConstraint objects are immutable range rules that serve as property constraint metadata.
 * They are built through a chained Builder whose unset ends default to inclusive infinities, and
 * the shared constants below are created that way. valid() turns the argument into a double and
 * tests it against both ends. isFinite() and toString() read the same four bound fields.
 */
package com.oracle.javafx.authoring.metadata;

import com.sun.javafx.beans.metadata.RangeConstraintMetaData;

import javafx.util.Duration;

/**
 * A numeric interval whose ends may each be inclusive or exclusive. {@link Duration} values are
 * checked in seconds.
 */
public class RangeConstraint extends Constraint implements RangeConstraintMetaData {

    private final double from;
    private final boolean fromInclusive;

    private final double to;
    private final boolean toInclusive;

    /**
     * Only valid() reads this; the four-argument constructor sets it to false, so null then fails
     * the check.
     */
    private final boolean canBeNull;

    public RangeConstraint(double from, boolean fromInclusive, double to, boolean toInclusive) {
        this(from, fromInclusive, to, toInclusive, false);
    }

    public RangeConstraint(double from, boolean fromInclusive, double to, boolean toInclusive,
            boolean canBeNull) {
        this.from = from;
        this.fromInclusive = fromInclusive;
        this.to = to;
        this.toInclusive = toInclusive;
        this.canBeNull = canBeNull;
    }

    @Override
    public double getFrom() {
        return from;
    }

    @Override
    public double getTo() {
        return to;
    }

    /**
     * The self-typed parameter lets a subclass builder keep its own type through chained calls.
     * With no calls, build() yields negative to positive infinity, inclusive, which accepts any
     * number and is reported as not finite.
     */
    protected static class Builder<B extends Builder<B>> {
        protected boolean fromInclusive = true;
        protected double from = Double.NEGATIVE_INFINITY;
        protected double to = Double.POSITIVE_INFINITY;
        protected boolean toInclusive = true;

        protected boolean canBeNull = false;

        B self() {
            // The cast holds only while each subclass binds B to its own type.
            @SuppressWarnings("unchecked")
            // Safe in subclasses
            B r = (B) this;
            return r;
        }

        /**
         * Each end setter also sets that end's inclusiveness, so the last call for an end wins:
         * fromExclusive(0).from(1) gives an inclusive lower bound of 1.
         */
        B from(double from) {
            fromInclusive = true;
            this.from = from;
            return self();
        }

        B fromExclusive(double from) {
            fromInclusive = false;
            this.from = from;
            return self();
        }

        B to(double to) {
            toInclusive = true;
            this.to = to;
            return self();
        }

        B toExclusive(double to) {
            toInclusive = false;
            this.to = to;
            return self();
        }

        B canBeNull() {
            canBeNull = true;
            return self();
        }

        RangeConstraint build() {
            return new RangeConstraint(from, fromInclusive, to, toInclusive, canBeNull);
        }
    }

    /**
     * The wildcard type is enough here because the constants only chain base-class methods and
     * build().
     */
    private static Builder<?> create() {
        return new Builder<>();
    }

    protected static final RangeConstraint ANY = create().build();
    /**
     * Zero is excluded, so 0 fails and 0.001 passes; NEGATIVE below mirrors this on the upper end.
     */
    protected static final RangeConstraint POSITIVE = create().fromExclusive(0).build();
    public static final RangeConstraint NON_NEGATIVE = create().from(0).build();
    protected static final RangeConstraint NEGATIVE = create().toExclusive(0).build();

    public static final RangeConstraint RANGE_0_TO_1 = create().from(0).to(1).build();
    public static final RangeConstraint RANGE_0_TO_2 = create().from(0).to(2).build();
    public static final RangeConstraint RANGE_0_TO_40 = create().from(0).to(40).build();
    public static final RangeConstraint RANGE_0_TO_10 = create().from(0).to(10).build();
    public static final RangeConstraint RANGE_0_TO_3 = create().from(0).to(3).build();
    public static final RangeConstraint RANGE_0_TO_4 = create().from(0).to(4).build();
    public static final RangeConstraint RANGE_0_TO_255 = create().from(0).to(255).build();
    public static final RangeConstraint RANGE_0_TO_63 = create().from(0).to(63).build();
    public static final RangeConstraint RANGE_0_TO_127 = create().from(0).to(127).build();
    protected static final RangeConstraint RANGE_1_OR_MORE = create().from(1).build();

    /**
     * The upper end is exclusive, so 359.9 passes while 360 fails.
     */
    protected static final RangeConstraint RANGE_0_TO_360 = create().from(0).toExclusive(360)
            .build();

    public static final RangeConstraint RANGE_N1_TO_P1 = create().from(-1).to(1).build();

    @Override
    public boolean valid(Object object) {
        double n;
        if (object == null) {
            if (canBeNull) {
                return true;
            } else {
                return false;
            }
        }
        // A Duration is measured in seconds: 1500 ms becomes 1.5, which passes RANGE_0_TO_2.
        if (object instanceof Duration) {
            n = ((Duration) object).toMillis() / 1000.0;
        } else if (object instanceof Number) {
            Number num = (Number) object;
            n = num.doubleValue();
        } else {
            // Any other type fails, including a String that holds numeric text.
            return false;
        }
        // An exclusive end also rejects equality: for POSITIVE, n = 0 is not below 0 but hits n <=
        // 0 and fails.
        if (n < from || !fromInclusive && n <= from) {
            return false;
        }
        if (n > to || !toInclusive && n >= to) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isFinite() {
        // Returns false as soon as either end is infinite, so only ranges bounded on both sides
        // count as finite.
        return !(from == Double.NEGATIVE_INFINITY || to == Double.POSITIVE_INFINITY);
    }

    @Override
    public String toString() {
        // Infinite ends print as an infinity sign and always use a strict less-than; for
        // RANGE_0_TO_360 the text is 0.0, a less-or-equal sign, x, a less-than sign, then 360.0.
        return ""
                + ((from == Double.NEGATIVE_INFINITY) ? "-\u221e" : from)
                + " " + ((fromInclusive && from != Double.NEGATIVE_INFINITY) ? "\u2264" : "<")
                + " x "
                + ((toInclusive && to != Double.POSITIVE_INFINITY) ? "\u2264" : "<")
                + " " + ((to == Double.POSITIVE_INFINITY) ? "\u221e" : to);
    }

}
