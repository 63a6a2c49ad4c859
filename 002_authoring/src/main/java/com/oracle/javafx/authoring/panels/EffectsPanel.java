/*
 * Shows the presenter's "Effects" tab content inside a drag-and-drop glass for the effects of the
 * current element. setNode builds the view at construction and after each presenter update. It
 * initialises drag-and-drop the first time exactly one element is current, and otherwise only
 * toggles it. onShow and onHide register and unregister the panel with the frame as a drop target.
 * deleteSelected removes the selected effects from the single selected element in one transaction.
 * A drop computes the reordered effect chain and prints the old and new lists to standard output.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.controls.Bun;
import com.oracle.javafx.authoring.dnd.DnDGlass;
import com.oracle.javafx.authoring.dnd.DropSupport;
import com.oracle.javafx.authoring.internal.FocusZone;
import com.oracle.javafx.authoring.internal.PresenterWrapper;
import com.oracle.javafx.authoring.internal.Selectable;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * Model, View and Controller for all Effects
 *
 */
public class EffectsPanel extends DnDGlass implements ViewHandler, FocusZone {

    /********************************************
     * Private variables
     ********************************************/
    private final Frame frame;
    /**
     * Supplies the tab content and current elements read by every rebuild and drop.
     */
    private final PresenterWrapper presenter;
    /**
     * Tab content currently shown; EffectContainer treats it as a VBox and measures it for drag
     * feedback.
     */
    private Node node;
    
    /**
     * True between onShow and onHide, while the frame routes drops here.
     */
    private boolean shown = false;
    /**
     * Set and cleared only by the focus-zone callbacks.
     */
    private boolean inFocus = false;

    /********************************************
     * Constructor, Initialization
     ********************************************/
    public EffectsPanel(Frame frame) {
        this.frame = frame;

        presenter = PresenterWrapper.getPresenter(frame);

        // Initial build; the presenter listener below repeats it on every update.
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
        // Clearing first keeps at most one content node in the glass.
        getChildren().clear();
        // When this is null the panel stays empty and the drag-and-drop state is left as it was.
        this.node = presenter.getTabContent("Effects");
        if(node != null) {
            getChildren().add(node);
            // Effects can be reordered for one element only, so any other count disables drops.
            if(presenter.getCurrentElements().size() == 1) {
                // The glass is initialised once; later rebuilds only re-enable it.
                if(!isInitialized()) {
                    init(frame, new EffectContainer(), "Effects");
                    setId("DnDGlass[Effects]");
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

        // Removes the panel from the frame's drop targets until the next onShow.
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
    public List<Effect> getSelected() {
        List<Effect> list = new ArrayList<>();
        // Every selected entry must represent an Effect, otherwise the cast throws
        // ClassCastException.
        for (Selectable s : getSelectionManager().getSelectedList()) {
            list.add((Effect) s.getRepresented());
        }
        return list;
    }

    @Override
    public void clearSelected() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteSelected() {
        List<Effect> selected = getSelected();
        // The target element comes from the project selection rather than from the presenter.
        Element[] els = SelectionContext.selectedElements(frame.getProject().getSelection().getSelection());
        // Deletion needs both a non-empty effect selection and exactly one element, so it knows
        // which element loses the effects.
        if (!selected.isEmpty() && els.length == 1) {
            // All removals go into one transaction that is closed once at the end.
            Transaction transaction = frame.getProject().getTransactionManager().create("transaction.delete.effects");
            for(Effect e : selected) {
                transaction.removeEffect(els[0], e);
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
    private class EffectContainer implements DropSupport.GlassedContainer {

        @Override
        public List<Node> getList() {
            // Children of the VBox are the draggable effect items, in chain order.
            return ((VBox) node).getChildren();
        }

        @Override
        public boolean acceptType(Object type) {
            // Accepts only drags tagged with this same "Effects" type object, compared by
            // reference.
            return "Effects" == type;
        }

        @Override
        public boolean accept(Node target, Object dragged, Object type) {
            // Dropping onto a particular item is refused; only the index-based drop applies.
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
            // Refuses the drop if the selection no longer has exactly one element.
            if(presenter.getCurrentElements().size() != 1) {
                return false; // Unexpected Error : re-ordering all effects in selected elements is disabled
            }

            final Element element = presenter.getCurrentElements().get(0);
            // The element's effects form a chain starting at its node's root effect;
            // getLinkedEffects flattens it into the list that index counts into.
            final Effect root = element.getNode().getEffect();
            final List<Effect> oldList = StageUtils.getLinkedEffects(root);
            
            List<Effect> droppedList = new ArrayList<>();
            // dropped is taken to be the list of dragged nodes.
            List<Node> nodeList = (List<Node>)dropped;

            for(Node n : nodeList) {
                droppedList.add(getEffect(n));
            }
            
            // Stays null when index is past the end, which makes the dropped effects go to the
            // end.
            Effect indexedEffect = null;
            // If index is out of oldList, index is ignored
            if(index < oldList.size()) {
                indexedEffect = oldList.get(index);
            }
            List<Effect> newList = new ArrayList<>(oldList);
            // Removing the dragged effects first means reinsertion never duplicates them.
            for(Effect e : droppedList) {
                newList.remove(e);
            }

            // For example, old [E1,E2,E3] with [E3] dropped at index 0 anchors on E1 and leaves
            // [E1,E2]; E1 is at 0, giving [E3,E1,E2]. A dragged anchor is no longer in the list,
            // so the effects are appended.
            int ind = newList.size(); // By default append to end
            if(indexedEffect != null && newList.contains(indexedEffect)) {
                ind = newList.indexOf(indexedEffect);
            }

            for(Effect e : droppedList) {
                // The post-increment keeps the dropped effects in their dragged order.
                newList.add(ind++, e);
            }
            // The computed order is only printed here; no transaction is created for it.
            System.out.println("---TabPanel-EffectContainer-drop old list: "+oldList);
            System.out.println("---TabPanel-EffectContainer-drop newList: "+newList);
            return true;
        }

        @Override
        public boolean identical(Node n1, Node n2) {
            // Nodes are identical when they carry the same Effect instance.
            return getEffect(n1) == getEffect(n2);
        }

        private Effect getEffect(Node node) {
            // Null for any node that is not a Bun holding an Effect.
            Effect ret = null;
            if(node instanceof Bun) {
                Object obj = ((Bun)node).getObject();
                if(obj instanceof Effect) {
                    ret = (Effect)obj;
                }
            }
            return ret;
        }   
        
    }
}
