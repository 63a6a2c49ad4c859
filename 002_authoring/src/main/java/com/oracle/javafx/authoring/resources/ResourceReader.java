package com.oracle.javafx.authoring.resources;

import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.InputStream;

/**
 * Utility functions for reading resources
 */
public class ResourceReader {
    private ResourceReader() {
        assert false;
    }

    /**
     * Returns the string resource at the specified path.
     *
     * @param name the path of the resource
     */
    public static String getTextResource(String name) {
        // A name without a leading slash resolves relative to this class's package; a missing
        // resource gives a null stream here.
        InputStream in = ResourceReader.class.getResourceAsStream(name);
        try {
            return IoUtilities.readStream(in);
        } catch (Exception e) {
            // Any checked failure is rethrown unchecked, so callers need no throws clause.
            throw Utils.runtimeException(e);
        }
    }
}
