package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelPropertyList;
import com.oracle.javafx.authoring.runtime.PersistenceItem;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.runtime.XmlNestedInstance;
import com.oracle.javafx.authoring.runtime.XmlUnknownNestedInstance;
import com.oracle.javafx.authoring.util.Fonts;
import com.oracle.javafx.authoring.util.Utils;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.media.Media;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;

/**
 * Generate SaveFXML from in-memory object tree
 */
@CoverageCritical
final public class SaveFxml implements Persistable {

    public static final String FX_ID = FxmlData.qualified("id");
    public static final String FX_INCLUDE = FxmlData.qualified("include");
    public static final String FX_COPY = FxmlData.qualified("copy");

    static final Comparator<ModelProperty> modelPropCompare;
    static final List<String> NOFOOTER;
    private static final Deque<XmlComment> NOCOMMENTS;

    /** Base of the values written into the FXML output. */
    private static abstract class XmlValue {

        abstract void setPropName(String name);

        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue obj);

        CallableXmlValue callable() { return new XmlKnownValue(this); }
    }

    abstract static private class CallableXmlValue implements Callable<XmlValue> {

        /**
         * A random UUID string is the "no name" sentinel and is compared by reference. A name
         * passed to setPropName, even one with the same text, is always treated as a real name.
         */
        private static final String NONAME = UUID.randomUUID().toString();
        private static final XmlValue NOVALUE = new XmlNamedAttribute("foo", NONAME);
        String name = NONAME;
        private XmlValue res = NOVALUE;
        abstract XmlValue get();
        
        private void setPropName(String name) { this.name = name; }

        /** Computes the value on the first call and caches it afterwards.
         * @return the cached xml value
         */
        @Override
        final public XmlValue call() {
            // Only the NOVALUE sentinel marks "not yet computed". After the first call the same
            // result is returned every time, including a null one.
            if (res != NOVALUE) {return res;}
            res = get();
            // The property name is applied only here, on the first call. setPropName must
            // therefore be called before call(); a later call changes the field but not the cached
            // value.
            if (name != NONAME) {
                res.setPropName(name);
            }
            assert res != NOVALUE;
            return res;
        }
    }

    public abstract static class XmlPreservedElement {
        abstract CallableXmlValue get(XmlContext context);

        boolean isScript() {
            return false;
        }
    }
    
    private static final class XmlKnownValue extends CallableXmlValue {
        final XmlValue value;
        public XmlKnownValue(XmlValue value) {
            this.value = value;
        }

        @Override
        XmlValue get() {
            return value;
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
        String getName() { return name; }

        @Override
        void setPropName(String propName) { this.propName = propName; }

        @Override
        String getPropName() {
            if (propName == null) {
                return name;
            } else {
                return propName;
            }
        }

        @Override
        List<String> getPackageNames() {
            return Collections.<String>emptyList();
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
         * Names set by callers are ignored; the property name always comes from prop.toString().
         */
        @Override
        void setPropName(String propName) {}

        @Override
        String getPropName() {return prop.toString();}

        @Override
        FxmlStream writeAttribute(FxmlStream sb, String attributeName) {
            sb.append(' ').append(decapitalize(attributeName)).append('=').append('"');
            return writeValue(sb).append('"');
        }

        /**
         * Color properties are written with precision 3. All others use Integer.MAX_VALUE, the
         * same value the two-argument XmlNamedAttribute constructor passes.
         */
        static int precision(Prop prop) {
            if (SaveFxml.colorProps.contains(prop)) {
                return 3;
            }
            return Integer.MAX_VALUE;
        }
    }

    /** Values inside of elements or other element-like structures */
    private abstract static class XmlContent extends XmlValue {

        String propName;

        private XmlContent() {
        }

        @Override
        void setPropName(String propName) {
            this.propName = propName;
        }

        @Override
        String getPropName() {
            return propName;
        }

        @Override
        List<String> getPackageNames() {
            return Collections.<String>emptyList();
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
         * Places an XML Comment onto the stream.
         *
         * @param sb FxmlStream
         * @param commenting
         * @return FxmlStream
         */
        FxmlStream writeComment(FxmlStream sb, boolean commenting) {
            // In commenting mode the delimiters are spaced out because XML forbids "--" inside a
            // comment. This lets the text sit inside an enclosing comment without ending it early.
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
            // Two null comments count as equal.
            if ((this.comment == null) ? (other.comment != null) : !this.comment.equals(other.comment)) {
                return false;
            }
            return true;
        }
    }

    private abstract static class XmlElement extends XmlContent {
        final Object bean;
        final Class<?> beanClass;
        final XmlContext context;
        final String tagName;
        boolean commented = false;
        private final List<String> footerComments;

        XmlElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            this.bean = bean;
            this.beanClass = bean==null? null : bean.getClass();
            this.context = context;
            this.tagName = tagName;
            // A null footer becomes the shared empty NOFOOTER, so getXmlValues needs no null
            // check.
            this.footerComments = (footerComments == null) ? NOFOOTER : footerComments;
        }

        /**
         * A nested class gets its binary name with '$' turned into '.', so p.Outer$Inner becomes
         * "p.Outer.Inner". A top-level class gets its simple name, and its package is reported by
         * getPackageName.
         */
        String getTagName(Class<?> c) {
            Class<?> e = c.getEnclosingClass();
            if (e != null) {
                return c.getName().replace("$", ".");
            } else {
                return c.getSimpleName();
            }
        }

        String getTagName() {
            if (tagName != null) {
                return tagName;
            }
            return getTagName(getBeanClass());
        }

        String getPackageName() {
            // Only tags starting with an upper-case letter report a package. A dotted nested-class
            // name in a lower-case package reports none. A class with no Package also yields null.
            if (getBeanClass() != null && Character.isUpperCase(getTagName().codePointAt(0))) {
                Package p = getBeanClass().getPackage();
                return p == null? null : p.getName();
            }
            return null;
        }

	@Override
        List<String> getPackageNames() {
            String packageName = getPackageName();
            if (packageName == null) {
                return Collections.<String>emptyList();
            }
            return Collections.singletonList(packageName);
        }

        Class<?> getBeanClass() { return beanClass; }

        abstract Deque<CallableXmlValue> computeXmlValues();

        abstract Deque<XmlComment> getHeaderComments();

        final Deque<CallableXmlValue> getXmlValues() {
            Deque<CallableXmlValue> values = computeXmlValues();
            // Footer comments always come after every computed value.
            if (!footerComments.isEmpty()) {
                for (XmlComment x : makeXmlCommentsFor(footerComments)) {
                    values.add(new XmlKnownValue(x));
                }
            }
            return values;
        }

        boolean isReferenced() { return context.isReferenced(bean); }

        boolean isCommented() { return commented; }

        void setCommented(boolean commented) { this.commented = commented; }

        @Override
        String getPropName() {
            if (propName == null) {
                return getTagName();
            } else {
                 return propName;
            }
        }

        @Override
        public String toString() {
            return "<" + getTagName() + " bean=" + bean + "/>";
        }

	@Override
        boolean valueEquals(XmlValue other) {
            if (!(other instanceof XmlElement)) {
                return false;
            }
            XmlElement elmt = (XmlElement) other;
            // Same bean, including both null, is equal. Otherwise both must be non-null and
            // equal().
            if (bean == elmt.bean) {
                return true;
            }
            if (bean == null || elmt.bean == null) {
                return false;
            }
            return bean.equals(elmt.bean);
        }
    }

    /** Factory method to create XmlComments for list of comments
     * @param comments
     * @return deque of XmlElement Comments
     */
    static Deque<XmlComment> makeXmlCommentsFor(List<String> comments) {
        // Empty input returns the one shared NOCOMMENTS deque, so callers must not add to the
        // result.
        if (comments.isEmpty()) {
            return SaveFxml.NOCOMMENTS;
        }
        Deque<XmlComment> toBeSaved = Utils.newDeque(comments.size());
        for (String comment : comments) {
            toBeSaved.add(new XmlComment(comment));
        }
        return toBeSaved;
    }

    /** XmlComment Factory for Model
     * @param model
     * @return collection of XmlElement Comments
     */
     static  Deque<XmlComment> getHeaderComments(Model model) {
        final List<String> comments = Model.getHeaderComments(model);
        return makeXmlCommentsFor(comments);
    }
    
   /**
     * Element written for a bean, with its properties and nested items.
     */
    private static class XmlBeanElement extends XmlElement {

        /**
         * The comparator fixes the output order of properties and also decides which properties
         * count as duplicates.
         */
        final Set<ModelProperty> propSet = new TreeSet<>(modelPropCompare);
        final Model model;
        final ModelPropertyList modelProperties;
        final List<PersistenceItem> items;
        boolean hasDefaultValue;
        boolean isCopy;
        boolean isCopyInlined;
        final ComponentDefinition definition;

        XmlBeanElement(Object bean, List<String> footerComments, XmlContext context) {
            this(null, bean, footerComments, context);
        }

        XmlBeanElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);

            model = Model.get(bean);
            modelProperties = ModelPropertyList.get(bean);
            items = Model.getPersistenceItemsFor(bean);
            // isCopy and isCopyInlined never both hold. A copy is inlined only when the context
            // will not write it as fx:copy.
            isCopy = context.serializeAsFxCopy(model);
            isCopyInlined = !isCopy && Model.isCopy(model);
            definition = ComponentDictionary.lookupDefinition(bean.getClass(), false);

            if (isCopyInlined) {
                context.printI18NWarning("menu.file.save.inlined.copy",
                        Model.getCopySourceId(model));
            }

            // This must run after model, items and isCopyInlined are set, because initPropSet
            // reads all three.
            initPropSet();
            
            if (definition instanceof ContainerComponentDefinition) {
                context.registerChildren(bean, (ContainerComponentDefinition) definition);
            }

        }
        private void initPropSet() {
            boolean canHaveModel = canHaveModelProperties(bean);
            // Beans without model properties, and inlined copies, take every Prop of their class.
            // Their changed values are not listed in the persistence items.
            boolean addProps = !canHaveModel || isCopyInlined;
            if (canHaveModel) {
                for (PersistenceItem p : items) {
                    assert p.getBean() == bean || p.getBean() == null || p.getBean() instanceof FxmlObject;
                    // Only items for this bean feed the property set. Items with a null or
                    // FxmlObject bean stay in items for the nested-content passes.
                    if (p.getBean() != bean) {
                        continue;
                    }
                    final TargetPropertyValue tpv = p.getTargetPropertyValue();
                    if (tpv == null) {
                        continue;
                    }
                    // Any item targeting the default property makes nested instances be written as
                    // element content.
                    if (tpv.getFxmlInputType()
                            == TargetPropertyValue.FxmlInputType.AT_DEFAULT_PROPERTY) {
                        hasDefaultValue = true;
                    }
                    propSet.add(tpv.getProperty());
                }
            }
            if (addProps) {
                final Map<String, Prop> propMap = Prop.propsInClass(getBeanClass());
                for (Prop p : propMap.values()) {
                    propSet.add(ModelProperty.of(p));
                }
            }
        }

        @Override
        String getTagName() {
            if (Model.hasFactory(model)) {
                return getTagName(Model.getFactoryClass(model));
            } else if (Model.isIncluded(model)) {
                return FX_INCLUDE;
            } else if (isCopy) {
                return FX_COPY;
            }
            return super.getTagName(beanClass);
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            Deque<XmlComment> comments = SaveFxml.getHeaderComments(model);
            if (isCopyInlined) {
                // An empty result is the shared NOCOMMENTS deque, so it is replaced before adding.
                // Adding to it would leak the comment into every later element. A non-empty result
                // is a fresh deque and is safe to extend.
                if (comments.isEmpty()) {
                    comments = Utils.newDeque(1);
                }
                comments.add(new XmlComment(" was originally fx:copy source=\""
                        + Model.getCopySourceId(model) + "\" "));
            }
            return comments;
        }
        @Override
        Deque<CallableXmlValue> computeXmlValues() {

            final Class<Object> type = (Class<Object>) getBeanClass();
            // Values equal to those of this default instance are left out of the output.
            final Object defaultInstance = defaultInstanceForBean(null, bean, type, true);

            Deque<CallableXmlValue> toBeSaved = Utils.newDeque();

            // The factory, include or copy source attribute is added before any property value.
            if (Model.hasFactory(model)) {
                toBeSaved.add(new XmlNamedAttribute(
                        Model.getFactoryAttribute(model),
                        Model.getFactoryName(model)).callable());
            } else if (Model.isIncluded(model)) {
                toBeSaved.add(new XmlNamedAttribute(
                        "source", context.getXmlIncludeSource(model)).callable());
            } else if (isCopy) {
                toBeSaved.add(new XmlNamedAttribute("source", Model.getCopySourceId(model)).callable());
            }
            // With a style value, the family name and the style are written together. Otherwise
            // the persistent name is written only if the name differs from the default.
            if (bean instanceof javafx.scene.text.Font) {
                XmlAttribute xmlValue = context.getXmlStyleValue((javafx.scene.text.Font) bean, (javafx.scene.text.Font) defaultInstance);
                if (xmlValue != null) {
                    XmlAttribute xmlNameValue = new XmlPropAttribute(PropUtils.Font_NAME, bean, ((javafx.scene.text.Font) bean).getFamily());
                    toBeSaved.add(xmlNameValue.callable());
                    toBeSaved.add(xmlValue.callable());
                    xmlValue.setPropName("Font.style");
                } else if (!propIsSame(PropUtils.Font_NAME, ((javafx.scene.text.Font) bean).getName(), defaultInstance)) {
                    toBeSaved.add(new XmlPropAttribute(PropUtils.Font_NAME, bean, Fonts.getPersistentName((Font) bean)).callable());
                }

            } else if (bean instanceof Image) {
                final CallableXmlValue xmlValue = context.getXmlUrlValue((Image) bean, (Image) defaultInstance);
                if (xmlValue != null) {
                    toBeSaved.add(xmlValue);
                    xmlValue.setPropName("Image.url");
                }

            } else if (bean instanceof WebView) {
                final CallableXmlValue xmlValue = context.getXmlUrlValue((WebView) bean, (WebView) defaultInstance);
                if (xmlValue != null) {
                    toBeSaved.add(xmlValue);
                    xmlValue.setPropName("WebView.location");
                }

            } else if (bean instanceof URL) {
                final CallableXmlValue xmlValue
                        = context.getXmlUrlValue((URL) bean, (URL) defaultInstance);
                if (xmlValue != null) {
                    toBeSaved.add(xmlValue);
                    xmlValue.setPropName("URL.value");
                }

            } else if (bean instanceof Media) {
                final CallableXmlValue xmlValue = context.getXmlUrlValue((Media) bean, (Media) defaultInstance);
                if (xmlValue != null) {
                    toBeSaved.add(xmlValue);
                    xmlValue.setPropName("Media.source");
                }
            }

            final Node node = bean instanceof Node ? (Node) bean : null;
            final Object containerComponent = context.lookupConstrainingComponent(bean);
            final Class<?> containerType = containerComponent == null
                    ? null : containerComponent.getClass();
            final Set<PropUtils.LayoutConstraint<?>> constraints
                    = containerType == null
                    ? Collections.<PropUtils.LayoutConstraint<?>>emptySet()
                    : PropUtils.LayoutConstraint.getContainerConstraintsFor(containerType);

            // The copy protects items from the removals below. An empty list is shared as is,
            // since nothing will be removed from it.
            List<PersistenceItem> remaining = items.isEmpty() // frequent case
                    ? items : Utils.newList(items) ;

            // The id is held back so it can be put at the front once fx:id is known.
            CallableXmlValue id = null; /* defer */

            for (ModelProperty property : propSet) {
                final Prop prop = property.isProp() ? property.getProp() : null;
                final PropUtils.LayoutConstraint<?> constraint
                        = property.isLayoutConstraint() ? property.getLayoutConstraint() : null;
                // Font name and media source are written by the type-specific branches above.
                // Layout constraints are written only when this bean's container supports them.
                if (PropUtils.Font_NAME.equals(prop)
                        || PropUtils.Media_SOURCE.equals(prop)
                        || (constraint != null && !constraints.contains(constraint))) {
                    continue;
                }
                TargetPropertyValue tpv = modelProperties == null ? null
                        : modelProperties.findTargetFor(bean, property);

                final boolean isDefault = (tpv != null
                        && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.AT_DEFAULT_PROPERTY);
                // Default-property values are skipped here and come out as nested content in the
                // later passes.
                if (isDefault) {
                    continue;
                }

                // While looking for the item that belongs to this property, items met on the way
                // are written in place and removed. These are preserved elements, nested instances
                // (when a default property exists) and unknown nested instances. This keeps their
                // order relative to the properties. The scan stops at the first item for this
                // property, which is removed but not written here.
                for (Iterator<PersistenceItem> it2 = remaining.iterator(); it2.hasNext();) {
                    PersistenceItem p = it2.next();
                    final XmlPreservedElement e = p.getXmlPreservedElement();
                    if (e != null) {
                        toBeSaved.add(e.get(context));
                        it2.remove();
                        continue;
                    }
                    if (p instanceof XmlNestedInstance && hasDefaultValue) {
                            CallableXmlValue value = context.getXmlItemValue((XmlIterableElement) null,
                                    ((XmlNestedInstance) p).getPersistedObject());
                            if (value != null) {
                                toBeSaved.add(value);
                            }
                            it2.remove();
                            continue;
                    }
                    if (p instanceof XmlUnknownNestedInstance) {
                        assert hasDefaultValue || !p.isUnknownTypeElement() :
                                "Unexpected nested unknown type: " + p;
                            final CallableXmlValue value = context.getXmlUnknownItemValue(
                                    (XmlIterableElement) null,
                                    ((XmlUnknownNestedInstance) p).getUnknownObject());
                            if (value != null) {
                                toBeSaved.add(value);
                            }
                            it2.remove();
                            continue;
                    }
                    if (p.isFor(bean, property)) {
                        it2.remove();
                        break;
                    }
                }

                // an inlined copy has no model entries, so its changed values are taken from the bean
                if (isCopyInlined && tpv == null && prop != null) {
                    Object valInObject = prop.get(bean);
                    if (toBeSaved(prop, bean, defaultInstance)
                            && !hasNoElement(prop, valInObject)) {
                        tpv = new TargetPropertyValue(prop, bean, valInObject);
                    }
                }
                CallableXmlValue xmlValue
                        = context.getXmlValue(property, tpv, bean, defaultInstance);
                if (xmlValue != null) {
                    // Node.id and Tab.id are kept out of the normal order and placed at the front
                    // at the end.
                    if (PropUtils.Node_ID.equals(prop)) {
                        id = xmlValue; // deferred
                    } else if (PropUtils.Tab_ID.equals(prop)) {
                        id = xmlValue; // defer
                    } else {
                        toBeSaved.add(xmlValue);
                    }
                    if (prop != null) {
                        xmlValue.setPropName(prop.toString());
                    }
                }
            }
            // For an iterable default property this is the list element type, otherwise the
            // property type. It is null when there is no default value.
            final Prop defaultProp = hasDefaultValue ? Prop.getDefaultProperty(bean.getClass()) : null;
            final Type contentType = defaultProp != null ? (defaultProp.isIterable()
                            ? Prop.getListContentTypeFor(defaultProp) : defaultProp.getType())
                    : null ;
            
            // Whatever was not consumed while walking properties is written after them, in
            // original item order. Items that match none of the three kinds stay in the list and
            // are not written.
            for (final Iterator<PersistenceItem> it2 = remaining.iterator(); it2.hasNext();) {
                PersistenceItem p = it2.next();
                final XmlPreservedElement e = p.getXmlPreservedElement();
                if (e != null) {
                    toBeSaved.add(e.get(context));
                    it2.remove();
                    continue;
                }

                if (p instanceof XmlNestedInstance && hasDefaultValue) {
                    final CallableXmlValue value = context.getXmlItemValue((XmlIterableElement) null,
                            context.uncoerce((XmlNestedInstance) p, contentType));
                    if (value != null) {
                        toBeSaved.add(value);
                    }
                    it2.remove();
                    continue;
                }

                if (p instanceof XmlUnknownNestedInstance) {
                    assert hasDefaultValue || !p.isUnknownTypeElement() :
                                "Unexpected nested unknown type: " + p;
                    final CallableXmlValue value = context.getXmlUnknownItemValue(
                            (XmlIterableElement) null, ((XmlUnknownNestedInstance) p).getUnknownObject());
                    if (value != null) {
                        toBeSaved.add(value);
                    }
                    it2.remove();
                }
            }

            // Design metadata and the handle reference follow all properties and nested content.
            final List<CallableXmlValue> metadata  = context.getDesignMetadata(bean);
            toBeSaved.addAll(metadata);

            final XmlAttribute handleRef =  context.getHandleRef(bean);
            if (handleRef != null) {
                toBeSaved.add(handleRef.callable());
            }

            XmlAttribute fxId = null;
            if (isReferenced()) {
                fxId =  new XmlNamedAttribute(FX_ID, context.getReferenceId(bean));
            }

            // Final order: for a Node, fx:id goes first, and an id property equal to it is
            // dropped. A Tab gets fx:id first with no such check. Other beans get fx:id last.
            if (fxId != null) {

                if (bean instanceof Node) {
                    // call() computes and caches the deferred id. Its property name was already
                    // set at the end of the loop.
                    XmlValue xid = id == null ? null : id.call();
                    if (xid != null && xid.valueEquals(fxId)) {
                        id = null;
                    }
                    toBeSaved.addFirst(fxId.callable());
                } else if (bean instanceof Tab) {
                    toBeSaved.addFirst(fxId.callable());
                } else {
                    toBeSaved.addLast(fxId.callable());
                }
            }
            if (id != null) {
               // Prepending after fx:id puts the id before it. For example, a Node with id "a" and
               // fx:id "b" starts with id, then fx:id, then the factory or source attribute.
               toBeSaved.addFirst(id);
            }
            return toBeSaved;
        }
    }

   

}
