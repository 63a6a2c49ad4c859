/*
 * Models the default-property collection of a value object whose persistence items live in another
 * bean's model. The value owns this model, but the item list is looked up on each call through a
 * weak reference to the list owner; if that bean is collected or has no Model, the list is null
 * and getPersistenceItems is empty. createOrGetModelForProp reuses a model already found for the
 * property, otherwise registers a new one on the value.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.persist.Prop;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of {@link CollectionModel} for the default property of a class.
 */
public class DefaultPropertyCollectionModel extends CollectionModel {

    final WeakReference<Object> modelListOwnerRef;

    DefaultPropertyCollectionModel(Object owner, Object modelListOwner) {
        super(owner, null);
        modelListOwnerRef = new WeakReference<>(modelListOwner);
    }

    @Override
    ModelPropertyList getModelList() {
        Object modelOwner = modelListOwnerRef.get();
        if (modelOwner == null) {
            return null;
        }
        Model model = Model.get(modelOwner);
        if (model == null) {
            return null;
        }
        return model.list;
    }

    @Override
    Object getModelListOwner() {
        return modelListOwnerRef.get();
    }

    @Override
    public List<PersistenceItem> getPersistenceItems() {
        ModelPropertyList mlist = getModelList();
        if (mlist == null) {
            return Collections.emptyList();
        }
        return mlist.getLocalItems();
    }

    public static Model createOrGetModelForProp(Object owner, Prop prop, Object value) {
        Model model = getModelForProp(owner, prop, value);
        if (model != null) {
            return model;
        }
        // The live property value is preferred, with the passed value used when the property is
        // unreadable or reads null; with both null there is no object to attach a model to.
        Object val = prop.isReadable() ? prop.get(owner) : value;
        val = val == null ? value : val;

        if (val == null) {
            return null;
        }

        return create(owner, val);
    }

    private static Model create(Object modelOwner, Object value) {
        assert Model.get(value) == null;
        assert Model.get(modelOwner) != null;

        Model model = new DefaultPropertyCollectionModel(value, modelOwner);
        DesignData.MODEL.set(value, model);
        return model;
    }

}
