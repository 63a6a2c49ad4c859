/*
 * Fills the library pane with a tree of categories. The first is a Components category built from
 * the project's component importer, followed by one node per shared LibraryCategory.CATEGORIES
 * entry, each bound to the frame. When the importer's component list changes, the Components items
 * are refilled and a fresh tree replaces the old one. Double-clicking an element item in the tree
 * drops it on the stage view. Each imported component becomes an element item whose builder
 * instantiates it through ComponentImporter. Its drag visual is a translucent outline rectangle.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.controls.TreeView;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.LayoutHelper;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * This is the Pane that contains elements, behaviors and assets.
 *
 */
public class LibraryPanel extends Pane {

    /**
     * Create list of categories for elements, behaviors and assets.
     *
     * @param frame The frame associated with this LibraryPanel.
     */
    public LibraryPanel(Frame frame) {
        this.frame = frame;

        final ObservableList<NodeModel> sharedCategories = FXCollections.observableArrayList();
        // The full root list shown in the tree. The Components node goes first and the shared
        // categories follow.
        final ObservableList<NodeModel> categoryNodes = FXCollections.observableArrayList();

        for (LibraryCategory category : LibraryCategory.CATEGORIES) {
            final CategoryNode c = new CategoryNode();
            c.setCategory(category);
            c.setFrame(frame);
            sharedCategories.add(c);
        }

        // Unlike the shared categories, this one is made for each panel and refilled from the
        // project's importer.
        final LibraryCategory component = new LibraryCategory(null, "Components", "Components", new ArrayList<LibraryItem>());

        final CategoryNode cat = new CategoryNode();
        cat.setCategory(component);
        cat.setFrame(frame);
        fillComponents(component);
        categoryNodes.add(0, cat);

        categoryNodes.addAll(sharedCategories);

        // Each change rebuilds everything. The same Components node is reused with refreshed
        // items, and the shared nodes are reused unchanged.
        frame.getProject().getComponentImporter().getComponents().addListener(new ListChangeListener<ComponentImporter.Component>() {
            public void onChanged(ListChangeListener.Change<? extends ComponentImporter.Component> c) {
                fillComponents(component);
                final ObservableList<NodeModel> categoryNodes = FXCollections.observableArrayList();
                categoryNodes.add(0, cat);
                categoryNodes.addAll(sharedCategories);
                getChildren().remove(library);
                updateLibrary(categoryNodes);
            }
        });

        updateLibrary(categoryNodes);
    }

    class LibraryTree extends TreeView {

        @Override
        protected boolean handleDoubleClick(final NodeView view, Boolean b) {
            // Only element items are dropped on double-click. Any other node returns false, so the
            // tree keeps its default handling.
            if (view.getTreeNode() instanceof ItemNode) {
                final ItemNode n = (ItemNode) view.getTreeNode();
                LibraryItem item = n.getItem();
                if (item instanceof ElementLibraryItem) {
                    final StageView stageView = LibraryPanel.this.getFrame().getStageView();
                    Callable<Transferable> createTransferableCb = new Callable<Transferable>() {
                        public Transferable call() {
                            // The tree-side transferable is bridged back to a stage transferable;
                            // when it already wraps a stage one, that original is returned.
                            return ItemNode.toStage(view.getTreeNode().createTransferable());
                        }
                    };
                    stageView.drop(createTransferableCb, FXCollections.<Element>emptyObservableList(), false, 0, 0);
                    return true;
                }
            }
            return false;
        }
    }

    private void updateLibrary(ObservableList<NodeModel> categoryNodes) {
        // On the first call library is still null, so the guard simply finds nothing to remove.
        if (getChildren().contains(library)) {
            getChildren().remove(library);
        }

        // A fresh tree is made on each update. It is a LibraryTree, so double-clicking an
        // element item drops it on the stage.
        library = new LibraryTree();

        library.setId("LibraryTreeView");

        library.setRootNodes(categoryNodes);

        getChildren().add(library);
        library.expandRootNodes();
    }

    /**
     * Clears the items first, so repeated calls replace the component items rather than appending
     * duplicates.
     */
    private void fillComponents(LibraryCategory component) {
        component.getItems().clear();
        for (final ComponentImporter.Component c : frame.getProject().getComponentImporter().getComponents()) {
            Image icon = c.getIcon();
            // A component without an icon gets a null icon factory. Otherwise an XBuilder is given
            // the image and its iconFactory field is used.
            ElementLibraryItem e = new ElementLibraryItem(icon == null ? null : new LibraryItem.XBuilder().iconImage(icon).iconFactory,
                    c.getName(), c.getDescription(), c.getClassName(), new NodeElementBuilder() {
                @Override
                public Node build(Project project) {
                    try {
                        return ComponentImporter.newComponentInstance(c);
                    } catch (Exception ex) {
                        // A failed instantiation prints the stack trace, and build returns null.
                        ex.printStackTrace();
                    }
                    return null;
                }
            }, ElementLibraryItem.ELEMENT_MIME_TYPE) {
                @Override
                public Transferable createTransferable(Project project) {
                    ElementLibraryItem.ElementItemTransferable transferable = new ElementLibraryItem.ElementItemTransferable() {

                        @Override
                        public Node createVisual() {
                            // A size of -1 falls back to 100. A component 250 wide with height -1
                            // gives a 250 by 100 outline.
                            float w = c.getWidth() == -1 ? 100 : c.getWidth();
                            float h = c.getHeight() == -1 ? 100 : c.getHeight();
                            final Rectangle node = new Rectangle(w, h);
                            node.setFill(Color.TRANSPARENT);
                            node.setStroke(Style.FOCUS_COLOR);
                            node.setOpacity(0.7f);
                            Utils.setBlocksMouse(node, false);
                            return node;
                        }
                    };
                    // The transferable carries both the project and this item, so the drop side
                    // can reach the item's builder.
                    transferable.setProject(project);
                    transferable.setItem(this);
                    transferable.setMimeType("application/fx-actor");
                    return transferable;
                }
            };
            component.getItems().add(e);
        }
    }

    @Override
    protected void layoutChildren() {
        // The tree is sized one pixel smaller than the pane in each dimension.
        LayoutHelper.resizeNode(library, getWidth() - 1, getHeight() - 1);
    }

    public double computePrefWidth(double height) {
        return getWidth();
    }

    public Frame getFrame() {
        return frame;
    }

    private TreeView library;

    private Frame frame;

    @Override
    public void requestFocus() {
        // Focus goes straight to the current tree, which updateLibrary has already set during
        // construction.
        library.requestFocus();
    }
}
