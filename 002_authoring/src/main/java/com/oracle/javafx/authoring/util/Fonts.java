package com.oracle.javafx.authoring.util;

import java.util.List;
import java.util.Set;
import javafx.scene.text.Font;

/**
 * Fonts by family and style. A style is what Font.getStyle() reports for one of the family's
 * fonts, e.g. "Regular" or "Bold Italic". The verbose flag logs lookups that find nothing.
 */
public class Fonts {

    private Fonts() {
        // Fails only when assertions are enabled; nothing creates instances.
        assert false;
    }

    public static List<String> getFamilies() {
        return Font.getFamilies();
    }

    public static Set<String> getStyles(String family, boolean verbose) {
        // Being a Set, it keeps one entry when several fonts report the same style.
        final Set<String> styles = Utils.newInOrderSet();
        for (String name : Font.getFontNames(family)) {
            // Size 1 is enough because only the style is read.
            styles.add(new Font(name, 1).getStyle());
        }
        if (styles.isEmpty() && verbose) {
            Utils.println("No font in family " + family); //NOI18N
        }
        return styles;
    }

    /**
     * Returns null when the family has no font of that style.
     */
    public static Font getFont(String family, String style, double size, boolean verbose) {
        // The first font whose style matches exactly, with case counting, is returned.
        for (String name : Font.getFontNames(family)) {
            final Font font = new Font(name, size);
            if (font.getStyle().equals(style)) {
                return font;
            }
        }
        if (verbose) {
            Utils.println("No font " + family + " " + style); //NOI18N
        }
        return null;
    }

    public static Font getFont(String family, String style, boolean verbose) {
        // Uses the size of the platform's default font.
        return getFont(family, style, Font.getDefault().getSize(), verbose);
    }

    /**
     * The full font name, which FXML gives back to the Font constructor on loading.
     */
    public static String getPersistentName(Font font) {
        return font.getName();
    }
}
