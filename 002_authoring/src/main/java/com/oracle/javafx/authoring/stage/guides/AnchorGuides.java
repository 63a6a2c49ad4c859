/*
 * Builds snap guides through the center of a pivot element's scene bounds, then matches a dragged
 * point against them to find a snap offset and draw the matched guides. compute must run before
 * updateSuggestions, because it fills the horizontal, vertical and other lists that each new
 * LineMatcher reads. Both methods return at once while the editor hides guides. The deltaX, deltaY
 * and hasSuggestion fields they set come from Guides.
 */
package com.oracle.javafx.authoring.stage.guides;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.FxRectangle;
import com.oracle.javafx.authoring.stage.TransformHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.util.Callback;

public final class AnchorGuides extends Guides {

    private List<LineFormula> lines = new ArrayList<LineFormula>();
    private List<LineFormula> horizontalLines;
    private List<LineFormula> verticalLines;
    private List<LineFormula> otherLines;

    public AnchorGuides(StageView editor) {
        super(editor);
    }

    /**
     * With centerOnly, both lines are a 2-unit cross at the center; otherwise they span the full
     * bounds. For x=10, y=20, width=100, height=40, cy is 40 and cx is 60. The horizontal line
     * runs from (10,40) to (110,40), and the vertical one from (60,20) to (60,60). minSide tags
     * the horizontal line and maxSide tags the vertical one.
     */
    private void addCenter(Object source, FxRectangle b, RectangleSide minSide, RectangleSide maxSide, boolean centerOnly) {
        double lx = b.x;
        double ty = b.y;
        double width = b.width;
        double height = b.height;
        double cx = lx + width / 2;
        double cy = ty + height / 2;

        if (centerOnly) {
            lines.add(LineFormula.createHorizontal(source, minSide, cx - 1, cy, cx + 1, cy));
            lines.add(LineFormula.createVertical(source, maxSide, cx, cy - 1, cx, cy + 1));
        } else {
            lines.add(LineFormula.createHorizontal(source, minSide, lx, cy, lx + width, cy));
            lines.add(LineFormula.createVertical(source, maxSide, cx, ty, cx, ty + height));
        }
    }

    public void compute(Element pivotNode) {
        if (!editor.isShowGuides()) {
            return;
        }
        FxRectangle pivotBounds = TransformHandler.getSceneBounds(pivotNode.getNode());
        addCenter(pivotNode, pivotBounds, RectangleSide.WIDTH, RectangleSide.HEIGHT, false);

        // The capacities are only size hints; LineMatcher.sortInto decides which list each line
        // goes into.
        horizontalLines = new ArrayList<>(lines.size());
        verticalLines = new ArrayList<>(lines.size());
        otherLines = new ArrayList<>(lines.size() / 3);
        LineMatcher.sortInto(lines, horizontalLines, verticalLines, otherLines);
    }

    public void updateSuggestions(final Node node, final double selEdgeX,
            final double selEdgeY) {
        if (!editor.isShowGuides()) {
            return;
        }
        // The callback rebuilds the guide group's content, so the lines shown come only from this
        // call's matches.
        NodeSequence.replaceContent(guideLinesGroup, new Callback<NodeSequence, Void>() {
            @Override
            public Void call(NodeSequence sequence) {
                // Reset first so that a call with no match leaves zero snap offsets instead of the
                // previous ones.
                deltaX = 0;
                deltaY = 0;

                LineMatcher matcher = new LineMatcher(horizontalLines, verticalLines, otherLines);
                // The probe is a 12-unit segment through the dragged point: a vertical one tagged
                // CENTER_X and a horizontal one tagged CENTER_Y.
                double dist = 6;
                matcher.matchLine(node, RectangleSide.CENTER_X, selEdgeX, selEdgeY - dist, selEdgeX, selEdgeY + dist);
                matcher.matchLine(node, RectangleSide.CENTER_Y, selEdgeX - dist, selEdgeY, selEdgeX + dist, selEdgeY);
                List<LineMatch> matches = matcher.getMatches();

                // The scene's size bounds the drawn segments, with the origin at its top-left.
                double screenTop = 0;
                double screenLeft = 0;
                double screenRight = editor.getScene().getWidth();
                double screenBottom = editor.getScene().getHeight();

                hasSuggestion = matches.size() > 0;
                if (hasSuggestion) {
                    deltaX = matcher.getDeltaX();
                    deltaY = matcher.getDeltaY();
                }

                for (LineMatch match : matches) {
                    // Each segment is built with the snap offsets applied; a null segment is
                    // skipped rather than drawn.
                    LineSegment segment = match.target.createSegmentTo(match.source, screenTop , screenLeft, screenRight, screenBottom, deltaX, deltaY);
                    if (segment != null) {
                        showLine(segment.x1, segment.y1, segment.x2, segment.y2, sequence);
                    }
                }
                return null;
            }
        });
    }
}
