/*
 * Static helpers that build JavaFX shapes, paths, text, bounds and focus-traversal engines with
 * stroke and fill already applied, so callers get drawable nodes in one call. The class cannot be
 * instantiated. Paths are built in order: createPath gives a Path that starts with a MoveTo, then
 * segments made by createLineTo or createMoveTo are appended with addToPath, each continuing from
 * the previous point.
 */
package com.oracle.javafx.authoring;

import com.sun.javafx.scene.traversal.ParentTraversalEngine;
import com.sun.javafx.scene.traversal.TraversalEngine;
import com.sun.javafx.scene.traversal.TraverseListener;

import javafx.scene.Parent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

public class StageFactory {

    private StageFactory() {
        // The constructor is never meant to run; with assertions enabled, reaching it fails at
        // once.
        assert false;
    }

    public static Line createLine(double x1, double y1, double x2, double y2, Paint color) {
        // This overload always uses a stroke width of 1; use the other overload for a different
        // width.
        Line line = new Line(x1, y1, x2, y2);
        line.setStroke(color);
        line.setStrokeWidth(1);
        return line;
    }

    public static Line createLine(double x1, double y1, double x2, double y2, double strokeWidth, Paint stroke) {
        Line line = new Line(x1, y1, x2, y2);
        line.setStrokeWidth(strokeWidth);
        line.setStroke(stroke);
        return line;
    }

    public static Path createPath(double strokeWidth, Paint stroke, double startX, double startY) {
        Path path = new Path();
        path.setStroke(stroke);
        path.setStrokeWidth(strokeWidth);
        // The initial MoveTo gives later LineTo segments a starting point; a path whose first
        // element is a LineTo has no defined origin.
        path.getElements().clear();
        path.getElements().addAll(new MoveTo(startX, startY));
        return path;
    }

    public static LineTo createLineTo(double x, double y, boolean absolute) {
        LineTo lineTo = new LineTo(x, y);
        // When absolute is false, x and y are offsets from the current point, so LineTo(5, 0)
        // after a point at (10, 10) ends at (15, 10).
        lineTo.setAbsolute(absolute);
        return lineTo;
    }

    public static MoveTo createMoveTo(double x, double y, boolean absolute) {
        MoveTo moveTo = new MoveTo(x, y);
        moveTo.setAbsolute(absolute);
        return moveTo;
    }

    public static void addToPath(Path path, PathElement segment) {
        path.getElements().add(segment);
    }

    public static TraversalEngine createTraversalEngine(Parent parent, TraverseListener onTraverse) {
        TraversalEngine engine = new ParentTraversalEngine(parent);
        // A null listener is skipped, so the engine is returned with no listener attached.
        if (onTraverse != null) {
            engine.addTraverseListener(onTraverse);
        }
        return engine;
    }

    // Members of the tool-based surface (handles, Connect, Resize).

    public static javafx.geometry.Bounds createBounds(double minX, double minY, double width, double height) {
        // Width and height are extents, not corners: (10, 20, 30, 40) yields maxX 40 and maxY 60.
        return new javafx.geometry.BoundingBox(minX, minY, width, height);
    }

    public static javafx.scene.shape.Circle createCircle(double centerX, double centerY, double radius,
            Paint fill, double strokeWidth, Paint stroke) {
        javafx.scene.shape.Circle circle = new javafx.scene.shape.Circle(centerX, centerY, radius, fill);
        circle.setStrokeWidth(strokeWidth);
        circle.setStroke(stroke);
        return circle;
    }

    public static javafx.scene.shape.Rectangle createRectangle(double x, double y, double width, double height,
            Paint fill, double strokeWidth, Paint stroke) {
        // Arc sizes of zero give square corners.
        return createRectangle(x, y, width, height, 0, 0, fill, strokeWidth, stroke);
    }

    public static javafx.scene.shape.Rectangle createRectangle(double x, double y, double width, double height,
            double arcWidth, double arcHeight, Paint fill, double strokeWidth, Paint stroke) {
        javafx.scene.shape.Rectangle rectangle = new javafx.scene.shape.Rectangle(x, y, width, height);
        rectangle.setArcWidth(arcWidth);
        rectangle.setArcHeight(arcHeight);
        rectangle.setFill(fill);
        rectangle.setStrokeWidth(strokeWidth);
        rectangle.setStroke(stroke);
        return rectangle;
    }

    public static javafx.scene.text.Text createText(String content, double x, double y,
            javafx.scene.text.Font font, Paint fill) {
        // Text takes the position before the content, and y is the baseline of the first line, not
        // its top.
        javafx.scene.text.Text text = new javafx.scene.text.Text(x, y, content);
        text.setFont(font);
        text.setFill(fill);
        return text;
    }

    /** Replaces the node's transforms by the given ones. */
    public static void setTransforms(javafx.scene.Node node, java.util.List<? extends javafx.scene.transform.Transform> transforms) {
        // setAll replaces the whole transform list in a single change instead of appending.
        node.getTransforms().setAll(transforms);
    }
}
