/*
 * Mirrors a target node and its whole subtree as a parallel tree of NodeOutline parents. Each one
 * copies its target's layout position, rotation, scale, translation and transform list, and draws
 * a transparent styled rectangle at the layout bounds of targets that map to an Element. Syncing
 * is driven by the outline's own scene: entering a scene attaches listeners and property bindings
 * to the target, and leaving one detaches them. Either way, transforms, child outlines and the
 * rectangle are rebuilt. Child outlines are new NodeOutline instances, so each level repeats the
 * same cycle when it is added to or cleared from the scene graph.
 */
package com.oracle.javafx.authoring.stage.v2;

import com.oracle.javafx.authoring.runtime.Element;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Transform;

/**
 * Represents a "transient" node hierarchy that supports selection outline
 * boxes.
 */
public class NodeOutline extends Parent {

    /**
     * Style class put on every outline rectangle, so its stroke look comes from CSS; the code sets
     * only a transparent fill and an inside stroke type.
     */
    public final static String CSS_SELECTOR = "stage-view-object-outline";
    private final Node target;
    /**
     * Created lazily, and only for targets that have an Element; it stays null otherwise.
     */
    private Rectangle outlineRectangle;

    public NodeOutline(Node target) {
        assert target != null;
        this.target = target;
        // Every scene change, including becoming null when this outline is removed from its
        // parent, reruns the full rebind and rebuild.
        this.sceneProperty().addListener(new ChangeListener<Scene>() {

            @Override
            public void changed(ObservableValue<? extends Scene> observable,
                    Scene oldScene, Scene newScene) {
                nodeOutlineSceneDidChange();
            }
        });
    }

    private void nodeOutlineSceneDidChange() {
        // Unbinds first so the listeners are never registered twice; with no scene, the outline
        // stays detached from the target.
        removeBindings();
        if (getScene() != null) {
            assert getScene() == target.getScene();
            addBindings();
        }
        updateTransforms();
        // Runs before the rectangle update, so on the first call the rectangle is still null and
        // the next step inserts it at index 0, beneath the child outlines.
        updateChildren();
        updateOutlineRectangle();
    }

    private void updateOutlineRectangle() {
        if (isOutlinedTarget()) {
            final Bounds tlb = target.getLayoutBounds();
            if (outlineRectangle == null) {
                outlineRectangle = new Rectangle(tlb.getMinX(), tlb.getMinY(),
                        tlb.getWidth(),
                        tlb.getHeight());
                outlineRectangle.getStyleClass().add(CSS_SELECTOR);
                outlineRectangle.setFill(Color.TRANSPARENT);
                outlineRectangle.setStrokeType(StrokeType.INSIDE);
                getChildren().add(0, outlineRectangle);
            } else {
                // Reuses the rectangle already in the children list, only moving and resizing it.
                outlineRectangle.setX(tlb.getMinX());
                outlineRectangle.setY(tlb.getMinY());
                outlineRectangle.setWidth(tlb.getWidth());
                outlineRectangle.setHeight(tlb.getHeight());
            }
        }
    }

    private void updateChildren() {
        // Replaces every child outline with a fresh one on any change; the discarded outlines lose
        // their scene and so unbind themselves.
        getChildren().clear();
        if (outlineRectangle != null) {
            getChildren().add(outlineRectangle);
        }
        if (target instanceof Parent) {
            for (Node child : ((Parent) target).getChildrenUnmodifiable()) {
                getChildren().add(new NodeOutline(child));
            }
        }
    }

    private void updateTransforms() {
        getTransforms().clear();
        // Adds the same Transform instances the target holds, in the same order.
        getTransforms().addAll(target.getTransforms());
    }

    private boolean isOutlinedTarget() {
        return (Element.forNode(target) != null);
    }

    /**
     * Listeners are held in final fields so removeBindings can remove the exact instances that
     * addBindings added.
     */
    private final ChangeListener<Bounds> layoutBoundsListener
            = new ChangeListener<Bounds>() {
                @Override
                public void changed(ObservableValue<? extends Bounds> observable,
                        Bounds oldBounds, Bounds newBounds) {
                    updateOutlineRectangle();
                }
            };

    private final ListChangeListener<Node> childrenListener
            = new ListChangeListener<Node>() {
                @Override
                public void onChanged(ListChangeListener.Change<? extends Node> change) {
                    updateChildren();
                }
            };

    private final ListChangeListener<Transform> transformsListener
            = new ListChangeListener<Transform>() {
                @Override
                public void onChanged(ListChangeListener.Change<? extends Transform> change) {
                    updateTransforms();
                }
            };

    private void addBindings() {
        target.layoutBoundsProperty().addListener(layoutBoundsListener);
        target.getTransforms().addListener(transformsListener);
        if (target instanceof Parent) {
            Parent targetParent = (Parent) target;
            targetParent.getChildrenUnmodifiable().addListener(childrenListener);
        }
        layoutXProperty().bind(target.layoutXProperty());
        layoutYProperty().bind(target.layoutYProperty());
        rotateProperty().bind(target.rotateProperty());
        rotationAxisProperty().bind(target.rotationAxisProperty());
        scaleXProperty().bind(target.scaleXProperty());
        scaleYProperty().bind(target.scaleYProperty());
        scaleZProperty().bind(target.scaleZProperty());
        translateXProperty().bind(target.translateXProperty());
        translateYProperty().bind(target.translateYProperty());
        translateZProperty().bind(target.translateZProperty());
    }

    private void removeBindings() {
        target.layoutBoundsProperty().removeListener(layoutBoundsListener);
        target.getTransforms().removeListener(transformsListener);
        if (target instanceof Parent) {
            Parent targetParent = (Parent) target;
            targetParent.getChildrenUnmodifiable().removeListener(childrenListener);
        }
        layoutXProperty().unbind();
        layoutYProperty().unbind();
        rotateProperty().unbind();
        rotationAxisProperty().unbind();
        scaleXProperty().unbind();
        scaleYProperty().unbind();
        scaleZProperty().unbind();
        translateXProperty().unbind();
        translateYProperty().unbind();
        translateZProperty().unbind();
    }
}
