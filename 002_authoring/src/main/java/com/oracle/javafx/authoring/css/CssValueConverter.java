package com.oracle.javafx.authoring.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.css.ParsedValue;
import javafx.css.Rule;
import javafx.css.Size;
import javafx.css.SizeUnits;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Turns parsed CSS values into JavaFX values and back into CSS text.
 */
public final class CssValueConverter {

    /**
     * Only static helpers; no instances are made.
     */
    private CssValueConverter() {
    }

    /**
     * The JavaFX value of a parsed value (sizes relative to the default font), or null when it
     * cannot be computed alone (a looked-up color, for instance).
     */
    public static Object convert(ParsedValue<?, ?> value) {
        // Any RuntimeException from the conversion gives null, not just an unresolved lookup.
        try {
            // Relative sizes such as em are computed against the default font, not the font the
            // node uses.
            return value.convert(Font.getDefault());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The CSS text of the value of a declaration.
     */
    public static String toCssString(String property, Rule rule, ParsedValue<?, ?> value) {
        return toCss(value);
    }

    private static String toCss(Object value) {
        if (value instanceof ParsedValue) {
            ParsedValue<?, ?> pv = (ParsedValue<?, ?>) value;
            // The converter is recognized by its simple class name. Only the three converters
            // listed in functionName print as a CSS function.
            String function = pv.getConverter() == null ? null : functionName(pv.getConverter().getClass().getSimpleName());
            if (function != null) {
                // url(...) also carries the URL of its stylesheet, to resolve against
                Object args = "url".equals(function) && pv.getValue() instanceof Object[]
                        ? ((Object[]) pv.getValue())[0] : pv.getValue();
                return function + "(" + join(args, ", ") + ")";
            }
            // Like functionName, this matches by simple class name, so a renamed converter falls
            // through to the plain value.
            if (pv.getConverter() != null && pv.getConverter().getClass().getSimpleName().equals("SequenceConverter")) {
                // one value per layer
                return join(pv.getValue(), ", ");
            }
            return toCss(pv.getValue());
        }
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            // layers (arrays of arrays) are separated by commas, the values of one layer by spaces
            return join(values, values.length > 0 && values[0] instanceof Object[] ? ", " : " ");
        }
        return format(value);
    }

    private static String functionName(String converter) {
        switch (converter) {
            case "DeriveColorConverter":
                return "derive";
            case "LadderConverter":
                return "ladder";
            case "URLConverter":
                return "url";
            default:
                return null;
        }
    }

    private static String join(Object values, String separator) {
        if (!(values instanceof Object[])) {
            return toCss(values);
        }
        List<String> parts = new ArrayList<>();
        for (Object v : (Object[]) values) {
            // Null entries are dropped, so the text never contains "null" for a missing layer or
            // value.
            if (v != null) {
                parts.add(toCss(v));
            }
        }
        return String.join(separator, parts);
    }

    /**
     * The CSS text of a JavaFX value.
     */
    static String format(Object value) {
        if (value instanceof Color) {
            Color c = (Color) value;
            // Channels run from 0 to 1 and are scaled to 0..255, for example 0.5 * 255 = 127.5,
            // which rounds to 128.
            int r = (int) Math.round(c.getRed() * 255);
            int g = (int) Math.round(c.getGreen() * 255);
            int b = (int) Math.round(c.getBlue() * 255);
            // An opaque color gives "#rrggbb". Otherwise Locale.ROOT keeps the decimal point, for
            // example opacity 0.5 gives "rgba(255,0,0,0.50)".
            return c.getOpacity() == 1.0 ? String.format("#%02x%02x%02x", r, g, b)
                    : String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)", r, g, b, c.getOpacity());
        }
        if (value instanceof Size) {
            // the parser gives plain numbers as pixels
            Size size = (Size) value;
            // The number goes through format, so 12.0 px gives "12". Other units keep the fraction
            // and append the unit's text.
            return format(size.getValue()) + (size.getUnits() == SizeUnits.PX ? "" : size.getUnits().toString());
        }
        // Whole finite doubles print without ".0", for example 3.0 gives "3". NaN fails the
        // equality and infinities are excluded, so both go to String.valueOf.
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return Long.toString(((Double) value).longValue());
        }
        if (value instanceof Enum) {
            // The constant name is lowercased and '_' becomes '-', for example CENTER_LEFT gives
            // "center-left".
            return ((Enum<?>) value).name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
        return String.valueOf(value);
    }
}
