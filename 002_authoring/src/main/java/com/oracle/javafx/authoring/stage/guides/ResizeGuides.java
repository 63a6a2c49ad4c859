/*
 * Collects snap targets for a resize drag and turns the proposed bounds into snap suggestions.
 * compute walks the visible, unlocked elements under the root, skipping the element being resized.
 * It also adds the root component's own bounds, records edge, inset and center lines plus element
 * sizes, and then sorts the lines by orientation. updateSuggestions, which needs compute to have
 * run, runs a LineMatcher over those lines and a SizeMatcher over the sizes, draws the winning
 * guides into guideLinesGroup, and leaves hasSuggestion, deltaX and deltaY set. The dragged
 * handle's role, rotated into scene space, decides which edges and dimensions are matched.
 */
package com.oracle.javafx.authoring.stage.guides;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.FxRectangle;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.stage.TransformHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.util.Callback;

/**
 * Guides for when the user is resizing the selection.
 * 
 */
public final class ResizeGuides extends Guides {

    /**
     * Filled by addRectangle and addCenter; compute then splits it into the three orientation
     * lists below.
     */
    private List<LineFormula> lines = new ArrayList<LineFormula>(100);
    /**
     * Scene bounds of each element visited by compute; the root component's bounds are not stored
     * here, so only element sizes become size targets.
     */
    private List<FxRectangle> sizes = new ArrayList<FxRectangle>(100);
    /**
     * Set only by compute; updateSuggestions hands these three lists to LineMatcher, so compute
     * must run before it.
     */
    private List<LineFormula> horizontalLines;
    private List<LineFormula> verticalLines;
    private List<LineFormula> otherLines;

    /**
     * localRole is the role as given; sceneRole is that role rotated by the actor's cumulative
     * rotation relative to the root component, and is the same object as localRole when no
     * rotation was applied.
     */
    private ControlPointRole sceneRole, localRole;
    /**
     * Element being resized; when null no rotation is applied. It is passed as the source of line
     * and size matches.
     */
    private Element actor;

    public ResizeGuides(StageView editor, ControlPointRole role, Element actor) {
        super(editor);
        this.actor = actor;
        localRole = role;

        if (actor != null) {
            Node rootComponent = editor.getProject().getRootComponent();
            // Rotating the role maps the grabbed handle to the scene-space side it now faces, so
            // the edge tests in matchLines and SizeMatcher work in scene directions.
            double angle = TransformHandler.getCumulativeRotation(actor
                    .getNode(), rootComponent);
            if (angle != 0) {
                role = role.rotate(angle);
            }
        }
        sceneRole = role;
    }

    /**
     * Adds the four edge lines of bounds, plus two inset lines per axis 14 units inside, and
     * stores bounds as a size target when source is non-null.
     */
    private void addRectangle(Object source, FxRectangle bounds) {
        final double x1 = bounds.x;
        final double x2 = x1 + bounds.width;
        final double y1 = bounds.y;
        final double y2 = y1 + bounds.height;

        // Add base lines
        lines.add(LineFormula.create(source, RectangleSide.TOP, x1, y1, x2, y1));
        lines.add(LineFormula
                .create(source, RectangleSide.BOTTOM, x1, y2, x2, y2));
        lines.add(LineFormula
                .create(source, RectangleSide.LEFT, x1, y1, x1, y2));
        lines.add(LineFormula.create(source, RectangleSide.RIGHT, x2, y1, x2,
                y2));

        // Add inset lines
        final double indic = 14;

        // Insets are added only when the rectangle is more than 28 tall: a height of 30 gives
        // insets at y1+14 and y1+16, while 28 makes them meet and both are skipped. The width
        // check below works the same way.
        double y1i = y1 + indic;
        double y2i = y2 - indic;
        if (y1i < y2i) {
            lines.add(LineFormula.create(source, RectangleSide.TOP_INSET, x1,
                    y1i, x2, y1i));
            lines.add(LineFormula.create(source, RectangleSide.BOTTOM_INSET, x1,
                    y2i, x2, y2i));
        }
        double x1i = x1 + indic;
        double x2i = x2 - indic;
        if (x1i < x2i) {
            lines.add(LineFormula.create(source, RectangleSide.LEFT_INSET, x1i,
                    y1, x1i, y2));
            lines.add(LineFormula.create(source, RectangleSide.RIGHT_INSET, x2i,
                    y1, x2i, y2));
        }

        // Store sizes too - but only for nodes; not bounding box
        if (source != null) {
            sizes.add(bounds);
        }
    }

    /**
     * Adds a horizontal line through the vertical center and a vertical line through the
     * horizontal center, tagged with the given sides. With centerOnly they are 2-unit stubs,
     * otherwise they span the bounds; for example x=10 and width=100 give cx=60, so the stub runs
     * from 59 to 61.
     */
    private void addCenter(Object source, FxRectangle bounds,
            RectangleSide horizontal, RectangleSide vertical, boolean centerOnly) {
        final double lx = bounds.x;
        final double ty = bounds.y;
        final double width = bounds.width;
        final double height = bounds.height;
        final double cx = lx + width / 2;
        final double cy = ty + height / 2;

        if (centerOnly) {
            lines.add(LineFormula.createHorizontal(source, horizontal, cx - 1,
                    cy, cx + 1, cy));
            lines.add(LineFormula.createVertical(source, vertical, cx, cy - 1,
                    cx, cy + 1));
        } else {
            lines.add(LineFormula.createHorizontal(source, horizontal, lx, cy,
                    lx + width, cy));
            lines.add(LineFormula.createVertical(source, vertical, cx, ty, cx,
                    ty + height));
        }

    }

    /**
     * Rebuilds the snap targets for a resize of active and does nothing when guides are hidden.
     * The root component is added last with a null source, so its bounds give lines but no size
     * target.
     */
    public void compute(final Element active) {
        if (!editor.isShowGuides()) {
            return;
        }

        Element sceneActor = editor.getRootElement();
        List<Element> members = sceneActor.getContained();
        for (Element element : members) {
            compute(element, active, 0);
        }

        // Snap to the bounds of the root component
        FxRectangle containerBounds = TransformHandler
                .getSceneBounds(editor.getProject().getRootComponent());
        addRectangle(null, containerBounds);
        addCenter(null, containerBounds, RectangleSide.WIDTH,
                RectangleSide.HEIGHT, false);

        // Capacities are only sizing hints; sortInto fills each list by the lines' orientation.
        horizontalLines = new ArrayList<LineFormula>(lines.size());
        verticalLines = new ArrayList<LineFormula>(lines.size());
        otherLines = new ArrayList<LineFormula>(lines.size() / 3);
        LineMatcher.sortInto(lines, horizontalLines, verticalLines, otherLines);
    }

    /**
     * An invisible, locked or active element is skipped together with everything it contains, so
     * the resized element and its children never serve as targets.
     */
    private void compute(Element actor, Element active, int depth) {
        if (!actor.getNode().isVisible() || Selection.isLocked(actor)) {
            return;
        }
        if (active == actor) {
            return;
        }

        FxRectangle sceneBounds = TransformHandler.getSceneBounds(actor
                .getNode());
        addRectangle(actor, sceneBounds);

        // Recursion stops once depth reaches 4, so elements at most five levels below the root are
        // collected.
        if (depth < 4) {
            for (Element element : actor.getContained()) {
                compute(element, active, depth + 1);
            }
        }
    }

    /**
     * Rebuilds the guide lines for the proposed scene bounds; scale and aboutCenter change which
     * dimensions are matched. Requires compute to have run while guides were shown.
     */
    public void updateSuggestions(final FxRectangle bounds,
            final double width, final double height, final boolean scale,
            final boolean aboutCenter) {
        if (!editor.isShowGuides()) {
            return;
        }

        NodeSequence.replaceContent(guideLinesGroup, new Callback<NodeSequence, Void>() {

            @Override
            public Void call(NodeSequence sequence) {
                final double x1 = bounds.x;
                final double x2 = x1 + bounds.width;
                final double y1 = bounds.y;
                final double y2 = y1 + bounds.height;

                // Starts from no suggestion, so a pass that finds nothing also clears the deltas
                // left by the previous pass.
                hasSuggestion = false;
                deltaX = 0.0;
                deltaY = 0.0;

                LineMatcher lineMatcher = new LineMatcher(horizontalLines,
                        verticalLines, otherLines);

                // A dimension is size-matched when the handle moves an edge on that axis or when
                // scaling. aboutCenter then turns both off, which leaves only line matching.
                boolean matchWidth = sceneRole.isLeft() || sceneRole.isRight()
                        || scale || aboutCenter;
                boolean matchHeight = sceneRole.isTop()
                        || sceneRole.isBottom()
                        || scale || aboutCenter;
                if (aboutCenter) {
                    matchHeight = false;
                    matchWidth = false;
                }
                SizeMatcher sizeMatcher = new SizeMatcher(sizes, matchWidth,
                        matchHeight);

                // Only match positions if the role isn't rotated in the scene
                if (localRole == sceneRole) {
                    // The identity check holds when the constructor applied no rotation.
                    matchLines(lineMatcher, bounds, x1, y1, x2, y2, aboutCenter);
                }

                matchSizes(sizeMatcher, bounds);

                // Match the best results, visually (if there's a best scoring candidate)

                if (!sizeMatcher.hasMatches()) {
                    // Only one matcher found candidates, so its matches are drawn and its deltas
                    // are used for both axes.
                    if (lineMatcher.hasMatches()) {
                        addLineMatches(lineMatcher.getMatches(), sequence);
                        hasSuggestion = true;
                        deltaX = lineMatcher.getDeltaX();
                        deltaY = lineMatcher.getDeltaY();
                    } else {
                        hasSuggestion = false;
                    }
                } else if (!lineMatcher.hasMatches()) {
                    if (sizeMatcher.hasMatches()) {
                        addSizeMatches(sizeMatcher.getMatches(), sequence);
                        hasSuggestion = true;
                        deltaX = sizeMatcher.getDeltaX();
                        deltaY = sizeMatcher.getDeltaY();
                    } else {
                        hasSuggestion = false;
                    }
                } else {
                    // I have both positions and sizes. Do I have line matches that are better?
                    // If so, apply line matches only, and vice versa
                    hasSuggestion = true;

                    // Lines win outright only when their best fit is strictly below both size fits
                    // and both of their own per-axis fits; ties take the mixed path. A size axis
                    // with no match reports a fit of 7, one above its match distance.
                    if (lineMatcher.getBestFit() < sizeMatcher
                            .getBestHorizontalFit()
                            && lineMatcher.getBestFit() < sizeMatcher
                                    .getBestVerticalFit()
                            && lineMatcher.getBestFit() < lineMatcher
                                    .getBestHorizontalFit()
                            && lineMatcher.getBestFit() < lineMatcher
                                    .getBestVerticalFit()) {
                        addLineMatches(lineMatcher.getMatches(), sequence);
                        deltaX = lineMatcher.getDeltaX();
                        deltaY = lineMatcher.getDeltaY();
                    } else {
                        // Do a mixed match.
                        if (lineMatcher.getBestHorizontalFit() < sizeMatcher
                                .getBestHorizontalFit()) {
                            addLineMatches(lineMatcher.getHorizontalMatches(),
                                    sequence);
                            deltaY = lineMatcher.getDeltaY();
                        } else {
                            addSizeMatches(sizeMatcher.getHorizontalMatches(),
                                    sequence);
                            deltaY = sizeMatcher.getDeltaY();
                        }
                        if (lineMatcher.getBestVerticalFit() < sizeMatcher
                                .getBestVerticalFit()) {
                            addLineMatches(lineMatcher.getVerticalMatches(),
                                    sequence);
                            deltaX = lineMatcher.getDeltaX();
                        } else {
                            addSizeMatches(sizeMatcher.getVerticalMatches(),
                                    sequence);
                            deltaX = sizeMatcher.getDeltaX();
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Feeds the matcher only the edges moved by the dragged handle, and with aboutCenter the top
     * edge whatever the role. A role reporting both isTop and isLeft matches two edges.
     */
    private void matchLines(LineMatcher matcher, FxRectangle bounds, double x1,
            double y1, double x2, double y2, boolean aboutCenter) {

        // Only match the edges affected by the dragged control point

        if (sceneRole.isTop() || aboutCenter) {
            matcher.matchLine(actor, RectangleSide.TOP, x1, y1, x2, y1);
        }
        if (sceneRole.isBottom()) {
            matcher.matchLine(actor, RectangleSide.BOTTOM, x1, y2, x2, y2);
        }
        if (sceneRole.isLeft()) {
            matcher.matchLine(actor, RectangleSide.LEFT, x1, y1, x1, y2);
        }
        if (sceneRole.isRight()) {
            matcher.matchLine(actor, RectangleSide.RIGHT, x2, y1, x2, y2);
        }
    }

    /**
     * Draws a guide from each matched target toward its source, clipped to the scene's width and
     * height. createSegmentTo receives the deltaX and deltaY fields as they stand at this call,
     * and a null segment draws nothing.
     */
    private void addLineMatches(List<LineMatch> matches, NodeSequence sequence) {
        double screenTop = 0;
        double screenLeft = 0; // TODO - account for scrolling here
        double screenRight = editor.getScene().getWidth();
        double screenBottom = editor.getScene().getHeight();

        for (LineMatch match : matches) {
            LineSegment segment = match.target.createSegmentTo(match.source,
                    screenTop, screenLeft, screenRight, screenBottom, deltaX,
                    deltaY);
            if (segment != null) {
                showLine(segment.x1, segment.y1, segment.x2, segment.y2,
                        sequence);
            }
        }
    }

    /**
     * Compares the proposed bounds' size against every stored size in one pass.
     */
    private void matchSizes(SizeMatcher matcher, FxRectangle bounds) {
        matcher.matchSize(sceneRole, actor, bounds);
    }

    /**
     * Draws each size match as a dimension line with 10-unit end ticks across it: a horizontal
     * match gets vertical ticks at x1 and x2, a vertical one gets horizontal ticks at y1 and y2. A
     * zero-length match has y1 == y2 and takes the horizontal branch, and a diagonal one gets no
     * ticks.
     */
    private void addSizeMatches(List<SizeMatch> matches, NodeSequence sequence) {
        for (SizeMatch match : matches) {
            showLine(match.x1, match.y1, match.x2, match.y2, sequence);
            final int ARROWHEAD_SIZE = 5;
            if (match.y1 == match.y2) {
                showLine(match.x1, match.y1 - ARROWHEAD_SIZE, match.x1, match.y1
                        + ARROWHEAD_SIZE, sequence);
                showLine(match.x2, match.y1 - ARROWHEAD_SIZE, match.x2, match.y1
                        + ARROWHEAD_SIZE, sequence);
            } else if (match.x1 == match.x2) {
                // Vertical
                showLine(match.x1 - ARROWHEAD_SIZE, match.y1, match.x1
                        + ARROWHEAD_SIZE, match.y1, sequence);
                showLine(match.x1 - ARROWHEAD_SIZE, match.y2, match.x1
                        + ARROWHEAD_SIZE, match.y2, sequence);
            }
        }
    }

}
