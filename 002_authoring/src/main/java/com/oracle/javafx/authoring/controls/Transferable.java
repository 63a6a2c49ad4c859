/*
 * Abstract holder for transferred data. Subclasses must supply getData and may override
 * createVisual and getInfoFactory, which return null here. It can also carry a mime type of any
 * object type, which is null until set.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.metadata.InfoFactory;

import javafx.scene.Node;

/**
 * Base class for transferred data with an optional mime type.
 */
public abstract class Transferable {

    public Node createVisual() throws Exception {
        return null;
    }

    public InfoFactory getInfoFactory() {
        return null;
    }

    public abstract Object getData();

    public Object getMimeType() {
        return mimeType;
    }

    public void setMimeType(Object mimeType) {
        this.mimeType = mimeType;
    }
    private Object mimeType;
}
