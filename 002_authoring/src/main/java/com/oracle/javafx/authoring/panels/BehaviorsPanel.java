/*
 * Shows the presenter's "Behaviors" tab content inside a drag-and-drop glass and turns user
 * gestures into behavior transactions. setNode rebuilds the view at construction and again
 * whenever the presenter's updated property invalidates. Drag-and-drop is initialised once, the
 * first time exactly one element is current, and after that it is only enabled or disabled. onShow
 * and onHide add and remove the panel as one of the frame's drop targets. A drop reorders the
 * single current element's behaviors through a ReorderBehaviorAction, and deleteSelected removes
 * every selected behavior in one transaction.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.Bun;
import com.oracle.javafx.authoring.dnd.DnDGlass;
import com.oracle.javafx.authoring.dnd.DropSupport;
import com.oracle.javafx.authoring.internal.FocusZone;
import com.oracle.javafx.authoring.internal.PresenterWrapper;
import com.oracle.javafx.authoring.internal.Selectable;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.model.transactions.ReorderBehaviorAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * Model, View and Controller for all behaviors
 *
 */
public class BehaviorsPanel extends DnDGlass implements ViewHandler, FocusZone {

    /********************************************
     * Private variables
     ********************************************/
    private final Frame frame;
    /**
     * Supplies the tab content and the current elements that every rebuild and every drop reads.
     */
    private final PresenterWrapper presenter;
    /**
     * Tab content currently shown; BehaviorContainer reads its children, width and scene position
     * from it, so it has to be a VBox while drag-and-drop is active.
     */
    private Node node;
    
    /**
     * True while the panel is registered as a drop target; only onShow and onHide change it.
     */
    private boolean shown = false;
    /**
     * Set and cleared only by the focus-zone callbacks below.
     */
    private boolean inFocus = false;

    /********************************************
     * Constructor, Initialization
     ********************************************/
    public BehaviorsPanel(Frame frame) {
        this.frame = frame;

        presenter = PresenterWrapper.getPresenter(frame);

        // Builds the view once now; the listener below repeats this on each presenter update.
        setNode();
        //register listener for the items property
        presenter.updatedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                setNode();
            }
        });    
    }


    /*****************************************************
     * ViewHandler interface implementation
     *****************************************************/
    private void setNode() {
        // Removes the previous tab content first, so the panel never holds more than one content
        // node.
        getChildren().clear();
        // A null result leaves the panel empty and the drag-and-drop state unchanged.
        node = presenter.getTabContent("Behaviors");
        if(node != null) {
            getChildren().add(node);
            // Reordering targets one element, so zero or several current elements disable drops.
            if(presenter.getCurrentElements().size() == 1) {
                // init runs only once; later rebuilds just re-enable the existing glass over the
                // new content.
                if(!isInitialized()) {
                    init(frame, new BehaviorContainer(), "Behaviors");
                    setId("DnDGlass[Behaviors]");
                } else {
                    setEnable(true);
                }
            } else {
                setEnable(false);
            }
        }
    }

    @Override
    public void onHide() {

        // Stops receiving drops while hidden; the next onShow registers the panel again.
        frame.removeDropTarget(this);

        shown = false;
    }

    @Override
    public void onShow() {

        frame.addDropTarget(this);

        shown = true;
    }

    @Override
    public boolean isOnShow() {
        return shown;
    }


    /*****************************************************
     * FocusZone interface implementation
     *****************************************************/
    @Override
    public void inFocusZone() {
        inFocus = true;
    }

    @Override
    public void outFocusZone() {
        inFocus = false;
    }

    /*****************************************************
     * Controller common tasks implementation
     *****************************************************/
    @Override
    public List<Behavior> getSelected() {
        // Each selected entry must represent a Behavior, or the cast throws ClassCastException.
        List<Behavior> list = new ArrayList<>();
        for (Selectable s : getSelectionManager().getSelectedList()) {
            list.add((Behavior) s.getRepresented());
        }
        return list;
    }

    @Override
    public void clearSelected() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteSelected() {
        List<Behavior> selected = getSelected();
        // An empty selection opens no transaction.
        if (!selected.isEmpty()) {
            // All deletions share this one transaction and are committed by the single close
            // below.
            Transaction transaction = frame.getProject().getTransactionManager().create("transaction.delete.effects");
            for(Behavior b : selected) {
                transaction.deleteBehavior(b);
            }
            transaction.close();
        }
    }

    @Override
    public void handleKeyEvent(KeyEvent ke) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /*****************************************************
     * DropSupport Implementation
     *****************************************************/
    private class BehaviorContainer implements DropSupport.GlassedContainer {

        @Override
        public List<Node> getList() {
            // The VBox children are the draggable items, in display order.
            return ((VBox) node).getChildren();
        }

        @Override
        public boolean acceptType(Object type) {
            // Accepts only drags tagged with this same "Behaviors" type object, compared by
            // reference.
            return "Behaviors" == type;
        }

        @Override
        public boolean accept(Node target, Object dragged, Object type) {
            // Dropping onto a particular item is refused; only the index-based drop below does
            // anything.
            return false;
        }
        
        @Override
        public double getWidth() {
            return node.getBoundsInParent().getWidth();
        }
        
        @Override
        public double getSceneX() {
            return node.localToScene(0,0).getX();
        }

        @Override
        public boolean drop(Object dropped, Node target) {
            return false;
        }

        @Override
        public boolean drop(Object dropped, int index) {
            // Guards against a drop that arrives after the selection changed to zero or several
            // elements.
            if(presenter.getCurrentElements().size() != 1) {
                return false; // Unexpected Error : re-ordering all behaviors in selected elements is disabled
            }

            final Element element = presenter.getCurrentElements().get(0);
            List<Behavior> droppedList = new ArrayList<>();
            // dropped is taken to be the list of dragged nodes; each one is mapped back to the
            // Behavior it carries.
            for(Node n : (List<Node>)dropped) {
                droppedList.add(getBehavior(n));
            }
            final List<Behavior> oldList = new ArrayList<>(element.getBehaviors());
            // If index is out of oldList, index is ignored
            final Behavior indexedBehavior;
            // An index past the end means there is no anchor; for example, with four behaviors an
            // index of 4 makes the dropped items go to the end.
            if(index < oldList.size()) {
                indexedBehavior = oldList.get(index);
            } else {
                indexedBehavior = null; // Ignore index
            }
            // Removes the dragged behaviors first, so reinserting them at the new position creates
            // no duplicates.
            List<Behavior> newList = new ArrayList<>(oldList);
            for(Behavior b : droppedList) {
                newList.remove(b);
            }

            int ind = newList.size(); // By default append to end
            // Inserts at the anchor's position after removal. For example, old [A,B,C,D] with [D]
            // dropped at index 1 anchors on B and leaves [A,B,C]; B is found at 1, which gives
            // [A,D,B,C]. If the anchor was itself dragged, it is no longer in newList, so the
            // items are appended.
            if(indexedBehavior != null && newList.contains(indexedBehavior)) {
                ind = newList.indexOf(indexedBehavior);
            }

            for(Behavior b : droppedList) {
                // The post-increment keeps the dropped items in their dragged order.
                newList.add(ind++, b);
            }
            // Update Model for this operation
            Transaction transaction = frame.getProject().getTransactionManager().create("transaction.reorder.behaviors");
            // The complete new order goes to ReorderBehaviorAction as one step of the transaction.
            transaction.register(new ReorderBehaviorAction(element, newList));
            transaction.close();
            return true;
        }

        @Override
        public boolean identical(Node n1, Node n2) {
            // Two nodes count as identical when they carry the same Behavior instance, compared by
            // reference rather than by node.
            return getBehavior(n1) == getBehavior(n2);
        }

        private Behavior getBehavior(Node node) {
            // Returns null for a node that is not a Bun, or whose Bun holds something other than a
            // Behavior.
            Behavior ret = null;
            if(node instanceof Bun) {
                Object obj = ((Bun)node).getObject();
                if(obj instanceof Behavior) {
                    ret = (Behavior)obj;
                }
            }
            return ret;
        }   
        
    }
}
