package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javafx.scene.layout.Pane;

/**
 * This class manages a set of ElementNode components, presumably for a given
 * element and its child elements, but isn't necssarily tied to this. This class
 * is very closely tied to the ElementNode class.
 * 
 * @see ElementNode
 * 
 */
public class ElementNodePanel extends Pane {

    /**
     * Increments for every top level panel, keeping global ids distinct within this run.
     */
    private static int countForGlobalID = 0;

    private final Frame frame;

    /** The element this panel describes */
    private final Element element;

    /** The parent of this element node panel */
    private ElementNodePanel parentPanel;

    /** The node or label shown for this element */
    private ElementNode elementNode;

    /** The list of child elements being described */
    private List<ElementNodePanel> contained;

    /** True if the children are to be shown */
    private boolean opened;

    private double requiredWidth;

    private boolean needUpdate;

    /** Unique id of this top level panel, shared by all its descendant panels. */
    private String globalID;
    
    /**
     * Creates a new instance of ElementNodePanel
     * 
     * @param frame The frame
     * @param element The description for the panel
     */
    private ElementNodePanel(Frame frame, Element element, ElementNodePanel parentPanel) {
        this.elementNode = null;
        this.contained = null;
        this.opened = false;
        this.requiredWidth = 0;
        this.needUpdate = false;
        this.frame = frame;
        this.element = element;
        this.parentPanel = parentPanel;
        setId(element.getId() + "[ElementNodePanel]");

        Utils.setBlocksMouse(this, true);
        // Only top level panels get their own id; children inherit through parentPanel.
        if(parentPanel == null)
            globalID = getClass().getName() + countForGlobalID++;
    }

    /**
     * Set the element node for this panel, replacing all existing children.
     * 
     * @param elementNode The element node
     */
    public void setElementNode(ElementNode elementNode) {
        // Replaces every child, including shown child panels; open or doUpdateContainedList adds
        // them back.
        getChildren().clear();
        this.elementNode = elementNode;
        this.elementNode.setElementNodePanel(this);
        getChildren().add(elementNode);
    }

    /**
     * Gets the set element node.
     * 
     * @return The node
     */
    public ElementNode getElementNode() {
        return elementNode;
    }

    /**
     * True if the children are to be shown
     * 
     * @return True if the children are to be shown
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * Gets the list of children being shown
     * 
     * @return The list of children
     */
    public List<ElementNodePanel> getContained() {
        return contained;
    }

    /**
     * Show or hide the field children panels. Nothing happens if the
     * requested state is already the current one.
     * 
     * @param open true if the children are to be shown
     */
    public void open(boolean open) {
        if (opened == open) {
            return;
        }
        opened = open;
        // Opening rebuilds the child panels when none exist yet or a change arrived while closed;
        // otherwise the cached panels are shown again.
        if (open) {
            // children to display
            if (contained == null || needUpdate) { // create top level children
                updateContainedList();
            } else { // reuse the existing contained panels
                getChildren().clear();
                getChildren().add(elementNode);
                getChildren().addAll(contained);
            }

            // need to update the selected status for new showed children tree.
            ElementNodeSelection.getSelection(frame, getGlobalID()).refresh();
        } else {
            // hide children
            getChildren().clear();
            getChildren().add(elementNode);
        }

    }

    /**
     * While closed, the rebuild waits until the next open, which checks needUpdate.
     */
    protected void updateContainedList() {
        if (!opened) {
            needUpdate = true;
        } else {
            doUpdateContainedList();
        }
    }
    
    protected void doUpdateContainedList() {
        needUpdate = false;
        getChildren().clear();
        List<Element> list = element.getContained();
        contained = new ArrayList<ElementNodePanel>(list.size());
        for (Element e : list) {
            // Existing panels for the same element are reused from the shared map; only new panels
            // get a freshly created node.
            ElementNodePanel panel = getElementNodePanel(getGlobalID(), frame, e, this);
            // Inserting at index 0 puts children in reverse of element.getContained() order, so
            // the last contained element is shown first.
            contained.add(0, panel);
            if(panel.getElementNode() == null) {
                if(elementNode != null)
                    panel.setElementNode(elementNode.createChildNode(e));
                else
                    Logger.getLogger(ElementNodePanel.class.getName()).warning("elementNode id null in ElementNodePanel");
            }
        }
        if(elementNode != null)
            getChildren().add(elementNode);
        else
            Logger.getLogger(ElementNodePanel.class.getName()).warning("elementNode id null in ElementNodePanel");
        // The element node must come before the child panels; layoutChildren stacks the children
        // under the node's height.
        getChildren().addAll(contained);
    }
    
    /**
     * Returns the unique id of this element node. Children panels share the
     * globalID of their top level panel.
     */
    public String getGlobalID() {
        // Child panels walk up the parent chain; a panel with neither a globalID nor a parent
        // would fail here.
        if(globalID == null)
            return parentPanel.getGlobalID();
        return globalID;
    }

    public void setParentPanel(ElementNodePanel parentPanel) {
        ElementNodePanel old = this.parentPanel;
        this.parentPanel = parentPanel;
        // Tells the node so it can recompute its indentation from the new parent.
        elementNode.parentPanelUpdated(old);
    }
    
    public ElementNodePanel getParentPanel() {
        return parentPanel;
    }
    
    @Override
    public void layoutChildren() {
        if (elementNode == null) {
            return;
        }
        // Rows are stacked downward from this node's own height. For example, node height 20 with
        // children of height 20 and 40 gives a panel height of 80.
        double y = elementNode.getHeight();
        requiredWidth = elementNode.getWidth();
        if (opened) {
            for (ElementNodePanel panel : contained) {
                panel.layout(); // JavaFX lays a child out after its parent: its height first
                panel.setLayoutY(y);
                y += panel.getHeight();
                // The required width is the widest right edge among this node and the shown
                // children.
                if (requiredWidth < panel.getLayoutX() + panel.getWidth()) {
                    requiredWidth = panel.getLayoutX() + panel.getWidth();
                }
            }
        }
        setHeight(y);
    }

    public double getRequiredWidth() {
        return requiredWidth;
    }

    /** Memory for all ElementNodes. */
    private static final Map<String, Map<Element, WeakReference<ElementNodePanel>>> mmap = new WeakHashMap<String, Map<Element, WeakReference<ElementNodePanel>>>();

    /**
     * the entrance method to create/get ElementNodePanel
     * 
     * @param globalID globalID of the top level panel, or null to create a new top level panel
     * @param frame
     * @param element
     * @param parentPanel
     * @return
     */
    public static ElementNodePanel getElementNodePanel(String globalID, Frame frame, Element element, ElementNodePanel parentPanel) {
        ElementNodePanel panel;
        // With no global id a new tree is started, and it must have no parent.
        if(globalID == null) { // generate a new globalID for panel
            if(parentPanel != null)
                throw new RuntimeException("globalID and parentPanel should be null at sametime.");
            panel = new ElementNodePanel(frame, element, parentPanel);
            WeakHashMap<Element, WeakReference<ElementNodePanel>> map = new WeakHashMap<Element, WeakReference<ElementNodePanel>>();
            map.put(element, new WeakReference<ElementNodePanel>(panel));
            mmap.put(panel.getGlobalID(), map);
        }
        else {
            panel = searchElementNodePanel(globalID, frame, element);
            if(panel != null) {
                // A panel found under a different parent is moved. Gaining a parent drops its own
                // id so it inherits; losing one makes it a top level panel under the given id.
                if(parentPanel != panel.parentPanel){
                    if(panel.parentPanel == null) 
                        panel.globalID = null;
                    else if (parentPanel == null)
                        panel.globalID = globalID; // the node is becoming a top level node
                    panel.setParentPanel(parentPanel);
                }                
            }
            else {
                panel = new ElementNodePanel(frame, element, parentPanel);
                // This relies on an entry for globalID, which searchElementNodePanel just created
                // if none existed.
                mmap.get(globalID).put(element, new WeakReference<ElementNodePanel>(panel));
            }
        }
        return panel;
    }
    
    public static ElementNodePanel searchElementNodePanel(String globalID, Frame frame, Element element) {
        ElementNodePanel panel = null;
        Map<Element, WeakReference<ElementNodePanel>> map = mmap.get(globalID);
        if(map != null) {
            WeakReference wr = map.get(element);
            if(wr != null)
                panel = (ElementNodePanel)wr.get();
        }
        else {
            // Searching an unknown id registers an empty map for it, so later puts for that id
            // have a map to go into.
            mmap.put(globalID, new WeakHashMap<Element, WeakReference<ElementNodePanel>>());
        }
        return panel;
    }
    
    public static void removeElementNodePanel(String globalID, Element element) {
        Map<Element, WeakReference<ElementNodePanel>> map = mmap.get(globalID);
        if(map != null)
            map.remove(element);
    }
}
