/*
 * Collects guide lines from the scene and, while nodes are dragged, finds the closest ones and
 * draws the matching suggestion lines. compute walks a scope node's children to a bounded depth,
 * gathering edges, centers, baselines and image crop rectangles, plus the scope's own edges,
 * insets and full center lines, then splits them into sorted horizontal, vertical and other lists.
 * updateSuggestions needs those lists, so compute must have run first: it builds the moving nodes'
 * lines at their proposed bounds, feeds them to a fresh LineMatcher, stores the chosen offset in
 * the inherited deltaX and deltaY, and redraws guideLinesGroup.
 */
package com.oracle.javafx.authoring.stage.guides;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.stage.FxRectangle;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.stage.TransformHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * Collects the guide lines of the scene and shows snap suggestions for
 * nodes being moved.
 */
public final class MoveGuides extends Guides {
    /**
     * Raw lines gathered by compute before being split; the three lists below stay null until
     * compute runs with guides shown, and LineMatcher needs them sorted by y1 or x1.
     */
    private List<LineFormula> lines = new ArrayList<LineFormula>(100);
    private List<LineFormula> horizontalLines;
    private List<LineFormula> verticalLines;
    private List<LineFormula> otherLines;
    /**
     * Distance in scene units from each container edge at which addInsets places an inset guide.
     */
    public static final double TOP_INSET = 14;
    public static final double BOTTOM_INSET = 14;
    public static final double LEFT_INSET = 14;
    public static final double RIGHT_INSET = 14;

    public MoveGuides(StageView editor) {
        super(editor);
    }

    /**
     * Adds the four edges as full-length lines tagged with their side, which LineMatcher uses for
     * eligibility and baseline pairing.
     */
    private static void addRectangle(List<LineFormula> lines, Object source, FxRectangle bounds) {
        double x1 = bounds.x;
        double x2 = x1 + bounds.width;
        double y1 = bounds.y;
        double y2 = y1 + bounds.height;
        lines.add(LineFormula.create(source, RectangleSide.TOP, x1, y1, x2, y1));
        lines.add(LineFormula.create(source, RectangleSide.BOTTOM, x1, y2, x2, y2));
        lines.add(LineFormula.create(source, RectangleSide.LEFT, x1, y1, x1, y2));
        lines.add(LineFormula.create(source, RectangleSide.RIGHT, x2, y1, x2, y2));
    }

    private static void addInsets(List<LineFormula> lines, Object source, FxRectangle bounds) {
        double x1 = bounds.x;
        double x2 = x1 + bounds.width;
        double y1 = bounds.y;
        double y2 = y1 + bounds.height;

        double y1i = y1+ TOP_INSET;
        double y2i = y2-BOTTOM_INSET;
        // Insets appear only when they leave room: a height of 100 gives 14 and 86, both added,
        // while a height of 20 gives 14 and 6 and is skipped, so any dimension of 28 or less gets
        // no insets on that axis.
        if (y1i < y2i) {
            lines.add(LineFormula.create(source, RectangleSide.TOP_INSET, x1, y1i, x2, y1i));
            lines.add(LineFormula.create(source, RectangleSide.BOTTOM_INSET, x1, y2i, x2, y2i));
        }
        double x1i = x1+ LEFT_INSET;
        double x2i = x2-RIGHT_INSET;
        if (x1i < x2i) {
            lines.add(LineFormula.create(source, RectangleSide.LEFT_INSET, x1i, y1, x1i, y2));
            lines.add(LineFormula.create(source, RectangleSide.RIGHT_INSET, x2i, y1, x2i, y2));
        }
    }

    private static void addBaseline(List<LineFormula> lines, Object source, Text text, FxRectangle bounds) {
        double x1 = bounds.x;
        double x2 = x1 + bounds.width;
        // The baseline offset is in the text's local units; mapping a box of that height to the
        // scene scales it, e.g. an offset of 12 under a scale of 2 yields 24, so with bounds.y at
        // 100 the baseline lands at 124.
        Bounds sceneBounds = text.localToScene(
                new BoundingBox(0, 0, 0, text.getBaselineOffset()));
        double y = bounds.y + sceneBounds.getHeight();
        lines.add(LineFormula.create(source, RectangleSide.BASELINE, x1, y, x2, y));
    }

    private static void addCenter(List<LineFormula> lines, Object source, FxRectangle bounds, RectangleSide horizontal,
            RectangleSide vertical, boolean centerOnly) {
        final double lx = bounds.x;
        final double ty = bounds.y;
        final double width = bounds.width;
        final double height = bounds.height;
        final double cx = lx + width / 2;
        final double cy = ty + height / 2;

        // With centerOnly the center is a two-unit cross: bounds (10, 20, 40, 60) give a
        // horizontal stub from x 29 to 31 at y 50 and a vertical one from y 49 to 51 at x 30.
        if (centerOnly) {
            lines.add(LineFormula.createHorizontal(source, horizontal, cx - 1, cy, cx + 1, cy));
            lines.add(LineFormula.createVertical(source, vertical, cx, cy - 1, cx, cy + 1));
        } else {
            // Create a full horizontal and vertical line
            lines.add(LineFormula.createHorizontal(source, horizontal, lx, cy, lx + width, cy));
            lines.add(LineFormula.createVertical(source, vertical, cx, ty, cx, ty + height));
        }
    }

    /**
     * Adds the guide lines of a node: its bounds if {@code includeBounds} is true,
     * the baseline for texts and for the text inside buttons and labels, and
     * the center lines.
     */
    private static void addLines(List<LineFormula> lines, Node node, boolean includeBounds, FxRectangle sceneBounds) {
        if (includeBounds) {
            addRectangle(lines, node, sceneBounds);
        }
        if (node instanceof Text) {
            addBaseline(lines, node, (Text)node, sceneBounds);
            addCenter(lines, node, sceneBounds, RectangleSide.CENTER_X, RectangleSide.CENTER_Y, true);
        } else {
            // For the text controls, such as buttons and labels, we've
            // already added the guide lines for the label itself, but we also want to add the inner
            // label lines
            if (node instanceof Control && (node instanceof Button || node instanceof Label)) {
                Text text = StageUtils.findTextBelow(node);
                if (text != null) {
                    // Get the rectangle relative to the button first
                    FxRectangle textSceneBounds = TransformHandler.getSceneBounds(text);
                    FxRectangle nodeSceneBounds = TransformHandler.getSceneBounds(node);
                    // The inner text's offset from its control is carried onto the given bounds,
                    // so the baseline follows a proposed position: text at scene x 110 in a button
                    // at 100, with sceneBounds.x at 300, gives 310.
                    FxRectangle deltaBounds = new FxRectangle(
                            sceneBounds.x + textSceneBounds.x - nodeSceneBounds.x,
                            sceneBounds.y + textSceneBounds.y - nodeSceneBounds.y,
                            textSceneBounds.width, textSceneBounds.height);
                    addBaseline(lines, text, text, deltaBounds);
                }
            }
            addCenter(lines, node, sceneBounds, RectangleSide.CENTER_X, RectangleSide.CENTER_Y, true);
        }
    }

    public void compute() {
        // Uses the project root as scope with no active nodes, so every visible node's edges
        // become targets.
        compute(editor.getProject().getRootComponent(), Collections.<Node>emptySet());
    }

    public void compute(Node scopeComponent, Set<Node> active) {
        // With guides hidden nothing is collected and the sorted lists keep their previous
        // contents, which may be null.
        if (!editor.isShowGuides()) {
            return;
        }

        Class scopeClass = scopeComponent.getClass();
        ComponentDefinition def = ComponentDictionary.lookupDefinition(scopeClass);
        // Only the scope's children are visited here; the scope itself adds just its edges, insets
        // and full-length center lines below, all with a null source.
        if (def instanceof ContainerComponentDefinition) {
            ContainerComponentDefinition cdef = (ContainerComponentDefinition)def;
            for (Object child : cdef.listChildren(scopeComponent)) {
                if (child instanceof Node) {
                    compute((Node)child, active, 0);
                }
            }
        }

        FxRectangle containerBounds = TransformHandler.getSceneBounds(scopeComponent);
        addRectangle(lines, null, containerBounds);
        addInsets(lines, null, containerBounds);

        // Center - add horizontal and vertical snap guides as well
        addCenter(lines, null, containerBounds, RectangleSide.WIDTH, RectangleSide.HEIGHT, false);

        // Capacities are only sizing hints; sortInto fills and sorts these lists so LineMatcher
        // can binary search them.
        this.horizontalLines = new ArrayList<LineFormula>(lines.size());
        this.verticalLines = new ArrayList<LineFormula>(lines.size());
        this.otherLines = new ArrayList<LineFormula>(lines.size()/3);
        LineMatcher.sortInto(lines, horizontalLines, verticalLines, otherLines);
    }

    private void compute(Node node, Set<Node> active, int depth) {
        // Returning before the children are visited means a hidden container hides its whole
        // subtree from the guides.
        if (!node.isVisible()) {
            return;
        }

        // Active nodes, the ones being moved, add no edges of their own, so they cannot snap to
        // where they already are; their center and baseline lines are still added.
        FxRectangle sceneBounds = TransformHandler.getSceneBounds(node);

        // Add snap lines
        addLines(lines, node, !active.contains(node), sceneBounds);

        // Add crop lines
        Node rootComponent = editor.getProject().getRootComponent();
        // The crop rectangle is offset from the axis-aligned scene bounds, which only lines up
        // when the node and its ancestors up to the root are unrotated.
        if (node instanceof ImageView && TransformHandler.getCumulativeRotation(node, rootComponent) == 0.0) {
            ImageView imageView = (ImageView)node;
            Image image = imageView.getImage();
            if (image != null) {
                FxRectangle crop = StageUtils.crop(Deprecation.getPlatformImage(image));
                if (crop != null) {
                    FxRectangle cropped = new FxRectangle(
                            sceneBounds.x + crop.x, sceneBounds.y + crop.y, crop.width, crop.height);
                    addRectangle(lines, node, cropped);
                }
            }
        }

        // Direct children of the scope are at depth 0, so nodes down to depth 4 are gathered and
        // anything deeper is ignored.
        if (depth < 4) {
            Class scopeClass = node.getClass();
            ComponentDefinition def = ComponentDictionary.lookupDefinition(scopeClass);
            if (def instanceof ContainerComponentDefinition) {
                ContainerComponentDefinition cdef = (ContainerComponentDefinition)def;
                for (Object child : cdef.listChildren(node)) {
                    if (child instanceof Node) {
                        compute((Node)child, active, depth+1);
                    }
                }
            }
        }
    }

    /**
     * Matches the guide lines of the given nodes against the scene lines and
     * shows the resulting suggestion lines.
     *
     * @param nodeList   The scene nodes to consider for snapping
     * @param boundsList The corresponding scene bounds of those scene nodes.
     */
    public void updateSuggestions(final List<Node> nodeList, final List<FxRectangle> boundsList) {
        if (!editor.isShowGuides()) {
            return;
        }

        // Reset first so callers read a zero offset when nothing matches.
        deltaX = 0;
        deltaY = 0;
        assert (nodeList.size() == boundsList.size());
        // A fresh matcher per call starts its best distances above MATCH_DISTANCE; the lines of
        // all nodes compete in it, so the final offset is the single best fit across the whole
        // selection.
        LineMatcher matcher = new LineMatcher(horizontalLines, verticalLines, otherLines);

        int n = nodeList.size();
        for (int i = 0; i < n; i++) {
            Node node = nodeList.get(i);
            FxRectangle bounds = boundsList.get(i);
            List<LineFormula> sides = new ArrayList<LineFormula>(8);
            // Bounds are always included here, unlike in compute, and come from the proposed
            // bounds rather than the node's current position.
            addLines(sides, node, true, bounds);
            for (LineFormula line: sides) {
                matcher.matchLine(line);
            }
        }

        // Diagonal matches win only when strictly closer than both axis fits; otherwise the
        // horizontal and vertical matches are returned together.
        final List<LineMatch> matches = matcher.getMatches();
        hasSuggestion = matches.size() > 0;

        if (hasSuggestion) {
            deltaX = matcher.getDeltaX();
            deltaY = matcher.getDeltaY();
        }

        // The group's content is replaced on every call, so earlier suggestion lines vanish even
        // when there are no matches now.
        NodeSequence.replaceContent(guideLinesGroup, new Callback<NodeSequence, Void>() {
            @Override
            public Void call(NodeSequence sequence) {
                // Each segment is built against the scene area from the origin to its width and
                // height and shifted by the chosen offset; a null segment draws nothing.
                double screenTop = 0;
                double screenLeft = 0;
                double screenRight = editor.getScene().getWidth();
                double screenBottom = editor.getScene().getHeight();

                for (LineMatch match : matches) {
                    LineSegment segment = match.target.createSegmentTo(match.source,
                            screenTop, screenLeft, screenRight, screenBottom, deltaX, deltaY);

                    if (segment != null) {
                        showLine(segment.x1, segment.y1, segment.x2, segment.y2, sequence);
                    }
                }
                return null;
            }
        });
    }

    public void updateSuggestions(final Node node) {
        // Matches a single node at its current scene bounds.
        List<FxRectangle> boundsList = Collections.singletonList(TransformHandler.getSceneBounds(node));
        updateSuggestions(Collections.singletonList(node), boundsList);
    }

    public void updateSuggestions(final FxRectangle rectangle) {
        List<FxRectangle> boundsList = Collections.singletonList(rectangle);
        // A null node fails every instanceof check in addLines, so only the rectangle's edges and
        // center stubs are matched, each tagged with a null source.
        updateSuggestions(Collections.singletonList((Node)null), boundsList);
    }
}
