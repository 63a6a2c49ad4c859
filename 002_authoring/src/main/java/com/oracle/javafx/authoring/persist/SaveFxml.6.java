package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.runtime.CollectionModel;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.PersistenceItem;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.runtime.XmlNestedInstance;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

@CoverageCritical
public final class SaveFxml implements Persistable {

    // ---------------------------------------------------------------------
    // Definitions
    // ---------------------------------------------------------------------
    private final static Map<Type, Class<?>> primitiveWrappers =
            MapBuilder.<Type, Class<?>>make().add(Boolean.TYPE, Boolean.class).add(Character.TYPE, Character.class)
                    .add(Byte.TYPE, Byte.class).add(Short.TYPE, Short.class).add(Integer.TYPE, Integer.class)
                    .add(Long.TYPE, Long.class).add(Float.TYPE, Float.class).add(Double.TYPE, Double.class).build();

    /**
     * Checked against both the declared prop type and the runtime class of the value.
     */
    private final static Set<Type> saveAsAttribute =
            Utils.<Type>newSet(Color.class, Duration.class, LinearGradient.class, RadialGradient.class);

    static final Set<Class<?>> canonicalizedClasses;

    static final IgnoreProperties ignoreProperties;

    private enum XmlSaveType {
        DONTSAVE;
    }

    private abstract static class CallableXmlValue implements Callable<XmlValue> {
        /**
         * A random string, so the sentinel can never equal a real property name.
         */
        private final static String NONAME = UUID.randomUUID().toString();
        private static final XmlValue NOVALUE = new XmlNamedAttribute("foo", NONAME);

        String name = NONAME;
        private XmlValue res = NOVALUE;

        private void setPropName(String name) {
            this.name = name;
        }

        abstract XmlValue get();

        @Override
        public final XmlValue call() {
            // The result is computed at most once and then reused; NOVALUE only marks "not yet
            // computed" and must never come back from get().
            if (res != NOVALUE) {
                return res;
            }
            res = get();
            // Compared by reference: only the exact sentinel instance counts as unset, so any name
            // passed to setPropName is forwarded to the result.
            if (name != NONAME) {
                res.setPropName(name);
            }
            assert res != NOVALUE;
            return res;
        }

    }

    private abstract static class XmlValue {
        abstract void setPropName(String propName);

        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue other);

        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }
    }

    private static final class FxmlRelativeURI extends FxmlControlString {
        FxmlRelativeURI(String uri) {
            super("@", uri);
        }
    }

    private static final class FxmlKey extends FxmlControlString {
        FxmlKey(String key) {
            super("%", key);
        }
    }

    private static final class FxmlEventHandler extends FxmlControlString {
        FxmlEventHandler(String control, String name) {
            super(control, name);
        }

        static Object valueOf(String name) {
            // Requires a non-empty name. The first character is split off as the control prefix
            // only when fxmlControls marks it; otherwise the plain string is returned.
            Character c0 = Character.valueOf(name.charAt(0));
            if (fxmlControls.get(c0)) {
                return new FxmlEventHandler(String.valueOf(c0), name.substring(1));
            }
            return name;
        }
    }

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
        void setPropName(String propName) {
            this.propName = propName;
        }

        @Override
        String getPropName() {
            // Falls back to the attribute name until a prop name is set.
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

    private static final class XmlPropAttribute extends XmlNamedAttribute {
        final Prop prop;
        final Object owner;

        XmlPropAttribute(Prop prop, Object owner, Object value) {
            super(prop.getFxmlName(), value, precision(prop));
            this.owner = owner;
            this.prop = prop;
        }

        /**
         * This attribute always reports prop.toString() as its prop name, so names forwarded by
         * CallableXmlValue have no effect.
         */
        @Override
        void setPropName(String propName) {
            // ignore it!
        }

        @Override
        String getPropName() {
            return prop.toString();
        }

        @Override
        FxmlStream writeAttribute(FxmlStream sb, String attributeName) {
            // Writes a leading space, then name="value".
            sb.append(' ').append(decapitalize(attributeName)).append('=').append('"');
            return writeValue(sb).append('"');
        }

        /**
         * Colour props are written with precision 3; all others use Integer.MAX_VALUE, the same
         * value the two-argument constructor uses.
         */
        static int precision(Prop prop) {
            if (colorProps.contains(prop)) {
                return 3;
            }
            return Integer.MAX_VALUE;
        }
    }


    private final Project project;
    private final File targetFxmlFile;
    private final boolean forceInlineCopy;


    private final class XmlContext {

        /** Objects that have been emitted. */
        private final Map<Object, String> seen = new IdentityHashMap<>();

        private final Map<Object, IdentitySet<Object>> eqmap = Utils.newMap();

        /**
         * Keyed by equality, unlike the identity-keyed seen map.
         */
        private final Map<Object, Object> canonicals = new HashMap<>();

        /** Handler names mapped to the property values that use them. */
        private final Map<String, Set<TargetPropertyValue>> handlers = Utils.newMap();

        /** Parent of each registered child. */
        private final Map<Object, Object> parentMap = Utils.newIdentityMap();

        /**
         * Set when a child turns out to have been emitted under another parent.
         */
        private boolean forceNewPass = false;

        private IdentitySet<ToggleGroup> tgset = IdentitySet.make();

        void registerChildren(Object bean, ContainerComponentDefinition def) {

            Iterator<?> it;
            final Prop prop = def.getIndexedChildProp(bean);
            if (prop == null) {
                if (bean instanceof BorderPane) {
                    List<Object> list = Utils.newList();
                    // EnumSet iterates in the enum's declaration order, not in the order written
                    // here, so the children are collected in ChildName declaration order; absent
                    // (null) positions are skipped.
                    for (ComponentDefinition.ChildName name : EnumSet.of(ComponentDefinition.ChildName.TOP,
                            ComponentDefinition.ChildName.LEFT, ComponentDefinition.ChildName.CENTER,
                            ComponentDefinition.ChildName.RIGHT, ComponentDefinition.ChildName.BOTTOM)) {
                        Object child = def.getNamedChild(bean, name);
                        if (child != null) {
                            list.add(child);
                        }
                    }
                    it = list.iterator();
                } else {
                    Utils.println("*** Warning: no child prop for " + bean);
                    return;
                }
            } else {
                Object value = prop.get(bean);
                if (prop.isIterable()) {
                    it = iterator(value, true);
                } else {
                    it = Collections.singleton(value).iterator();
                }
            }
            while (it.hasNext()) {
                Object child = it.next();
                // A child already emitted under a different parent, or emitted before any parent
                // was registered for it (the lookup then yields null), means the output so far may
                // be wrong, so another pass is requested.
                if (seen.containsKey(child) && parentMap.get(child) != bean) {
                    forceNewPass = true;
                }
                parentMap.put(child, bean);
            }
        }

        /**
         * A registered parent takes precedence; otherwise a Node falls back to the node of its
         * Element's container, and null is returned when neither exists.
         */
        Object lookupConstrainingComponent(Object child) {
            Object parent = parentMap.get(child);
            if (parent != null) {
                return parent;
            } else {
                if (child instanceof Node) {
                    Element e = Element.forNode((Node) child);
                    if (e != null) {
                        Element container = e.getContainer();
                        if (container != null) {
                            return container.getNode();
                        }
                    }
                }
            }
            return null;
        }

        boolean isLiteral(Object obj) {
            return isLiteralValue(obj);
        }

        boolean isSavedAsLiteral(PropUtils.StaticProperty<?, ?, ?> staticProp, Object value) {
            Type type = staticProp.getReturnType();
            if (type == null) {
                return isLiteral(value);
            }
            return isSavedAsLiteral(type, value);
        }

        boolean isSavedAsLiteral(Type propType, Object value) {
            if (isLiteral(value)) {
                // A literal null is always saved as a literal.
                if (value == null) {
                    return true;
                } else {
                    return propClassIsCompatible(propType, value.getClass(), value);
                }
            }
            return false;
        }

        Object getHandler(TargetPropertyValue tpv) {
            // Property values that share the same handler input are grouped under one key.
            Set<TargetPropertyValue> values = handlers.get(tpv.getFxmlInput());
            if (values == null) {
                values = Utils.newSet();
                handlers.put(tpv.getFxmlInput(), values);
            }
            values.add(tpv);
            return FxmlEventHandler.valueOf(tpv.getFxmlInput());
        }

        boolean serializeAsFxCopy(Model model) {
            // A copy is written by reference only when its source was already emitted and inline
            // copies are not forced.
            return ! forceInlineCopy && Model.isCopy(model) && wasObjectSeen(Model.getCopySourceId(model));
        }

        private String getStringListAttributeValue(Model m) {
            assert m == null || m instanceof CollectionModel;
            if (!(m instanceof CollectionModel)) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            // Items are joined with ", "; an empty collection gives an empty string, and a
            // non-collection model gives null.
            String sep = "";
            for (PersistenceItem item : Model.getPersistenceItems(m)) {
                assert item instanceof XmlNestedInstance;
                assert ((XmlNestedInstance) item).getNestedObject() != null;
                sb.append(sep).append(((XmlNestedInstance) item).getNestedObject());
                sep = ", ";
            }
            return sb.toString();
        }

        boolean isSavedAsAttribute(ModelWrapper modelWrapper, Object owner, Prop prop, Object value) {
            if (isSavedAsAttribute(prop.getType(), value)) {
                return true;
            }

            // The string-list attribute form is only for iterable props that are readable and not
            // writable.
            if (!prop.isIterable() || !prop.isReadable() || prop.isWritable()) {
                return false;
            }

            if (SaveFxml.isListOfStrings(prop)) {
                Model m = ModelWrapper.getModel(modelWrapper);
                assert m == null || m instanceof CollectionModel;
                if (!(m instanceof CollectionModel)) {
                    return false;
                }

                Collection<PersistenceItem> col = Model.getPersistenceItems(m);
                Collection<XmlNestedInstance> content =
                        Utils.collection(Utils.<XmlNestedInstance>filter(col, XmlNestedInstance.class));

                if (col.size() != content.size()) {
                    return false;
                }

                for (XmlNestedInstance xn : content) {
                    // An exact class match is required; subclasses of XmlNestedInstance force
                    // element form.
                    if (xn.getClass() != XmlNestedInstance.class) {
                        return false;
                    }

                    try {
                        String s = xn.getNestedObject().toString();
                        // Items are joined with ", " in getStringListAttributeValue, so an item
                        // that holds a comma could not be split back apart.
                        if (s.contains(",")) {
                            return false;
                        }
                        // Any string that converts to a URL forces element form. URI.toURL throws
                        // for a relative URI, so relative paths stay eligible for the attribute.
                        new URI(s).toURL(); // a string that parses as a URL is not saved as an attribute
                        return false;
                    } catch (Exception x) {
                        // not a URL; keep checking
                    }
                }
                // Also reached for an empty list, which is then saved as an attribute.
                return true;
            } else {
                return false;
            }
        }

        boolean isSavedAsAttribute(Type propClass, Object value) {
            // A null value is always written as an attribute.
            if (value == null) {
                return true;
            }
            final Class<?> valueClass = value.getClass();
            if (!saveAsAttribute.contains(propClass) && !saveAsAttribute.contains(valueClass)) {
                return false;
            }
            if (isLiteralAsElement(value)) {
                return false;
            }
            return propClassIsCompatible(propClass, valueClass, value);
        }

        Type wrapper(Type type) {
            if (primitiveWrappers.containsKey(type)) {
                return primitiveWrappers.get(type);
            } else {
                return type;
            }
        }

        /**
         * A String on either side always counts as compatible. Apart from the three Paint cases,
         * no subclass relation is considered.
         */
        boolean propClassIsCompatible(Type propClass, Type valueClass, Object value) {
            if (value == null) {
                return true;
            }
            // Wrapping first makes int and Integer compare equal.
            Type type = wrapper(propClass);
            Type valueType = wrapper(valueClass);
            if (type == valueType) {
                return true;
            }
            if (type == String.class) {
                return true;
            } else if (valueType == String.class) {
                return true;
            } else if (type == Paint.class && valueType == Color.class) {
                return true;
            } else if (type == Paint.class && valueType == LinearGradient.class) {
                return true;
            } else if (type == Paint.class && valueType == RadialGradient.class) {
                return true;
            }
            return false;
        }

        /**
         * Literals are never recorded. A null entry means emitted without a reference name; ref()
         * stores the name.
         */
        void seen(Object obj) {
            if (isLiteral(obj)) {
                return;
            }
            seen.put(obj, null);
            if (obj instanceof ToggleGroup) {
                tgset.add((ToggleGroup) obj);
            }
        }

        void ref(String ref, Object obj) {
            seen.put(obj, ref);
            if (obj instanceof ToggleGroup) {
                tgset.add((ToggleGroup) obj);
            }
            // Each referenced object starts with an identity set that holds at least itself.
            if (!eqmap.containsKey(obj)) {
                eqmap.put(obj, IdentitySet.make());
            }
            eqmap.get(obj).add(obj);
        }

        private boolean isSupported(Object value) {
            // Arrays are unsupported, except double[]; null is supported.
            return value == null || value instanceof double[] || !value.getClass().isArray();
        }

        <T> CallableXmlValue getXmlUrlValue(final T object, final T defaultInstance) {

            final String property;
            final String url;

            if (object instanceof Image) {
                url = Deprecation.getUrl((Image) object);
                property = "url";
            } else if (object instanceof WebView) {
                WebEngine engine = ((WebView) object).getEngine();
                url = (engine == null) ? null : engine.getLocation();
                property = "location";
            } else if (object instanceof Media) {
                url = ((Media) object).getSource();
                property = "source";
            } else if (object instanceof URL) {
                url = ((URL) object).toExternalForm();
                property = "value";
            } else {
                // Only Image, WebView, Media and URL are accepted; each maps to its own property
                // name.
                throw new AssertionError(object);
            }
            // A null or empty URL produces no attribute at all.
            if (url == null || url.isEmpty()) {
                return null;
            } else {
                final boolean mustSaveAsRelative = true;
                // URI.create throws IllegalArgumentException for a malformed URL, and it
                // propagates from here. If no relative form is found, the absolute string is kept
                // as the value.
                URI uri = URI.create(url);
                Object value = url;
                String relative = Utils.makeRelativeToProject(project, uri, targetFxmlFile, mustSaveAsRelative);
                if (relative != null) {
                    value = new FxmlRelativeURI(relative);
                }
                return new XmlNamedAttribute(property, value).callable();
            }
        }

        String getXmlIncludeSource(Model model) {
            String source = Model.getSource(model);
            assert source != null && !source.isEmpty();

            try {
                URI uri = URI.create(source);
                // Sources starting with ".." must be written relative; others only when a relative
                // form exists. Any failure keeps the original source.
                boolean mustSaveAsRelative = source.startsWith("..");
                String relative = Utils.makeRelativeToProject(project, uri, targetFxmlFile, mustSaveAsRelative);
                if (relative != null) {
                    source = relative;
                }
            } catch (Exception x) {
                // keep the source as it is
            }
            return source;
        }

        private Object uncoerce(XmlNestedInstance xmlNestedInstance, Type contentType) {
            Object obj = xmlNestedInstance.getPersistedObject();
            if (!(contentType instanceof Class<?>)) {
                return obj;
            }
            final Class<?> contentClass = (Class<?>) contentType;
            // A String that converts to an absolute URL is turned back into a URL; any other value
            // is returned unchanged.
            if (contentClass == String.class && obj instanceof String) {
                try {
                    return URI.create((String) obj).toURL();
                } catch (Exception x) {
                    // obj is not a valid URl; no problem here
                }
            }
            return obj;
        }

        XmlAttribute getXmlStyleValue(Font font, Font defaultInstance) {
            // fonts are not written as a style attribute
            return null;
        }

        private Class<?> getRawTypeClass(Type type) {
            if (type instanceof Class<?>) {
                return (Class<?>) type;
            } else if (type instanceof ParameterizedType) {
                Type rawType = ((ParameterizedType) type).getRawType();
                // Guards against endless recursion. For example, List<String> gives List.class;
                // wildcards and type variables give null.
                if (rawType != type) {
                    return getRawTypeClass(rawType);
                }
            }
            return null; // other kinds of Type are not handled
        }

        public boolean isI18NKey(TargetPropertyValue tpv) {
            return (tpv != null && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.I18NKEY && tpv.getFxmlInput() != null && ! tpv
                    .getFxmlInput().isEmpty());
        }

        public boolean isEventHandler(TargetPropertyValue tpv) {
            return (tpv != null && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.HANDLER && tpv.getFxmlInput() != null && !tpv.getFxmlInput().isEmpty());
        }

        public boolean isBinding(TargetPropertyValue tpv) {
            return (tpv != null && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.BINDINGS && tpv.getFxmlInput() != null && !tpv.getFxmlInput().isEmpty());
        }

        public boolean isSpecial(TargetPropertyValue tpv) {
            return (tpv != null && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.SPECIAL && tpv.getFxmlInput() != null && !tpv.getFxmlInput().isEmpty());
        }

        public boolean isDollar(TargetPropertyValue tpv) {
            return isSpecial(tpv) && tpv.getFxmlInput().startsWith("$");
        }

        public boolean isValue(TargetPropertyValue tpv) {
            // Requires a non-null tpv, unlike the other classifiers.
            return tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.VALUE;
        }

        /**
         * Special inputs starting with "$" are treated as plain values; other special inputs take
         * the special path.
         */
        public boolean isHandledAsValue(TargetPropertyValue tpv) {
            return isValue(tpv) || (isSpecial(tpv) && isDollar(tpv));
        }

        public boolean isHandledAsSpecial(TargetPropertyValue tpv) {
            return isSpecial(tpv) && !isDollar(tpv);
        }

        public boolean isModelEmpty(TargetPropertyValue tpv) {
            // Values of unknown type never count as empty; a missing model does.
            if (tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.UNKNONW_TYPE_VALUE) {
                return false;
            }
            Model model = tpv.getValueModel();
            if (model == null) {
                return true;
            }
            return model.getPersistenceItems().isEmpty();
        }

        public XmlValue makeFxmlKey(Prop prop, Object containingObj, String key) {
            // Exactly one leading "%" is required; it is stripped because FxmlKey adds the "%"
            // prefix itself, so "%title" becomes FxmlKey("title").
            assert key.startsWith("%") && !key.startsWith("%%");
            return new XmlPropAttribute(prop, containingObj, new FxmlKey(key.substring(1)));
        }

        public XmlValue makeFxmlKey(PropUtils.StaticProperty<?, ?, ?> staticProp, String key) {
            assert key.startsWith("%") && !key.startsWith("%%");
            return new XmlConstraintAttribute(staticProp, new FxmlKey(key.substring(1)));
        }

        CallableXmlValue getXmlValue(ModelProperty prop, TargetPropertyValue tpv, Object containingObj,
                                     Object defaultInstance) {
            if (prop.isProp()) {
                return getXmlValue(prop, prop.getProp(), tpv, containingObj, defaultInstance);
            } else if (prop.isLayoutConstraint()) {
                assert (containingObj instanceof Node);
                return getXmlValue(prop.getLayoutConstraint(), tpv, (Node) containingObj);
            } else if (prop.isStaticProp()) {
                return getXmlValue(prop.getStaticProp(), tpv, containingObj);
            } else {
                assert false : "Unknown property type for: " + prop;
                return null;
            }
        }

        private CallableXmlValue getXmlValue(ModelProperty property, Prop prop, TargetPropertyValue tpv,
                                             Object containingObj, Object defaultInstance) {
            assert property.isProp();
            // DONTSAVE marks "write nothing" so that null stays a real value that can be saved.
            Object value = XmlSaveType.DONTSAVE;
            if (ignoreProperties.ignore(containingObj, prop.name)) {
                value = XmlSaveType.DONTSAVE;
            } else if (tpv != null) {
                value = tpv.getValue();
                final boolean isModelEmpty = isModelEmpty(tpv);
                // Applies only when the model is empty. Because && binds tighter than ||, the
                // value is dropped when it is handled as a value and equals the default, or when
                // it is unserializable, or when it has no element.
                if (isModelEmpty && (isHandledAsValue(tpv) && propIsSame(prop, value, defaultInstance)
                        || skipUnserializable(containingObj, prop, value) || hasNoElement(prop, value))) {
                    value = XmlSaveType.DONTSAVE;
                }
            } else if (!canHaveModelProperties(containingObj) && toBeSaved(prop, containingObj, defaultInstance)) {
                value = prop.get(containingObj);
                if (hasNoElement(prop, value)) {
                    value = XmlSaveType.DONTSAVE;
                }
            }

            if (value == XmlSaveType.DONTSAVE) {
                return null;
            }

            if (tpv != null && isHandledAsValue(tpv) && tpv.isContainerControlled()) {
                // no initial values for container-controlled values that are saved as values
                return null;
            }

            // Canonicalized before the model iterator is looked up, so the lookup sees the shared
            // instance.
            value = canonicalize(value);

            ModelWrapper modelIterator = getModelIteratorFor(containingObj, prop, value);
            // The filter can also reject the value.
            value = filterValueFor(prop, value, modelIterator);
            if (value == XmlSaveType.DONTSAVE) {
                return null;
            }

            final Object val = value;
            return new CallableXmlPropValue(this, containingObj, tpv, prop, val, modelIterator);
        }

        /**
         * Values of the listed classes are merged by equals/hashCode into the first instance seen,
         * so the identity maps used later treat equal values as one object. Only exact classes
         * match; subclasses are returned unchanged.
         */
        Object canonicalize(Object value) {
            if (value == null) {
                return null;
            }
            if (canonicalizedClasses.contains(value.getClass())) {
                Object canonical = canonicals.get(value);
                if (canonical == null) {
                    canonical = value;
                    canonicals.put(value, value);
                }
                return canonical;
            }
            return value;
        }

        CallableXmlValue getXmlValue(PropUtils.LayoutConstraint<?> staticProp, TargetPropertyValue tpv, Node bean) {
            return getStaticPropXmlValue(staticProp, tpv, bean);
        }

        CallableXmlValue getXmlValue(PropUtils.FxmlStaticProperty staticProp, TargetPropertyValue tpv, Object bean) {
            return getStaticPropXmlValue(staticProp, tpv, bean);
        }

        private Object getModelValueFor(TargetPropertyValue tpv, Node bean, PropUtils.LayoutConstraint<?> constraint) {
            Object value = XmlSaveType.DONTSAVE;
            Object container = lookupConstrainingComponent(bean);
            if (container != null && tpv != null) {
                final ComponentDefinition def = ComponentDictionary.lookupDefinition(container.getClass());
                // A value is taken only when the container's definition declares this constraint;
                // a null value is not saved.
                if (def instanceof ContainerComponentDefinition
                        && ((ContainerComponentDefinition) def).getLayoutConstraints().contains(constraint)) {
                    ModelProperty.of(constraint);
                    value = tpv.getValue();
                    if (value == null) {
                        value = XmlSaveType.DONTSAVE;
                    }
                }
            }
            return value;
        }
    }
}
