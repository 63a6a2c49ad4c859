package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.util.Duration;

/**
 * This class is responsible for saving the model as FXML.
 *
 * Note that an intermediate action is to generate the XML as something that
 * looks like a DOM.
 */
@CoverageCritical
public final class SaveFxml implements Persistable {
    /**
     * Values whose exact runtime class is in this set are written as plain FXML values rather than
     * as bean elements. The lookup matches the class exactly, so subclasses are not included.
     */
    private static final Set<Type> saveAsFxmlValue = SetBuilder.<Type>make()
            .addAll(SaveFxml.primitiveWrappers.values())
            .add(String.class)
            .add(Duration.class)
            .buildUnmodifiable();

    final static List<String> NOFOOTER;

    private final boolean migrating;

    /**
     * Defines the way of saving an FXML element.
     */
    private static enum XmlSaveType {
        /** The element must not be saved regardless of its value. */
        DONTSAVE;
    }

    /**
     * Callable returning an XmlValue.
     * Ensure that the callable is called once at most.
     * Subclasses should implement the get() method.
     */
    private static abstract class CallableXmlValue implements Callable<XmlValue> {
        // Sentinels used instead of null
        private static final String NONAME = UUID.randomUUID().toString();
        /**
         * Sentinels are compared by identity only. Any result that get() returns differs from
         * NOVALUE and is therefore cached, and only a name passed through setPropName differs from
         * NONAME.
         */
        private static final XmlValue NOVALUE = new XmlNamedAttribute("foo", NONAME);

        String name = NONAME;
        private XmlValue res = NOVALUE;

        private void setPropName(String name) {
            this.name = name;
        }

        /**
         * Gets (creates) the actual XmlValue. It will be called once the first
         * time the Callable is called. Successive calls to the Callable will
         * returned the cached value.
         */
        abstract XmlValue get();

        @Override
        public final XmlValue call() {
            // Caching here ensures get() runs at most once per callable, however often the deque
            // of values is walked.
            if (res != NOVALUE) {
                return res;
            }
            res = get();
            // The property name is applied only if one was set before the first call. A name set
            // after the first call never reaches the cached value.
            if (name != NONAME) {
                res.setPropName(name);
            }
            assert res != NOVALUE;
            return res;
        }
    }

    /**
     * XmlValue container.
     */
    private static abstract class XmlValue {
        abstract void setPropName(String propName);
        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue other);

        /**
         * Wraps a value that is already built, so get() does no work beyond returning it.
         */
        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }
    }

    /**
     * Special meta property signaling the object is locked.
     */
    private static class XmlMetaLocked extends XmlMetaComment {
        final static String TYPE_PART = "Selection";
        final static String PROP_PART = "locked";

        private XmlMetaLocked() {
            // Written as the single attribute "Selection.locked" with the value true.
            super(new XmlNamedAttribute(TYPE_PART + "." + PROP_PART, Boolean.TRUE));
        }
    }

    /**
     * The Element corresponding to a property for an object.
     */
    static final class XmlPropWrapperElement extends XmlWrapperElement {
        final Prop prop;
        XmlPropWrapperElement(Prop prop, XmlElement wrappee, List<String> headerComments, List<String> footerComments) {
            super(prop.getFxmlName(), wrappee, headerComments, footerComments);
            this.prop = prop;
        }
    }

    private static class FxmlReferenceElement extends XmlElement {
        FxmlReferenceElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> values = Utils.newDeque();
            // Asking for the reference id can generate a new id. A new id is added to newrefs,
            // which makes needsNewPass() return true.
            values.add(new XmlNamedAttribute("source", context.getUniqueReferenceId(bean)).callable());
            return values;
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            // A reference element never carries header comments.
            return NOCOMMENTS;
        }

        @Override
        String getTagName() {
            // Always writes the reference tag, whatever tag name was passed to the constructor.
            return FX_REFERENCE;
        }
    }

    private static final class FxmlAstReferenceElement extends FxmlReferenceElement {
        final FxmlAstLoadListener.XmlAstItem xmlAstValue;

        FxmlAstReferenceElement(String tagName, FxmlAstLoadListener.XmlAstItem bean, List<String> footerComments,
                XmlContext context) {
            // There is no bean here, so the reference id is keyed on the AST item instead.
            super(tagName, null, footerComments, context);
            xmlAstValue = bean;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> values = Utils.newDeque();
            values.add(new XmlNamedAttribute("source", context.getUniqueReferenceId(xmlAstValue)).callable());
            return values;
        }
    }

    /**
     * Callable creating the element for an item value.
     */
    private static final class CallableXmlItemValue extends CallableXmlValue {
        final XmlContext context;
        final Object val;

        public CallableXmlItemValue(XmlContext context, Object val) {
            this.val = val;
            this.context = context;
            assert context != null;
        }
        @Override
        XmlValue get() {
            XmlElement xmlValue;
            if (val instanceof FxmlAstLoadListener.XmlAstItem) {
                xmlValue = context.createXmlElementForUnknownValue((FxmlAstLoadListener.XmlAstItem) val);
                // Only unknown instance elements are recorded as seen, so only they can become
                // references later in the same pass.
                if (val instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement && xmlValue != null) {
                    context.seen(val);
                }
            } else {
                // Canonicalizing first keys the seen map and the reference ids on the canonical
                // object, so equal inputs resolve to the same entry.
                final Object value = context.canonicalize(val);
                xmlValue = context.createXmlElementForValue(ModelWrapper.getFor(value), value, null);
                if (xmlValue != null) {
                    context.seen(value);
                    // Values without support are still written, but commented out.
                    xmlValue.setCommented(!context.isSupported(value));
                }
            }
            return xmlValue;
        }
    }

    private final class XmlContext {
        /**
         * seen is keyed by identity and is cleared every pass. ids is keyed by equals() and
         * survives passes, so equal objects share one id.
         */
        private final Map<Object, String> seen = new IdentityHashMap<>();
        private final Map<Object, IdentitySet<Object>> eqmap = Utils.newMap();
        private final Map<Object, String> ids = new HashMap<>();
        private final Set<String> newrefs = new HashSet<>();
        // Generate an id only if necessary
        private int nextid = 1;

        private boolean forceNewPass = false;

        /**
         * Gets the Callable for the static property value of a node,
         * possibly null if the value is not saved.
         */
        CallableXmlValue getStaticPropXmlValue(PropUtils.StaticProperty<?,?,?> staticProp,
                TargetPropertyValue tpv, Object bean) {
            // DONTSAVE is used as the sentinel because a layout constraint may legitimately yield
            // null and still be saved. Static properties of any other kind are never saved.
            Object value = XmlSaveType.DONTSAVE;
            if (staticProp instanceof PropUtils.LayoutConstraint) {
                PropUtils.LayoutConstraint<?> constraint = (PropUtils.LayoutConstraint<?>)staticProp;
                value = getModelValueFor(tpv, (Node)bean, constraint);
            } else if (staticProp instanceof PropUtils.FxmlStaticProperty) {
                if (tpv != null) {
                    value = tpv.getValue();
                    // A null value on an FXML static property means the property is left out.
                    if (value == null) {
                        value = XmlSaveType.DONTSAVE;
                    }
                }
            }
            if (value == XmlSaveType.DONTSAVE) {
                return null;
            }
            final Object val = value;
            return new CallableXmlStaticPropValue(this, tpv, staticProp, val);
        }

        /**
         * Gets the Callable for an item of the XmlIterableElement.
         */
        CallableXmlValue getXmlItemValue(XmlIterableElement parent, Object val) {
            return new CallableXmlItemValue(this, val);
        }

        /**
         * Gets the Callable for a XmlAstItem - mostly for unknown types.
         */
        CallableXmlValue getXmlUnknownItemValue(XmlIterableElement parent, FxmlAstLoadListener.XmlAstItem val) {
            return new CallableXmlItemValue(this, val);
        }

        /**
         * Gets the Callable for the AST value in parent.
         */
        CallableXmlValue getXmlAstPropertyValue(XmlAstBeanElement parent, FxmlAstLoadListener.XmlAstItem val) {
            return new CallableXmlItemValue(this, val);
        }

        /**
         * Gets the Callable for the definedValue.
         */
        CallableXmlValue getXmlAstDefineElement(XmlAstBeanElement parent,
                FxmlAstLoadListener.XmlAstDefineElement val) {
            return new CallableXmlItemValue(this, val);
        }

        XmlValue getXmlItemValue(XmlMapElement parent, Object value) {
            value = canonicalize(value);
            XmlElement xmlValue = createXmlElementForValue(ModelWrapper.getFor(value), value, null);
            if (xmlValue != null) {
                seen(value);
                xmlValue.setCommented(!isSupported(value));
            }
            return xmlValue;
        }

        /**
         * Picks ObservableList when the value's alias is ObservableList, or when the declared type
         * is an ObservableList. A custom ObservableList implementation keeps its own alias, which
         * may be null.
         */
        private Class<?> getAlternateIterableClassFor(Object value, Type expectedType) {
            Class<?> iterableClass = getIterableType(value);
            if (iterableClass == ObservableList.class) {
                return iterableClass;
            } else {
                if (value instanceof ObservableList) {
                    Utils.println("serializing custom implementation of ObservableList: "
                            + value.getClass());
                    return iterableClass;
                }

                Class<?> expectedClass = getRawTypeClass(expectedType);
                if (expectedClass == null) {
                    return iterableClass;
                } else if (ObservableList.class.isAssignableFrom(expectedClass)) {
                    return ObservableList.class;
                } else {
                    return iterableClass;
                }
            }
        }

        private Class<?> getAlternateMapClassFor(Object value, Type expectedType) {
            Class<?> mapClass = getMapType(value);
            if (mapClass == ObservableMap.class) {
                return mapClass;
            } else {
                if (value instanceof ObservableMap) {
                    Utils.println("serializing custom implementation of ObservableMap: "
                            + value.getClass());
                    return mapClass;
                }

                Class<?> expectedClass = getRawTypeClass(expectedType);
                if (expectedClass == null) {
                    return mapClass;
                } else if (ObservableMap.class.isAssignableFrom(expectedClass)) {
                    return ObservableMap.class;
                } else {
                    return mapClass;
                }
            }
        }

        /**
         * Creates the XmlElement for the value object.
         */
        private XmlElement createXmlElementForValue(
                ModelWrapper modelIterator, Object value, Type expectedTypeIfKnown) {
            final List<String> footerComments = NOFOOTER;
            final Model model = ModelWrapper.getModel(modelIterator);

            XmlElement xmlValue;
            // A null value is written as an Object value element.
            if (value == null) {
                xmlValue = new FxmlValueElement("Object", null, footerComments, this);
            } else if (isReferencing(value)) {
                xmlValue = new FxmlReferenceElement(null, value, footerComments, this);
            } else if (isFxmlElement(value)) {
                xmlValue = new FxmlValueElement(value, footerComments, this);
            } else if (value instanceof Iterable) {
                Class<?> iterableClass = getAlternateIterableClassFor(value, expectedTypeIfKnown);
                // A factory recorded in the model takes precedence over the default FXCollections
                // factory. The assert rejects constant factories, which this branch cannot
                // express.
                if (Model.hasFactory(model) || iterableClass == ObservableList.class) {
                    assert ! Model.isFactoryConstant(model) : "fx:constant not supported here - is it needed?";
                    Class<?> factoryClass = FXCollections.class;
                    String fxFactory = "observableArrayList";
                    if (Model.hasFactory(model)) {
                        factoryClass = Model.getFactoryClass(model);
                        fxFactory = Model.getFactoryName(model);
                    }
                    xmlValue = new XmlIterableElement(factoryClass, fxFactory, value, modelIterator, footerComments, this);
                } else {
                    xmlValue = new XmlIterableElement(iterableClass, value, modelIterator, footerComments, this);
                }
            } else if (value instanceof Map) {
                Class<?> mapClass = getAlternateMapClassFor(value, expectedTypeIfKnown);
                if (Model.hasFactory(model) || mapClass == ObservableMap.class) {
                    assert ! Model.isFactoryConstant(model) : "fx:constant not supported here - is it needed?";
                    Class<?> factoryClass = FXCollections.class;
                    String fxFactory = "observableHashMap";
                    if (Model.hasFactory(model)) {
                        factoryClass = Model.getFactoryClass(model);
                        fxFactory = Model.getFactoryName(model);
                    }
                    xmlValue = new XmlMapElement(factoryClass, fxFactory, (Map)value, modelIterator, footerComments, this);
                    Utils.println(
                            "Element of type ObservableMap cannot be serialized until RT-14343 and DTL-2027 are fixed");
                    // Observable maps are always written commented out.
                    xmlValue.setCommented(true);
                } else {
                    xmlValue = new XmlMapElement((Class<?>) null, (Map)value, modelIterator, footerComments, this);
                }
            } else if (value.getClass().isArray()) {
                // FXML has no form for a raw array value, so the array is listed as items but
                // commented out.
                Utils.println("Can't save " + value + " to XML: actual value is an array");
                xmlValue = new XmlIterableElement(value.getClass().getSimpleName() + "[]",
                        value, modelIterator, footerComments, this);
                xmlValue.setCommented(true);
            } else {
                xmlValue = new XmlBeanElement(value, footerComments, this);
            }
            return xmlValue;
        }

        /**
         * Creates an element for the value.
         */
        private XmlElement createXmlElementForUnknownValue(FxmlAstLoadListener.XmlAstItem value) {
            final List<String> footerComments = NOFOOTER;
            boolean isReferenced = (value instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement) &&
                    isReferenced(value);
            boolean isReferencing = (value instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement) &&
                    isReferencing(value);
            XmlElement xmlValue;
            if (isReferencing) {
                xmlValue = new FxmlAstReferenceElement(null, value, footerComments, this);
            } else {
                // Any item that is not a reference must be a known AST element.
                assert value instanceof FxmlAstLoadListener.XmlAstElement;
                xmlValue = new XmlAstBeanElement((FxmlAstLoadListener.XmlAstElement) value, footerComments, this);
            }
            return xmlValue;
        }

        /**
         * Returns DONTSAVE when the value of prop does not need to be saved,
         * the value otherwise.
         */
        private Object filterValueFor(Prop prop, Object value, ModelWrapper modelIterator) {
            // Read-only iterable with items, none of which are in the model: nothing to save
            if (prop.isIterable() && ! prop.isWritable() &&
                    iterator(value, true).hasNext() && modelIterator != null &&
                    ! modelIterator.hasItems()) {
                // A read-only list cannot be replaced. When it has items but the model records
                // none of them, writing it would add nothing. An empty read-only list falls
                // through and is returned as is.
                return XmlSaveType.DONTSAVE;
            }
            if (prop.isMap() && ! prop.isWritable() && modelIterator != null &&
                    ! modelIterator.hasItems()) {
                return XmlSaveType.DONTSAVE;
            }
            // Read-only map without model: nothing to save
            if (prop.isMap() && ! prop.isWritable() && modelIterator == null) {
                return XmlSaveType.DONTSAVE;
            }
            return value;
        }

        /**
         * Gets the modelIterator based on information from the model.
         */
        private ModelWrapper getModelIteratorFor(final Object containingObj,
                final Prop prop, Object valueInModel) {
            return ModelWrapper.getFor(containingObj, prop, valueInModel);
        }

        /**
         * Creates the XmlElement corresponding to a Prop, wrapping the
         * corresponding value.
         */
        private XmlElement createXmlElementForProp(
                Prop prop, Object containingObject, Object value, ModelWrapper model,
                List<String> headerComments, List<String> footerComments) {
            XmlElement xmlValue;
            // Read-only iterables and maps cannot be set, so they are written as property elements
            // that hold their items directly. Header comments are not supported on these branches,
            // as the asserts require.
            if (prop.isIterable() && ! prop.isWritable()) {
                assert headerComments.isEmpty();
                xmlValue = new XmlIterableElement(
                        prop.getFxmlName(), getIterableType(value),
                        null, value, model, footerComments, this);
            } else if (prop.isArray()) {
                // TODO: requires some builder element
                assert headerComments.isEmpty();
                Utils.println("Can't save " + prop + " to XML: value is an array - a builder would be needed");
                xmlValue = new XmlIterableElement(
                        prop.getFxmlName(), value, model, footerComments, this);
                xmlValue.setCommented(true);
            } else if (prop.isMap() && ! prop.isWritable()) {
                // TODO: deal with header comments!
                assert headerComments.isEmpty(): "Need to implement header comments for Map!";
                xmlValue = new XmlMapElement(
                        prop.getFxmlName(), (Map)value, model, footerComments, this);
            } else if (value.getClass().isArray()) {
                assert headerComments.isEmpty();
                Utils.println("Can't save " + prop + " to XML: actual value is an array");
                xmlValue = new XmlIterableElement(
                        prop.getFxmlName(), value, model, footerComments, this);
                xmlValue.setCommented(true);
            } else {
                // Writable properties wrap a value element. The declared property type is passed
                // on so that ObservableList and ObservableMap can be chosen from it.
                xmlValue = new XmlPropWrapperElement(prop, createXmlElementForValue(model, value, prop.getType()),
                        headerComments, footerComments);
            }
            return xmlValue;
        }

        private boolean isFxmlElement(Object value) {
            if (value == null) {
                return true;
            }

            if (value.getClass().isPrimitive()) {
                return true;
            }

            // Values of these exact classes are written as plain FXML values.
            if (saveAsFxmlValue.contains(value.getClass())) {
                return true;
            }

            // Gradients are value elements unless they are written as literal elements.
            if (value instanceof LinearGradient || value instanceof RadialGradient) {
                // A gradient is written as a value unless it must be written as a literal element.
                if (! isLiteralAsElement(value)) {
                    return true;
                }

                return false;
            }

            // Any other Number subclass is also written as a plain value.
            if (value instanceof Number) {
                return true;
            }

            return false;
        }

        /**
         * True if the value was seen in this pass, already has an id, or has a connectable id.
         */
        private boolean isReferenced(Object value) {
            return seen.get(value) != null || ids.get(value) != null ||
                    isConnectable(value);
        }

        private boolean isReferencing(Object value) {
            boolean isReferencing;
            // Only a value already seen in this pass can be a reference. A value with a
            // connectable id is a reference unless an equal but distinct object was seen under
            // another id.
            if (seen.keySet().contains(value)) {
                String connectableId = getConnectableId(value);
                if (connectableId != null) {
                    isReferencing = ! refNotSame(value, connectableId);
                } else {
                    isReferencing = true;
                }
            } else {
                isReferencing = false;
            }

            return isReferencing;
        }

        private Set<String> duplicates = Utils.newSet();
        private Set<String> generated = Utils.newSet();
        private IdentitySet<ToggleGroup> tgset = IdentitySet.make();

        private final Map<String, List<Object>> connectable = Utils.newMap();

        /**
         * An id maps to every object that claims it, so duplicates can be found later. Most ids
         * have a single object, so a singleton list is stored until a second object arrives.
         */
        private void addConnectable(String id, Object obj) {
            List<Object> list = connectable.get(id);
            if (list == null) {
                list = Collections.singletonList(obj);
            } else {
                // Switch to a list that can change size
                if (list.size() == 1) {
                    list = Utils.newList(list);
                }
                list.add(obj);
            }
            connectable.put(id, list);
        }

        /**
         * If value is referencing or has an id, return the id
         */
        private String getReferenceId(Object value) {
            String connectableId = getConnectableId(value);
            // Returns null for a value that is neither already seen nor carrying its own id, so it
            // is written without an id.
            if (! isReferencing(value) && connectableId == null) {
                return null;
            }
            // The per-pass seen map is checked first, then ids, which keeps ids given in earlier
            // passes.
            String ref = seen.get(value);
            if (ref == null) {
                ref = ids.get(value);
                if (ref == null) {
                    // check if generated id is not already in use
                    if (connectableId == null) {
                        Collection<String> values = ids.values();
                        do {
                            // Used ids are skipped. For example, if ids already holds "x1" and
                            // nextid is 1, the loop chooses "x2" and leaves nextid at 3.
                            ref = "x" + nextid++;
                        } while (values.contains(ref));
                        generated.add(ref);
                        assert ! ids.values().contains(ref);
                    } else {
                        ref = connectableId;
                        // A connectable id outranks a generated id with the same name. Every
                        // object holding the generated id loses its entry and receives a fresh id
                        // in a later pass.
                        if (generated.contains(ref)) {
                            // Find all objects that are using this name!
                            List<Object> toRemove = new ArrayList<>();
                            for (Map.Entry<Object, String> e: ids.entrySet()) {
                                if (e.getValue().equals(ref)) {
                                    toRemove.add(e.getKey());
                                }
                            }
                            for (Object o : toRemove) {
                                ids.remove(o);
                            }
                            generated.remove(ref);
                        }
                        // Warn once per duplicate id
                        if (ids.values().contains(ref)
                                && ! duplicates.contains(ref)) {
                            // id is already in use
                            Utils.println("id \"" + ref + "\" is already used by a different object: "
                                    + "this may lead to unpredictable results when reloading");
                            duplicates.add(ref);
                        }
                        addConnectable(ref, value);
                    }
                    ids.put(value, ref);
                    // A new id forces another pass, so objects written earlier in this pass can
                    // refer to it.
                    this.newrefs.add(ref);
                }
                ref(ref, value);
            }
            // A connectable id is returned even when the recorded ref differs, but only if an
            // equal object was seen under another id, as the assert requires.
            if (connectableId != null) {
                assert connectableId.equals(ref) || refNotSame(value, connectableId);
                return connectableId;
            }
            assert connectableId == null || connectableId.equals(ref);
            return ref;
        }

        String makeUnique(String duplicate) {
            Collection<String> values = ids.values();
            String ref = duplicate;
            // Tries duplicate_x0, duplicate_x1, and so on, and takes the first one not in ids. For
            // example, if "btn_x0" is taken, "btn" becomes "btn_x1". The values collection is a
            // live view of ids.
            for (int id = 0; values.contains(ref = duplicate + "_x" + id++);) {
                // NOP
            }
            printI18NWarning("menu.file.save.duplicate.used", duplicate, ref);
            return ref;
        }

        /**
         * Used when an object is being serialized.
         */
        String getUniqueReferenceId(Object value) {
            String ref = getReferenceId(value);
            // Check if the applied id is duplicate
            if (ref != null && duplicates.contains(ref)) {
                // If our reference is a duplicate, we want to actually
                // apply to the object our freshly generated id
                // instead of the duplicated id
                String newUniqueRef = makeUnique(ref);
                duplicates.remove(ref);
                this.newrefs.add(newUniqueRef);
                List<Object> toChange = new ArrayList<>();
                for (Map.Entry<Object, String> e: seen.entrySet()) {
                    // Keys are matched with equals(), so equal objects seen under the old id are
                    // renamed as well.
                    if (e.getKey().equals(value) && e.getValue().equals(ref)) {
                        toChange.add(e.getKey());
                    }
                }
                for (Object o : toChange) {
                    ref(newUniqueRef, o);
                    // The new id is also written into the model's fx:id, so it persists beyond
                    // this save.
                    Model.withFxId(o, newUniqueRef);
                }
                ids.put(value, newUniqueRef);
                return newUniqueRef;
            }
            return ref;
        }

        /**
         * Returns true if a new pass is needed, i.e. because ids have been
         * generated or because a new pass was forced.
         */
        boolean needsNewPass() {
            return ! newrefs.isEmpty() || forceNewPass;
        }

        /**
         * Only per-pass state is cleared here. ids, generated, duplicates, connectable and nextid
         * are kept, so ids assigned in earlier passes stay stable.
         */
        void resetForNewPass() {
            this.newrefs.clear();
            this.seen.clear();
            this.eqmap.clear();
            this.forceNewPass = false;
        }

        /**
         * Returns a map of fxids.
         */
        public Map<String, List<Object>> getFxIdMap() {
            // Apply generated ids to toggle groups without fx:id
            for (ToggleGroup tg: this.tgset) {
                Model model = Model.get(tg);
                String id = Model.getFxId(model);
                // An explicit fx:id on a toggle group is never overridden. A generated id is
                // applied only when the group was given one as a reference.
                if (id != null) {
                    continue;
                }
                id = this.ids.get(tg);
                if (id == null) {
                    continue;
                }
                Model.withFxId(tg, id);
                addConnectable(id, tg);
            }
            // The map itself cannot be changed, but the lists inside it are the same ones this
            // context keeps updating.
            return Collections.unmodifiableMap(this.connectable);
        }

        /**
         * Guarantees returns a TreeMap
         */
        Map<String, Object> modifiable(Map<String, Object> nodeMeta) {
            // A TreeMap is returned as the same instance, so changes through the result affect the
            // caller's map. Any other map is copied into a key-ordered TreeMap.
            if (nodeMeta instanceof TreeMap) {
                return nodeMeta;
            }
            return new TreeMap<>(nodeMeta);
        }

        /**
         * Returns the design metadata.
         */
        List<CallableXmlValue> getDesignMetadata(Object bean) {
            final List<CallableXmlValue> none = Collections.<CallableXmlValue>emptyList();

            if (! (bean instanceof Node)) {
                return none;
            }
            Node node = (Node) bean;
            Element element = Element.forNode(node);
            if (element == null) {
                return none;
            }
            final Boolean lockSelW = (Boolean) DesignData.LOCK_SEL.get(node);
            final boolean lockSel = lockSelW == null ? false : lockSelW;
            // A missing lock flag counts as unlocked. The root element is never marked as locked.
            if (lockSel && element.getRootElement() != element) {
                return Collections.<CallableXmlValue>singletonList(new XmlMetaLocked().callable());
            }
            return none;
        }

        /**
         * Looks up the alias by exact runtime class. Returns null for values that are not
         * collections or that have no alias.
         */
        private Class<?> getIterableType(Object value) {
            if (!(value instanceof Collection)) {
                return null;
            }
            Class<?> valueClass = value.getClass();
            return collectionAliases.get(valueClass);
        }

        private Class<?> getMapType(Object value) {
            if (!(value instanceof Map)) {
                return null;
            }
            Class<?> valueClass = value.getClass();
            return collectionAliases.get(valueClass);
        }

        XmlAttribute getHandleRef(Object bean) {
            // Handle attributes are written only while migrating.
            if (! migrating) {
                return null;
            }
            @SuppressWarnings("deprecation")
            Handle<?> h = Handle.find(bean);
            if (h == null) {
                return null;
            }
            return new XmlHandleAttribute(h.id());
        }

        /**
         * True when an equal but distinct object was seen under a ref other than connectableId. An
         * equal object with no ref yet also counts as different, because seen.get returns null for
         * it.
         */
        private boolean refNotSame(Object value, String connectableId) {
            IdentitySet<Object> others = eqmap.get(value);
            if (others == null || others.isEmpty()) {
                return false;
            }
            for (Object o : others) {
                String ref = seen.get(o);
                if (o == value) {
                    continue;
                }
                assert value.equals(o);
                if (! connectableId.equals(ref)) {
                    return true;
                }
            }
            return false;
        }

        private boolean wasObjectSeen(String sourceid) {
            // Checks the objects registered under the id first, then falls back to scanning seen
            // for a model whose fx:id matches.
            List<Object> objs = connectable.get(sourceid);
            if (objs != null) {
                for (Object o : objs) {
                    if (seen.containsKey(o)) {
                        return true;
                    }
                }
            }
            for (Map.Entry<Object, String> entry : seen.entrySet()) {
                if (sourceid.equals(Model.getFxId(Model.get(entry.getKey())))) {
                    return true;
                }
            }
            return false;
        }
    }
}
