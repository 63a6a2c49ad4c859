/*
 * Shows a breadcrumb bar of the current selection path, or of the drop target path during a drop,
 * as clickable text items joined by chevron images. A menu button at the far left lists the same
 * entries. updateSelectionBar rebuilds the bar whenever the selection revision changes, a bulk
 * unknown transaction change arrives, the drop target changes or the panel's width changes.
 * initProject moves the selection and transaction listeners from the old project to the new one.
 * The bar's height follows the frame's title height, and scene-wide mouse filters track whether a
 * button is held.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuButtonBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class MessagePanel extends StackPane {
    final ResourceBundle i18n = Utils.getI18N();
    /**
     * Text shown when the hierarchy returns no path entries.
     */
    private final String NO_SELECTION = i18n.getString("messagebar.no.selection");
    private final Frame frame;
    private final HBox selectionBar;
    private final MenuButton menuButton;
    /**
     * Set by the last rebuild when any item or chevron was left out for lack of room. The width
     * listener then rebuilds even without a width change.
     */
    private boolean needEllipsis;
    private Image selectionChevronImage;
    private double selectionChevronWidth;
    /**
     * Message used for an empty path. The drop-target listener resets it before showing a drop
     * path.
     */
    private String noneInfo = NO_SELECTION;
    /**
     * True between a mouse press and release anywhere in the scene, as recorded by the two scene
     * event filters.
     */
    private boolean mousePressed = false;

    /**
     * This listener listens for transaction changes of the project.
     */
    private final ObjectListener tranListener = new ObjectListener() {

        @Override
        public void change(final AbstractAction action, final ActionType actionType, final Object obj, final Prop prop,
                final Element component) {
        }

        @Override
        public void unknownChangesStarting(final Project proj) {
        }

        // Only bulk unknown changes rebuild the bar. Per-object changes and the start notification
        // are ignored.
        @Override
        public void unknownChanges(final Project proj) {
            if (isChanged()) {
                updateSelectionBar(null);
            }
        }
    };

    /**
     * This listener listens for selection revision changes of the project.
     */
    private ChangeListener<Number> projectListener = new ChangeListener<Number>() {

        @Override
        public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
            // isChanged always returns true, so every revision change rebuilds the bar from the
            // current selection.
            if (isChanged()) {
                updateSelectionBar(null);
            }
        }
    };

    /**
     * Kept in a field because the frame only holds a WeakChangeListener wrapper. This strong
     * reference keeps the listener alive as long as the panel is.
     */
    private final ChangeListener<Number> titleHeightListener;

    public MessagePanel(final Frame frame) {
        this.frame = frame;

        selectionBar = new HBox();
        selectionBar.setPrefWidth(Double.NEGATIVE_INFINITY);
        selectionBar.getStyleClass().add("selection-bar");
        selectionBar.setFillHeight(false);
        selectionBar.setAlignment(Pos.CENTER_LEFT);
        titleHeightListener = new ChangeListener<Number>() {

            /**
             * Keeps the height of the selection bar one pixel below the title height.
             */
            @Override
            public void changed(final ObservableValue<? extends Number> paramObservableValue, final Number oldvalue,
                    final Number newvalue) {
                // Pins min, pref and max to the same value, so a title height of 24 gives a fixed
                // bar height of 23.
                double value = newvalue.doubleValue() - 1;
                selectionBar.setMaxHeight(value);
                selectionBar.setPrefHeight(value);
                selectionBar.setMinHeight(value);
            }
        };
        frame.titleHeightProperty().addListener(new WeakChangeListener<Number>(titleHeightListener));

        selectionChevronImage = Utils.getImage(Frame.class, "images/ui/selection-chevron.png");
        // The chevron width is cached so the width budget in updateSelectionBar can be checked
        // before any chevron view is created.
        selectionChevronWidth = selectionChevronImage.getWidth();

        menuButton = MenuButtonBuilder.create().prefWidth(22).build();
        menuButton.getStyleClass().add("selection-bar");
        HBox.setMargin(menuButton, new Insets(0, 5, 0, 0));
        // menuButton must exist before this first rebuild, because updateSelectionBar clears its
        // items and puts it in the bar. This call also reads the frame's project selection
        // directly.
        updateSelectionBar(null);

        frame.projectProperty().addListener(new ChangeListener<Project>() {

            @Override
            public void changed(final ObservableValue<? extends Project> observable, final Project oldValue,
                    final Project newValue) {
                initProject(oldValue, newValue);
            }

        });

        this.getChildren().setAll(selectionBar);
        // Registers the listeners on the project already set. Later switches arrive through the
        // project property listener. newProject is dereferenced, so a project must be present.
        initProject(null, frame.getProject());

        // Observe drop target info
        frame.dropTargetInfoProperty().addListener(new ChangeListener<DropTargetInfo>() {

            @Override
            public void changed(final ObservableValue<? extends DropTargetInfo> observable, final DropTargetInfo oldValue,
                    final DropTargetInfo newValue) {
                // The listener reads the frame's current drop target rather than newValue. A null
                // drop target falls back to the selection path, and otherwise the target path is
                // shown.
                if (MessagePanel.this.frame.getDropTargetInfo() == null) {
                    updateSelectionBar(null);
                } else { // display drop target info
                    noneInfo = NO_SELECTION;
                    updateSelectionBar(frame.getDropTargetInfo().getTargetPath());
                }

            }
        });

        widthProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(final ObservableValue<? extends Number> paramObservableValue, final Number oldvalue,
                    final Number newvalue) {
                // needEllipsis forces a rebuild even when the widths compare equal, so hidden
                // items are measured again.
                if (newvalue.doubleValue() != oldvalue.doubleValue() || needEllipsis) {

                    // While a mouse button is held, the "selection-bar" style class is dropped.
                    // The release filter restores it.
                    if (mousePressed && selectionBar.getStyleClass().contains("selection-bar")) {
                        selectionBar.getStyleClass().remove("selection-bar");
                    }
                    updateSelectionBar(null);
                    // If the left or right frame panel has been pushed outside the scene, the
                    // content panel is asked to lay out again.
                    Node n = notFull();
                    if (n != null) {
                        frame.getContentPanel().requestLayout();
                    }
                }
            }
        });

        // Event filters on the scene see every press and release before any target node, so the
        // flag stays accurate whichever node gets the click.
        frame.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                mousePressed = true;
            }
        });

        frame.getScene().addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {

                if (!selectionBar.getStyleClass().contains("selection-bar")) {
                    selectionBar.getStyleClass().add("selection-bar");
                }

                mousePressed = false;
            }
        });
    }

    /**
     * Set up listener on the project so that when the selection is changed in the Frame, the message can be set appropriately.
     * 
     * @param oldProject
     * @param newProject
     */
    private void initProject(final Project oldProject, final Project newProject) {
        // The listeners are removed from the old project first, so a replaced project no longer
        // triggers rebuilds of this bar.
        if (oldProject != null) {
            oldProject.getSelection().revisionProperty().removeListener(projectListener);
            oldProject.getTransactionManager().removeObjectListener(tranListener);
        }
        newProject.getSelection().revisionProperty().addListener(projectListener);
        newProject.getTransactionManager().addObjectListener(tranListener);
    }

    /**
     * Detaches from the frame's current project only. The listener on the frame's project property
     * is still registered.
     */
    public void clear() {
        Project oldProject = frame.getProject();
        if (oldProject != null) {
            oldProject.getSelection().revisionProperty().removeListener(projectListener);
            oldProject.getTransactionManager().removeObjectListener(tranListener);
        }
    }

    /**
     * Updates the selection path shown in the selection bar. The value of targetPath may be null, in which case the path of the
     * current selection is used.
     * 
     * @param targetPath
     */
    public final void updateSelectionBar(final ComponentPath targetPath) {
        // ready turns false when the selection is inconsistent or there is no hierarchy panel. In
        // either case the method returns without touching the bar or the menu.
        boolean ready = true;
        Map<ComponentPath, String> infoMap = new HashMap<ComponentPath, String>();

        ComponentPath pt = targetPath;

        if (pt == null) {
            // The function uses selection to obtain the path
            if (!frame.getProject().getSelection().isConsistent()) {
                ready = false;
            } else {
                // The displayed path is the selection scope path, extended by the primary
                // selection when there is one.
                pt = frame.getProject().getSelection().getScopePath();
                ComponentReference ref = frame.getProject().getSelection().getPrimarySelection();
                if (ref != null) {
                    pt = ComponentPath.make(pt, ref);
                }
            }
        }

        if (ready) {
            HierarchyPanel hierarchy = (HierarchyPanel) frame.getPanel(AreaPanel.HIERARCHY_PANEL);
            if (hierarchy == null) {
                ready = false;
            } else {
                infoMap = hierarchy.getItemPathInfo(pt);
            }
        }

        if (ready) {
            // Both are cleared only once the new data is known, so an early return keeps the
            // previous bar on screen.
            menuButton.getItems().clear();
            selectionBar.getChildren().clear();

            if (infoMap.isEmpty()) {
                // No items to display: specify message
                Text text = new Text(noneInfo);
                selectionBar.getChildren().setAll(text);
            } else {
                double spacing = selectionBar.getSpacing();
                // Calculate the maximum available with for display on screen
                double maxWidth = getLayoutBounds().getWidth() - menuButton.getWidth();
                if (maxWidth <= 0) {
                    // must still be initializing, set an arbitrary value
                    maxWidth = 500;
                }

                // Display up to a certain width, with ellipsis if more
                double myWidth = 0;
                needEllipsis = false;
                Text ellipsistext = new Text("...");
                // Room for the ellipsis and one leading separator is reserved up front. With
                // spacing 5 and an ellipsis 12 wide, the budget starts at 22, and a 60-wide item
                // brings it to 87.
                myWidth += spacing + ellipsistext.getLayoutBounds().getWidth();

                // Add separator on LHS of each item due to path
                myWidth += spacing;

                // Items and menu entries are inserted at index 0, so the last entry iterated ends
                // up leftmost. myWidth only grows, so once one element fails the maxWidth check,
                // every later item and chevron is skipped as well.
                for (final ComponentPath path : infoMap.keySet()) {
                    Text text = myText(path, infoMap.get(path));
                    myWidth += spacing + text.getLayoutBounds().getWidth();

                    if (myWidth < maxWidth) {
                        selectionBar.getChildren().add(0, text);
                    } else {
                        needEllipsis = true;
                    }
                    // Do not add a separator if it is the first item
                    if (path.getParentPath() != null && !path.getParentPath().isEmpty()) {
                        // Add a separator
                        myWidth += spacing + selectionChevronWidth;

                        if (myWidth < maxWidth) {
                            // Add separator on LHS - in front of text item
                            ImageView chevron = new ImageView(selectionChevronImage);
                            selectionBar.getChildren().add(0, chevron);
                        } else {
                            needEllipsis = true;
                        }
                    }
                    // The menu gets every entry whatever the width, so items cut from the bar can
                    // still be reached here. Choosing one selects the same parent path and target
                    // pair as clicking its text.
                    MenuItem item = new MenuItem(infoMap.get(path));
                    item.setOnAction(new EventHandler<ActionEvent>() {

                        @Override
                        public void handle(final ActionEvent paramT) {
                            frame.getProject().getSelection().select(path.getParentPath(), path.getTargetReference());
                        }

                    });
                    menuButton.getItems().add(0, item);
                }

                if (needEllipsis) {
                    // The ellipsis goes to index 0 after the loop, and the menu button is then
                    // inserted ahead of it. The final order is menu button, ellipsis, then the
                    // visible items.
                    selectionBar.getChildren().add(0, ellipsistext);
                }
            }

            // add the menu button to the left side of the notification bar
            selectionBar.getChildren().add(0, menuButton);
        }
    }

    /**
     * Always reports a change, so the selection bar is refreshed on every notification.
     * 
     * @return true
     */
    private boolean isChanged() {
        return true;
    }

    /**
     * Builds one clickable breadcrumb entry. Clicking it selects its parent path and target in the
     * project, and hovering underlines it.
     */
    private Text myText(final ComponentPath path, final String info) {
        final Text text = new Text(info);
        text.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                // select the clicked path
                frame.getProject().getSelection().select(path.getParentPath(), path.getTargetReference());
            }
        });
        text.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                text.setUnderline(true);
            }
        });
        text.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                text.setUnderline(false);
            }
        });
        return text;
    }

    /**
     * Returns the left panel if its left edge sits at a negative scene x. Otherwise it returns the
     * right panel if its right edge goes past the scene width, and null if neither applies. The
     * left panel is checked first, and missing or invisible panels are ignored.
     */
    private Node notFull() {
        Node notFull = null;
        Node left = frame.getLeft();
        if (left != null && left.isVisible()) {
            Point2D leftP = left.localToScene(0, 0);
            if (leftP.getX() < 0) {
                notFull = left;
            }
        }
        if (notFull == null) {
            Node right = frame.getRight();
            if (right != null && right.isVisible()) {
                Point2D rightP = right.localToScene(right.getLayoutBounds().getWidth(), 0);
                if (rightP.getX() > frame.getScene().getWidth()) {
                    notFull = right;
                }
            }
        }
        return notFull;
    }

}
