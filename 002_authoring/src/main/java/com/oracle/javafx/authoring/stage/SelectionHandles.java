/*
 * Draws editing handles for the committed selection of a StageView: for each selected node it
 * emits into a NodeSequence a motion path if one exists, then either the end and control points of
 * a line, cubic curve or path, or a two-tone rectangular contour with corner and side squares
 * chosen by the node's resize constraints, an optional pivot circle and, for empty content, a "No
 * visible children" label. Every point is mapped from the node's local coordinates through the
 * scene into the editor's legacy selection group. While attached it listens to the selection, and
 * each change rebuilds the handles through the inherited removeHandles and addHandles. The fields
 * hide, showPivot and haveMotionPath gate what is drawn and what findActorInside reports, and the
 * remembered corner positions let refresh tell callers whether the box moved.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collection;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Text;

import javax.annotation.Nonnull;

/** 'Handles' drawn around a selected item (could be path element, or actor in the scene graph). */
public final class SelectionHandles extends NodeSetHandles implements SelectionListener {
    /**
     * Label centred inside the substitute box drawn for zero-sized content.
     */
    private static final String NO_VISIBLE_CHILDREN_MSG = "No visible children";

    /** width of a 'zero-sized' object. TODO: should depend on the kind of an object. */
    private static final double ZERO_SIZED_WIDTH = 120.0;
    /** height of a 'zero-sized' object. TODO: should depend on the kind of an object. */
    private static final double ZERO_SIZED_HEIGHT = 60.0;
    /** Size of each handle you drag to modify node or keyframe position or scale. */
    private static final double SQUARE_SIZE = 6;
    private static final double GAP = 3;
    /**
     * Corner rounding used for both the outer and inner squares of every control point.
     */
    public static final double ARC_WIDTH = 4;
    /**
     * When true, both addHandles overloads draw nothing and findActorInside returns null; only
     * hide() and show() change it.
     */
    private boolean hide;
    /**
     * Whether a pivot circle is drawn; set by showPivot() and cleared again by every
     * selectionChanged call.
     */
    private boolean showPivot;
    /**
     * Reset at the start of each per-node addHandles call that gets past the hide and parent
     * checks, so with several selected nodes it reflects the last such node.
     */
    private boolean haveMotionPath;

    /** position of top-left handle. */
    private double tlx;
    /**
     * The corner fields are written only when a node gets corner handles; otherwise they keep
     * earlier values, which refresh then compares against.
     */
    private double tly;
    /** position of bottom-right handle. */
    private double brx;
    private double bry;

    /**
     * Pivot display starts off.
     */
    public SelectionHandles(StageView editor) {
        this(editor, false);
    }

    /**
     * The first selectionChanged call clears showPivot regardless of the value given here.
     */
    public SelectionHandles(StageView editor, boolean showPivot) {
        super(editor);
        this.showPivot = showPivot;
    }

    @Override
    protected Collection<Node> getNodes() {
        // Handles follow only the committed selection, mapped from elements to their scene nodes.
        return Element.nodesFor(editor.getSelection().getCommittedSelection());
    }

    @Override
    public void attach() {
        super.attach();
        // From here on each selection change calls selectionChanged, which rebuilds the handles;
        // detach removes this listener again.
        editor.getSelection().addListener(this);
    }

    @Override
    public void detach() {
        super.detach();
        editor.getSelection().removeListener(this);
    }

    /** Selection handles - define handles within which you can click-drag to edit a node. */
    @Override
    protected void addHandles(@Nonnull Node node, NodeSequence sequence) {
        // A node without a parent is not in the scene graph yet, so its local-to-scene conversions
        // used below would not place handles correctly.
        if (hide || node.getParent() == null) {
            return; // ignore handles or not rendered yet.
        }

        // Only the two low bits are read; a value of 3 allows resizing in both directions and 0 in
        // neither.
        int constraints = Resize.getConstraints(node);
        // bit 0: horizontally resizable, bit 1: vertically resizable
        boolean horizontal = (constraints & 1) != 0;
        boolean vertical = (constraints & 2) != 0;
        Bounds lb = node.getLayoutBounds();

        haveMotionPath = false;
        Node contentNode = null;
        Element element = Element.forNode(node);
        if (element != null) {
            // Excluded elements get no handles at all, not even a motion path.
            if (!element.isIncluded()) {
                return;
            }
            // The motion path is inserted before any other handle shape for this node.
            Node motionPath = editor.computeMotionPath(element);
            if (motionPath != null) {
                haveMotionPath = true;
                sequence.insert(motionPath);
            }
            contentNode = element.getNode();

            // Lines, cubic curves and paths get point handles instead of a bounding contour;
            // returning here also skips the pivot and the empty-content label.
            if (contentNode instanceof CubicCurve) {
                CubicCurve curve = (CubicCurve)contentNode;
                addCurvePoints(curve, sequence, node);
                return;
            } else if (contentNode instanceof Line) {
                Line line = (Line)contentNode;
                addLinePoints(line, sequence, node);
                return;
            } else if (contentNode instanceof Path) {
                Path path = (Path)contentNode;
                addPathPoints(path, sequence, node);
                return;
            } else if (contentNode instanceof MediaView && StageUtils.getAssetType(element) == AssetTypes.AUDIO) {
                return;
            }
        }

        // Location of handles.
        double x1 = lb.getMinX();
        double y1 = lb.getMinY();
        double x2 = lb.getMaxX();
        double y2 = lb.getMaxY();

        boolean zeroSized = false;
        // Only a degenerate point triggers this; a zero-width but non-zero-height box keeps its
        // real bounds.
        if (x1 == x2 && y1 == y2) {
            // ignore 'effect' of layout bounds. e.g. a Rectangle with 0 width and 0 height.
            // "empty actors" (e.g. empty Group) also have this problem.

            zeroSized = true;
            // Substitute 120 x 60 box at the content node's position; for a position of (10, 20)
            // the box spans (10, 20) to (130, 80).
            x1 = NodePosition.getX(contentNode);
            y1 = NodePosition.getY(contentNode);
            x2 = x1 + ZERO_SIZED_WIDTH;
            y2 = y1 + ZERO_SIZED_HEIGHT;

            if (contentNode instanceof Group || contentNode instanceof Pane) {
                Parent group = (Parent)contentNode;
                ObservableList<? extends Node> content = NodeSequence.getChildren(group);
                // Only the first child is inspected; an empty group keeps the substitute box and
                // the label.
                if (content.size() > 0) {
                    Node first = content.iterator().next();
                    // The first child's bounds in the group's coordinates replace the substitute
                    // box when it has any width or height.
                    lb = first.getBoundsInParent();
                    if (lb.getWidth() > 0 || lb.getHeight() > 0) {
                        zeroSized = false;
                        x1 = lb.getMinX();
                        y1 = lb.getMinY();
                        x2 = lb.getMaxX();
                        y2 = lb.getMaxY();
                    } else {
                        // A zero-sized first child shifts the substitute box by its own position:
                        // group at (10, 20) and child at (5, 5) give (15, 25) to (135, 85).
                        x1 += NodePosition.getX(first);
                        y1 += NodePosition.getY(first);
                        x2 = x1 + ZERO_SIZED_WIDTH;
                        y2 = y1 + ZERO_SIZED_HEIGHT;
                    }
                }
            }

            // Resize handles are suppressed whenever the node's own layout bounds were a point,
            // even when the first child supplied real bounds above.
            horizontal = false;
            vertical = false;
        }

        double mx = (x1 + x2) / 2; // middle x
        double my = (y1 + y2) / 2; // middle y

        // TODO: dynamic handles size
        // TODO: dynamic distance between contour and handles
        final double DELTA = SQUARE_SIZE;
        // Contour lines stop DELTA (6) short of each corner to leave room for the squares; for x1
        // = 0 and x2 = 100 the top halves span 6..44 and 56..94 around mx = 50.
        double x1h = x1 + DELTA; // x1 for horizontal contour lines
        double y1h = y1 + DELTA; // y1 for vertical contour lines
        double x2h = x2 - DELTA; // x2 for horizontal contour lines
        double y2h = y2 - DELTA; // y2 for vertical contour lines
        // Each side is drawn twice: a light line one unit outside the box and a dark line on its
        // edge.
        final double y1l = y1 - 1; // y of the outer top contour line
        double clx = mx - DELTA; // end of the left part of horizontal contour
        double cmx = mx + DELTA; // start of the right part of horizontal contour
        final double y2m = y2 + 1; // y of the outer bottom contour line
        final double x1l = x1 - 1; // x of the outer left contour line
        double cly = my - DELTA; // end of the upper part of vertical contour
        double cmy = my + DELTA; // start of the lower part of vertical contour
        final double x2m = x2 + 1; // x of the outer right contour line
        // Without any handles the lines run to the corners and each side becomes two touching
        // halves.
        if (!horizontal && !vertical) {
            x1h = x1;
            x2h = x2; // no handles, so lines extend to corners
            y1h = y1;
            y2h = y2;
            clx = mx;
            cmx = mx; // no control points in middle, no horizontal gap: 2 straight lines
            cly = my;
            cmy = my; // no control points in middle, no vertical gap: 2 straight lines
        }

        // Middle-left and middle-right squares exist only when horizontal, so otherwise the gap in
        // the vertical sides closes; the corner insets remain because corner squares still appear
        // if vertical is true.
        if (!horizontal) {
            cly = my;
            cmy = my; // two straight lines
        }
        // Likewise the top and bottom gaps are only needed for the vertical middle squares.
        if (!vertical) {
            clx = mx;
            cmx = mx; // two straight lines
        }

        // Top - long line.
        addLine(sequence, x1h, y1l, clx, y1l, node, STROKE_COLOR);
        addLine(sequence, cmx, y1l, x2h, y1l, node, STROKE_COLOR);
        addLine(sequence, x1h, y1, clx, y1, node, DARK_STROKE_COLOR);
        addLine(sequence, cmx, y1, x2h, y1, node, DARK_STROKE_COLOR);

        // Bottom - long line
        addLine(sequence, x1h, y2m, clx, y2m, node, STROKE_COLOR);
        addLine(sequence, cmx, y2m, x2h, y2m, node, STROKE_COLOR);
        addLine(sequence, x1h, y2, clx, y2, node, DARK_STROKE_COLOR);
        addLine(sequence, cmx, y2, x2h, y2, node, DARK_STROKE_COLOR);

        // Left - long line
        addLine(sequence, x1l, y1h, x1l, cly, node, STROKE_COLOR);
        addLine(sequence, x1l, cmy, x1l, y2h, node, STROKE_COLOR);
        addLine(sequence, x1, y1h, x1, cly, node, DARK_STROKE_COLOR);
        addLine(sequence, x1, cmy, x1, y2h, node, DARK_STROKE_COLOR);

        // Right - long line
        addLine(sequence, x2m, y1h, x2m, cly, node, STROKE_COLOR);
        addLine(sequence, x2m, cmy, x2m, y2h, node, STROKE_COLOR);
        addLine(sequence, x2, y1h, x2, cly, node, DARK_STROKE_COLOR);
        addLine(sequence, x2, cmy, x2, y2h, node, DARK_STROKE_COLOR);

        // Now add control points (if any) in corners and middle of each side
        if (horizontal || vertical) {
            // Corner squares appear if either direction is resizable.
            Rectangle tl = addControlPoint(sequence, x1, y1, ControlPointRole.TOP_LEFT, node); // top left
            addControlPoint(sequence, x2, y1, ControlPointRole.TOP_RIGHT, node); // top right
            addControlPoint(sequence, x1, y2, ControlPointRole.BOTTOM_LEFT, node); // bottom left
            Rectangle br = addControlPoint(sequence, x2, y2, ControlPointRole.BOTTOM_RIGHT, node); // bottom right

            // Remember corner handle positions so refresh() can tell whether they moved

            tlx = tl.getX();
            tly = tl.getY();

            brx = br.getX();
            bry = br.getY();
        }

        if (horizontal) {
            // Side squares sit at the vertical middle of the left and right edges.
            addControlPoint(sequence, x1, my, ControlPointRole.MIDDLE_LEFT, node); // LEFT
            addControlPoint(sequence, x2, my, ControlPointRole.MIDDLE_RIGHT, node); // RIGHT
        }

        if (vertical) {
            addControlPoint(sequence, mx, y1, ControlPointRole.TOP_MIDDLE, node); // TOP
            addControlPoint(sequence, mx, y2, ControlPointRole.BOTTOM_MIDDLE, node); // BOTTOM
        }

        if (showPivot) {
            // add pivot point
            FxCoord pivot = TransformHandler.getPivot(node);
            if (pivot != null) {
                mx = pivot.getX();
                my = pivot.getY();
            }
            // The pivot circle is filled when the inherited activated role is PIVOT.
            addPivotPoint(sequence, mx, my, node, ControlPointRole.PIVOT == activated);
        }

        if (zeroSized) {
            // If empty set/group, add visible message

            Text text = StageFactory.createText(NO_VISIBLE_CHILDREN_MSG, 0, 0, Style.SMALL_FONT, STROKE_COLOR);
            Bounds textBounds = text.getLayoutBounds();
            double baseline = text.getBaselineOffset();

            // Centres the label horizontally: with x1 = 10, x2 = 130 and text width 100 it starts
            // at 20, plus the node's X position from NodePosition rather than a scene conversion.
            text.setTranslateX((x2 - x1 - textBounds.getWidth()) / 2 + x1 + NodePosition.getX(node));
            // Adding the baseline offset centres the whole text box vertically rather than its
            // baseline.
            text.setTranslateY((y2 - y1 - textBounds.getHeight()) / 2 + baseline + y1 + NodePosition.getY(node));

            // Gets the same role OTHER tag and unselectable flag as the inner fills of the control
            // points.
            NodeStorage.put(text, "selHandle", ControlPointRole.OTHER);
            InteractionManager.setUnselectable(text, true);
            sequence.insert(text);
        }
    }

    /**
     * Puts one PATH_NODE square at the end point of each element, tracking the pen so relative
     * elements accumulate: absolute MoveTo(10, 10) then relative LineTo(5, 0) puts squares at (10,
     * 10) and (15, 10). Each square stores its PathElement under "pathElement", and curve control
     * points and arc radii get no squares.
     */
    void addPathPoints(Path path, NodeSequence sequence, Node node) {
        ObservableList<? extends PathElement> elements = path.getElements();
        // current pen position, carried over from element to element
        double x = 0.0, y = 0.0;
        for (PathElement element : elements) {
            if (element instanceof MoveTo) {
                MoveTo moveTo = (MoveTo)element;
                if (moveTo.isAbsolute()) {
                    x = moveTo.getX();
                    y = moveTo.getY();
                } else {
                    x += moveTo.getX();
                    y += moveTo.getY();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof LineTo) {
                LineTo lineTo = (LineTo)element;
                if (lineTo.isAbsolute()) {
                    x = lineTo.getX();
                    y = lineTo.getY();
                } else {
                    x += lineTo.getX();
                    y += lineTo.getY();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof VLineTo) {
                // A vertical line moves only y; x carries over from the previous element.
                VLineTo vlineTo = (VLineTo)element;
                if (vlineTo.isAbsolute()) {
                    y = vlineTo.getY();
                } else {
                    y += vlineTo.getY();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof HLineTo) {
                // A horizontal line moves only x; y carries over.
                HLineTo hlineTo = (HLineTo)element;
                if (hlineTo.isAbsolute()) {
                    x = hlineTo.getX();
                } else {
                    x += hlineTo.getX();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof CubicCurveTo) {
                // Only the curve's end point is handled; its two control points get no squares.
                CubicCurveTo curveTo = (CubicCurveTo)element;
                if (curveTo.isAbsolute()) {
                    x = curveTo.getX();
                    y = curveTo.getY();
                } else {
                    x += curveTo.getX();
                    y += curveTo.getY();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof QuadCurveTo) {
                // As with the cubic curve, the quadratic control point gets no square.
                QuadCurveTo curveTo = (QuadCurveTo)element;
                if (curveTo.isAbsolute()) {
                    x = curveTo.getX();
                    y = curveTo.getY();
                } else {
                    x += curveTo.getX();
                    y += curveTo.getY();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof ArcTo) {
                // TODO: add more nodes and control points.
                ArcTo arcTo = (ArcTo)element;
                // Only the arc's end point gets a square.
                if (arcTo.isAbsolute()) {
                    x = arcTo.getX();
                    y = arcTo.getY();
                } else {
                    x += arcTo.getX();
                    y += arcTo.getY();
                }
                Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
                NodeStorage.put(point, "pathElement", element);
            } else if (element instanceof ClosePath) {
                ClosePath pathTo = (ClosePath)element;
                // With assertions disabled this branch and the next add nothing and leave the pen
                // position unchanged.
                assert false : element;
            } else {
                assert false : element;
            }
        }
    }

    /**
     * A line gets just its two end squares, START and END, with no contour.
     */
    void addLinePoints(Line line, NodeSequence sequence, Node node) {
        addControlPoint(sequence, line.getStartX(), line.getStartY(), ControlPointRole.START, node);
        addControlPoint(sequence, line.getEndX(), line.getEndY(), ControlPointRole.END, node);
    }

    /**
     * Draws the two tangent lines, start to first control and second control to end, then four
     * squares; the first and second control points take roles CONTROL2 and CONTROL3.
     */
    void addCurvePoints(CubicCurve curve, NodeSequence sequence, Node node) {
        double startX = curve.getStartX();
        double startY = curve.getStartY();
        double controlX1 = curve.getControlX1();
        double controlY1 = curve.getControlY1();
        double controlX2 = curve.getControlX2();
        double controlY2 = curve.getControlY2();
        double endX = curve.getEndX();
        double endY = curve.getEndY();

        addLine(sequence, startX, startY, controlX1, controlY1, node, STROKE_COLOR);
        addLine(sequence, controlX2, controlY2, endX, endY, node, STROKE_COLOR);
        addControlPoint(sequence, startX, startY, ControlPointRole.START, node);
        addControlPoint(sequence, endX, endY, ControlPointRole.END, node);
        addControlPoint(sequence, controlX1, controlY1, ControlPointRole.CONTROL2, node);
        addControlPoint(sequence, controlX2, controlY2, ControlPointRole.CONTROL3, node);
    }

    /**
     * Maps (x, y) from the node's coordinates through the scene into the selection group, then
     * draws a 6 x 6 outer square centred there and a 4 x 4 inner square inset by one; a point at
     * (100, 50) gives an outer square at (97, 47) and an inner one at (98, 48). Returns the outer
     * square.
     */
    Rectangle addControlPoint(NodeSequence list, double x, double y, ControlPointRole role, Node node) {
        Point2D p = node.localToScene(x, y);
        x = p.getX();
        y = p.getY();
        p = editor.getLegacySelectionGroup().sceneToLocal(x, y);
        x = p.getX();
        y = p.getY();
        double width = SQUARE_SIZE;
        Rectangle rectangle = StageFactory.createRectangle(x - width / 2, y - width / 2, width, width, ARC_WIDTH,
            ARC_WIDTH, Color.TRANSPARENT, 1.0, DARK_STROKE_COLOR);
        // Only the outer square carries the handle role; the inner one is tagged OTHER and
        // unselectable below.
        setHandleAttributes(rectangle, node, role);
        list.insert(rectangle);
        // The inner square is filled only for the role that is currently activated.
        Color color = (role == activated ? ACTIVATED_COLOR : Color.TRANSPARENT);
        Rectangle inner = StageFactory.createRectangle(x - width / 2 + 1, y - width / 2 + 1, width - 2, width - 2,
            ARC_WIDTH, ARC_WIDTH, color, 1.0, STROKE_COLOR);
        NodeStorage.put(inner, "selHandle", ControlPointRole.OTHER);
        InteractionManager.setUnselectable(inner, true);
        list.insert(inner);
        return rectangle;
    }

    void addPivotPoint(NodeSequence list, double x, double y, Node node, boolean activated) {
        Point2D p = node.localToScene(x, y);
        x = p.getX();
        y = p.getY();
        Group group = groupMap.get(node);
        // The point ends up in the legacy selection group's coordinates, the same space as every
        // other handle.
        group = editor.getLegacySelectionGroup();
        p = group.sceneToLocal(x, y);
        x = p.getX();
        y = p.getY();
        // Outer radius 3.5 and inner radius 2.5, matching the square handles' six-unit size.
        double radius = SQUARE_SIZE / 2 + 0.5;
        Circle outer = StageFactory.createCircle(x, y, radius, Color.TRANSPARENT, 1.0, DARK_STROKE_COLOR);
        setHandleAttributes(outer, node, ControlPointRole.PIVOT);
        list.insert(outer);
        Color color = (activated ? ACTIVATED_COLOR : Color.TRANSPARENT);
        Circle inner = StageFactory.createCircle(x, y, radius - 1, color, 1.0, STROKE_COLOR);
        NodeStorage.put(inner, "selHandle", ControlPointRole.OTHER);
        InteractionManager.setUnselectable(inner, true);
        list.insert(inner);
    }

    /**
     * Add a line of the given color between the given points. The points are in the node's local
     * coordinates and are first translated to the coordinates of the selection group.
     */
    void addLine(NodeSequence list, double x1, double y1, double x2, double y2, Node node, Color color) {
        Point2D p1 = node.localToScene(x1, y1);
        x1 = p1.getX();
        y1 = p1.getY();
        p1 = editor.getLegacySelectionGroup().sceneToLocal(x1, y1);
        x1 = p1.getX();
        y1 = p1.getY();

        // Each endpoint is converted on its own, so lines follow rotation or scaling of the node.
        Point2D p2 = node.localToScene(x2, y2);
        x2 = p2.getX();
        y2 = p2.getY();
        p2 = editor.getLegacySelectionGroup().sceneToLocal(x2, y2);
        x2 = p2.getX();
        y2 = p2.getY();

        Line line = StageFactory.createLine(x1, y1, x2, y2, color);

        list.insert(line);
    }

    @Override
    public void selectionChanged() {
        // Any selection change turns off the pivot, including changes made through hide() and
        // show().
        showPivot = false;
        refresh();
    }

    /**
     * Rebuilds the handles and reports whether the remembered top-left or bottom-right corner
     * changed; if no node gets corner handles those values stay the same and it returns false.
     */
    public boolean refresh() {
        double oldTlx = tlx;
        double oldTly = tly;
        double oldBrx = brx;
        double oldBry = bry;

        removeHandles();
        addHandles();

        // Exact comparison, so any change, however small, counts as movement.
        return tlx != oldTlx || tly != oldTly || brx != oldBrx || bry != oldBry;
    }

    @Override
    protected void addHandles() {
        // Checked here as well as per node so a hidden instance adds no handle shapes at all.
        if (!hide) {
            super.addHandles();
        }
    }

    public boolean isHidden() {
        return hide;
    }

    /**
     * Setting hide before the rebuild means the old handles are removed and none are added back.
     */
    public void hide() {
        if (!hide) {
            hide = true;
            selectionChanged();
        }
    }

    /**
     * Clears hide first so the rebuild draws the handles again.
     */
    public void show() {
        if (hide) {
            hide = false;
            selectionChanged();
        }
    }

    /**
     * Rebuilds directly rather than through refresh, so nothing reports whether the corners moved.
     */
    public void showPivot() {
        showPivot = true;
        removeHandles();
        addHandles();
    }

    /**
     * @return Actor for the first handled bounding box containing the given point, or null if not
     *         inside any bounding box of handled actors.
     */
    public Element findActorInside(double sceneX, double sceneY) {
        if (hide) {
            return null;
        }
        // While a motion path is shown, no actor is reported by position.
        if (haveMotionPath) {
            return null;
        }

        // With several handled nodes, which match counts as first depends on groupMap's iteration
        // order.
        for (Map.Entry<Node, Group> entry : groupMap.entrySet()) {
            Group group = entry.getValue();
            Bounds layoutBounds = group.getLayoutBounds();
            // The handle group's layout bounds are converted to scene coordinates to compare
            // against the given scene point.
            Bounds sceneBounds = group.localToScene(layoutBounds);

            Node actor = entry.getKey();
            if (sceneBounds.contains(sceneX, sceneY)) {
                Element element = Element.forNode(actor);
                // A match whose node has no element is skipped and the search continues.
                if (element != null) {
                    return element;
                }
            }
        }

        return null;
    }
}
