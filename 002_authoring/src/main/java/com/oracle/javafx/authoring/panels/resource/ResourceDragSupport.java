/*
 * Turns mouse drags on a resource tree into drags of project resources. The owner forwards drag,
 * release and move events. The first drag event of a gesture builds a translucent outline of each
 * selected row plus a transferable for the selection, and later drag events move that visual.
 * Release finishes the drag, while a plain move or a change of selection cancels it and resets the
 * gesture so the next drag starts over.
 */
package com.oracle.javafx.authoring.panels.resource;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dnd.JsBehaviorTransferable;
import com.oracle.javafx.authoring.files.MediaElementFactory;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.script.ScriptPrototype;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;

public class ResourceDragSupport {
    /**
     * Static, so a single drag in progress is shared by every instance.
     */
    private static NodeView.TreeDragContext dragContext;
    /**
     * Stays true until the first drag event of the current gesture has set the drag up.
     */
    private boolean firstDrag = true;

    private final Frame frame;
    private final TreeView treeView;
    private final double elementHight;
    private List<TreeItem<?>> selectedList = new ArrayList<>();

    public ResourceDragSupport(Frame frame, TreeView treeView, final double elementHight) {
        this.frame = frame;
        this.treeView = treeView;
        this.elementHight = elementHight;
    }

    public void handleMouseDrag(MouseEvent me, List<TreeItem<?>> selectedList) {
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }

        // A selection that differs from the one being dragged cancels the current drag and starts
        // a new gesture.
        if (!Arrays.deepEquals(this.selectedList.toArray(), selectedList.toArray())) {
            cancelDragOperation(me);
            this.selectedList = selectedList;
        }

        if (firstDrag) {
            Group visual = new Group();
            for (TreeItem<?> e : selectedList) {
                visual.getChildren().add(draggedNode(e, me));
                visual.setOpacity(0.5);
            }

            NodeModel.Transferable transferable = getTransferable(selectedList, CssUtils.styleDragVisual(frame, visual), getType(selectedList));
            // With no transferable, firstDrag stays true, so every further drag event tries again;
            // a mixed or unsupported selection never starts a drag.
            if (transferable == null) {
                return;
            }
            dragContext = new NodeView.TreeDragContext(visual);
            dragContext.setTransferable(transferable);
            dragContext.setScene(frame.getScene());
            dragContext.show(frame.getScene(), me);
            firstDrag = false;

        } else if (dragContext != null) {
            dragContext.drag(me);
        }
    }

    public void handleMouseRelease(MouseEvent e) {
        if (dragContext != null) {
            dragContext.finish(frame.getScene(), e);
            dragContext = null;
        }
        cancelDragOperation(e);
    }

    public void handleMouseMove(MouseEvent e) {
        cancelDragOperation(e);
    }

    public void cancelDragOperation(MouseEvent e) {
        if (dragContext != null) {
            // Finishes in the scene of the event's source with the cancel flag set.
            dragContext.finish(((Node) e.getSource()).getScene(), e, true);
            dragContext = null;
        }
        firstDrag = true;
    }

    /**
     * Returns the type shared by all items, or "Unknown" if any item is not a FileNode or the
     * types differ; an empty list gives null. E.g. two asset nodes give ASSET_TYPE, an asset plus
     * a script give "Unknown".
     */
    private String getType(List<TreeItem<?>> selectedList) {
        String type = null;
        for (TreeItem<?> e : selectedList) {
            String elemType = null;
            if (e instanceof FileNode) {
                elemType = ((FileNode) e).getType();
            }

            if (elemType == null) {
                type = "Unknown";
                break;
            }

            if (type == null) {
                type = elemType;
            } else if (!type.equals(elemType)) {
                type = "Unknown";
                break;
            }
        }
        return type;
    }

    /**
     * Only two cases yield a transferable. For behaviors, the first item's file name must match a
     * loaded script prototype's name. For assets, a single item is turned into an element.
     * Anything else returns null.
     */
    private NodeModel.Transferable getTransferable(List<TreeItem<?>> selectedList,
            final Node visual, String type) {
        NodeModel.Transferable transferable = null;
        if (FileNode.IMPORTED_BEHAVIORS.equals(type)) {
            FileNode fn = (FileNode) selectedList.get(0);
            String name = fn.getFile().getName();
            ScriptPrototype scriptPrototype = null;
            Set<ScriptPrototype> protos = frame.getProject().getScripts().getLoadedPrototypes();
            for (ScriptPrototype proto : protos) {
                if (name.equals(proto.getPrototypeName())) {
                    scriptPrototype = proto;
                    break;
                }
            }

            if (scriptPrototype != null) {
                transferable = new JsBehaviorTransferable(scriptPrototype) {

                    @Override
                    public Node createVisual() {
                        return visual;
                    }
                };
            }
        } else if (FileNode.ASSET_TYPE.equals(type) && selectedList.size() == 1) {
            File file = ((FileNode) selectedList.get(0)).getFile();
            try {
                final Element element = MediaElementFactory.createElement(frame.getProject(), file, true);
                transferable = new NodeModel.Transferable() {
                   @Override
                   public Object getData() {
                       return element;
                   }

                   @Override
                   public Node createVisual() {
                       return visual;
                   }
                };
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        if (transferable != null) {
            // The transferable carries the node type as its MIME type.
            transferable.setMimeType(type);
        }
        return transferable;
    }

    /**
     * Builds a tree-wide outlined box with the file name, placed at the tree's left edge and
     * centred on the row. If the row node is missing or its centre is negative, the mouse's scene
     * Y is used instead. With a row centre at scene Y 100 and a height of 19, the group's top is
     * 90.5.
     */
    private Node draggedNode(TreeItem<?> e, MouseEvent me) {
        Node node = TreeViewSelection.getNode(e);
        double centerY = TreeViewSelection.getCenterY(e);
        if (node == null || centerY < 0) {
            centerY = me.getSceneY();
        } else {
            centerY = node.localToScene(0, centerY).getY();
        }

        Rectangle nodeRec = RectangleBuilder.create().
                width(treeView.getWidth()).
                height(elementHight).
                fill(Color.TRANSPARENT).
                stroke(Style.ACCENT_COLOR).
                strokeWidth(2.).
                arcWidth(5.).
                arcHeight(5.).
                build();

        Label id;
        if (e instanceof FileNode) {
            id = new Label(((FileNode)e).getFile().getName());
        } else {
            id = new Label("Dragged node");
        }
        id.relocate(2,2);

        Group group = new Group(id, nodeRec);
        group.relocate(treeView.localToScene(0,0).getX() , centerY - elementHight / 2.);

        // The returned group is the positioned one, so the position computed above is kept.
        return group;
    }
}
