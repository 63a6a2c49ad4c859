package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

/**
 * Holds an AST item whose type or static property could not be resolved, so it can be written back
 * unchanged.
 */
public class XmlUnknownNestedInstance extends PersistenceItem {

    private final FxmlAstLoadListener.XmlAstItem unknownObject;

    /**
     * @param ownerRef parent bean that owns this nested object
     * @param unknownObject AST item that could not be resolved
     */
    public XmlUnknownNestedInstance(Object ownerRef, FxmlAstLoadListener.XmlAstItem unknownObject) {
        super(ownerRef, FxmlItemType.XML);
        this.unknownObject = unknownObject;
    }

   /**
    * Get TargetPropertyValue instance
    */
    @Override
    public final TargetPropertyValue getTargetPropertyValue() {
        return null;
    }

   /**
    * Get parsing fxml element from AST
    */
    @Override
    public final SaveFxml.XmlPreservedElement getXmlPreservedElement() {
        return null;
    }

   /**
    * Get unknown object
    */
    public final FxmlAstLoadListener.XmlAstItem getUnknownObject() {
        return unknownObject;
    }

    /**
     * @return true if the unknown object is a static property element.
     */
    @Override
    public boolean isUnknownStaticPropertyElement() {
        return unknownObject instanceof FxmlAstLoadListener.XmlAstUnknownStaticPropertyElement;
    }

    /**
     * @return true if the unknown corresponds to a non-resolvable type.
     */
    @Override
    public boolean isUnknownTypeElement() {
        // Every unknown item that is not a static property element counts as an unknown type.
        return !isUnknownStaticPropertyElement();
    }

    @Override
    /*package*/ void apply() {
        // XmlUnknowObject cannot be realized
    }

    @Override
    /*package*/ XmlUnknownNestedInstance cloneFor(Object bean) {
        // The clone shares the same AST item.
        return new XmlUnknownNestedInstance(bean, getUnknownObject());
    }

    @KeepUnused
    public static Iterable<XmlUnknownNestedInstance> filter(Iterable<PersistenceItem> items) {
        return new Utils.SubTypeIterable<>(items, XmlUnknownNestedInstance.class);
    }

   /**
    * Convert to String
    */
    @Override
    public String toString() {
        return String.valueOf(getUnknownObject());
    }
}
