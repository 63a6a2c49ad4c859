/*
 * Models one fx:define block in a design-time FXML document. It keeps an observable list of the
 * defined objects, together with the CollectionModel that is created or fetched for that same list
 * and holds the list's persistence items. Saving is handed to SaveFxml.createFxDefine. apply does
 * nothing and there is no target property value. cloneFor builds a new list with the same objects,
 * then re-creates each persistence item against the new list.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.SaveFxml;

import java.util.Collection;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** Model for a {@code fx:define} xml element in the FXML file. */
public final class FxDefineElement extends PersistenceItem {

    /**
     * Raw list of defined objects, shared with the caller that passed it in, so changes on either
     * side are seen by both.
     */
    private final ObservableList<Object> content;
    /**
     * Model registered for the content list; its persistence items describe how each defined
     * object is written back.
     */
    private final CollectionModel persistentContent;

    public FxDefineElement(ObservableList<Object> content, Object target) {
        this(content, target, PersistenceItem.FxmlItemType.FXDEFINE);
        assert !(target instanceof FxDefineElement);
    }

    /** @param target the parent of the fx:define */
    private FxDefineElement(ObservableList<Object> content, Object target,
            PersistenceItem.FxmlItemType type) {
        super(target, type);
        this.content = content;
        // The cast expects the model found or made for a list to be a CollectionModel, which is
        // what Model.create(Object, ModelPropertyList) builds for any Iterable.
        this.persistentContent = (CollectionModel)CollectionModel.createOrGet(content);
    }

    /**
     * An fx:define block sets no property on its parent, so there is no target property value to
     * report.
     */
    @Override
    public final TargetPropertyValue getTargetPropertyValue() {
        return null;
    }

    @Override
    public final SaveFxml.XmlPreservedElement getXmlPreservedElement() {
        return SaveFxml.createFxDefine(this);
    }

    /**
     * Returns the persistence items held by the content list's model, not the raw defined objects.
     */
    public final List<PersistenceItem> getPersistentContent() {
        return persistentContent.getPersistenceItems();
    }
    
    /**
     * Items go straight into the raw content list rather than through the CollectionModel; compare
     * addContainedObject.
     */
    public void addAll(Collection<PersistenceItem> items) {
        content.addAll(items);
    }
    
    public void add(PersistenceItem item) {
        content.add(item);
    }
    
    /**
     * Goes through the CollectionModel, unlike add and addAll, which write to the raw list.
     */
    public void addContainedObject(Object contained) {
        persistentContent.addContainedObject(contained);
    }

    /** Content for this {@code fx:define} tag model object. */
    public final ObservableList<Object> getContent() {
        return content;
    }

    /** Content for this {@code fx:define} tag model object. */
    public List<Object> getContainedObjects() {
        // Both views must list the same objects in the same order; List.equals compares element by
        // element.
        assert persistentContent.getContainedObjects().equals(content);
        return persistentContent.getContainedObjects();
    }

    @Override
    void apply() {
    }

    /**
     * The clone gets its own list, so edits to one block's content do not show in the other.
     */
    @Override
    public FxDefineElement cloneFor(Object bean) {
        ObservableList<Object> clonedContent = FXCollections.observableArrayList();
        clonedContent.setAll(content);
        // Building through the public constructor registers a fresh CollectionModel for
        // clonedContent, which the loop below fills.
        final FxDefineElement clone = new FxDefineElement(clonedContent, bean);
        for(PersistenceItem item:persistentContent.getPersistenceItems()) {
            // Each item is cloned with the new list as its bean, so the cloned items belong to the
            // clone's model and not to the original's.
            clone.persistentContent.add(item.cloneFor(clonedContent));
        }
        return clone;
    }

    @Override
    public String toString() {
        return "fx:define: " + content;
    }
}
