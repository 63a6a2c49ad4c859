/*
 * Shows editable handles for a cubic curve, a line or a path, and writes a dragged handle's
 * position back into that shape. addHandles picks the shape kind and places a small square on each
 * editable point. Each point is mapped from the shape's local space, through the scene, into the
 * editor's selection group. Every enabled square is tagged with its role and owning node, and path
 * squares also carry the PathElement they stand for. An instance is built with the role and handle
 * square that are being dragged, and setControlPoint then uses these to update the matching
 * coordinates.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.PixelRounding;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcTo;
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
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.shape.StrokeType;
import javafx.scene.shape.VLineTo;

import javax.annotation.Nonnull;

/**
 * The role and handle are fixed at construction and decide which coordinates setControlPoint
 * writes. controlX and controlY only record the last position passed in.
 */
public final class EditCurveHandles extends NodeHandles {

  private final ControlPointRole role;
  private double controlX;
  private double controlY;
  private Node handle;
  /**
   * Side length of each handle square in selection-group units. addControlPoint centres the square
   * by offsetting it by half of this size.
   */
  private static final double SQUARE_SIZE = 5;
  private static final double ARC_WIDTH = 0; // Sharp corner (JavaFX default)

  public EditCurveHandles(@Nonnull final StageView editor, @Nonnull final Element actor, final ControlPointRole role, final Node handle) {
    super(editor);
    setNode(actor.getNode());
    this.role = role;
    this.handle = handle;
  }

  private static CubicCurve getCurve(final Node node) {
    CubicCurve curve = null;
    if (node instanceof CubicCurve) {
      curve = (CubicCurve)node;
    }
    return curve;
  }

  private static Line getLine(final Node node) {
    Line line = null;
    if (node instanceof Line) {
      line = (Line)node;
    }
    return line;
  }

  private static Path getPath(final Node node) {
    Path path = null;
    if (node instanceof Path) {
      path = (Path)node;
    }
    return path;
  }

  /**
   * Finds the current point just before target by replaying every earlier element. Absolute
   * elements set the point outright and relative ones add to it; a MoveTo also records the subpath
   * start, and a ClosePath jumps back to that start. If target is not in the path, the point after
   * the last element is returned. With an absolute MoveTo(10,10) and a relative LineTo(5,0) before
   * target, the result is (15,10).
   */
  private static Point2D getStartPoint(final Path path, final PathElement target) {
    double x = 0;
    double y = 0;
    double startX = 0;
    double startY = 0;
    for (PathElement element : path.getElements()) {
      if (element == target) {
        break;
      }
      final double ox = element.isAbsolute() ? 0 : x;
      final double oy = element.isAbsolute() ? 0 : y;
      if (element instanceof MoveTo) {
        x = ox + ((MoveTo)element).getX();
        y = oy + ((MoveTo)element).getY();
        startX = x;
        startY = y;
      } else if (element instanceof LineTo) {
        x = ox + ((LineTo)element).getX();
        y = oy + ((LineTo)element).getY();
      } else if (element instanceof VLineTo) {
        y = oy + ((VLineTo)element).getY();
      } else if (element instanceof HLineTo) {
        x = ox + ((HLineTo)element).getX();
      } else if (element instanceof CubicCurveTo) {
        x = ox + ((CubicCurveTo)element).getX();
        y = oy + ((CubicCurveTo)element).getY();
      } else if (element instanceof QuadCurveTo) {
        x = ox + ((QuadCurveTo)element).getX();
        y = oy + ((QuadCurveTo)element).getY();
      } else if (element instanceof ArcTo) {
        x = ox + ((ArcTo)element).getX();
        y = oy + ((ArcTo)element).getY();
      } else if (element instanceof ClosePath) {
        x = startX;
        y = startY;
      }
    }
    return new Point2D(x, y);
  }

  @Override
  protected void addHandles(@Nonnull final Node node, final NodeSequence sequence) {
    final CubicCurve curve = getCurve(node);
    if (curve != null) {
      addCurvePoints(curve, sequence, node);
    } else {
      final Line line = getLine(node);
      if (line != null) {
        addLinePoints(line, sequence, node);
      } else {
        final Path path = getPath(node);
        assert path != null;
        addPathPoints(path, sequence, node);
      }
    }
  }

  /**
   * x and y are written straight into the shape's properties, so they must be in the node's local
   * coordinates. For a curve or a line the role picks the point. A role the switch does not
   * handle, such as PATH_NODE on a curve, changes nothing but the stored control position.
   */
  public void setControlPoint(double x, double y) {
    this.controlX = x;
    this.controlY = y;

    CubicCurve curve = getCurve(getNode());
    if (curve != null) {
      switch (role) {
        case START: {
          curve.setStartX(x); curve.setStartY(y); break;
        }
        case END: {
          curve.setEndX(x); curve.setEndY(y); break;
        }
        // CONTROL2 maps to the curve's first control point and CONTROL3 to the second, the same
        // pairing addCurvePoints uses.
        case CONTROL2: {
          curve.setControlX1(x); curve.setControlY1(y); break;
        }
        case CONTROL3: {
          curve.setControlX2(x); curve.setControlY2(y); break;
        }
      }
    } else {
      Line line = getLine(getNode());
      if (line != null) {
        switch (role) {
          case START: {
            line.setStartX(x); line.setStartY(y); break;
          }
          case END: {
            line.setEndX(x); line.setEndY(y); break;
          }
        }
      } else {
        /* Polyline/polygon */
        PathElement element = (PathElement) NodeStorage.get(handle, Handles.PATH_ELEMENT_ATTRIBUTE);
        // The element comes from the handle given to the constructor; only squares made by
        // addPathPoints carry it.
        assert element != null : getNode();

        // A relative element stores an offset from the point before it, so the target position is
        // turned into that offset. If the previous point is (10,10) and the handle is dragged to
        // (20,30), the element stores (10,20).
        if (!element.isAbsolute()) {
          Point2D start = getStartPoint(getPath(getNode()), element);
          x -= start.getX();
          y -= start.getY();
        }

        if (element instanceof MoveTo) {
          MoveTo moveTo = (MoveTo)element;
          moveTo.setX(x);
          moveTo.setY(y);
        } else if (element instanceof LineTo) {
          LineTo lineTo = (LineTo)element;
          lineTo.setX(x);
          lineTo.setY(y);
        } else if (element instanceof VLineTo) {
          VLineTo vlineTo = (VLineTo)element;
          vlineTo.setY(y);
        } else if (element instanceof HLineTo) {
          HLineTo hlineTo = (HLineTo)element;
          hlineTo.setX(x);
        } else if (element instanceof CubicCurveTo) {
          CubicCurveTo curveTo = (CubicCurveTo)element;
          curveTo.setX(x);
          curveTo.setY(y);
        } else if (element instanceof QuadCurveTo) {
          QuadCurveTo curveTo = (QuadCurveTo)element;
          curveTo.setX(x);
          curveTo.setY(y);
        } else if (element instanceof ArcTo) {
          ArcTo arcTo = (ArcTo)element;
          arcTo.setX(x);
          arcTo.setY(y);
        } else if (element instanceof ClosePath) {
          ClosePath pathTo = (ClosePath)element;
          assert false : element; // No geometry
        } else {
          assert false : element;
        }
      }
    }
  }

  /**
   * This is the last x given to setControlPoint, and it is zero until that method is first called.
   */
  public double getControlX() {
    return controlX;
  }

  public double getControlY() {
    return controlY;
  }


  /**
   * A Line gets only START and END squares and no guide lines.
   */
  private void addLinePoints(Line line, NodeSequence sequence, final Node node) {
    double x;
    double y;

    x = line.getStartX();
    y = line.getStartY();
    addControlPoint(sequence, x, y, ControlPointRole.START, node);

    x = line.getEndX();
    y = line.getEndY();
    addControlPoint(sequence, x, y, ControlPointRole.END, node);
  }

  /**
   * The two guide lines join each endpoint to its own control point: the start to the first
   * control point, and the second control point to the end.
   */
  private void addCurvePoints(CubicCurve curve, NodeSequence sequence, Node node) {
    double ax = curve.getStartX();
    double ay = curve.getStartY();
    double cx1 = curve.getControlX1();
    double cy1 = curve.getControlY1();
    double cx2 = curve.getControlX2();
    double cy2 = curve.getControlY2();
    double bx = curve.getEndX();
    double by = curve.getEndY();

    // Lines from the endpoints to their control points
    addLine(sequence, ax, ay, cx1, cy1, node, STROKE_COLOR);
    addLine(sequence, cx2, cy2, bx, by, node, STROKE_COLOR);

    // Control points
    addControlPoint(sequence, ax, ay, ControlPointRole.START, node);
    addControlPoint(sequence, bx, by, ControlPointRole.END, node);
    addControlPoint(sequence, cx1, cy1, ControlPointRole.CONTROL2, node);
    addControlPoint(sequence, cx2, cy2, ControlPointRole.CONTROL3, node);
  }

  /**
   * Places one PATH_NODE square at the end point of each element and stores that element on the
   * square, so setControlPoint can find it again. The inner control points of curve and arc
   * elements get no square.
   */
  void addPathPoints(Path path, NodeSequence sequence, Node node) {
    double x = 0;
    double y = 0;

    ObservableList<? extends PathElement> elements = path.getElements();
    for (PathElement element : elements) {
      // x and y carry the current point from element to element, so relative elements are placed
      // from the previous point.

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
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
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
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
      } else if (element instanceof VLineTo) {
        // A VLineTo moves only y and an HLineTo moves only x; the other axis keeps the previous
        // point.
        VLineTo vlineTo = (VLineTo)element;
        if (vlineTo.isAbsolute()) {
          y = vlineTo.getY();
        } else {
          y += vlineTo.getY();
        }
        Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
      } else if (element instanceof HLineTo) {
        HLineTo hlineTo = (HLineTo)element;
        if (hlineTo.isAbsolute()) {
          x = hlineTo.getX();
        } else {
          x += hlineTo.getX();
        }
        Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
      } else if (element instanceof CubicCurveTo) {
        CubicCurveTo curveTo = (CubicCurveTo)element;
        if (curveTo.isAbsolute()) {
          x = curveTo.getX();
          y = curveTo.getY();
        } else {
          x += curveTo.getX();
          y += curveTo.getY();
        }
        Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
      } else if (element instanceof QuadCurveTo) {
        QuadCurveTo curveTo = (QuadCurveTo)element;
        if (curveTo.isAbsolute()) {
          x = curveTo.getX();
          y = curveTo.getY();
        } else {
          x += curveTo.getX();
          y += curveTo.getY();
        }
        Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
      } else if (element instanceof ArcTo) {
        ArcTo arcTo = (ArcTo)element;
        if (arcTo.isAbsolute()) {
          x = arcTo.getX();
          y = arcTo.getY();
        } else {
          x += arcTo.getX();
          y += arcTo.getY();
        }
        Node point = addControlPoint(sequence, x, y, ControlPointRole.PATH_NODE, node);
        NodeStorage.put(point, Handles.PATH_ELEMENT_ATTRIBUTE, element);
      } else if (element instanceof ClosePath) {
        ClosePath pathTo = (ClosePath)element;
        assert false : element; // No geometry
      } else {
        assert false : element;
      }
    }
  }

  /**
   * Always enabled and with no extra attribute, so the square is tagged as a live handle for node.
   */
  Rectangle addControlPoint(NodeSequence list, double x, double y, ControlPointRole role, Node node) {
    return addControlPoint(list, x, y, role, node, null, null, true);
  }

  private Rectangle addControlPoint(NodeSequence list, double x, double y, ControlPointRole role, Node node, String attribute, Object value, boolean enabled) {

    // Maps the node-local point to the scene and then into the selection group, so the square sits
    // over the point on screen whatever transforms the node and the group carry.
    Point2D p = node.localToScene(x, y);
    x = p.getX();
    y = p.getY();
    p = editor.getLegacySelectionGroup().sceneToLocal(x, y);
    x = p.getX();
    y = p.getY();

    final double width = SQUARE_SIZE;

    Color stroke = enabled ? STROKE_COLOR : DIMMED_STROKE_COLOR;

    // The square is centred on the point: for (100,40) with a size of 5, it spans 97.5 to 102.5
    // across and 37.5 to 42.5 down.
    Rectangle rectangle =
      RectangleBuilder.create().
        x(x - width / 2.0).
        y(y - width / 2.0).
        width(width).
        height(width).
        arcWidth(ARC_WIDTH).
        arcHeight(ARC_WIDTH).
        fill(Color.WHITE).
        strokeWidth(1).
        stroke(stroke).
        build();
    // Disabled squares are drawn gray and get no role or node tag.
    if (enabled) {
      setHandleAttributes(rectangle, node, role);
    }
    list.insert(rectangle);

    final Color color = role == activated ? ACTIVATED_COLOR : Color.TRANSPARENT;

    // An extra key and value are stored on the square only when an attribute is given.
    if (attribute != null) {
      NodeStorage.put(rectangle, attribute, value);
    }
    return rectangle;
  }


  /**
   * The ends are mapped the same way as the squares, then rounded with INTEGER_PLUS_HALF. The
   * squares themselves are placed without rounding.
   */
  private Line addLine(NodeSequence list, double x1, double y1, double x2, double y2, Node node, Color color) {
    final PixelRounding round = PixelRounding.INTEGER_PLUS_HALF;

    Point2D p1 = node.localToScene(x1, y1);
    x1 = p1.getX();
    y1 = p1.getY();
    p1 = editor.getLegacySelectionGroup().sceneToLocal(x1, y1);
    x1 = round.round(p1.getX());
    y1 = round.round(p1.getY());

    Point2D p2 = node.localToScene(x2, y2);
    x2 = p2.getX();
    y2 = p2.getY();
    p2 = editor.getLegacySelectionGroup().sceneToLocal(x2, y2);
    x2 = round.round(p2.getX());
    y2 = round.round(p2.getY());

    Line line = StageFactory.createLine(x1, y1, x2, y2, color);
    line.setStrokeType(StrokeType.CENTERED);

    list.insert(line);
    return line;
  }
}
