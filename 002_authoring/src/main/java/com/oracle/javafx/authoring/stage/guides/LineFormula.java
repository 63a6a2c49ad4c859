/*
 * Models the infinite line through two points for alignment guides, along with the object and
 * rectangle side it was taken from. create picks one of three private subclasses by exact
 * coordinate equality: equal x gives Vertical (so two identical points also become Vertical),
 * equal y gives Horizontal, and anything else gives General. Callers compare lines with
 * isParallelWith and matches, read offsets with xDeltaFrom, yDeltaFrom or project, and get a
 * drawable LineSegment from createSegmentTo. Every field is final.
 */
package com.oracle.javafx.authoring.stage.guides;

import com.oracle.javafx.authoring.stage.FxPoint;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class LineFormula {
    /**
     * Absolute tolerance used when comparing slopes in isParallelWith and in General's round-trip
     * asserts.
     */
    static final double ALMOST_ZERO = 0.0001;
    
    /**
     * Endpoints as given. Horizontal and Vertical use them directly for position and extent;
     * General also derives its coefficients from them.
     */
    public final double x1; 
    public final double y1; 
    public final double x2; 
    public final double y2;
    
    // a*x + b*y + c = 0
    protected final double a; 
    /**
     * Horizontal stores a=1, b=0 and Vertical stores a=0, b=1, and isParallelWith relies on these
     * values to tell the kinds apart. Only General derives a and b from the endpoints, and only
     * General adds c.
     */
    protected final double b; 
    
    /**
     * What the line was measured from, which may be null; this class only stores it.
     */
    @CheckForNull
    public final Object source;
    /**
     * The rectangle side the line stands for, which may be null. CENTER_X and CENTER_Y change how
     * Horizontal and Vertical build their segments.
     */
    @CheckForNull
    public final RectangleSide side;
    
    private LineFormula(Object source, RectangleSide side, double x1, double y1, double x2, double y2, double a, double b) {
        this.source = source;
        this.side = side;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.a = a;
        this.b = b;
    }
    
    @Override
    public String toString() {
        return "LineFormula((" +
            x1 + "," +
            y1 + ") to (" +
            x2 + "," +
            y2 +
            "), a=" +
            a +
            ",b=" +
            b +
            ", side=" + side;
    }
    
    @Nonnull
    public static LineFormula create(@Nullable Object source, @Nullable RectangleSide side, double x1, double y1, double x2, double y2){
        // Exact double comparison: endpoints that differ by any amount at all go on to Horizontal
        // or General.
        if (x1 == x2) {
            return createVertical(source, side, x1, y1, x2, y2);
        }
        
        if (y1 == y2) {
            return createHorizontal(source, side, x1, y1, x2, y2);
        }
        
        return new General(source, side, x1, y1, x2, y2);
    }
    
    public static LineFormula createHorizontal(@Nullable Object source, @Nullable RectangleSide side, double x1, double y1, double x2, double y2) {
        return new Horizontal(source, side, x1, y1, x2, y2);
    }

    public static LineFormula createVertical(@Nullable Object source, @Nullable RectangleSide side, double x1, double y1, double x2, double y2) {
        return new Vertical(source, side, x1, y1, x2, y2);
    }

    @CheckForNull
    public abstract LineSegment createSegmentTo(LineFormula other, double top, double left, double right, double bottom, double deltaX, double deltaY);    
    
    public abstract double distance(double x, double y);    
    public abstract double xDeltaFrom(LineFormula other);    
    public abstract double yDeltaFrom(LineFormula other);
    public abstract boolean isHorizontal();
    public abstract boolean isVertical();
    public abstract boolean isHorizontalOrVertical();
    public abstract FxPoint project(double x, double y);

    /**
     * Two Horizontals match through b == 0 and two Verticals through a == 0. A General against
     * either kind gives false: the zero checks look at other's coefficient, and dividing by a zero
     * b gives infinity, which fails the tolerance. Two Generals compare a/b, the negated slope;
     * for example, (0,0)-(2,2) and (5,1)-(7,3) both give -1.
     */
    public final boolean isParallelWith(LineFormula other) {
        if (a == 0) {
            return other.a == 0;
        }
        if (b == 0) {
            return other.b == 0;
        }        
        return Math.abs(a/b - other.a/other.b) < ALMOST_ZERO;
    }
    
    /**
     * Returns -1 as a not-parallel sentinel. Otherwise it returns the non-negative distance from
     * this line to other's first endpoint; for example, horizontals at y=10 and y=13 give 3.
     */
    public double matches(LineFormula other) {
        if (!isParallelWith(other)) {
            return -1;
        } else {
            return distance(other.x1, other.y1);
        }
    }
    
    private static final class Horizontal extends LineFormula {

        Horizontal(Object source, RectangleSide side, double x1, double y1, double x2, double y2) {
            super(source, side, x1, y1, x2, y2, 1, 0);
        }

        /**
         * x is ignored, so any point on the infinite line has distance 0.
         */
        @Override
        public double distance(double x, double y) {
            // y = c
            return Math.abs(y - y1);
        }

        /**
         * Ignores top and bottom and always draws at y1. For CENTER_X the segment runs from this
         * line's midpoint to other's midpoint shifted by deltaX. Otherwise it spans both lines,
         * with other shifted by deltaX; for example, this 0..50 and other 100..140 with deltaX -5
         * give 0..135.
         */
        @Override
        public LineSegment createSegmentTo(LineFormula other, double top, double left, double right, double bottom, double deltaX, double deltaY) {
            if (side == RectangleSide.CENTER_X) {
                double center = (x1 + x2) / 2.;
                double otherCenter = (other.x1 + other.x2) / 2 + deltaX;
                left = Math.min(center, otherCenter);
                right = Math.max(center, otherCenter);
            }
            else {
                left = Math.min(x1, other.x1 + deltaX);
                right = Math.max(x2, other.x2 + deltaX);
            }
            return new LineSegment(left, y1, right, y1);
        }

        @Override
        public boolean isHorizontal() {
            return true;
        }

        @Override
        public boolean isVertical() {
            return false;
        }

        @Override
        public boolean isHorizontalOrVertical() {
            return true;
        }

        @Override
        public double xDeltaFrom(LineFormula other) {
            return 0.;
        }

        /**
         * Signed shift from other's y to this line's y; for example, this at y=20 and other at
         * y=12 give 8.
         */
        @Override
        public double yDeltaFrom(LineFormula other) {
            return y1 - other.y1;
        }

        /**
         * Returns the point's offset from the line, not the foot point; x is zero because moving
         * along the line changes nothing.
         */
        @Override
        public FxPoint project(double x, double y) {
            return new FxPoint(0., y - y1);
        }
    }
    
    private static final class Vertical extends LineFormula {

        Vertical(Object source, RectangleSide side, double x1, double y1, double x2, double y2) {
            super(source, side, x1, y1, x2, y2, 0, 1);
        }

        @Override
        public double distance(double x, double y) {
            // x = c
            return Math.abs(x - x1);
        }

        /**
         * Mirrors Horizontal: it ignores left and right and draws at x1. For CENTER_Y it spans the
         * two midpoints, with other shifted by deltaY; otherwise it spans both y ranges, with
         * other shifted by deltaY.
         */
        @Override
        public LineSegment createSegmentTo(LineFormula other, double top, double left, double right, double bottom, double deltaX, double deltaY) {
            if (side == RectangleSide.CENTER_Y) {
                double center = (y1 + y2) / 2.;
                double otherCenter = (other.y1 + other.y2) / 2 + deltaY;
                top = Math.min(center, otherCenter);
                bottom = Math.max(center, otherCenter);
            }
            else {
                top = Math.min(y1, other.y1 + deltaY);
                bottom = Math.max(y2, other.y2 + deltaY);
            }
            return new LineSegment(x1, top, x1, bottom);
        }

        @Override
        public boolean isHorizontal() {
            return false;
        }

        @Override
        public boolean isVertical() {
            return true;
        }

        @Override
        public boolean isHorizontalOrVertical() {
            return true;
        }

        @Override
        public double xDeltaFrom(LineFormula other) {
            return x1 - other.x1;
        }

        @Override
        public double yDeltaFrom(LineFormula other) {
            return 0.;
        }

        @Override
        public FxPoint project(double x, double y) {
            return new FxPoint(x - x1, 0.);
        }
    }
    
    // x = x',  y = m*x + b'
    private static final class General extends LineFormula {
        // a*x + b*y + c = 0
        private final double c;
        /**
         * sqrt(a*a + b*b), computed once so that distance needs only one division. It is nonzero
         * because create builds General only when both x and y differ.
         */
        private final double distanceDenominator;
        
        // Called only for lines that are neither horizontal or vertical.
        /**
         * Formula for line(xPoints, yPoints)
         * (y-y1) * (x2-x1) = (y2-y1) * (x-x1)
         * => (x2-x1)y - (y2-y1)x + (y2-y1)x1 - (x2-x1)y1 = 0
         * => a = (y2-y1)
         *    b = -(x2-x1)
         *    c = -(y2-y1)x1 + (x2-x1)y1
         */
        General(Object source, RectangleSide side, double x1, double y1, double x2, double y2) {
            super(source, side, x1, y1, x2, y2, y2-y1, -(x2-x1));
            // Chosen so that the first endpoint satisfies a*x1 + b*y1 + c = 0; for example,
            // (0,0)-(2,2) gives a=2, b=-2, c=0.
            c = -(a * x1) + y1 * -b;
            assert a != 0 && b != 0 : "Use dedicated line classes for horizontal and vertical lines";
            distanceDenominator = Math.sqrt(a*a + b * b);
        }
        
        @Override
        public double distance(double x, double y) {
            // Point-to-line distance; for the line above, the point (2,0) gives |4|/sqrt(8), about
            // 1.41.
            return Math.abs(a * x + b * y + c) / distanceDenominator;
        }

        /**
         * Clips the line to the box and does not use other, deltaX or deltaY. It solves for x
         * where the line crosses top and bottom; if the top crossing lies outside left..right, it
         * uses the left and right edges instead. Only the top crossing is tested. Example: y = x
         * with top 0, bottom 10, left 0, right 5 gives (0,0)-(10,10).
         */
        @Override
        public LineSegment createSegmentTo(LineFormula other, double top, double left, double right, double bottom, double deltaX, double deltaY) {
            assert a != 0;
            assert b != 0;
            double xtop = (-c - b * top) / a;
            assert Math.abs(top - (-c - a * xtop) / b) < ALMOST_ZERO;
            double xbottom = (-c - b * bottom) / a;
            assert Math.abs(bottom - (-c - a * xbottom) / b) < ALMOST_ZERO;
            if (xtop > right || xtop < left) {
                double yleft = (-c - a * left) / b;
                double yright = (-c - a * right) / b;
                return new LineSegment(left, yleft, right, yright);
            }
            else {
                return new LineSegment(xtop, top, xbottom, bottom);
            }
        }
        
        @Override
        public boolean isHorizontal() {
            return false;
        }

        @Override
        public boolean isVertical() {
            return false;
        }

        @Override
        public boolean isHorizontalOrVertical() {
            return false;
        }
        
        @Override
        public double xDeltaFrom(LineFormula other) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public double yDeltaFrom(LineFormula other) {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        
        /**
         * m is the slope and bp the y-intercept of the line. xp, yp is the foot of the
         * perpendicular from the point, and the result is the vector from that foot to the point;
         * for example, line y = x and point (2,0) give the foot (1,1) and the result (1,-1).
         */
        @Override
        public FxPoint project(double x, double y) {
            // y = mx + bp
            double m = -a / b;
            double mm = m * m;
            double bp = -c / b;
            //              1         m    x   -m * bp
            //       -------------- * [ m^2        ]
            //          (m^2) + 1          y        
            double denom = mm + 1;
            double xp = (m * y + x - m * bp) / denom;
            double yp = (mm * y + m * x + bp) / denom;
            return new FxPoint(x - xp, y - yp);
        }
    }
}
