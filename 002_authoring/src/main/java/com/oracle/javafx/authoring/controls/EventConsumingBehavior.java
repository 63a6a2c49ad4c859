package com.oracle.javafx.authoring.controls;

import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.control.behavior.KeyBinding;
import com.sun.javafx.scene.traversal.Direction;
import com.sun.javafx.scene.traversal.TraversalMethod;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Behavior base that consumes a key event when the action triggered for it
 * has called markHandled.
 * 
 * Subclasses call markHandled from their triggered methods before returning true.
 */
public abstract class EventConsumingBehavior<C extends Control> {

    /**
     * The focus traversal keys: arrows (also on the keypad) give TraverseUp/Down/Left/Right, Tab
     * and Shift+Tab give TraverseNext/TraversePrevious.
     */
    protected static final List<KeyBinding> TRAVERSAL_BINDINGS = new ArrayList<KeyBinding>();

    static {
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.UP, "TraverseUp"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.KP_UP, "TraverseUp"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.DOWN, "TraverseDown"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.KP_DOWN, "TraverseDown"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.LEFT, "TraverseLeft"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.KP_LEFT, "TraverseLeft"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.RIGHT, "TraverseRight"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.KP_RIGHT, "TraverseRight"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.TAB, "TraverseNext"));
        TRAVERSAL_BINDINGS.add(new KeyBinding(KeyCode.TAB, "TraversePrevious").shift());
    }

    /** The control this behavior handles keys for. */
    private final C control;

    /**
     * True only while one dispatch is in progress and an action has called markHandled.
     */
    private boolean eventHandled = false;

    public EventConsumingBehavior( C c) {
        this.control = c;
    }

    public C getControl() {
        return control;
    }

    /** The key bindings of this behavior; subclasses add theirs to the traversal keys. */
    protected List<KeyBinding> createKeyBindings() {
        return TRAVERSAL_BINDINGS;
    }

    /**
     * Runs the action of the binding that matches the key event most specifically (the one with
     * the most modifiers), if any binding matches.
     */
    protected void callActionForEvent(KeyEvent evt) {
        KeyBinding best = null;
        int bestSpecificity = 0;
        for (KeyBinding binding : createKeyBindings()) {
            int specificity = binding.getSpecificity(control, evt);
            if (specificity > bestSpecificity) {
                best = binding;
                bestSpecificity = specificity;
            }
        }
        if (best != null) {
            callAction(best.getAction());
        }
    }

    /** Runs the named action; the base behavior knows the focus traversal actions. */
    protected void callAction(String name) {
        if (name.equals("TraverseNext")) {
            traverseNext();
        } else if (name.equals("TraversePrevious")) {
            traversePrevious();
        } else if (name.equals("TraverseUp")) {
            traverse(Direction.UP);
        } else if (name.equals("TraverseDown")) {
            traverse(Direction.DOWN);
        } else if (name.equals("TraverseLeft")) {
            traverse(Direction.LEFT);
        } else if (name.equals("TraverseRight")) {
            traverse(Direction.RIGHT);
        }
    }

    /** Moves the focus to the next focusable node of the scene. */
    public void traverseNext() {
        traverse(Direction.NEXT);
    }

    /** Moves the focus to the previous focusable node of the scene. */
    public void traversePrevious() {
        traverse(Direction.PREVIOUS);
    }

    private void traverse(Direction direction) {
        NodeHelper.traverse(control, direction, TraversalMethod.KEY);
        markHandled();
    }

    /**
     * Call the event dispatcher and report whether the event was handled.
     */
    public boolean actionForEvent(KeyEvent evt) {
        // The previous flag is kept and restored afterwards, so a nested dispatch does not alter
        // the outer one's result.
        boolean oldVal = eventHandled;
        eventHandled = false;
        try {
            callActionForEvent(evt);
            return eventHandled;
        } finally {
            try {
                // The event is consumed exactly when a triggered action called markHandled, even
                // if dispatch threw afterwards.
                if( eventHandled) { // consume if handled by dispatching
                    evt.consume();
                }
            } finally {
                eventHandled = oldVal;
            }
        }
    }

    /**
     * Mark the triggered event as handled.
     * 
     * @return true
     */
    protected boolean markHandled() {
        eventHandled = true;
        return true;
    }

}
