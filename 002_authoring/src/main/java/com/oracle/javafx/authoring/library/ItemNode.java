package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.metadata.InfoFactory;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * Item node for shared library.
 */
class ItemNode extends NodeModel {
	

    /**
     * Get the library item.
     *
     * @return The library item.
     */
    public LibraryItem getItem() {
        return item;
    }

    /**
     * Set the library item.
     *
     * @param item The library item.
     */
    public void setItem(LibraryItem item) {
        this.item = item;
        // The item is also stored as the node's data, so the two stay in step only when this
        // setter is used.
        setData(getItem());
    }

    /**
     * Get the frame.
     *
     * @return The frame.
     */
    public Frame getFrame() {
        return frame;
    }

    /**
     * Set the frame.
     *
     * @param frame The frame.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    @Override
    public String text() {
        return getItem().getDisplayName();
    }

    @Override
    public String hint() {
        return getItem().getHint();
    }

    @Override
    public boolean hasChildren() {
        // Items are always leaves in the library tree.
        return false;
    }

    @Override
    public ObservableList<NodeModel> getChildren() {
        // Returns a new empty list on every call; anything added to it is not kept.
        return FXCollections.observableArrayList();
    }

    @Override
    public Image icon() {
        return LibraryCategory.icon(getItem());
    }

    @Override
    public NodeModel.Transferable createTransferable() {
        // The frame must be set before a drag starts, because its project is passed to the item here.
        return toTree(getItem().createTransferable(getFrame().getProject()));
    }
    private LibraryItem item;

    private Frame frame;

    /**
     * The tree's drag and drop carries NodeModel.Transferable, the library items and the stage
     * carry controls.Transferable: these two bridge them. A payload that was already bridged the
     * other way is handed back unwrapped, so drop targets see the original transferable.
     */
    static NodeModel.Transferable toTree(com.oracle.javafx.authoring.controls.Transferable t) {
        if (t == null) {
            return null;
        }
        return t instanceof StageTransferable ? ((StageTransferable) t).payload : new TreeTransferable(t);
    }

    static com.oracle.javafx.authoring.controls.Transferable toStage(NodeModel.Transferable t) {
        if (t == null) {
            return null;
        }
        return t instanceof TreeTransferable ? ((TreeTransferable) t).payload : new StageTransferable(t);
    }

    /** A library payload carried through the tree's drag and drop; all is asked of the payload. */
    static final class TreeTransferable extends NodeModel.Transferable {

        final com.oracle.javafx.authoring.controls.Transferable payload;

        TreeTransferable(com.oracle.javafx.authoring.controls.Transferable payload) {
            this.payload = payload;
        }

        @Override
        public Node createVisual() throws Exception {
            return payload.createVisual();
        }

        @Override
        public InfoFactory getInfoFactory() {
            return payload.getInfoFactory();
        }

        @Override
        public Object getData() {
            return payload.getData();
        }

        @Override
        public Object getMimeType() {
            return payload.getMimeType();
        }

        @Override
        public void setMimeType(Object mimeType) {
            payload.setMimeType(mimeType);
        }
    }

    /** A tree payload (e.g. a behavior transferable) handed to the stage; all is asked of it. */
    static final class StageTransferable extends com.oracle.javafx.authoring.controls.Transferable {

        final NodeModel.Transferable payload;

        StageTransferable(NodeModel.Transferable payload) {
            this.payload = payload;
        }

        @Override
        public Node createVisual() throws Exception {
            return payload.createVisual();
        }

        @Override
        public InfoFactory getInfoFactory() {
            return payload.getInfoFactory();
        }

        @Override
        public Object getData() {
            try {
                return payload.getData();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // The stage side declares no checked exceptions.
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public Object getMimeType() {
            return payload.getMimeType();
        }

        @Override
        public void setMimeType(Object mimeType) {
            payload.setMimeType(mimeType);
        }
    }
}
