package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.PersistenceItem;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.runtime.XmlMapEntry;
import com.oracle.javafx.authoring.runtime.XmlPersistenceItem;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.Utils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import javafx.scene.paint.Color;
import javafx.util.Duration;

@CoverageCritical
public final class SaveFxml implements Persistable {

    public static final String FX_ID = FxmlData.qualified("id");
    public static final String FX_FACTORY = FxmlData.qualified("factory");
    public static final String FX_VALUE = FxmlData.qualified("value");
    public static final String FX_REFERENCE = FxmlData.qualified("reference");
    /**
     * Maps each primitive type to its wrapper class. isLiteralValue uses it to treat boxed
     * primitives as literals.
     */
    private static final Map<Type, Class<?>> primitiveWrappers = MapBuilder.make().
            add(Boolean.TYPE, Boolean.class).add(Character.TYPE, Character.class).
            add(Byte.TYPE, Byte.class).add(Short.TYPE, Short.class).
            add(Integer.TYPE, Integer.class).add(Long.TYPE, Long.class).
            add(Float.TYPE, Float.class).add(Double.TYPE, Double.class).
            build();
    /**
     * Shared empty-comment value. It is used for both header and footer comments when a property
     * has no TargetPropertyValue.
     */
    static final List<String> NOFOOTER;
    private static final Deque<XmlComment> NOCOMMENTS;

    private abstract static class XmlValue {

        abstract void setPropName(String name);

        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue value);

        /**
         * Wraps a value that is already built, so it can sit in the same deques as values computed
         * lazily.
         */
        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }
    }

    /*
     * Computes an XmlValue lazily and caches the result.
     */
    private abstract static class CallableXmlValue implements Callable<XmlValue> {

        /**
         * NONAME is compared by reference, not by equals. Only this exact instance means "no name
         * set", and a random UUID keeps it from matching a real property name by chance.
         */
        private static final String NONAME = UUID.randomUUID().toString();
        /**
         * NOVALUE is a sentinel meaning "not computed yet". Because null is not the sentinel, a
         * null result from get() is also kept.
         */
        private static final XmlValue NOVALUE = new XmlNamedAttribute("foo", NONAME);
        String name = NONAME;
        private XmlValue res = NOVALUE;

        private void setPropName(String name) {
            this.name = name;
        }

        abstract XmlValue get();

        @Override
        public final XmlValue call() {
            // get() runs at most once per instance. Later calls return the cached result, so any
            // side effects in get(), such as context.seen(...), happen only once.
            if (res != NOVALUE) {
                return res;
            }
            res = get();
            // The property name is applied only after computing, because the value does not exist
            // until get() returns.
            if (name != NONAME) {
                res.setPropName(name);
            }
            assert res != NOVALUE;
            return res;
        }
    }

    private final static class XmlKnownValue extends CallableXmlValue {

        final XmlValue value;

        public XmlKnownValue(XmlValue value) {
            this.value = value;
        }

        @Override
        XmlValue get() {
            return value;
        }
    }

    private static final class FxmlReferenceId extends FxmlControlString {

        FxmlReferenceId(String id) {
            // A reference is a control string with control "$" and the reference id as its name.
            super("$", id);
        }
    }

    private static final class FxmlBinding extends FxmlControlString {

        FxmlBinding(String control, String name) {
            super(control, name);
        }

        /**
         * The name must be non-empty, because charAt(0) throws on "". If fxmlControls marks the
         * first character, that character becomes the control and the rest becomes the name. For
         * example, "#x" gives control "#" and name "x". Otherwise the text is returned unchanged
         * as a String.
         */
        static Object valueOf(String name) {
            Character firstChar = name.charAt(0);
            if (fxmlControls.get(firstChar)) {
                return new FxmlBinding(String.valueOf(firstChar), name.substring(1));
            } else {
                return name;
            }
        }
    }

    private static final class FxmlSpecial extends FxmlControlString {

        FxmlSpecial(String control, String name) {
            super(control, name);
        }

        static Object valueOf(String name) {
            Character firstChar = name.charAt(0);
            if (fxmlControls.get(firstChar)) {
                return new FxmlBinding(String.valueOf(firstChar), name.substring(1));
            } else {
                return name;
            }
        }
    }

    /*
     * An attribute known by its name and its value.
     */
    private static class XmlNamedAttribute extends XmlAttribute {

        final String name;
        String propName;

        XmlNamedAttribute(String name, Object value) {
            this(name, value, Integer.MAX_VALUE);
        }

        XmlNamedAttribute(String name, Object value, int precision) {
            super(value, precision);
            this.name = name;
        }

        @Override
        String getName() {
            return name;
        }

        @Override
        void setPropName(String name) {
            this.propName = name;
        }

        @Override
        String getPropName() {
            // Until setPropName is called, the property name is the attribute name itself.
            if (propName == null) {
                return name;
            }
            return propName;
        }

        @Override
        List<String> getPackageNames() {
            return Collections.emptyList();
        }
    }

    private static class XmlComment extends XmlContent {

        private final String comment;

        XmlComment(FxmlAstLoadListener.XmlAstComment comment) {
            this(comment.comment);
        }

        XmlComment(String comment) {
            this.comment = comment;
        }

        /**
         * XML comments cannot nest, and "--" may not appear inside one. When this comment sits
         * inside an element that is itself commented out, the markers are written with spaces so
         * they do not end the outer comment early.
         */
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

        @Override
        public boolean valueEquals(XmlValue obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final XmlComment other = (XmlComment) obj;
            // Two comments with null text count as equal.
            if ((this.comment == null) ? (other.comment != null) : !this.comment.equals(other.comment)) {
                return false;
            }
            return true;
        }
    }

    /**
     * XmlElement used to serialize a map, optionally with an explicit base
     * class and an fx:factory attribute.
     */
    private final static class XmlMapElement extends XmlElement {

        final Map<?, ?> map;
        final ModelWrapper modelIterator;
        private final Class<?> baseClass;
        private final String factory;

        XmlMapElement(Class<?> baseClass, Map<?, ?> value, ModelWrapper modelIterator, List<String> footerComments, XmlContext context) {
            this(null, baseClass, null, value, modelIterator, footerComments, context);
        }

        XmlMapElement(Class<?> baseClass, String factory, Map<?, ?> value, ModelWrapper modelIterator, List<String> footerComments, XmlContext context) {
            this(null, baseClass, factory, value, modelIterator, footerComments, context);
        }

        XmlMapElement(String tagName, Class<?> baseClass, String factory, Map<?, ?> value, ModelWrapper modelIterator, List<String> footerComments, XmlContext context) {
            super(tagName, value, footerComments, context);
            this.baseClass = baseClass;
            this.factory = factory;
            this.map = (Map<?, ?>) value;
            this.modelIterator = modelIterator;
        }

        XmlMapElement(String tagName, Map<?, ?> value, ModelWrapper modelIterator, List<String> footerComments, XmlContext context) {
            // The map's runtime class becomes the base class. With a null map the base class is
            // null, and getBeanClass falls back to the superclass.
            this(tagName, value != null ? value.getClass() : null, null, value, modelIterator, footerComments, context);
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            return SaveFxml.getHeaderComments(Model.get(bean));
        }

        /**
         * Attribute order is: fx:factory first, then the persistence items in iterator order, then
         * fx:id last.
         */
        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            final Iterator<PersistenceItem> it = modelIterator.iterator();
            if (factory != null) {
                values.add(new XmlNamedAttribute(FX_FACTORY, factory).callable());
            }
            while (it.hasNext()) {
                final PersistenceItem item = it.next();
                CallableXmlValue xmlItem = null;
                // A preserved XML element takes priority over the item's own data. If it yields
                // null, nothing is added for that item.
                if (item instanceof XmlPersistenceItem && item.getXmlPreservedElement() != null) {
                    xmlItem = item.getXmlPreservedElement().get(context);
                } else if (item instanceof XmlMapEntry) {
                    final XmlMapEntry entry = (XmlMapEntry) item;
                    final String key = entry.getKey();
                    Object obj = entry.getValue();
                    values.addLast(new CallableXmlEntry(this, obj, key));
                } else {
                    assert false : "Unexpected persistence item in map (" + (map != null ? map.getClass() : "-") + "): " + item;
                }
                if (xmlItem != null) {
                    values.addLast(xmlItem);
                }
            }
            if (isReferenced()) {
                values.add(new XmlNamedAttribute(FX_ID, context.getReferenceId(bean)).callable());
            }
            return values;
        }

        @Override
        Class<?> getBeanClass() {
            return baseClass != null ? baseClass : super.getBeanClass();
        }
    }

    private static class XmlWrapperElement extends XmlElement {

        final XmlValue wrappee;
        final List<String> headerComments;

        /**
         * A null list of header comments becomes an empty list, so computeXmlValues can iterate
         * without a null check.
         */
        XmlWrapperElement(String tagName, XmlElement wrappee, List<String> headerComments, List<String> footerComments) {
            super(tagName, wrappee.bean, footerComments, wrappee.context);
            this.wrappee = wrappee;
            this.headerComments = headerComments == null ? Collections.<String>emptyList() : headerComments;
        }

        XmlWrapperElement(String tagName, Object bean, XmlAttribute wrappee, List<String> headerComments, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);
            this.wrappee = wrappee;
            this.headerComments = headerComments == null ? Collections.<String>emptyList() : headerComments;
        }

        /*
         * The header comments of a wrapper are written as its content in
         * computeXmlValues.
         */
        @Override
        Deque<XmlComment> getHeaderComments() {
            return NOCOMMENTS;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            // Header comments are written as content ahead of the wrapped value, which is why
            // getHeaderComments returns no comments.
            for (String c : headerComments) {
                values.add(new XmlKnownValue(new XmlComment(c)));
            }
            if (wrappee != null) {
                // The wrapped value takes the wrapper's property name, so it is written under the
                // wrapper's name.
                wrappee.setPropName(getPropName());
                values.add(new XmlKnownValue(wrappee));
            }
            return values;
        }
    }

    final static class XmlPropWrapperElement extends XmlWrapperElement {

        final Prop prop;

        XmlPropWrapperElement(Prop prop, XmlElement wrappee, List<String> headerComments, List<String> footerComments) {
            super(prop.getFxmlName(), wrappee, headerComments, footerComments);
            this.prop = prop;
        }

    }

    private static final class XmlConstraintWrapperElement extends XmlWrapperElement {

        final PropUtils.StaticProperty<?, ?, ?> constraint;

        XmlConstraintWrapperElement(PropUtils.StaticProperty<?, ?, ?> constraint, XmlElement wrappee, List<String> headerComments, List<String> footerComments) {
            super(constraint.getFxmlName(), wrappee, headerComments, footerComments);
            this.constraint = constraint;
        }

        @Override
        List<String> getPackageNames() {
            // With no owner type, the wrapper's own package list is returned unchanged. Otherwise
            // the owner type's package is appended to a copy of that list.
            if (constraint.getOwnerType() == null) {
                return super.getPackageNames();
            }
            final List<String> packages = new ArrayList<>(super.getPackageNames());
            packages.add(constraint.getOwnerType().getPackage().getName());

            return Collections.unmodifiableList(packages);
        }

    }

    /*
     * Element written with an fx:value attribute.
     */
    private static final class FxmlValueElement extends XmlElement {

        FxmlValueElement(Object bean, List<String> footerComments, XmlContext context) {
            this(null, bean, footerComments, context);
        }

        FxmlValueElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            return SaveFxml.getHeaderComments(Model.get(bean));
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            // fx:value always comes first. fx:id follows only when something refers to this bean.
            values.addLast(new XmlNamedAttribute(FX_VALUE, bean).callable());
            if (isReferenced()) {
                values.addLast(new XmlNamedAttribute(FX_ID, context.getReferenceId(bean)).callable());
            }
            return values;
        }

        @Override
        String getTagName() {
            if (tagName != null) {
                return tagName;
            }
            return super.getTagName();
        }
    }

    /*
     * fx:reference element pointing to an already written value.
     */
    private static class FxmlReferenceElement extends XmlElement {

        FxmlReferenceElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            // The source attribute carries the unique reference id of a value written elsewhere.
            values.add(new XmlNamedAttribute("source", context.getUniqueReferenceId(bean)).callable());
            return values;
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            return NOCOMMENTS;
        }

        @Override
        String getTagName() {
            // The tag is always fx:reference, whatever tag name was passed in.
            return FX_REFERENCE;
        }
    }

    private static final class FxmlAstReferenceElement extends FxmlReferenceElement {

        final FxmlAstLoadListener.XmlAstItem xmlAstValue;

        FxmlAstReferenceElement(String tagName, FxmlAstLoadListener.XmlAstItem bean, List<String> footerComments, XmlContext context) {
            // The bean is null here, and the id is looked up by the AST item instead.
            super(tagName, null, footerComments, context);
            xmlAstValue = bean;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            values.add(new XmlNamedAttribute("source", context.getUniqueReferenceId(xmlAstValue)).callable());
            return values;
        }
    }

    public static boolean isLiteralValue(Object obj) {
        // The null check comes first, so the later getClass() calls are never made on null. Colors
        // count as literals only when they are standard colors. double[] also counts as a literal.
        return obj == null
                || obj instanceof Number
                || obj instanceof Boolean
                || obj.getClass().isPrimitive()
                || obj instanceof Duration
                || obj instanceof String
                || obj instanceof Color && isStandardColor((Color) obj)
                || obj instanceof Enum
                || obj instanceof double[]
                || primitiveWrappers.containsValue(obj.getClass());
    }

    /*
     * Callable for a property value
     */
    private final static class CallableXmlPropValue extends CallableXmlValue {

        final Object val;
        final XmlContext context;
        final TargetPropertyValue tpv;
        final Prop prop;
        final Object containingObj;
        final ModelWrapper modelWrapper;

        public CallableXmlPropValue(XmlContext context, Object containingObj, TargetPropertyValue tpv, Prop prop, Object val, ModelWrapper modelIterator) {
            this.val = val;
            this.context = context;
            this.tpv = tpv;
            this.prop = prop;
            this.containingObj = containingObj;
            this.modelWrapper = modelIterator;
        }

        @Override
        public XmlValue get() {
            Object value = val;

            boolean isReferenced = context.isReferenced(value);
            boolean isReferencing = context.isReferencing(value);
            boolean isSupported = context.isSupported(value);

            /*
             * Values with header or footer comments are saved as elements so
             * the comments can be kept, except for i18n keys, event handlers,
             * bindings and special values.
             */
            XmlValue xmlValue = null;
            // With no TargetPropertyValue, both comment lists are empty, so only the value itself
            // decides the form.
            List<String> footerComments = tpv == null ? NOFOOTER : tpv.getFooterComments();
            List<String> headerComments = tpv == null ? NOFOOTER : tpv.getHeaderComments();
            // Branch order matters. i18n keys, event handlers, bindings and special values are
            // written from the raw FXML input and ignore comments. Every later branch except the
            // element ones requires both comment lists to be empty, so any comment forces element
            // form.
            if (context.isI18NKey(tpv)) {
                // value is replaced by the FXML input, so seen(...) below records the input rather
                // than the property value.
                value = tpv.getFxmlInput();
                xmlValue = context.makeFxmlKey(prop, containingObj, tpv.getFxmlInput());
            } else if (context.isEventHandler(tpv)) {
                value = tpv.getFxmlInput();
                xmlValue = new XmlPropAttribute(prop, containingObj, context.getHandler(tpv));
            } else if (context.isBinding(tpv)) {
                value = tpv.getFxmlInput();
                xmlValue = new XmlPropAttribute(prop, containingObj, FxmlBinding.valueOf(tpv.getFxmlInput()));
            } else if (context.isHandledAsSpecial(tpv)) {
                value = tpv.getFxmlInput();
                xmlValue = new XmlPropAttribute(prop, containingObj, FxmlSpecial.valueOf(tpv.getFxmlInput()));
            } else if (isSupported && context.isSavedAsLiteral(prop.getType(), value) && footerComments.isEmpty() && headerComments.isEmpty()) {
                xmlValue = new XmlPropAttribute(prop, containingObj, value);
            } else if (isReferencing && isSupported && footerComments.isEmpty() && headerComments.isEmpty()) {
                String ref = context.getUniqueReferenceId(value);
                xmlValue = new XmlPropAttribute(prop, containingObj, new FxmlReferenceId(ref));
            } else if (value instanceof FxmlAstLoadListener.XmlAstElement) {
                xmlValue = new XmlWrapperElement(prop.getFxmlName(), new XmlAstBeanElement((FxmlAstLoadListener.XmlAstElement) value, NOFOOTER, context), headerComments, footerComments);
            } else if (isReferenced && isSupported) {
                XmlElement referencedElement = context.createXmlElementForValue(modelWrapper, value, prop.getType());
                xmlValue = new XmlPropWrapperElement(prop, referencedElement, headerComments, footerComments);
            } else if (isSupported && context.isSavedAsAttribute(modelWrapper, containingObj, prop, value) && footerComments.isEmpty() && headerComments.isEmpty()) {
                // An iterable property saved as an attribute is written as the string list built
                // from its model, not as the collection itself.
                if (prop.isIterable()) {
                    value = context.getStringListAttributeValue(ModelWrapper.getModel(modelWrapper));
                }

                xmlValue = new XmlPropAttribute(prop, containingObj, value);
            } else {
                xmlValue = context.createXmlElementForProp(prop, containingObj, value, modelWrapper, headerComments, footerComments);
            }
            // A value is marked seen only when some output was produced for it.
            if (xmlValue != null) {
                context.seen(value);
            }
            // Elements for unsupported values are still emitted, but marked as commented out.
            if (xmlValue instanceof XmlElement) {
                ((XmlElement) xmlValue).setCommented(!isSupported);
            }
            return xmlValue;

        }
    }

    /*
     * Callable for a static property value
     */
    private final static class CallableXmlStaticPropValue extends CallableXmlValue {

        final XmlContext context;
        final TargetPropertyValue tpv;
        final PropUtils.StaticProperty<?, ?, ?> staticProp;
        final Object val;

        public CallableXmlStaticPropValue(XmlContext context, TargetPropertyValue tpv, PropUtils.StaticProperty<?, ?, ?> staticProp, Object val) {
            this.context = context;
            this.tpv = tpv;
            this.staticProp = staticProp;
            this.val = val;
        }

        @Override
        public XmlValue get() {
            // The value is canonicalized first, so the reference checks and seen(...) work on the
            // canonical object shared by equal values.
            Object value = context.canonicalize(val);

            boolean isReferenced = context.isReferenced(value);
            boolean isReferencing = context.isReferencing(value);
            boolean isSupported = context.isSupported(value);

            /*
             * Values with header or footer comments are saved as elements so
             * the comments can be kept, except for i18n keys and special
             * values.
             */
            XmlValue xmlValue = null;
            List<String> footerComments = tpv == null ? NOFOOTER : tpv.getFooterComments();
            List<String> headerComments = tpv == null ? NOFOOTER : tpv.getHeaderComments();
            // Static properties have no event-handler or binding branches. Any value that matches
            // no attribute form is always written as a wrapper element.
            if (context.isI18NKey(tpv)) {
                value = tpv.getFxmlInput();
                xmlValue = context.makeFxmlKey(staticProp, tpv.getFxmlInput());
            } else if (context.isHandledAsSpecial(tpv)) {
                value = tpv.getFxmlInput();
                xmlValue = new XmlConstraintAttribute(staticProp, FxmlSpecial.valueOf(tpv.getFxmlInput()));
            } else if (isSupported && context.isSavedAsLiteral(staticProp, value) && footerComments.isEmpty() && headerComments.isEmpty()) {
                xmlValue = new XmlConstraintAttribute(staticProp, value);
            } else if (isReferencing && isSupported && footerComments.isEmpty() && headerComments.isEmpty()) {
                xmlValue = new XmlConstraintAttribute(staticProp, new FxmlReferenceId(context.getUniqueReferenceId(value)));
            } else if (isReferenced && isSupported) {
                XmlElement referencedElement = context.createXmlElementForValue(ModelWrapper.getFor(value), value, staticProp.getReturnType());
                xmlValue = new XmlConstraintWrapperElement(staticProp, referencedElement, headerComments, footerComments);
            } else if (isSupported && context.isSavedAsAttribute(staticProp.getReturnType(), value) && footerComments.isEmpty() && headerComments.isEmpty()) {
                xmlValue = new XmlConstraintAttribute(staticProp, value);
            } else {
                XmlElement constraintElement = context.createXmlElementForValue(ModelWrapper.getFor(value), value, staticProp.getReturnType());
                xmlValue = new XmlConstraintWrapperElement(staticProp, constraintElement, headerComments, footerComments);
            }
            if (xmlValue != null) {
                context.seen(value);
            }
            if (xmlValue instanceof XmlElement) {
                ((XmlElement) xmlValue).setCommented(!isSupported);
            }

            return xmlValue;
        }
    }

    /* let's turn a list item into an XmlElement */
    private final static class CallableXmlItemValue extends CallableXmlValue {

        final XmlContext context;
        final Object val;

        public CallableXmlItemValue(XmlContext

                context, Object val) {
            this.val = val;
            this.context = context;
            assert context != null;
        }

        @Override
        XmlValue get() {
            XmlElement xmlValue;
            // AST items are not canonicalized. Among them, only unknown instance elements are
            // marked seen.
            if (val instanceof FxmlAstLoadListener.XmlAstItem) {
                xmlValue = context.createXmlElementForUnknownValue((FxmlAstLoadListener.XmlAstItem) val);
                if (val instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement && xmlValue != null) {
                    context.seen(val);
                }
            } else {
                Object value = context.canonicalize(val);
                // A null type is passed because a list item has no declaring property type.
                xmlValue = context.createXmlElementForValue(ModelWrapper.getFor(value), value, null);
                if (xmlValue != null) {
                    context.seen(value);
                    xmlValue.setCommented(!context.isSupported(value));
                }
            }

            return xmlValue;
        }
    }

    private final class XmlContext {

        /*
         * Tracks which reference values have already been seen. It's possible
         * for one value to be seen as several, equal objects.
         */
        private final Map<Object, String> seen = new IdentityHashMap<>();

        /*
         * Map where the key is the canonical value for an eqset and the value
         * is the eqset.
         */
        private final Map<Object, IdentitySet<Object>> eqmap = Utils.newMap();

        /*
         * This map maps every value that is referenced to a canonical value.
         */
        private final Map<Object, Object> canonicals = new HashMap<>();

        /*
         * This map maps every canonical value to the automatically generated id.
         */
        private final Map<Object, String> ids = new HashMap<>();

        /*
         * This set contains the set of ids that have been generated.
         */
        private final Set<String> newrefs = new HashSet<>();

        /*
         * Next number used when generating reference ids.
         */
        private int nextid = 1;
        private final Map<String, Set<TargetPropertyValue>> handlers = Utils.newMap();

        /**
         * Keyed by identity, so equal children are kept apart.
         */
        private final Map<Object, Object> parentMap = Utils.newIdentityMap();

        /*
         * Indicates that a new round must be generated.
         */
        private boolean forceNewPass = false;
    }
}
