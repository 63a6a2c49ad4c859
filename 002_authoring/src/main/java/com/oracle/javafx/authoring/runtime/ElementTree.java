/*
 * Shows the project's element hierarchy as a tree. Each Element is wrapped in an ElementTreeNode,
 * and the inherited TreeView builds NodeViews for those nodes on demand. Every view created here
 * is recorded in actorToView and removed again when deleted, so findView can usually answer from
 * that map. When a cached view has left the live hierarchy, findView searches along the element's
 * container chain, expanding collapsed branches, and then below every root view. Context menus
 * come from createActions, which an outside actorActionMaker may rewrite. Selections flow out
 * through onSelect to onSelectActor and come back in through select.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Actions;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.IsolationContext;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.controls.TreeView;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.presenters.Presenter;
import com.oracle.javafx.authoring.stage.SelectionTool;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;

public class ElementTree extends TreeView {
    /**
     * Supplies the project and stage view that the double-click, lock, isolate and add-group
     * handlers act on.
     */
    private Frame frame;
    private ObservableList<Element> elements;

    
    /**
     * The tree starts with a single root: the screen data's root element. Selection starts empty.
     */
    public ElementTree(Frame frame) {
	this.frame = frame;
        ObservableList<Element> list = FXCollections.observableArrayList();
        list.add(frame.getProject().getScreenData().getRootElement());
	setElements(list);
	setSelectedNodes(FXCollections.<NodeModel>emptyObservableList());

	
	// expand the top level elements
	expandRootNodes();
    }



    public Frame getFrame() { return frame; }
    public void setFrame(Frame frame) { this.frame = frame; }

    
    public ObservableList<Element> getElements() { return elements; }
    /**
     * Replaces every root node. Each element gets a fresh ElementTreeNode, and that node must be
     * given this tree, because its hasChildren and canDrop methods reach the project through
     * getTree().getFrame().
     */
    public void setElements(ObservableList<Element> elements) {
	this.elements = elements;
        // Cached views belong to the old roots, so the cache is cleared before new ones are built;
        // otherwise findView could return views for nodes that are no longer shown.
        getActorToView().clear();
	ObservableList<NodeModel> elementTreeNodes = FXCollections.observableArrayList();
	for(Element x : elements){
	    ElementTreeNode elementTreeNode = new ElementTreeNode(x);
            elementTreeNode.setTree(this);
	    elementTreeNodes.add(elementTreeNode);
	}

	setRootNodes(elementTreeNodes);
    }


    /**
     * Receives the selected elements from onSelect. While it is null, selection changes are not
     * forwarded anywhere.
     */
    private NodeSequence.Function1<Void,ObservableList<Element>> onSelectActor = null;
    public NodeSequence.Function1<Void,ObservableList<Element>> getOnSelectActor() {
        return onSelectActor;
    }

    public void setOnSelectActor(NodeSequence.Function1<Void,ObservableList<Element>> onSelectActor) {
        this.onSelectActor = onSelectActor;
    }
    
    
    /**
     * Cache from element to the NodeView currently showing it. It is filled by both createNodeView
     * overrides, emptied per view by notifyDeleted, and checked and repaired by findView.
     */
    private Map<Element,NodeView> actorToView = new HashMap<>();
    public Map<Element,NodeView> getActorToView() { return actorToView; }
    public void setActorToView(Map<Element,NodeView> actorToView) { this.actorToView = actorToView; }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Actor handling
    //
    ///////////////////////////////////////////////////////////////////////////


    private Presenter defaultPresenter;
    public Presenter getDefaultPresenter() { return defaultPresenter; }
    public void setDefaultPresenter(Presenter defaultPresenter) { this.defaultPresenter = defaultPresenter; }

    /**
     * Given the element and the built-in action list, returns the list actually used by
     * createActions, so it can add, drop or reorder entries.
     */
    private NodeSequence.Function2<ObservableList<Action>,Element,ObservableList<Action>> actorActionMaker;
    public NodeSequence.Function2<ObservableList<Action>,Element,ObservableList<Action>> getActorActionMaker() {
	return actorActionMaker;
    }

    public void setActorActionMaker(NodeSequence.Function2<ObservableList<Action>,Element,ObservableList<Action>> actorActionMaker) {
	this.actorActionMaker = actorActionMaker;
    }


    /**
     * An element can take a child group only when StageUtils finds a children property on its
     * scene node.
     */
    private boolean canHaveChildren(Element actor) {
        return StageUtils.getChildrenProperty(actor.getNode()) != null;
    }

    
    /**
     * Keeps the cache in step with the tree by dropping the deleted view's element.
     */
    @Override
    protected void notifyDeleted(NodeView view) {
        getActorToView().remove(((ElementTreeNode)view.getTreeNode()).getElement());
    }

    /**
     * Both createNodeView variants record the new view so later findView calls can avoid a search;
     * the second variant is used for views created under a parent.
     */
    @Override
    protected NodeView createNodeView(NodeModel treeNode) {
        NodeView view = super.createNodeView(treeNode);
        getActorToView().put(((ElementTreeNode)treeNode).getElement(), view);
        return view;
        
    }
    
    @Override
    protected NodeView createNodeView(NodeView parent, NodeModel treeNode, int indent) {
        NodeView view = super.createNodeView(parent, treeNode, indent);
        getActorToView().put(((ElementTreeNode)treeNode).getElement(), view);
        return view;
    }

    /**
     * Find actor represented by the given node view.
     * @param view node view in the tree controller
     * @return the corresponding element
     */
    private Element getActor(NodeView view) {
        return getActor(view.getTreeNode());
    }


    /**
     * Find actor represented by the given node
     * @param node tree node in the tree controller
     * @return the corresponding element
     */
    private Element getActor(NodeModel node) {
	ElementTreeNode actorNode = (ElementTreeNode)node;
	return actorNode.getElement();
    }


    /**
     * A double-click on the label of a renamable node starts inline editing. Any other
     * double-click isolates the element in the frame's stage view.
     */
    @Override
    protected void onDoubleClick(NodeView view, boolean clickedLabel) {
        NodeModel treeNode = view.getTreeNode();
        if (clickedLabel && treeNode.isRenamable()) {
            view.inlineEditLabel();
        } else {
            Element actor = getActor(view);
            getFrame().getProject().getIsolation().isolate(actor, getFrame().getStageView());
        }
    }


    /**
     * Builds the context menu entries for one tree node. The list order is New Group, Lock,
     * Isolate, separator, Rename, Delete; an entry is left as null when its condition does not
     * hold.
     */
    private ObservableList<Action> createActions(NodeModel treeNode) {
        FXCollections.observableArrayList();
        final Element actor = (Element)treeNode.getData();
	boolean deletable = treeNode.isDeletable();
	boolean renamable = treeNode.isRenamable();
	// An element without a container is top-level, so it gets no lock or isolation entry.
	boolean notModule = actor.getContainer() != null;

	Action addGroup, renameAction, deleteAction, lockAction;
        final Project project;
        final ObservableList<Element> isolatedElements;

        final boolean isolate;

        Action isolateAction;

	ObservableList<Action> builtin = FXCollections.observableArrayList();

	if (canHaveChildren(actor)) {
            addGroup = new Action();
            addGroup.setDisplayName("New Group");
            addGroup.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    // The new group is given the id "New Name" and added through a transaction.
                    // The parent node is then told its children changed so the tree can rebuild
                    // that branch.
                    final Element newActor = Element.create(new Group()).withId("New Name");
                    addGroup(newActor, actor);
                    ElementTreeNode actorTreeNode = (ElementTreeNode)treeNode;
                    actorTreeNode.notifyChildrenChanged();
                    
                    // The view for the new group is looked up in a later pulse, after the tree has
                    // had a chance to create it. Focus is requested first, and inline editing
                    // starts one pulse after that.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            final NodeView view = findView(newActor);
                            if (view != null) {
                                view.requestFocus();
                                Platform.runLater(new Runnable() {
                                    @Override public void run() {
                                        view.inlineEditLabel();
                                    }
                                });
                            }
                        }
                    });
                }
            });
	} else {
            addGroup = null;
        }
        
        if (notModule) {
	    lockAction = new Action();
	    // The label reflects the lock state at the time the menu is built; the handler toggles the
	    // lock through the stage selection.
	    lockAction.setDisplayName(SelectionTool.isLocked(actor) ? "Unlock" : "Lock");

	    lockAction.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
			getFrame().getStageView().getSelection().toggleLock(actor);
		    }
	    });
	} else {
            lockAction = null;
        }
        
        if (notModule) {
            project = getFrame().getProject();
            isolatedElements = FXCollections.observableArrayList();
            isolatedElements.addAll(actor);
            // With isolate fixed to false, the entry reads "Remove Isolation" and its handler
            // clears the project's isolation.
            isolate = false;

            isolateAction = new Action();
            isolateAction.setDisplayName(isolate ? "Isolate" : "Remove Isolation");
            isolateAction.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    final IsolationContext isolation = project.getIsolation();
                    if (isolate) {
                        isolation.isolate(actor, getFrame().getStageView());
                    } else {
                        isolation.clear();
                    }
                }
            });
	} else {
            isolateAction = null;
        }
        
	
	if (renamable) {
	    renameAction = new Action();
	    renameAction.setDisplayName("Rename");

	    renameAction.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
                        NodeView view = findView(actor);
                        if (view != null) {
                            view.inlineEditLabel();
                        }
		    }
	    });
	} else {
            renameAction = null;		
        }

	if (deletable) {
	    deleteAction = new Action();
	    deleteAction.setDisplayName("Delete");
	    deleteAction.setId("delete");
	    deleteAction.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
                        NodeView view = findView(actor);
                        if (view != null) {
                            view.delete();
                        }
		    }
	    });
	} else {
            deleteAction = null;
        }

        // The separator is included only when at least one of Rename or Delete follows it.
        builtin.addAll(
                addGroup,
                lockAction,
                isolateAction,
                (deletable || renamable) ? Actions.SEPARATOR : null,
                renameAction,
                deleteAction);

	return getActorActionMaker() != null
	    ? actorActionMaker.invoke(actor, builtin)
	    : builtin;
    }

    /**
     * Adding the group as a transaction lets it go through the project's transaction manager,
     * named "transaction.add.group", and it is applied at once.
     */
    private void addGroup(Element group, Element parent) {
        Project project = getFrame().getProject();
        Transaction t = project.getTransactionManager().create("transaction.add.group");
        t.addElementChild(parent, group);
        t.apply();
    }
    

    /**
     * Converts the selected tree nodes to their elements, in order, and hands them to
     * onSelectActor. It returns null, the only value a Void result can take.
     */
    public NodeSequence.Function1<Void,ObservableList<NodeModel>> onSelect = new NodeSequence.Function1<Void,ObservableList<NodeModel>>() {
	public Void invoke(ObservableList<NodeModel> nodes) {
	    if (getOnSelectActor() != null) {
		ObservableList<Element> actors = FXCollections.observableArrayList();

		for (NodeModel node : nodes) {
		    ElementTreeNode actorNode = (ElementTreeNode)node;
		    actors.add(actorNode.getElement());
		}
		
		onSelectActor.invoke(actors);
	    }
	    return null;
	}
    };


    /**
     * Finds the view for the given actor. Since we cache the actor -> view mapping,
     * it's best to call this only one node at a time. If you try to call it on a large
     * batch of nodes, the cache won't perform well, and you'll end up with a performance
     * problem.
     * 
     */
    public NodeView findView(Element element) {
        // A cached view may be stale if its branch was collapsed or rebuilt, so it is checked
        // before use.
        NodeView view = getActorToView().get(element);
        
        if (view != null) {
            // Check to make sure this is still a part of the NodeView hierarchy.
            NodeView curr = view;
            // Walks up to the topmost ancestor. The view is live only if that ancestor is still
            // one of the current root views; otherwise the entry is discarded.
            while (curr.getParentNodeView() != null) {
                curr = curr.getParentNodeView();
            }
            if (! rootViews.contains(curr)) {
                view = null;
                getActorToView().remove(element);
            }
        }
        
        if (view == null) {
            // The fast path follows the container chain; the full search below each root is used
            // only when that fails. Whatever is found goes back into the cache.
            view = findViewSearchFast(element, true);
            if (view == null) {
                view = findViewSearch(element);
            }
                    
            if (view != null) {
                getActorToView().put(element, view);
            }
        }

        return view;
    }
    
    /**
     * Finds the view for the given actor. Minimizes tree expansion
     * by finding its parent elements in order, and expanding the branching
     * path as appropriate. This may not work if there are nodes that aren't
     * drawn like normal in the tree, such as if there are disabled actors.
     * This method is called by findView when no cached view is available.
     */
    private NodeView findViewSearchFast(Element actor, boolean expand) {
        // Inserting each container at index 0 yields a root-first path. For element C inside B
        // inside A, the path is [A, B, C].
        List<Element> parents = new ArrayList<Element>();
        Element curr = actor;
        while (curr != null) {
            parents.add(0, curr);
            curr = curr.getContainer();
        }

        // Each step looks for the next path element among the current candidates by identity. If A
        // is not a root view, the search gives up and returns null.
        ObservableList<NodeView> candidates = rootViews;
        for (Element parent : parents) {
            NodeView actorView = null;
            for (NodeView view : candidates) {
                if (((ElementTreeNode)view.getTreeNode()).getElement() == parent) {
                    actorView = view;
                    break;
                }
            }
            if (actorView == null) {
                return null;
            } 
            if (parent == actor) {
                return actorView;
            }
            // If the matched view shows no subviews, its branch is collapsed. When expand is true,
            // it is expanded once and checked again; a branch that is still empty ends the search.
            candidates = actorView.getSubviews();
            if (candidates.size() == 0) {
                if (expand) {
                    actorView.expand(false);
                    candidates = actorView.getSubviews();
                    if (candidates.size() == 0) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Finds the NodeView for an Actor by searching below each of the
     * root views in turn.
     */
    private NodeView findViewSearch(final Element actor) {
        for (NodeView rootView : rootViews) {
            // Uses the inherited findView(NodeView, Element) to search the whole subtree below
            // each root in turn, returning the first match.
            NodeView view = findView(rootView, actor);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
    
    /**
     * Selects the nodes in the TreeView that correspond to the given elements.
     *
     * @param elements The elements which have been selected
     *
     * @param syncing passed on to selectView
     */
    public void select(ObservableList<Element> elements, boolean syncing) {
	// When the counts match and every selected node's element is in the given list, the selection
	// is treated as unchanged and nothing is done.
	if (elements.size() == getSelectedNodes().size()) {
            // If the selection lists are equal, then no need to set the selection in the ElementTree
            boolean equal = true;
	    for (NodeModel node : getSelectedNodes()) {
		if (! elements.contains((Element)node.getData())) {
		    equal = false;
		    break;
		}
	    }
	    if (equal) {
		return;
	    }
	}

	// Each element is resolved through findView, which may expand branches to reach it. The
	// resulting views are passed on in element order.
	ObservableList<NodeView> views = FXCollections.observableArrayList();
	for (Element element :  elements) {
	    views.add(findView(element));
	}
	selectView(views, syncing);
    }    
    
    /**
     * Makes the element's view re-read its children and label, and then lay out again. Nothing
     * happens if no view can be found.
     */
    public void refresh(Element element) {
        NodeView view = findView(element);
        if (view != null) {
            ElementTreeNode node = (ElementTreeNode)view.getTreeNode();
            node.notifyChildrenChanged();
            node.notifyTextChanged();
            view.requestLayout();
        }
    }
}
