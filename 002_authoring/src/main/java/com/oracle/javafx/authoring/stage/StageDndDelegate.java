/*
 * Drives drag-and-drop over the stage for effects, actors, scripts, behavior scripts and CSS
 * files. For actor drags, enter scales the dragged visual to the stage's zoom and attaches move
 * guides. On each move, drag resolves the element under the pointer, outlines it, snaps the visual
 * to the guides and reports whether the drop may continue. exit undoes the scaling, the guides and
 * the outline. drop converts the payload and hands it to StageView. The guides and the outline
 * rectangle are state shared across these calls, so exit is expected after enter to release them.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.IsolationContext;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.InfoFactory;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.guides.MoveGuides;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;

/**
 * This class handles certain drag and drop operations on the stage.
 * It provides target search and highlight and wraps StageView.drop
 * with any necessary pre or post responses.
 */
public class StageDndDelegate {
    /**
     * View that supplies the zoom, root element, project, selection group and frame, and that
     * performs the actual drop.
     */
    private StageView stageView;
    /**
     * Created in enter only for actor drags and null otherwise or after exit; drag uses a non-null
     * value to decide to snap and always continue.
     */
    private MoveGuides guides;
    /**
     * Node currently outlined as the drop target, or null; compared by identity in highlight so
     * repeated drags over the same node do not rebuild the outline.
     */
    private Node highlighted;
    /**
     * Outline shape kept in the legacy selection group for the highlighted node; removed and
     * cleared whenever the highlight changes.
     */
    private Rectangle highlightRectangle;
    
    public StageDndDelegate(StageView stageView) {
        this.stageView = stageView;
    }
    
    /**
     * For actor drags the view zoom is multiplied by the X factor of the root node's Scale
     * transform, so the visual matches on-stage size: zoom 2.0 with root scale 0.5 gives 1.0 and
     * leaves the visual unscaled. Returns false in every case.
     */
    public boolean enter(MouseEvent e, NodeModel.DragContext context) {
        Object mimeType = context.getTransferable().getMimeType();
        if (mimeType.equals("application/fx-actor")) {
            double scale = stageView.getZoom();
            Scale sceneScale = TransformHandler.getScaleTransform(stageView.getRootElement().getNode());
            if (sceneScale != null) {
                scale *= sceneScale.getX();
            }
            
            if (scale != 1.0) {
                Node node = context.getVisual();
                node.setScaleX(scale);
                node.setScaleY(scale);
            }
            
            // Guides are attached and computed once here; drag only asks them for updated
            // suggestions afterwards.
            guides = new MoveGuides(stageView);
            guides.attach();
            guides.compute();
        }
        return false;
    }
    
    /**
     * Reverses enter; only the X scale is tested because enter always sets X and Y to the same
     * value.
     */
    public void exit(MouseEvent e, NodeModel.DragContext context) {
        
        if (context.getVisual().getScaleX() != 1.0) {
            Node node = context.getVisual();
            node.setScaleX(1.0);
            node.setScaleY(1.0);
        }
        
        if (guides != null) {
            guides.detach();
            guides = null;
        }
        
        // Passing null removes the outline rectangle from the selection group.
        highlight(null);
    }

    /**
     * Called when the mouse is dragged to determine if the drag should be copy
     * or none.
     * @return true if the DND should continue. Return false to disable the transfer.
     */
    public boolean drag(MouseEvent e, NodeModel.DragContext context) {
        boolean result;
        Object mimeType = context.getTransferable().getMimeType();
        if (mimeType.equals("application/fx-effect") ||
                mimeType.equals("application/fx-actor") ||
                mimeType.equals("application/fx-script") ||
                mimeType.equals("application/fx-authoring-behavior-script") ||
                mimeType.equals("text/css")) {
                
            // Uses the same resolution as drop, so the outlined element is the one the drop would
            // use; the stage root is never outlined even when it is the resolved parent.
            Element parent = getParentActor(e, context);
            highlight(parent != null && parent != stageView.getRootElement() ? parent.getNode() : null);
                
            // Guides exist only for actor drags: the visual is snapped by the guide deltas and the
            // drag continues regardless of the parent; other types continue only when a parent or
            // link target was found.
            if (guides != null) {
                Node node = context.getVisual();
                guides.updateSuggestions(node);
                context.snap(guides.getDeltaX(), guides.getDeltaY());

                result = true;
                
            } else {
                result = parent != null;
            }
        } else {
            // Any mime type outside the five listed disables the transfer.
            result = false;
        }
            
        return result;
    }
    
    /**
     * Drops the object from context into the stage (maybe forward to the StageView).
     */
    public void drop(MouseEvent e, double deltaX, double deltaY, NodeModel.DragContext context) {
        // this code depends on the mime type
        NodeModel.Transferable transferable = context.getTransferable();
        // A failure reading the payload is only printed, and the rest of the method runs with data
        // still null.
        Object data = null;
        
        try {
            data = context.getTransferable().getData();
        } catch (Exception ex) {
            System.out.println("Error dropping "+ex);
        }
        
        System.out.println("drop ["+data+"] "+transferable.getMimeType());
        // CSS drops add the file as a stylesheet on the frame and return early, so they neither
        // reach StageView.drop nor collapse the flyout palettes.
        if (transferable.getMimeType().equals("text/css")) {
            File css = (File) data;
            try {
                CssUtils.addStyleSheet(stageView.getFrame(), css);
            } catch (RuntimeException ex) {
                Logger.getLogger(StageView.class.getName()).log(Level.SEVERE, null, ex);
            }
            return;
        } else if (transferable.getMimeType().equals("application/fx-script")) {
        }  if (transferable.getMimeType().equals("application/fx-actor")
                && data instanceof Node) {
            // A dropped actor Node is mapped to its existing Element or wrapped in a new one, so
            // StageView and the Control check below receive an Element.
            Element elt = Element.forNode((Node) data);
            if (elt == null) {
                elt = Element.create((Node) data);
            }
            data = elt;
        }
        
        // Adjust for offset in source node
        double sceneX = e.getSceneX() + deltaX;
        double sceneY = e.getSceneY() + deltaY;
        
        // Parent resolved the same way drag resolved it for the outline.
        Element actor = null;
        actor = getParentActor(e, context);
        
        if (stageView.allowDrop(data)) {
            // Control elements with an original visual are placed centered on the pointer: layout
            // width 80 and height 20 dropped at scene point (200,100) give top-left (160,90);
            // these pass false as the fourth argument, other drops pass true.
            if (data instanceof Element &&
                ((Element)data).getNode() instanceof Control && context.getOriginalVisual() != null) {
                // Should cancel instead?
                Bounds bounds = context.getOriginalVisual().getLayoutBounds();
                stageView.drop(data, sceneX - bounds.getWidth() /2, sceneY - bounds.getHeight() /2, false, actor);
            } else {
                stageView.drop(data, sceneX, sceneY, true, actor);
            }
                
            // Focus moves to the stage view only when the drop was allowed.
            stageView.requestFocus();
        }

        // Collapse any palettes shown in the flyout.
        stageView.getFrame().dismissUndocked();
    }

    /**
     * Effects, scripts and behavior scripts attach to an existing element, so getParentActor
     * treats them as links; actors and CSS are resolved through findParent.
     */
    private boolean isLinkable(NodeModel.DragContext context) {
        Object mimeType = context.getTransferable().getMimeType();
        return mimeType.equals("application/fx-effect")
                || mimeType.equals("application/fx-authoring-behavior-script")
                || mimeType.equals("application/fx-script");
    }
    
    /**
     * Element payloads are always accepted. Other payloads ask their Info, found through the
     * transferable's factory when it has one and the static lookup otherwise. A failure reading
     * the data rejects; a failure finding Info, or no Info at all, accepts.
     */
    public static boolean acceptTarget(Element target, NodeModel.DragContext context) {
        InfoFactory infoFactory = context.getTransferable().getInfoFactory();
        

        Object data = null;
        try {
            data = context.getTransferable().getData();
        } catch (Exception ex) {
            System.err.println("Exception ex "+ex);
            return false;
        }
        if (data instanceof Element) {
            return true;
        }
        
        boolean accept = true;
        Info info = null;
        try {
            info = infoFactory == null ? Info.getFor(data) : infoFactory.find(data);
        } catch (Exception ex) {
            Logger.getLogger(StageView.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (info != null) {
            accept = info.acceptLinkTarget(target);
        }
        return accept;
        
    }
    
    private Element findLinkTarget(Element target, NodeModel.DragContext context) {
        
        // The link target is the element under the pointer itself, provided it accepts the
        // payload.
        boolean acceptLink = acceptTarget(target, context);
        
        // The scene root itself is never used as a link target.
        return acceptLink && target != stageView.getRootElement() ? target : null;
    }
    
    private Element findParent(Element target, NodeModel.DragContext context) {
        // Resolves the parent from the project selection's paste-parent path, computed with simple
        // paste relative to the root node; the path's target child is mapped back to its Element.
        return Element.forNode((Node) stageView.getProject().getSelection().getPasteParentPath(Selection.PasteMethod.SIMPLE, stageView.getRootElement().getNode()).getTargetChild());
    }
    
    
    /**
     * Returns the topmost acceptable element above the pointer, falling back to the actor nearest
     * the pointer, with the stage root treated as none.
     */
    private Element getTargetActor(MouseEvent e, NodeModel.DragContext context) {
        IsolationContext isolation = stageView.getProject().getIsolation();
        for (Object obj : context.getCore()) {
            Element actor = StageUtils.getActorFor((Node)obj);
            if (actor != null) {
                // Walk up the containers to the topmost acceptable actor.
                Element top = null;
                // From each core node's actor, climbs through containers while each is unlocked,
                // not inside the dragged original visual, itself in the core collection, inside
                // the isolation when one is active, and not an isolation root with a children
                // property; the last actor that passes wins.
                while (actor != null &&
                        !SelectionTool.isLocked(actor)
                        && !StageUtils.isAncestorOf(context.getOriginalVisual(), actor.getNode())
                        && context.getCore().contains(actor.getNode())
                        && (isolation.getRoot() == null || isolation.isIsolated(actor))
                        && !(isolation.getRoot() != null && isolation.getRoot().equals(actor) && (StageUtils.getChildrenProperty(actor.getNode()) != null))
                ){
                    top = actor;
                    // Stopping at the isolation root keeps the climb from leaving the isolated
                    // subtree.
                    if (actor.equals(isolation.getRoot())) {
                        break;
                    }
                    actor = actor.getContainer();
                } 
                if (top != null) {
                    return top;
                }
            }
        }
        
        // Reached only when no core node yielded an actor: searches near the pointer from the
        // root's own root element.
        Element root = stageView.getRootElement().getRootElement();
        Element actor = StageUtils.findActorNear(stageView.getProject(), root, e.getSceneX(), e.getSceneY());
        if (actor == stageView.getRootElement()) {
            actor = null;
        }
        return actor;
    }
    
    /**
     * Picks between link target and parent by mime type; drag and drop both call this so the
     * feedback and the drop agree.
     */
    private Element getParentActor(MouseEvent e, NodeModel.DragContext context) {
        Element parent;
        Element target = getTargetActor(e, context);
        if (isLinkable(context)) {
            parent = findLinkTarget(target, context);
        } else {
            parent = findParent(target, context);
        }
        
        return parent;
    }
    
    
    
   
    /**
     * Show feedback that the current drop target is a:
     *    1. valid parent of the drop, or
     *    2. a valid target of a link
     *    3. if node null, reset to no highlight
     */
    private void highlight(Node node) {
        Group selectionGroup = stageView.getLegacySelectionGroup();
        
        // Identity check makes a repeat call with the same node, including null twice, do nothing.
        if (highlighted == node) {
          return;
        }
        
        if (highlighted != null) {
            // Removes by index only if the rectangle is still in the group.
            int index = selectionGroup.getChildren().indexOf(highlightRectangle);
            if (index != -1) {
                selectionGroup.getChildren().remove(index);
            }
            
            highlightRectangle = null;
        }

        highlighted = node;
        if (node != null) {
            // The node's layout bounds go to scene space and then into the selection group's
            // space; their width and height size the rectangle and their minimum corner becomes
            // its translation.
            Bounds bounds = selectionGroup.sceneToLocal(node.localToScene(node.getLayoutBounds()));
            highlightRectangle = new Rectangle(bounds.getWidth(),bounds. getHeight());

            highlightRectangle.setId("DndTargetRectangle");
            
            highlightRectangle.setFill(Color.TRANSPARENT);
            highlightRectangle.setStrokeWidth(1);
            highlightRectangle.setStroke(Color.WHITE);
            highlightRectangle.setOpacity(0.7f);
            
            highlightRectangle.setTranslateX(bounds.getMinX());
            highlightRectangle.setTranslateY(bounds.getMinY());
            
            selectionGroup.getChildren().add(highlightRectangle);
        }
        
    }
  
    
}
