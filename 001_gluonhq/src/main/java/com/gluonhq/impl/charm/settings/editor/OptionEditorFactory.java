package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

/**
 * Picks an editor from the runtime class of the option's current value, unless the option supplies
 * its own editor factory.
 */
public final class OptionEditorFactory<T> implements Callback<Option<T>, OptionEditor<T>> {

    /**
     * List of number types for which editors are provided
     */
    private static final Class<?>[] numberTypes = {
        byte.class, Byte.class,
        short.class, Short.class,
        int.class, Integer.class,
        long.class, Long.class,
        float.class, Float.class,
        double.class, Double.class,
        BigInteger.class, BigDecimal.class
    };

    /**
     * Check whether a given class is one of the supported number types
     *
     * @param type class to be tested
     * @return true, if type is one of numberTypes, else false
     */
    private static boolean isNumberType(Class<?> type) {

        if (type == null) {
            return false;
        }
        // Class objects are compared by identity, so subclasses never match; getClass() on a value
        // returns a wrapper class, not a primitive one.
        for (Class<?> t : numberTypes) {
            if (type == t) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final OptionEditor<T> call(Option<T> option) {
        // A null value gives no type to dispatch on, so no editor is made, even when the option
        // has its own factory.
        if (option.valueProperty().getValue()== null) {
            return null;
        }
        Class<?> type = option.valueProperty().getValue().getClass();

        // A custom factory takes precedence over every built-in type check.
        if (option.editorFactoryProperty().isPresent()) {
            OptionEditor<T> editor = option.editorFactoryProperty().get().apply(option);
            return editor;
        } else if (type == String.class) {
            return new TextEditor(option, new TextField());
        } else if (isNumberType(type)) {
            return new NumberEditor(option, new TextField(), option);
        } else if (type == Boolean.class || type == boolean.class) {
            return new BooleanEditor(option, new ToggleButton());    
        } else if (type == LocalDate.class) {
            return new DateEditor(option, new DatePicker());
        } else if (type == Paint.class || type == Color.class) {
            return new ColorEditor(option, new ColorPicker());
        } else if (type != null && type.isEnum()) {
            /* Enum types gather all their possible values in the method
             *   getEnumConstants(), but this returns an array that needs to be
             *   transformed into a list to match the expected argument.
             */
            List<?> list = Arrays.asList(type.getEnumConstants());
            return new EnumEditor(option, new ComboBox(), list);
        } else {
            // Unknown types get a logged message and a null editor instead of an exception.
            System.err.println("type " + type + ": No editor found for " + option.getCaption());
            return null;
        }
    }
}
