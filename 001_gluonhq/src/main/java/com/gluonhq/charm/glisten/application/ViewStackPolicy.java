package com.gluonhq.charm.glisten.application;

/**
 * What a switch to a view does with the view history that the back button walks: USE keeps the
 * view in the history, SKIP leaves it out, CLEAR forgets the history before it.
 */
public enum ViewStackPolicy {
    /**
     * USE is what switchView(String) passes.
     */
    USE, SKIP, CLEAR
}
