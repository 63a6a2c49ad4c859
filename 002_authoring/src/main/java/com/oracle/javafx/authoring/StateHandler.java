package com.oracle.javafx.authoring;

/**
 * A StateHandler is saving or loading itself into XML,
 */
public abstract class StateHandler {

    /**
     * Finds the child element with the given tag
     */
    protected static XmlElement findChild(XmlElement element, String tag) {
        return element.findChild(tag);
    }

    /**
     * Reads a double value from an attribute, if the value can't be found, return default value
     */
    protected static double getDouble(XmlElement element, String tag, double defaultValue) {
        // A missing element yields the default, so callers can pass the result of findChild
        // without a null check.
        if (element == null) {
            return defaultValue;
        }
        String value = element.getAttribute(tag);
        // getAttribute is taken to return an empty string, not null, for an absent attribute;
        // empty counts as missing.
        if (value.length() == 0) {
            return defaultValue;
        }
        try {
            return Double.valueOf(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * Reads a boolean value from an attribute, if the value can't be found, return default value
     */
    protected static boolean getBoolean(XmlElement element, String tag, boolean defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        String value = element.getAttribute(tag);
        if (value.length() == 0) {
            return defaultValue;
        }
        // Any text other than "true", ignoring case, reads as false rather than the default.
        return Boolean.valueOf(value);
    }

    /**
     * Reads an integer value from an attribute, if the value can't be found, return default value
     */
    protected static int getInteger(XmlElement element, String tag, int defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        String value = element.getAttribute(tag);
        if (value.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * Reads an String value from an attribute, if the value can't be found, return default value
     */
    protected static String getString(XmlElement element, String tag, String defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        String value = element.getAttribute(tag);
        if (value.length() == 0) {
            return defaultValue;
        }
        return value;
    }

    /**
     * saves a double value into an attribute
     */
    protected static void setDouble(XmlElement element, String tag, double number) {
        // Writing to a null element does nothing, matching the lenient readers.
        if (element != null) {
            // Stored in Java's default text form, for example 1.5 becomes "1.5", which getDouble
            // reads back.
            element.setAttribute(tag, "" + number);
        }
    }

    /**
     * saves a boolean value into an attribute
     */
    protected static void setBoolean(XmlElement element, String tag, boolean value) {
        if (element != null) {
            element.setAttribute(tag, "" + value);
        }
    }

    /**
     * saves an integer value into an attribute
     */
    protected static void setInteger(XmlElement element, String tag, int number) {
        if (element != null) {
            element.setAttribute(tag, "" + number);
        }
    }

    public abstract void save(XmlElement stateElement);

    public abstract void load(XmlElement stateElement);
}
