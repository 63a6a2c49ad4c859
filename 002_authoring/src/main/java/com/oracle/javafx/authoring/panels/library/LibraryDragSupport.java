package com.oracle.javafx.authoring.panels.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.controls.TreeDragContext;
import com.oracle.javafx.authoring.css.CssUtils;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;

/**
 * Support dragging for LibraryPanel using a TreeDragContext.
 */
public class LibraryDragSupport {

    /**
     * Static, so one drag context is shared by every instance; finishing or cancelling in any
     * panel clears it for all of them.
     */
    private static TreeDragContext dragContext;

    /**
     * True until the first drag event of a gesture builds the context; reset to true only by
     * cancelDragOperation.
     */
    private boolean firstDrag = true;
    private final Frame frame;
    private final ListView<?> listView;
    private final double elementHeight;

    /**
     * Create a new **LibraryDragSupport** for the given frame, List View and height.
     */
    public LibraryDragSupport(Frame frame, ListView<?> listView, double elementHeight) {
        this.frame = frame;
        this.listView = listView;
        this.elementHeight = elementHeight;
    }

    /**
     * Handle a mouse drag in the library panel, that may be the start of a new drag operation, or
     * in progress of the current drag opertaion.
     */
    public void handleMouseDrag(MouseEvent me, Label label) {
        // The list also holds plain category labels, which cannot be dragged, and the selection
        // may be null.
        if (label == null || !(label instanceof LibraryLabel)) {
            return;
        }
        
        if (firstDrag) {
            // The first time a drag event is fired,
            // the DragContext is created and the
            // Dragboard is filled.
            final LibraryLabel draggedItem = (LibraryLabel) label;
            final Transferable transferable = draggedItem.createTransferable();

            // try the transferable to do the work
            Node visual = null;
            // A failing createVisual must not abort the drag, so any exception just leads to the
            // fallback visual.
            try {
                visual = transferable.createVisual();
            } catch (Exception ex) {
                // ignored, fall back to the default visual below
            }
            if (visual == null) {
                // transferable did not provide a visual
                // so we use the default drawing or the graphic
                // from the item
                visual = draggedItem.getGraphic();
                if (visual == null) {
                    visual = draggedNode(draggedItem, me);
                }

            } else {
                // transferable provided a visual, so style it
                // appropriately
                visual = CssUtils.styleDragVisual(frame, visual);

            }

            // The context is built once per gesture; later drag events only move it through
            // drag(me).
            dragContext = new TreeDragContext(visual);
            dragContext.setTransferable(transferable);
            dragContext.setScene(frame.getScene());
            dragContext.show(frame.getScene(), me);
            firstDrag = false;

        } else if (dragContext != null) {
            dragContext.drag(me);
        }
    }

    /**
     * Handle the release of the drag and follow it up with the cancel handler.
     */
    public void handleMouseRelease(final MouseEvent e) {
        if (dragContext != null) {
            dragContext.finish(frame.getScene(), e);
            dragContext = null;
        }
        // Called even after finish, so firstDrag is reset and the next drag builds a fresh
        // context.
        cancelDragOperation(e);
    }

    /**
     * Cancel the drag operation when the mouse is moved over the panel.
     */
    public void handleMouseMove(final MouseEvent e) {
        cancelDragOperation(e);
    }

    /**
     * Cancel the drag operation
     */
    public void cancelDragOperation(final MouseEvent e) {
        if (dragContext != null) {
            // Uses the scene of the event source rather than the frame scene; the extra true
            // argument marks this finish as a cancel.
            dragContext.finish(((Node) e.getSource()).getScene(), e, true);
            dragContext = null;
        }
        // make sure (after the finished callback is fired),
        // that a new DragContext is created.
        firstDrag = true;
    }

    private Node draggedNode(LibraryLabel label, MouseEvent me) {
        // Scene Y of the label's vertical centre, used to centre the outline on the dragged row.
        double localY = label.localToScene(0, label.getLayoutBounds().getHeight() / 2).getY();
        // A negative Y falls back to the pointer's scene Y; otherwise the value is mapped through
        // localToScene a second time.
        localY = (label == null || localY < 0) ? me.getSceneY() : label.localToScene(0, localY).getY();
        // Outline as wide as the list and one element high, with a 2 pixel accent stroke and 5
        // pixel rounded corners.
        Rectangle nodeRec = RectangleBuilder.create().width(listView.getWidth()).height(elementHeight)
                .fill(Color.TRANSPARENT).stroke(Style.ACCENT_COLOR).strokeWidth(2.0).arcWidth(5).arcHeight(5).build();
        Label id = new Label(label.getText());
        // Keeps the copied text at the label's horizontal offset inside the list, 2 pixels from
        // the top of the outline.
        double listViewX = listView.sceneToLocal(label.localToScene(0, 0)).getX();
        id.relocate(listViewX, 2);
        Group group = new Group(id, nodeRec);

        double listViewSceneX = listView.localToScene(0, 0).getX();
        group.relocate(listViewSceneX, localY - elementHeight / 2);
        // A new Group takes id and nodeRec from the relocated group, so the relocation above is
        // not carried into the returned node.
        return new Group(id, nodeRec);
    }
}
