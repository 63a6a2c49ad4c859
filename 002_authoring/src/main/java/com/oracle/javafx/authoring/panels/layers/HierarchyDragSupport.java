/*
 * Turns mouse events on a tree into a drag-and-drop session for one item. The first drag event for
 * an item builds a translucent preview, wraps the item in a Transferable with a fixed MIME type,
 * and shows a TreeDragContext on the frame's scene. Later drag events move the context, a release
 * finishes it, and a mouse move or a switch to another item cancels it. The drag context is static
 * and so shared by every instance, while the first-drag flag and the current item belong to each
 * instance.
 */
package com.oracle.javafx.authoring.panels.layers;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.controls.TreeDragContext;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.resource.TreeViewSelection;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;

public class HierarchyDragSupport {
    
    private static TreeDragContext dragContext;
    
    /**
     * Stays true until a preview has been shown. cancelDragOperation sets it back, so the next
     * drag event starts a new session.
     */
    private boolean firstDrag = true;

    private final Frame frame;
    private final TreeView<?> treeView;

    /**
     * Sets the height of the preview outline and the offset used to center the preview on the row.
     */
    private final double elementHight;
    
    /**
     * Holds the item of the current session. cancelDragOperation leaves it unchanged, so it only
     * switches when a different item is dragged.
     */
    private TreeItem<?> selected = null;

    public HierarchyDragSupport(Frame frame, final TreeView<?> treeView, double elementHight) {
        this.frame = frame;
        this.treeView = treeView;
        this.elementHight = elementHight;
    }
    
    // ------------------------------------ Mouse Events -------------------------------------------------------
    
    public void handleMouseDrag(MouseEvent me, TreeItem<?> selected) {

        // An item whose named slot may not be set to null is refused, and any running session is
        // ended.
        if (!accepts(selected)) {
            cancelDragOperation(me);
            return;
        }

        if (this.selected != selected) {
            // New session starts
            cancelDragOperation(me);
            this.selected = selected;
        }
        
        // While the item is being edited, firstDrag stays true, so each drag event checks again
        // until editing ends.
        if (firstDrag) {
            // First drag process
            boolean allowed = true;
            Object value = selected.getValue();
            // No drag while the item is being edited
            if (value instanceof ItemPresentation) { 
                allowed = !((ItemPresentation)value).isEditing();
            }
                
            if (allowed) {
                Group visual = new Group();
                visual.getChildren().add(draggedNode(selected, me));
                visual.setOpacity(0.8);
                Transferable transferable = new Transferable() {
                    @Override
                    public Object getData() {
                        return selected;
                    }
                };
                transferable.setMimeType("LayerPanel_DND");

                dragContext = new TreeDragContext(visual);
                dragContext.setTransferable(transferable);
                dragContext.setScene(frame.getScene());

                dragContext.show(frame.getScene(), me);
                firstDrag = false;
            }
        } else {
            // In process of dragging
            if (dragContext != null) {
                dragContext.drag(me);
            }
        }
    }

    /**
     * Finishes with the frame's scene. The cancel call that follows then finds no context and only
     * resets firstDrag.
     */
    public void handleMouseRelease(MouseEvent e) {
        if (dragContext != null) {
            dragContext.finish(frame.getScene(), e);
            dragContext = null;
        }

        // Always reset the drag state
        cancelDragOperation(e);
    }

    public void handleMouseMove(MouseEvent e) {
        // A move ends any partial drag process
        cancelDragOperation(e);
    }

    /**
     * Ends the session through finish with the extra true flag, using the scene of the event
     * source, which must be a Node.
     */
    public void cancelDragOperation(MouseEvent e) {
        if (dragContext != null) {
            dragContext.finish(((Node)e.getSource()).getScene(), e, true);
            dragContext = null;
        }

        firstDrag = true;
    }
    
    // ------------------------------------------------------------------------------------------------------------------------------
    private Node draggedNode(TreeItem<?> e, MouseEvent me) {
        double centerY;

        Node node = TreeViewSelection.getNode(e);
        centerY = TreeViewSelection.getCenterY(e);

        if ((node != null) && !(centerY < 0)) {
            centerY = node.localToScene(0, centerY).getY();
        } else {
            centerY = me.getSceneY();
        }

        Rectangle nodeRec = RectangleBuilder.create().width(treeView.getWidth()).height(elementHight).fill(Color.TRANSPARENT).stroke(Style.ACCENT_COLOR).strokeWidth(1).build();

        Label id;
        if (e instanceof HierarchyItem) {
            id = new Label(((HierarchyItem)e).getFxObj().getClass().getSimpleName());
        } else {
            if (e.getValue() instanceof Labeled) {
                id = new Label(((Labeled)e.getValue()).getText());
            } else {
                // TODO: i18n
                id = new Label("Dragged node");
            }
        }
        id.relocate(2, 2);

        Group group = new Group(new Node[] { id, nodeRec });
        group.relocate(treeView.localToScene(0, 0).getX(), centerY - (elementHight / 2));

        return group;
    }

    /**
     * Only HierarchyItems with a named reference are tested, and the parent definition must allow
     * their slot to be set to null. Every other item is accepted.
     */
    private boolean accepts(TreeItem<?> dragged) {
        boolean accepted = true;
        if ((dragged instanceof HierarchyItem) && (((HierarchyItem)dragged).getRef() instanceof ComponentNamedReference)) {
            ComponentNamedReference ref = (ComponentNamedReference)((HierarchyItem)dragged).getRef();
            ComponentDefinition parentDefinition = ref.getParentDefinition();
            ComponentDefinition.ChildName named = ref.getChildName();
            return parentDefinition.canSetNamedChild(ref.getParentComponent(), named, null);
        }

        return accepted;
    }
 
}
