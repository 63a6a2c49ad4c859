/*
 * Pairs an arbitrary object with a Handle and reads or writes its fx id through Model; make sends
 * Node instances to FxmlNode.get so that they get that class's lookup.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.runtime.Model;

import javafx.scene.Node;

public class FxmlObject {

    public static FxmlObject make(Object ref) {
        final FxmlObject obj;
        if (ref == null) {
            obj = null;
        } else if (ref instanceof Node) {
            obj = FxmlNode.get((Node) ref);
        } else {
            obj = new FxmlObject(ref);
        }
        return obj;
    }

    private final Handle<Object> objHandle;

    public FxmlObject(Object obj) {
        objHandle = Handle.make(obj);
    }

    public boolean isConnectable() {
        // Connectable means the object has a Model with a non-null fx id.
        final Model model = Model.get(objHandle.get());
        return model == null ? false : Model.getFxId(model) != null;
    }

    public String getFxId() {
        return Model.getFxId(Model.get(objHandle.get()));
    }

    public void setFxId(final String fxId) {
        Model.withFxId(objHandle.get(), fxId);
    }

    public Object getObject() {
        return objHandle.get();
    }

    @Override
    public boolean equals(final Object other) {
        // Equal only when both have the same concrete class and hold the very same object,
        // compared by identity.
        return other != null && other.getClass() == getClass()
                && ((FxmlObject) other).objHandle.get() == objHandle.get();
    }

    @Override
    public int hashCode() {
        return objHandle.id().hashCode();
    }
}
