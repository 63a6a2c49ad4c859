/*
 * Adapts one Element to the tree model used by ElementTree. Its label is the element's id, its
 * icon comes from NodeIcons with a lock badge composited in for locked contained elements, and it
 * is dimmed when the element is not drawn. Children are built fresh on every getChildren call,
 * each sharing this node's tree. For that reason, equality and hashing go by the wrapped element
 * rather than by node identity. A drop is allowed only if the dragged data's MIME type fits the
 * target and StageDndDelegate then accepts it.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.library.NodeIcons;
import com.oracle.javafx.authoring.stage.SelectionTool;
import com.oracle.javafx.authoring.stage.StageDndDelegate;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SceneBuilder;
import javafx.scene.image.Image;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class ElementTreeNode extends NodeModel {
    private Element element;
    
    public ElementTreeNode(Element element) {
        this.element = element;
        // The element is also stored as the model's data, which ElementTree reads back through
        // getData when building menus and matching selections.
        setData(element);
        observedActorText = element.getId();
        observedActorFill = element.getNode().isVisible();
        observedActors = element.getContained();
        observedSync = element.isComponent() == false;
        initialized = true;
    }
    
    public Element getElement() { return element; }
    public void setActor(Element element) { this.element = element; }

    private ElementTree tree;
    public ElementTree getTree() { return tree; }
    public void setTree(ElementTree tree) { this.tree = tree; }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Overrides
    //
    ///////////////////////////////////////////////////////////////////////////
    private boolean initialized = false;
    
    @Override public String text() {
        return getElement().getId();
    }
    
    @Override public String hint() {
        return null;
    }

    @Override public Image icon() {
        return iconForElement(getElement());
    }

    /**
     * The badge is added only when there is a base icon, the element is locked, and the element
     * has a container, so top-level elements never show it.
     */
    public static Image iconForElement(Element element) {
        Image image = NodeIcons.getImage(element);
        
        // Add lock icon
        if (image != null && SelectionTool.isLocked(element) && element.getContainer() != null) {
            Image lockImage = NodeIcons.get(NodeIcons.LOCK_ICON);
            // a negative overlap leaves a gap between the two icons
            int overlap = -1;
            // Subtracting a negative overlap widens the icon. For a 16x16 icon and an 8-pixel
            // lock, the width is 16 + 8 + 1 = 25, and the scene is 26 by 17 once spacing is added.
            double w = image.getWidth() + lockImage.getWidth() - overlap;
            double spacing = 1;
            double h = image.getHeight();
            // Compose by drawing onto a scene, and then snapshotting the scene
            Scene scene = SceneBuilder.create()
                .width(w + spacing)
                .height(h + spacing)
                .fill(Color.TRANSPARENT)
                .root(new Group(
                    ImageViewBuilder.create()
                        .image(image)
                        .translateX(lockImage.getWidth() - overlap)
                        .build(),
                    ImageViewBuilder.create()
                        .image(lockImage)
                        .translateY((image.getHeight() - lockImage.getHeight()) / 2)
                        .build()))
                .build();
            try {
                // The base icon is shifted right by lockWidth - overlap, which is 9 in that
                // example, and the lock is centred vertically at (16 - 8) / 2 = 4. Snapshotting
                // the scene with a null image makes JavaFX allocate a new WritableImage.
                WritableImage platformImage = scene.snapshot(null);
                image = platformImage;
            } catch (NullPointerException ignore) {
                // keep the icon without the lock if the snapshot fails
            }
        }

        return image;
    }
    
    @Override public boolean hasChildren() {
        // A contained component only shows children while it is the current isolation root. Any
        // other element has children if it contains elements or if its node exposes a children
        // property.
        if (getElement().isComponent() && getElement().getContainer() != null) {
            return getElement() == getTree().getFrame().getProject().getIsolation().getRoot();
        } else {
            return getElement().getContained().size() > 0 ? true : StageUtils.getChildrenProperty(getElement().getNode()) != null;
        }
    }

    @Override public ObservableList<NodeModel> getChildren() {
	ObservableList<NodeModel> actortreenodes = FXCollections.observableArrayList();
        List<Element> list = getElement().getContained();
        // The contained list is reversed before it is wrapped, so tree children appear in the
        // reverse of getContained order.
        Collections.reverse(list);
        for (Element child : list) {
	    ElementTreeNode actortreenode = new ElementTreeNode(child);
            actortreenode.setTree(getTree());
	    actortreenodes.add(actortreenode);
	}
        
        return actortreenodes;
    }

    @Override public boolean isRenamable() {
        return true;
    }

    @Override public boolean rename(String newName) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override public boolean isDeletable() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override public boolean delete() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override public int hashCode() {
        // Hashing and equality use the wrapped element, so the separate node objects created for
        // the same element on each getChildren call compare equal.
        return getElement().hashCode();
    }

    @Override public boolean equals(Object other) {
        return other instanceof ElementTreeNode ?
                getElement().equals(((ElementTreeNode)other).getElement()) :
                false;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Drag and Drop
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override public boolean canDrop(MouseEvent e, DragContext context,
                                     NodeView view) {
        Object mimeType = context.getTransferable().getMimeType();
        // Dragged actors can only go onto an element whose node is a Group. Effects and behavior
        // scripts need an element that the isolation context gives a parent. Any other MIME type
        // is refused.
        boolean canDrop =
            (mimeType.equals("application/fx-actor") &&
            getElement().getNode() instanceof Group) ||
            ((mimeType.equals("application/fx-effect") ||
              mimeType.equals("application/fx-authoring-behavior-script")) &&
              getTree().getFrame().getProject().getIsolation().getParent(getElement()) != null);
        if (canDrop) {
	    // Only drops that pass the type check are put to StageDndDelegate, which has the final
	    // say.
	    canDrop = StageDndDelegate.acceptTarget(getElement(), context);
	}
        return canDrop;
    }

    @Override public void drop(MouseEvent e, DragContext context,
                               NodeView view) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    

    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Observation
    //
    ///////////////////////////////////////////////////////////////////////////

    private boolean dimmed = false;
    private final String observedActorText;
    private final boolean observedActorFill;
    private final List<Element> observedActors;
    private final boolean observedSync;

    @Override public boolean isDimmed() {
        // Elements that are not drawn are shown dimmed.
        return ! getElement().isDrawn();
    }


    
    
    @Override protected void notifyChildrenChanged() {
        super.notifyChildrenChanged();
    }
    
    @Override protected void notifyTextChanged() {
        super.notifyTextChanged();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Miscellaneous
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override public String toString() {
        return "ActorTreeNode[id=" + getElement().getId() + "]";
    }
   

}
