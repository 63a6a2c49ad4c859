package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Actions;
import com.oracle.javafx.authoring.GlassPane;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.cursors.Cursors;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * The view of one NodeModel in a TreeView: a row with an open/close arrow and a label (the model's
 * icon and text), and, once the node has been expanded, the views of its children below it.
 * Subclasses (TreeNodeView) build and lay out the row; this class keeps the tree state (expansion,
 * selection, child views, text revision), the keyboard moves, the mouse handling (selection,
 * double click, arrow, action menu, dragging the model's transferable) and acts as the drop target
 * that hands drops on to its model.
 */
public abstract class NodeView extends Region implements NodeModel.OnAsyncDone, NodeModel.DropTarget {

    /** Row background while the mouse is over an unselected row. */
    protected static final Color MOUSE_OVER_BG = Style.COLOR_60;

    /** Distance in pixels the mouse must move with the button down before a drag starts. */
    private static final double DRAG_THRESHOLD = 4;

    /** The one drag started from a tree row, shared by all trees until it is finished. */
    private static TreeDragContext currentDrag;

    private final NodeModel treeNode;
    private final TreeView tree;
    private final NodeView parentNodeView;
    private final int indent;
    private final OpenClose openClose = new OpenClose();

    /** The label: the icon (if any) and the text of the model. */
    protected Node label;
    /** The text of the model, inside the label. */
    protected Text text;
    /** True when the model has no children: no arrow is shown and the row cannot be expanded. */
    protected boolean leaf;

    /** Child views, null until the children are first built (by expanding or by asyncDone). */
    private ObservableList<NodeView> subviews;
    private boolean selected;
    private int textRevision;
    private double pressX, pressY;
    private boolean pressed;

    /** Checks once a pulse whether the model's text changed (see NodeModel.notifyTextChanged). */
    private final Runnable textWatcher = new Runnable() {
        @Override
        public void run() {
            // text is null until init runs, and the pulse listener can already be installed by
            // then. Comparing revisions avoids reading the text on every pulse.
            if (text != null && textRevision != treeNode.getTextRevision()) {
                updateText();
            }
        }
    };

    protected NodeView(NodeModel treeNode, TreeView tree) {
        this(treeNode, tree, null, 0);
    }

    protected NodeView(NodeModel treeNode, TreeView tree, NodeView parentNodeView, int indent) {
        this.treeNode = treeNode;
        this.tree = tree;
        this.parentNodeView = parentNodeView;
        this.indent = indent;
        // Registered before init so asyncDone can find and reuse this view through
        // child.getView().
        treeNode.setView(this);
        // The pulse listener follows the scene: a view taken out of its scene stops polling, and a
        // view moved to another scene polls that one.
        sceneProperty().addListener((o, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removePreLayoutPulseListener(textWatcher);
            }
            if (newScene != null) {
                newScene.addPreLayoutPulseListener(textWatcher);
            }
        });
    }

    /**
     * Builds the row once the constructors of all subclasses have run: the text, the arrow, the
     * label, then the subclass's contents.
     */
    protected void init() {
        // Order matters: createLabel places the icon from the text's layout, and setContents uses
        // the arrow and label made here. The revision is read now so the first pulse does not redo
        // the text.
        text = createText();
        textRevision = treeNode.getTextRevision();
        leaf = isLeaf();
        openClose.arrow = doCreateArrow();
        openClose.setArrowAngle(OpenClose.COLLAPSED_ANGLE);
        label = createLabel();
        setContents();
    }

    //
    // Parts of the row, made by subclasses
    //

    /** Creates the Text that shows the model's text. */
    protected abstract Text createText();

    /** Puts the row's parts (background, arrow, label) into this view. */
    public abstract void setContents();

    /** Whether the mouse event hit the open/close arrow. */
    protected abstract boolean isArrowClick(MouseEvent e);

    /** Whether the mouse event hit the action (cog) menu of the row. */
    protected abstract boolean isCogClick(MouseEvent e);

    /** The node whose bounds the inline editor covers when the label is renamed. */
    protected abstract Node getEditBoundsNode();

    /** Creates the open/close arrow; the default is the shared disclosure triangle. */
    protected Node doCreateArrow() {
        return OpenClose.newArrow();
    }

    /** The model's icon, if it has one, to the left of the text. */
    protected Node createLabel() {
        // Example: a 16x16 icon with the text at layoutY 14 goes to y = max(0, 14 - 16 + 3) = 1,
        // and the text moves 16 + 3 = 19 px right.
        Group group = new Group();
        Image icon = treeNode.icon();
        if (icon != null) {
            ImageView iv = new ImageView(icon);
            iv.setLayoutX(text.getLayoutX());
            iv.setLayoutY(Math.max(0, text.getLayoutY() - icon.getHeight() + 3));
            text.setLayoutX(text.getLayoutX() + icon.getWidth() + 3);
            group.getChildren().add(iv);
        }
        group.getChildren().add(text);
        // The group id keeps the text from creation; updateText changes only the Text's id.
        group.setId("label[" + treeNode.text() + "]");
        return group;
    }

    /** Shows the model's current text and remembers its revision. */
    protected void updateText() {
        textRevision = treeNode.getTextRevision();
        text.setText(treeNode.text());
        text.setId(treeNode.text());
    }

    //
    // Accessors
    //

    public NodeModel getTreeNode() {
        return treeNode;
    }

    public NodeView getParentNodeView() {
        return parentNodeView;
    }

    public int getIndent() {
        return indent;
    }

    public Node getArrow() {
        return openClose.getArrow();
    }

    public ObservableList<NodeView> getSubviews() {
        return subviews;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLeaf() {
        return !treeNode.hasChildren();
    }

    /** Re-reads whether the model has children and shows or hides the arrow to match. */
    public void updateLeaf() {
        boolean newLeaf = isLeaf();
        if (newLeaf == leaf) {
            return;
        }
        leaf = newLeaf;
        Node arrow = getArrow();
        if (arrow != null) {
            // An arrow that was never put into the row is added to the label's Group parent once
            // the model gains children. Without a Group parent it is only made visible.
            if (!leaf && arrow.getParent() == null && label.getParent() instanceof Group) {
                ((Group) label.getParent()).getChildren().add(arrow);
            }
            arrow.setVisible(!leaf);
        }
        // A row that became a leaf cannot stay open, so it is collapsed at once, without
        // animation.
        if (leaf && isExpanded()) {
            collapse(false);
        }
        requestLayout();
    }

    //
    // Expansion
    //

    public boolean isExpanded() {
        return openClose.isExpanded();
    }

    /** Sets the expanded flag and shows or hides the child views to match; the arrow is left alone. */
    public void setExpanded(boolean expanded) {
        // Child views are not built here; if none exist yet, nothing is shown.
        openClose.setExpanded(expanded);
        showSubviews();
        requestLayout();
    }

    public void setArrowAngle(int angle) {
        openClose.setArrowAngle(angle);
    }

    public boolean canExpand() {
        return !leaf && openClose.canExpand();
    }

    /**
     * Builds the child views on the first expansion (or when the model asks for a refresh), through
     * the model's child task for slow models, then shows them.
     */
    public void expand(boolean animate) {
        if (!canExpand() || isExpanded()) {
            return;
        }
        // A non-null subviews means the children are built or being built. Only needsRefresh asks
        // for them again.
        if (subviews == null || treeNode.needsRefresh()) {
            if (subviews == null) {
                subviews = FXCollections.observableArrayList();
            }
            if (!startChildrenTask()) {
                asyncDone(treeNode.getChildren());
            }
        }
        // For a slow model the row opens now, and the child views appear when the task calls
        // asyncDone.
        openClose.expand(animate);
        showSubviews();
        requestLayout();
    }

    public void collapse(boolean animate) {
        if (!isExpanded()) {
            return;
        }
        openClose.collapse(animate);
        showSubviews();
        requestLayout();
    }

    /** Runs the model's child task off the FX thread when the model is slow; false when there is none. */
    private boolean startChildrenTask() {
        if (!treeNode.isSlow()) {
            return false;
        }
        AsyncTask<?> task = treeNode.getChildrenTask(this);
        if (task == null) {
            return false;
        }
        // Daemon, so a pending child task never keeps the JVM alive; the model text in the name
        // identifies the thread.
        Thread thread = new Thread(task, "tree-children " + treeNode.text());
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Child views are in the scene graph only while this view is expanded. */
    private void showSubviews() {
        if (subviews == null) {
            return;
        }
        for (NodeView view : subviews) {
            // Hidden and unmanaged, so collapsed children neither draw nor take up room in this
            // Region's layout.
            view.setVisible(isExpanded());
            view.setManaged(isExpanded());
        }
    }

    /**
     * Makes the child views match the given child models: views of models that are still there
     * are kept (with their own expansion), new models get new views, and views of models that are
     * gone are told of their deletion.
     */
    @Override
    public void asyncDone(ObservableList<NodeModel> children) {
        ObservableList<NodeView> old = subviews == null
                ? FXCollections.<NodeView>observableArrayList() : subviews;
        ObservableList<NodeView> views = FXCollections.observableArrayList();
        for (NodeModel child : children) {
            NodeView view = child.getView();
            // A view is reused only if this view owns it and it was already listed; otherwise a
            // new view is made one indent deeper.
            if (view == null || view.getParentNodeView() != this || !old.contains(view)) {
                view = tree.createNodeView(this, child, indent + 1);
            }
            views.add(view);
        }
        // Dropped views leave the scene graph and tell the tree about themselves and their whole
        // subtree. An empty child list drops them all.
        for (NodeView view : old) {
            if (!views.contains(view)) {
                getChildren().remove(view);
                view.notifyDeleted();
            }
        }
        for (NodeView view : views) {
            if (!getChildren().contains(view)) {
                getChildren().add(view);
            }
        }
        subviews = views;
        showSubviews();
        // Runs after subviews is replaced, so a row that became a leaf collapses and hides the
        // new, empty list.
        updateLeaf();
        requestLayout();
    }

    /** Called by the model when its children changed: rebuilds the child views if there are any. */
    public void refreshChildren() {
        // With no child views built yet there is nothing to rebuild; only the arrow needs to
        // follow the model.
        if (subviews != null) {
            if (!startChildrenTask()) {
                asyncDone(treeNode.getChildren());
            }
        } else {
            updateLeaf();
        }
    }

    /**
     * The model of this view is gone: the tree forgets the view and its child views. The tree's
     * selection lists are left alone, since callers may be walking them (TreeViewBehavior.delete).
     */
    public void notifyDeleted() {
        tree.notifyDeleted(this);
        if (subviews != null) {
            for (NodeView view : subviews) {
                view.notifyDeleted();
            }
        }
    }

    /** Deletes the model when it may be deleted. */
    public void delete() {
        if (treeNode.isDeletable()) {
            treeNode.delete();
        }
    }

    //
    // Keyboard moves
    //

    /** The views at the same level as this one: the parent's child views, or the tree's roots. */
    private List<NodeView> siblings() {
        return parentNodeView == null ? tree.rootViews : parentNodeView.getSubviews();
    }

    /** The next row shown below this one, or null at the end of the tree. */
    private NodeView nextVisible() {
        // An open row's first child comes next. Otherwise climb until an ancestor has a next
        // sibling, so the last child of a last child goes to its grandparent's next sibling.
        if (isExpanded() && subviews != null && !subviews.isEmpty()) {
            return subviews.get(0);
        }
        NodeView view = this;
        while (view != null) {
            List<NodeView> siblings = view.siblings();
            int index = siblings.indexOf(view);
            // An index of -1 (the view is not in its sibling list) also climbs.
            if (index >= 0 && index + 1 < siblings.size()) {
                return siblings.get(index + 1);
            }
            view = view.getParentNodeView();
        }
        return null;
    }

    /** The row shown just above this one, or null at the top of the tree. */
    private NodeView previousVisible() {
        List<NodeView> siblings = siblings();
        int index = siblings.indexOf(this);
        // The first sibling, or one not found, goes to the parent; a root gives null.
        if (index <= 0) {
            return parentNodeView;
        }
        NodeView view = siblings.get(index - 1);
        // Descend to the deepest last visible descendant of the previous sibling.
        while (view.isExpanded() && view.getSubviews() != null && !view.getSubviews().isEmpty()) {
            view = view.getSubviews().get(view.getSubviews().size() - 1);
        }
        return view;
    }

    private void selectOnly(NodeView view) {
        if (view != null) {
            ObservableList<NodeView> views = FXCollections.observableArrayList();
            views.add(view);
            tree.selectView(views, false);
            // Focus follows the selection so the next key event reaches the newly selected row.
            view.requestFocus();
        }
    }

    private void extendTo(NodeView view) {
        if (view != null) {
            // Only adds: toggling a row that is already selected would drop it from the selection.
            if (!view.getSelected()) {
                tree.toggleSelectView(view, false);
            }
            view.requestFocus();
        }
    }

    /** Selects the row above. */
    public void up() {
        selectOnly(previousVisible());
    }

    /** Selects the row below. */
    public void down() {
        selectOnly(nextVisible());
    }

    /** Adds the row above to the selection. */
    public void expandUp() {
        extendTo(previousVisible());
    }

    /** Adds the row below to the selection. */
    public void expandDown() {
        extendTo(nextVisible());
    }

    //
    // Editing
    //

    /** Renames the model through an inline editor over the row, when the model may be renamed. */
    public void inlineEditLabel() {
        if (!treeNode.isRenamable()) {
            return;
        }
        InlineEditor.edit(getEditBoundsNode(), treeNode.text(),
                new InlineEditor.Function3<Void, Boolean, String, Bounds>() {
                    @Override
                    public Void invoke(Boolean cancelled, String newText, Bounds b) {
                        // A failed rename leaves the text as it was. Focus returns to the row even
                        // after a cancel, so the keyboard moves keep working.
                        if (!cancelled && treeNode.rename(newText)) {
                            updateText();
                        }
                        requestFocus();
                        return null;
                    }
                });
    }

    //
    // Mouse
    //

    private boolean isShortcutDown(MouseEvent e) {
        return Utils.IS_MAC ? e.isMetaDown() : e.isControlDown();
    }

    protected void handleMousePress(MouseEvent e) {
        // Scene coordinates of the press, used for the drag threshold.
        pressX = e.getSceneX();
        pressY = e.getSceneY();
        pressed = true;
        // An arrow click on a leaf falls through to selection.
        if (isArrowClick(e) && !leaf) {
            if (isExpanded()) {
                collapse(true);
            } else {
                expand(true);
            }
            return;
        }
        // Popup triggers are checked on press and on release, because platforms raise them on
        // different events.
        if (isCogClick(e) || e.isPopupTrigger()) {
            showActions(e);
            return;
        }
        if (isShortcutDown(e) || e.isShiftDown()) {
            tree.toggleSelectView(this, false);
        } else if (!selected) {
            selectOnly(this);
        }
        requestFocus();
    }

    protected void handleMouseClick(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !isArrowClick(e)) {
            Bounds bounds = label.localToScene(label.getBoundsInLocal());
            // The second argument tells whether the double click landed on the label rather than
            // elsewhere in the row.
            tree.onDoubleClick(this, bounds.contains(e.getSceneX(), e.getSceneY()));
        }
    }

    protected void handleMouseRelease(MouseEvent e) {
        pressed = false;
        if (currentDrag != null) {
            // Cleared before finish, so a call made during the drop does not finish the same drag
            // again.
            TreeDragContext drag = currentDrag;
            currentDrag = null;
            drag.finish(getScene(), e);
        }
        if (e.isPopupTrigger()) {
            showActions(e);
        }
    }

    protected void handleMouseDrag(MouseEvent e) {
        if (currentDrag != null) {
            currentDrag.drag(e);
            return;
        }
        // A row drags when its model makes a transferable (checked below); no model overrides
        // isDraggable, so it is not asked here.
        if (!pressed || getScene() == null
                || Math.abs(e.getSceneX() - pressX) + Math.abs(e.getSceneY() - pressY) < DRAG_THRESHOLD) {
            return;
        }
        NodeModel.Transferable transferable = treeNode.createTransferable();
        if (transferable == null) {
            return;
        }
        Node visual = null;
        try {
            visual = transferable.createVisual();
        } catch (Exception ex) {
            System.err.println("Error dragging " + ex);
        }
        if (visual == null) {
            // The fallback looks like the row's text: same font and fill.
            Text copy = new Text(treeNode.text());
            copy.setFont(text.getFont());
            copy.setFill(text.getFill());
            visual = copy;
        }
        // Static, so only one tree drag exists at a time across all trees.
        currentDrag = new TreeDragContext(visual);
        currentDrag.setTransferable(transferable);
        currentDrag.setScene(getScene());
        currentDrag.show(getScene(), e);
    }

    protected void handleMouseMove(MouseEvent e) {
        // A plain move means no button is down, so a drag still pending was lost: cancel it.
        cancelDragOperation(e);
    }

    protected void handleMouseExit(MouseEvent e) {
        // Leaving with the primary button held keeps the press, so a drag can still start outside
        // the row.
        if (!e.isPrimaryButtonDown()) {
            pressed = false;
        }
    }

    /** Shows the tree's actions for this model in a popup menu at the mouse. */
    private void showActions(MouseEvent e) {
        ObservableList<Action> actions = tree.makeAction(treeNode);
        // No menu for null actions or for a row outside a scene. Null entries are dropped, and an
        // empty result shows nothing.
        if (actions == null || getScene() == null) {
            return;
        }
        ObservableList<Action> shown = FXCollections.observableArrayList();
        for (Action a : actions) {
            if (a != null) {
                shown.add(a);
            }
        }
        if (!shown.isEmpty()) {
            Actions.showPopupMenu(shown, getScene(), e.getScreenX(), e.getScreenY());
        }
    }

    /** Cancels a drag started from a tree row, if one is going on. */
    public static void cancelDragOperation(MouseEvent e) {
        if (currentDrag != null) {
            TreeDragContext drag = currentDrag;
            currentDrag = null;
            Scene scene = drag.getScene();
            // Falls back to the event source's scene when the drag never had one set.
            if (scene == null && e.getSource() instanceof Node) {
                scene = ((Node) e.getSource()).getScene();
            }
            if (scene != null) {
                drag.finish(scene, e, true);
            }
        }
    }

    //
    // Drop target: drops on the row go to the model
    //

    @Override
    public boolean enter(MouseEvent e, NodeModel.DragContext c) {
        // Only enter checks tree.isDropTarget. A refused enter keeps the row in the refused list,
        // so drag and drop are not called for it.
        return tree.isDropTarget() && treeNode.canDrop(e, c, this);
    }

    @Override
    public void exit(MouseEvent e, NodeModel.DragContext c) {
    }

    @Override
    public boolean drag(MouseEvent e, NodeModel.DragContext c) {
        return treeNode.canDrop(e, c, this);
    }

    @Override
    public void drop(MouseEvent e, double x, double y, NodeModel.DragContext c) {
        treeNode.drop(e, c, this);
    }

    /**
     * Drag feedback for NodeModel transferables: the visual follows the mouse over the scene, the
     * NodeModel.DropTargets under the mouse (nodes, or the client data of glass panes) are entered
     * and left, and the current one gets the drop on release. Escape cancels.
     */
    public static class TreeDragContext extends NodeModel.DragContext {
        private Node originalShape;
        private MouseEvent lastE;
        private double deltaX, deltaY;
        private Cursor oldCursor;
        private boolean showingCustomCursor;
        private final ColorAdjust adjust = new ColorAdjust();
        private Scene scene;
        private final EventHandler<KeyEvent> keyEventFilter;
        private boolean working;
        private NodeModel.DropTarget currentTarget;
        private List<NodeModel.DropTarget> enteredTargets = new ArrayList<>();
        private final List<NodeModel.DropTarget> refused = new ArrayList<>();

        public TreeDragContext(Node visual) {
            super(visual);
            // A saturation of -0.8 greys the visual until a target accepts. The effect is applied
            // only to a visual without an effect of its own.
            adjust.setSaturation(-.8f);
            if (getVisual().getEffect() == null) {
                getVisual().setEffect(adjust);
            }
            keyEventFilter = new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent ke) {
                    // Escape cancels at the last mouse position. With no event recorded it only
                    // stops the drag.
                    if (working && KeyCode.ESCAPE.equals(ke.getCode())) {
                        if (lastE != null) {
                            finish(scene, lastE, true);
                        } else {
                            working = false;
                        }
                    }
                }
            };
        }

        public Scene getScene() {
            return scene;
        }

        public void setScene(Scene scene) {
            // The Escape filter moves with the scene. The cursor is saved on attach so finish can
            // restore it.
            if (this.scene != scene) {
                if (this.scene != null) {
                    this.scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyEventFilter);
                }
                if (scene != null) {
                    scene.addEventFilter(KeyEvent.KEY_PRESSED, keyEventFilter);
                    oldCursor = scene.getCursor();
                }
                this.scene = scene;
            }
        }

        /** Puts the visual over the scene at the mouse; a second show during a drag is ignored. */
        public void show(Scene scene, MouseEvent e) {
            if (working) {
                return;
            }
            setScene(scene);
            getVisual().setMouseTransparent(true);
            getVisual().setManaged(false);
            // working is set only after the first drag call, which still runs because lastE is
            // null.
            NodeSequence.getChildren(scene).add(getVisual());
            drag(e);
            working = true;
        }

        public void hide(Scene scene) {
            NodeSequence.getChildren(scene).remove(getVisual());
        }

        @Override
        public void replaceVisual(Node newVisual) {
            Node node = newVisual;
            if (node == null && originalShape != null) {
                node = originalShape;
                originalShape = null;
            }
            originalShape = getVisual();
            ObservableList<Node> children = NodeSequence.getChildren(scene);
            children.remove(getVisual());
            setVisual(node);
            if (getVisual().getEffect() == null) {
                getVisual().setEffect(adjust);
            }
            getVisual().setMouseTransparent(true);
            getVisual().setManaged(false);
            if (lastE != null) {
                positionDragShape(getVisual(), lastE);
            }
            children.add(getVisual());
        }

        /** Centres the shape on the mouse. */
        protected void positionDragShape(Node shape, MouseEvent e) {
            Bounds bounds = shape.getBoundsInLocal();
            // Example: bounds minX 0 and width 40 with the mouse at sceneX 100 give translateX 100
            // - 20 = 80.
            getVisual().setTranslateX(e.getSceneX() - (bounds.getMinX() + bounds.getWidth() / 2));
            getVisual().setTranslateY(e.getSceneY() - (bounds.getMinY() + bounds.getHeight() / 2));
        }

        @Override
        public void snap(double deltaX, double deltaY) {
            // The snap offsets are what drop later receives as x and y.
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            getVisual().setTranslateX(getVisual().getTranslateX() + deltaX);
            getVisual().setTranslateY(getVisual().getTranslateY() + deltaY);
        }

        public void drag(MouseEvent e) {
            // Once finished (working false, lastE set), later drag events are ignored.
            if (!working && lastE != null) {
                return;
            }
            lastE = e;
            positionDragShape(getVisual(), e);
            enterExit(e);
            boolean ok = currentTarget != null && currentTarget.drag(e, this);
            updateCursor(ok);
        }

        public void finish(Scene scene, MouseEvent e) {
            finish(scene, e, false);
        }

        public void finish(Scene scene, MouseEvent e, boolean cancel) {
            // Finishing happens once; a second release or cancel does nothing.
            if (!working) {
                return;
            }
            lastE = e;
            // Targets are refreshed at the release point. The drop happens only if the current
            // target still accepts there through drag.
            enterExit(e);
            scene.setCursor(oldCursor);
            positionDragShape(getVisual(), e);
            boolean ok = currentTarget != null && currentTarget.drag(e, this);
            hide(scene);
            if (ok && !cancel) {
                currentTarget.drop(e, deltaX, deltaY, this);
            }
            // Every entered target, including the one that got the drop, is exited.
            for (NodeModel.DropTarget t : enteredTargets) {
                t.exit(e, this);
            }
            enteredTargets = new ArrayList<>();
            setScene(null);
            working = false;
        }

        /** The drop targets under the mouse, innermost first. */
        private List<NodeModel.DropTarget> findDropTargets(MouseEvent e) {
            Collection<Node> picked = GlassPane.pick(scene, e.getSceneX(), e.getSceneY());
            // The visual is removed so it never becomes its own target.
            picked.remove(getVisual());
            setCore(picked);
            List<NodeModel.DropTarget> targets = new ArrayList<>();
            for (Node node : picked) {
                // Walking up the parents also makes containing rows and panes candidates.
                // Innermost come first, and repeats are skipped.
                for (Node n = node; n != null; n = n.getParent()) {
                    Object target = n instanceof GlassPane ? ((GlassPane) n).getClientData() : n;
                    if (target instanceof NodeModel.DropTarget && !targets.contains(target)) {
                        targets.add((NodeModel.DropTarget) target);
                    }
                }
            }
            return targets;
        }

        private void enterExit(MouseEvent e) {
            List<NodeModel.DropTarget> targets = findDropTargets(e);
            for (NodeModel.DropTarget target : enteredTargets) {
                if (!targets.contains(target)) {
                    target.exit(e, this);
                }
            }
            // A refusal lasts only while the target stays under the mouse; on re-entry it is asked
            // again.
            refused.retainAll(targets);
            List<NodeModel.DropTarget> reverse = new ArrayList<>(targets);
            java.util.Collections.reverse(reverse);
            // Reversed so outer targets are entered before inner ones.
            for (NodeModel.DropTarget target : reverse) {
                if (!refused.contains(target) && !enteredTargets.contains(target)) {
                    if (!target.enter(e, this)) {
                        refused.add(target);
                    }
                }
            }
            enteredTargets = targets;
            enteredTargets.removeAll(refused);
            // The innermost accepting target receives drag and drop.
            currentTarget = enteredTargets.isEmpty() ? null : enteredTargets.get(0);
        }

        private void updateCursor(boolean canDrop) {
            // The cursor is swapped only when acceptance changes, and the cursor in place is saved
            // first so it can be restored.
            if (showingCustomCursor != !canDrop && scene != null) {
                if (canDrop) {
                    scene.setCursor(oldCursor);
                } else {
                    oldCursor = scene.getCursor();
                    scene.setCursor(Cursors.getInvalidDndCursor());
                }
                showingCustomCursor = !canDrop;
            }
            adjust.setSaturation(canDrop ? 0 : -.8f);
        }
    }
}
