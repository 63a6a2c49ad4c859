/*
 * Abstract Pane base for customizer views, declaring the five-argument callback type taken by the
 * commit and preview value setters.
 */
package com.oracle.javafx.authoring.metadata;

import javafx.scene.layout.Pane;

public abstract class Customizer extends Pane {

    public void setCommitValue(final Function5<Void, Object, String, Object, Boolean, Object> function5) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void setPreviewValue(final Function5<Void, Object, String, Object, Boolean, Object> function5) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The result and all five argument types are generic, so each use fixes them, for example Void
     * as the result.
     */
    public interface Function5<Result, Target, Name, Value, Flag, Extra> {

        Result invoke(Target t, Name n, Value v, Flag f, Extra e);
    }
}
