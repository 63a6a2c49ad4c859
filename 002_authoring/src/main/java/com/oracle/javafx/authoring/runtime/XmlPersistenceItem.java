/*
 * Persistence item that carries a preserved XML element from the FXML for a bean and applies
 * nothing to the bean.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

public final class XmlPersistenceItem extends PersistenceItem {

    private final SaveFxml.XmlPreservedElement xmlElement;

    public XmlPersistenceItem(Object beanRef, SaveFxml.XmlPreservedElement xmlElement) {
        // Defaults the item type to XML.
        this(beanRef, xmlElement, FxmlItemType.XML);
    }

    public XmlPersistenceItem(Object beanRef, SaveFxml.XmlPreservedElement xmlElement, FxmlItemType type) {
        super(beanRef, type);
        this.xmlElement = xmlElement;
    }

   /**
    * Get TargetPropertyValue instance
    */
    @Override
    public TargetPropertyValue getTargetPropertyValue() {
        return null;
    }

   /**
    * Get parsing fxml element from AST
    */
    @Override
    public SaveFxml.XmlPreservedElement getXmlPreservedElement() {
        return xmlElement;
    }

    @Override
    /*package*/ void apply() {
    }

    @Override
    /*package*/ XmlPersistenceItem cloneFor(Object bean) {
        // The clone shares the same preserved element and keeps the item type for the new bean.
        return new XmlPersistenceItem(bean, xmlElement, fxmlItemType);
    }

    public static Iterable<XmlPersistenceItem> filter(Iterable<PersistenceItem> items) {
        return new Utils.SubTypeIterable<>(items, XmlPersistenceItem.class);
    }
}
