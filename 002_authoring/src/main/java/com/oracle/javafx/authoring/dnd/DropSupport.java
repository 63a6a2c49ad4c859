package com.oracle.javafx.authoring.dnd;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeModel.DragContext;
import com.oracle.javafx.authoring.internal.Selectable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Handles drop interactions for a GlassedContainer.
 */
public class DropSupport implements NodeModel.DropTarget {

    /**
     * Contract between DropSupport and the list-like view it serves; getList() must return the
     * rows in the order used for drop indexes.
     */
    public interface GlassedContainer {
        
        public List<Node> getList();
        public boolean acceptType(Object mimeType);
        public boolean accept(Node node, Object data, Object mimeType);
        public double getWidth();
        public double getSceneX();
        public boolean drop(Object data, Node location);
        public boolean drop(Object data, int index);
        public boolean identical(Node n1, Node n2);
        
    }
    
    // Half the height of the drop zone shown between rows
    private static final double DROP_ZONE_HALF_HEIGHT = 3.0;

    // Visual feedback for drop interactions
    private final Rectangle dropZone = new Rectangle();
    
    // Records the location where drop will occur
    // either on (within) a particular row 
    // or in the space between between above and below
    private Node above;
    private Node within;
    private Node below;
    /**
     * Insertion index for a drop between rows, or -1 when the drop lands on the "within" row.
     */
    private int dropIndex;

    // Probably best to retrieve this from the container
    private final Frame frame;
    private final GlassedContainer container;
    // Used for adjusting the selection following a drop
    private DnDGlass dndGlass;

    public DropSupport(Frame frame, GlassedContainer container) {
        
        // Create the visual feedback drop zone
        dropZone.setArcHeight(5.0);
        dropZone.setArcWidth(5.0);
        dropZone.setHeight(DROP_ZONE_HALF_HEIGHT * 2.0);
        dropZone.setFill(Color.WHITE);
        dropZone.setOpacity(0.6f);
        
        dropIndex = -1;
        dndGlass = null;

        this.frame = frame;
        this.container = container;
    }

    public GlassedContainer getGlassedContainer() {
        return container;
    }
    
    public Frame getFrame() {
        return frame;
    }
    
    public void setDnDGlass(DnDGlass dndGlass) {
        this.dndGlass = dndGlass;
    }

    @Override
    public boolean enter(MouseEvent e, DragContext context) {
        // Entry asks only whether the data may go into this container (NodeModel.DropTarget); the
        // drag context refuses a target for as long as the mouse stays over it, so where the data
        // may go is left to each drag step.
        return container.acceptType(context.getTransferable().getMimeType());
    }

    @Override
    public void exit(MouseEvent e, DragContext context) {
        clear();
    }

    
    private void clear() {
        // hide drop zone
        if ( dropZone.getParent() != null ) {
            frame.removeDnDVisual(dropZone);
        }

        above = null;
        within = null;
        below = null;
    }
    
    @Override
    public boolean drag(MouseEvent me, DragContext context) {
        
        if ( !acceptDrop(me, context) ) {
            clear();
            return false;
        }

        setDropZone(me, context);
        return true;
    }

    
    @Override
    public void drop(MouseEvent me, double offsetX, double offsetY, DragContext context) {
        
        Object data = null;
        try {
            // The drop uses the position stored by the last drag step, so the pointer location of
            // this event is not read again.
            data = context.getTransferable().getData();
        } catch (Exception e) {
            System.err.println("---Impossible? " + e);
            e.printStackTrace();
            return;
        }

        boolean dropped = false;
        // -1 is set by setDropZone when the pointer is on a row, so the data goes to that row
        // rather than to an index.
        if ( dropIndex == -1 ) {
            dropped = container.drop(data, within);
        } else {
            // Use index
            dropped = container.drop(data, dropIndex);
        }
        
        // Cleared before the selection is rebuilt so the drop zone does not stay on screen after
        // the drop.
        clear();

        if ( dropped && dndGlass != null && 
                !dndGlass.getSelectionManager().getSelectedList().isEmpty() ) {
            
            // Get the node containing the Selectable
            Node oldBased = (Node)dndGlass.getSelectionManager().getBased();
            
            // Create the new selection...
            List<Node> droppedList = (List<Node>)data;
            // Selection is rebuilt from the container's current rows, matched with identical(),
            // since the dropped nodes themselves need not be the ones now in the list.
            List<Selectable> newSelected = new ArrayList<>(droppedList.size());
            
            List<Node> newContained = container.getList();
            Node newBased = null;
            
            // For each dropped node...
            for ( Node n : droppedList ) {
                for ( Node newNode : newContained ) {
                    // Identical?
                    if ( container.identical(n, newNode) ) {
                        // Bingo!
                        newSelected.add((Selectable)newNode);
                        
                        // The based selection...
                        if ( container.identical(oldBased, newNode)) {
                            newBased = newNode;
                        }
                        // Only the first matching row is taken for each dropped node.
                        break;
                    }
                }
            }
                        
            final Selectable based = (Selectable)newBased;
            
            // Run this later to give the table updates a chance...
            Platform.runLater(
                    new Runnable() {
                
                @Override
                public void run() {
                    dndGlass.getSelectionManager().select(based, newSelected);
                }
            });
        }
    }

    /**
     * Classifies every row against the pointer's scene Y. For a row at y=100 with preferred height
     * 40, a pointer below 110 (y + height/4) makes it a candidate for "above". A pointer above 100
     * makes it a candidate for "below". A pointer between 100 and 110 makes it "within" if the
     * container accepts the data there. Of several candidates, the nearest row on each side is
     * kept.
     */
    private void updateWhere(MouseEvent me, DragContext context) {
        
        above = null;
        within = null;
        below = null;

        Object data = null;
        try {
            data = context.getTransferable().getData();
        } catch (Exception ee) {
            System.err.println("---Impossible? " + ee);
            ee.printStackTrace();
            return;
        }
        for (Node n : container.getList()) {
            double y = n.localToScene(0.0D, 0.0D).getY();
            double height = n.prefHeight(-1.D);
            // Comparisons use scene coordinates, so rows in scrolled or nested parents still
            // compare with the pointer.
            if (y + height / 4.0D < me.getSceneY()) {
                if ((above == null) || (y > above.localToScene(0.0D, 0.0D).getY())) {
                    above = n;
                }
            } else if (y + height * (0.0D) > me.getSceneY()) {
                if ((below == null) || (y < below.localToScene(0.0D, 0.0D).getY())) {
                    below = n;
                }
            } else if (container.accept(n, data, context.getTransferable().getMimeType())) {
                within = n;
            } else if (y + height / 2.0D < me.getSceneY()) {
                above = n;
            } else {
                below = n;
            }
        }
    }

    // Returns true if the drag object is included in the container list.
    private boolean include(Object data) {
        
        boolean ret = false;
        List<Node> list = container.getList();
        if (data instanceof List) {
            for (Object o : (List)data) {
                if (list.contains(o)) {
                    ret = true;
                    break;
                }
            }
        } else {
            ret = list.contains(data);
        }
        return ret;
    }
    
    // Sort the selected items with the order they appear in the container list
    // Returns the sorted list, or null when the container span from the first
    // selected item up to the last one has at least as many items as the
    // selection, i.e. when other rows lie between the selected items.
    // Returns a list with one element if the list contains just one element
    private List<Object> sort(Object obj) {
        
        List<Object> retList = new ArrayList<>();
        
        if ( ! (obj instanceof List)) {
            retList.add(obj);
        } else {
            
            // The dragged list
            List<Node> objList = (List<Node>)obj;
            
            // Check if list contains just one object
            if (objList.size() == 1) {
                retList.add(objList.get(0));
            } else {
                
                // Sort the list of all objects in the container
                SortedSet<Node> sortedContainedList = new TreeSet<>(nodeComparator);
                sortedContainedList.addAll(container.getList());
                
                // Sort the list of dragged objects in the container
                SortedSet<Node> sortedSelectedList = new TreeSet<>(nodeComparator);
                sortedSelectedList.addAll(objList);
                
                // Compare the container span (last selected item excluded) with the selection
                SortedSet<Node> subSet = sortedContainedList.subSet(
                        sortedSelectedList.first(), sortedSelectedList.last());
                if ( subSet.size() < sortedSelectedList.size() ) {
                    retList.addAll(sortedSelectedList);
                } else {
                    retList = null;
                }
            }
        }
        
        return retList;
    }
    
    /**
     * Accepts when the type is supported and either the data is not already in this container or
     * the drop point does not sit directly next to a dragged row. Dropping next to a dragged row
     * would leave the order unchanged.
     */
    protected boolean acceptDrop(MouseEvent me, DragContext context) {
        
        Object mimeType = context.getTransferable().getMimeType();
        if (!container.acceptType(mimeType) ) {
            return false;
        }
        
        Object data = null;
        try {
            data = context.getTransferable().getData();

            // Check if drag object is included in this list. 
            if ( !include(data) ) {
                // Data from elsewhere can be dropped anywhere.
                return true;
            }
        } catch (Exception ee) {
            // A failure reading the data rejects the drag rather than propagating.
            return false;
        }
      
        List<Object> sorted = sort(data);
        if ( sorted == null ) {
            // Any drop point is okay
            return true;
        }
        
        updateWhere(me, context);
        if (within != null) {
            return true;
        }

        return !(sorted.contains(above) || sorted.contains(below));
    }

    /**
     * Positions the feedback rectangle and records dropIndex. It must run after updateWhere,
     * because it relies on above, within and below.
     */
    private void setDropZone(MouseEvent me, DragContext context) {
        
        double dy = 0.0D;
        double y = 0.0D;
        
        updateWhere(me, context);
        if (within != null) {
            // Dropping within row
            Point2D p = within.localToScene(0, 0);
            Bounds bounds = within.getBoundsInParent();
            dy = within.prefHeight(bounds.getHeight());
            y = p.getY();
            
            // If drop within a row, the drop index is -1
            dropIndex = -1;
            
        } else if ((above != null) && (below != null)) {
            
            double aboveHeight = above.prefHeight(-1.0);
            Point2D aboveP = above.localToScene(0, 0);
            Point2D belowP = below.localToScene(0, 0);
            // With the row above at y=0 and height 20, and the row below at y=30, the 10-pixel gap
            // is filled from y=20. Gaps of 1 pixel or less use a fixed band 6 pixels high, centred
            // on the top of the lower row.
            if (belowP.getY() - aboveP.getY() - aboveHeight > 1.0) {
                dy = belowP.getY() - aboveP.getY() - aboveHeight;
                y = belowP.getY() - dy;
            } else {
                dy = DROP_ZONE_HALF_HEIGHT * 2;
                y = belowP.getY() - DROP_ZONE_HALF_HEIGHT;
            }
            
            // Grab the drop index
            dropIndex = container.getList().indexOf(below);
            
        } else if (above != null) {
            
            Point2D p = above.localToScene(0, 0);
            dy = DROP_ZONE_HALF_HEIGHT * 2;
            y = p.getY() + above.prefHeight(-1.0) - DROP_ZONE_HALF_HEIGHT;
            
            // Set the drop index to the child after the "above" node
            dropIndex = container.getList().indexOf(above) + 1;
            
        } else if (below != null) {
            
            Point2D p = below.localToScene(0, 0);
            
            dy = DROP_ZONE_HALF_HEIGHT * 2;
            y = p.getY() - DROP_ZONE_HALF_HEIGHT;
            
            // Set the drop index to the child before the "below" node
            dropIndex = container.getList().indexOf(below);
            
        } else {
            System.out.println("---jsl-setDropZone no setting?");
            dropIndex = 0; // no rows: the drop goes to the start of the empty list
            clear();
            return;
        }

        // The rectangle spans the full container width and is placed in scene coordinates, as a
        // visual managed by frame.
        dropZone.setWidth(container.getWidth());
        dropZone.setHeight(dy);
        dropZone.setLayoutX(container.getSceneX());
        dropZone.setLayoutY(y);

        // Added only once; clear() removes it again.
        if (dropZone.getParent() == null) {
            frame.addDnDVisual(dropZone);
        }
    }
    
    private final Comparator<Node> nodeComparator
            = new Comparator<Node>() {
                @Override
                public int compare(Node node1, Node node2) {
                    // Returns the sign of the Y difference instead of casting it to int, so that
                    // gaps under one pixel are not reported as equal.
                    double d = node1.localToScene(0, 0).getY()
                            - node2.localToScene(0, 0).getY();
                    int ret = 0;
                    if (d < 0) {
                        ret = -1;
                    } else if (d > 0) {
                        ret = 1;
                    }
                    return ret;
                }
            };
}
