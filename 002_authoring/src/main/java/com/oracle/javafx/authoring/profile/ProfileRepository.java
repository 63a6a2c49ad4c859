package com.oracle.javafx.authoring.profile;

import com.oracle.javafx.authoring.ScreenData;

/**
 * A profile repository looks up the profile to use for a screen.
 */
public class ProfileRepository {

    /**
     * Always throws UnsupportedOperationException; no profile can be looked up for a screen.
     */
    public static Profile find(ScreenData screenData) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
