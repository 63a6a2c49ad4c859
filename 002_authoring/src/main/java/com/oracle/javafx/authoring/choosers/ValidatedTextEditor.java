/*
 * Text field for a number that is clamped to the range from min to max. An event filter on ACTION
 * events runs validate on the text and replaces the text when the result differs. Text that is not
 * a number reverts to the last accepted text.
 */
package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.controls.SmartTextField;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ValidatedTextEditor extends SmartTextField {

    private final double min, max;
    private String lastText;

    public ValidatedTextEditor(String text) {
        // Without bounds, the range runs from negative infinity up to Double.MAX_VALUE.
        this(text, Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
    }

    public ValidatedTextEditor(String text, double min, double max) {
        super(text);
        this.min = min;
        this.max = max;
        init();
    }

    /**
     * Parses the current text, which can be unvalidated typing; non-numeric text makes
     * Double.valueOf throw NumberFormatException.
     */
    public double getDouble() {
        return Double.valueOf(getText());
    }

    /**
     * For example, with min 0 and max 10, "12" becomes "10.0", "5" is returned unchanged, and text
     * rejected by ChooserUtils.validateDouble falls back to lastText.
     */
    protected String validate(String s) {
        if (ChooserUtils.validateDouble(s)) {
            double d = Double.valueOf(s);
            double validated = Math.max(min, d);
            validated = Math.min(validated, max);
            if (validated != d) {
                return String.valueOf(validated);
            }
            return s;
        }
        return lastText;
    }

    private void init() {
        lastText = getText();
        this.addEventFilter(ActionEvent.ACTION, new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                String newText = getText();
                String validated = ValidatedTextEditor.this.validate(newText);
                if (!same(newText, validated)) {
                    // lastText is not updated here; the corrected text is recorded only when a
                    // later action finds it unchanged.
                    setText(validated);
                } else {
                    lastText = newText;
                }
            }
        });
    }

    /**
     * Null-safe string equality: two nulls match, and null never matches a non-null string.
     */
    private static boolean same(String s1, String s2) {
        boolean same;
        if (s1 == null) {
            same = (s2 == null);
        } else {
            same = s1.equals(s2);
        }

        return same;
    }
}
