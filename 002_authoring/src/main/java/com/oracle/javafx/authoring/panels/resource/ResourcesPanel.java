/*
 * Shows the project's assets, scripts and imported jars as three branches under a hidden tree
 * root, with a preview of the selection above them in a vertical split pane. Event filters on the
 * tree pass drag gestures to ResourceDragSupport and open a context menu on a secondary-button
 * press, and selection changes rebuild the preview. checkForUpdates refreshes the branches from
 * disk and from the jar importer. While the panel is hidden it only marks the tree dirty, and
 * onShow then performs the deferred refresh.
 */
package com.oracle.javafx.authoring.panels.resource;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Actions;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.files.MediaElementFactory;
import com.oracle.javafx.authoring.files.PreviewData;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.presenters.PreviewPresenter;
import com.oracle.javafx.authoring.runtime.Element;

import java.io.File;
import java.io.IOException;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;

public class ResourcesPanel extends SplitPane implements ViewHandler {
    /**
     * Row height handed to both the selection helper and the drag support.
     */
    private static final double HEIGHT = 19;
    private static final int PREVIEW_MIN_HEIGHT = 20;

    private final Frame frame;
    private final TreeView<Label> treeView;
    private final TreeItem<Label> root;
    private final FileNode assets;
    private final FileNode behaviors;
    private final FileNode importedJars;

    private boolean shown = true;
    private boolean dirty = true;
    private boolean inited = false;
    private final TreeViewSelection<Label> selection;
    private final ResourceDragSupport dragSupport;

    private PreviewPresenter preview;

    public ResourcesPanel(Frame frame) {
        this.frame = frame;

        // Each branch root is the project directory for its category, which validate accepts for
        // the matching type.
        assets = FileNode.getFileNode(frame, frame.getProject().getAssetsDir(), FileNode.ASSET_TYPE);
        behaviors = FileNode.getFileNode(frame, frame.getProject().getSrcDir(), FileNode.IMPORTED_BEHAVIORS);
        importedJars = FileNode.getFileNode(frame, frame.getProject().getLibDir(), FileNode.IMPORTED_JARS);

        root = new TreeItem<>();
        root.getChildren().setAll(assets, behaviors, importedJars);

        treeView = new TreeView<>(root);
        treeView.setShowRoot(false);
        treeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Filters see events before the tree's own handlers; the ones below skip events while the
        // secondary button is held.
        treeView.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (me.isSecondaryButtonDown()) {
                    showContextMenu(me);
                }
            }
        });

        treeView.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (me.isSecondaryButtonDown()) {
                    return;
                }
                dragSupport.handleMouseRelease(me);
            }
        });

        treeView.addEventFilter(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (me.isSecondaryButtonDown()) {
                    return;
                }
                // selection and dragSupport are assigned further down the constructor; the filters
                // only read them when an event arrives.
                dragSupport.handleMouseDrag(me, selection.getSelectedList());
            }
        });

        treeView.addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (me.isSecondaryButtonDown()) {
                    return;
                }
                dragSupport.handleMouseMove(me);
            }
        });

        treeView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<TreeItem<?>>() {
            @Override
            public void onChanged(Change c) {
                updatePreview();
            }
        });

        // The preview starts 40 pixels high and may range from 20 to 120.
        preview = new PreviewPresenter();
        preview .setMinHeight(PREVIEW_MIN_HEIGHT);
        preview .setMaxHeight(PREVIEW_MIN_HEIGHT * 6);
        preview .resize(0, PREVIEW_MIN_HEIGHT * 2);
        setOrientation(Orientation.VERTICAL);
        getItems().add(0, preview);
        getItems().add(treeView);

        selection = new TreeViewSelection<>(treeView, HEIGHT );
        dragSupport = new ResourceDragSupport(frame, treeView, HEIGHT );

        // Refresh the tree and expand the top-level nodes on a later pulse
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Posted to run later on the FX thread. The hidden root is expanded too, since
                // checkForUpdates only re-expands it when it is already expanded.
                checkForUpdates();
                Stream.of(root, assets, behaviors, importedJars).forEach(n -> n.setExpanded(true));
            }});

    }

    @Override
    public void onHide() {
        shown = false;
    }

    @Override
    public boolean isOnShow() {
        return shown;
    }

    @Override
    public void onShow() {
        shown = true;
        if (dirty) checkForUpdates();
        if (!inited) {
            // The divider is placed only on the first show; later shows leave it where it was.
            setDividerPositions(0.06);
            inited = true;
        }
    }

    /**
     * Each updateChildren call sits left of ||, so all three branches are refreshed even after one
     * reports a change. Imported jars come from the importer's list rather than from a listing of
     * the lib directory.
     */
    public void checkForUpdates() {
        if (!shown) {
            dirty = true;

        } else {
            boolean updated = assets.updateChildren();
            updated = behaviors.updateChildren() || updated;
            updated = importedJars.updateChildren(frame.getProject().getUserLibImporter().getImportedJars().toArray(new File[0])) || updated;
            // Collapse and re-expand the root so the tree view shows the changed children.
            if (updated && root.isExpanded()) {
                root.setExpanded(false);
                root.setExpanded(true);
            }
            dirty = false;
        }
    }

    private void updatePreview() {
        ObservableList<Element> elements = FXCollections.observableArrayList();
        for (TreeItem<Label> te : treeView.getSelectionModel().getSelectedItems()) {
            try {
                // The cast holds because every item below the hidden root comes from
                // FileNode.getFileNode. Files without preview data, or whose reading fails, are
                // skipped.
                PreviewData pd = MediaElementFactory.getPreviewDataFor(frame.getProject(), ((FileNode)te).getFile());
                if (pd != null) {
                    elements.add(pd.getElement());
                }
            } catch (IOException ioe) {
                //ignore
            }
        }
        // A new presenter replaces the old one on every change. The old height and the divider
        // positions are saved first and restored afterwards, so the split layout stays where it
        // was.
        double h = preview.getHeight();
        double[] dividers = getDividerPositions();
        getItems().remove(preview);
        preview = new PreviewPresenter();
        preview.setElements(elements);
        preview.resize(getWidth(), h);
        getItems().add(0, preview);
        setDividerPositions(dividers);
    }

    private void showContextMenu(MouseEvent me) {
        // Null when the press is not on a row, in which case no menu appears.
        final FileNode fileNode = (FileNode)selection.getTreeItem(me);
        if (fileNode == null) {
            return;
        }

        ObservableList<Action> actions = FXCollections.observableArrayList();

        // Only jar files under the imported-jars branch get the removal action; for other rows the
        // action list stays empty and no menu is shown.
        if (FileNode.IMPORTED_JARS.equals(fileNode.getType()) && FileExtensions.isJarFile(fileNode.getFile())) {
            Action action = new Action();
            action.setDisplayName("Remove the imported Jar: " + fileNode.getValue().getText());
            action.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                   Transaction tran = frame.getProject().getTransactionManager().create("transaction.remove.imported.jar");
                   // The action receives the original jar's path, which reverse tries first, and
                   // the copy's absolute path, which apply deletes.
                   RemoveImportedJarAction action = new RemoveImportedJarAction(frame.getProject(),
                           frame.getProject().getUserLibImporter().getOrginalOfImpartedJar(fileNode.getFile()),
                           fileNode.getFile().getAbsolutePath());
                   tran.register(action);
                   tran.close();
                }
            });
            actions.add(action);
        }

        if (!actions.isEmpty()) {
            Actions.showPopupMenu(actions, fileNode.getValue());
        }
    }
}
