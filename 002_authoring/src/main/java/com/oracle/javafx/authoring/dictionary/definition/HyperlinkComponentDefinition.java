/*
 * Registers Hyperlink as a labeled component and uses its text as presentation info; any other
 * object yields null.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;

import javafx.scene.control.Hyperlink;

public class HyperlinkComponentDefinition extends LabeledComponentDefinition {
    public HyperlinkComponentDefinition() {
        super(Hyperlink.class);
    }

    @Override public String getPresentationInfo(Object instance) {
        String info = null;
        if (instance instanceof Hyperlink) {
            Hyperlink hyperlink = (Hyperlink)instance;
            info = hyperlink.getText();
        }
        return info;
    }
}
