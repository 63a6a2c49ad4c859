/*
 * Renders a node into a snapshot Image by moving it out of its scene graph into a fresh Scene for
 * the snapshot and then putting it back. The overload taking a project first builds a clipped,
 * stage-sized background group, so the node is drawn over the stage fill. The other public
 * overload renders the node alone over a given paint. Both feed the private render, which detaches
 * the node from its Group, Pane or scene-root parent and records its child index. It then scales
 * and translates the node into a new Group, snapshots that scene, and in a finally block reinserts
 * the node at the recorded index.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utilities;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.SceneBuilder;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Utility class to render an actor into a <code>javafx.scene.image.Image</code>
 * instance.
 */
public class NodeRenderer {

    private static boolean complainedDTL1867 = false;

    static boolean isReadOnly(ObservableList<?> seq) {
        return false;
    }

    /**
     * Renders a node over the project's stage background.
     *
     * @param project the <code>Project</code> owner
     * @return An <code>Image</code> of the node on the stage background, or
     * null if it could not be rendered.
     */
    public static Image render(Project project, Node node, double maxWidth, double maxHeight) {
        // The group is clipped to the stage rectangle, so anything the node draws outside the
        // stage area is cut off in the image; the private render later adds the node on top of the
        // background rectangle.
        Group group = new Group();
        group.setAutoSizeChildren(false);

        final double stageHeight = project.getScreenData().getStageHeight();
        final double stageWidth = project.getScreenData().getStageWidth();
        Paint backgroundColor = project.getScreenData().getBackgroundColor();
        final Rectangle rect = new Rectangle(stageWidth, stageHeight, backgroundColor);
        Rectangle clipRect = new Rectangle(stageWidth, stageHeight);
        group.setClip(clipRect);

        group.getChildren().add(rect);

        return render(node, maxWidth, maxHeight, group, backgroundColor);
    }

    public static Image render(Node node, double maxWidth, double maxHeight, Paint background) {
        return render(node, maxWidth, maxHeight, null, background);
    }

    private static boolean checkDTL1867() {
        return false;
    }

    /**
     * Renders an actor into an <code>Image</code>.
     */
    private static Image render(Node node, double maxWidth, double maxHeight, Group backgroundGroup, Paint background) {
        // Returns null without touching the scene graph when the node is absent or invisible, or
        // when it has no scene, since that scene's stylesheets are needed further down.
        if (node == null || !node.isVisible() ||
                checkDTL1867()) {
            return null;
        }

        Scene nodeScene = node.getScene();
        if (nodeScene == null) {
            return null;
        }

        Parent nodeParent = node.getParent();
        // A node with no parent is the scene root, so CSS is processed over the whole scene;
        // otherwise any pending parent layout runs first so that the bounds read below are
        // current.
        if (nodeParent == null) {
            // This will compute CSS on the whole scene
            Deprecation.processCSS(node, true);
        } else if (nodeParent.isNeedsLayout()) {
            // layout the parent before measuring the node
            nodeParent.layout();
        }

        String styleClass = "";
        // With a background group, the measured and rendered node is that group, so the bounds are
        // those of the clipped stage rectangle rather than the node's own.
        Node renderedNode = (backgroundGroup == null) ? node : backgroundGroup;
        double scale = 1;
        Bounds bounds = renderedNode.getBoundsInParent();
        if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
            return null;
        }
        // Scale only shrinks: it stays 1 unless a positive limit is exceeded, and then the smaller
        // ratio keeps the aspect. For bounds of 400x200 with limits of 100x100, xScale is 0.25 and
        // yScale is 0.5, so scale is 0.25.
        if ((maxWidth > 0 && bounds.getWidth() > maxWidth) || (maxHeight > 0 && bounds.getHeight() > maxHeight)) {
            double xScale = maxWidth == -1 ? 1 : maxWidth / bounds.getWidth();
            double yScale = maxHeight == -1 ? 1 : maxHeight / bounds.getHeight();
            scale = Math.min(xScale, yScale);
        }

        // The node must leave its parent before it can join the new Group; immovable stays true,
        // and null is returned, when the parent is not a Group, a Pane or a scene root, or when
        // the node is not found in its child list.
        boolean immovable = true; // Can't change hierarchy
        int index = 0;
        if (nodeParent == null) {
            immovable = false;
            if (Utilities.assertionsEnabled()) {
                System.err.println("Node " + node + " is not in a scene");
            }
        } else {
            final ObservableList<Node> children;
            if (nodeParent instanceof Group) {
                Group parentGroup = (Group) nodeParent;
                if (isReadOnly(parentGroup.getChildren())) {
                    /* parent scenegraph hierarchy is read-only (or crashy to
                     * update, probably)
                     */
                } else {
                    children = parentGroup.getChildren();
                    // The index is found by identity and kept so that the finally block can
                    // reinsert the node at the same position.
                    index = SequencesUtil.indexByIdentity(children, node);
                    if (index > -1) {
                        int childIndex = parentGroup.getChildren().indexOf(node);
                        if (childIndex != -1) {
                            parentGroup.getChildren().remove(childIndex);
                        }
                        immovable = false;
                    }
                }
            } else if (nodeParent instanceof Pane) {
                Pane parentContainer = (Pane) nodeParent;
                if (isReadOnly(parentContainer.getChildren())) {
                    /* parent scenegraph hierarchy is read-only (or crashy to
                     * update, probably)
                     */
                } else {
                    children = parentContainer.getChildren();
                    index = SequencesUtil.indexByIdentity(children, node);
                    if (index > -1) {
                        int childIndex = parentContainer.getChildren().indexOf(node);
                        if (childIndex != -1) {
                            parentContainer.getChildren().remove(childIndex);
                        }
                        immovable = false;
                    }
                }
            } else if (nodeParent.getParent() == null && nodeParent.getScene() != null) {
                // A parent that is neither a Group nor a Pane is handled only when it is the scene
                // root, through the scene's child list.
                children = NodeSequence.getChildren(nodeScene);
                if (isReadOnly(children)) {
                    /* parent scenegraph hierarchy is read-only (or crashy to
                     * update, probably)
                     */
                } else {
                    index = SequencesUtil.indexByIdentity(children, node);
                    if (index > -1) {
                        int childIndex = children.indexOf(node);
                        if (childIndex != -1) {
                            children.remove(childIndex);
                        }
                        immovable = false;
                    }
                }
            }
        }
        if (immovable) {
            return null;
        }
        Group renderedParent = null;
        Image image;
        try {
            // Visibility and opacity are saved and forced to full, so the snapshot shows the node
            // unfaded; both are set back after the snapshot.
            boolean oldVisible = node.isVisible();
            double oldOpacity = node.getOpacity();
            try {
                node.setVisible(true);
                node.setOpacity(1);
            } catch (Throwable e) {
            }
            Group group = new Group();
            group.setAutoSizeChildren(false);
            group.getStyleClass().add(styleClass);
            group.getChildren().clear();
            group.getChildren().addAll(renderedNode);
            group.getTransforms().clear();
            // Transforms apply last to first, so the translate moves the bounds' top-left corner
            // to the origin before the scale shrinks it. Bounds from x=50 to 450 at scale 0.25 end
            // up spanning 0 to 100.
            group.getTransforms().addAll(new Scale(scale, scale, 0, 0), new Translate(-bounds.getMinX(), -bounds.getMinY()));
            if (backgroundGroup == null) {
                renderedParent = group;
            } else {
                // The node is drawn above the background rectangle inside the clipped background
                // group, and that group becomes the parent it is removed from in the finally
                // block.
                backgroundGroup.getChildren().add(node);
                renderedParent = backgroundGroup;
            }
            // The group's local bounds exclude its own transforms, so they are multiplied by scale
            // here, and one pixel is added; a 400-wide node at scale 0.25 gives a width of 101.
            double sceneWidth = scale * group.getBoundsInLocal().getWidth() + 1;
            double sceneHeight = scale * group.getBoundsInLocal().getHeight() + 1;
            if (!Utils.isValidDouble(sceneWidth) ||
                    !Utils.isValidDouble(sceneHeight)) {
                // Bail out of this procedure; the hierarchy is restored below
                return null;
            }
            // The new scene reuses the original scene's stylesheets so the node keeps its styling,
            // and its fill shows behind any transparent parts.
            Scene scene = SceneBuilder.create()
                    .width(sceneWidth)
                    .height(sceneHeight)
                    .stylesheets(nodeScene.getStylesheets())
                    .fill(background != null ? background : Color.TRANSPARENT)
                    .root(group)
                    .build();

            // style and lay out the content in its new scene before rendering
            group.applyCss();
            group.layout();

            // render the scene only after styling and layout.
            WritableImage platformImage = scene.snapshot(null);
            image = platformImage;

            try {
                node.setVisible(oldVisible);
            } catch (Throwable e) {
            }
            try {
                node.setOpacity(oldOpacity);
            } catch (Throwable e) {
            }

        } catch (Throwable e) {
            // Any failure while rendering yields a null image rather than propagating, and the
            // finally block still restores the hierarchy.
            System.err.println("WARNING: unexpected exception while rendering node: " + e);
            if (Utilities.assertionsEnabled()) {
                e.printStackTrace();
            }
            image = null;
        } finally {
            // The node is first removed from the temporary parent, since a node can have only one
            // parent. It is then put back at the recorded index in its original Group, Pane or
            // scene child list; a parentless node is not reinserted.
            int renderedIndex = renderedParent == null ? -1 : renderedParent.getChildren().indexOf(node);
            if (renderedIndex != -1) {
                renderedParent.getChildren().remove(renderedIndex);
            }
            if (nodeParent instanceof Group) {
                Group parentGroup = (Group) nodeParent;
                parentGroup.getChildren().add(index, node);
            } else if (nodeParent instanceof Pane) {
                Pane parentContainer = (Pane) nodeParent;
                parentContainer.getChildren().add(index, node);
            } else if (nodeParent != null && nodeParent.getParent() == null && nodeParent.getScene() != null) {
                NodeSequence.getChildren(nodeScene).add(index, node);
            }
        }

        // A snapshot that reports an error is returned as null, matching the other failure paths.
        if (image != null && !image.isError()) {
            return image;
        } else {
            return null;
        }
    }
}
