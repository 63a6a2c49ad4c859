/*
 * Builds the design surface as a stack of layers. At the bottom are a background rectangle and a
 * content group that holds a white ground rectangle and a stage rectangle beneath the user's
 * content node. Above them sit overlay groups for the rim, selection scope, selection, drop
 * target, legacy selection, marquee, flash highlight and performance stats, with a glass pane on
 * top. A listener on the content node's layout bounds keeps the ground rectangle, stage rectangle
 * and stats pane sized to the content, and those nodes copy the content node's transforms by
 * binding. Layout takes the content group's local bounds plus a margin proportional to the stage
 * width, centers that area in any spare space, and shifts every overlay group by the same offset.
 * As a result the content and all overlays share one coordinate space. The pick methods convert a
 * scene point into one group's local space and hit-test there.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.GlassPane;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.stage.utils.PerformanceStatPane;
import com.oracle.javafx.authoring.stage.utils.PickableGroup;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/**
 * Main design rendering area.
 */
public class BackstagePane extends Pane {

    /**
     * Margin as a percentage of the stage rectangle's width, applied on every side in
     * computeMinBounds; a 400-wide stage with 5 gives 20 pixels.
     */
    private static final double DEFAULT_MARGIN = 5;
 
    /**
     * Background sized in layoutChildren to the centered bounds; it is not shifted with the
     * overlay groups.
     */
    private final Rectangle backstageRect = new Rectangle();
    /**
     * White rectangle placed under the stage rectangle and sized to the content's layout bounds;
     * pickInContent reports a hit on it as the content node.
     */
    private final Rectangle groundRect = new Rectangle();
    /**
     * Holds the public stage id and fill, and its width drives the margin in computeMinBounds.
     */
    private final Rectangle stageRect = new Rectangle();
    /**
     * Stays hidden until setMarqueeVisible; relocateMarquee places it in marqueeGroup coordinates.
     */
    private final Rectangle marqueeRect = new Rectangle();
    /**
     * A path rather than a rectangle so the highlight can follow a rotated or scaled node; it has
     * no elements until relocateFlash runs.
     */
    private final Path flashPath = new Path();
    /**
     * Parent of scenePreviewGroup; its opacity is the content opacity, and its needsLayout flag is
     * exposed through contentNeedsLayoutProperty.
     */
    private final Group opacityGroup;
    private final Group scenePreviewGroup;
    private final PickableGroup backstageGroup;
    private final PickableGroup selectionGroup;
    private final Group legacySelectionGroup;
    private final Group rimGroup;
    private final PickableGroup selectionScopeGroup;
    private final PickableGroup dropTargetGroup;
    private final Group marqueeGroup;
    private final Group flashGroup;
    private final Group performanceGroup;
    private final PerformanceStatPane performanceStatPane;
    private final GlassPane glassPane;
    
    /**
     * User content, held as the child of scenePreviewGroup; while it is null the rectangles use
     * the 50x50 fallback bounds.
     */
    private Node contentNode;
    /**
     * The single rim node, kept as the only child of rimGroup.
     */
    private Node rimNode;
    private double marginRatio = DEFAULT_MARGIN;

    public BackstagePane() {
        
        this.opacityGroup = CssUtils.createCSSFrontier();
        this.scenePreviewGroup = new Group();
        this.backstageGroup = new PickableGroup();
        this.selectionGroup = new PickableGroup();
        this.legacySelectionGroup = new Group();
        this.rimGroup = new Group();
        this.selectionScopeGroup = new PickableGroup();
        this.dropTargetGroup = new PickableGroup();
        this.marqueeGroup = new Group();
        this.flashGroup = new Group();
        this.performanceGroup = new Group();
        this.performanceStatPane = new PerformanceStatPane();
        this.glassPane = new GlassPane();

        backstageRect.setId("backstageRect"); //NOI18N
        backstageGroup.setId("backstageGroup"); //NOI18N
        opacityGroup.setId("opacityGroup"); //NOI18N
        scenePreviewGroup.setId("jefGroup"); //NOI18N
        groundRect.setId("groundRect"); //NOI18N
        stageRect.setId("stageRect"); //NOI18N
        selectionGroup.setId("selectionGroup"); //NOI18N
        legacySelectionGroup.setId("legacySelectionGroup"); //NOI18N
        marqueeGroup.setId("marqueeGroup"); //NOI18N
        flashGroup.setId("flashGroup"); //NOI18N
        rimGroup.setId("rimGroup"); //NOI18N
        selectionScopeGroup.setId("selectionScopeGroup"); //NOI18N
        dropTargetGroup.setId("dropTargetGroup"); //NOI18N
        performanceStatPane.setId("performanceStatPane"); //NOI18N
        glassPane.setId("glassPane"); //NOI18N
        
        // Style classes let a stylesheet style the pane, the background and the stage rectangle;
        // the fills set next give the stage and ground a white default.
        getStyleClass().addAll("backstage-pane"); //NOI18N
        
        backstageRect.getStyleClass().add("backstage-rectangle"); //NOI18N
        stageRect.getStyleClass().add("stage-rectangle"); //NOI18N
        stageRect.setFill(Color.WHITE);
        groundRect.setFill(Color.WHITE);
        marqueeRect.setVisible(false);
        marqueeRect.setFill(Style.MARQUEE_COLOR);
        marqueeRect.setStroke(Style.MARQUEE_BORDER_COLOR);
        marqueeRect.setStrokeType(StrokeType.INSIDE);
        flashPath.setVisible(false);
        flashPath.setFill(Color.rgb(255, 255, 0, 0.5));
        flashPath.setStroke(Color.rgb(255, 255, 0, 0.5));
        
        // The glass pane is added last and covers the whole laid-out area, so it must receive
        // mouse events instead of letting them pass to the layers below.
        assert glassPane.isMouseTransparent() == false;

        // Z Ordering
        getChildren().add(backstageRect);
        getChildren().add(backstageGroup);
        getChildren().add(rimGroup);
        getChildren().add(selectionScopeGroup);
        getChildren().add(selectionGroup);
        getChildren().add(dropTargetGroup);
        getChildren().add(legacySelectionGroup);
        getChildren().add(marqueeGroup);
        getChildren().add(flashGroup);
        getChildren().add(performanceGroup);
        // Added last, so the glass pane paints above every other layer and is the first to receive
        // mouse events.
        getChildren().add(glassPane);

        // The ground and stage rectangles come before the content group, so the content paints
        // over them. They also sit in backstageGroup, so pickInContent can hit them and they count
        // toward its bounds.
        backstageGroup.getChildren().add(groundRect);
        backstageGroup.getChildren().add(stageRect);
        backstageGroup.getChildren().add(opacityGroup);
        marqueeGroup.getChildren().add(marqueeRect);
        performanceGroup.getChildren().add(performanceStatPane);
        flashGroup.getChildren().add(flashPath);
        
        // Content goes into scenePreviewGroup inside opacityGroup, so setContentOpacity dims the
        // content but not the ground or stage rectangles.
        opacityGroup.getChildren().add(scenePreviewGroup);
    }

    public String getStageId() {
        return stageRect.getId();
    }

    /**
     * Replaces the "stageRect" id set in the constructor.
     */
    public void setStageId(String id) {
        stageRect.setId(id);
    }

    public Paint getStageFill() {
        return stageRect.getFill();
    }

    public void setStageFill(Paint fill) {
        stageRect.setFill(fill);
    }

    public Group getScenePreviewGroup() {
        return scenePreviewGroup;
    }
    
    public Node getContentNode() {
        return contentNode;
    }
    
    public ReadOnlyBooleanProperty contentNeedsLayoutProperty() {
        return opacityGroup.needsLayoutProperty();
    }
    
    /**
     * Order matters. The old node and its listener are detached, the new node is attached, layout
     * is forced so its bounds are current, and only then is the listener added. Transforms are
     * re-tied or unbound, and the rectangles are resized at once, since the listener fires only on
     * later changes.
     */
    public void setContentNode(Node contentNode) {
        if (this.contentNode != null) {
            this.contentNode.layoutBoundsProperty().removeListener(contentLayoutBoundsListener);
            scenePreviewGroup.getChildren().remove(this.contentNode);
        }
        this.contentNode = contentNode;
        if (this.contentNode != null) {
            scenePreviewGroup.getChildren().add(this.contentNode);
            // Only acts once the pane is in a scene; it makes the content's layout bounds valid
            // before contentLayoutBoundsDidChange reads them.
            forceBackstageLayout();
            this.contentNode.layoutBoundsProperty().addListener(contentLayoutBoundsListener);
        }
        tieTransformToContentNode(groundRect);
        tieTransformToContentNode(stageRect);
        tieTransformToContentNode(performanceGroup);
        // Runs in both cases; with null content it gives the rectangles the fallback 50x50 box at
        // (-25,-25).
        contentLayoutBoundsDidChange();
    }
    
    public double getContentOpacity() {
        return opacityGroup.getOpacity();
    }
    
    public void setContentOpacity(double opacity) {
        opacityGroup.setOpacity(opacity);
    }
    
    public Node getRimNode() {
        return rimNode;
    }

    public void setRimNode(Node rimNode) {
        this.rimNode = rimNode;
        updateRimGroup();
    }
    
    private void updateRimGroup() {
        // Clearing first keeps at most one rim node; a null argument just empties the group.
        rimGroup.getChildren().clear();
        if (rimNode != null) {
            rimGroup.getChildren().add(rimNode);
        }
        rimGroup.requestLayout();
    }
    
    /**
     * setSelectionScopeNode keeps at most one child, so the first child is the scope node; an
     * empty group yields null.
     */
    public Node getSelectionScopeNode() {
        final Node result;
        if (selectionScopeGroup.getChildren().isEmpty()) {
            result = null;
        } else {
            result = selectionScopeGroup.getChildren().get(0);
        }
        return result;
    }
    
    public void setSelectionScopeNode(Node selectionScopeNode) {
        // Clearing before adding replaces any earlier scope node instead of stacking nodes.
        selectionScopeGroup.getChildren().clear();
        if (selectionScopeNode != null) {
            selectionScopeGroup.getChildren().add(selectionScopeNode);
        }
    }
    
    /**
     * Same single-child rule as the scope group: the first child is the drop target, or null if
     * the group is empty.
     */
    public Node getDropTargetNode() {
        final Node result;
        if (dropTargetGroup.getChildren().isEmpty()) {
            result = null;
        } else {
            result = dropTargetGroup.getChildren().get(0);
        }
        return result;
    }
    
    public void setDropTargetNode(Node node) {
        dropTargetGroup.getChildren().clear();
        if (node != null) {
            dropTargetGroup.getChildren().add(node);
        }
    }
    
    /**
     * Hidden selection layers are also made mouse-transparent, so clicks reach the content below
     * instead of invisible handles.
     */
    public void setSelectionVisible(boolean visible) {
        selectionGroup.setVisible(visible);
        selectionGroup.setMouseTransparent(visible == false);
        selectionScopeGroup.setVisible(visible);
        selectionScopeGroup.setMouseTransparent(visible == false);
    }
    
    public void setMarqueeVisible(boolean visible) {
        marqueeRect.setVisible(visible);
    }
    
    public boolean isMarqueeVisisble() {
        return marqueeRect.isVisible();
    }
    
    /**
     * Both scene corners are mapped into marqueeGroup's shifted space, and width and height are
     * their differences, so the caller passes min before max. For example, corners that map to
     * (30,20) and (80,50) give a 50x30 rectangle at (30,20).
     */
    public void relocateMarquee(double sceneMinX, double sceneMinY,
            double sceneMaxX, double sceneMaxY) {
        final Point2D p1 = marqueeGroup.sceneToLocal(sceneMinX, sceneMinY);
        final Point2D p2 = marqueeGroup.sceneToLocal(sceneMaxX, sceneMaxY);
        marqueeRect.setX(p1.getX());
        marqueeRect.setY(p1.getY());
        marqueeRect.setWidth(p2.getX() - p1.getX());
        marqueeRect.setHeight(p2.getY() - p1.getY());
    }
    
    public void setFlashVisible(boolean visible) {
        flashPath.setVisible(visible);
    }
    
    public boolean isFlashVisible() {
        return flashPath.isVisible();
    }
    
    /**
     * Each corner of the node's layout bounds goes from the node's local space to the scene and
     * then into flashGroup's space. A rotated, scaled or sheared node therefore yields a matching
     * quadrilateral, not an axis-aligned box. The node must be in this pane's scene.
     */
    public void relocateFlash(Node node) {
        assert node != null;
        assert node.getScene() == getScene();
        final Bounds b = node.getLayoutBounds();
        final Point2D p1 = flashGroup.sceneToLocal(node.localToScene(
                b.getMinX(), b.getMinY()));
        final Point2D p2 = flashGroup.sceneToLocal(node.localToScene(
                b.getMaxX(), b.getMinY()));
        final Point2D p3 = flashGroup.sceneToLocal(node.localToScene(
                b.getMaxX(), b.getMaxY()));
        final Point2D p4 = flashGroup.sceneToLocal(node.localToScene(
                b.getMinX(), b.getMaxY()));
        
        // Earlier elements are dropped so each call draws one closed outline.
        flashPath.getElements().clear();
        flashPath.getElements().add(new MoveTo(p1.getX(), p1.getY()));
        flashPath.getElements().add(new LineTo(p2.getX(), p2.getY()));
        flashPath.getElements().add(new LineTo(p3.getX(), p3.getY()));
        flashPath.getElements().add(new LineTo(p4.getX(), p4.getY()));
        flashPath.getElements().add(new ClosePath());
    }
    
    public Group getSelectionGroup() {
        return selectionGroup;
    }
    
    public Group getLegacySelectionGroup() {
        return legacySelectionGroup;
    }
    
    public Node getGlassPane() {
        return glassPane;
    }
    
    public void setPerformanceStatVisible(boolean visible) {
        performanceStatPane.setVisible(visible);
    }

    public boolean isPerformanceStatVisible() {
        return performanceStatPane.isVisible();
    }
    
    public void setDebugMessage(String message) {
        performanceStatPane.setDebugText(message);
    }
    
    /**
     * A hit on the ground or stage rectangle means empty stage area, so it reports the content
     * root. Any other hit, or null, is returned as found.
     */
    public Node pickInContent(double sceneX, double sceneY) {
        final Point2D p = backstageGroup.sceneToLocal(sceneX, sceneY);
        final Node result = backstageGroup.pickNodeLocal(p.getX(), p.getY());
        return (result == stageRect || result == groundRect) ? contentNode : result;
    }
    
    /**
     * The three pick methods below work like pickInContent, each on its own overlay group with no
     * substitution of the result.
     */
    public Node pickInSelection(double sceneX, double sceneY) {
        final Point2D p = selectionGroup.sceneToLocal(sceneX, sceneY);
        return selectionGroup.pickNodeLocal(p.getX(), p.getY());
    }
    
    public Node pickInScope(double sceneX, double sceneY) {
        final Point2D p = selectionScopeGroup.sceneToLocal(sceneX, sceneY);
        return selectionScopeGroup.pickNodeLocal(p.getX(), p.getY());
    }
    
    public Node pickInDropTarget(double sceneX, double sceneY) {
        final Point2D p = dropTargetGroup.sceneToLocal(sceneX, sceneY);
        return dropTargetGroup.pickNodeLocal(p.getX(), p.getY());
    }

    /**
     * Resizable so a parent can size the pane. Its preferred size equals its minimum, it has no
     * maximum, and extra space is used for centering.
     */
    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    protected double computePrefHeight(double width) {
        return computeMinHeight(width);
    }

    @Override
    protected double computePrefWidth(double height) {
        return computeMinWidth(height);
    }

    @Override
    protected double computeMaxHeight(double width) {
        return Double.MAX_VALUE;
    }

    @Override
    protected double computeMaxWidth(double height) {
        return Double.MAX_VALUE;
    }

    @Override
    protected double computeMinHeight(double width) {
        return computeMinBounds().getHeight();
    }

    @Override
    protected double computeMinWidth(double height) {
        return computeMinBounds().getWidth();
    }

    /**
     * The content area is centered in the spare space. For a pane 301 wide and a minimum width of
     * 200, dx = floor(101 / 2) = 50, and the minimum bounds are widened by that amount on each
     * side.
     */
    @Override
    protected void layoutChildren() {
        
        final Bounds minBounds = computeMinBounds();
        final double dx;
        final double dy;
        
        // When the pane is no larger than the minimum, there is nothing to center and the offset
        // stays 0.
        if (minBounds.getWidth() < getWidth()) {
            dx = Math.floor((getWidth() - minBounds.getWidth()) / 2.0);
        } else {
            dx = 0;
        }
        if (minBounds.getHeight() < getHeight()) {
            dy = Math.floor((getHeight() - minBounds.getHeight()) / 2.0);
        } else {
            dy = 0;
        }
        
        final Bounds currentBounds = Utils.insetBounds(minBounds, -dx, -dy);
        
        // The background and glass pane are sized to the widened bounds and stay at the origin, as
        // the asserts below require, so together they cover the surface.
        backstageRect.setWidth(currentBounds.getWidth());
        backstageRect.setHeight(currentBounds.getHeight());
        glassPane.setWidth(currentBounds.getWidth());
        glassPane.setHeight(currentBounds.getHeight());

        // Every overlay group is placed at the negated minimum corner with integer rounding, so
        // they all share the content's coordinate space. Selection, marquee and rim coordinates
        // therefore line up with the content.
        NodePosition.setXY(backstageGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(selectionGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(selectionScopeGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(legacySelectionGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(rimGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(dropTargetGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(marqueeGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        NodePosition.setXY(performanceGroup, -currentBounds.getMinX(), -currentBounds.getMinY(), PixelRounding.INTEGER);
        
        assert glassPane.getLayoutX() == 0;
        assert glassPane.getLayoutY() == 0;
    }

    /**
     * The margin is negative, so insetting grows the bounds: a 400-wide stage with ratio 5 gives
     * -20. The bounds include everything in backstageGroup, including any isolation node.
     */
    private Bounds computeMinBounds() {
        final double margin = -stageRect.getWidth() * marginRatio / 100;
        final Bounds contentBounds = backstageGroup.getBoundsInLocal();
        final Bounds result = Utils.insetBounds(contentBounds, margin, margin);
        return result;
    }

    /**
     * Binding makes the target follow the content node's translate, rotate and scale, so it stays
     * under the content. The transforms list is copied once at this call. With null content the
     * properties are unbound but keep their last values.
     */
    private void tieTransformToContentNode(Node target) {
        assert target != null;
        if (contentNode == null) {
            target.rotateProperty().unbind();
            target.translateXProperty().unbind();
            target.translateYProperty().unbind();
            target.translateZProperty().unbind();
            target.scaleXProperty().unbind();
            target.scaleYProperty().unbind();
            target.scaleZProperty().unbind();
            target.rotationAxisProperty().unbind();
        } else {
            target.rotateProperty().bind(contentNode.rotateProperty());
            target.translateXProperty().bind(contentNode.translateXProperty());
            target.translateYProperty().bind(contentNode.translateYProperty());
            target.translateZProperty().bind(contentNode.translateZProperty());
            target.scaleXProperty().bind(contentNode.scaleXProperty());
            target.scaleYProperty().bind(contentNode.scaleYProperty());
            target.scaleZProperty().bind(contentNode.scaleZProperty());
            target.rotationAxisProperty().bind(contentNode.rotationAxisProperty());
            target.getTransforms().setAll(contentNode.getTransforms());
        }
    }

    private Bounds getContentLayoutBounds() {
        // A 50x50 box centered on the origin, used when there is no content or the content has
        // zero width or height; this keeps the asserts in contentLayoutBoundsDidChange true.
        final Bounds FALLBACK_BOUNDS = new BoundingBox(-25, -25, 50, 50);
        final Bounds result;

        if (contentNode == null) {
            result = FALLBACK_BOUNDS;
        } else {
            final Bounds lb = contentNode.getLayoutBounds();
            if (lb.getWidth() > 0 && lb.getHeight() > 0) {
                result = lb;
            } else {
                result = FALLBACK_BOUNDS;
            }
        }
        return result;
    }
    
    private void contentLayoutBoundsDidChange() {
        
        // The ground and stage rectangles take the content's layout bounds exactly, and the stats
        // pane takes the same box without rounding. Changing the stage width also changes the
        // layout margin.
        final Bounds clb = getContentLayoutBounds();
        assert clb.getWidth() > 0;
        assert clb.getHeight() > 0;
        
        final double x = clb.getMinX();
        final double y = clb.getMinY();
        final double w = clb.getWidth();
        final double h = clb.getHeight();
        groundRect.setX(x);
        groundRect.setY(y);
        groundRect.setWidth(w);
        groundRect.setHeight(h);
        stageRect.setX(x);
        stageRect.setY(y);
        stageRect.setWidth(w);
        stageRect.setHeight(h);
        NodePosition.setXY(performanceStatPane, x, y, PixelRounding.NONE);
        performanceStatPane.setPrefWidth(w);
        performanceStatPane.setPrefHeight(h);
    }
    
    /**
     * Registered only while a content node is set, so the rectangles follow later changes in
     * content size.
     */
    private final ChangeListener<Bounds> contentLayoutBoundsListener = new ChangeListener<Bounds>() {

        @Override
        public void changed(ObservableValue<? extends Bounds> ov, Bounds t, 
                Bounds t1) {
            contentLayoutBoundsDidChange();
        }
    };
    
    /**
     * Does nothing before the pane is in a scene; otherwise the content group is expected to share
     * that scene.
     */
    private void forceBackstageLayout() {
        if (getScene() != null) {
            assert backstageGroup.getScene() == getScene();
            Utils.forceMultipleLayout(backstageGroup);
        }
    }
    
    /**
     * Releases the performance stat pane; the pane is not expected to be used afterwards.
     */
    public void close() {
        performanceStatPane.close();
    }

    // Members of the tool-based surface (InteractionManager, IsolationContext).

    private Node isolationNode;

    /**
     * Shows the node of an isolated element (wrapped in groups that copy its former parents'
     * transforms) in content space above the scene; null removes it.
     */
    public void setIsolationNode(Node node) {
        if (isolationNode != null) {
            backstageGroup.getChildren().remove(isolationNode);
        }
        isolationNode = node;
        // As a child of backstageGroup after the content, the isolation node paints above the
        // scene. It also enlarges the bounds that computeMinBounds measures.
        if (node != null) {
            backstageGroup.getChildren().add(node);
        }
    }

    public void setGlassPaneCursor(javafx.scene.Cursor cursor) {
        // The glass pane covers the whole surface, so this cursor shows anywhere over it.
        glassPane.setCursor(cursor);
    }

    /** Width of the stage rectangle, the area the scene is designed for. */
    public double getStageWidth() {
        return stageRect.getWidth();
    }
}
