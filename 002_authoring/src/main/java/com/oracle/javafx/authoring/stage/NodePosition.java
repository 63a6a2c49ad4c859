/*
 * Static helpers that read and change a node's layoutX and layoutY and its AnchorPane anchors. The
 * plain setters change the node at once. The transaction variants instead record each change on a
 * Transaction, passing both the new and the current value, or register a RemovePropertyTarget to
 * drop a property. moveElementBy does the moving: on each axis it shifts whichever anchors are
 * set, and it touches layoutX or layoutY only when that axis has no anchor. moveElementTo turns a
 * target position into such a delta. updateAnchors recomputes the set anchors from future layout
 * bounds and the parent's layout bounds, and the Anchor enum maps each side to its AnchorPane
 * accessors and metadata name.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.model.transactions.RemovePropertyTarget;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.PixelRounding;

import java.util.EnumSet;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * Handles common issues with positioning Node objects.
 */
public class NodePosition {

    // Not instantiated
    private NodePosition() {
        // The constructor is private, so this fires only if the class instantiates itself while
        // assertions are enabled.
        assert false;
    }

    /**
     * The layoutX and layoutY properties used for transactional changes and removals.
     */
    private static final Prop X = PropUtils.Node_LAYOUT_X;
    private static final Prop Y = PropUtils.Node_LAYOUT_Y;

    //-------------------------------------------------------------------------
    //
    // Getters
    //
    //-------------------------------------------------------------------------

    public static double getX(Node n) {
        return n.getLayoutX();
    }

    public static double getY(Node n) {
        return n.getLayoutY();
    }

    //-------------------------------------------------------------------------
    //
    // Setters: individual setters as well as a "bulk" set method that
    // sets both x and y.
    //
    //-------------------------------------------------------------------------

    public static void setX(Node n, double x, PixelRounding rounding) {
        // The value is rounded before it reaches the node.
        n.setLayoutX(rounding.round(x));
    }

    static void setY(Node n, double y, PixelRounding rounding) {
        n.setLayoutY(rounding.round(y));
    }

    public static void setXY(
            Node n, double x, double y,
            PixelRounding rounding) {
        // Rounding is done here with the caller's mode, and PixelRounding.NONE is passed on to the
        // per-axis setters.
        setX(n, rounding.round(x), PixelRounding.NONE);
        setY(n, rounding.round(y), PixelRounding.NONE);
    }

    public static void setXYInTransaction(
            Element e,
            Node n, double x, double y,
            PixelRounding rounding, Transaction t) {
        // A NaN coordinate leaves that axis out of the transaction, so callers can move along one
        // axis only. For example, x = NaN and y = 12.4 record only a layoutY change. The old value
        // is read from the node at the time of the call.
        if (!Double.isNaN(x)) {
            double oldX = getX(n);
            double newX = rounding.round(x);
            t.setProperty(e, n, X, newX, oldX);
        }

        if (!Double.isNaN(y)) {
            double oldY = getY(n);
            double newY = rounding.round(y);
            t.setProperty(e, n, Y, newY, oldY);
        }
    }

    //-------------------------------------------------------------------------
    //
    // In-place editing helpers
    //
    //-------------------------------------------------------------------------

    /**
     * Removes the x property in a transaction.
     *
     * @param e a non-null Element
     * @param node a non-null Node
     * @param transaction a non-null transaction to which the property is added
     */
    public static void unsetX(Element e, Node node, Transaction transaction) {
        // Only registers the removal with the transaction; the node itself is not touched here.
        transaction.register(new RemovePropertyTarget(e, node, ModelProperty.of(X)));
    }

    /**
     * Removes the y property in a transaction.
     *
     * @param e a non-null Element
     * @param node a non-null Node
     * @param transaction a non-null transaction to which the property is added
     */
    public static void unsetY(Element e, Node node, Transaction transaction) {
        transaction.register(new RemovePropertyTarget(e, node, ModelProperty.of(Y)));
    }

    //-------------------------------------------------------------------------
    //
    // moveElementBy
    //
    // Moves an Element by a delta in X and Y.
    // If the element is anchored then the anchors will have an equal but
    // opposite delta if anchored on the opposite side.
    //
    //-------------------------------------------------------------------------

    public static void moveElementBy(Element actor, double dx, double dy, Transaction transaction) {
        Node node = actor.getNode();
        final PixelRounding rounding = PixelRounding.INTEGER;
        // Becomes true once any anchor on the axis moves, which keeps layoutX or layoutY unchanged
        // for that axis.
        boolean hAnchored = false;
        boolean vAnchored = false;
        // If both sides are anchored then use anchor rounding for that axis
        PixelRounding anchorRoundingX = isAnchoredRight(node) && isAnchoredLeft(node)
                ? PixelRounding.ANCHOR
                : rounding;
        PixelRounding anchorRoundingY = isAnchoredTop(node) && isAnchoredBottom(node)
                ? PixelRounding.ANCHOR
                : rounding;
        if (isAnchoredLeft(node)) {
            // The Double is unboxed only after the isAnchored check has found it non-null.
            double anchor = AnchorPane.getLeftAnchor(node);
            transaction.setAnchorFor(actor, node, PropUtils.LEFT_ANCHOR, anchorRoundingX.round(anchor + dx), anchorRoundingX);
            hAnchored = true;
        }
        if (isAnchoredRight(node)) {
            double anchor = AnchorPane.getRightAnchor(node);
            // A right or bottom anchor is measured from the far edge, so it moves opposite to the
            // delta. For example, left 10, right 20 and dx = 5 give left 15 and right 15, both
            // with ANCHOR rounding.
            transaction.setAnchorFor(actor, node, PropUtils.RIGHT_ANCHOR, anchorRoundingX.round(anchor - dx), anchorRoundingX);
            hAnchored = true;
        }
        if (isAnchoredTop(node)) {
            double anchor = AnchorPane.getTopAnchor(node);
            transaction.setAnchorFor(actor, node, PropUtils.TOP_ANCHOR, anchorRoundingY.round(anchor + dy), anchorRoundingY);
            vAnchored = true;
        }
        if (isAnchoredBottom(node)) {
            double anchor = AnchorPane.getBottomAnchor(node);
            transaction.setAnchorFor(actor, node, PropUtils.BOTTOM_ANCHOR, anchorRoundingY.round(anchor - dy), anchorRoundingY);
            vAnchored = true;
        }
        // With no horizontal anchor the node moves through layoutX: currentX 40 and dx 2.6 record
        // rounding.round(42.6), with 40 as the old value.
        if (!hAnchored) {
            double currentX = getX(node);
            transaction.setProperty(
                    actor,
                    actor.getNode(),
                    X,
                    rounding.round(currentX + dx),
                    currentX);
        }
        if (!vAnchored) {
            double currentY = getY(node);
            transaction.setProperty(
                    actor,
                    actor.getNode(),
                    Y,
                    rounding.round(currentY + dy),
                    currentY);
        }
    }

    public static void moveElementTo(Element actor, double x, double y, Transaction transaction) {
        // The delta is taken from the current layout position, so an anchored node reaches the
        // target by moving its anchors. For example, layoutX 40 and x = 50 give dx = 10, which
        // adds 10 to a left anchor.
        double dx = x - getX(actor.getNode());
        double dy = y - getY(actor.getNode());
        moveElementBy(actor, dx, dy, transaction);
    }

    //-------------------------------------------------------------------------------
    //
    // updateAnchors
    //
    // Moves the anchors so that they match a new layoutBounds.
    //
    //-------------------------------------------------------------------------------
    public static void updateAnchors(Element actor, Bounds futureLayoutBounds, Transaction transaction) {
        Node node = actor.getNode();
        final PixelRounding anchorRoundingX = isAnchoredRight(node) && isAnchoredLeft(node)
                ? PixelRounding.ANCHOR
                : PixelRounding.INTEGER;
        final PixelRounding anchorRoundingY = isAnchoredTop(node) && isAnchoredBottom(node)
                ? PixelRounding.ANCHOR
                : PixelRounding.INTEGER;

        if (isAnchoredLeft(node)) {
            // Unlike in moveElementBy, the computed anchor is handed to the transaction as
            // computed, together with the rounding mode.
            double anchor = computeLeftAnchor(node, futureLayoutBounds);
            transaction.setAnchorFor(actor, node, PropUtils.LEFT_ANCHOR, anchor, anchorRoundingX);
        }
        if (isAnchoredRight(node)) {
            double anchor = computeRightAnchor(node, futureLayoutBounds);
            transaction.setAnchorFor(actor, node, PropUtils.RIGHT_ANCHOR, anchor, anchorRoundingX);
        }
        if (isAnchoredTop(node)) {
            double anchor = computeTopAnchor(node, futureLayoutBounds);
            transaction.setAnchorFor(actor, node, PropUtils.TOP_ANCHOR, anchor, anchorRoundingY);
        }
        if (isAnchoredBottom(node)) {
            double anchor = computeBottomAnchor(node, futureLayoutBounds);
            transaction.setAnchorFor(actor, node, PropUtils.BOTTOM_ANCHOR, anchor, anchorRoundingY);
        }
    }

    public static double computeLeftAnchor(Node node, Bounds futureLayoutBounds) {
        // Distance from the parent's left layout edge to the node's future left edge: layoutX 10,
        // future minX 2 and parent minX 0 give 12. The node must have a parent.
        return node.getLayoutX() + futureLayoutBounds.getMinX() - node.getParent().getLayoutBounds().getMinX();
    }

    public static double computeRightAnchor(Node node, Bounds futureLayoutBounds) {
        // Distance from the node's future right edge to the parent's right layout edge: parent
        // maxX 200, layoutX 10 and future maxX 50 give 140.
        return node.getParent().getLayoutBounds().getMaxX() - node.getLayoutX() - futureLayoutBounds.getMaxX();
    }

    public static double computeTopAnchor(Node node, Bounds futureLayoutBounds) {
        // Same as the left anchor, on the Y axis.
        return node.getLayoutY() + futureLayoutBounds.getMinY() - node.getParent().getLayoutBounds().getMinY();
    }

    public static double computeBottomAnchor(Node node, Bounds futureLayoutBounds) {
        return node.getParent().getLayoutBounds().getMaxY() - node.getLayoutY() - futureLayoutBounds.getMaxY();
    }

    public static double computeLeftAnchor(Node node) {
        // Uses the current layout bounds, giving the anchor that matches where the node is now.
        return computeLeftAnchor(node, node.getLayoutBounds());
    }

    public static double computeRightAnchor(Node node) {
        return computeRightAnchor(node, node.getLayoutBounds());
    }

    public static double computeTopAnchor(Node node) {
        return computeTopAnchor(node, node.getLayoutBounds());
    }

    public static double computeBottomAnchor(Node node) {
        return computeBottomAnchor(node, node.getLayoutBounds());
    }

    //-------------------------------------------------------------------------
    //
    // Helper methods
    //
    //-------------------------------------------------------------------------

    static boolean isInAnchorPane(Node n) {
        // True only when the direct parent is an AnchorPane. The isAnchored checks below look only
        // at the node's own constraints and do not require this.
        return n.getParent() instanceof AnchorPane;
    }

    static boolean isAnchoredLeft(Node n) {
        return AnchorPane.getLeftAnchor(n) != null;
    }

    static boolean isAnchoredRight(Node n) {
        return AnchorPane.getRightAnchor(n) != null;
    }

    static boolean isAnchoredTop(Node n) {
        return AnchorPane.getTopAnchor(n) != null;
    }

    static boolean isAnchoredBottom(Node n) {
        return AnchorPane.getBottomAnchor(n) != null;
    }

    /**
     * The four anchors of a node (its AnchorPane constraints), as the older FXD files save them:
     * one metadata entry per anchor that is set.
     */
    public enum Anchor {
        LEFT, RIGHT, TOP, BOTTOM;

        /** Name of the metadata entry that holds this anchor. */
        public String saveAnchorName() {
            // The first letter stays upper case and the rest is lower-cased: LEFT gives
            // "anchorLeft" and BOTTOM gives "anchorBottom".
            return "anchor" + name().charAt(0) + name().substring(1).toLowerCase();
        }

        /** The anchor's distance, or null when it is not set. */
        public Double getFor(Node n) {
            // The default branch serves BOTTOM, the only constant not named in a case.
            switch (this) {
                case LEFT:
                    return AnchorPane.getLeftAnchor(n);
                case RIGHT:
                    return AnchorPane.getRightAnchor(n);
                case TOP:
                    return AnchorPane.getTopAnchor(n);
                default:
                    return AnchorPane.getBottomAnchor(n);
            }
        }

        public void setFor(Node n, double value) {
            switch (this) {
                case LEFT:
                    AnchorPane.setLeftAnchor(n, value);
                    break;
                case RIGHT:
                    AnchorPane.setRightAnchor(n, value);
                    break;
                case TOP:
                    AnchorPane.setTopAnchor(n, value);
                    break;
                default:
                    AnchorPane.setBottomAnchor(n, value);
                    break;
            }
        }

        /** The anchors set on the node. */
        public static EnumSet<Anchor> getAnchors(Node n) {
            // The set follows declaration order and is empty when no anchor is set.
            final EnumSet<Anchor> anchors = EnumSet.noneOf(Anchor.class);
            for (Anchor a : values()) {
                if (a.getFor(n) != null) {
                    anchors.add(a);
                }
            }
            return anchors;
        }
    }
}
