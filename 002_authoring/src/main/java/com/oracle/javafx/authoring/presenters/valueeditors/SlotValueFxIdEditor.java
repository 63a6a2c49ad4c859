/*
 * Offers the fx:ids declared by the project's FXML controller class that the document does not
 * already use, as choices in a combo box. Reading a value rejects reserved FXML keywords: it
 * prints a warning to the frame and reverts the field to the model value.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.code.FXMLControllerClass;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SlotValueFxIdEditor extends SlotValueComboBoxBaseEditor {

    private Frame frame;

    public SlotValueFxIdEditor(Frame frame, String slotName) {
        this(frame, slotName, false);
        this.frame = frame;
    }

    public SlotValueFxIdEditor(Frame frame, String slotName, boolean displayOnly) {
        super(frame, slotName, displayOnly);
        this.frame = frame;
    }

    @SuppressWarnings("element-type-mismatch")
    @Override
    protected Collection<String> getContent() {

        // Without a controller class the returned set is empty.
        FXMLControllerClass clazz = getFrame().getProject().getFXMLControllerClass();
        Set<String> sorted = Utils.newSortedSet();

        // skip fx:ids already used in the document
        Map<String, List<Object>> m = new SaveFxml(getFrame().getProject()).getFxIdMap();

        // The id map is rebuilt on each call, so the choices reflect the document's current
        // fx:ids.
        if (clazz != null) {

            for (String id : clazz.getFxIds()) {

                if (!m.containsKey(id)) {
                    sorted.add(id);
                }
            }
        }

        return sorted;
    }

    @Override
    public Object getValue() {

        String text = this.getText();
        // An empty or null entry yields null, which clears the slot's id.
        if (text == null || text.isEmpty()) {
            return null;

        } else if (SaveFxml.FXML_RESERVED_KEYWORDS.contains(text)) {

            // A reserved keyword is reported and the field is reset to the model value, which is
            // returned so the model keeps its old id.
            frame.printWarning(MessageFormat.format(Utils.getI18N().getString("messagebar.reserved.id.no.inject"), text));

            Object value = getModelValue();
            setValue(value);

            return value;

        } else {

            return text;
        }
    }
}
