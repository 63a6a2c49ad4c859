/*
 * Implements a tree control as a list of root NodeView objects built from NodeModel roots, with a
 * skin that is created on a later pulse of the FX thread. Selection is held twice, as views in
 * selectedNodeViews and as models in selectedNodes, and both selectView and toggleSelectView keep
 * the two in step and report changes to an optional SelectionHandler. State is persisted through
 * XML attributes: load only stores the selected, focused and expanded strings, and onShow applies
 * them later. Paths are slash-joined node texts, and expansion is a nested brace notation that is
 * both written and parsed here.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.SequencesUtil;
import com.oracle.javafx.authoring.XmlElement;

import java.util.Iterator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.paint.Color;

public class TreeView extends Control {
    private ObservableList<NodeModel> selectedNodes = FXCollections.observableArrayList();

    public TreeView() {
        // The skin is set through runLater, so it exists only after the constructor returns and
        // the current FX pulse ends; code that runs earlier sees getSkin() return null.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                setSkin(createDefaultSkin());
            }
        });
    };

    protected ObservableList<NodeModel> getSelectedNodes() {
        return selectedNodes;
    }

    protected void setSelectedNodes(ObservableList<NodeModel> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    /**
     * Views that are currently selected, kept in the same order as selectedNodes; TreeViewBehavior
     * reads this list directly.
     */
    protected ObservableList<NodeView> selectedNodeViews = FXCollections.observableArrayList();
    private Color fill = Color.TRANSPARENT;

    public Color getFill() {
        return fill;
    }

    protected ObservableList<NodeView> rootViews;
    private boolean dropTarget;

    public boolean isDropTarget() {
        return dropTarget;
    }

    public void setDropTarget(boolean dropTarget) {
        this.dropTarget = dropTarget;
    }

    private boolean syncingSelection;

    protected void setSyncingSelection(boolean syncingSelection) {
        this.syncingSelection = syncingSelection;
    }

    public boolean getSyncingSelection() {
        return syncingSelection;
    }

    protected boolean handleDoubleClick(NodeView view, Boolean clickedLabel) {
        return false;
    }

    private boolean deferInit = true;

    ObservableList<NodeModel> oldSelectedNodes;
    ObservableList<String> oldSelectedLabels;
    boolean restoreFocus;

    /**
     * Pending state from load(), held until onShow applies it and clears it; save() writes these
     * values back unchanged while they are still pending.
     */
    private String expandOnShow;
    private String focusOnShow;
    private String selectOnShow;

    private ObservableList<Action> actions;

    protected void notifyDeleted(NodeView view) {
        // Do nothing by default
    }
    public interface SelectionHandler {

        public void onSelect(ObservableList<NodeModel> model);

    }

    /**
     * Each comma-separated path is selected with its own one-element list, and every selectView
     * call replaces the previous selection. With "A,B", both resolve and B stays selected. Focus
     * goes to the view whose path equals focusOnShow, and paths that do not resolve are skipped.
     */
    public void onShow(boolean selectGlobally) throws Exception {
        if (selectOnShow != null) {
            String[] paths = selectOnShow.split(",");
            for (String path : paths) {
                NodeView view = pathToView(path);
                if (view != null) {
                    ObservableList<NodeView> seq = FXCollections.observableArrayList();
                    seq.add(view);
                    selectView(seq, selectGlobally);
                    if (path.equals(focusOnShow)) {
                        view.requestFocus();
                        focusOnShow = null;
                    }

                }
            }
            selectOnShow = null;
        } else if (focusOnShow != null) {
            NodeView view = pathToView(focusOnShow);
            if (view != null) {
                view.requestFocus();
            }
            focusOnShow = null;

        }
        // Expansion runs after selection, but pathToView has already expanded every ancestor of a
        // selected path on its way down.
        if (expandOnShow != null && expandOnShow.length() > 0) {
            expandPaths(expandOnShow);
        }
        expandOnShow = null;
    }

    private ObservableList<NodeModel> rootNodes;

    /**
     * Clears any existing selection first, so selected views from the old roots do not stay
     * marked. The root views are then rebuilt through the createNodeView hook, which lets
     * subclasses supply their own view type.
     */
    public void setRootNodes(ObservableList<NodeModel> rootNodes) {
        this.rootNodes = rootNodes;
        if (selectedNodeViews != null && selectedNodeViews.size() > 0) {
            for (NodeView view : selectedNodeViews) {
                view.setSelected(false);
            }
            // A fresh modifiable list is needed because toggleSelectView adds to and removes from
            // this list in place.
            setSelectedNodes(FXCollections.<NodeModel>observableArrayList());
            selectedNodeViews = FXCollections.observableArrayList();
        }
        this.rootViews = FXCollections.observableArrayList();
        for (NodeModel x : getRootNodes()) {
            this.rootViews.add(createNodeView(x));
        }
    }

    public ObservableList<NodeModel> getRootNodes() {
        return rootNodes;
    }

    protected boolean showStripes() {
        return true;
    }

    protected boolean stripesAfterContent() {
        return false;
    }

    protected NodeView createNodeView(NodeModel treeNode) {
        return TreeNodeView.newTreeNodeView(treeNode, this);
    }

    protected NodeView createNodeView(NodeView parent, NodeModel treeNode, int indent) {
        return TreeNodeView.newTreeNodeView(treeNode, this, parent, indent);
    }

    protected ObservableList<Action> makeAction(NodeModel model) {
        return null;
    }

    public SelectionHandler selectionHandler;

    /**
     * The list passed in becomes the selection itself and is not copied, so the caller must not
     * reuse it. The early return uses list equals, which compares elements by equals. Views
     * dropped from the selection are found by identity and deselected, and then every new view is
     * selected and scrolled into view.
     */
    protected void selectView(ObservableList<NodeView> views, boolean syncing) {
        if (selectedNodeViews.equals(views)) {
            return;
        }
        for (NodeView view : selectedNodeViews) {
            if (SequencesUtil.indexByIdentity(views, view) == -1) {
                view.setSelected(false);
            }
        }
        selectedNodeViews = views;
        ObservableList<NodeModel> nodemodels = FXCollections.observableArrayList();
        for (NodeView view : views) {
            nodemodels.add(view.getTreeNode());
        }
        setSelectedNodes(nodemodels);
        for (NodeView view : views) {
            view.setSelected(true);
            if (this.getSkin() != null) {
                ((TreeViewSkin) this.getSkin()).ensureVisible(view);
            }
        }
        if (selectionHandler != null) {
            // The flag is true only during the handler callback, so the handler can tell a
            // selection that came from synchronisation apart from one made by the user.
            setSyncingSelection(syncing);
            selectionHandler.onSelect(getSelectedNodes());
            if (syncing) {
                setSyncingSelection(false);
            }
        }
    }

    /**
     * Adds view to the selection or removes it. Membership is tested by identity, but removal uses
     * indexOf, which is based on equals. The lists are changed in place, so they must be
     * modifiable. After setRootNodes the models list is a new empty modifiable list.
     */
    protected void toggleSelectView(NodeView view, boolean syncing) {
        // The view is added when it is not found by identity in the selection, otherwise it is
        // removed. Its model is added or removed alongside it so the two lists stay index-aligned.
        boolean add = SequencesUtil.indexByIdentity(selectedNodeViews, view) == -1;
        view.setSelected(add);
        if (add) {
            selectedNodeViews.add(view);
            getSelectedNodes().add(view.getTreeNode());
        } else {
            int viewIndex = selectedNodeViews.indexOf(view);
            if (viewIndex != -1) {
                selectedNodeViews.remove(viewIndex);
            }
            int nodeIndex = getSelectedNodes().indexOf(view.getTreeNode());
            if (nodeIndex != -1) {
                getSelectedNodes().remove(nodeIndex);
            }
        }
        if (add) {
            ((TreeViewSkin) getSkin()).ensureVisible(view);
        }
        if (selectionHandler != null) {
            setSyncingSelection(syncing);
            selectionHandler.onSelect(getSelectedNodes());
            if (syncing) {
                setSyncingSelection(false);
            }
        }
    }

    /**
     * Depth-first search that returns the first view whose model data equals data. Every model on
     * the way must have non-null data; a view whose children were never loaded (null subviews) has
     * none to search.
     */
    protected NodeView findView(NodeView view, Object data) {
        if (view.getTreeNode().getData().equals(data)) {
            return view;
        }
        if (view.getSubviews() != null) {
            for (NodeView child : view.getSubviews()) {
                NodeView result = findView(child, data);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    protected Skin<?> createDefaultSkin() {
        TreeViewSkin treeviewskin = new TreeViewSkin(this);
        return treeviewskin;
    }

    /**
     * Only roots whose model reports children are expanded; null entries in rootViews are skipped.
     */
    public void expandRootNodes() {
        for (NodeView rootView : rootViews) {
            if (rootView != null && rootView.getTreeNode().hasChildren()) {
                rootView.expand(false);
            }
        }
    }

    //
    // Persistence
    //
    // <treeView id="Components"
    //   x="8" y="6" width="280" height="656" selected="Root" expanded="Root{componentsG{}T{}I{}M{}}">
    // </treeView>
    //
    private String viewToPath(NodeView view) {
        // Builds the path from the root down, for example "Root/components". A node text that
        // contains "/" or "," cannot be resolved back by pathToView or onShow.
        StringBuilder sb = new StringBuilder();
        viewToPathRecurse(sb, view);
        return sb.toString();
    }

    private void viewToPathRecurse(StringBuilder sb, NodeView view) {
        NodeView parent = view.getParentNodeView();
        if (parent != null) {
            viewToPathRecurse(sb, parent);
            sb.append("/");
        }
        sb.append(view.getTreeNode().text());
    }

    /**
     * Walks the path one component at a time, matching each against the text of the current
     * candidate list and returning null at the first miss. Children that have not been built yet
     * are created on the way. For slow models, the child task's runnable and its onSucceeded
     * handler run synchronously on this thread, and the view is then marked expanded by hand.
     * Other models use expand(false).
     */
    private NodeView pathToView(String path) throws Exception {
        String[] pathComponents = path.split("/");
        NodeView parentView = null;
        for (String component : pathComponents) {
            ObservableList<NodeView> candidates;
            if (parentView == null) {
                candidates = rootViews;
            } else {
                if (parentView.getSubviews() == null) {
                    if (parentView.getTreeNode().isSlow()) {
                        AsyncTask<?> task = parentView.getTreeNode().getChildrenTask(parentView);
                        Runnable future = task.create();
                        future.run();
                        if (task.getOnSucceeded() != null) {
                            task.getOnSucceeded().handle(null);
                        }
                        parentView.setExpanded(true);
                        parentView.setArrowAngle(0);
                        parentView.requestLayout();
                    } else {
                        parentView.expand(false);
                    }
                }
                candidates = parentView.getSubviews();
            }
            parentView = null;
            for (NodeView view : candidates) {
                if (view.getTreeNode().text().equals(component)) {
                    parentView = view;
                    break;
                }
            }
            if (parentView == null) {
                return null;
            }
        }
        return parentView;
    }

    /**
     * Concatenates the nested form of every expanded root, for example "Root{A{}B{}}". A collapsed
     * root adds nothing.
     */
    private String computeExpandedPaths() {
        StringBuilder expansion = new StringBuilder();
        for (Iterator<NodeView> it = rootViews.iterator(); it.hasNext();) {
            NodeView view = it.next();
            computeExpandedPathsRecursive(view, "", expansion);
        }
        return expansion.toString();
    }

    String computeExpandedPath(NodeView view) {
        StringBuilder expansion = new StringBuilder();
        computeExpandedPathsRecursive(view, "", expansion);
        return expansion.toString();
    }

    /**
     * Writes "text{" plus the expanded children, then "}". Children that are collapsed are left
     * out entirely, so sibling entries end up side by side with no separator between them. The
     * viewPath argument only grows as the recursion goes deeper and is never written into the
     * output.
     */
    private boolean computeExpandedPathsRecursive(NodeView view, String viewPath, StringBuilder expansion) {

        if (view.isExpanded()) {
            expansion.append(view.getTreeNode().text());
            expansion.append("{");
            for (Iterator<NodeView> it = view.getSubviews().iterator(); it.hasNext();) {
                NodeView child = it.next();
                if (child.isExpanded()) {
                    String text = child.getTreeNode().text();
                    String path = viewPath.length() > 0
                            ? viewPath + "/" + text
                            : text;
                    computeExpandedPathsRecursive(child, path, expansion);
                }
            }
            expansion.append("}");
        }
        return true;
    }

    private final char LBRACE = "{".charAt(0);
    private final char RBRACE = "}".charAt(0);

    /**
     * Scans from just past an opening brace and returns the index of its matching closing brace,
     * skipping nested pairs. It returns end when there is no match. For "A{}B{}}" scanned from 0,
     * the closing brace at index 6 is returned.
     */
    private int findEnd(String string, int start, int end) {
        int balance = 0;    // # of braces seen within braces 
        for (int i = start; i < end; i++) {
            char c = string.charAt(i);
            if (c == RBRACE) {
                if (balance == 0) {
                    return i;
                }
                balance--;
            } else if (c == LBRACE) {
                balance++;
            }
        }
        return end;
    }

    void expandPath(NodeView view, String string) {
        ObservableList<NodeView> nodeviews = FXCollections.observableArrayList();
        nodeviews.addAll(new NodeView[]{view});
        expandPaths(string, nodeviews, 0, string.length());
    }

    public void expandPath(String path) {
        for (NodeView view : rootViews) {
            expandPath(view, path);
        }
    }

    private void expandPaths(String string) {
        expandPaths(string, rootViews, 0, string.length());
    }

    /**
     * Parses entries of the form text{children}. For "Root{A{}B{}}": childBegin=4, findEnd gives
     * 11, the text is "Root", and the method recurses over its subviews on the range 5..11. In
     * that range, "A" and "B" each have empty braces (childEnd == childBegin+1), so no further
     * recursion happens, and the offset moves 5, 8, 11.
     */
    private void expandPaths(String string, ObservableList<NodeView> views, int start, int end) {
        int offset = start;
        while (offset < end) {
            int childBegin = string.indexOf("{", offset);
            int childEnd = findEnd(string, childBegin + 1, end);
            String text = string.substring(offset, childBegin);
            for (NodeView view : views) {
                String viewText = view.getTreeNode().text();
                if (text.equals(viewText)) {
                    // Expands only views that have never built their children. A view that is
                    // already expanded keeps its current subviews.
                    if (view.getSubviews() == null && !view.isExpanded()) {
                        view.expand(false);
                    }
                    if (views.size() == 0) {
                        return;
                    }
                    if (childEnd > childBegin + 1) {
                        expandPaths(string, view.getSubviews(), childBegin + 1, childEnd);
                    }
                }
            }
            // move on to the next sibling entry
            offset = childEnd + 1;
        }
    }

    public void load(XmlElement element) {
        // Only stores the raw attribute strings. Nothing is resolved until onShow, when the root
        // views exist.
        selectOnShow = element.getAttribute("selected");
        focusOnShow = element.getAttribute("focused");
        expandOnShow = element.getAttribute("expanded");
    }

    public void save(XmlElement element) {
        if (selectOnShow != null) {
            element.setAttribute("selected", selectOnShow);
            if (focusOnShow != null) {
                element.setAttribute("focused", focusOnShow);
            }
        } else if (getSelectedNodes().size() > 0) {
            StringBuilder selected = new StringBuilder(100);
            for (NodeView view : selectedNodeViews) {
                if (selected.length() > 0) {
                    selected.append(",");
                }
                String path = viewToPath(view);
                selected.append(path);
                if (view.isFocused()) {
                    element.setAttribute("focused", path);
                }
            }
            element.setAttribute("selected", selected.toString());
        }
        if (expandOnShow != null) {
            element.setAttribute("expanded", expandOnShow);

        } else {
            String expanded = computeExpandedPaths();
            element.setAttribute("expanded", expanded);
        }
    }

    /**
     * The subclass hook handleDoubleClick can consume the click by returning true. Otherwise the
     * click toggles expansion, passing true to collapse or expand.
     */
    protected void onDoubleClick(NodeView view, boolean clickedLabel) {
        boolean done = handleDoubleClick(view, clickedLabel);
        if (done) {
            return;
        }
        if (view.isExpanded()) {
            view.collapse(true);
        } else {
            view.expand(true);
        }
    }

    @Override
    public void requestFocus() {
        if (selectedNodeViews == null) {
            return;
        }
        if (selectedNodeViews.size() != 0) {
            NodeView view = selectedNodeViews.get(0);
            if (view != null) {
                view.requestFocus();
            }
        }
    }
    
    /**
     * Sums the preferred height of each root plus one pixel per root. Two roots of 20 each give
     * 42. The height argument is ignored.
     */
    public double computePrefHeight(double height) {
        double y = 0.0;
        for (NodeView n : rootViews) {
            y += n.prefHeight(-1.0) + 1.0;
        }
        return y ;
    }

}
