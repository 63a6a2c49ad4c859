/*
 * Builds one row of the layers panel: a visibility check box, an open/close arrow shown only when
 * the element's node has a children property, an optional icon and the title. The row's horizontal
 * indentation comes from `getSpace`, which walks up the parent panels, and `placeComponents`
 * positions the arrow, icon and title from it; `layoutChildren` re-places them when that
 * indentation changes. Listeners on the node's visibility and tree visibility keep the check box
 * and the title colour in step with the scene. `onShow` and `onHide` register or remove drop
 * targets for this row and, recursively, its opened children.
 */
package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.StageContextMenu;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.OpenClose;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.ElementTreeNode;
import com.oracle.javafx.authoring.stage.StageUtils;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * The implementation class of ElementNode for the layers panel in the left panel
 * of the authoring tool.
 */
public final class LayerElementNode extends ElementNode implements ViewHandler {
    
    /**
     * Extra indentation per nesting level: a top-level row gets 10, its child 30, a grandchild 50.
     */
    public static final double SPACE = 20.0;
    
    private final MyCheckBox visibleCheckBox;
    private final OpenClose openClose;
    private Image image;
    private ImageView icon = null;
    private final Group label;
    /**
     * Last indentation applied by `placeComponents`; `layoutChildren` compares it with
     * `getSpace()` to decide whether to re-place the components.
     */
    private double space = 10.0;
    
    /**
     * Create a node for the given element.
     * @param frame The frame
     * @param element The element with which this node is to be associated.
     */
    public LayerElementNode(Frame frame, Element element) {
        super(frame, element);
        if(!element.isDrawn())
            title.setFill(Style.DIMMED_TEXT_PAINT);
        else
            title.setFill(Style.TEXT_PAINT);
        visibleCheckBox = new MyCheckBox();
        visibleCheckBox.updateUI();
        // The check box is disabled while the element is absent from the current state;
        // `onUnknownChanges` re-evaluates this later.
        visibleCheckBox.setDisable(!ElementStates.isPresentInCurrentState(element));
        if((StageUtils.getChildrenProperty(element.getNode()) != null)) {
            openClose = new OpenClose(true);
        } else {
            openClose = null;
        }
        label = new Group();
        if(openClose != null) {
            javafx.scene.Node arrow = openClose.getArrow();
            label.getChildren().add(arrow);
            arrow.setLayoutY(-2);
            arrow.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(javafx.scene.input.MouseEvent me) {
                    // Toggles the opposite of the panel's current opened state; `showChildren`
                    // also animates the arrow.
                    showChildren(!elementNodePanel.isOpened());
                }
                
            });
        }
        image = icon();
        if(image != null) {
            icon = new ImageView();
            icon.setImage(image);
            icon.setLayoutY(-10);
            icon.setMouseTransparent(true);
            label.getChildren().add(icon);
        }
        label.getChildren().add(title);
        label.setLayoutY(2);
        getChildren().addAll(visibleCheckBox, label);
        // Sets the background width later, once the row sits inside the layers panel.
        setBackgoundWidth();
        placeComponents(getSpace());
        javafx.scene.Node node = element.getNode();
        // The listeners are held in final fields and wrapped weakly, so the scene node's
        // properties do not keep this row reachable on their own.
        node.visibleProperty().addListener(new WeakInvalidationListener(visibleListener));
        // Tree visibility is also false when an ancestor is hidden, so the title is dimmed in that
        // case too.
        com.sun.javafx.scene.NodeHelper.treeVisibleProperty(node).addListener(new WeakInvalidationListener(treeVisibleListener));
        background.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Only a secondary-button press opens the context menu; other presses are left to
                // other handlers.
                if(me.isSecondaryButtonDown() == true) {
                    showContextMenu(me);
                }
            }            
        });
    }
    
    private void showContextMenu(MouseEvent e) {
        StageContextMenu stagecontextmenu = new StageContextMenu(getFrame().getStageView(), e, getElement());
        stagecontextmenu.show();
    }
    
    
    @Override
    protected void onUnknownChanges() {
        visibleCheckBox.setDisable(!ElementStates.isPresentInCurrentState(element));
    }

    private boolean shown = false;
    
    @Override
    public boolean isOnShow() {
        return shown;
    }

    @Override
    public void onHide() {
        getFrame().removeDropTarget(this);
        // Children are reached only while the panel is opened; rows of a closed subtree are not
        // notified.
        if(getElementNodePanel().isOpened()) {
            for(ElementNodePanel p : getElementNodePanel().getContained())
                ((ViewHandler)p.getElementNode()).onHide();
        }
        shown = false;
    }
    
    @Override
    public void onShow() {
        getFrame().addDropTarget(this);
        if(getElementNodePanel().isOpened()) {
            for(ElementNodePanel p : getElementNodePanel().getContained())
                ((ViewHandler)p.getElementNode()).onShow();
        }
        shown = true;
    }
    
    /**
     * Get space for shifting children
     */
    public double getSpace() {
        double mySpace = 10;
        // Recurses up the parent chain and adds `SPACE` per level, casting each parent's node to
        // `LayerElementNode`; without a panel or parent the result is 10.
        if(elementNodePanel != null && elementNodePanel.getParentPanel() != null)
            mySpace = ((LayerElementNode)elementNodePanel.getParentPanel().getElementNode()).getSpace() + SPACE;
        return mySpace;
    }
    
    /**
     * Create item for contained field
     */
    @Override
    public ElementNode createChildNode(Element element) {
        return new LayerElementNode(getFrame(), element);
    }

    @Override
    public void setWidth(double width) {
        // Acts only on a real change, then gives the background and every child row the same
        // width, so a whole subtree follows the panel width.
        if(width != super.getWidth()) {
            super.setWidth(width);
            getBackgroundRectangle().setWidth(width);
            for(javafx.scene.Node node : elementNodePanel.getChildren()) {
                if(node instanceof ElementNodePanel) {
                    ElementNodePanel child = (ElementNodePanel)node;
                    child.getElementNode().resize(width, child.getElementNode().getHeight());
                }
            }
        }
    }
    
    /**
     * Called when the view's placement has been modified.
     * @param old The old parent. It may be null.
     */
    /*package*/
    @Override
    void parentPanelUpdated(com.oracle.javafx.authoring.layer.ElementNodePanel old) {
        placeComponents(getSpace());
    }
    
    @Override
    public void layoutChildren() {
        double s = getSpace();
        // Re-placement happens only when the indentation changed, for example after the row moved
        // under another parent.
        if(s != space) {
            placeComponents(s);
            space = s;
        }
    }
    
    public void placeComponents(double space) {
        // Example: a check box 16 wide at indentation 30 puts the arrow at 76, the icon at 87 and,
        // with an icon 16 wide, the title at 107. The indentation is read again from `getSpace()`
        // rather than from the argument.
        double x = visibleCheckBox.getWidth() + 30 + getSpace();
        if(openClose != null) {
            openClose.getArrow().setLayoutX(x);
        }
        x += 11;
        if(image != null) {
            icon.setLayoutX(x);
            x += image.getWidth() + 4;
        }
        title.setLayoutX(x);
    }
    
    private boolean firstExpand = true;
    
    @Override
    protected boolean showChildren(boolean show) {
        // The first expansion calls `expand(false)` and later ones `expand(true)`; a collapse
        // always calls `collapse(true)`. The arrow is left alone when the row has none.
        boolean ret = super.showChildren(show);
        if(openClose != null)
            if(ret) {
                openClose.expand(!firstExpand);
                firstExpand = false;
            }
            else
                openClose.collapse(true);
        return ret;
    }
    
    private void setBackgoundWidth() {
        // Deferred because the panel may not yet be attached to a `LayersPanel` during
        // construction. The loop walks up the parents to the first `LayersPanel` and copies its
        // width; if there is none, nothing changes.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                javafx.scene.Node parent = elementNodePanel;
                while(parent != null) {
                    if(parent instanceof LayersPanel) {
                        getBackgroundRectangle().setWidth(((LayersPanel)parent).getWidth());
                        break;
                    }
                    else
                        parent = parent.getParent();
                }
            }
        });
    }

    private Image icon() {
        return ElementTreeNode.iconForElement(element);
    }
    
    private class MyCheckBox extends CheckBox {
        /**
         * While true, `selectedChanged` returns early, so programmatic updates of the check box do
         * not start a show or hide transaction.
         */
        private boolean updateUiOnly = false;

        MyCheckBox() {
            updateUiOnly = true;
            try {
                setAllowIndeterminate(false);
                setLayoutY(-10.5);
                selectedProperty().addListener(new InvalidationListener() {

                    @Override
                    public void invalidated(Observable valueModel) {
                        selectedChanged();
                    }
                });
            } finally {
                updateUiOnly = false;
            }
        }

        void selectedChanged() {
            if(updateUiOnly) {
                return;
            }
            boolean selected = isSelected();
            // Only non-component elements are toggled. The change is applied in the containing
            // gadget's last state, inside a transaction.
            if (!element.isComponent()) {
                String state = element.getContainingGadget().getComponentState().getLastState();
                if(selected)
                    ElementStates.showElementsInStateInTransaction(getFrame().getProject(), new Element[] {element}, state);
                else
                    ElementStates.hideElementsInStateInTransaction(getFrame().getProject(), new Element[] {element}, state);
            }
        }
        
        void updateUI() {
            // Restores the previous flag rather than clearing it, so an update made while the flag
            // was already set keeps it set.
            boolean old = updateUiOnly;
            updateUiOnly = true;
            try {
                setSelected(element.getNode().isVisible());
            } finally {
                updateUiOnly = old;
            }
        }
    }

    private final InvalidationListener visibleListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueModel) {
            visibleCheckBox.updateUI();
        }
    };
    
    private final InvalidationListener treeVisibleListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueModel) {
            boolean treeVisible = com.sun.javafx.scene.NodeHelper.isTreeVisible(element.getNode());
            title.setFill(treeVisible ? Style.TEXT_PAINT : Style.DIMMED_TEXT_PAINT);
        }
    };
    
}
