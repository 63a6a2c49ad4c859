/*
 * Pairs a property's value editor with the bun element showing it; ElementPanel.refresh uses the
 * element's parent container to rebuild that editor in place, or else refreshes the editor.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.controls.BunElement;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueEditor;

public class EditorInfo {

    SlotValueEditor slotValueEditor;
    /**
     * Null until setBunElement is called; refresh asserts it is set and has a parent.
     */
    BunElement bunElement;

    public EditorInfo(SlotValueEditor slotValueEditor) {
        this.slotValueEditor = slotValueEditor;
    }

    public BunElement getBunElement() {
        return bunElement;
    }

    public void setBunElement(BunElement bunElement) {
        this.bunElement = bunElement;
    }

    public SlotValueEditor getSlotValueEditor() {
        return slotValueEditor;
    }

    public void setSlotValueEditor(SlotValueEditor slotValueEditor) {
        this.slotValueEditor = slotValueEditor;
    }

}
