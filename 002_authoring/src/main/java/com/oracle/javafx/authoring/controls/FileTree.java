/*
 * Presents files and directories as a tree by wrapping each File in a FileTreeNode model, whose
 * label, error state, children and rename or delete behavior are handed back to the owning
 * FileTree's overridable hooks. Directory children are listed either directly in getChildren or by
 * a TaskController that lists them in the background and, on success, merges the listing with the
 * existing child views by name or splits a large listing into groups of 150. setFiles builds the
 * root nodes, and every node made later is given the tree and parent of the node that made it,
 * which the delegating methods depend on. makeAction builds each node's action list, and the
 * selection handler set in the constructor splits a selection between the file and other selector
 * callbacks.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public abstract class FileTree extends TreeView {
    
    /**
     * Marks the old-view side of the merge as used up; it compares greater than any name whose
     * first character is below U+FFFF, so the loop that adds new nodes keeps taking the remaining
     * listed files.
     */
    private static final String LAST_STRING = "\uFFFF";
    /**
     * Largest number of children shown directly under a directory; a larger listing is split into
     * groups of this size. For example, 400 files become 150 plain nodes plus two grouping nodes.
     */
    private static final int MAX_CHILD_COUNT = 150;
    
    /**
     * Falls back to the absolute path when the name is empty, as it is for a filesystem root such
     * as "/", so a root never shows a blank label.
     */
    public static String defaultFileName(File file) {
        String filename = file.getName();
        return filename.equals("") ? file.getAbsolutePath() : filename;
    }

    /**
     * Gives null for any view whose model is not a FileTreeNode, so callers must check the result
     * before using it.
     */
    public static File getFile(NodeView view) {
        return view.getTreeNode() instanceof FileTreeNode ?
            ((FileTreeNode)view.getTreeNode()).file :
            null;
    }

    /**
     * Model for one file; it keeps no display logic of its own and passes nearly every query to
     * the owning tree, so tree must be set before any of these methods is called.
     */
    static class FileTreeNode extends NodeModel {
        
        private File file;
        private FileTree tree;
        private FileTreeNode parent;

        /**
         * Directory modification time recorded when children were last listed by getChildren; it
         * stays 0 until then, so a directory with a positive timestamp reports that it needs a
         * refresh.
         */
        private long lastModified;

        /**
         * The file also becomes the node's data, which is what makeAction and select read back
         * through getData.
         */
        FileTreeNode(File file) {
            this.file = file;
            setData(file);
        }
        
        /**
         * Used by TruncatedFileTreeNode, which leaves file and data unset.
         */
        FileTreeNode() {
        }

        public File getFile() {
            return file;
        }

        public FileTree getTree() {
            return tree;
        }

        public void setTree(FileTree tree) {
            this.tree = tree;
        }

        public FileTreeNode getParent() {
            return parent;
        }

        public void setParent(FileTreeNode parent) {
            this.parent = parent;
        }

        @Override public String hint() {
            return null;
        }

        @Override public String text() {
            return getTree().getFileName(getFile());
        }

        @Override public boolean isError() {
            return getTree().isErrorFile(getFile());
        }

        /**
         * Directories always count as having children, even empty ones; other files have children
         * only if the tree's hook says so.
         */
        @Override public boolean hasChildren() {
            return getFile().isDirectory() ||
                    getTree().fileHasChildren(getFile());
        }

        /**
         * Directories are listed with the tree's filter and sorted by File's natural order, then
         * wrapped in new child nodes that share this tree and point to this node as parent; other
         * files get their children from the tree's fileChildren hook.
         */
        @Override public ObservableList<NodeModel> getChildren() {
            ObservableList<NodeModel> nodemodels;
            if (getFile().isDirectory()) {
                ObservableList<File> files =
                        FXCollections.observableArrayList(getFile().listFiles(getTree().getFilter()));
                FXCollections.sort(files);
                // Stored so needsRefresh can tell later whether the directory changed since this
                // listing.
                lastModified = getFile().lastModified();
                nodemodels = FXCollections.observableArrayList();
                for (File childFile: files) {
                    FileTreeNode childNode = new FileTreeNode(childFile);
                    childNode.setTree(getTree());
                    childNode.setParent(this);
                    nodemodels.add(childNode);
                }
            } else {
                nodemodels = getTree().fileChildren(getFile());
            }
            return nodemodels;
        }

        /**
         * Only directories are reported as slow; other files are expanded through fileChildren.
         */
        @Override public boolean isSlow() {
            return getFile().isDirectory();
        }

        /**
         * A non-directory needs a refresh only while it has children per the tree's hook; a
         * directory needs one only when its timestamp is newer than the one stored at the last
         * getChildren call.
         */
        @Override public boolean needsRefresh() {
            if (! getFile().isDirectory()) {
                if (getTree().fileHasChildren(getFile())) {
                    return true;
                } else {
                   return false;
                }
            }
            return getFile().lastModified() > lastModified;
        }

        /**
         * Builds the background task for this node and snapshots the views currently shown under
         * it, so the success handler can reuse them instead of creating new ones.
         */
        @Override public AsyncTask<?> getChildrenTask(final NodeModel.OnAsyncDone callback) {
            TaskController controller = new TaskController();
            controller.setTreeNode(this);
            // The controller is new, so the list is cleared only as a precaution before it is
            // filled from the current subviews; a view with no subviews leaves it empty and the
            // merge branch is skipped.
            controller.getOldViews().clear();
            if (getView().getSubviews() != null) controller.getOldViews().addAll(getView().getSubviews());
            controller.setCallback(callback);
            return controller;
        }

        @Override
        public NodeModel.Transferable createTransferable() {
            return getTree().createDragHandler(getFile());
        }

        @Override public TextInlineEditor.TextTransformer getTextTransformer() {
            return getTree().getTextTransformer(getFile());
        }
        
        @Override public boolean isRenamable() {
            return getTree().canRename(getFile());
        }
        
        @Override public boolean rename(String newName) {
            return getTree().doRename(getFile(), newName);
        }
        
        @Override public boolean isDeletable() {
            return getTree().canDelete(getFile());
        }
        
        /**
         * After the tree's doDelete runs, the parent is told to reload its children whatever the
         * result; root nodes from setFiles have no parent, so nothing is reloaded for them.
         */
        @Override public boolean delete() {
            boolean success = getTree().doDelete(getFile());
            if (getParent() != null) {
                getParent().notifyChildrenChanged();
            }
            return success;
        }
        
        /**
         * With no drag-drop handler set, every drop is refused; otherwise the handler is asked
         * with perform set to false, meaning test only.
         */
        @Override 
        public boolean canDrop(MouseEvent ex, NodeModel.DragContext context, 
                NodeView targetView) {
            if (getTree().getDragDropHandler() != null) {
                return getTree().getDragDropHandler().handle(false, ex, context, 
                        targetView);
            }
            return false;
        }
        
        /**
         * Runs the handler with perform set to true; there is no null check here, so a handler
         * must be set before drop is called.
         */
        @Override
        public void drop(MouseEvent ex, NodeModel.DragContext context,
                NodeView targetView) {
            getTree().getDragDropHandler().handle(true, ex, context, targetView);
        }
        
        /**
         * Equality and hash depend only on the file, so two nodes for the same path are equal
         * whatever their tree or parent.
         */
        @Override public int hashCode() {
            return getFile().hashCode();
        }
        
        @Override
        public boolean equals(Object other) {
            return other instanceof FileTreeNode ?
                getFile().equals(((FileTreeNode)other).getFile()) :
                false;
        }
        
        @Override
        public String toString() {
            return "FileTreeNode(" + getFile() + ")";
        }
    }

    /**
     * Background job that lists a directory's files through AsyncListFiles and, once done on
     * success, hands the resulting child models to the node's callback.
     */
    public static class TaskController extends AsyncTask<WorkerStateEvent> {
        private FileTreeNode treeNode;
        private NodeModel.OnAsyncDone callback;

        TaskController() {
            // The success handler picks one of three ways to build children: merge with old views,
            // split into groups, or wrap every file. Merging is checked first, so a directory
            // already shown without grouping nodes is merged in full even above 150 files.
            setOnSucceeded(new EventHandler<WorkerStateEvent>() {

                @Override
                public void handle(WorkerStateEvent t) {
                    // async is set by create, which call runs, so the listing is only there once
                    // the task has run.
                    File[] files = async.getFiles();
                    ObservableList<NodeView> deletedViews = FXCollections.observableArrayList();
                    // The merge needs files, earlier views, and no grouping node among those
                    // views; grouping nodes have no file, so reading their name would fail.
                    if (files.length > 0 && getOldViews().size() > 0 && !hasTruncatedView(getOldViews())) {
                        // Merge the sorted existing views with the newly listed files,
                        // reusing nodes that are still present
                        ObservableList<NodeModel> children = FXCollections.observableArrayList();
                        int i = 0;
                        int j = 0;
                        int sizeI = getOldViews().size();
                        int sizeJ = files.length;
                        // Both sides are walked in ascending name order. Example: old views a and
                        // c with files a, b and c gives a reused, then b created since "c" is
                        // greater than "b", then c reused, in that order.
                        while (i < sizeI && j < sizeJ) {
                            String stringI =((FileTreeNode)getOldViews().get(i).getTreeNode()).file.getName();
                            String stringJ = files[j].getName();
                            // Old views whose names sort before the current file are gone from the
                            // listing and are collected for deletion notice.
                            while (i < sizeI && stringI.compareTo(stringJ) < 0) {
                                deletedViews.add(getOldViews().get(i));
                                if (++i < sizeI) {
                                    stringI = ((FileTreeNode)getOldViews().get(i).getTreeNode()).file.getName();
                                } else {
                                    stringI = LAST_STRING; // indicates old views exhausted
                                }
                            }

                            // Matching names keep the existing node and view, so expansion state
                            // tied to that view is kept; updateLeaf is called on the reused view.
                            while (i < sizeI && j < sizeJ && stringI.equals(stringJ)) {
                                children.add((FileTreeNode)getOldViews().get(i).getTreeNode());
                                getOldViews().get(i).updateLeaf();
                                if (++i < sizeI) {
                                     stringI = ((FileTreeNode)getOldViews().get(i).getTreeNode()).file.getName();
                                } else {
                                    stringI = LAST_STRING;
                                }
                                if (++j < sizeJ) {
                                    stringJ = files[j].getName();
                                }
                            }
                            // Files whose names sort before the current old view are new and get
                            // fresh nodes; once the old views are used up, LAST_STRING makes every
                            // remaining file land here.
                            while (j < sizeJ && stringI.compareTo(stringJ) > 0) {
                                FileTreeNode newNode = new FileTreeNode(files[j]);
                                newNode.setTree(getTreeNode().getTree());
                                newNode.setParent(getTreeNode());
                                children.add(newNode);
                                if (++j < sizeJ) {
                                    stringJ = files[j].getName();
                                } else {
                                    // Ends this loop when the listing is used up, so the outer
                                    // loop condition then ends the merge.
                                    break;
                                }
                            }
                        }
                        // Deleted views are told only after the merge loop has finished walking
                        // the old views.
                        for (NodeView view : deletedViews) {
                            view.notifyDeleted();
                        }
                        callback.asyncDone(children);
                    } else if (files.length > MAX_CHILD_COUNT) {
                        // Number of groups of up to 150 files, the first of which is shown
                        // directly. For 400 files, ceil(400 / 150) is 3.
                        int folderCount = (int) Math.ceil(((double) files.length) /
                                ((double) MAX_CHILD_COUNT));
                        ObservableList<NodeModel> children = FXCollections.observableArrayList();
                        // The first MAX_CHILD_COUNT files are shown directly; the rest
                        // are grouped into truncated nodes
                        ObservableList<FileTreeNode> fileNodes = FXCollections.observableArrayList();
                        for (int i = 0; i < MAX_CHILD_COUNT; i++) {
                            FileTreeNode fileNode = new FileTreeNode(files[i]);
                            fileNode.setTree(getTreeNode().getTree());
                            fileNode.setParent(getTreeNode());
                            fileNodes.add(fileNode);
                        }
                        ObservableList<TruncatedFileTreeNode> truncatedNodes = FXCollections.observableArrayList();
                        // Starts at 1 because group 0 is the plain nodes above. For 400 files,
                        // group 1 covers indexes 150 to 299 as "Next 150 Files" and group 2 covers
                        // 300 to 399 as "Next 100 Files".
                        for (int i = 1; i < folderCount; i++) {
                            int begin = i * MAX_CHILD_COUNT;
                            // end is inclusive
                            int end = Math.min(files.length - 1,
                                    (i + 1) * MAX_CHILD_COUNT - 1);
                            TruncatedFileTreeNode truncatedNode = new TruncatedFileTreeNode();
                            truncatedNode.setLabel("Next " + (end - begin + 1) + " Files");
                            // Each grouping node holds the whole array and reads only its own
                            // range.
                            truncatedNode.setFiles(files);
                            truncatedNode.setBegin(begin);
                            truncatedNode.setEnd(end);
                            truncatedNode.setTree(getTreeNode().getTree());
                            truncatedNode.setParent(getTreeNode());
                            truncatedNodes.add(truncatedNode);
                        }
                        children.addAll(fileNodes);
                        children.addAll(truncatedNodes);
                        callback.asyncDone(children);
                    } else {
                        // A listing of at most 150 files with nothing to merge is wrapped one node
                        // per file, in listing order.
                        ObservableList<NodeModel> children = FXCollections.observableArrayList();
                        for (File childFile : files) {
                            FileTreeNode childNode = new FileTreeNode(childFile);
                            childNode.setTree(getTreeNode().getTree());
                            childNode.setParent(getTreeNode());
                            children.add(childNode);
                        }
                        callback.asyncDone(children);
                    }
                }
            });
        }

        FileTreeNode getTreeNode() {
            return treeNode;
        }

        void setTreeNode(FileTreeNode treeNode) {
            this.treeNode = treeNode;
        }

        public void setCallback(NodeModel.OnAsyncDone callback) {
            this.callback = callback;
        }

        /**
         * Views shown under the node before this listing; the merge reads them in order and
         * expects them sorted by file name.
         */
        private ObservableList<NodeView> oldViews = FXCollections.observableArrayList();

        public ObservableList<NodeView> getOldViews() {
            return oldViews;
        }

        public void setOldViews(ObservableList<NodeView> oldViews) {
            this.oldViews = oldViews;
        }

        private static boolean hasTruncatedView(ObservableList<NodeView> views) {
            for (NodeView view : views) {
                if (view.getTreeNode() instanceof TruncatedFileTreeNode) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Set by create and read by the success handler.
         */
        private AsyncListFiles async;
        
        /**
         * Builds a new lister each time it is called, for the node's file and the tree's current
         * filter, and keeps it in async so the success handler reads the same instance call ran.
         */
        @Override
        public Runnable create() {
            return async = new AsyncListFiles(getTreeNode().getFile(), 
                    getTreeNode().getTree().getFilter());
        }

        /**
         * The listing runs inside call; the returned value is unused and only the side effect on
         * async matters.
         */
        @Override
        public WorkerStateEvent call() throws Exception { 
            create().run(); 
            return null;
        }        
    }
    
    /**
     * Grouping node that stands in for a range of files inside a large directory; it has no file
     * of its own and builds its children from the shared array only when asked.
     */
    static class TruncatedFileTreeNode extends FileTreeNode {
        
        private String label;
        
        public String getLabel() {
            return label;
        }
        
        public void setLabel(String label) {
            this.label = label;
        }
        
        private File[] files;
        
        public File[] getFiles() {
            return files;
        }
        
        public void setFiles(File[] files) {
            this.files = files;
        }

        private int begin;
        
        public int getBegin() {
            return begin;
        }
        
        public void setBegin(int begin) {
            this.begin = begin;
        }
        
        /**
         * Inclusive upper index into files, so a group covers end - begin + 1 files.
         */
        private int end;
        
        public int getEnd() {
            return end;
        }
        
        public void setEnd(int end) {
            this.end = end;
        }

        @Override public String hint() {
            return null;
        }

        @Override public String text() {
            return getLabel();
        }

        /**
         * Always expandable, since it is only made for a non-empty range.
         */
        @Override public boolean hasChildren() {
            return true;
        }

        /**
         * Builds plain FileTreeNodes for indexes begin to end inclusive, with this grouping node
         * as their parent.
         */
        @Override public ObservableList<NodeModel> getChildren() {
            ObservableList<NodeModel> nodes = FXCollections.observableArrayList();
            for (int ii = getBegin(); ii <= getEnd(); ii++) {
                FileTreeNode childNode = new FileTreeNode(getFiles()[ii]);
                childNode.setTree(getTree());
                childNode.setParent(this);
                nodes.add(childNode);
            }
            return nodes;
        }

        @Override public boolean isSlow() {
            return false;
        }

        /**
         * Reports itself as an error whatever its files are, so the tree's isErrorFile hook is
         * never asked about it.
         */
        @Override public boolean isError() {
            return true;
        }

        /**
         * Its range is fixed when it is made, so it never asks to be reloaded; a changed directory
         * is re-listed through its parent instead.
         */
        @Override public boolean needsRefresh() {
            return false;
        }
        
        @Override
        public NodeModel.Transferable createTransferable() {
            return null;
        }
        
        @Override public boolean isRenamable() {
            return false;
        }

        @Override public boolean isDeletable() {
            return false;
        }
        
        @Override
        public String toString() {
            return "TruncatedFileTreeNode(" + getLabel() + ")";
        }
    }

    protected String getFileName(File file) {
        return defaultFileName(file);
    }
    
    /**
     * Hooks with no default that every subclass fills in; fileHasChildren and fileChildren let
     * plain files act as expandable nodes.
     */
    protected abstract boolean isErrorFile(File file);
    
    /**
     * With these defaults no file is deletable or renamable, so makeAction adds no Delete or
     * Rename entry unless a subclass overrides them.
     */
    protected boolean canDelete(File file) {
        return false;
    }
    
    protected boolean canRename(File file) {
        return false;
    }
    
    protected boolean doDelete(File file) {
        return false;
    }
    
    protected boolean doRename(File file, String newName) {
        return false;
    }
    
    protected abstract TextInlineEditor.TextTransformer getTextTransformer(File file);
    
    protected abstract boolean fileHasChildren(File file);
    
    protected abstract ObservableList<NodeModel> fileChildren(File file);

    public NodeModel.Transferable createDragHandler(File file) {
        return null;
    }
    DragDropHandler getDragDropHandler() {
        return ddHandler;
    }
    
    private DragDropHandler ddHandler;
    
    public void setDragDropHandler(DragDropHandler ddHandler) {
        this.ddHandler = ddHandler;
    }
    
    private ObservableList<? extends File> files = FXCollections.observableArrayList();

    public ObservableList<? extends File> getFiles() {
        return files;
    }

    /**
     * Replaces the root nodes with one node per file; roots get this tree but no parent, which is
     * why delete checks for a parent.
     */
    public void setFiles(ObservableList<? extends File> files) {
        this.files = files;
        ObservableList<NodeModel> nodes = FXCollections.observableArrayList();
        for (File x : getFiles()) {
            FileTreeNode node = new FileTreeNode(x);
            node.setTree(this);
            nodes.add(node);
        }
        setRootNodes(nodes);
    }

    /**
     * Receives the files of the selected nodes.
     */
    public static interface FileSelectorHandler {
        public void onSelectFile(ObservableList<File> file);
    }
    
    /**
     * Receives the data of selected nodes that are not file nodes.
     */
    public static interface OtherSelectorHandler {
        public void onSelectOther(ObservableList<Object> other);
    }    
    
    protected FileSelectorHandler fileSelector;
    protected OtherSelectorHandler otherSelector;
    
    public void setFileSelectorHandler(FileSelectorHandler fileSelector) {
        this.fileSelector = fileSelector;
    }
    
    public void setOtherSelectorHandler(OtherSelectorHandler otherSelector) {
        this.otherSelector = otherSelector;
    }

    private ObservableList<OpenAction> openActions =
        FXCollections.observableArrayList();
        
    public ObservableList<OpenAction> getOpenActions() {
        return openActions;
    }
    
    public void setOpenActions(ObservableList<OpenAction> openActions) {
        this.openActions = openActions;
    }
    
    /**
     * Extra way of opening a file that makeAction lists when accept returns true for it.
     */
    public static abstract class OpenAction {
        private String displayName;
        
        public String getDisplayName() {
            return displayName;
        }
        
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
        
        public abstract boolean accept(File file);
        
        public abstract boolean action(File file);
        
        /**
         * When set on any accepted action, makeAction leaves out the platform "Open" entry for
         * that file.
         */
        private boolean excludesDefaultOpen = false;
        
        public boolean getExcludesDefaultOpen() {
            return excludesDefaultOpen;
        }
        
        public void setExcludesDefaultOpen(boolean excludesDefaultOpen) {
            this.excludesDefaultOpen = excludesDefaultOpen;
        }
    }

    /**
     * Filter used both for direct listing in getChildren and for background listing in
     * TaskController.create; changing it affects only listings made afterwards.
     */
    private FileFilter filter = FileExtensions.MEDIA_FILE_FILTER;
    
    public FileFilter getFilter() {
        return filter;
    }
    
    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }
    
    /**
     * Does nothing for a file with no visible view. For directories the children are reloaded and,
     * when recursive, every entry from an unfiltered listFiles is refreshed in turn, though only
     * entries with views are touched; other files get a label update, plus a children reload when
     * they have children.
     */
    public void refreshFile(File file, boolean recursive) {
        NodeView view = findView(file);
        if (view != null) {
            NodeModel node = view.getTreeNode();
            if (file.isDirectory()) {
                node.notifyChildrenChanged();
                if (recursive) {
                    for (File subfile : file.listFiles()) {
                        refreshFile(subfile, recursive);
                    }
                }
            } else {
                node.notifyTextChanged();
                if (fileHasChildren(file)) {
                    node.notifyChildrenChanged();
                }
            }
        }
    }    
    
    public FileTree() {
        // Selection is split into file nodes and other nodes; the other selector is called only
        // when some selected node is not a file node or no file selector is set. Example: two file
        // nodes and one other node send two files to the file selector and one data object to the
        // other selector.
        selectionHandler = new SelectionHandler() {
            @Override public void onSelect(ObservableList<NodeModel> nodes) {
                boolean haveOther = true;
                if (fileSelector != null) {
                    ObservableList<File> files =
                        FXCollections.observableArrayList();
                    for (NodeModel node: nodes) {
                        if (node instanceof FileTreeNode) {
                            FileTreeNode fileNode = (FileTreeNode)node;
                            files.add(fileNode.getFile());
                        }
                    }
                    // Every selected node was a file node, so there is nothing left for the other
                    // selector.
                    if (files.size() == nodes.size()) {
                        haveOther = false;
                    }
                    fileSelector.onSelectFile(files);
                }
                if (haveOther && otherSelector != null) {
                    ObservableList<Object> other =
                        FXCollections.observableArrayList();
                    for (NodeModel node: nodes) {
                        if (!(node instanceof FileTreeNode)) {
                            other.add(node.getData());
                        }
                    }
                    otherSelector.onSelectOther(other);
                }
            }
        };
    }
    
    /**
     * Searches the root views in order and returns the first match, or null when the file has no
     * view.
     */
    private NodeView findView(File file) {
        for (NodeView rootView: rootViews) {
            NodeView view = findView(rootView, file);
            if (view != null) {
                return view;
            }
        }            
        return null;        
    }
    
    /**
     * Builds the action list for one node; nodes whose data is not a File get an empty list. Plain
     * files may get Delete and Rename, directories get Create Folder and Refresh, and every file
     * gets its open actions plus the platform show entry where one exists.
     */
    @Override
    protected ObservableList<Action> makeAction(final NodeModel treeNode) {
        if (! (treeNode.getData() instanceof File)) {
            return FXCollections.observableArrayList();
        }
        final File file = (File)treeNode.getData();
        Action rename = null;
        Action delete = null;
        Action refresh = null;
        Action create = null;
        ObservableList<Action> opens = FXCollections.observableArrayList();
        Action showInFinder = null;
        if (! file.isDirectory()) {
            if (treeNode.isDeletable()) {
                delete = new Action();
                delete.setDisplayName("Delete");
                delete.setId("delete");
                delete.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent e) {
                        treeNode.delete();
                    }
                });
            }
            if (treeNode.isRenamable()) {
                rename = new Action();
                rename.setDisplayName("Rename");
                // Only starts inline editing on the file's view; the rename itself happens later
                // through the node's rename, which calls doRename.
                rename.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent e) {
                        NodeView view = findView(file);
                        if (view != null) {
                            view.requestFocus();
                            view.inlineEditLabel();
                        }
                    }
                });
            }
        } else {
            create = new Action();
            create.setDisplayName("Create Folder");
            create.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    // The folder name is fixed; if a folder by that name already exists, mkdir
                    // fails, its result is ignored, and the existing folder's view is the one put
                    // into editing.
                    final File newFile = new File(file, "NewFolder");
                    newFile.mkdir();
                    treeNode.notifyChildrenChanged();
                    // Deferred to a later run on the FX thread so the lookup happens after the
                    // children-changed notice has had a chance to rebuild the views; if no view is
                    // found nothing happens.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            NodeView view = findView(newFile);
                            if (view != null) {
                                view.requestFocus();
                                view.inlineEditLabel();
                            }
                        }
                    });
                }
            });                
            refresh = new Action();
            refresh.setDisplayName("Refresh");
            refresh.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    treeNode.notifyChildrenChanged();
                }
            });                                
        }

        // Only actions whose accept returns true for this file are offered, in the order they were
        // registered.
        ObservableList<OpenAction> acceptedOpenActions =
                FXCollections.observableArrayList();
        for (OpenAction openAction: getOpenActions()) {
            if (openAction.accept(file)) {
                acceptedOpenActions.add(openAction);
            }
        }
        opens = FXCollections.observableArrayList();
        for (final OpenAction openAction: acceptedOpenActions) {
            Action openItem = new Action();
            openItem.setDisplayName(openAction.getDisplayName());
            openItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    openAction.action(file);
                }
            });
            opens.add(openItem);
        }
        ObservableList<OpenAction> excludingOpens =
            FXCollections.observableArrayList();
        for (OpenAction x: acceptedOpenActions) {
            if (x.getExcludesDefaultOpen()) {
                excludingOpens.add(x);
            }
        }
        // The platform Open entry is added only when no accepted action asks to exclude it.
        boolean includeDefault = excludingOpens.isEmpty();
        if (includeDefault) {
            Action defaultOpen = new Action();
            defaultOpen.setDisplayName("Open");
            defaultOpen.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    // macOS and Linux pass the command as an array, so spaces in the path need no
                    // quoting; the Windows branch builds a single string and wraps the path in
                    // quotes instead.
                    if (Utils.IS_MAC) {
                        ObservableList<String> strings =
                            FXCollections.<String>observableArrayList();
                        strings.addAll(new String[] {
                            "/usr/bin/open", file.getAbsolutePath() });
                        String[] command = strings.toArray(new String[0]);
                        try {
                            Runtime.getRuntime().exec(command);
                        } catch (IOException ex) {
                            System.err.println("Can't start open" + ex);
                        }
                    } else if (Utils.IS_WINDOWS) {
                        try {
                            Runtime.getRuntime().exec("explorer.exe \"" + file.getAbsolutePath() + "\"");
                        } catch (IOException ex) {
                            System.err.println("Can't start explorer " + ex);
                        }
                    } else if (Utils.IS_LINUX || Utils.IS_SOLARIS) {
                        ObservableList<String> strings2 =
                            FXCollections.<String>observableArrayList();
                        // The first launcher that exists is used; when none exists the action does
                        // nothing.
                        strings2.addAll(new String[] { "/usr/bin/gnome-open", "/usr/bin/xdg-open", "/usr/bin/see" });
                        String path = null;
                        for (String option : strings2) {
                            if (new File(option).exists()) {
                                path = option;
                                break;
                            }
                        }
                        if (path != null) {
                            ObservableList<String> strings3 =
                                FXCollections.<String>observableArrayList();
                            strings3.addAll(new String[] {
                                path, file.getAbsolutePath() });
                            String[] command = strings3.toArray(new String[0]);
                            try {
                                Runtime.getRuntime().exec(command);
                            } catch (IOException ex) {
                                System.err.println("Can't start open" + ex);
                            }
                        }
                    }
                }
            });
            opens.add(defaultOpen);
        }
        // Only macOS and Windows get a reveal entry; on other platforms showInFinder stays null.
        if (Utils.IS_MAC) {
            showInFinder = new Action();
            showInFinder.setDisplayName("Show in Finder");
            showInFinder.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    String path = file.getAbsolutePath();
                    ObservableList<String> command =
                        FXCollections.observableArrayList();
                    command.addAll(new String[] {
                        "/usr/bin/open", "--reveal", path });
                    String[] cmdv = command.toArray(new String[0]);
                    try {
                        Runtime.getRuntime().exec(cmdv);
                    } catch (IOException ex) {
                        System.err.println("Can't start open" + ex);
                    }
                }
            });
        } else if (Utils.IS_WINDOWS) {
            showInFinder = new Action();
            showInFinder.setDisplayName("Show in Explorer");
            showInFinder.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    try {
                        Runtime.getRuntime().exec("explorer.exe /select,\"" + file.getAbsolutePath() + "\"");
                    } catch (IOException ex) {
                        System.err.println("Can't start explorer" + ex);
                    }
                }
            });
        }
        // The final order is open entries, the reveal entry, Refresh, then Rename, Create Folder
        // and Delete; slots for actions not made for this file are still null when added.
        ObservableList<Action> afterSeparator =
                FXCollections.observableArrayList();
        afterSeparator.addAll(new Action[]{rename, create, delete});
        ObservableList<Action> actions = FXCollections.observableArrayList();
        actions.addAll(opens);
        actions.add(showInFinder);
        actions.add(refresh);
        actions.addAll(afterSeparator);

        return actions;
    }

    /**
     * Leaves the selection alone when the file already belongs to a selected view; otherwise
     * selects the first view found under the root views, passing syncing through to selectView,
     * and does nothing if no view shows the file.
     */
    public void select(File file, boolean syncing) {
        if (selectedNodeViews != null) {
            for (NodeView view: selectedNodeViews) {
                if (view.getTreeNode().getData().equals(file)) {
                    return;
                }
            }
        }
        for (NodeView rootView: rootViews) {
            NodeView view = findView(rootView, file);
            if (view != null) {
                ObservableList<NodeView> views = 
                    FXCollections.observableArrayList();
                views.add(view);
                selectView(views, syncing);
                break;
            }
        }
    }    
    
    /**
     * Called with perform set to false to test a drop and true to carry it out; the result only
     * matters for the test.
     */
    public static interface DragDropHandler {
        public boolean handle(Boolean perform, MouseEvent e, NodeModel.DragContext context,
                NodeView targetView);
    }
  
}
