package com.oracle.javafx.authoring.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Objects of this type manage multiselect interactions for the studio nodes.
*/
public class SelectionManager {

    /**
     * A SelectableContainer must return a list of nodes that 
     * implement the Selectable interface.
     * @return A List of Selectable nodes.
     */
    public interface SelectableContainer {
        public List<Node> getSelectableNodeList();
    }
    
    private final List<Selectable> selectedList = new ArrayList<Selectable>();
    private final SelectableContainer container;
    private Selectable lastBased = null;

    public SelectionManager(SelectableContainer container) {
        this.container = container;
    }
    
    /**
     * Returns the currently selected objects.
     * 
     * @return a list of Objects that implement the {@code Selectable} interface.
     */
    public List<Selectable> getSelectedList() {
        return Collections.unmodifiableList(selectedList);
    }
    
    /**
     * Returns the currently <i>based</i> object.
     * @return  The object from which a shift-click range selection
     * is extended. If there is none, returns null.
    */
    public Selectable getBased() {
        return lastBased;
    }
    
    /**
     * Clears the selectedList, and selects one object.
     * @param newBased  The object that will be selected.
    */
    public void select(Selectable newBased) {
        List<Selectable> list = new ArrayList<Selectable>(1);
        list.add(newBased);
        select(newBased, list);
    }

    /**
     * Selects the objects corresponding to the given list and
     * deselects all others.
     * @param newBased  The object that becomes the <i>based</i> object.
     * @param newSelected  A list of objects that should be selected.
    */
    public void select(Selectable newBased, List<Selectable> newSelected) {
        // Deselects items that are dropped before selecting new ones, and never calls select(true)
        // on the based item.
        for (Selectable s : selectedList) {
            if (!newSelected.contains(s)) {
                s.select(false);
            }
        }

        if (newSelected.size() > 0) {
            for (Selectable s : newSelected) {
                if (!selectedList.contains(s) &&
                        s != newBased) {
                    s.select(true);
                }
            }
        }

        // clicked() fires only when the based object actually changes.
        if (lastBased != newBased) {
            if (newBased != null) {
                newBased.clicked();
            }
            lastBased = newBased;
        }

        // The stored list is ordered top to bottom by scene Y; the comparator throws if an item is
        // not a Node. Items with equal Y compare as equal, so the TreeSet keeps only one of them.
        SortedSet<Selectable> sorted = 
                new TreeSet<Selectable>(nodeComparator);
        sorted.addAll(newSelected);
        List<Selectable> list = new ArrayList<Selectable>(sorted);
        storeSelectedList(list);
    }
    
    /**
     * Modifies the selection model to include the object {@code clicked}
     * if it wasn't already selected, deselect it if it was already selected.
     * This method embodies a variation of multiselect that supports 
     * extending the selection by a line range if <i>shift</i> is held down.
     * It can also change the <i>based</i> node.
     */
    public void clicked(Selectable clicked, MouseEvent me) {
        List<Selectable> newSelected = new ArrayList<Selectable>();
        Selectable newBased = null;

        // A null click clears the selection and the based object.
        if (clicked != null) {
            // Meta or Control toggles the clicked item. Removing the based item moves the based
            // role to the first remaining item, or to null if none remain.
            if (me.isMetaDown() || me.isControlDown()) {
                newSelected.addAll(selectedList);
                if (newSelected.contains(clicked)) {
                    newSelected.remove(clicked);
                    newBased = lastBased; // stays unless it is the one removed
                    if (lastBased == clicked) {
                        if (newSelected.isEmpty()) {
                            newBased = null;
                        } else {
                            // there can be only one based.
                            newBased = newSelected.get(0);
                        }
                    }
                } else {
                    newSelected.add(clicked);
                    if (lastBased == null) {
                        newBased = clicked;
                    } else {
                        newBased = lastBased;
                    }
                }
            } else if (me.isShiftDown()) {
                if (selectedList.isEmpty()) {
                    newSelected.add(clicked);
                    newBased = clicked;
                } else {
                    newSelected.addAll(getBetweened(clicked, me));
                    newBased = lastBased; // don't change based.
                }
            } else {
                // just select the clicked one :
                newSelected.add(clicked);
                newBased = clicked;
            }
        }

        select(newBased, newSelected);
    }
    
    protected void storeSelectedList(List<Selectable> list) {
        selectedList.clear();
        selectedList.addAll(list);
    }
    
    private List<Selectable> getBetweened(Selectable clicked, MouseEvent me) {
        List<Selectable> betweened = new ArrayList<Selectable>();
        if (lastBased == null) {
            betweened.add(clicked);
        } else {
            // Selects every container node whose scene Y falls within the based and clicked Y
            // range, with 0.5 tolerance at each end so the endpoints are included despite
            // rounding. Container nodes are cast to Selectable, so each must implement it.
            double startY = ((Node) clicked).localToScene(0, 0).getY();
            double stopY = ((Node) lastBased).localToScene(0, 0).getY();
            // Swaps the bounds so the range works whichever endpoint is higher on screen.
            if (stopY < startY) {
                double temp = startY;
                startY = stopY;
                stopY = temp;
            }
            for (Node n : container.getSelectableNodeList()) {
                double ycoord = n.localToScene(0, 0).getY();
                if (ycoord > startY - 0.5 && ycoord < stopY + 0.5) {
                    betweened.add((Selectable)n);
                }
            }
        }
        
        return betweened;
    }

    
    /**
     * Compares objects by their vertical position.
     */
    private static Comparator<Selectable> nodeComparator = 
            new Comparator<Selectable>() {

        // Returns only the sign of the Y difference.
        public int compare(Selectable obj1, Selectable obj2) {
            if (obj1 instanceof Node && obj2 instanceof Node) {
                double d = ((Node)obj1).localToScene(0, 0).getY() -
                           ((Node)obj2).localToScene(0, 0).getY();
                int ret = 0;
                if (d < 0) {
                    ret = -1;
                } else if (d > 0) {
                    ret = 1;
                }
                return ret;
            } else {
                throw new RuntimeException("Not a node object.");
            }
        }
    };
    
}
