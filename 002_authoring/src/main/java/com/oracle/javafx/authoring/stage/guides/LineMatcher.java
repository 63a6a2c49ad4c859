package com.oracle.javafx.authoring.stage.guides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

/**
 * Collects the best axis-aligned and diagonal matches for a series of lines; one instance
 * accumulates across calls, so create a new one per drag update.
 */
public class LineMatcher {

    public static final double MATCH_DISTANCE = 6.0;

    private final List<LineFormula> horizontalLines;
    private final List<LineFormula> verticalLines;
    private final List<LineFormula> otherLines;
    /**
     * Starting one pixel past MATCH_DISTANCE means the first in-range match always beats the
     * initial best delta.
     */
    private double bestDeltaX = MATCH_DISTANCE+1;
    private double bestDeltaY = MATCH_DISTANCE+1;
    private double bestDeltaOther = MATCH_DISTANCE+1;
    /** Horizontal matches */
    private final List<LineMatch> xMatches = new ArrayList<LineMatch>();
    /** Vertical matches */
    private final List<LineMatch> yMatches = new ArrayList<LineMatch>();
    /** Diagonal matches */
    private final List<LineMatch> matches = new ArrayList<LineMatch>();
    private double deltaX;
    private double deltaY;

    /**
     * Construct a new LineMatcher which will match against the given
     * <b>sorted</b> lines. The caller MUST make sure the lines are
     * sorted by increasing y1 or x1!
     */
    public LineMatcher(final List<LineFormula> horizontalLines,
            final List<LineFormula> verticalLines,
            final List<LineFormula> otherLines) {
        // The binary search in matchLine needs indexed access; on a linked list it would degrade
        // to a linear walk.
        assert horizontalLines instanceof RandomAccess;
        this.horizontalLines = horizontalLines;
        this.verticalLines = verticalLines;
        this.otherLines = otherLines;
    }
    
    /**
     * Return true if the given guideline is a suitable candidate for showing
     * a suggestion line against
     */
    private boolean isEligible(LineFormula sceneLine, LineFormula line) {
        // Lines from the same source only match when both are center lines, so a node can still
        // snap its center to its own center guide but never its edges to its own edges.
        if (sceneLine.source == line.source) {
           if (line.side != RectangleSide.CENTER_X && line.side != RectangleSide.CENTER_Y) {
               // Don't allow suggestions against the moved node itself
               return false;
           }
           if (sceneLine.side != RectangleSide.CENTER_X && sceneLine.side != RectangleSide.CENTER_Y) {
               // Don't allow suggestions against the moved node itself
               return false;
           }
       }
       return true;
    }

    public void matchLine(final Object source, final RectangleSide side,
            final double x1, final double y1, final double x2, final double y2) {
        LineFormula line = LineFormula.create(source, side, x1, y1, x2, y2);
        matchLine(line);
    }

    public void matchLine(final LineFormula line) {
        if (line.isHorizontal()) {
            // Look for suitable horizontal alignment:
            // Find all lines (y-values) within range of N pixels.
            double begin = line.y1-MATCH_DISTANCE;
            int n;
            // Searches for the first scene line whose y1 is at least MATCH_DISTANCE above the
            // moved line, so the scan starts just below the candidate range.
            int start = Collections.binarySearch(horizontalLines,
                    LineFormula.create(null, null, 0, begin, 1, begin), HORIZONTAL_COMPARATOR);

            if (start < 0) {
                // A negative result encodes the insertion point as -(point + 1); either way start
                // is the first index at or after begin.
                start = -(start + 1);
            }

            n = horizontalLines.size();
            for (int i = start; i < n; i++) {
                LineFormula sceneLine = horizontalLines.get(i);
                
                if (!isEligible(sceneLine, line)) {
                    continue;
                }

                double match = line.matches(sceneLine);

                if (match > MATCH_DISTANCE || match < 0) {
                    // The list is sorted by y1, so once an out-of-range line lies below the moved
                    // line every later one does too.
                    if (sceneLine.y1 > line.y1) {
                        // Not possible to match - bail out
                        break;
                    }
                    continue;
                }


                assert sceneLine.isHorizontal();
                // A baseline guide only matches a baseline or bottom edge
                if (sceneLine.side == RectangleSide.BASELINE ? (line.side == RectangleSide.BASELINE || line.side
                        == RectangleSide.BOTTOM) : (line.side != RectangleSide.BASELINE
                        || sceneLine.side == RectangleSide.BOTTOM)) {

                    if (match <= bestDeltaX) {
                        // Now see if the lines would be parallel - prefer a match
                        // where we end up vertically in the same orientation as we started,
                        // otherwise the feedback lines will flip around to the opposite
                        // side
                        double lineDeltaY = sceneLine.yDeltaFrom(line);

                        // A tie only resets the list when its direction differs from the stored
                        // deltaY; equal-distance matches in the same direction accumulate instead.
                        if (match < bestDeltaX
                                || Math.signum(lineDeltaY) != Math.signum(deltaY)) {
                            xMatches.clear();
                            bestDeltaX = match;
                            deltaY = lineDeltaY;
                        }

                        // Uses the stored deltaY, which equals lineDeltaY unless this is a tie in
                        // the same direction.
                        xMatches.add(new LineMatch(line, sceneLine, 0, deltaY));
                    }
                }
            }

        } else if (line.isVertical()) {
            // Look for suitable vertical alignment:
            // Find all lines (x-values) within range of N pixels.
            double begin = line.x1-MATCH_DISTANCE;
            int n;
            int start = Collections.binarySearch(verticalLines,
                    LineFormula.create(null, null, begin, 0, begin, 1), VERTICAL_COMPARATOR);

            if (start < 0) {
                start = -(start + 1);
            }

            n = verticalLines.size();
            for (int i = start; i < n; i++) {
                LineFormula sceneLine = verticalLines.get(i);

                if (!isEligible(sceneLine, line)) {
                    continue;
                }

                double match = line.matches(sceneLine);

                if (match > MATCH_DISTANCE || match < 0) {
                    // Same early exit as the horizontal case, using the x1 ordering of
                    // verticalLines.
                    if (sceneLine.x1 > line.x1) {
                        // Not possible to match - bail out
                        break;
                    }
                    continue;
                }

                assert sceneLine.isVertical();
                if (match <= bestDeltaY) {
                    // Now see if the lines would be parallel - prefer a match

                    // where we end up vertically in the same orientation as we
                    // started,
                    // otherwise the feedback lines will flip around to the opposite
                    // side
                    double lineDeltaX = sceneLine.xDeltaFrom(line);

                    if (match < bestDeltaY || Math.signum(lineDeltaX) != Math.signum(deltaX)) {
                        yMatches.clear();
                        bestDeltaY = match;
                        deltaX = lineDeltaX;
                    }

                    yMatches.add(new LineMatch(line, sceneLine, deltaX, 0));
                }
            }
        } else {
            // "Diagonal" line
            for (LineFormula sceneLine : otherLines) {
                if (!isEligible(sceneLine, line)) {
                    continue;
                }
                double match = line.matches(sceneLine);

                if (match > MATCH_DISTANCE || match < 0) {
                    continue;
                }

                assert !sceneLine.isHorizontal() && !sceneLine.isVertical();
                // Never true after the check above.
                if (match < 0) {
                    continue;
                }
                // Equal distances within rounding are kept together, e.g. left = left and right =
                // right both match at once.
                if (doubleEquals(match, bestDeltaOther)) {
                    // We can tie for the same position -- e.g. left = left
                    // and right = right, etc.
                    deltaX = sceneLine.xDeltaFrom(line);
                    deltaY = sceneLine.yDeltaFrom(line);
                    matches.add(new LineMatch(line, sceneLine, deltaX,
                            deltaY));
                } else if (match < bestDeltaOther) {
                    deltaX = sceneLine.xDeltaFrom(line);
                    deltaY = sceneLine.yDeltaFrom(line);
                    matches.clear();
                    matches.add(new LineMatch(line, sceneLine, deltaX,
                            deltaY));
                    bestDeltaOther = match;
                }
            }
        }
    }

    public List<LineMatch> getMatches() {
        // A diagonal result wins only when it is strictly closer than both axis results; on a tie
        // the axis matches are returned.
        if (matches.size() > 0 && bestDeltaOther < bestDeltaX
                && bestDeltaOther < bestDeltaY) {
            return matches;
        } else {
            // We prefer matching on an axis rather than diagonally; it's less
            // confusing;
            // a more complex heuristic could take the as-the-crow-flies length
            // of
            // the horizontal and vertical lines into consideration) and only do
            // for example just a horizontal match if it's indeed a full length
            // horizontal line, vs for example a diameter line
            List<LineMatch> result = new ArrayList<LineMatch>(xMatches
                    .size()
                    + yMatches.size());
            result.addAll(xMatches);
            result.addAll(yMatches);
            return result;
        }
    }

    public boolean hasMatches() {
        // True even when getMatches would return an empty list is impossible, since at least one
        // of its sources is non-empty.
        return xMatches.size() > 0 || yMatches.size() > 0 || matches.size() > 0;
    }

    public List<LineMatch> getHorizontalMatches() {
        return xMatches;
    }

    public List<LineMatch> getVerticalMatches() {
        return yMatches;
    }

    private static boolean doubleEquals(double a, double b) {
        // The parameters might not be exactly equal due to calculation rounding
        // errors
        return Math.abs(b - a) < .0001;
    }

    /**
     * Returns bestDeltaY, the best distance among vertical lines, which give the horizontal fit.
     */
    public double getBestHorizontalFit() {
        return bestDeltaY;
    }

    public double getBestVerticalFit() {
        return bestDeltaX;
    }

    public double getBestFit() {
        return bestDeltaOther;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }

    static final Comparator<LineFormula> HORIZONTAL_COMPARATOR = new Comparator<LineFormula>() {
        public int compare(LineFormula l1, LineFormula l2) {
            // Sort by begin-y
            return Double.compare(l1.y1, l2.y1);
        }
    };

    static final Comparator<LineFormula> VERTICAL_COMPARATOR = new Comparator<LineFormula>() {
        public int compare(LineFormula l1, LineFormula l2) {
            // Sort by begin-x
            return Double.compare(l1.x1, l2.x1);
        }
    };

    /**
     * Appends to the given lists rather than replacing them, and sorts only the horizontal and
     * vertical lists, as the matcher's binary search requires.
     */
    public static void sortInto(List<LineFormula> lines, List<LineFormula> horizontalLines,
            List<LineFormula> verticalLines, List<LineFormula> otherLines) {
        for (LineFormula line : lines) {
            if (line.isHorizontal()) {
                horizontalLines.add(line);
            } else if (line.isVertical()) {
                verticalLines.add(line);
            } else {
                otherLines.add(line);
            }
        }
        Collections.sort(horizontalLines, HORIZONTAL_COMPARATOR);
        Collections.sort(verticalLines, VERTICAL_COMPARATOR);
    }

}
