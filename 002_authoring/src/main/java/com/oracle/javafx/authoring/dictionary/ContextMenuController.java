/*
 * Builds and shows a right-click menu whose items act on the frame's current stage Selection. Each
 * call to show assembles a new ContextMenu from three groups (edit, modify, arrange), with
 * separators between them, and the arrange group holds a Wrap In submenu. Every item's action
 * calls the matching Selection method. Its disabled state comes from the matching can... query at
 * build time, so a shown menu reflects the selection as it was when the menu opened. Labels come
 * from the localized bundle via Utils.getI18N(), except the wrap-in container names, which are
 * literal strings.
 */
package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.VTPopup;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Keeps only the frame between calls; menus are never cached, so nothing needs refreshing after a
 * selection change.
 */
public class ContextMenuController {

    /**
     * Supplies the stage view whose Selection each built menu reads, and is passed as owner to the
     * delete confirmation popup.
     */
    private final Frame frame;

    public ContextMenuController(Frame frame) {
        this.frame = frame;
    }

    /**
     * Anchors the menu to ownerNode at the given screen coordinates; autoHide, set in
     * buildContextMenu, closes it when the user clicks outside it.
     */
    public void show(Node ownerNode, double screenX, double screenY) {
        // We will create a new context menu on every
        // invocation in order for the state of the menu items
        // reflecting the state of the selection.
        ContextMenu cm = buildContextMenu();
        // Do not show an empty context menu.
        if (!cm.getItems().isEmpty()) {
            cm.show(ownerNode, screenX, screenY);
        }
    }

    /**
     * Reads the selection once and passes that same instance to every group builder, so each item
     * handler acts on that Selection object rather than looking it up again when clicked.
     */
    private ContextMenu buildContextMenu() {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.setAutoHide(true);
        Selection selection = frame.getStageView().getSelection();

        // Edit
        List<MenuItem> editMenuItems = initEditMenuItems(selection);
        contextMenu.getItems().addAll(editMenuItems);
        // A separator follows each of the first two groups and none follows the last; the arrange
        // group adds its own separator before its wrap entries.
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Modify
        List<MenuItem> modifyMenuItems = initModifyMenuItems(selection);
        contextMenu.getItems().addAll(modifyMenuItems);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Arrange
        List<MenuItem> arrangeMenuItems = initArrangeMenu(selection);
        contextMenu.getItems().addAll(arrangeMenuItems);

        return contextMenu;
    }

    /**
     * Returns four items in fixed order: copy, paste, duplicate, delete. Each handler is an
     * anonymous class that captures selection.
     */
    private List<MenuItem> initEditMenuItems(final Selection selection) {
        List<MenuItem> menuItems = new ArrayList<>();

        // Copy
        MenuItem copyMenuItem = new MenuItem(Utils.getI18N().getString("menu.edit.copy"));
        copyMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.copy();
            }
        });
        // Enabled state is computed once here, not on click, so an item keeps this state while the
        // menu stays open.
        copyMenuItem.setDisable(!selection.canCopy());
        menuItems.add(copyMenuItem);

        // Paste
        MenuItem pasteMenuItem = new MenuItem(Utils.getI18N().getString("menu.edit.paste"));
        pasteMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.paste();
            }
        });
        pasteMenuItem.setDisable(!selection.canPaste());
        menuItems.add(pasteMenuItem);

        // Duplicate
        MenuItem duplicateMenuItem = new MenuItem(Utils.getI18N().getString("menu.edit.duplicate"));
        duplicateMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.duplicate();
            }
        });
        duplicateMenuItem.setDisable(!selection.canDuplicate());
        menuItems.add(duplicateMenuItem);

        // Delete
        MenuItem deleteMenuItem = new MenuItem(Utils.getI18N().getString("menu.edit.delete"));
        deleteMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                // When the selection holds a component with an fx:id, deletion is wrapped in a
                // Runnable and handed to the popup from VTPopup.buildDeleteSelectionWithFxId
                // instead of running at once; otherwise selection.delete() runs immediately.
                if (selection.selectionContainsFxId()) {
                    VTPopup<?> popup = VTPopup.buildDeleteSelectionWithFxId(frame, new Runnable() {
                        @Override public void run() {
                            selection.delete();
                        }
                    });
                    popup.show();
                } else {
                    selection.delete();
                }
            }
        });
        deleteMenuItem.setDisable(!selection.canDelete());
        menuItems.add(deleteMenuItem);

        return menuItems;
    }

    /**
     * Returns three items: fit to parent, edit included file, reveal included file. Both include
     * items take a generic label when disabled and the file's name when enabled.
     */
    private List<MenuItem> initModifyMenuItems(final Selection selection) {
        List<MenuItem> menuItems = new ArrayList<>();
        // Fetched once for both include labels; the enabled branches below call
        // includedFile.getName(), so they rely on the can... checks being true only when this is
        // non-null.
        File includedFile = selection.getFxIncludedFile();

        // Fit
        MenuItem fitToParentMenuItem = new MenuItem(Utils.getI18N().getString("menu.modify.fit"));
        fitToParentMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.fitToParent();
            }
        });
        fitToParentMenuItem.setDisable(!selection.canFitToParent());
        menuItems.add(fitToParentMenuItem);

        // Edit Include
        MenuItem editIncludedFileMenuItem = new MenuItem();
        editIncludedFileMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.editFxIncludedFile();
            }
        });
        editIncludedFileMenuItem.setDisable(!selection.canEditFxIncludedFile());
        // Reads the state set on the line above, so setDisable must come first. MessageFormat puts
        // the file name in place of the pattern's {0} argument.
        if (editIncludedFileMenuItem.isDisable()) {
            editIncludedFileMenuItem.setText(Utils.getI18N().getString("menu.modify.edit.included.default"));
        } else {
            editIncludedFileMenuItem.setText(MessageFormat.format(Utils.getI18N().getString("menu.modify.edit.included"),
                        includedFile.getName()));
        }
        menuItems.add(editIncludedFileMenuItem);

        // Reveal Include
        MenuItem revealInFinderMenuItem = new MenuItem();
        revealInFinderMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.revealFxIncludedFile();
            }
        });
        revealInFinderMenuItem.setDisable(!selection.canRevealFxIncludedFile());
        if (revealInFinderMenuItem.isDisable()) {
            // Key choice depends only on the platform flag: Finder keys on Mac, Explorer keys
            // elsewhere; the enabled branch makes the same split.
            String key = (Utils.IS_MAC)
                    ? "menu.modify.reveal.included.finder.default"
                    : "menu.modify.reveal.included.explorer.default";
            revealInFinderMenuItem.setText(Utils.getI18N().getString(key));
        } else {
            String key = (Utils.IS_MAC)
                    ? "menu.modify.reveal.included.finder"
                    : "menu.modify.reveal.included.explorer";
            revealInFinderMenuItem.setText(MessageFormat.format(Utils.getI18N().getString(key),
                        includedFile.getName()));
        }
        menuItems.add(revealInFinderMenuItem);

        return menuItems;
    }

    /**
     * Returns seven entries: the four z-order items, a separator, the Wrap In submenu and Unwrap.
     */
    private List<MenuItem> initArrangeMenu(final Selection selection) {
        List<MenuItem> menuItems = new ArrayList<>();

        // Bring to Front
        MenuItem bringToFrontMenuItem = new MenuItem(Utils.getI18N().getString("menu.arrange.front"));
        bringToFrontMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.bringToFront();
            }
        });
        // Adding before setDisable is harmless, since the list is only read after this method
        // returns and the item is the same object.
        menuItems.add(bringToFrontMenuItem);
        bringToFrontMenuItem.setDisable(!selection.canBringToFront());

        // Send to Back
        MenuItem sendToBackMenuItem = new MenuItem(Utils.getI18N().getString("menu.arrange.back"));
        sendToBackMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.sendToBack();
            }
        });
        menuItems.add(sendToBackMenuItem);
        sendToBackMenuItem.setDisable(!selection.canSendToBack());

        // Bring Forward
        MenuItem bringForwardMenuItem = new MenuItem(Utils.getI18N().getString("menu.arrange.forward"));
        bringForwardMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.bringForward();
            }
        });
        menuItems.add(bringForwardMenuItem);
        bringForwardMenuItem.setDisable(!selection.canBringForward());

        // Send Backward
        MenuItem sendBackwardMenuItem = new MenuItem(Utils.getI18N().getString("menu.arrange.backward"));
        sendBackwardMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.sendBackward();
            }
        });
        menuItems.add(sendBackwardMenuItem);
        sendBackwardMenuItem.setDisable(!selection.canSendBackward());

        menuItems.add(new SeparatorMenuItem());

        // Wrap In ...
        Menu wrapMenu = new Menu(Utils.getI18N().getString("menu.arrange.wrap"));
        List<MenuItem> wrapMenuItems = initWrapInMenu(selection);
        wrapMenu.getItems().addAll(wrapMenuItems);
        // The submenu is disabled only when all eight wrap checks are false. If any one is true it
        // opens, and each child carries its own disabled state from initWrapInMenu.
        wrapMenu.setDisable(!selection.canWrapInGroup()
                && !selection.canWrapInAnchorPane()
                && !selection.canWrapInGridPane()
                && !selection.canWrapInHBox()
                && !selection.canWrapInScrollPane()
                && !selection.canWrapInSplitPane()
                && !selection.canWrapInStackPane()
                && !selection.canWrapInVBox());
        menuItems.add(wrapMenu);

        // Unwrap
        MenuItem unwrapMenuItem = new MenuItem(Utils.getI18N().getString("menu.arrange.unwrap"));
        unwrapMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.unwrap();
            }
        });
        unwrapMenuItem.setDisable(!selection.canUnwrap());
        menuItems.add(unwrapMenuItem);

        return menuItems;
    }

    /**
     * Builds eight items, one per container type, each disabled by the same canWrapIn check that
     * feeds the submenu's combined test in initArrangeMenu. List order is display order.
     */
    private List<MenuItem> initWrapInMenu(final Selection selection) {
        List<MenuItem> menuItems = new ArrayList<>();

        // AnchorPane
        MenuItem groupAnchorSelectionMenuItem = new MenuItem("Anchor Pane");
        groupAnchorSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInAnchorPane();
            }
        });
        groupAnchorSelectionMenuItem.setDisable(!selection.canWrapInAnchorPane());
        menuItems.add(groupAnchorSelectionMenuItem);

        // GridPane
        MenuItem groupGridPaneSelectionMenuItem = new MenuItem("Grid Pane");
        groupGridPaneSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInGridPane();
            }
        });
        groupGridPaneSelectionMenuItem.setDisable(!selection.canWrapInGridPane());
        menuItems.add(groupGridPaneSelectionMenuItem);

        // HBox
        MenuItem groupHBoxSelectionMenuItem = new MenuItem("HBox");
        groupHBoxSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInHBox();
            }
        });
        groupHBoxSelectionMenuItem.setDisable(!selection.canWrapInHBox());
        menuItems.add(groupHBoxSelectionMenuItem);

        // ScrollPane
        MenuItem groupScrollPaneSelectionMenuItem = new MenuItem("Scroll Pane");
        groupScrollPaneSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInScrollPane();
            }
        });
        groupScrollPaneSelectionMenuItem.setDisable(!selection.canWrapInScrollPane());
        menuItems.add(groupScrollPaneSelectionMenuItem);

        // SplitPane
        MenuItem groupSplitPaneSelectionMenuItem = new MenuItem("Split Pane");
        groupSplitPaneSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInSplitPane();
            }
        });
        groupSplitPaneSelectionMenuItem.setDisable(!selection.canWrapInSplitPane());
        menuItems.add(groupSplitPaneSelectionMenuItem);

        // StackPane
        MenuItem groupStackPaneSelectionMenuItem = new MenuItem("Stack Pane");
        groupStackPaneSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInStackPane();
            }
        });
        groupStackPaneSelectionMenuItem.setDisable(!selection.canWrapInStackPane());
        menuItems.add(groupStackPaneSelectionMenuItem);

        // VBox
        MenuItem groupVBoxSelectionMenuItem = new MenuItem("VBox");
        groupVBoxSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInVBox();
            }
        });
        groupVBoxSelectionMenuItem.setDisable(!selection.canWrapInVBox());
        menuItems.add(groupVBoxSelectionMenuItem);

        // Group
        MenuItem groupSelectionMenuItem = new MenuItem("Group");
        groupSelectionMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                selection.wrapInGroup();
            }
        });
        groupSelectionMenuItem.setDisable(!selection.canWrapInGroup());
        menuItems.add(groupSelectionMenuItem);

        return menuItems;
    }
}
