package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.Cursor;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for stage tools; at most one interaction with its handles and hud is active per tool.
 */
public abstract class Tool {
    protected final StageView editor;
    protected final InteractionManager manager;

    @Nullable protected Handles handles;
    @Nullable private Hud hud;
    @Nullable protected Interaction interaction;

    protected Tool(StageView editor, InteractionManager manager) {
        this.editor = editor;
        this.manager = manager;
    }

    public void attach() {
    }

    public void detach() {
    }

    /**
     * Hook for passing a mouse event on past this tool; does nothing by default.
     */
    protected void forwardMouseEvent(InputEvent event) {
    }

    /**
     * Hook for passing a key event on past this tool; does nothing by default.
     */
    protected void forwardKeyEvent(KeyEvent event) {
    }

    /**
     * Returns the ToolType tag that this tool type registers against.
     * Each Tool implementation should return exactly one ToolType.
     *
     * @return the ToolType tag this class represents
     */
    public abstract ToolType getType();

    /**
     * The old handles are detached before the new ones attach; passing null just clears them.
     */
    public void setHandles(Handles newHandles) {
        if (handles != null) {
            handles.detach();
            handles = null;
        }

        handles = newHandles;

        if (handles != null) {
            handles.attach();
        }
    }

    /**
     * Call to start a modeless interaction with the mouse (which can then be
     * cancelled by pressing escape). Attaches its associated handles and hud
     * and begins the interaction. Updates the editor focus.
     *
     * @param scenePos position to move the hud to, or null to leave it in place
     */
    protected void beginInteraction(Interaction interaction, FxCoord scenePos) {
        // Abort any in-progress interactions first.
        if (this.interaction != null) {
            // Cancels the previous interaction so its handles and hud are detached before new ones
            // are created.
            endInteraction(true);
        }
        this.interaction = interaction;
        setHandles(interaction.createHandles());
        hud = interaction.createHud();

        if (hud != null) {
            hud.attach(editor.getLegacySelectionGroup());
            if (scenePos != null)
                hud.moveTo(scenePos);
        }
        editor.requestFocus();
        // begin runs last, after the handles and hud exist.
        interaction.begin();
    }

    protected void endInteraction(boolean cancelled) {
        if (hud != null) {
            hud.detach();
            hud = null;
        }
        if (interaction != null) {
            // The interaction ends before its handles are detached.
            interaction.end(cancelled);
        }
        editor.setCursorHack(Cursor.DEFAULT);
        interaction = null;
        setHandles(null);
    }

    @Nonnull public Handles getHandles() {
        // Can return null despite the annotation, e.g. after endInteraction.
        return handles;
    }

    @CheckForNull public Hud getHud() {
        return hud;
    }

    @CheckForNull public Interaction getInteraction() {
        return interaction;
    }

    // Event handlers
    public void handleMousePressed(MouseEvent event) {
    }

    public void handleMouseReleased(MouseEvent event) {
    }
    
    public void handleMouseClicked(MouseEvent event) {
    }

    protected void handleMouseMoved(MouseEvent event) {
    }

    protected void handleMouseEntered(MouseEvent event) {
        editor.setCursorHack(Cursor.DEFAULT);
    }

    protected void handleMouseExited(MouseEvent event) {
    }

    protected void handleMouseDragged(MouseEvent event) {
        if (hud != null) {
            hud.moveTo(FxCoord.make(event.getSceneX(), event.getSceneY()));
        }
    }

    public void handleMouseWheelMoved(ScrollEvent event) {
        if (event.isAltDown()) {
            forwardMouseEvent(event);
        } else if (event.isControlDown() || event.isMetaDown()) {
            // Ctrl/Meta+scroll zooms
            int rotation = (int)wheelRotation(event);
            // Negative is up away from you, positive is down towards you
            double zoom = editor.getZoom();
            final double factor = 0.01f;
            // Each wheel notch changes zoom by 1 percent, e.g. zoom 1.0 with rotation -3 gives
            // 1.03; zoom never goes below 0.05.
            zoom = Math.max(0.05f, zoom*(1-rotation*factor));
            editor.setZoom(zoom);
         } else {
            // Plain scroll navigates
            if (event.isShiftDown()) {
                editor.setScrollX(editor.getScrollX() + wheelRotation(event));
            } else {
                editor.setScrollY(editor.getScrollY() + wheelRotation(event));
            }

            // Scrolling moves the nodes on screen, so the selection handle bounds are recomputed.
            if (handles instanceof SelectionHandles) {
                ((SelectionHandles)handles).updateNodeBounds(
                        Element.nodesFor(editor.getSelection().getCommittedSelection()));
            }
        }
    }
    
    /**
     * Wheel notches of a scroll, as the old wheel rotation counted them: negative is up away from
     * you, positive is down towards you. Where the platform turns Shift+wheel into a horizontal
     * scroll, the notches come in deltaX.
     */
    protected static double wheelRotation(ScrollEvent event) {
        boolean vertical = event.getDeltaY() != 0;
        double multiplier = vertical ? event.getMultiplierY() : event.getMultiplierX();
        return -(vertical ? event.getDeltaY() : event.getDeltaX()) / (multiplier != 0 ? multiplier : 40);
    }

    protected void handleKeyReleased(KeyEvent event) {
    }

    protected void handleKeyTyped(KeyEvent event) {
    }

    protected void handleKeyPressed(KeyEvent event) {
    }

    protected void updateFrameTool(ToolType toolType){
        if(editor.getFrame()!=null){
            editor.getFrame().setToolByType(toolType);
        }
    }
}
