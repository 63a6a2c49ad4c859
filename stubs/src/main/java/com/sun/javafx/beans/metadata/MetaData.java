// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.MetaData, gone from JavaFX 21: the name, display name
// and category shared by the property and event metadata; the display name is made from the camel-case name.
package com.sun.javafx.beans.metadata;

public abstract class MetaData {

    private final String name;
    private final String displayName;
    private final String category;

    MetaData(String name, String category) {
        this.name = name;
        this.displayName = toDisplayName(name);
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** JavaFX 21 classes carry no descriptions, so this is always empty. */
    public String getShortDescription() {
        return "";
    }

    /** "Tab.Section" or "Tab.Section.index"; null when the property has none. */
    public String getCategory() {
        return category;
    }

    /** Splits a camel-case name into capitalized words: "layoutX" gives "Layout X", "HBox" stays "HBox". */
    public static String toDisplayName(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0) {
                c = Character.toUpperCase(c);
            } else if (Character.isUpperCase(c) && (!Character.isUpperCase(name.charAt(i - 1))
                    || i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1)) && i > 1)) {
                sb.append(' ');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
