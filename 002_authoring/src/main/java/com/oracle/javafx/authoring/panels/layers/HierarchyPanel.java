/*
 * Shows the project's component tree in a JavaFX TreeView of HierarchyItem entries, under a header
 * with a title and a menu button that picks how items are labelled (info, fx:id or node id). Mouse
 * filters and handlers track the pressed and hovered item and pass presses, drags and moves to a
 * drag helper. The DropTarget methods pass incoming drops to a drop helper, and the panel
 * registers itself with the frame as a drop target. A listener on the project's transaction
 * manager rebuilds the subtrees whose properties changed after each operation, and defers that
 * work to a later UI pulse for undo and redo. While the panel is hidden, updates only set a dirty
 * flag, and onShow replays them when the panel is shown again.
 */
package com.oracle.javafx.authoring.panels.layers;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.DragContext;
import com.oracle.javafx.authoring.controls.DropTarget;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.model.AggregatingObjectListener;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.ItemPresentation.MODE;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.layers.item.HolderItem;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class HierarchyPanel extends StackPane implements DropTarget, ViewHandler {

    public static final String DND_TYPE = "LayerPanel_DND";

    /**
     * Row height handed to the drag helper.
     */
    private static final double HEIGHT = 19;

    final Frame frame;

    private final VBox hierarchy;
    private final HBox header;
    private final TreeView<HBox> treeView;

    private final MenuButton modeButton;
    private MenuItem infoItem;
    private MenuItem fxIdItem;
    private MenuItem nodeIdItem;

    // the top level item
    private HierarchyItem rootItem;

    private final HierarchyDragSupport dragSupport;
    private final HierarchyDropSupport dropSupport;

    // a variable that keeps track of the item that got pressed
    private HierarchyItem pressed = null;

    // the selection manager
    private final SelectionManager selectionManager;

    private ItemPresentation.MODE currentMode = null;

    /**
     * Starts true, so updates made before the first onShow/onHide call run at once instead of
     * being deferred.
     */
    private boolean shown = true;
    /**
     * Set when the tree should have changed while hidden; onShow reads it and clears it after
     * rebuilding.
     */
    private boolean isDirty = false;

    // The jobs that needed to run in case there are undo/redo.
    private List<Runnable> revertingJobs = null;

    // the listener listen to the titleHeight of Frame and change its own height accordingly
    private final ChangeListener<Number> titleHeightListener;

    /**
     * Item whose presentation currently has its hover flag on, kept so hovers can switch it off
     * when the pointer moves to another row.
     */
    private HierarchyItem currentHoveredItem = null;

    public HierarchyPanel(Frame frame) {
        this.frame = frame;
        hierarchy = new VBox();
        hierarchy.getStyleClass().add("hierarchy");

        // Built first because it also creates infoItem, fxIdItem and nodeIdItem, which the
        // constructor uses further down.
        modeButton = getModeButton();

        header = new HBox();
        header.getStyleClass().addAll("hierarchy", "header");

        header.setAlignment(Pos.CENTER_LEFT);

        // Kept in a field because the frame only receives a WeakChangeListener around it; without
        // this strong reference the listener could be garbage collected and the header would stop
        // tracking the title height.
        titleHeightListener = new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                header.setMaxHeight(newValue.doubleValue());
                header.setMinHeight(newValue.doubleValue());
            }
        };
        frame.titleHeightProperty().addListener(new WeakChangeListener<>(titleHeightListener));

        Label headerLabel = new Label(Utils.getI18N().getString("menu.view.hierarchy"));

        // An unbounded max width plus ALWAYS grow lets the label take the spare header width,
        // which pushes the mode button to the right edge.
        headerLabel.setMaxWidth(Double.MAX_VALUE);
        CssUtils.workaroundForRT23223(headerLabel);
        HBox.setHgrow(headerLabel, Priority.ALWAYS);

        header.getChildren().addAll(headerLabel, modeButton);

        treeView = new TreeView<HBox>();

        // assign an id to the treeview
        treeView.setId("layersTreeView");
        treeView.getStyleClass().add("hierarchy");

        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // create the root item
        rootItem = HierarchyItem.get(this, null, frame.getProject().getRootComponent());
        // The root item's reference has a null parent because nothing sits above it.
        rootItem.setRef(new ComponentIndexedReference(null, rootItem.getFxObj()));
        
        treeView.setPrefHeight(1000);
        treeView.setRoot(rootItem);
        treeView.setShowRoot(true);
        rootItem.setExpanded(true);
        treeView.relocate(0, 0);

        // Created before initProject below, because initProject calls
        // selectionManager.changeProject.
        selectionManager = new SelectionManager(frame, treeView);

        // add a event handler to keep track of item that's being pressed
        treeView.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Runs as a filter, so pressed is set before any handler, including the drag
                // handler, sees later events of the same gesture.
                pressed = (HierarchyItem)Helper.getMousedTreeItem(treeView, me);
            }
        });

        addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Passing null clears the hover highlight when the pointer leaves the panel.
                hovers(null);
            }
        });
        
        // reset pressed to be null
        treeView.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // This filter clears pressed on release before the tree's own release handlers
                // run.
                pressed = null;
            }
        });

        // refresh the root presentation when the tree's layout bounds change
        treeView.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            // Any change to the tree's size or position makes the root presentation refresh.
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                ((ItemPresentation)rootItem.getValue()).refresh();
            }
        });

        // add a listener to the project
        initProject(null, frame.getProject());

        frame.projectProperty().addListener(new ChangeListener<Project>() {
            public void changed(ObservableValue<? extends Project> observable, Project old, Project newValue) {
                initProject(old, newValue);
            }
        });

        // define a drag support, which handles the drag event
        dragSupport = new HierarchyDragSupport(frame, treeView, HEIGHT);
        dropSupport = new HierarchyDropSupport(frame, treeView);

        // register with frame so drag-drop can work
        registerWithFrame(frame);

        // hook up dnd
        treeView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Secondary-button releases, as in context-menu clicks, do not reach the drag
                // helper.
                if (!me.isSecondaryButtonDown())
                    dragSupport.handleMouseRelease(me);

                // it's not used anymore so set to null
                pressed = null;
            }
        });

        treeView.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // A drag starts only from a row that was actually pressed, and never from the root
                // or from a HolderItem row.
                if (!me.isSecondaryButtonDown() &&
                    pressed != rootItem &&
                    pressed != null &&
                    !(pressed instanceof HolderItem))
                {
                    dragSupport.handleMouseDrag(me, pressed);
                }
            }
        });

        treeView.addEventHandler(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (!me.isSecondaryButtonDown()) {
                    dragSupport.handleMouseMove(me);
                    hovers((HierarchyItem)Helper.getMousedTreeItem(treeView, me));
                }
            }
        });

        // default to show the info
        infoItem.getOnAction().handle(null);

        VBox.setVgrow(treeView, Priority.ALWAYS);
        hierarchy.getChildren().addAll(header, treeView);
        getChildren().setAll(hierarchy);

        updateModeMenuButton(SBPreferences.getPreferences().getHierarchyMode());
    }

    /**
     * Applies the mode, then disables the menu entry for the active mode so only the other two can
     * be chosen; for example, FX_ID disables fxIdItem and enables infoItem and nodeIdItem.
     */
    private void updateModeMenuButton(MODE mode) {
        updateMode(mode);
        switch (mode) {
        case INFO:
            infoItem.setDisable(true);
            fxIdItem.setDisable(false);
            nodeIdItem.setDisable(false);
            break;
        case FX_ID:
            infoItem.setDisable(false);
            fxIdItem.setDisable(true);
            nodeIdItem.setDisable(false);
            break;

        case NODE_ID:
            infoItem.setDisable(false);
            fxIdItem.setDisable(false);
            nodeIdItem.setDisable(true);
            break;

        }
    }

    public Frame getFrame() {
        return frame;
    }

    /*
     * Register with Frame for any future dnd operation.
     */
    private void registerWithFrame(Frame frame) {
        frame.addDropTarget(this);
    }

    private MenuButton getModeButton() {
        infoItem = new MenuItem(Utils.getI18N().getString("hierarchy.show.info"));
        infoItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                updateModeMenuButton(MODE.INFO);
            }
        });

        fxIdItem = new MenuItem(Utils.getI18N().getString("hierarchy.show.fxid"));
        fxIdItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                updateModeMenuButton(MODE.FX_ID);
            }
        });

        nodeIdItem = new MenuItem(Utils.getI18N().getString("hierarchy.show.nodeid"));
        nodeIdItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                updateModeMenuButton(MODE.NODE_ID);
            }
        });

        MenuButton button = new MenuButton();
        button.setPrefWidth(22);
        button.getStyleClass().add("hierarchy");

        button.getItems().setAll(infoItem, fxIdItem, nodeIdItem);

        return button;
    }

    /**
     * Update the mode. I.e., if any item's presentation needs to be updated
     *
     * @param mode
     */
    private void updateMode(MODE mode) {
        // currentMode starts as null, so the first call always refreshes. Later calls with the
        // same mode skip the whole-tree refresh and the selection-bar update.
        if (currentMode != mode) {
            // update the presentation of the items, starting from the root
            rootItem.updatePresentation(mode, false);
            currentMode = mode;

            // refresh the selection bar with the new mode
            if (frame.getSelectionBar() != null)
                frame.getSelectionBar().updateSelectionBar(null);
        }
    }

    /**
     * Moves the transaction listener from the old project to the new one so that only one
     * project's operations update the tree. oldProject may be null on the first call, but
     * newProject is dereferenced and must not be null.
     */
    private void initProject(Project oldProject, Project newProject) {
        // clear the old listener
        if (oldProject != null)
            oldProject.getTransactionManager().removeObjectListener(transactionListener);

        // add new listener to the project
        newProject.getTransactionManager().addObjectListener(transactionListener);

        // update the selection manager
        selectionManager.changeProject(newProject);
    }

    public TreeView<?> getTreeView () {
        return this.treeView;
    }

    public void updateRoot() {
        // When hidden, nothing is rebuilt; the dirty flag makes onShow call this method again.
        if (shown) {
            // replace the root item if the root node changed
            if (frame.getRootElement().getNode() != rootItem.getFxObj()) {
                rootItem =
                        HierarchyItem.get(this, null, frame.getRootElement().getNode());
                rootItem.setRef(new ComponentIndexedReference(null, rootItem.getFxObj()));
                rootItem.setExpanded(true);
                treeView.setRoot(rootItem);
            }

            rootItem.updateChildren();
            rootItem.updatePresentation(currentMode, false);
        } else
            isDirty = true;
    }

    /**
     * Walks up from the item for targetPath, following the path's parents and the tree item's
     * parents in step. It maps each path to its item's presentation text and stops when either
     * chain ends or a path has no target reference. The LinkedHashMap keeps the target first, then
     * each ancestor in turn.
     */
    public Map<ComponentPath, String> getItemPathInfo(ComponentPath targetPath) {
        Map<ComponentPath, String> map = new LinkedHashMap<>();

        ComponentPath path = targetPath;
        HierarchyItem item = HierarchyItem.find(path);
        while (item != null && path != null && path.getTargetReference() != null) {
            map.put(path, ((ItemPresentation)item.getValue()).getPresentationInfo());

            path = path.getParentPath();
            item = (HierarchyItem)item.getParent();
        }

        return map;
    }

////////////////////////////////DropTarget start ///////////////////////////////

    @Override
    public boolean drag(MouseEvent e, DragContext context) {
        return dropSupport.drag(e, context);
    }

    @Override
    public void drop(MouseEvent e, double deltaX, double deltaY, DragContext context) {
        dropSupport.drop(e, deltaX, deltaY, context);
    }

    @Override
    public boolean enter(MouseEvent e, DragContext context) {
        return dropSupport.enter(e, context);
    }

    @Override
    public void exit(MouseEvent e, DragContext context) {
        dropSupport.exit(e, context);
    }
    ////////////////////////////////DropTarget end///////////////////////////////

    @Override
    public void onShow() {
        shown = true;
        // Only a dirty panel is rebuilt. The root, its children and the presentations are
        // refreshed, then the tree selection is restored from the selection manager before the
        // flag is cleared.
        if (isDirty) {
            updateRoot();

            rootItem.updateChildren();
            rootItem.updatePresentation(currentMode, false);

            selectionManager.updateTreeSelection();
            isDirty = false;
        }
    }

    @Override
    public void onHide() {
        shown = false;
    }

    @Override
    public boolean isOnShow() {
        return shown;
    }

    /**
     * Unregisters every item in the tree before detaching the root, so the HierarchyItem lookup no
     * longer finds them.
     */
    public void clear() {
        clearItem(rootItem);
        treeView.setRoot(null);
    }

    /**
     * Depth-first: removes the item itself, then recurses into each child.
     */
    private void clearItem(HierarchyItem item) {
        HierarchyItem.removeObj(item);
        for (TreeItem child : item.getChildren()) {
            clearItem((HierarchyItem)child);
        }
    }

    /*
     * Listeners to the transaction manager.
     */
    private final ObjectListener transactionListener = new AggregatingObjectListener() {

        // Called once per finished operation with the actions collected by
        // AggregatingObjectListener. It gathers the tree items touched by property changes,
        // rebuilds their children, and then refreshes every presentation from the root down.
        @Override
        protected void operationEnded(Project project, Transaction transaction, ActionType type) {
            // Changes made while hidden are only recorded; onShow rebuilds the whole tree later.
            if (!shown) {
                isDirty = true;
                return;
            }

            List<AbstractAction> actions = getActions();

            // collect the items where the property value is being changed
            Set<HierarchyItem> targets = new LinkedHashSet<>();

            for (AbstractAction action : actions) {
                if (action instanceof SetPropertyAction) {
                    // Looks up the items showing the action's target first, and falls back to the
                    // items for the element's node when the target has no item. The LinkedHashSet
                    // drops duplicates when several actions touch the same item.
                    List<HierarchyItem> items =
                                              HierarchyItem.findAll(((SetPropertyAction)action).getTarget());
                    if (items.isEmpty())
                        items =
                                HierarchyItem.findAll(((SetPropertyAction)action).getElement().getNode());

                    targets.addAll(items);
                }
            }

            if (!targets.isEmpty()) {
                // if it's undo or redo, we need deselect the nodes first
                if (ActionType.REVERSED.equals(type)) {
                    // A null list means no deferred batch is pending. The first reversed operation
                    // creates the list and schedules a single runLater; later reversed operations
                    // before that pulse only add jobs to the same list.
                    if (revertingJobs == null) {
                        revertingJobs = new ArrayList<>();

                        // need run the jobs later
                        Platform.runLater(new Runnable() {
                            public void run() {
                                for (Runnable job : revertingJobs) {
                                    job.run();
                                }

                                // Selection is restored once, after all queued jobs have rebuilt
                                // their subtrees.
                                selectionManager.updateTreeSelection();

                                // set it to null after job are finished.
                                revertingJobs = null;
                            }
                        });
                    }

                    // Inserted at index 0, so the jobs run in reverse order of arrival. With undo
                    // of operations A then B queued in one pulse, B's subtree is rebuilt before
                    // A's.
                    revertingJobs.add(0, new Runnable() {
                        // clear all the selections and update the chunk of tree
                        @Override
                        public void run() {
                            // Selection is cleared before the children are rebuilt, so no selected
                            // item is removed from the tree while the rebuild runs.
                            treeView.getSelectionModel().clearSelection();
                            for (HierarchyItem item : targets) {
                                item.updateChildren();
                            }
                        }
                    });
                } else {
                    // not a redo/undo, then it's okay to update the tree
                    // immediately
                    treeView.getSelectionModel().clearSelection();

                    for (HierarchyItem item : targets) {
                        item.updateChildren();
                    }

                    selectionManager.updateTreeSelection();
                }
            }

            // trigger update to any visible ItemPresentation
            rootItem.updatePresentation(currentMode, false);
        }
    };

    /**
     * Tooltip, ContextMenu and ToggleGroup objects can appear under several items, so every match
     * is collected for them. Any other object stops at its first match.
     */
    private List<HierarchyItem> getTargetItems(Object target) {
        List<HierarchyItem> list = new ArrayList<>();
        // look for multiple targets if it's a tooltip, context menu or toggle group
        if (target instanceof Tooltip ||
            target instanceof ContextMenu ||
            target instanceof ToggleGroup)
            addTargetItems(rootItem, target, true, list);
        else
            addTargetItems(rootItem, target, false, list);
        return list;
    }

    /**
     * Build the list of Tree Item that represents the input selection.
     *
     */
    private boolean addTargetItems(HierarchyItem item, Object fxObject, boolean multiple, List<HierarchyItem> list) {
        boolean added = false;
        if (item.getFxObj() == fxObject) {
            list.add(item);
            added = true;
        }
        if (multiple || !added) {
            for (TreeItem<HBox> childItem : item.getChildren()) {
                added =
                        addTargetItems((HierarchyItem)childItem, fxObject, multiple, list);
                if (added && !multiple)
                    break;
            }
        }
        return added;
    }

    private void hovers(HierarchyItem item) {
        // Only acts when the hovered row changes: it switches the flag off on the previous
        // presentation and on for the new one. Rows whose value is not an ItemPresentation are
        // skipped but still recorded as current.
        if (currentHoveredItem != item) {
            if (currentHoveredItem != null && currentHoveredItem.getValue() instanceof ItemPresentation) {
                ItemPresentation ip = (ItemPresentation)currentHoveredItem.getValue();
                ip.hovered(false);
            }

            if (item != null && item.getValue() instanceof ItemPresentation) {
                ItemPresentation ip = (ItemPresentation)item.getValue();
                ip.hovered(true);
            }
            currentHoveredItem = item;
        }
    }
}
