/*
 * Wires elements together through Connect interactions. Pressing Ctrl or Shift, or Meta outside
 * source mode, starts a Connect that follows the pointer and enters source mode. A mouse press
 * then ends it and, if it had resolved a node and slot, starts a second Connect from that node.
 * Outside source mode, a press on a selectable element starts a Connect, drags update it and the
 * release ends it. Alt input is forwarded past the tool, and Escape or a plain W leave wiring mode
 * when no interaction runs.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import javax.annotation.CheckForNull;

/**
 * Tool responsible for the Connect interaction which wires properties
 * and functions between elements.
 */
public class WiringTool extends Tool {
    /**
     * Set on press when Alt is held, so the following drag and release are forwarded instead of
     * wiring; cleared on release.
     */
    private boolean altClick = false;
    /**
     * True while a modifier-started Connect follows the pointer; cleared when that interaction
     * ends by press, key release or Escape.
     */
    private boolean sourceMode;
    /**
     * Last known scene pointer position, updated on press, drag and move; key-started Connects
     * begin here because key events carry no pointer position.
     */
    private double lastX;
    private double lastY;
    
    public WiringTool(StageView editor, InteractionManager manager) {
        super(editor, manager);
    }

    @Override public ToolType getType(){
        return ToolType.WIRE_TOOL;
    }    
    
    @Override
    public void handleMousePressed(MouseEvent event) {
        lastX = event.getSceneX();
        lastY = event.getSceneY();
        // The first node the manager reports at the point is used; with none, the actor nearest
        // the point stands in, except the scene root, which counts as no hit.
        List<Node> nodes =
                manager.getNodesAt(event.getSceneX(), event.getSceneY(), true);
        Node fxNode =
                nodes.size() > 0 ?
                nodes.get(0) : null;
        
        if (fxNode == null) {
            Project project = editor.getProject();
            Element sceneActor = editor.getRootElement();
            Element rootElement = sceneActor.getRootElement();

            Element actor = StageUtils.findActorNear(project, rootElement, event.getSceneX(), event.getSceneY());

            if (actor == sceneActor) {
                actor = null;
            }
            if (actor != null) {
                fxNode = actor.getNode();
            }
        }
        
        // With Alt held the press is forwarded and the hit-test result goes unused.
        altClick = manager.isAltHeld();
        if (altClick) {
            forwardMouseEvent(event);
            return;
        }

        FxCoord scenePos = FxCoord.make(event.getSceneX(), event.getSceneY());
        // In source mode this press completes the first step: the node and slot that the
        // pointer-following Connect resolved become the start of a new Connect at the press point.
        if (interaction != null && sourceMode) {
            assert interaction instanceof Connect;
            Connect connect = (Connect) interaction;
            Node source = connect.getTargetNode();
            String targetSlot = connect.getTargetSlot();
            sourceMode = false;
            // The first interaction is ended as completed before the next begins; otherwise
            // beginInteraction would end it as cancelled.
            endInteraction(false);

            if (source != null) {
                Class<?> targetType = connect.getTargetSlotType();
                Object target = connect.getTarget();
                String targetSlotName = connect.getTargetSlotLabel();

                if (source != null && targetSlot != null) {
                    // If we hit a valid node, start a new connect round, this one ending at the new node rather than at the mouse.
                    Connect connectNext = new Connect(editor, scenePos, source, targetSlot, targetSlotName, targetType, target);
                    beginInteraction(connectNext, scenePos);
                    assert connectNext.createHud() == null;
                    return;
                }
            }
            return;
        }


        // Start a connection from the selectable element under the mouse.
        if (fxNode != null) {
            // Only nodes belonging to a selectable element can start a connection, and the
            // element's own node, not the child that was hit, becomes the source.
            Node control = getSelectableNode(fxNode);
            if (control != null) {
                beginInteraction(new Connect(editor, scenePos, control, null, null, null, null), scenePos);
                // No HUD at this point!
                assert interaction.createHud() == null;
            }
        }
    }

    @CheckForNull private static Node getSelectableNode(Node sourceNode) {
        // Resolve the node to the selectable element that contains it.
        Element selectable = StageUtils.getActorFor(sourceNode);
        if (selectable == null) {
            return null;
        }
        return selectable.getNode();
    } 
    
    @Override
    public void handleMouseReleased(MouseEvent event) {
        // Release ends a press-started Connect as completed, while a press made with Alt has its
        // release forwarded instead.
        if (altClick) {
            forwardMouseEvent(event);
        } else if (interaction != null) {
            endInteraction(false);
        }
        altClick = false;
    }
 
    @Override
    public void handleMouseClicked(MouseEvent event) {
        if (manager.isAltHeld()) {
            forwardMouseEvent(event);
        }
    }
    
    @Override
    public void handleMouseDragged(MouseEvent event) {
        // The interaction is updated before the base handler, which moves any HUD to the pointer.
        lastX = event.getSceneX();
        lastY = event.getSceneY();
        if (altClick) {
            forwardMouseEvent(event);
            return;
        }

        if (interaction != null) {
            FxCoord scene = FxCoord.make(event.getSceneX(), event.getSceneY());
            interaction.update(scene);
        }

        super.handleMouseDragged(event);
    }
    
    @Override
    protected void handleKeyReleased(KeyEvent event) {
        KeyCode code = event.getCode();
        // Releasing Ctrl or Shift ends any interaction as completed and leaves source mode; Meta
        // does so only while a source-mode interaction exists. Other keys go to a running
        // interaction as releases.
        if ((sourceMode && interaction != null && code == KeyCode.META)
                || code == KeyCode.CONTROL || code == KeyCode.SHIFT) {
            endInteraction(false);
            sourceMode = false;
            return;
        }
        if (interaction != null) {
            interaction.key(event, false);
            return;
        }
        super.handleKeyReleased(event);
    }
    
    @Override
    protected void handleKeyPressed(KeyEvent event) {
        KeyCode code = event.getCode();
        // Ctrl or Shift start a fresh source-mode Connect at the last pointer position even while
        // one runs, since beginInteraction cancels the old one; Meta does so only outside source
        // mode.
        if ((!sourceMode && code == KeyCode.META)
                || code == KeyCode.CONTROL || code == KeyCode.SHIFT) {
            sourceMode = true;
            FxCoord scene = FxCoord.make(lastX, lastY);
            beginInteraction(new Connect(editor, scene), null);
            // Update immediate position with last position we know about
            interaction.update(scene);
            return;
        }
        
        // Give the current interaction a chance to look at the key event
        if (interaction != null) {
            // Escape cancels the interaction and leaves source mode; other keys are passed to it
            // as presses.
            if (code == KeyCode.ESCAPE) {
                event.consume();
                endInteraction(true);  // Abort
                sourceMode = false;
            } else {
                interaction.key(event, true);
            }
            return;
        }

        // Escaping from wire mode means we return to "select wire" mode.
        if (code == KeyCode.ESCAPE) {
            // With no interaction running, Escape leaves wiring mode through the manager.
            manager.setWiringMode(false);
            return;
        }
        
        if (code == KeyCode.W) {
            // Just like Escape, pressing W when in Wire Mode will return to "select wire" mode.
            if (!manager.isCtrlOrCmdHeld()) {
                manager.setWiringMode(false);
                return;
            }
        }
        
        super.handleKeyPressed(event);
    }
    
    @Override
    public void handleMouseMoved(MouseEvent event) {
        lastX = event.getSceneX();
        lastY = event.getSceneY();
        if (event.isAltDown()) {
            forwardMouseEvent(event);
        }

        // The source-mode Connect keeps following the pointer even when an Alt move was forwarded.
        if (sourceMode && interaction != null) {
            FxCoord scene = FxCoord.make(event.getSceneX(), event.getSceneY());
            interaction.update(scene);
        }
    }
}
