package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.runtime.CollectionModel;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.MapModel;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.PersistenceItem;
import com.oracle.javafx.authoring.runtime.XmlNestedInstance;
import com.oracle.javafx.authoring.runtime.XmlPersistenceItem;
import com.oracle.javafx.authoring.runtime.XmlUnknownNestedInstance;
import com.oracle.javafx.authoring.util.Utils;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@CoverageCritical
public final class SaveFxml implements Persistable {

    public static final String XMLNS = "http://javafx.com/fxml";
    public static final String FX_ID = FxmlData.qualified("id");
    public static final String FX_FACTORY = FxmlData.qualified("factory");
    public static final String FX_CONTROLLER = FxmlData.qualified("controller");
    public static final String FX_VALUE = FxmlData.qualified("value");
    public static final String FX_INCLUDE = FxmlData.qualified("include");
    public static final String FX_DEFINE = FxmlData.qualified("define");
    public static final String FX_ROOT = FxmlData.qualified("root");
    static final List<String> NOFOOTER;

    public abstract static class XmlPreservedElement {

        abstract CallableXmlValue get(XmlContext context);

        boolean isScript() {
            return false;
        }

    }

    private abstract static class CallableXmlValue
            implements Callable<XmlValue> {

        // Sentinels: no property name set yet, and value not computed yet.
        private static final String NONAME = UUID.randomUUID().toString();
        /**
         * NOVALUE and NONAME are compared by reference, so no value or name a caller supplies can
         * be mistaken for them.
         */
        private static final XmlValue NOVALUE =
                new XmlNamedAttribute("foo", NONAME);
        String name = NONAME;
        private XmlValue res = NOVALUE;

        private void setPropName(String name) {
            this.name = name;
        }

        abstract XmlValue get();

        @Override
        public final XmlValue call() {
            // Memoizes: get() runs once and later calls return the cached result. A null result is
            // cached too, since only NOVALUE means "not computed". If get() throws, res stays
            // NOVALUE and the next call retries.
            if (res != NOVALUE) {
                return res;
            }
            res = get();
            // The name is applied only if setPropName was called before the first call; a name set
            // afterwards never reaches the cached result.
            if (name != NONAME) {
                res.setPropName(name);
            }
            assert res != NOVALUE;
            return res;
        }
    }

    private static abstract class XmlValue {

        abstract void setPropName(String propName);

        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue obj);

        /**
         * Wraps an already computed value, so calling it does no further work.
         */
        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }
    }

    private static class XmlNamedAttribute
            extends XmlAttribute {

        final String name;
        String propName;

        XmlNamedAttribute(String name, Object value) {
            this(name, value, Integer.MAX_VALUE);
        }

        XmlNamedAttribute(String name, Object value, int precision) {
            super(value, precision);
            this.name = name;
            this.propName = null;
        }

        @Override
        String getName() {
            return name;
        }

        @Override
        void setPropName(String propName) {
            this.propName = propName;
        }

        @Override
        String getPropName() {
            // Falls back to the attribute's own name when no property name was set.
            if (propName == null) {
                return name;
            } else {
                return propName;
            }
        }

        List<String> getPackageNames() {
            return Collections.emptyList();
        }

    }

    private static class XmlUnknownAttribute
            extends XmlNamedAttribute {

        public XmlUnknownAttribute(FxmlAstLoadListener.XmlAstAttribute attr) {
            super(attr.name, attr.value);
        }

        @Override
        String escapeValue(String valueString) {
            // Values copied from a loaded document are escaped with escapeSpecials instead of the
            // inherited escaping.
            return escapeSpecials(valueString);
        }

    }

    private static class XmlComment
            extends XmlContent {

        private final String comment;

        XmlComment(FxmlAstLoadListener.XmlAstComment comment) {
            this(comment.comment);
        }

        XmlComment(String comment) {
            this.comment = comment;
        }

        // Inside a commented-out block the markers are spaced out, since XML
        // comments cannot be nested.
        FxmlStream writeComment(FxmlStream sb, boolean commenting) {
            if (commenting) {
                sb.append("< ! - -");
            } else {
                sb.append("<!--");
            }
            sb.append(comment);
            if (commenting) {
                sb.append("- - >\n");
            } else {
                sb.append("-->\n");
            }
            return sb;
        }

        /**
         * Equal when both are comments with the same text; two null texts count as equal.
         */
        public boolean valueEquals(XmlValue obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SaveFxml.XmlComment other = (SaveFxml.XmlComment) obj;
            if ((this.comment == null) ? (other.comment != null)
                    : !this.comment.equals(other.comment)) {
                return false;
            }
            return true;
        }

    }

    private static class XmlAstBeanElement
            extends XmlElement {

        final FxmlAstLoadListener.XmlAstElement xmlAstValue;

        XmlAstBeanElement(FxmlAstLoadListener.XmlAstElement xmlAstValue,
                List<String> footerComments,
                XmlContext context) {
            this(xmlAstValue.name, xmlAstValue, footerComments, context);
        }

        XmlAstBeanElement(String tagName,
                FxmlAstLoadListener.XmlAstElement xmlAstValue,
                List<String> footerComments,
                XmlContext context) {
            super(tagName, null, footerComments, context);
            this.xmlAstValue = xmlAstValue;
        }

        @Override
        String getTagName() {
            // The tag written is always the AST element's name, whatever tagName was passed to the
            // constructor.
            return xmlAstValue.name;
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            // Comments of AST elements travel among their children, so no header comments are
            // produced here.
            Deque<XmlComment> comments = Utils.newDeque();
            return comments;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            // Children are added first, in document order, and attributes are appended after them.
            // Child kinds not matched below give null and are dropped.
            Deque<CallableXmlValue> toBeSaved = Utils.newDeque();
            for (FxmlAstLoadListener.XmlAstItem item : xmlAstValue.children) {
                CallableXmlValue xmlValue = null;
                if (item instanceof FxmlAstLoadListener.XmlAstComment) {
                    xmlValue = new XmlComment(
                            (FxmlAstLoadListener.XmlAstComment) item).callable();
                } else if (item instanceof FxmlAstLoadListener.XmlAstScript) {
                    xmlValue = new XmlScriptElement(
                            (FxmlAstLoadListener.XmlAstScript) item).callable();
                } else if (item instanceof FxmlAstLoadListener.XmlAstPropertyElement) {
                    xmlValue = context.getXmlAstPropertyValue(this, item);
                } else if (item instanceof FxmlAstLoadListener.XmlAstUnknownStaticPropertyElement) {
                    xmlValue = context.getXmlAstPropertyValue(this, item);
                } else if (item instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement) {
                    // A null parent means the item is written outside any iterable element.
                    xmlValue = context.getXmlUnknownItemValue(null, item);
                } else if (item instanceof FxmlAstLoadListener.XmlAstInstanceElement) {
                    xmlValue = context.getXmlItemValue((XmlIterableElement) null,
                            ((FxmlAstLoadListener.XmlAstInstanceElement) item).bean);
                } else if (item instanceof FxmlAstLoadListener.XmlAstIncludeElement) {
                    xmlValue = context.getXmlItemValue((XmlIterableElement) null,
                            ((FxmlAstLoadListener.XmlAstIncludeElement) item).bean);
                } else if (item instanceof FxmlAstLoadListener.XmlAstCopyElement) {
                    xmlValue = context.getXmlItemValue((XmlIterableElement) null,
                            ((FxmlAstLoadListener.XmlAstCopyElement) item).bean);
                } else if (item instanceof FxmlAstLoadListener.XmlAstReference) {
                    xmlValue = context.getXmlItemValue((XmlIterableElement) null,
                            ((FxmlAstLoadListener.XmlAstReference) item).bean);
                } else if (item instanceof FxmlAstLoadListener.XmlAstDefineElement) {
                    xmlValue = context.getXmlAstDefineElement(this,
                            (FxmlAstLoadListener.XmlAstDefineElement) item);
                }
                if (xmlValue != null) {
                    toBeSaved.add(xmlValue);
                }
            }
            for (FxmlAstLoadListener.XmlAstAttribute attr : xmlAstValue.attributes) {
                String ref = attr.getReferencedId();
                CallableXmlValue attrValue = null;
                // An attribute that refers to another object is written inline only when the
                // context is not already referencing it. The object then becomes a property
                // element named after the attribute.
                if (ref != null) {
                    Object referencedObj = attr.getReferencedValue();
                    if (referencedObj != null) {
                        context.isReferenced(referencedObj);
                        boolean isReferencing = context.isReferencing(referencedObj);
                        if (!isReferencing) {
                            // The referenced object is written inline, wrapped
                            // in a property element named after the attribute.
                            XmlElement wrappee;
                            if (referencedObj instanceof FxmlAstLoadListener.XmlAstItem) {
                                assert referencedObj instanceof FxmlAstLoadListener.XmlAstItem;
                                wrappee = new XmlAstBeanElement(
                                        (FxmlAstLoadListener.XmlAstElement) referencedObj,
                                        NOFOOTER, context);
                            } else {
                                wrappee = new XmlBeanElement(referencedObj,
                                        NOFOOTER, context);
                            }
                            XmlWrapperElement elt = new XmlWrapperElement(
                                    attr.name, wrappee, NOFOOTER, NOFOOTER);
                            attrValue = elt.callable();
                            context.seen(referencedObj);
                        }
                    }
                }
                // Attributes are kept verbatim in three cases: no reference, an unresolved
                // referenced object, or an object that is already referenced.
                if (attrValue == null) {
                    attrValue = new XmlUnknownAttribute(attr).callable();
                }
                toBeSaved.add(attrValue);
            }
            return toBeSaved;
        }

    }

    private static final class XmlRootElement
            extends XmlBeanElement {

        private final String rootClassName;
        private final String controllerClass;

        XmlRootElement(Object bean, XmlContext context, String rootClassName,
                String controllerClass) {
            super(bean, NOFOOTER, context);
            this.rootClassName = rootClassName;
            this.controllerClass = controllerClass;
            // The root is never written as a copy itself; isCopyInlined follows the model.
            this.isCopy = false;
            this.isCopyInlined = Model.isCopy(model);
        }

        @Override
        String getTagName() {
            // Tag precedence: factory class, then fx:root, then fx:include, then the class name.
            if (Model.hasFactory(model)) {
                return getTagName(Model.getFactoryClass(model));
            }
            if (Model.isFxRoot(model)) {
                return FX_ROOT;
            }
            if (Model.isIncluded(model)) {
                return FX_INCLUDE;
            }
            // Nested class names use "." in place of "$". For example, "a.Outer$Inner" becomes
            // "a.Outer.Inner".
            return rootClassName.contains("$")
                    ? rootClassName.replace("$", ".") : rootClassName;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> values = super.computeXmlValues();
            if (Model.isFxRoot(model)) {
                // The fx:root type attribute goes in front of all other values; xmlns and the
                // controller are appended after them.
                values.addFirst(new XmlNamedAttribute("type",
                        Model.getFxRootType(model)).callable());
            }
            values.add(XmlAttribute.XMLNS.callable());
            // A null or empty controller class writes no fx:controller attribute.
            if (controllerClass != null && !controllerClass.isEmpty()) {
                values.add(new XmlNamedAttribute(FX_CONTROLLER, controllerClass)
                        .callable());
            }
            return values;
        }

    }

    private static final class XmlDefineElement
            extends XmlElement {

        final List<PersistenceItem> content;
        final List<String> headerComments;

        public XmlDefineElement(List<String> headerComments,
                List<PersistenceItem> content,
                XmlContext context) {
            super(FX_DEFINE,
                    null, Collections.emptyList(), context);
            this.content = content;
            this.headerComments = headerComments;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> res = Utils.newDeque();
            // A preserved element wins over the item's type. Items that match neither branch are
            // not written.
            for (PersistenceItem item : content) {
                XmlPreservedElement preserved = item.getXmlPreservedElement();
                if (preserved != null) {
                    res.add(preserved.get(context));
                } else if (item instanceof XmlNestedInstance) {
                    res.add(context.getXmlItemValue((XmlIterableElement) null,
                            ((XmlNestedInstance) item).getPersistedObject()));
                } else if (item instanceof XmlUnknownNestedInstance) {
                    res.add(context.getXmlUnknownItemValue((XmlIterableElement) null,
                            ((XmlUnknownNestedInstance) item).getUnknownObject()));
                }
            }
            return res;
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            return makeXmlCommentsFor(headerComments);
        }

    }

    private static class XmlIterator<T extends XmlValue>
            extends Utils.SelectIterator<CallableXmlValue, XmlValue> {

        XmlIterator(final Iterator<CallableXmlValue> it) {
            super(it, XmlValue.class);
        }

        @Override
        protected boolean selected(final CallableXmlValue value) {
            // Evaluating here forces the value. A null result is removed from the underlying
            // iterator, so it is never handed out. The second call in get() returns the cached
            // value.
            final XmlValue res = value.call();
            if (res == null) {
                remove();
            }
            return res != null;
        }

        @Override
        protected XmlValue get(final CallableXmlValue value) {
            return value.call();
        }

    }

    static final class ArrayIterator
            implements Iterator<Object> {

        final Object array;
        int index = 0;
        final int length;

        ArrayIterator(Object array) {
            this.array = array;
            // A null array iterates as empty. The length is fixed at construction.
            this.length = array == null ? 0 : Array.getLength(array);
        }

        @Override
        public boolean hasNext() {
            return index < length;
        }

        @Override
        public Object next() {
            // Exhaustion raises ArrayIndexOutOfBoundsException rather than NoSuchElementException.
            if (index >= length) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            return Array.get(array, index++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet");
        }

    }

    /**
     * Returns null for a value that is neither Iterable nor an array when fail is false. A Map is
     * not Iterable, so it falls here too.
     */
    public static Iterator<?> iterator(Object bean, boolean fail) {
        Iterator<?> it;
        if (bean instanceof Iterable) {
            it = ((Iterable) bean).iterator();
        } else if (bean != null && bean.getClass().isArray()) {
            it = new ArrayIterator(bean);
        } else {
            if (fail) {
                // A null bean with fail set throws with an empty message.
                throw new IllegalArgumentException(bean == null ? ""
                        : bean.getClass() + ": " + String.valueOf(bean)
                        + " is not iterable - model: " + Model.get(bean));
            }
            it = null;
        }
        return it;
    }

    private static final class ModelWrapper
            implements Iterable<PersistenceItem> {

        final Prop prop;
        final Model model;
        final Object bean;
        private String propName;
        private final Iterable<PersistenceItem> iterable;
        // SaveFxml.class marks a content type that is not computed yet.
        private Type contentType = SaveFxml.class;

        private ModelWrapper(Prop prop, Model model, Object bean) {
            assert bean != null || model != null;
            this.prop = prop;
            this.model = model;
            this.bean = bean;
            // The items are collected once, at construction, so later changes to the bean are not
            // reflected.
            this.iterable = iterable();
        }

        public boolean hasItems() {
            // Each call creates a fresh iterator, so hasItems does not consume anything.
            return iterable.iterator().hasNext();
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        public String getPropName() {
            // A property's FXML name takes precedence over a name set with setPropName.
            return prop == null ? propName : prop.getFxmlName();
        }

        private Iterable<PersistenceItem> iterable() {
            // Only a bean with no collection or map model and no property is walked directly.
            // Scripts come first, then the bean's items, then the other preserved elements.
            if (!(model instanceof CollectionModel) && !(model instanceof MapModel)
                    && prop == null) {
                Iterator<?> it = SaveFxml.iterator(bean, false);
                if (it == null) {
                    return Collections.emptyList();
                }
                // Scripts come first, then the bean's items, then the other
                // preserved elements.
                List<PersistenceItem> values = Utils.newList();
                for (XmlPersistenceItem item : XmlPersistenceItem.filter(
                        Model.getPersistenceItems(model))) {
                    if (item.getXmlPreservedElement().isScript()) {
                        values.add(item);
                    }
                }
                boolean done = false;
                while (it.hasNext()) {
                    // The warning is printed only when assertions are enabled, and then at most
                    // once, because done keeps the result of Utils.println. The assert also fails
                    // unless that call returns true.
                    assert done || (done = Utils.println(
                            "Warning: no model for iterable property " + getPropName()));
                    Object itemValue = it.next();
                    // Items for which hasNoElement holds are left out of the saved content.
                    if (hasNoElement(null, itemValue)) {
                        continue;
                    }
                    values.add(new XmlNestedInstance(bean, itemValue));
                }
                for (XmlPersistenceItem item : XmlPersistenceItem.filter(
                        Model.getPersistenceItems(model))) {
                    if (!item.getXmlPreservedElement().isScript()) {
                        values.add(item);
                    }
                }
                return values;
            }
            return Model.getPersistenceItems(model);
        }

        @Override
        public Iterator<PersistenceItem> iterator() {
            // Under assertions, a non-map wrapper around a bean that is neither Iterable nor an
            // array fails here with IllegalArgumentException.
            assert model instanceof MapModel || SaveFxml.iterator(bean, true) != null;
            return iterable.iterator();
        }

        private Object uncoerce(XmlContext context,
                XmlNestedInstance xmlNestedInstance) {
            // The content type is resolved lazily and only once. Null is a valid result, so
            // SaveFxml.class marks "not yet computed".
            if (contentType == SaveFxml.class) {
                if (prop != null) {
                    // For an iterable property, the type of its elements is used; otherwise the
                    // property's own type.
                    contentType = prop.isIterable()
                            ? Prop.getListContentTypeFor(prop) : prop.getType();
                } else if (bean instanceof Iterable) {
                    contentType = Prop.getListContentTypeFor(bean.getClass());
                } else {
                    contentType = null;
                }
            }
            return context.uncoerce(xmlNestedInstance, contentType);
        }

        public static Model getModel(ModelWrapper modelIterator) {
            if (modelIterator == null) {
                return null;
            }
            return modelIterator.model;
        }

        static ModelWrapper getFor(Object value) {
            if (value == null) {
                return null;
            }
            Model model = Model.get(value);
            return new ModelWrapper(null, model, value);
        }

        public static ModelWrapper getFor(Object containingObj, Prop prop,
                Object valueInModel) {
            // An iterable property still gets a wrapper when its value is null; a non-iterable one
            // does not.
            if (!prop.isIterable() && valueInModel == null) {
                return null;
            }
            return new ModelWrapper(prop,
                    Model.getModelForProp(containingObj, prop, valueInModel),
                    valueInModel);
        }

        private static Object uncoerce(ModelWrapper model, XmlContext context,
                XmlNestedInstance xmlNestedInstance) {
            // Without a wrapper, the persisted object is used uncoerced.
            return model == null
                    ? xmlNestedInstance.getPersistedObject()
                    : model.uncoerce(context, xmlNestedInstance);
        }

    }

    private static final class XmlIterableElement
            extends XmlElement {

        private final Class<?> collectionClass;
        private final String factory;
        private final ModelWrapper model;

        XmlIterableElement(String tagName,
                Object value,
                ModelWrapper model,
                List<String> footerComments,
                XmlContext context) {
            this(tagName, value != null ? value.getClass() : null, null, value,
                    model, footerComments, context);
        }

        XmlIterableElement(Class<?> collectionClass,
                Object value,
                ModelWrapper model,
                List<String> footerComments,
                XmlContext context) {
            this(null, collectionClass, null, value, model, footerComments, context);
        }

        XmlIterableElement(Class<?> collectionClass,
                String factory,
                Object value,
                ModelWrapper model,
                List<String> footerComments,
                XmlContext context) {
            this(null, collectionClass, factory, value, model, footerComments, context);
        }

        XmlIterableElement(String tagName,
                Class<?> collectionClass,
                String factory,
                Object value,
                ModelWrapper model,
                List<String> footerComments,
                XmlContext context) {
            super(tagName, value, footerComments, context);
            this.collectionClass = collectionClass;
            this.factory = factory;
            this.model = model;
            // The wrapper must be non-null and wrap the same bean as this element.
            assert model.bean == bean;
        }

        @Override
        Class<?> getBeanClass() {
            return collectionClass != null ? collectionClass : super.getBeanClass();
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            return SaveFxml.getHeaderComments(Model.get(bean));
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> values = Utils.newDeque();
            Iterator<PersistenceItem> it = model.iterator();
            // The factory attribute precedes the items, and fx:id is appended last, only when the
            // bean is referenced.
            if (factory != null) {
                values.add(new XmlNamedAttribute(FX_FACTORY, factory).callable());
            }
            while (it.hasNext()) {
                PersistenceItem item = it.next();
                CallableXmlValue xmlItem = null;
                if (item.getXmlPreservedElement() != null) {
                    xmlItem = item.getXmlPreservedElement().get(context);
                } else if (item instanceof XmlNestedInstance) {
                    Object itemValue = ModelWrapper.uncoerce(model, context,
                            (XmlNestedInstance) item);
                    xmlItem = context.getXmlItemValue(this, itemValue);
                    if (xmlItem != null) {
                        // Each item takes this element's property name.
                        xmlItem.setPropName(getPropName());
                    }
                } else if (item instanceof XmlUnknownNestedInstance) {
                    xmlItem = context.getXmlUnknownItemValue(this,
                            ((XmlUnknownNestedInstance) item).getUnknownObject());
                    if (xmlItem != null) {
                        xmlItem.setPropName(getPropName());
                    }
                }
                if (xmlItem != null) {
                    values.addLast(xmlItem);
                }
            }
            if (isReferenced()) {
                values.add(new XmlNamedAttribute(FX_ID,
                        context.getReferenceId(bean)).callable());
            }
            return values;
        }

        @Override
        void setPropName(String propName) {
            // The name is stored in the wrapper and is used only when the wrapper has no property.
            model.setPropName(propName);
        }

    }

    private static final class CallableXmlEntry
            extends CallableXmlValue {

        final XmlMapElement map;
        final Object obj, key;

        public CallableXmlEntry(final XmlMapElement map, final Object obj,
                final Object key) {
            super();
            assert map != null;
            this.map = map;
            this.obj = obj;
            this.key = key;
        }

        /**
         * Evaluates the value of `obj` as an entry of the map.
         */
        @Override
        public XmlValue get() {
            final XmlMapElement map2 = map;
            final XmlContext context = map2.context;
            final XmlValue value
                    = context
                    .getXmlItemValue(map2, obj);

            final XmlElement entry;
            // An element value is wrapped in an element named after the key, keeping the element's
            // commented state.
            if (value instanceof XmlElement) {
                final XmlElement item = (XmlElement) value;
                entry = new XmlWrapperElement(String.valueOf(key), item,
                        NOFOOTER, NOFOOTER);
                entry.setCommented(item.isCommented());
            } else if (value instanceof XmlAttribute) {
                final XmlAttribute item = (XmlAttribute) value;
                entry = new XmlWrapperElement(String.valueOf(key), obj,
                        item, NOFOOTER, NOFOOTER, context);
            } else {
                final XmlAttribute item = new XmlNamedAttribute(FX_VALUE,
                        obj);
                entry = new XmlWrapperElement(String.valueOf(key), obj, item,
                        NOFOOTER, NOFOOTER, context);
                entry.setCommented(true);
                if (key instanceof String) {
                    Utils.println(
                            "Key " + key + " skipped: associated value is not supported: " + obj);
                }
            }
            // A String key that is a valid FXML id with a String value becomes a plain key="value"
            // attribute, discarding the wrapper built above. Any key that is not such an id leaves
            // the entry in place but commented out.
            if (key instanceof String && Utils.isValidFxmlId(
                    (String) key)) {
                if (obj instanceof String) {
                    return new XmlNamedAttribute((String) key, (String) obj);
                }
            } else {
                Utils.println("Key " + key
                        + " skipped: only keys of type String which"
                        + " are valid Java Identifiers are supported");
                entry.setCommented(true);
            }
            // The entry is named after the map's property name.
            entry.setPropName(map2.getPropName());
            return entry;
        }

    }

}
