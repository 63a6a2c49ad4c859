package com.gluonhq.impl.charm.glisten.util;

import java.net.URL;

/**
 * Finds a stylesheet that sits next to this class.
 */
public final class StylesheetLoader {

    private StylesheetLoader() {
    }

    /**
     * @return the stylesheet's URL, or null when there is no such stylesheet
     */
    public static String load(String name) {
        // A name without a leading slash resolves in this class's package.
        URL url = StylesheetLoader.class.getResource(name);
        return url == null ? null : url.toExternalForm();
    }
}
