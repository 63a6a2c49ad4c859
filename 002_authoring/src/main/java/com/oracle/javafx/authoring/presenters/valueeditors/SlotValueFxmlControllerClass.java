/*
 * Offers the class names of every FXML controller class known to the project as sorted,
 * duplicate-free combo box choices.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.code.FXMLControllerClass;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SlotValueFxmlControllerClass extends SlotValueComboBoxBaseEditor {

    public SlotValueFxmlControllerClass(Frame frame, String slotName) {
        super(frame, slotName);
    }

    public SlotValueFxmlControllerClass(Frame frame, String slotName, boolean displayOnly) {
        super(frame, slotName, displayOnly);
    }

    public SlotValueFxmlControllerClass(Frame frame, String slotName, Map<String, Object> constants) {
        super(frame, slotName, constants);
    }

    @Override
    protected Collection<String> getContent() {

        Set<String> sorted = Utils.newSortedSet();

        // The sorted set drops duplicate class names and orders the rest.
        for (FXMLControllerClass cclass : getFrame().getProject().getFXMLControllerClasses()) {

            sorted.add(cclass.getClassName());
        }

        return sorted;
    }
}
