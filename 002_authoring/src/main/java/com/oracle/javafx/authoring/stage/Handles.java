/*
 * Base for editor handle sets that draw selection and edit markers over stage nodes. Handles are
 * linked to their node and role through NodeStorage keys, which getRole and getAttachedNode read
 * back. One static field records the role of the currently activated handle across all instances.
 * attach and detach are the lifecycle hooks that subclasses extend, and the other hooks here are
 * empty defaults. The nested Box draws a node's transformed bounds as an outline path in the
 * selection group and rewrites that path in place when updated.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.PixelRounding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class Handles {
  /**
   * These NodeStorage keys hold a handle's role and the node it was made for; setHandleAttributes
   * writes both.
   */
  static final String HANDLE_ATTRIBUTE = "selHandle";
  static final String NODE_ATTRIBUTE = "selNode";

  /**
   * Key under which a path handle holds the PathElement it edits.
   */
  public static final String PATH_ELEMENT_ATTRIBUTE = "pathElement";

  /* Handle strokes */
  static final double STROKE_WIDTH = 1;
  static final Color STROKE_FILL = Color.WHITE;
  static final Color STROKE_COLOR = Color.rgb(25, 164, 255);
  static final Color DIMMED_STROKE_COLOR = Color.GRAY;
  /** Outline colour of handles drawn over light content (tool-based surface). */
  static final Color DARK_STROKE_COLOR = STROKE_COLOR.darker();
  static final Color ACTIVATED_COLOR = STROKE_COLOR;

  protected StageView editor;

  /**
   * Role of the handle last passed to activate, shared by every Handles instance and set to null
   * by deactivate. Only the role is kept, so handles with the same role on different nodes are not
   * told apart here.
   */
  static @Nullable ControlPointRole activated;

  private static final PixelRounding round = PixelRounding.INTEGER_PLUS_HALF;

  public Handles(StageView editor) {
    this.editor = editor;
  }

  /**
   * Overrides must call super, so detaching always reaches removeHandles.
   */
  @OverridingMethodsMustInvokeSuper public void detach() {
    removeHandles();
  }

  /**
   * Overrides must call super, so attaching always refreshes the node bounds.
   */
  @OverridingMethodsMustInvokeSuper public void attach() {
    updateNodeBounds();
  }

  protected void addHandles() {}

  protected void removeHandles() {}

  public boolean isRelevant(Node node) { return false; }

  public void updateNodeBounds() {}

  public @CheckForNull Node getClosestCorner(double mouseX, double mouseY, double maxDistance) { return null; }

  /**
   * Reads the role tag; isControlNode treats a null result as "not a handle".
   */
  public static @CheckForNull ControlPointRole getRole(final Node node) {
    return (ControlPointRole)NodeStorage.get(node, HANDLE_ATTRIBUTE);
  }

  public static void setHandleAttributes(@Nonnull final Node handle, @Nonnull final Node node, @Nonnull final ControlPointRole role) {
    NodeStorage.put(handle, NODE_ATTRIBUTE, node);
    NodeStorage.put(handle, HANDLE_ATTRIBUTE, role);
  }

  /** The node a handle was made for (set by setHandleAttributes); null for other nodes. */
  public static @CheckForNull Node getAttachedNode(final Node handle) {
    return (Node)NodeStorage.get(handle, NODE_ATTRIBUTE);
  }

  static boolean isControlNode(final Node node) {
    return getRole(node) != null;
  }

  /**
   * Fills a Rectangle or Circle handle with the activation colour. Other node kinds are not
   * recoloured, but their role is still recorded.
   */
  public void activate(@Nonnull Node handle) {
    if (handle instanceof Rectangle) {
      Rectangle rectangle = (Rectangle)handle;
      rectangle.setFill(ACTIVATED_COLOR);
    } else if (handle instanceof Circle) {
      Circle circle = (Circle)handle;
      circle.setFill(ACTIVATED_COLOR);
    }

    activated = getRole(handle);
  }

  /**
   * Must be paired with activate on a handle of the same role, as the assert checks. It clears the
   * shared role first, then makes a Rectangle or Circle fill transparent.
   */
  public void deactivate(@Nonnull Node handle) {
    assert activated == getRole(handle);

    activated = null;
    if (handle instanceof Rectangle) {
      Rectangle rectangle = (Rectangle)handle;
      rectangle.setFill(Color.TRANSPARENT);
    } else if (handle instanceof Circle) {
      Circle circle = (Circle)handle;
      circle.setFill(Color.TRANSPARENT);
    }
  }

  protected void positionStuff(@Nonnull Node node, @Nonnull Group container) {}

  /**
   * Outline of a node's local bounds rectangle as seen in the selection group. Each corner is
   * transformed on its own, so a rotated or skewed node gives a quadrilateral rather than an
   * upright rectangle.
   */
  protected static class Box {
    private final StageView editor;
    private double tlx;
    private double tly;
    private double trx;
    private double tryy;
    private double blx;
    private double bly;
    private double brx;
    private double bry;
    private final Node node;
    private final List<Box> nested;
    /**
     * Top-left corner at construction time. update compares the new top-left with it to work out
     * how far nested boxes must shift.
     */
    private final double originalTlx;
    private final double originalTly;
    /**
     * The path elements follow a fixed order that update depends on. It is MoveTo top-left, then
     * LineTo top-right, bottom-right, bottom-left and top-left, then, only with diagonals, LineTo
     * bottom-right, MoveTo bottom-left and LineTo top-right.
     */
    private final Path path;

    /**
     * lx1 to ly2 are the node's local bounds. The outline path is inserted into the sequence
     * before any nested box. Each child box is built with skipNestedBoxes false, so boxes recurse
     * through every level of contained elements.
     */
    protected Box(@Nonnull final StageView editor, @Nonnull final Node node, double lx1, double ly1, double lx2, double ly2, final NodeSequence sequence, final boolean skipNestedBoxes) {
      this.editor = editor;
      this.node = node;

      Point2D topLeft = node.localToScene(lx1, ly1);
      Point2D topRight = node.localToScene(lx2, ly1);
      Point2D bottomLeft = node.localToScene(lx1, ly2);
      Point2D bottomRight = node.localToScene(lx2, ly2);

      Group selectionGroup = editor.getLegacySelectionGroup();
      topLeft = selectionGroup.sceneToLocal(topLeft);
      topRight = selectionGroup.sceneToLocal(topRight);
      bottomLeft = selectionGroup.sceneToLocal(bottomLeft);
      bottomRight = selectionGroup.sceneToLocal(bottomRight);

      // Round locations so the lines are crisp:
      originalTlx = round.round(topLeft.getX());
      originalTly = round.round(topLeft.getY());

      tlx = round.round(originalTlx);
      tly = round.round(originalTly);

      trx = round.round(topRight.getX());
      tryy = round.round(topRight.getY());

      blx = round.round(bottomLeft.getX());
      bly = round.round(bottomLeft.getY());

      brx = round.round(bottomRight.getX());
      bry = round.round(bottomRight.getY());

      // Diagonals and nested boxes exclude each other. A box showing contained children draws
      // plain edges plus a box per child; otherwise it draws an X across itself.
      boolean haveNested = false;
      Element actor = StageUtils.getActorFor(node);
      List<Element> children = actor.getContained();
      if (children != null && children.size() > 0) {
        haveNested = true;
      }
      if (skipNestedBoxes) {
        haveNested = false;
      }

      boolean includeDiagonals = !haveNested;

      path = StageFactory.createPath(STROKE_WIDTH, STROKE_COLOR, tlx, tly);
      StageFactory.addToPath(path, StageFactory.createLineTo(trx, tryy, true));
      StageFactory.addToPath(path, StageFactory.createLineTo(brx, bry, true));
      StageFactory.addToPath(path, StageFactory.createLineTo(blx, bly, true));
      StageFactory.addToPath(path, StageFactory.createLineTo(tlx, tly, true));

      if (includeDiagonals) {
        StageFactory.addToPath(path, StageFactory.createLineTo(brx, bry, true));
        StageFactory.addToPath(path, StageFactory.createMoveTo(blx, bly, true));
        StageFactory.addToPath(path, StageFactory.createLineTo(trx, tryy, true));
      }

      sequence.insert(path);

      if (haveNested) {
        nested = new ArrayList<Box>();

        // Child bounds come from TransformHandler in the child's own local space, and the child
        // constructor applies the child's transforms.
        for (Element child : children) {
          FxRectangle lb = TransformHandler.getShapeBounds(child.getNode());
          nested.add(new Box(editor, child.getNode(), lb.x, lb.y, lb.x + lb.width, lb.y + lb.height, sequence, false));
        }
      } else {
        nested = null;
      }
    }

    protected void update(double lx1, double ly1, double lx2, double ly2) {
      update(lx1, ly1, lx2, ly2, 0, 0, false);
    }

    /**
     * deltaX and deltaY shift every corner after transformation. A top-level call passes zero,
     * then computes the children's shift as the unrounded new top-left minus the original one;
     * nested calls pass that shift down unchanged. For example, an outline built with a top-left x
     * of 10.5 that is now at 30.2 gives a deltaX of 19.7, which is added to each child's current
     * corners.
     */
    protected void update(double lx1, double ly1, double lx2, double ly2, double deltaX, double deltaY, boolean isNested) {
      Point2D topLeft = node.localToScene(lx1, ly1);
      Point2D topRight = node.localToScene(lx2, ly1);
      Point2D bottomLeft = node.localToScene(lx1, ly2);
      Point2D bottomRight = node.localToScene(lx2, ly2);

      Group selectionGroup = editor.getLegacySelectionGroup();
      topLeft = selectionGroup.sceneToLocal(topLeft);
      topRight = selectionGroup.sceneToLocal(topRight);
      bottomLeft = selectionGroup.sceneToLocal(bottomLeft);
      bottomRight = selectionGroup.sceneToLocal(bottomRight);

      double newTlx = topLeft.getX();
      double newTly = topLeft.getY();

      tlx = round.round(newTlx + deltaX);
      tly = round.round(newTly + deltaY);

      trx = round.round(topRight.getX() + deltaX);
      tryy = round.round(topRight.getY() + deltaY);

      blx = round.round(bottomLeft.getX() + deltaX);
      bly = round.round(bottomLeft.getY() + deltaY);

      brx = round.round(bottomRight.getX() + deltaX);
      bry = round.round(bottomRight.getY() + deltaY);

      // Rewrites the existing elements in place in the order the constructor set; the casts fail
      // if that order changes.
      Iterator<? extends PathElement> iterator = path.getElements().iterator();
      MoveTo moveTo;
      LineTo line;

      moveTo = (MoveTo)iterator.next();
      moveTo.setX(tlx);
      moveTo.setY(tly);

      line = (LineTo)iterator.next();
      line.setX(trx);
      line.setY(tryy);

      line = (LineTo)iterator.next();
      line.setX(brx);
      line.setY(bry);

      line = (LineTo)iterator.next();
      line.setX(blx);
      line.setY(bly);

      line = (LineTo)iterator.next();
      line.setX(tlx);
      line.setY(tly);

      // Diagonals are present only when there are no nested boxes
      if (iterator.hasNext()) {
        line = (LineTo)iterator.next();
        line.setX(brx);
        line.setY(bry);

        moveTo = (MoveTo)iterator.next();
        moveTo.setX(blx);
        moveTo.setY(bly);

        line = (LineTo)iterator.next();
        line.setX(trx);
        line.setY(tryy);
      }

      if (nested != null) {
        if (!isNested) {
          deltaX = newTlx - originalTlx;
          deltaY = newTly - originalTly;
        }

        FxRectangle lb;
        double x;
        double y;

        for (Box box : nested) {
          lb = TransformHandler.getShapeBounds(box.node);
          x = lb.x;
          y = lb.y;
          box.update(x, y, x + lb.width, y + lb.height, deltaX, deltaY, true);
        }
      }
    }
  }
}
