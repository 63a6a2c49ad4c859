/*
 * Finds stored sizes whose width or height lies within 6 units of a proposed bounds and builds
 * dimension-indicator lines for the closest ones. For each axis matchSize keeps the smallest
 * difference seen, the signed correction toward that size, and indicator pairs for every size at
 * that difference. This state builds up across calls, so one instance serves one suggestion pass.
 * ResizeGuides compares the fits against line matches and uses the deltas to snap.
 */
package com.oracle.javafx.authoring.stage.guides;

import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.FxRectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for ResizeGuides suggestions
 */
public final class SizeMatcher {
    // Needs to be > MATCH_DISTANCE
    private static final int SIZE_INDICATOR_DELTA = 10;
    /**
     * Largest width or height difference that still counts as a match.
     */
    private static final double MATCH_DISTANCE = 6.0;

    /**
     * Starts one above MATCH_DISTANCE, so the first qualifying size is strictly better and resets
     * the list; an axis with no match keeps reporting 7.
     */
    private double bestDeltaX = MATCH_DISTANCE + 1.0;
    private double bestDeltaY = MATCH_DISTANCE + 1.0;
    
    private final List<FxRectangle> sizes;
    /**
     * Two entries per matching size: one indicator beside the dragged bounds and one beside the
     * matched element.
     */
    private final List<SizeMatch> widthMatches = new ArrayList<SizeMatch>();
    private final List<SizeMatch> heightMatches = new ArrayList<SizeMatch>();

    /**
     * Signed correction that would make the dragged bounds equal the best size; it is set only
     * when a strictly better match is found.
     */
    private double deltaX;
    private double deltaY;
    private boolean matchWidth;
    private boolean matchHeight;

    public SizeMatcher(List<FxRectangle> sizes, boolean matchWidth, boolean matchHeight) {
        this.sizes = sizes;
        this.matchWidth = matchWidth;
        this.matchHeight = matchHeight;
    }

    /**
     * A size that ties the best difference adds indicators without clearing, so several equally
     * close sizes are all shown. role flips the delta sign and picks the edge the indicator hooks
     * to.
     */
    public void matchSize(ControlPointRole role, Object source, FxRectangle bounds) {
        final double width = bounds.width;
        final double height = bounds.height;

        for (FxRectangle size : sizes) {
            if (matchWidth) {
                double match = Math.abs(width - size.width);
                if (match <= MATCH_DISTANCE) {
                    if (match <= bestDeltaX) {
                        if (match < bestDeltaX) {
                            widthMatches.clear();
                            bestDeltaX = match;
                            // Example: width 100 against a size of 104 gives match 4 and deltaX 4;
                            // for a left-edge role deltaX becomes -4, because the left edge must
                            // move left to widen.
                            deltaX = size.width - width;
                            if (role.isLeft()) {
                                deltaX = -deltaX;
                            }
                        }

                        double y;
                        // The indicator sits 10 units above the bounds, or 10 below when the
                        // bottom is dragged, and spans the matched width starting from the edge
                        // that stays fixed.
                        if (!role.isBottom()) {
                            y = bounds.y - SIZE_INDICATOR_DELTA;
                        } else {
                            y = bounds.y + bounds.height + SIZE_INDICATOR_DELTA;
                        }
                        double x1, x2;
                        if (role.isLeft()) {                            
                            // Hook into right edge
                            x2 = bounds.x + bounds.width;
                            x1 = x2 - size.width;
                        } else {
                            // Hook into left edge
                            x1 = bounds.x;
                            x2 = x1 + size.width;
                        }

                        widthMatches.add(new SizeMatch(x1, y, x2, y));

                        double oy;
                        // The second indicator goes above or below the matched element, on
                        // whichever of its edges is nearer the first indicator's y.
                        if (Math.abs(y - size.y) < Math.abs(y - (size.y + size.height))) {
                            // closest to the top of the other guy
                            oy = size.y - SIZE_INDICATOR_DELTA;
                        } else {
                            oy = (size.y + size.height) + SIZE_INDICATOR_DELTA;
                        }
                        widthMatches.add(new SizeMatch(size.x, oy, size.x + size.width, oy));
                    }
                }
            }
            if (matchHeight) {
                double match = Math.abs(height - size.height);
                if (match <= MATCH_DISTANCE) {
                    if (match <= bestDeltaY) {
                        if (match < bestDeltaY) {
                            heightMatches.clear();
                            bestDeltaY = match;
                            deltaY = size.height - height;
                            if (role.isTop()) {
                                deltaY = -deltaY;
                            }
                        }

                        // Same scheme as the width case turned 90 degrees: the indicator sits 10
                        // units left of the bounds, or 10 to the right when the right edge is
                        // dragged.
                        double x;
                        if (!role.isRight()) {                         
                            x = bounds.x - SIZE_INDICATOR_DELTA;
                        } else {
                            x = bounds.x + bounds.width + SIZE_INDICATOR_DELTA;
                        }

                        double y1, y2;
                        if (role.isTop()) {
                            // Hook into bottom edge
                            y2 = bounds.y + bounds.height;
                            y1 = y2 - size.height;
                        } else {
                            // Hook into top edge
                            y1 = bounds.y;
                            y2 = y1 + size.height;
                        }

                        heightMatches.add(new SizeMatch(x, y1, x, y2));

                        double ox;
                        if (Math.abs(x - size.x) < Math.abs(x - (size.x + size.width))) {
                            // closest to the left of the other guy
                            ox = size.x - SIZE_INDICATOR_DELTA;
                        } else {
                            ox = (size.x + size.width) + SIZE_INDICATOR_DELTA;
                        }
                        heightMatches.add(new SizeMatch(ox, size.y, ox, size.y + size.height));
                    }
                }
            }
        }
    }

    /**
     * Returns the live internal list when only one axis is enabled or non-empty, so later
     * additions show through; only when both axes have matches is a new combined list built. With
     * no matches at all, the empty heightMatches is returned.
     */
    public List<SizeMatch> getMatches() {
        if (!matchWidth || widthMatches.size() == 0) {
            return heightMatches;
        } else if (!matchHeight || heightMatches.size() == 0) {
            return widthMatches;
        } else {
            List<SizeMatch> result = new ArrayList<SizeMatch>(widthMatches.size() + heightMatches.size());
            result.addAll(widthMatches);
            result.addAll(heightMatches);
            return result;
        }
    }

    public double getBestHorizontalFit() {
        return bestDeltaX;
    }

    public double getBestVerticalFit() {
        return bestDeltaY;
    }

    /**
     * Ignores matchWidth and matchHeight, since the lists only fill when those flags are set.
     */
    public boolean hasMatches() {
        return widthMatches.size() > 0 || heightMatches.size() > 0;
    }

    public List<SizeMatch> getHorizontalMatches() {
        return widthMatches;
    }

    public List<SizeMatch> getVerticalMatches() {
        return heightMatches;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }

}
