/*
 * Editor tool for play mode: it shows a hand cursor while attached and sends every key event to
 * forwardKeyEvent. Each mouse handler sends its event to forwardMouseEvent, which this class
 * overrides to do nothing, so mouse input is dropped while the tool is active.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;

import javafx.scene.Cursor;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;

public class PlayTool extends Tool {

    public PlayTool(StageView editor, InteractionManager manager) {
        super(editor, manager);
    }

    @Override
    public ToolType getType() {
        return ToolType.PLAY_TOOL;
    }

    @Override
    public void attach() {
        super.attach();
        // The cursor is set after the base attach, and on detach it is reset before the base
        // detach, so the cursor change stays inside the tool's active period.
        editor.setCursorHack(Cursor.HAND);
    }

    @Override
    public void detach() {
        editor.setCursorHack(Cursor.DEFAULT);
        super.detach();
    }

    @Override
    protected void forwardMouseEvent(InputEvent event) {
        // Mouse events are not forwarded.
    }

    @Override
    public void handleMouseClicked(MouseEvent event) {
        forwardMouseEvent(event);
    }

    @Override
    public void handleMousePressed(MouseEvent event) {
        forwardMouseEvent(event);
    }

    @Override
    public void handleMouseReleased(MouseEvent event) {
        forwardMouseEvent(event);
    }

    @Override
    protected void handleKeyPressed(KeyEvent event) {
        // Key events still reach forwardKeyEvent from the base class.
        forwardKeyEvent(event);
    }

    @Override
    protected void handleKeyReleased(KeyEvent event) {
        forwardKeyEvent(event);
    }

    @Override
    protected void handleKeyTyped(KeyEvent event) {
        forwardKeyEvent(event);
    }

    @Override
    protected void handleMouseDragged(MouseEvent event) {
        forwardMouseEvent(event);
    }

    @Override
    protected void handleMouseEntered(MouseEvent event) {
        forwardMouseEvent(event);
    }

    @Override
    protected void handleMouseExited(MouseEvent event) {
        forwardMouseEvent(event);
    }

    @Override
    protected void handleMouseMoved(MouseEvent event) {
        forwardMouseEvent(event);
    }
}
