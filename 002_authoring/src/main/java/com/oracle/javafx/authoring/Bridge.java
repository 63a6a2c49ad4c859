package com.oracle.javafx.authoring;

import java.io.File;

/**
 * Provides a set of bridge API that allows the integration with the Designer.
 */
public class Bridge {

    /**
     * Imports an asset file in the given project.
     * Not yet implemented; always throws.
     * @param project
     * @param sourceFile
     * @return The file that was created within the project
     */
    public static File importAsset(Project project, File sourceFile) {
        // Callers must not rely on this; every call fails.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
