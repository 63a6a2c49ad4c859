/*
 * Sits over a glassed container's node list and turns raw mouse input into selection and drag
 * gestures. A press records the node under the mouse, and a release on that same node becomes a
 * selection click. Drags hand DragSupport the list of nodes to carry, and drop-target callbacks
 * are forwarded to DropSupport. init must run exactly once before use: it links both supports back
 * to this glass and installs the mouse filters. The enabled flag gates only the drop-target
 * callbacks, not the mouse filters.
 */
package com.oracle.javafx.authoring.dnd;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.internal.Selectable;
import com.oracle.javafx.authoring.internal.SelectionManager;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class DnDGlass extends VBox implements NodeModel.DropTarget {

    private DropSupport dropSupport;
    private DragSupport dragSupport;
    private SelectionManager selectionManager;
    private boolean inited = false;
    private boolean enabled = false;
    private Node pressed = null;

    public DnDGlass() {
    }

    public DnDGlass(Frame frame, DropSupport.GlassedContainer container, Object draggedType) {
	init(frame, container, draggedType);
    }

    public DnDGlass(DropSupport dropSupport, DragSupport dragSupport) {
	init(dropSupport, dragSupport);
    }

    public void init(Frame frame, DropSupport.GlassedContainer container, Object draggedType) {
	init(new DropSupport(frame, container), new DragSupport(frame, draggedType));
    }

    public void init(DropSupport dropSupport, DragSupport dragSupport) {
	// A second call throws, so the handlers below are installed only once.
	if (inited )
	    throw new IllegalStateException("Already initialized.");

	this.dropSupport = dropSupport;
	this.dragSupport = dragSupport;
	// Selection runs over the same container list that getPressedNode searches, read fresh on
	// every call.
	selectionManager = new SelectionManager( new SelectionManager.SelectableContainer() {
        public List<Node> getSelectableNodeList() {
            return DnDGlass.this.dropSupport.getGlassedContainer().getList();
        } 
    });

	// Both supports get a back-reference to this glass before any event can reach them.
	this.dropSupport.setDnDGlass(this);
	this.dragSupport.setdnDGlass(this);

	// EventFilter
	addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

	    public void handle(MouseEvent me) {
		if (!me.isSecondaryButtonDown()) { // i.e. handle all but context-menu
		    // This stays null when the press falls outside every node's vertical span.
		    pressed = getPressedNode(me);
		}
	    }
	});

	addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {

	    public void handle(MouseEvent me) {
		if (!me.isSecondaryButtonDown()) { // i.e. handle all but context-menu
		    Node released = getPressedNode(me);
		    // a click is defined as pressing and releasing on the same node!!
		    if (released == pressed) {
			// The test also passes when both nodes are null. Container nodes must implement
			// Selectable for this cast to succeed.
			selectionManager.clicked((Selectable) pressed, me);					
		    }
		    // Every non-context release reaches DragSupport, clicked or not, so any drag in
		    // progress is ended here.
		    DnDGlass.this.dragSupport.handleMouseRelease(me);
		}
		// Cleared even after a secondary-button release, so a later drag never starts from a stale
		// node.
		pressed = null;
	    }
	});

	// Unlike the other three, this is a handler rather than a filter, so it runs in the bubbling
	// phase after the children have seen the drag.
	addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {

	    public void handle(MouseEvent me) {
		if (!me.isSecondaryButtonDown()) { // i.e. handle all but context-menu
		    DnDGlass.this.dragSupport.handleMouseDrag(me, getSelectedList(me));
		}
	    }
	});

	addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {

	    public void handle(MouseEvent me) {
		if (!me.isSecondaryButtonDown()) { // i.e. handle all but context-menu
		    // Moving with no button held makes DragSupport reset its first-drag state, so the next
		    // drag begins a new gesture.
		    DnDGlass.this.dragSupport.handleMouseMove(me);
		}
	    }
	});

	// Both flags are set last, so a glass counts as initialized only after all of its handlers
	// exist.
	inited = true;
	enabled = true;
    }

    public boolean isInitialized() {
	return inited;
    }

    public void setEnable(boolean enabled) {
	// Disabling is allowed before init; enabling is not, because dropSupport would still be null.
	if (!inited && enabled) {
	    throw new IllegalStateException("It is not initialized.");
	}
	this.enabled = enabled;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public SelectionManager getSelectionManager() {
	return selectionManager;
    }

    public void setSelectionManager(SelectionManager mgr) {
	this.selectionManager = mgr;
    }

    @Override
    public boolean drag(MouseEvent e, NodeModel.DragContext context) {

	// While disabled, or while the secondary button is down, drag and enter report false and drop
	// and exit do nothing.
	if (enabled && (!e.isSecondaryButtonDown())) {
	    return dropSupport.drag(e, context);
	}
	return false;
    }

    @Override
    public void drop(MouseEvent e, double x, double y, NodeModel.DragContext context) {
	if (enabled && (!e.isSecondaryButtonDown())) {
	    dropSupport.drop(e, x, y, context);
	}
    }

    @Override
    public boolean enter(MouseEvent e, NodeModel.DragContext context) {
	if (enabled && (!e.isSecondaryButtonDown())) {
	    return dropSupport.enter(e, context);
	}
	return false;
    }

    @Override
    public void exit(MouseEvent e, NodeModel.DragContext context) {
	if (enabled && (!e.isSecondaryButtonDown())) {
	    dropSupport.exit(e, context);
	}
    }

    /**
     * The pressed node drives the result. If it is already selected, the whole selection is
     * copied. If it is unselected, a non-empty selection plus Shift, Ctrl or Meta first clicks it
     * into the selection and then copies the selection. Otherwise the result is just the pressed
     * node, and the selection is left unchanged. With nothing pressed the result is null, which
     * DragSupport ignores.
     */
    private List<Node> getSelectedList(MouseEvent me) {
	List<Node> list = null;
	// update selection
	List<Selectable> selectedList = selectionManager.getSelectedList();
	if (!selectedList.contains(pressed)) {
	    // the mouse is pressed on non selected node so force selection with
	    // exclusive selection.
	    if (pressed != null) {
		if ((!selectedList.isEmpty()) && (me.isShiftDown() || me.isControlDown() || me.isMetaDown())) { // add current one before drop										
		    selectionManager.clicked((Selectable) pressed, me);

		    list = new ArrayList<>(selectedList.size());
		    for (Selectable s : selectedList) {
			list.add((Node) s);
		    }
		} else {
		    list = new ArrayList<Node>();
		    list.add(pressed);
		}
	    }
	} else {
	    // pickup until new selection is made.
	    list = new ArrayList<Node>(selectedList.size());
	    for (Selectable s : selectedList) {
		list.add((Node) s);
	    }
	}
	return list;
    }

    /**
     * The hit test checks only the vertical direction and ignores x. Its bounds are inclusive and
     * the first match in list order wins. For example, a node whose scene top is 40 with a
     * preferred height of 20 matches mouse y values from 40 to 60.
     */
    private Node getPressedNode(MouseEvent me) {
	Node ret = null;		
	for (Node n : dropSupport.getGlassedContainer().getList()) {
	    double h = n.prefHeight(-1);					
	    Point2D p = n.localToScene(0, 0);
	    if (p.getY() <= me.getSceneY() && p.getY() + h >= me.getSceneY()) {
		ret = n;
		break;
	    }
	}
	return ret;
    }
}
