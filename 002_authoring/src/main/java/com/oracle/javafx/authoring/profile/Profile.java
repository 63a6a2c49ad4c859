package com.oracle.javafx.authoring.profile;

/**
 * Encapsulates a value representation set for a particular platform.
 */
public class Profile {

    /**
     * Every method of this class throws UnsupportedOperationException, so callers cannot query a
     * profile yet.
     */
    public boolean supportValue(Object val) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public String getType() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
