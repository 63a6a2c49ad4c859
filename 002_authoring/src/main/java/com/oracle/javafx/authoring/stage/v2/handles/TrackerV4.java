package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.util.Quad;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * A component for tracking the layout bounds of some target node in its scene.
 * 
 * This component is responsible of two things : 
 * 1. Triggering the repaint of its sub-tree when the layout of target node changes.
 *    The component listens for layout changes of the target node and its parents
 *    [up to the common ancestor] and reports them through its update() method. 
 *    All listeners are detached when the component is removed from the scene graph.
 * 2. Mapping geometric data from the target to itself, through scene coordinates.
 * 
 * @param <T> The type of the target node. 
 */
public abstract class TrackerV4<T extends Node> extends Parent {

    /**
     * Never null and fixed for the life of the tracker.
     */
    private final T target;
    
    /**
     * Holds every Parent whose needsLayout is listened to: the target if it is a Parent, then each
     * parent up to but excluding the common ancestor. It is empty while detached.
     */
    private final List<Parent> ancestors = new ArrayList<Parent>();
    
    private final ChangeListener<Scene> targetSceneListener = new ChangeListener<Scene>() {
        @Override
        public void changed(ObservableValue ov, Scene oldScene, Scene newScene) {
            targetSceneDidChange();
        }
    };

    
    /**
     * Only needsLayout == false transitions matter, so calls where needsLayout
     * is true are ignored. 
     */
    private final ChangeListener<Boolean> needsLayoutListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue ov, Boolean oldValue, Boolean newValue) {
            // Layout becoming dirty is ignored; positions are only recomputed once a layout pass
            // leaves a node clean.
            if (!newValue) {
                layoutDidChange();
            }
        }
    };
    
    private final ChangeListener<Bounds> boundsInParentListener = new ChangeListener<Bounds>() {
        @Override
        public void changed(ObservableValue ov, Bounds oldBounds, Bounds newBounds) {
            layoutDidChange();
        }
    };
    
    public TrackerV4(T target) {
        assert target != null;
        this.target = target;
        // The id names the class and target, which helps tell trackers apart in the scene graph.
        this.setId(getClass().getSimpleName() + "[" + this.target + "]");
        // Attaching and detaching are driven only by scene changes of the tracker and of the
        // target, so nothing is hooked while either is outside a scene.
        this.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
                public void changed(ObservableValue<? extends Scene> ov, Scene oldScene, Scene newScene) {
                    trackerSceneDidChange();
                }
            });
    }

    /**
     * @return The target node being tracked.
     */
    public T getTarget() {
        return target;
    }

    /**
     * Update the positions of the tracker, only if it's safe to do so,
     * i.e. all layout pass have performed for the hierarchy leading 
     * to the target.
     * @see isTargetLayoutClean
     */
    public void tryUpdate() {
        if (isTargetLayoutClean()) {
            update();
        }
    }
    
    /**
     * Returns true if it's safe to compute positions of tracked elements
     * in this tracker, i.e. all layout pass have performed for the hierarchy leading 
     * to the target. 
     * @return true if neither the target nor its tracked ancestors need layout.
     */
    public boolean isTargetLayoutClean() {
        // The target counts as clean only if no tracked node is dirty. Reading positions
        // mid-layout would give stale coordinates.
        // The property is read, not isNeedsLayout(): JavaFX 21 notifies needsLayout listeners
        // before isNeedsLayout() changes.
        int needsLayoutCount = 0;
        for (Parent p : ancestors) {
            if (p.needsLayoutProperty().get()) {
                needsLayoutCount++;
            }
        }
        if (target instanceof Parent && ((Parent)target).needsLayoutProperty().get()) {
            needsLayoutCount++;
        }
        return needsLayoutCount == 0;
    }
    
    /**
     * Gets called when some tracker part needs to be updated.
     */
    protected abstract void update();

    /**
     * Callback when tracker did attach to its target. At that point, the tracker
     * is part of its scene, as well as the target.
     */
    protected void trackerDidAttachToTarget() {
    }

    /**
     * Callback when tracker is about to detach from its target.
     */
    protected void trackerWillDetachFromTarget() {
    }

    /**
     * Maps a point from the target's space to this tracker's space.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param snapToPixel When true, returns a point where x and y are snapped 
     *      to the nearest integer.
     * @return The point.
     */
    public Point2D targetToTracker(double x, double y, boolean snapToPixel) {
        assert target.getScene() == this.getScene() : "this=" + this + ", target.getScene()=" + target.getScene()
                                                       + ", this.getScene()=" + this.getScene();
        // Both nodes must share one scene, since the point is carried through scene coordinates.
        // Rounding uses Math.round, so 2.5 becomes 3 and -2.5 becomes -2.
        Point2D result = sceneToLocal(target.localToScene(x, y));
        if (snapToPixel) {
            result = new Point2D(Math.round(result.getX()), Math.round(result.getY()));
        }
        return result;
    }

    /**
     * Maps a point from this tracker's space to the target's space.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @return The point.
     */
    public Point2D trackerToTarget(double x, double y) {
        assert target.getScene() == this.getScene();
        return target.sceneToLocal(localToScene(x, y));
    }
    
    /**
     * Maps a point from the target's space to this tracker's space.
     * @param p The point in the target's space to convert
     * @param snapToPixel When true, returns a point where x and y are snapped 
     *      to the nearest integer.
     * @return The point in the tracker's space.
     */
    public Point2D targetToTracker(Point2D p, boolean snapToPixel) {
        return targetToTracker(p.getX(), p.getY(), snapToPixel);
    }
    
    public Point2D trackerToTarget(Point2D p) {
        return trackerToTarget(p.getX(), p.getY());
    }
    
    public Quad targetBoundsToQuad(Bounds b, boolean snapToPixel) {
        return targetBoundsToQuad(b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY(), snapToPixel);
    }

    public Quad targetBoundsToQuad(double minX, double minY, double maxX, double maxY, boolean snapToPixel) {
        Point2D topLeft = targetToTracker(minX, minY, snapToPixel);
        Point2D topRight = targetToTracker(maxX, minY, snapToPixel);
        Point2D bottomRight = targetToTracker(maxX, maxY, snapToPixel);
        Point2D bottomLeft = targetToTracker(minX, maxY, snapToPixel);
        return new Quad(topLeft, topRight, bottomRight, bottomLeft);
    }
    
    public Quad computeTargetQuad() {
        Bounds tb = target.getLayoutBounds();
        Point2D topLeft = targetToTracker(tb.getMinX(), tb.getMinY(), false);
        Point2D bottomLeft = targetToTracker(tb.getMinX(), tb.getMaxY(), false);
        Point2D bottomRight = targetToTracker(tb.getMaxX(), tb.getMaxY(), false);
        Point2D topRight = targetToTracker(tb.getMaxX(), tb.getMinY(), false);
        // Corners here go counter-clockwise from top-left, unlike targetBoundsToQuad which goes
        // clockwise. Callers of Quad must not assume one order.
        return new Quad(topLeft, bottomLeft, bottomRight, topRight);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + " -> " + target;
    }

    /**
     * This method gets called when the tracker's scene changes.
     */
    private void trackerSceneDidChange() {
        // The target's scene is watched only while the tracker itself is in a scene, so a detached
        // tracker holds no listener on the target.
        if (getScene() != null) {
            getTarget().sceneProperty().addListener(targetSceneListener);
        } else {
            getTarget().sceneProperty().removeListener(targetSceneListener);
        }
        // If the target has no scene there is nothing to attach, and any earlier detach already
        // happened in targetSceneDidChange.
        if (getTarget().getScene() != null) {
            if (getScene() != null) {
                attachToTarget();
            } else {
                detachFromTarget();
            }
        }
    }

    /**
     * This method gets called when target.scene changes, but tracker scene 
     * was and still is non null.
     */
    private void targetSceneDidChange() {
        if (getScene() != null) {
            if (getTarget().getScene() != null) {
                attachToTarget();
            } else {
                detachFromTarget();
            }
        }
    }

    private void attachToTarget() {
        assert this.getScene() != null;
        assert getScene() == target.getScene();
        // Attach must not run twice without a detach between, or listeners would be duplicated.
        assert ancestors.isEmpty();
        if (target instanceof Parent) {
            Parent p = (Parent) target;
            p.needsLayoutProperty().addListener(needsLayoutListener);
            ancestors.add(p);
        }
        NodePath trackerPath = new NodePath(this);
        NodePath targetPath = new NodePath(target);
        // Ancestors above the common ancestor are skipped because moving them moves tracker and
        // target together, which leaves the mapping unchanged.
        Node commonAncestor = trackerPath.commonAncestorWith(targetPath);
        assert commonAncestor != null;
        assert commonAncestor != this;
        assert commonAncestor != target;
        // Relies on the common ancestor lying on the target's parent chain. If it did not, the
        // loop would reach a null parent.
        for (Parent p = target.getParent(); p != commonAncestor; p = p.getParent()) {
            p.needsLayoutProperty().addListener(needsLayoutListener);
            ancestors.add(p);
        }
        target.boundsInParentProperty().addListener(boundsInParentListener);
        // The subclass hook runs before the first update so its own listeners and nodes exist when
        // update draws.
        trackerDidAttachToTarget();
        update();
    }

    private void detachFromTarget() {
        // Runs when either side has left the scene. Subclass cleanup goes first, while ancestors
        // and target are still hooked.
        assert this.getScene() == null || getTarget().getScene() == null;
        trackerWillDetachFromTarget();        
        for (Parent p : ancestors) {
            p.needsLayoutProperty().removeListener(needsLayoutListener);
        }
        ancestors.clear();
        target.boundsInParentProperty().removeListener(boundsInParentListener);
        // A final update runs even after unhooking, letting the subclass react to the detached
        // state.
        update();
    }

    private void layoutDidChange() {
        tryUpdate();
    }
    
}
