/*
 * Edits an FXML expression string, an event handler reference, that is shared by the selected
 * properties. Choices for the combo box come from the controller's events. setValue reads the text
 * back from the first selected property, or shows a "-" prompt when the selected properties
 * disagree. updateValue runs the reverse path: it skips model-driven and no-op edits, then writes
 * the text into each selected property inside one transaction. Each property is paired with the
 * object holder at the same index. The modelChange flag is set around programmatic setValue calls
 * so that the resulting update is ignored.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.code.FXMLControllerClass;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collection;
import java.util.Set;

// Editor for event handlers (onXXX - type properties), does not make use of Property value editors
// for String
public class SlotValueFxmlExpressionEditor extends SlotValueComboBoxBaseEditor {

    public SlotValueFxmlExpressionEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    /// --------------------------------------------------------------------
    // CONCRETE OVERRIDE of SlotValueComboBoxBaseEditor

    @Override
    protected void updateValue() {
        // ignore changes caused by the model itself
        if (getModelChange()) {
            return;
        }
        // ignore null text
        if (getText() == null) {
            return;
        }
        // nothing to do if the text matches the model
        PropertyMeta prop = getPropertySeq().get(0);
        // Only the first property is compared, and a null model string counts as equal to empty
        // text, so clearing a handler that is already unset creates no transaction.
        String oldString = prop.getModelProperty().getFxmlInputString(prop.getInstance());
        if ((oldString != null && oldString.equals(getText())) ||
                (oldString == null && getText().isEmpty())) {
            return;   // not a real change
        }
        // All property changes in the loop share this one transaction, and the finally block
        // closes it on every exit path, including the early return for invalid text.
        Transaction t = createTransaction("transaction.expression.change");
        try {
            for (int ii = 0; ii < getPropertySeq().size(); ii++) {
                prop = getPropertySeq().get(ii);
                // if value is invalid, revert to model value
                if (prop.getConstraint() != null && !(prop.getConstraint().valid(getText()))) {
                    setModelChange(true);
                    setValue(getModelValue());
                    setModelChange(false);
                    return;
                }
                // The holder at the same index as the property supplies the owning element, found
                // through the nearest parent node of its component path.
                SlotEditorMaker.ObjectHolder holder = getObjectHolders().get(ii);
                Element elem = Element.forNode(holder.getComponentPath().getNearestParentNode());
                // Non-empty text is stored as a handler reference, while empty text stores null as
                // a plain property, which clears the handler.
                if (!getText().equals("")) {
                    t.setFxmlPropertyString(elem, prop.getInstance(), prop.getModelProperty(),
                            ModelProperty.ModelPropertyType.HANDLER, getText());
                } else {
                    t.setFxmlPropertyString(elem, prop.getInstance(), prop.getModelProperty(),
                            ModelProperty.ModelPropertyType.PLAIN, null);
                }
            }
        } finally {
            t.close();
        }
    }

    /// --------------------------------------------------------------------
    // content for combo box is custom event handlers (onXXX)...
    @Override
    protected Collection<String> getContent() {
        // With no controller class the set stays empty, so the combo box offers no choices.
        FXMLControllerClass clazz = getFrame().getProject().getFXMLControllerClass();
        Set<String> sorted = Utils.newSortedSet();
        if (clazz != null) {
            for (String typedId : clazz.getEvents()) {
                sorted.add(typedId);
            }
        }
        return sorted;
    }

    /// --------------------------------------------------------------------
    // Shows "-" as prompt when the selected properties hold different strings.
    @Override
    public void setValue(Object value) {
        // The argument is not used: outside the mixed case the text is read from the first
        // selected property, and an empty selection leaves the editor unchanged.
        if (isRefStringUndeterminate()) {
            setPromptText("-");
        } else if (!getPropertySeq().isEmpty()) {
            PropertyMeta prop = getPropertySeq().get(0);
            super.setValue(prop.getModelProperty().getFxmlInputString(prop.getInstance()));
        }
    }

    /// --------------------------------------------------------------------
    // value returned is always a string
    @Override
    public Class<?> getValueType() {
        return String.class;
    }

    /// --------------------------------------------------------------------
    // Returns a transaction with the given description message key.
    Transaction createTransaction(String name) {
        return getFrame().getProject().getTransactionManager().create(name);
    }

    /**
     * Compares each property's FXML string with the first one's and returns true on the first
     * mismatch, with null differing from any string. For example "#a","#a" gives false, while
     * "#a",null or null,"#b" gives true. A selection with zero or one entry gives false.
     */
    private boolean isRefStringUndeterminate() {
        String refString = null;
        for (int ii = 0; ii < getPropertySeq().size(); ii++) {
            PropertyMeta prop = getPropertySeq().get(ii);
            String str = prop.getModelProperty().getFxmlInputString(prop.getInstance());
            if (ii != 0) {
                if (refString != null && str == null) {
                    return true;
                }
                if ((refString != null || str != null) && !str.equals(refString)) {
                    return true;
                }
            } else {
                refString = str;
            }
        }
        return false;
    }
}
