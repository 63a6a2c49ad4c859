package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.metadata.InfoFactory;

import java.util.Collection;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

/** <p>Represents a data structure that can be displayed as a node in a {@link javafx.scene.control.TreeView}.
    The view for the nodes in the tree may be customized.</p>
 */
public abstract class NodeModel
{
    /**
     * Payload object shown by this tree node; the class never reads it itself.
     */
    private Object data;
    private NodeView view;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public NodeView getView() {
        return view;
    }

    public void setView(NodeView view) {
        this.view = view;
    }

    public int getTextRevision() {
        return textRevision;
    }

    public void setTextRevision(int textRevision) {
        this.textRevision = textRevision;
    }

    public int getChildrenRevision() {
        return childrenRevision;
    }

    public void setChildrenRevision(int childrenRevision) {
        this.childrenRevision = childrenRevision;
    }

    /** Returns the text of this node when displayed in the {@link javafx.scene.control.TreeView}.
     *
     * @return the text of the node.
     */
    public abstract String text();


    /** Returns the hint text of this node.
     *
     * @return the hint text
     */
    public abstract String hint();


    /** Returns an indication if the {@link NodeModel} has 0 or more children.
     *
     * @return true if the tree node has children
     */
    public abstract boolean hasChildren();


    /** Returns the child nodes for a tree node.
     *
     * @return the kids
     */
    public abstract ObservableList<NodeModel> getChildren();


    /**
     * Callbacks for a view that accepts drags. enter decides whether the context is acceptable,
     * and drag and drop only follow an accepted enter.
     */
    public static interface DropTarget
    {

        /** Called when a {@link DragContext} enters a valid node for this target. The drop target should determine
         * if it is a valid {@link Transferable} for this object.
         *
         * @param e the {@link MouseEvent}</br>
         * @param c the current drag context
         * @return true of the {@link DragContext} is valid for this drop target, false if not
         */
        public boolean enter(MouseEvent e, DragContext c);


        /** Called when a {@link DragContext} leaves this target.
         *
         * @param e the {@link MouseEvent} </br>
         * @param c the current drag context
         */
        public void exit(MouseEvent e, DragContext c);


        /** Called as the {@link MouseEvent}'s move within a target and updates the {@link DragContext}' snap target.
         * All valid {@link DragContext}'s are drag targets except the source of the drag, since {@link #enter} above was
         * called previously we can be assured that this is a valid {@link DragContext}.
         *
         * @param e  the {@link MouseEvent} </br>
         * @param c the current drag context
         * @return true if the drag context has a valid target
         */
        public boolean drag(MouseEvent e, DragContext c);


        /** Called on drop.
         *
         * @param e  the {@link MouseEvent} </br>
         * @param x the x value of the drop
         * @param y the y value of the drop
         * @param c the {@link DragContext} from which the visual, {@link Transferable} and snap target can be retrieved
         */
        public void drop(MouseEvent e, double x, double y, DragContext c);
    }


    /**
     * No-op DropTarget that rejects every drag. Subclasses override only the callbacks they need.
     */
    public static class DropTargetSupport implements DropTarget
    {


        /** Called when a {@link DragContext} enters a valid node for this target. The drop target should determine
         * if it is a valid {@link Transferable} for this object.
         *
         * @param e the {@link MouseEvent}</br>
         * @param c the current drag context
         * @return true of the {@link DragContext} is valid for this drop target, false if not
         */
        public boolean enter(MouseEvent e, DragContext c)
        {
            return false;
        }


        /** Called when a {@link DragContext} leaves this target.
         *
         * @param e the {@link MouseEvent} </br>
         * @param c the current drag context
         */
        public void exit(MouseEvent e, DragContext c)
        {

        }


        /** Called as the {@link MouseEvent}'s move within a target and updates the {@link DragContext}' snap target.
         * All valid {@link DragContext}'s are drag targets except the source of the drag, since {@link #enter} above was
         * called previously we can be assured that this is a valid {@link DragContext}.
         *
         * @param e  the {@link MouseEvent} </br>
         * @param c the current drag context
         * @return true if the drag context has a valid target
         */
        public boolean drag(MouseEvent e, DragContext c)
        {
            return false;
        }


        /** Called on drop.
         *
         * @param e  the {@link MouseEvent} </br>
         * @param x the x value of the drop
         * @param y the y value of the drop
         * @param c the {@link DragContext} from which the visual, {@link Transferable} and snap target can be retrieved
         */
        public void drop(MouseEvent e, double x, double y, DragContext c)
        {

        }
    }


    /** Tells whether getting children of this node may be slow.
     *  If this method returns true, the client should generally
     *  provide an asyncTask to compute children asynchronously.
     * @return true of this node has slow children
     */
    public boolean isSlow()
    {
        // Returning true tells the client to fetch children through getChildrenTask rather than
        // getChildren.
        return false;
    }


    /** Returns an {@link AsyncTask} when this {@link NodeModel}'s children need to be asynchronously retrieved.
     *
     * @param callBack the {@link com.oracle.javafx.authoring.controls.NodeModel.OnAsyncDone} func object to be called when children are retrieved.
     * @return the {@link AsyncTask} used to retrieve the children or null if children will be retrieved synchronously.
     */
    public AsyncTask<?> getChildrenTask(OnAsyncDone callBack)
    {
        // A null result means children are retrieved synchronously through getChildren.
        return null;
    }


    /** Returns an {@link Image} representing the icon of the {@link NodeModel} or null if there is no icon.
     *
     * @return  the icon {@link Image} or null if there is no icon
     */
    public Image icon()
    {
        return null;
    }


    /** Returns an {@link TextInlineEditor.TextTransformer} used to transform user input for this {@link NodeModel}'s text.
     *
     * @return  the {@link TextInlineEditor.TextTransformer}
     */
    public TextInlineEditor.TextTransformer getTextTransformer()
    {
        return null;
    }


    /** Identifies whether this node may be renamed during GUI interactions.
     *
     * @return true if renameable otherwise false
     */
    public boolean isRenamable()
    {
        return false;
    }

    /**
     * Default refuses the rename. Overrides should return true only when the text changed, and
     * pair that with isRenamable.
     */
    public boolean rename(String newText)
    {
        return false;
    }


    /** Identifies whether this node may be deleted during GUI interactions.
     *
     * @return true if deleteable otherwise false
     */
    public boolean isDeletable()
    {
        return false;
    }

    /**
     * Default refuses the delete. Overrides should return true only on success, and pair that with
     * isDeletable.
     */
    public boolean delete()
    {
        return false;
    }



    /** Identifies whether this node may be dragged.
     *
     * @return true if draggable otherwise false
     */
    public boolean isDraggable()
    {
        return false;
    }


    /** Returns a {@link Transferable} representing the transferable or null, if the node has no {@link Transferable}.
     *
     * @return  the {@link Transferable} or null if there is no transferable.
     */
    public Transferable createTransferable()
    {
        return null;
    }


    /** Returns true if the {@link NodeModel} is a valid drop target for the specified {@link DragContext}.
     *
     * @param e the {@link MouseEvent}
     * @param c the {@link DragContext}
     * @param view the view of the target node
     * @return  true is this {@link NodeModel} is a valid drop target or false, if it is not.
     */
    public boolean canDrop(MouseEvent e, DragContext c, NodeView view)
    {
        return false;
    }


    /** Called when a {@link DragContext} is dropped on this {@link NodeModel}'s tree visual.
     *
     * @param e the {@link MouseEvent}
     * @param c  the current {@link DragContext}
     * @param view the view of the target node
     */
    public void drop(MouseEvent e, DragContext c, NodeView view)
    {
        // Reached only if a subclass overrides canDrop to return true without also overriding
        // drop.
        throw new UnsupportedOperationException();
    }

    /**
     * Shared state of one drag operation: the transferred data, the visual following the mouse,
     * the visual where the drag began, and a collection set only by subclasses.
     */
    public static abstract class DragContext
    {
        private Transferable transferable;
        private Node visual;
        private Collection<?> core;
        private Node originalVisual;

        /**
         * Package-private constructor, so only classes in this package can subclass the context.
         */
        DragContext(Node visual)
        {
            this.visual = visual;
        }

        public Transferable getTransferable() {
            return transferable;
        }

        public void setTransferable(Transferable transferable) {
            this.transferable = transferable;
        }

        public Node getVisual() {
            return visual;
        }

        public void setVisual(Node visual) {
            this.visual = visual;
        }

        public Collection<?> getCore() {
            return core;
        }

        protected void setCore(Collection<?> core) {
            this.core = core;
        }

        /** Sets the current visual object being dragged i.e., the visual that follows or hovers under the mouse position.
         *
         * @param visual the {@link Node} that follows the mouse location
         */
        public abstract void replaceVisual(Node visual);

        /** Updates the snap target.
         *
         * @param x the current x MouseEvent position within the snap target
         * @param y the current y MouseEvent position within the snap target
         */
        public abstract void snap(double x, double y);

        /** The original visual from which the dragged data was picked from if the node model was not changed.
         *
         * @param visual the source visual where the drag originated.
         */
        protected void setOriginalVisual(Node visual)
        {
            this.originalVisual = visual;
        }

        public Node getOriginalVisual()
        {
            return originalVisual;
        }

    };


    /** Holds the data being transferred during drag-n-drop operations together with its mime type.
     */
    public static abstract class Transferable
    {
        private Object mimeType;


        /** Creates a node visual for this transferable or null if a default visual is used.
         *
         * @return the visual representation of the transferable
         */
        public Node createVisual() throws Exception
        {
            return null;
        }

        public InfoFactory getInfoFactory()
        {
            return null;
        }


        /** Retrieves the data associated with this {@link Transferable}.
         * @return  the data associated with this transferable
         */
        public abstract Object getData() throws Exception;

        public Object getMimeType() {
            return mimeType;
        }

        public void setMimeType(Object mimeType) {
            this.mimeType = mimeType;
        }
    };


    /** Returns an indication if this {@link NodeModel} needs to be refreshed.
     *
     * @return true if the tree should refresh this {@link NodeModel} otherwise false
     */
    public boolean needsRefresh()
    {
        return false;
    }


    /** Notifies that the textual representation of the node changed.
     */
    protected void notifyTextChanged()
    {
        // Revision counters let views detect text changes by comparing numbers. They wrap to
        // negative after Integer.MAX_VALUE increments.
        setTextRevision(getTextRevision() + 1);
    }


    /** Notifies changes in the current node's children and refreshes the children of its view.
     */
    protected void notifyChildrenChanged()
    {
        // The counter is bumped before the refresh so the view sees the new revision. A node with
        // no view set throws NullPointerException here.
        setChildrenRevision(getChildrenRevision() + 1);

        view.refreshChildren();
    }


    /** Returns an indication if this {@link NodeModel} should be dimmed.
     *
     * @return true if the tree should dim this {@link NodeModel} otherwise false
     */
    public boolean isDimmed() {
        return false;
    }

    public boolean isError() {
        return false;
    }


    /**
     * Declared after use but initialised on construction, so both counters start at 0.
     */
    private int textRevision = 0;
    private int childrenRevision = 0;


    public interface OnAsyncDone {
        public void asyncDone(ObservableList<NodeModel> children);
    }


    /** Returns the {@link String} representation of the {@link NodeModel}
     *
     * @return the textual representation of the {@link NodeModel}
     */
    @Override
    public String toString()
    {
        // With text() returning "A", this gives "Node[A]".
        return "Node[" + text() + "]";
    }


};
