/*
 * Shows a small preview of the selected elements. A single element becomes an image: a copy of its
 * own image, or a rendering of its node. Any other count becomes a grey text message. The
 * constructor defers building that child through Platform.runLater, and layoutChildren does
 * nothing until that has happened. A listener on the child's bounds reruns updateNode whenever
 * they change. Image previews also get a clipped CheckerBoard placed beneath them, and
 * layoutChildren sizes an image within 6-pixel insets and centers the child in the pane.
 */
package com.oracle.javafx.authoring.presenters;

import com.oracle.javafx.authoring.NodeRenderer;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.files.MediaElementFactory;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * A thumbnail preview for a list of elements, displays either
 * a single item or a label saying "nothing selected" or "multiple items".
 * 
 */
public class PreviewPresenter extends Pane {
    
    /**
     * Computes the largest scale up to 1 that fits the bounds into the pane width and the preview
     * height limit; a 400 by 100 bounds in a 200 wide pane with the 40 pixel limit gives min(1,
     * 0.5, 0.4) = 0.4. Only non-image nodes are then translated, by the negated bounds origin
     * times that scale, so content whose bounds do not start at zero is shifted back toward the
     * pane's corner.
     */
    private void updateNode(Bounds bounds) {
        double bscale = 1;
        final double maxHeight = getPreviewMaxHeight(element, getWidth());
        final double scale = Math.min(Math.min(1.0, getWidth() / bounds.getWidth()),
            maxHeight / bounds.getHeight());
        if (!(node instanceof ImageView)) {
            node.setTranslateX(-bounds.getMinX() * scale);
            node.setTranslateY(-bounds.getMinY() * scale);
            if (scale > 0.0 && scale < 1.0) {
                bscale = 1 / scale;
            } else if (bscale < 1) {
                bscale = 1;
            }
        }
    }

    public PreviewPresenter() {
        // Deferring the build lets a caller replace the element list with setElements right after
        // construction; the list is read only inside this task.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (getElements() != null && getElements().size() == 1) {
                    double w = getWidth();
                    // Before the first layout the width is still 0, so a 100-pixel width is used
                    // to size the copied or rendered image.
                    if (w == 0)
                        w = 100;
                    element = getElements().get(0);
                    Node n = element.getNode();
                    // An image view with no image yet is rendered like any other node.
                    if (n instanceof ImageView && ((ImageView) n).getImage() != null) {
                        Image image = ((ImageView) n).getImage();
                        // Requests a new layout when the image height changes, so layoutChildren
                        // recomputes the fit sizes from the new height.
                        image.heightProperty().addListener(
                                new InvalidationListener() {
                                    @Override
                                    public void invalidated(
                                            Observable valueModel) {
                                        requestLayout();
                                    }
                                });
                        // A new ImageView shares the element's Image, so the element's own node
                        // keeps its place in its own parent; a Node can have only one parent.
                        ImageView imgView = new ImageView();
                        imgView.setId("ImageView Preview");
                        imgView.setImage(image);
                        // With the fallback width this is 100 - 6 - 6 = 88; layoutChildren later
                        // overwrites both fit sizes once the pane has a real size.
                        imgView.setFitWidth(
                                Math.min(
                                        w - INSETS.getLeft() - INSETS.getRight(), w));
                        imgView.setFitHeight(
                                Math.min(
                                        getHeight() - INSETS.getTop() - INSETS.getBottom(),
                                        image.getHeight()));
                        imgView.setPreserveRatio(true);
                        node = imgView;
                    } else {
                        // Any other node is rendered by NodeRenderer at the pane width and height,
                        // so this path also ends with an ImageView as the child.
                        node = elementImageView = new ImageView();
                        elementImageView.setPreserveRatio(true);
                        elementImageView.setImage(NodeRenderer.render(element
                            .getNode(), w, getHeight(), null));
                    }
                } else {
                    // An empty list shows "nothing selected"; two or more elements show "multiple
                    // items".
                    Text text = new Text(getElements().size() == 0 ? "nothing selected" :
                            "multiple items");
                    text.setFont(Style.FONT);
                    text.setFill(Color.rgb(135, 135, 135));
                    node = text;
                }
                // The initial bounds are applied once here, and the listener below reapplies
                // updateNode each time the node's local bounds change.
                Bounds bounds = node.getBoundsInLocal();
                updateNode(bounds);
                node.boundsInLocalProperty().addListener(new InvalidationListener() {

                    @Override
                    public void invalidated(Observable valueModel) {
                        Bounds bounds = node.getBoundsInLocal();
                        updateNode(bounds);
                    }
                });
                // Only image previews get the checkerboard; it is added before the node so it is
                // painted underneath it.
                if (node instanceof ImageView) {
                    checkerBoard = new CheckerBoard();
                    checkerBoard.setSquareSize(10);
                } else {
                    checkerBoard = null;
                }
                ObservableList<Node> nodes = FXCollections.observableArrayList();
                if (checkerBoard != null) {
                    nodes.add(checkerBoard);
                }
                nodes.add(node);
                getChildren().addAll(nodes);
            }
        });
    }

    /**
     * A black path with no stroke, clipped to a rectangle that update keeps 2 pixels inside the
     * given size.
     */
    public static class CheckerBoard extends Path {

        private int squareSize;

        public CheckerBoard() {
            setFill(Color.BLACK);
            setStroke(null);
            setClip(clipRect);
        }

        /**
         * @return the squareSize
         */
        public int getSquareSize() {
            return squareSize;
        }

        /**
         * @param squareSize
         *            the squareSize to set
         */
        public void setSquareSize(int squareSize) {
            this.squareSize = squareSize;
        }

        private final Rectangle clipRect = new Rectangle();

        /**
         * Moves the clip inward 2 pixels on every side: for a 100 by 60 pane it becomes the
         * rectangle at (2, 2) sized 96 by 56. The path's current element list is returned as it
         * is.
         */
        private ObservableList<PathElement> update(double width, double height) {
            clipRect.setX(2);
            clipRect.setY(2);
            clipRect.setWidth(width - 4);
            clipRect.setHeight(height - 4);
            ObservableList<PathElement> elements = getElements();
            return elements;
        }
    }

    @Override
    protected void layoutChildren() {
        // Until the deferred constructor task has created the child there is nothing to place.
        if (node == null) {
            return;
        }
        if (getWidth() > 0 && getHeight() > 0) {
            // Space left for an image after the 6-pixel insets on each side: a 100 by 100 pane
            // leaves 88 by 88.
            double w = getWidth() - INSETS.getLeft() - INSETS.getRight();
            double h = getHeight() - INSETS.getTop() - INSETS.getBottom();
            if (checkerBoard != null)  {
                // The checkerboard's clip follows the full pane size, not the inset area.
                checkerBoard.update(getWidth(), getHeight());
            }
            if (elementImageView != null) {
            }
            // For text the layout bounds give the drawn size; image views are measured below from
            // their fit sizes instead.
            double nw = node.getLayoutBounds().getWidth();
            double nh = node.getLayoutBounds().getHeight();
            if (node instanceof ImageView) {
                ImageView iv = (ImageView)node;
                Image image = iv.getImage();
                // An ImageView without an image has nothing to size or center, so it is left where
                // it is.
                if (image == null) {
                    return;
                }
                // Fit sizes never exceed the image's own size, so small images are not enlarged;
                // an image size of 0 falls back to the whole available space.
                iv.setFitWidth(image.getWidth() > 0 ? Math.min(w, image.getWidth()) : w);
                iv.setFitHeight(image.getHeight() > 0 ? Math.min(h, image.getHeight()) : h);
                // With preserved ratio the displayed size is the smaller of each fit size and the
                // size implied by the other one: a 200 by 100 image in 88 by 88 gives nw =
                // min(176, 88) = 88 and nh = min(44, 88) = 44.
                nw = Math.min(image.getWidth() * iv.getFitHeight() / image.getHeight(), iv.getFitWidth());
                nh = Math.min(image.getHeight() * iv.getFitWidth() / image.getWidth(), iv.getFitHeight());
            } 
            // Centers the child, clamped at 0 so it never starts left of or above the pane; with
            // the numbers above, in a 100 by 100 pane, it goes to (6, 28).
            node.relocate(Math.max(0, (getWidth() - nw)/2),
                              Math.max(0, (getHeight() - nh)/2));
        }
    }

    private static final Insets INSETS = new Insets(6,6,6,6);

    
    /**
     * Starts empty, which the deferred task would show as "nothing selected" unless setElements
     * replaces the list first.
     */
    private ObservableList<Element> elements = FXCollections.observableArrayList();
    public ObservableList<Element> getElements() {
        return elements;
    }
    public void setElements(ObservableList<Element> elements) {
        this.elements = elements;
    }
    
    private static final int PREVIEW_MAX_HEIGHT = 40;
    
    /**
     * Preview media may grow as tall as the pane width; all other elements (and no element, when
     * nothing or several are selected) are limited to 40 pixels, and never less than 40.
     */
    public double getPreviewMaxHeight(Element actor, double width) {
        return actor != null && MediaElementFactory.isPreview(actor) ? Math.max(width, PREVIEW_MAX_HEIGHT) : PREVIEW_MAX_HEIGHT;
    }
    public static final String ID = "preview";
        
    /**
     * Filled in by the deferred constructor task; node stays null until then, which layoutChildren
     * checks.
     */
    private Element element;
    private Node node;
    private CheckerBoard checkerBoard;
    private ImageView elementImageView;
    
}
