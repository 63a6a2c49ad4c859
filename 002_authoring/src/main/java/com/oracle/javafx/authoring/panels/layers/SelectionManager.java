package com.oracle.javafx.authoring.panels.layers;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.ContextMenuController;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.layers.item.HolderItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * SelectionManager serves for proxy between {@link Project#getSelection()} and
 * the {@link TreeView<HBox>} actual selection related information.
 * <p>
 * Project#getSelection() only records and provide information about selection states.
 * SelectionManager would handle mouse/key input and make change to selection in Project
 */
public class SelectionManager {

    private final Frame frame;
    /** Actual visual component that manager controls. */
    private final TreeView<HBox> treeView;
    /** isSelecting helps to track entry with Project#getSelection() */
    private boolean isSelecting = false;
    /**
     * keyUpdating decide the behavior in project selection update. TreeView,
     * during key arrow key shifting, would navigate selection with one by one,
     * which means to calibrate the selecting every item the cursor passed.
     * Especially when shift + arrow key pressing, but manually control such a
     * behavior is complicate. Thus letting the actual key-moving selection
     * update of the selection at the time when keyUnpressed.
     */
    private boolean keyUpdating = false;
    /**
     * inlineEditing records the valid target to process inline-editing on the
     * release of mouse. This because a second-clicking within tree view means
     * try editing
     */
    private HierarchyItem needInlineEdit = null, lastSingleSelected = null;
    /**
     * Anchor or pivot of tree selection, help to track scroll to this item when
     * trying to focus on selection
     */
    private HierarchyItem anchorItem = null;


    {
        // The instance initializer runs before the constructor body, so the weak listener already
        // exists when changeProject(null) registers it. The strong projectListener field keeps the
        // listener alive for as long as this manager lives.
        projectListener = new SelectionListener();
        weakProjectListener = new WeakInvalidationListener(this.projectListener);
    }

    /**
     * Configure the {@link TreeView#getSelectionModel()} to be read-only.
     * When user want to change the selection, try to make the change at
     * {@link Project#getSelection()} then update to {@link TreeView}
     */
    public SelectionManager(Frame f, TreeView<HBox> tv) {
        this.frame = f;
        this.treeView = tv;
        changeProject(null);
        // sync mouse trigger to project selection. Since the setting of tv selection
        // would be call at called at syncing to project (updateTreeSelection in SelectionListener)
        // then it is not necessary to invoked at SelectionListener
        treeView.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (!Helper.onScrollBar(me)) {
                    needInlineEdit = null;
                    HierarchyItem moused = (HierarchyItem) Helper.getMousedTreeItem(treeView, me);
                    // Holder items cannot be selected. The press returns before the selection or
                    // the context menu is touched.
                    if (moused instanceof HolderItem) {
                        return;     // Forbidden to select when clicked on holder item
                    }
                    // if it is mouse pressed at the empty space, then passing root item for later use
                    moused = (moused == null) ? (HierarchyItem) treeView.getRoot() : moused;
                    // If new click was on already selected item, && not after a MOUSE_DRAGGED
                    // then it ready to being prepared for inline editing after MOUSE_RELEASED
                    if (lastSingleSelected != null
                            && me.getClickCount() == 1
                            && moused == lastSingleSelected) {
                        // A press with click count 1 on the item that is already the only selected
                        // one marks it for inline editing on release. A drag in between clears the
                        // mark.
                        needInlineEdit = lastSingleSelected;
                    }

                    if (me.getButton() == MouseButton.PRIMARY) {
                        List<ComponentReference> selectionList = getMouseSelection(me);
                        // re-assigning projects selection only when selectionList is differ
                        // from current selection (during clicking time)
                        if (!isSyncedToProject(selectionList)) {
                            // Try clearing after clicking on the empty space
                            if (selectionList.isEmpty()) {
                                frame.getProject().getSelection().clear();
                            } else { // Otherwise sync tree selection
                                HierarchyItem parent = (HierarchyItem) moused.getParent();
                                frame.getProject().getSelection().select(Helper.getComponentPath(parent), selectionList);
                            }
                        }
                    }
                    if (me.getButton() == MouseButton.SECONDARY && moused != null) {
                        ContextMenuController contextMenuController = frame.getContextMenuController();
                        ItemPresentation presentation = (ItemPresentation) moused.getValue();
                        contextMenuController.show(presentation, me.getScreenX(), me.getScreenY());
                    }
                }
            }
        });
        treeView.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Dragging means this is not a click-to-edit gesture, so the pending edit target
                // is dropped.
                needInlineEdit = null;
            }
        });
        // Inline editing is wrapped in the delayed single-event listener. A double click cancels
        // the edit that its first release would otherwise have started.
        singleEventingListener(treeView, MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (needInlineEdit != null) {
                    ItemPresentation presentation = (ItemPresentation) needInlineEdit.getValue();
                    presentation.inlineEdit(me);
                    needInlineEdit = null;
                }
            }
        });
        // When keyboard arrow key selected, then update selection in project,
        // but only at key-released, such that processing arrow keys for multiple selections
        // since the one key-arrow selection would be taking a dangling
        // overwritten effect to real selection in Project
        treeView.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                KeyCode code = ke.getCode();
                // Only arrow keys defer syncing to key release. Any other key leaves keyUpdating
                // false, so the selection listener syncs from the project as usual.
                if (code == KeyCode.UP || code == KeyCode.DOWN
                        || code == KeyCode.LEFT || code == KeyCode.RIGHT) {
                    keyUpdating = true;
                }
            }
        });

        treeView.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                // At release the tree's own arrow-key selection is pushed to the project once. The
                // scope path is taken from the parent of the first non-null selected item.
                if (keyUpdating && !isTreeProjectSynced()) {
                    List<ComponentReference> list = new ArrayList<>();
                    HierarchyItem parent = null;
                    for (TreeItem item : treeView.getSelectionModel().getSelectedItems()) {
                        if (item != null) {
                            list.add(((HierarchyItem) item).getRef());
                            if (parent == null) {
                                parent = (HierarchyItem) item.getParent();
                            }
                        }
                    }
                    if (list.isEmpty()) {
                        frame.getProject().getSelection().clear();
                        anchorItem = null;
                    } else {
                        frame.getProject().getSelection().select(Helper.getComponentPath(parent), list);
                        anchorItem = (HierarchyItem) treeView.getSelectionModel().getSelectedItems().get(0);
                    }
                }
                // This is reset on every release, so the next tree selection change goes back to
                // mirroring the project.
                keyUpdating = false;
            }
        });
        treeView.getSelectionModel().getSelectedItems().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // While arrow keys are held, the tree selection runs ahead of the project. It is
                // not overwritten from the project until the key is released.
                if (!keyUpdating && !isTreeProjectSynced()) {
                    updateTreeSelection();
                }
                // lastSingleSelected is set only when exactly one item is selected. That single
                // item is the only inline-edit candidate.
                if (treeView.getSelectionModel().getSelectedItems().size() == 1) {
                    lastSingleSelected =  (HierarchyItem) treeView.getSelectionModel().getSelectedItems().get(0);
                } else {
                    lastSingleSelected = null;
                }
            }
        });
    }

    /**
     * The listener is moved from the old project's selection to the current project's selection,
     * and the tree is refreshed to match. Passing null only registers it.
     */
    final void changeProject(Project old) {
        if (old != null) {
            old.getSelection().revisionProperty().removeListener(weakProjectListener);
        }
        frame.getProject().getSelection().revisionProperty().addListener(weakProjectListener);
        updateTreeSelection();
    }

    private InvalidationListener projectListener;

    private InvalidationListener weakProjectListener;

    private class SelectionListener implements InvalidationListener {
        @Override
        public void invalidated(Observable valueModel) {
                updateTreeSelection();
        }
    }

    void updateTreeSelection() {
        if (isSelecting) {
            return;
        }
        // isSelecting stays true until the deferred update has run. Revision changes in between
        // are ignored rather than queued. The deferred run reads the latest project state anyway.
        isSelecting = true;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The tree is rebuilt only when it differs from the project and the project
                // selection reports itself consistent.
                if (!isTreeProjectSynced() && frame.getProject().getSelection().isConsistent()) {
                    treeView.getSelectionModel().clearSelection();
                    // Put project#getSelection().getSelectionPaths() to TreeItems
                    // and select the TreeItems found by HierarchyItem.find()
                    for (ComponentPath path : frame.getProject().getSelection().getSelectionPaths()) {
                        if (path != null) {
                            HierarchyItem selected = HierarchyItem.find(path);
                            // Only paths that resolve to an item with a row in the tree are
                            // selected. Their ancestors are expanded so the selected rows show.
                            if (selected != null && treeView.getRow(selected) >= 0) {
                                openParents(selected);
                                treeView.getSelectionModel().select(treeView.getRow(selected));
                            }
                        }
                    }
                    // Update the anchor item, which is the treeitem linked to projects primary selection.
                    // such a TreeItem is used for scrolling the tree view to focus at where it is.
                    ComponentReference primary = frame.getProject().getSelection().getPrimarySelection();

                    HierarchyItem newAnchor = null;
                    if (primary != null && primary.getChildComponent() != null) {
                        newAnchor = HierarchyItem.find(frame.getProject().getSelection().getScopePath(), primary);
                    }
                    // Calibrate in case of anchor item changed in a passive manner so as to
                    // try to insure a correct show state of the Tree View.
                    if (anchorItem != newAnchor) {
                        anchorItem = newAnchor;
                        if (anchorItem != null) {
                            anchorItem.setExpanded(true);
                        }
                        scrollToSelected();
                    }
                }
                isSelecting = false;
            }
        });
    }

    /**
     * Helper method to get TreeView to expanded accordingly
     */
    private static void openParents(HierarchyItem item) {
        HierarchyItem parent = (HierarchyItem) item.getParent();
        while (parent != null) {
            if (!parent.isExpanded()) {
                parent.setExpanded(true);
            }
            parent = (HierarchyItem) parent.getParent();
        }
    }
    /** Scrolling the tree view to where the primary selection is located */
    private void scrollToSelected() {
        if (anchorItem != null) {
            Node g = (Node) anchorItem.getValue();
            // The anchor's graphic origin is mapped into tree coordinates. A scroll is requested
            // only if that point lies outside the tree's bounds.
            Point2D p = treeView.sceneToLocal(g.localToScene(0, 0));
            if (!treeView.contains(p)) {
                // The scroll is deferred to a later pulse, after the parents expanded above have
                // produced rows.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        treeView.scrollTo(treeView.getRow(anchorItem));
                    }
                });
            }
        }
    }
    /**
     * Helper method to see if the selection in LayerTree and project already being synced.
     */
    private boolean isTreeProjectSynced() {
        List<ComponentReference> localSelected = getLocalSelected();
        ComponentReference[] centeredSelected = frame.getProject().getSelection().getSelection();
        // deepEquals compares element by element in order. The same references in a different
        // order count as not synced.
        return Arrays.deepEquals(localSelected.toArray(new ComponentReference[0]), centeredSelected);
    }

    /**
     * Helper method to get all selected item based on HierarchyItem and converted it to ComponentReferences
     */
    private List<ComponentReference> getLocalSelected() {

        List<ComponentReference> localSelected = new ArrayList<ComponentReference>();
        for (TreeItem<HBox> te : treeView.getSelectionModel().getSelectedItems()) {
            if (te != null) {
                localSelected.add(((HierarchyItem) te).getRef());
            }
        }
        return localSelected;
    }

    /**
     * Helper method to see if the passing list is already match to the current selection on Tree View.
     */
    private boolean isSyncedToProject(List<ComponentReference> list1) {
        return Arrays.deepEquals(list1.toArray(), frame.getProject().getSelection().getSelection());
    }

    /**
     * Gets the mouse's corresponding selections that based on {@link TreeView<HBox>}'s
     * SelectionModel and mouse event state. Manually controlled the expected
     * action and selection status then get delegated to project's selection.
     * @return the list of ComponentReference regarding to the status of mouse event
     */
    private List<ComponentReference> getMouseSelection(final MouseEvent me) {

        // result that would to be deployed to selection
        List<ComponentReference> forSelection = new ArrayList<>();
        // current pressed tree item, which also being last selected
        final HierarchyItem currentPressed = (HierarchyItem) Helper.getMousedTreeItem(treeView, me);
        // Initial status of manager, since anchorItem can only record status of
        // TreeView then it should be recorded when 1st pressing within tree view
        // In case of pressing the empty-space, then hover on rootitem
        if (currentPressed == null) {
            // A press on empty space selects the root item and makes it the anchor.
            anchorItem = (HierarchyItem) treeView.getRoot();
            forSelection.add(anchorItem.getRef());
        } else if (anchorItem == null) {
            forSelection.add(currentPressed.getRef());
            anchorItem = currentPressed;
        } else if (!me.isShiftDown() && !me.isControlDown() && !me.isMetaDown()) {
            anchorItem = currentPressed;
            forSelection.add(anchorItem.getRef());
        } else if (me.isControlDown() || me.isMetaDown()) {
            // in case trigger ctrl / cmd click
            Collections.addAll(forSelection, frame.getProject().getSelection().getSelection());
            // A Ctrl/Cmd click toggles the pressed item within the current project selection. If
            // the anchor is removed, the anchor moves to the item whose selection path targets the
            // first remaining reference. It becomes null when nothing is left.
            if (forSelection.contains(currentPressed.getRef())) {
                forSelection.remove(currentPressed.getRef());
                // make the anchor item to be the first index of current selection
                // or set the anchor item to null when there is no more currently selected item
                if (anchorItem == currentPressed) {
                    if (forSelection.isEmpty()) {
                        anchorItem = null;
                    } else {
                        ComponentReference first = forSelection.get(0);
                        for (ComponentPath path : frame.getProject().getSelection().getSelectionPaths()) {
                            if (path.getTargetReference() == first){
                                anchorItem = HierarchyItem.find(path);
                            }
                        }
                    }
                }
            } else {
                // When re-selected a different node in tree view in diff parent,
                // then consider the anchor it as the new start selection
                if (anchorItem.getParent() != currentPressed.getParent()) {
                    forSelection.clear();
                    anchorItem = currentPressed;
                }
                forSelection.add(currentPressed.getRef());
            }
        } else if (me.isShiftDown()) {
            // iterating the following routine when shift click
            // to obtain the selection results
            if (currentPressed.getParent() != anchorItem.getParent()) {
                forSelection.add(currentPressed.getRef());
                anchorItem = currentPressed;
            } else {
                int startRow = treeView.getRow(anchorItem);
                int stopRow = treeView.getRow(currentPressed);
                // switch the stop and start behaviour to fix up the direction
                // of navigation during selection with shift click,:
                // ie. whether user is shift click select upper or lower items
                if (startRow > stopRow) {
                    int tmp = startRow;
                    startRow = stopRow;
                    stopRow = tmp;
                }
                HierarchyItem sharedParent = (HierarchyItem)anchorItem.getParent();
                for (int i = startRow; i <= stopRow; ++i) {
                    HierarchyItem item = (HierarchyItem) treeView.getTreeItem(i);
                    // Rows between the two ends that belong to other parents, such as expanded
                    // children, are skipped. Only siblings of the anchor are selected.
                    if (item.getParent() == sharedParent) {
                        forSelection.add(item.getRef());
                    }
                }
                // With shift-select the anchorItem would always the first index of the selection
                forSelection.remove(anchorItem.getRef());
                forSelection.add(0, anchorItem.getRef());
            }
        }
        return forSelection;
    }

    /**
     * Delay running of certain self-defined Runnable before it got overwritten
     * by new eventhandler into the same target. This Macro helps avoid the
     * dbl-clicking behavior during iterating single-click and dbl-click
     * scenarios
     */
    private static Map<Node, FutureRun> futureRunMap = new HashMap<Node, FutureRun>();

    private static void singleEventingListener(final Node target,
                                               final EventType<MouseEvent> type,
                                               final EventHandler<MouseEvent> handler) {
        target.addEventHandler(type, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent me) {
                // Any release drops the pending run for this target, including a release with a
                // click count above 1. Only a release that is followed by 600 ms of quiet runs the
                // handler.
                FutureRun fr = futureRunMap.remove(target);
                if (fr != null) {
                    fr.cancel();
                }
                if (me.getClickCount() == 1) {
                    futureRunMap.put(target, new FutureRun(me, handler));
                    // A release with click count 1 runs the handler only after 600 ms. If another
                    // release on the same target arrives first, the code above removes and cancels
                    // the pending run. So a double click never triggers the single-click action,
                    // such as inline editing.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(600);
                            } catch (Exception e) { }
                            // The sleeping thread takes the entry out of the map before running
                            // it. If the entry is already gone, a later click cancelled it. The
                            // handler is posted to the FX thread because it touches the scene
                            // graph.
                            FutureRun fr = futureRunMap.remove(target);
                            if (fr != null) {
                                Platform.runLater(fr);
                            }
                        }
                    });
                    t.start();
                }
            }
        });
    }

    /**
     * Holds one pending release handler. The cancelled flag lets a second click stop it even after
     * it has been handed to Platform.runLater.
     */
    private static class FutureRun implements Runnable {
        private final MouseEvent me;
        private final EventHandler<MouseEvent> handler;
        private boolean cancelled;

        FutureRun(MouseEvent me,
                  EventHandler<MouseEvent> handler) {
            this.me = me;
            this.handler = handler;
            this.cancelled = false;
        }

        @Override
        public void run() {
            if (!cancelled) {
                handler.handle(me);
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
