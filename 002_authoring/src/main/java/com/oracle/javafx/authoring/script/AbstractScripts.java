package com.oracle.javafx.authoring.script;

import java.util.Set;

/**
 * Access to loaded and standard script prototypes. The main
 * implementation is {@link Scripts}.
 */
public interface AbstractScripts {
    /**
     * Returns an unmodifiable snapshot of the prototypes currently loaded from the script
     * directory.
     */
    public Set<ScriptPrototype> getLoadedPrototypes();
    /**
     * Loaded on first request and cached under the given name.
     */
    public ScriptPrototype getStandardPrototype(String name);
    
}
