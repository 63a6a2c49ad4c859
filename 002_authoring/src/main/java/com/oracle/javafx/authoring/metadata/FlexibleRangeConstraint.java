/*
 * Range constraints that pair a usual editing span with a wider rule for validity. valid defers
 * entirely to the wrapped allowed constraint, while the inherited from/to bounds only describe the
 * customary span. Instances come only from the private builder, which fills the inherited bounds
 * and must be given allowed. The superclass constants used here are initialized first, because
 * Java initializes RangeConstraint before this subclass.
 */
package com.oracle.javafx.authoring.metadata;

class FlexibleRangeConstraint extends RangeConstraint {
    private final RangeConstraint allowed;

    private FlexibleRangeConstraint(double from, boolean fromInclusive,
            double to, boolean toInclusive, RangeConstraint allowed) {
        super(from, fromInclusive, to, toInclusive);
        // A build() call without allowed(...) arrives here with null and fails.
        if (allowed == null) {
            throw new IllegalArgumentException();
        }
        this.allowed = allowed;
    }

    private static class Builder extends RangeConstraint.Builder<Builder> {
        private RangeConstraint allowed;

        Builder allowed(RangeConstraint allowed) {
            this.allowed = allowed;
            return this;
        }

        FlexibleRangeConstraint build() {
            return new FlexibleRangeConstraint(from, fromInclusive, to, toInclusive,
                    allowed);
        }
    }

    private static Builder create() {
        return new Builder();
    }
    
    public static final FlexibleRangeConstraint STROKE_WIDTH = create()
            .allowed(NON_NEGATIVE).from(0).to(10).build();

    public static final FlexibleRangeConstraint MITER_LIMIT = create()
            .allowed(RANGE_1_OR_MORE).from(1).to(10).build();

    public static final FlexibleRangeConstraint RADIUS = create()
            .allowed(NON_NEGATIVE).from(0).to(200).build();

    public static final FlexibleRangeConstraint OFFSET = create()
            .allowed(ANY).from(-1).to(1).build();

    public static final FlexibleRangeConstraint ANGLE = create()
            .allowed(ANY).from(0).to(360).build();

    @Override
    public boolean valid(Object object) {
        return allowed.valid(object);
    }

    @Override
    public String toString() {
        // For STROKE_WIDTH this prints the NON_NEGATIVE text, then ", but usually in ", then the
        // inherited range text.
        return allowed + ", but usually in " + super.toString();
    }
}
