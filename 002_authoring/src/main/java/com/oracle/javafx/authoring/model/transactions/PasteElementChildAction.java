/*
 * An add-child action for pasted content that also records how the paste was made. isSpecial
 * reports whether that was the SPECIAL paste method.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementPaste;

import javafx.scene.Node;

import javax.annotation.Nonnull;

public class PasteElementChildAction extends AddElementChildAction {

    private final ElementPaste.PasteMethod method;

    PasteElementChildAction(@Nonnull Element parent, @Nonnull Element child,
            Node where, ElementPaste.PasteMethod pasteMethod) {
        super(parent, child, where, -1);
        method = pasteMethod;
    }

    public boolean isSpecial() {
        return method == ElementPaste.PasteMethod.SPECIAL;
    }

}
