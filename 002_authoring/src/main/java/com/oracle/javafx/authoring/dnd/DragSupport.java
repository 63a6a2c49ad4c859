/*
 * Builds and moves the floating visual for dragging a list of nodes. On the first drag event of a
 * gesture, the list is wrapped in a ComponentTransferable and a visual is built, either grouped
 * per-node visuals or a fallback rectangle, then shown through a TreeDragContext on the frame's
 * scene. Later drag events move that context; a release finishes it; a mouse move or a change of
 * the dragged list aborts it. The context is static, so all instances share one drag at a time.
 */
package com.oracle.javafx.authoring.dnd;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.internal.Selectable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.shape.RectangleBuilder;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class DragSupport {

    // firstDrag lasts for a while. I.e. until ALL mouse buttons have been
    // released!!
    private boolean firstDrag = true;
    /**
     * Being static, a drag started by one instance can be finished or aborted by another.
     */
    private static NodeView.TreeDragContext dragContext; // persists between select and release for multi-selection Drag
    private final Frame frame;
    private final Object type;
    private DnDGlass dndGlass = null;
    /**
     * Holds the list from the previous drag event, which each new list is compared against.
     */
    private List<Node> selectedList = new ArrayList<>();

    private Node visual = null;

    public DragSupport(Frame frame, Object type) {
	this.frame = frame;
	this.type = type;
    }

    public void handleMouseDrag(MouseEvent e, List<Node> selectedList) {
	if (selectedList == null || selectedList.isEmpty()) {
	    return;
	}
	// The comparison is element by element and order-sensitive. A different list aborts the
	// current drag and resets firstDrag, so the new list starts a fresh drag on this same event.
	if (! Arrays.deepEquals(this.selectedList.toArray(), selectedList.toArray() ) ) {
	    cancelDragOperation(e);
	    this.selectedList = selectedList;
	}
	
	if (firstDrag) {
	    firstDrag = false;
	    
	    NodeModel.Transferable transferable = new ComponentTransferable(this.selectedList, type);
	    
	    visual = null;
	    // If building the visual fails, the error is printed and the outline rectangle below is
	    // used instead.
	    try {
		visual = transferable.createVisual();
	    } catch (Exception ex) {
		System.err.println("Error dragging " + ex);
	    }
	    if (visual == null) {
		Rectangle rect = new Rectangle(100, 20);
		rect.setId("DndRectangle");
		rect.setFill(Color.TRANSPARENT);
		rect.setStroke(com.oracle.javafx.authoring.Style.ACCENT_COLOR);
		rect.setStrokeWidth(2.0);
		rect.setArcWidth(5);
		rect.setArcHeight(5);
		visual = rect;
	    } else {
		visual = CssUtils.styleDragVisual(frame, visual);
	    }

	    // The visual, transferable and scene are all set before show, which places the visual
	    // using this event.
	    dragContext = new MyDragContext(visual);
	    dragContext.setTransferable(transferable);
	    dragContext.setScene(frame.getScene());
	    dragContext.show(frame.getScene(), e);
	} else if (dragContext != null) {
	    dragContext.drag(e);
	}
    }

    public void setdnDGlass(DnDGlass dndGlass) {
	this.dndGlass = dndGlass;
    }

    public void handleMouseRelease(MouseEvent e) {
	if (dragContext != null) {
	    // This is the normal finish without the abort flag. The cancel that follows then finds no
	    // context and only resets firstDrag.
	    dragContext.finish(frame.getScene(), e);
	    dragContext = null;
	}
	cancelDragOperation(e);
    }

    public void handleMouseMove(MouseEvent e) {
	cancelDragOperation(e);
    }

    public void cancelDragOperation(MouseEvent e) {
	if (dragContext != null) {
	    // abort
	    dragContext.finish(((Node)e.getSource()).getScene(), e, true);
	    dragContext = null;
	}
	firstDrag = true;
    }

    private class MyDragContext extends NodeView.TreeDragContext {
	public MyDragContext(Node visual) {
	    super(visual);
	}
    }

    /**
     * The carried data is the node list itself, and the mime type is whatever type object DnDGlass
     * was given.
     */
    private class ComponentTransferable extends NodeModel.Transferable {

        private final List<Node> selectedList;

        public ComponentTransferable(List<Node> selectedList, Object type) {
            this.selectedList = selectedList;
            setMimeType(type);
        }

        @Override
        public Node createVisual() {

            Group group = new Group();

            for (Node n : selectedList) {
                group.getChildren().add(draggedNode(n));
            }
            // Each child is already placed at its node's scene position, so the group reproduces
            // the layout of the selection.
            return CssUtils.styleDragVisual(frame, group);
        }

        @Override
        public Object getData() {
            return selectedList;
        }
    }
    
    /**
     * A Selectable's own dragging visual is used when it provides one. Otherwise the fallback is a
     * label with the node's id, or a default text, over a translucent outline. Either way the
     * visual is moved to the node's scene origin.
     */
    private Node draggedNode(Node node) {
        Node visual = null;
        
        Bounds bounds = node.getLayoutBounds();
        Point2D p = node.localToScene(0, 0);
        if (node instanceof Selectable) {
            visual = ((Selectable) node).getDraggingVisual();
        }
        if (visual == null) {
            Text id = node.getId() != null ? new Text(node.getId()) : new Text("Dragged node");
            id.setFill(Style.TEXT_PAINT);
            id.setY(12);
            id.setX(6);
            Rectangle nodeRec = RectangleBuilder.create()
                    .width(node.prefWidth(bounds.getWidth()))
                    .height(node.prefHeight(bounds.getHeight()))
                    .fill(Color.TRANSPARENT)
                    .opacity(0.6)
                    .stroke(Style.ACCENT_COLOR)
                    .strokeWidth(2)
                    .arcWidth(5)
                    .arcHeight(5)
                    .build();
            Group group = new Group();
            group.getChildren().setAll(id, nodeRec);
            visual = group;
        }
        visual.relocate(p.getX(), p.getY());
        // Half opacity is applied to every visual, including those supplied by a Selectable.
        visual.setOpacity(0.5);
        return visual;
    }
}
