package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Class providing support for drag functionality in layer panel
 */
public class ElementNodeDragSupport {
    /**
     * Starts true so that only the first dragged event builds the drag visual and context; later
     * events just move it.
     */
    private boolean firstDrag = true;
    /**
     * Static, so at most one drag is live across all element nodes; release or cancel clears it.
     */
    private static NodeView.TreeDragContext dragContext;
    /**
     * Shared handler; reset to null by every cancel, so the next request builds a fresh one.
     */
    private static ElementNodeDragSupport currentElementDragSupport = null;
    private final ElementNode elementNode;
    
    /**
     * Get the current drag support handler (if one exists). The current handler will be
     * cancelled when a handler for another element node is requested.
     * 
     * @param elementNode The Element node for the request
     * @param me The MouseEvent that will trigger the drag
     * 
     * @return The ElementDragSupport for the requested ElementNode.
     */
    public static ElementNodeDragSupport getCurrentElementDragSupport(ElementNode elementNode, MouseEvent me) {
        if (currentElementDragSupport == null) {
            currentElementDragSupport = new ElementNodeDragSupport(elementNode);

        } else if (currentElementDragSupport.elementNode != elementNode) {
            cancelDragOperation(me);
            currentElementDragSupport = new ElementNodeDragSupport(elementNode);
        }

        return currentElementDragSupport;
    }
    
    private ElementNodeDragSupport(ElementNode elementNode) {
        this.elementNode = elementNode;
    }

    /**
     * This method will be added to mouse dragged event handler to track mouse
     * dragging events. On the first drag event the drag of the element-node
     * starts; later events move the drag visual.
     * 
     * @param e MouseEvent info
     */
    public void handleMouseDrag(MouseEvent e) {
        if (firstDrag) {
            // we start to drag an element from layer
            firstDrag = false;
            NodeModel.Transferable transferable = new ElementNodeTransferable();
            // If building the visual throws or returns null, a plain outlined rectangle the size
            // of this node is shown instead.
            Node visual = null;
            try {
                visual = transferable.createVisual();
            } catch (Exception ex) {
                System.err.println("Error dragging " + ex);
            }
            if (visual == null) {
                Bounds bounds = elementNode.getBoundsInLocal();
                Rectangle rect = new Rectangle(bounds.getWidth(), bounds.getHeight());
                rect.setId("DndRectangle");
                rect.setFill(Color.TRANSPARENT);
                rect.setStroke(Style.ACCENT_COLOR);
                rect.setStrokeWidth(2.0);
                rect.setArcWidth(5.0);
                rect.setArcHeight(5.0);
                visual = rect;
            }
            else
                visual = CssUtils.styleDragVisual(elementNode.getFrame(), visual);

            // The context is stored statically so the later dragged and released events, which may
            // arrive through other handlers, reach it.
            dragContext = new MyDragContext(visual);
            dragContext.setTransferable(transferable);
            dragContext.setScene(elementNode.getScene());
            dragContext.show(elementNode.getScene(), e);
        } else if (dragContext != null) {
            dragContext.drag(e);
        }
    }

    /**
     * This function will be added to mouse release event handler to finish
     * the drag element-node action.
     * 
     * @param e MouseEvent info
     */
    public void handleMouseRelease(MouseEvent e) {
        // Finishes the drop normally, then clears the context so the cancel below does not finish
        // it again as cancelled.
        if (dragContext != null) {
            dragContext.finish(elementNode.getScene(), e);
            dragContext = null;
        }
        // Always clears the shared handler, so the next press starts a new drag with firstDrag
        // true again.
        cancelDragOperation(e);
    }

    /**
     * This function will be added to mouse move event handler to cancel drag
     * action. if this function called, it means mouse is moved and we should
     * cancel the drag action
     * 
     * @param e MouseEvent info
     */
    public void handleMouseMove(MouseEvent e) {
        // A plain move means no button is held, so any drag still recorded is abandoned.
        cancelDragOperation(e);
    }

    /**
     * Cancel the drag operation.
     * 
     * @param e The MouseEvent that will trigger the cancellation.
     */
    public static void cancelDragOperation(MouseEvent e) {
        if (dragContext != null) {
            // The scene comes from the event source because this method is static and has no
            // element node to ask; the true flag marks the finish as a cancel.
            dragContext.finish(((Node) e.getSource()).getScene(), e, true);
            dragContext = null;
        }

        currentElementDragSupport = null;
    }

    /**
     * Drag context that keeps the horizontal translation of the drag visual unchanged.
     */
    private class MyDragContext extends NodeView.TreeDragContext {
        MyDragContext(Node shape) {
            super(shape);
        }

        @Override
        protected void positionDragShape(Node shape, MouseEvent e) {
            // Saves the horizontal translation before the superclass positions the shape and
            // restores it afterwards, so the visual only follows the mouse vertically.
            double x = getVisual().getTranslateX();
            super.positionDragShape(shape, e);
            getVisual().setTranslateX(x);
        }
    }

    /**
     * Data model for dragging element nodes.
     */
    private class ElementNodeTransferable extends NodeModel.Transferable {
        private Element[] selectedElements;

        ElementNodeTransferable() {
            // Defaults to the whole project selection; a press on an unselected node drags just
            // that node.
            selectedElements = SelectionContext.selectedElements(elementNode.getFrame().getProject().getSelection().getSelection());
            if (!elementNode.isSelected()) {
                // in this case if element node is not selected, we drag move this one element-node
                selectedElements = new Element[] {
                    elementNode.getElement()
                };
            }

            setMimeType("application/elementNode");
        }

        @Override
        public Node createVisual() {
            Frame frame = elementNode.getFrame();
            String id = elementNode.elementNodePanel.getGlobalID();
            // create drag visual
            Group group = new Group();
            group.setLayoutX(0.0);
            group.setLayoutY(0.0);
            for(Element e : selectedElements) {
                // Looks up each element's panel within the same top level tree as this node, so
                // the outlines match the rows shown there.
                ElementNode node = ElementNodePanel.searchElementNodePanel(id, frame, e).getElementNode();
                group.getChildren().add(dragedNode(node));
            }
            return CssUtils.styleDragVisual(frame, group);
        }

        @Override
        public Object getData() {
            return selectedElements;
        }

        private Node dragedNode(ElementNode node) {
            // Outlines sit at each row's scene position, so the group overlays the rows it stands
            // for.
            final Point2D p = node.localToScene(0.0, 0.0);
            final Rectangle nodeRec = new Rectangle(p.getX(), p.getY(),
                    node.getBackgroundRectangle().getWidth(), node.getBackgroundRectangle().getHeight());
            nodeRec.setFill(Color.TRANSPARENT);
            nodeRec.setOpacity(0.6f);

            nodeRec.setStroke(Style.ACCENT_COLOR);
            nodeRec.setStrokeWidth(2.0);
            nodeRec.setArcWidth(5.0);
            nodeRec.setArcHeight(5.0);
            return nodeRec;
        }
    }

}
