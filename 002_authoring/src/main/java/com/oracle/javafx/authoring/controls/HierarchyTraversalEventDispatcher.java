/*
 * Wraps a node's existing event dispatcher so Tab presses move focus with HierarchyTraversalEngine
 * starting from that node; every other event goes to the wrapped dispatcher.
 */
package com.oracle.javafx.authoring.controls;

import com.sun.javafx.scene.traversal.Direction;

import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class HierarchyTraversalEventDispatcher implements EventDispatcher {
    private final Node node;
    private final EventDispatcher dispatcher;

    public HierarchyTraversalEventDispatcher(Node node) {
        this.node = node;
        // Captures whatever dispatcher the node holds at construction time.
        dispatcher = node.getEventDispatcher();
    }

    @Override
    public Event dispatchEvent(Event event, EventDispatchChain tail) {
        if (event instanceof KeyEvent) {
            return dispatchKeyEvent((KeyEvent)event, dispatcher, tail);
        }
        return dispatcher.dispatchEvent(event, tail);
    }

    protected Event dispatchKeyEvent(KeyEvent keyEvent, EventDispatcher dispatcher, EventDispatchChain tail) {
        boolean consumed = false;
        // Only KEY_PRESSED Tab is handled, with Shift choosing PREVIOUS; released and typed Tab
        // events still pass through.
        if (keyEvent.getCode().equals(KeyCode.TAB) && keyEvent.getEventType().equals(KeyEvent.KEY_PRESSED)) {
            consumed = HierarchyTraversalEngine.traverse(node, keyEvent.isShiftDown() ? Direction.PREVIOUS : Direction.NEXT);
        }
        if (consumed == false) {
            return dispatcher.dispatchEvent(keyEvent, tail);
        }
        // A null result marks the event consumed, so a Tab that already moved focus is not
        // dispatched further.
        return null;
    }
}
