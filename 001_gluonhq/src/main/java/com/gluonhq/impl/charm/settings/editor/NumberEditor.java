/*
 * Edits a numeric option in a text field and keeps the typed text and a number property in step in
 * both directions. The number class is taken from the option's current value. Integer classes get
 * a text filter that parses the whole text, converts it to that class, and refuses the edit when
 * the value does not fit; other classes store a double. Accepted edits write the property with the
 * updating flag raised, so the property listener, which reformats the field for outside changes,
 * stays quiet while the user types.
 */
package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditorBase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;

final class NumberEditor extends OptionEditorBase {

    private Class<? extends Number> numberType;
    private DecimalFormat format;
    /**
     * True only while a text filter is writing numberValue. It stops the listener from replacing
     * the text in the middle of the user's edit.
     */
    private boolean updating;
    private ObjectProperty<Number> numberValue;
    private Option option;

    NumberEditor(Option option, TextField control, Option valueOption) {
        super(option, control);
        this.option = valueOption;
        this.numberType = ((Number) this.option.valueProperty().getValue()).getClass();
        this.updating = false;
        TextInputControl editor = (TextInputControl) getEditor();
        // Selecting the text is deferred with runLater, so it runs after the focus change has been
        // handled.
        editor.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(() -> editor.selectAll());
            }
        });
        // The format comes from the default locale, so the decimal and grouping symbols follow
        // that locale.
        format = (DecimalFormat) NumberFormat.getNumberInstance();
        boolean isIntegerType = numberType == byte.class 
                || numberType == Byte.class
                || numberType == short.class
                || numberType == Short.class
                || numberType == int.class
                || numberType == Integer.class
                || numberType == long.class
                || numberType == Long.class
                || numberType == BigInteger.class;
        if (isIntegerType) {
            format.setParseIntegerOnly(true);
            format.setMaximumFractionDigits(0);
            format.setGroupingUsed(false);
            format.setDecimalSeparatorAlwaysShown(false);
            // For BigInteger the parser yields a BigDecimal, which keeps digits beyond the long
            // range. Other integer classes get a Long, or a Double when the text overflows long.
            format.setParseBigDecimal(numberType == BigInteger.class);
            ((TextField) getEditor()).setTextFormatter(new TextFormatter<>((TextFormatter.Change change) -> {
                // Clearing the field is accepted, but numberValue keeps its last value.
                if (change.getControlNewText().isEmpty()) {
                    return change;
                } else {
                    ParsePosition parsePosition = new ParsePosition(0);
                    Number number = format.parse(change.getControlNewText(), parsePosition);
                    Number typed = number == null ? null : toNumberType(number);
                    // The parse must consume the whole text. For "12a", parsing stops at index 2,
                    // which is below the length 3, so the edit is refused and the old text stays.
                    if (typed != null && parsePosition.getIndex() >= change.getControlNewText().length()) {
                        updating = true;
                        // The value is stored in the option's own number class; out of range
                        // values are refused above.
                        numberValue.setValue(typed);

                        updating = false;
                        return change;
                    } else {
                        return null;
                    }
                }
            }));
        } else {
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(Integer.MAX_VALUE);
            ((TextField)getEditor()).setTextFormatter(new TextFormatter<>((TextFormatter.Change change) -> {
                if (change.getControlNewText().isEmpty()) {
                    return change;
                } else {
                    ParsePosition parsePosition = new ParsePosition(0);
                    // The text is upper-cased with Locale.ROOT before parsing. The
                    // full-consumption check still compares against the length of the original
                    // text.
                    Number number = format.parse(change.getControlNewText().toUpperCase(Locale.ROOT), parsePosition);
                    if (number != null && parsePosition.getIndex() >= change.getControlNewText().length()) {
                        updating = true;
                        // Every accepted value is stored as a Double, whatever class the option
                        // started with.
                        numberValue.setValue(number.doubleValue());
                        updating = false;
                        return change;
                    } else {
                        return null;
                    }
                }
            }));
        }                
        // the base constructor bound the value before the format existed, so it is shown here
        displayNumber(numberValue.get());
    }

    private void displayNumber(Number number) {
        // A float goes through its own shortest text, so 0.1f shows "0.1", not its widened double.
        ((TextField) getEditor()).setText(format.format(number instanceof Float ? Double.parseDouble(number.toString()) : number));
    }

    /**
     * Converts a parsed number to numberType, or returns null when it does not fit. A Double here
     * means the text overflowed long, so it is refused unless it is zero; a typed "-0" parses as
     * -0.0. Narrowing is checked by a round trip. For Integer, 3000000000 casts to -1294967296,
     * which differs, so the result is null; for Byte, 200 casts to -56, so again null. Any
     * remaining class becomes a BigInteger.
     */
    private Number toNumberType(Number number) {
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).toBigInteger();
        }
        if (number instanceof Double && number.doubleValue() != 0) {
            return null;
        }
        long value = number.longValue();
        if (numberType == long.class || numberType == Long.class) {
            return value;
        }
        if (numberType == int.class || numberType == Integer.class) {
            return value == (int) value ? (Number) (int) value : null;
        }
        if (numberType == short.class || numberType == Short.class) {
            return value == (short) value ? (Number) (short) value : null;
        }
        if (numberType == byte.class || numberType == Byte.class) {
            return value == (byte) value ? (Number) (byte) value : null;
        }
        return BigInteger.valueOf(value);
    }

    @Override
    public final Object getValue() {
        return numberValue.get();
    }

    /**
     * Only rewrites the field text through the format; numberValue is not assigned directly here.
     */
    @Override
    public final void setValue(Object value) {
        displayNumber((Number) value);
    }

    @Override
    public final Property valueProperty() {
        // The property is created on first request, which can come before format is assigned; the
        // listener's null check on format covers that case.
        if (numberValue == null) {
            numberValue = new SimpleObjectProperty<>();
            numberValue.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
                if (newValue != null && format != null && !updating) {
                    displayNumber(newValue);
                }
            });
        }
        return numberValue;
    }
}
