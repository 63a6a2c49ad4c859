package com.oracle.javafx.authoring.stage.utils;

import javafx.event.EventType;
import javafx.scene.input.KeyEvent;

/**
 * Event filter that removes repeated keypressed events sent while a key
 * is held down, so the application is notified on first press only.
 */
public class DTL466Filter {

    /**
     * Holds the last accepted press until a release clears it; any release, whatever its key, ends
     * suppression.
     */
    private volatile KeyEvent lastKeyPressedEvent = null;

    /**
     * Detects and removes repeated keypressed events from the event stream.
     *
     * @param event keypress event
     * @return event or null if event should be removed
     */
    public KeyEvent filter(KeyEvent event) {

        final EventType eventType = event.getEventType();
        final KeyEvent result;

        if (eventType == KeyEvent.KEY_PRESSED) {
            // A repeated press is swallowed and does not replace the stored event.
            if (repeated(event)) {
                result = null;
            } else {
                lastKeyPressedEvent = event;
                result = event;
            }
        } else if (eventType == KeyEvent.KEY_RELEASED) {
            result = event;
            lastKeyPressedEvent = null;

        } else {
            result = event;
        }

        return result;

    }

    /**
     * Null-aware equality: two nulls count as equal.
     */
    private boolean stringEquals(String s1, String s2) {

        if (s1 == s2) {
            return true;
        } else if (s1 == null || s2 == null) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * A press counts as a repeat only when source, all four modifiers, key code, character and
     * text all match the stored press.
     */
    private boolean repeated(KeyEvent event) {

        if (lastKeyPressedEvent == null) {
            return false;
        } else if (lastKeyPressedEvent.equals(event)) {
            return true;
        } else if (!lastKeyPressedEvent.getSource().equals(event.getSource())) {
            return false;
        } else if (lastKeyPressedEvent.isAltDown() != event.isAltDown()) {
            return false;
        } else if (lastKeyPressedEvent.isControlDown() != event.isControlDown()) {
            return false;
        } else if (lastKeyPressedEvent.isMetaDown() != event.isMetaDown()) {
            return false;
        } else if (lastKeyPressedEvent.isShiftDown() != event.isShiftDown()) {
            return false;
        } else if (lastKeyPressedEvent.getCode() != event.getCode()) {
            return false;
        } else {
            if (!stringEquals(lastKeyPressedEvent.getCharacter(),
                    event.getCharacter())) {
                return false;
            }
            if (!stringEquals(lastKeyPressedEvent.getText(), event.getText())) {
                return false;
            }
        }

        return true;

    }
}
