package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.model.FxCoord;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TransformHandler {

    private TransformHandler() {
        assert(false); // constructor for static utility classes should not be accessible
    }
    
    
    /**
     * Returns the cumulative angle offset for the passed node. Walks the hierarchy from the passed node to the top and
     * sums the angle of each Rotate transform and the node's rotate property.
     * @param node the node to query
     * @param root the node to end the query, can be null
     *
     * @return the cumulative angle in degrees from [0 360)
     */
    @Nonnull
    public static double getCumulativeRotation(@Nonnull Node node, @Nullable Node root) {
        double rotation = 0;
        
        // Stops before root, so root's own rotation is not counted; a null root walks up to the
        // scene root.
        while (node != null && node != root) {
            for (Transform t : node.getTransforms()) {
                if (t instanceof Rotate) {
                    rotation += ((Rotate)t).getAngle();
                }
            }
            
            // Adds the node's rotate property on top of the Rotate transforms. Scale, shear and
            // other transforms are ignored.
            rotation += node.getRotate();            
            node = node.getParent();
        }
        
        // For example, a sum of 450 becomes 90, and -30 becomes 330.
        return canonicalAngle(rotation);
    }
    
    /**
     * Returns the angle in the range [0, 360)
     */
    private static double canonicalAngle(double angle) {
        // Adds or subtracts one turn at a time, so a large sum needs many passes.
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Returns the position of the first Rotate transform (if any) applied to the node.
     * The rotation point is in the node's local coordinate space.
     *
     * @param node for which the rotation point should be returned.
     * @return Rotation point of the node or null if no rotation transform.
     */
    @CheckForNull
    public static FxCoord getPivot(@Nonnull Node node) {
        // Only the first Rotate in the transforms list counts, even if there are more.
        for (Transform t : node.getTransforms()) {
            if (t instanceof Rotate) {
                Rotate rotate = (Rotate)t;
                return FxCoord.make(rotate.getPivotX(), rotate.getPivotY());
            }
        }
        return null;
    }

    /**
     * Returns the position of the first Rotate transform (if any) applied to the node.
     * The rotation point is in the node's local coordinate space.
     * If there is no Rotate transform, the center of the node's layout bounds is returned.
     *
     * @param node for which the rotation point should be returned.
     * @return Rotation point of the node.
     */
    @Nonnull
    public static FxCoord getEffectivePivot(@Nonnull Node node) {
        FxCoord pivot = getPivot(node);
        if (pivot == null) {
            Bounds bounds = node.getLayoutBounds();
            // Falls back to the layout-bounds centre; for example, minX 10 and width 40 give x =
            // 30.
            pivot = FxCoord.make(bounds.getMinX() + bounds.getWidth() / 2, bounds.getMinY() + bounds.getHeight() / 2);
        }
        return pivot;
    }

    /**
     * Unlike getCumulativeRotation, this covers only this node and the result is not normalised to
     * [0, 360).
     */
    public static double getAgregatedRotateAngles(@Nonnull Node node) {
        double angle = node.getRotate();
        for (Transform t : node.getTransforms()) {
            if (t instanceof Rotate) {
                angle += ((Rotate)t).getAngle();
            }
        }
        return angle;
    }

    public static Scale getScaleTransform(@Nonnull Node node) {
        for (Transform t : node.getTransforms()) {
            if (t instanceof Scale) {
                return (Scale)t;
            }
        }
        return null;
    }

    private static FxCoord computePivot(Node node, FxCoord pivot) {
        // A pivot equal to FxCoord.ORIGIN, compared by identity, is treated as unset and replaced
        // by the bounds centre.
        if (pivot == null || pivot == FxCoord.ORIGIN) {
            Bounds bounds = node.getLayoutBounds();
            // pivot in scaled local coordinates
            double pivotX = bounds.getMinX() + bounds.getWidth() / 2;
            double pivotY = bounds.getMinY() + bounds.getHeight() / 2;
            pivot = FxCoord.make(pivotX, pivotY);
        }
        return pivot;
    }

    public static FxPoint sceneToLocal(Node node, FxPoint point) {
        Point2D local = node.sceneToLocal(point.x, point.y);
        return new FxPoint(local.getX(), local.getY());
    }
    
    
    // returns the scene bounds of the node taking into account rotation transforms, etc.
    @Nonnull 
    public static FxRectangle getSceneBounds(Node node) {
        // Maps the layout bounds through every transform up to the scene, so a rotated node gives
        // its axis-aligned enclosing box.
        Bounds bounds = node.localToScene(node.getLayoutBounds()); // accounts for rotations, etc.        
        return new FxRectangle(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
    }

    @Nonnull 
    public static FxRectangle getShapeBounds(@Nonnull Node node) {
        // Local layout bounds only; no transforms are applied.
        Bounds bounds = node.getLayoutBounds();
        FxRectangle r = new FxRectangle(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
        return r;
    }

    // Members of the tool-based surface (Anchor, Resize, Rotate, Connect).

    /** The node's first Rotate transform; null when it has none. */
    @CheckForNull
    public static Rotate getRotateTransform(@Nonnull Node node) {
        for (Transform t : node.getTransforms()) {
            if (t instanceof Rotate) {
                return (Rotate) t;
            }
        }
        return null;
    }

    /** Angle of the node's Rotate transform; 0 when it has none. */
    public static double getRotation(@Nonnull Node node) {
        Rotate rotate = getRotateTransform(node);
        return rotate == null ? 0 : rotate.getAngle();
    }

    /**
     * A copy of the node's transforms whose Rotate (added when missing) turns by the angle about
     * the pivot; a null pivot means the centre of the layout bounds.
     */
    public static ObservableList<Transform> createRotatedTransforms(@Nonnull Node node, double angle, @Nullable FxCoord pivot) {
        FxCoord p = computePivot(node, pivot);
        return replaceTransform(node, Rotate.class, new Rotate(angle, p.getX(), p.getY()));
    }

    /**
     * A copy of the node's transforms whose Scale (added when missing) scales by the factors about
     * the pivot; a null pivot means the centre of the layout bounds.
     */
    public static ObservableList<Transform> createScaledTransforms(@Nonnull Node node, double scaleX, double scaleY, @Nullable FxCoord pivot) {
        FxCoord p = computePivot(node, pivot);
        return replaceTransform(node, Scale.class, new Scale(scaleX, scaleY, p.getX(), p.getY()));
    }

    private static ObservableList<Transform> replaceTransform(Node node, Class<? extends Transform> type, Transform replacement) {
        ObservableList<Transform> result = FXCollections.observableArrayList(node.getTransforms());
        for (int i = 0; i < result.size(); i++) {
            if (type.isInstance(result.get(i))) {
                result.set(i, replacement);
                return result;
            }
        }
        result.add(replacement);
        return result;
    }
}
