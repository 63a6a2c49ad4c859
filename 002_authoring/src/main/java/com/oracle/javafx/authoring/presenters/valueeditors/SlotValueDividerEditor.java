/*
 * Edits a slot whose value is a double array, showing each number as one item of a list control.
 * Model values come in through setValue, which replaces the list contents. Every list change calls
 * updateValue, which reads the list back through getValue and writes the resulting array to the
 * model. The list is built lazily in getNode and swallows all keystrokes, and in binding mode the
 * base class's binding display is returned instead.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.list.ListController;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

public class SlotValueDividerEditor extends SlotValueEditor {

    /**
     * List item pairing a number with a flag, so that the mixed-value state can be shown as an
     * item whose value carries no meaning.
     */
    private class WrappedDouble {
        private Double value;
        private boolean undeterminate;

        private WrappedDouble(Double value) {
            this(value, false);
        }

        private WrappedDouble(Double value, boolean undeterminate) {
            this.value = value;
            this.undeterminate = undeterminate;
        }

        @Override
        public String toString() {
            // An undeterminate item always renders as "-", whatever number it holds.
            if (undeterminate) {
                return "-";
            }
            return Utils.valueAsString(value);
        }
    };

    private SlotDividers editor;

    private class SlotDividers extends ListController<WrappedDouble> {

        public SlotDividers(Project project) {
            super(project, true, false, true, HeightType.DEFAULT);
        }

        @Override
        protected WrappedDouble typedInContent(String text, WrappedDouble selectedItem) {
            // Typed text must parse as a double, otherwise NumberFormatException propagates to the
            // list control; typed items are never undeterminate.
            return new WrappedDouble(Double.valueOf(text));
        }

        @Override
        protected boolean isEnabled(WrappedDouble item) {
            return true;
        }

        @Override
        protected void addingItem() {
        }

        @Override
        protected File getPath(WrappedDouble file) {
            return null;
        }

        @Override
        protected boolean isUndeterminatedItem(WrappedDouble item) {
            return item.undeterminate;
        }
    };

    public SlotValueDividerEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    public Object getValue() {
        // Copies the list into the array in list order; each wrapped Double is unboxed, so the
        // placeholder item contributes its stored -1.0.
        double values[] = new double[editor.getObservableList().size()];
        int i = 0;
        for (WrappedDouble d : editor.getObservableList()) {
            values[i] = d.value;
            i++;
        }
        return values;
    }

    @Override
    public Node getNode() {
        if (editor == null) {
            editor = new SlotDividers(getFrame().getProject());
            // Any add, remove or reorder in the list pushes the whole array to the model, but
            // updateValue returns early while the base class is writing model values into the
            // editor, so setValue below does not echo back.
            editor.getObservableList().addListener(new ListChangeListener<WrappedDouble>() {

                @Override
                public void onChanged(Change<? extends WrappedDouble> c) {
                    updateValue();
                }
            });
            editor.addEventHandler(KeyEvent.ANY, new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent event) {
                    // disable keys by eating them
                    event.consume();
                }
            });
        }
        // The list is created even in binding mode, so setValue can always fill it through
        // getSlotDividers.
        if (isBindingMode()) {
            return super.getNode();
        }
        return editor;
    }

    private SlotDividers getSlotDividers() {
        // getNode builds the list on first use; the list itself is returned in every mode.
        getNode();
        return editor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object value) {
        if (isUndeterminate(value)) {
            getSlotDividers().setUndeterminated(false); // we want to add that undeterminated item
            List<WrappedDouble> copy = new ArrayList<WrappedDouble>();
            // The placeholder becomes the only item, replacing any values shown before.
            copy.add(new WrappedDouble(-1.0, true)); // true for undeterminated
            getSlotDividers().getObservableList().setAll(copy);
        } else {
            double[] lst = (double[]) value;
            List<WrappedDouble> copy = new ArrayList<WrappedDouble>();
            for (double d : lst) {
                // Each incoming value goes through proportion rounding before it is displayed, so
                // the list can differ slightly from the model's array.
                copy.add(new WrappedDouble(PixelRounding.PROPORTION.round(d)));
            }
            getSlotDividers().getObservableList().setAll(copy);
        }
    }

    @Override
    public Class<?> getValueType() {
        return double[].class;
    }

}
