package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.metadata.PropertyMeta;

/**
 * Inline editor that is configured from a slot's property metadata.
 */
public interface InlineEditor {

    /**
     * Initialize method for inline editor.
     *
     * @param slot property meta of slot.
     */
    public void init(PropertyMeta slot);
}
