package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.input.MouseEvent;

/**
 * This class manages the set of element panels that are selected. 
 * 
 * @see ElementNodePanel
 */
public class ElementNodeSelection {

    /**
     * There is one selection tracker per tree global id, created on demand.
     */
    private static final Map<String,ElementNodeSelection> map = new WeakHashMap<>(1);

    /** Get the mapped ElementNodeSelection */
    public static ElementNodeSelection getSelection(Frame frame, String id) {
        ElementNodeSelection selector = map.get(id);
        if (selector == null) {
            selector = new ElementNodeSelection(frame, id);
            map.put(id, selector);
        }
        return selector;
    }

    private final Frame frame;

    private final String id;
    
    private Element lastPressed = null;
    
    private Element[] oldSelected = new Element[0];

    /** Creates a selection tracker that follows the project selection */
    private ElementNodeSelection(Frame frame, String id) {
        super();
        this.frame = frame;
        this.id = id;
        refresh();
        final SelectionContext selectionContext = frame.getProject().getSelection();
        // Every project selection change updates the selected look of the rows in this tree.
        selectionContext.revisionProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel)  {
                updateSelection(SelectionContext.selectedElements(selectionContext.getSelection()));
            }
        });
    }

    /**
     * When a ElementNode is pressed, the project selection is updated accordingly.
     * 
     * @param element which ElementNode be pressed
     * @param me MouseEvent info
     */
    public void pressed(Element element, MouseEvent me) {
        List<Element> selected = new ArrayList<>();
        // No element means the selection is cleared.
        if(element == null) { // no ones is selected.
            selected.clear();
        }
        else if(me.isShiftDown()) {
            selected = between(element);
        }
        else if(me.isControlDown() || me.isMetaDown()) {
            // Control or Meta toggles the pressed element within the previous selection.
            Collections.addAll(selected, oldSelected);
            if(selected.contains(element))
                selected.remove(element);
            else
                selected.add(element);
        }
        else {
            selected.add(element);
        }
        // The pressed element is moved to the front; updateSelection treats index 0 as the anchor
        // for the next Shift press.
        if(element != null && selected.remove(element)) {
            selected.add(0, element);
        }
        frame.getStageView().getSelection().select(selected);
    }

    /**
     * Set the selected true for all ElementNode which belongs to current root ElementNodePanel.
     */
    public final void refresh() {
        updateSelection(SelectionContext.selectedElements(frame.getProject().getSelection().getSelection()));
    }
    
    /** Select panels of element if necessary */
    private void updateSelection(Element[] selected) {
        // Rows selected before are cleared first, then the new ones are set, so rows in both sets
        // end up selected.
        for(Element e : oldSelected) {
            ElementNodePanel panel = ElementNodePanel.searchElementNodePanel(id, frame, e);
            if(panel != null && panel.getElementNode() != null)
                panel.getElementNode().select(false);
        }
        for(Element e : selected) {
            ElementNodePanel panel = ElementNodePanel.searchElementNodePanel(id, frame, e);
            if(panel != null && panel.getElementNode() != null)
                panel.getElementNode().select(true);
        }
        oldSelected = selected;
        // An empty selection keeps the previous anchor.
        if(selected.length > 0)
            lastPressed = selected[0];
    }

    /**
     * Get all elements which show & between lastPressed and current element.
     * 
     * @param element
     * @return 
     */
    private List<Element> between(Element element) {
        List<Element> selected = new ArrayList<>();
        if(lastPressed == null || ElementNodePanel.searchElementNodePanel(id, frame, lastPressed) == null) { // last time while no elements is selected, or its row is not built.
            selected.add(element);
            return selected;
        }
        //get all showed nodes
        List<ElementNode> showed = new ArrayList<>();
        findShowedNodes(null, showed);
        // The range is taken from the rows' vertical scene positions, so it follows what is shown
        // rather than the model order.
        double startY = getNode(element).localToScene(0, 0).getY();
        double stopY = getNode(lastPressed).localToScene(0, 0).getY();
        if(stopY < startY) {
            double y = startY;
            startY = stopY;
            stopY = y;
        }
        for(ElementNode n : showed) {
            double y = n.localToScene(0, 0).getY();
            // A 2 pixel allowance catches rows whose position differs slightly from the ends.
            if(y >= startY - 2 && y <= stopY + 2)
                selected.add(n.getElement());
        }
        return selected;
    }
    
    /**
     * Find all showed nodes in current ElementNodePanel from root.
     */
    private void findShowedNodes(Element root, List<ElementNode> list) {
        Element e = root;
        if(e == null) {
            // The walk starts at the isolation root if there is one, otherwise at the screen root
            // element.
            e = frame.getProject().getIsolation().getRoot();
            if(e == null)
                e = frame.getProject().getScreenData().getRootElement();
        }
        ElementNodePanel panel = ElementNodePanel.searchElementNodePanel(id, frame, e);
        list.add(panel.getElementNode());
        // Only opened panels are walked, so collapsed children are never part of a Shift range.
        if(panel.isOpened()) {
            for(Element child : e.getContained())
                findShowedNodes(child, list);
        } 
    }

    /**
     * Return ElementNode hold on by current element
     */
    private ElementNode getNode(Element element) {
        return ElementNodePanel.searchElementNodePanel(id, frame, element).getElementNode();
    }
    
}
