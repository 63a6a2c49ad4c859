package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.model.HandleMap;
import com.oracle.javafx.authoring.runtime.FxDefineElement;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.Utils;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import javafx.geometry.Insets;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

@CoverageCritical
public final class SaveFxml implements Persistable {

    public static final String FX_SCRIPT                   = FxmlData.qualified("script");

    private static final Set<Prop> colorProps;
    private static final Set<Prop> mustSaveAlways;
    static final IgnoreProperties ignoreProperties;
    private static final Set<String> rgb;
    private static final Set<Class<?>> complainedMissingBuilder;
    private static final Map<Class<?>, Boolean> hasDefaultConstructor;

    static {
        colorProps = Utils.newSet(
                PropUtils.Color_RED,
                PropUtils.Color_GREEN,
                PropUtils.Color_BLUE,
                PropUtils.Color_OPACITY
        );
        mustSaveAlways = Utils.newSet(
                PropUtils.LinearGradient_STOPS,
                PropUtils.RadialGradient_STOPS,
                PropUtils.Image_PRESERVE_RATIO,
                PropUtils.Image_SMOOTH,
                PropUtils.XYChart_X_AXIS,
                PropUtils.XYChart_Y_AXIS
        );
    }

    private static boolean equivalent(final Object bean, final Object defaultBean, final IdentitySet<Object> ids) {
        // A null default matches only a null bean. A non-null default with a null bean throws at
        // bean.getClass().
        if (defaultBean == null) {
            return bean == null;
        }
        final Class<?> c = bean.getClass();
        // Only an exact class match can be equivalent; a subclass instance never equals its
        // superclass default. Every property of the class must then match.
        if (c != defaultBean.getClass()) {
            return false;
        }
        for (Prop prop : Prop.propsInClass(c).values()) {
            if (! propIsSame(prop, bean, defaultBean, ids)) {
                return false;
            }
        }
        return true;
    }

    private static boolean skipProperty(Object bean, Prop prop, Object valueInObject) {
        return skipUnserializable(bean, prop, valueInObject);
    }

    // Decides whether a property of the bean has to be written, comparing it against a default bean.
    private static boolean toBeSaved(Prop prop, Object bean, Object defaultBean) {
        // These properties skip the default comparison and the ignore list, so they are written
        // even when they equal the default.
        if (mustSaveAlways.contains(prop)) {
            return true;
        }
        boolean verbose = false;
        final Class<?> c = bean.getClass();
        final BuilderInfo bi = builderFor(c, true);
        // A class with neither a builder nor a public no-argument constructor never has its
        // properties written. The warning is printed once per class.
        if (bi == null) {
            if (! hasDefaultConstructor(c)) {
                if (! complainedMissingBuilder.contains(c)) {
                    complainedMissingBuilder.add(c);
                    Utils.println("Found neither default constructor nor builder for " + c.getName());
                }
                return false;
            }
        } else if (bean instanceof Color && rgb.contains(prop.name)) {
            return true;
        }
        // && binds tighter than ||, so this reads persistable(...) || (bi != null &&
        // initProperties contains the name).
        final boolean candidate = persistable(prop, bean) || bi != null && bi.initProperties.contains(prop.name);
        // A candidate is written only when the ignore list does not exclude it and its value
        // differs from the one in defaultBean.
        return candidate && ! ignoreProperties.ignore(bean, prop.name) && ! propIsSameIn(prop, bean, defaultBean);
    }

    // Looks up, and caches, whether the class has a public no-argument constructor.
    private static boolean hasDefaultConstructor(Class<?> c) {
        final Boolean b = hasDefaultConstructor.get(c);
        if (b != null) {
            return b;
        }
        try {
            // getConstructor finds only public constructors. Any exception, not only
            // NoSuchMethodException, is cached as false.
            c.getConstructor();
            hasDefaultConstructor.put(c, true);
        } catch (Exception e) {
            hasDefaultConstructor.put(c, false);
        }
        return hasDefaultConstructor.get(c).booleanValue();
    }

    /**
     * A null StringBuilder turns the stream into a sink: appends are dropped, length() is 0 and
     * toString() is "".
     */
    private static class FxmlStream {
        private final StringBuilder sb;

        FxmlStream() {
            this(new StringBuilder());
        }

        FxmlStream(StringBuilder sb) {
            this.sb = sb;
        }

        public FxmlStream append(char c) {
            if (sb != null) {
                sb.append(c);
            }
            return this;
        }

        public FxmlStream append(String tagName) {
            if (sb != null) {
                sb.append(tagName);
            }
            return this;
        }

        public void setLength(int length) {
            if (sb != null) {
                sb.setLength(length);
            }
        }

        public int length() {
            if (sb != null) {
                return sb.length();
            }
            return 0;
        }

        public FxmlStream append(FxmlStream content) {
            if (sb != null) {
                // Copies the other stream's text; a sink source adds nothing.
                sb.append(content.toString());
            }
            return this;
        }

        public FxmlStream append(int i) {
            if (sb != null) {
                sb.append(i);
            }
            return this;
        }

        @Override
        public String toString() {
            return sb != null ? sb.toString() : ""; //$NON-NLS-1$
        }

    }

    private static class FxmlControlString {
        final String control;
        final String content;

        FxmlControlString(String control, String content) {
            this.control = control;
            this.content = content;
        }

        FxmlStream appendTo(FxmlStream sb) {
            // The control prefix is written as is; only the content passes through escapeSpecials.
            return sb.append(control).append(escapeSpecials(content));
        }

        @Override
        public String toString() {
            return appendTo(new FxmlStream()).toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FxmlControlString other = (FxmlControlString)obj;
            if ((control == null) ? (other.control != null) : !control.equals(other.control)) {
                return false;
            }
            if ((content == null) ? (other.content != null) : !content.equals(other.content)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // All instances hash alike, so equal objects always share a hash, whatever their
            // control and content.
            int hash = 7;
            return hash;
        }

        boolean isNull() {
            // This matches only the "$" control with content "null", the form written for a null
            // value.
            return "$".equals(control) && "null".equals(content);
        }

        /**
         * Both a Java null and a "$null" control string count as null.
         */
        static boolean isNull(Object value) {
            if (value == null) {
                return true;
            }
            if (value instanceof FxmlControlString) {
                final FxmlControlString val = (FxmlControlString)value;
                return val.isNull();
            }
            return false;
        }

    }

    private static final BitSet fxmlControls;

    private static final class FxmlRelativeURI extends FxmlControlString {

        FxmlRelativeURI(String uri) {
            // "@" is the FXML prefix for a location relative to the document.
            super("@", uri);
        }
    }

    private static final class FxmlReferenceId extends FxmlControlString {

        FxmlReferenceId(String id) {
            // "$" is the FXML prefix for a variable reference.
            super("$", id);
        }
    }

    private static final class FxmlKey extends FxmlControlString {

        FxmlKey(String key) {
            // "%" is the FXML prefix for a resource key.
            super("%", key);
        }
    }


    private static final class FxmlEventHandler extends FxmlControlString {

        FxmlEventHandler(String control, String name) {
            super(control, name);
        }

        /**
         * If the first character is set in fxmlControls, it becomes the control and the rest the
         * content; otherwise the plain string is returned. An empty name throws
         * StringIndexOutOfBoundsException.
         */
        static Object valueOf(String name) {
            final Character c0 = name.charAt(0);
            if (fxmlControls.get(c0)) {
                return new FxmlEventHandler(String.valueOf(c0), name.substring(1));
            }
            return name;
        }
    }

    private static final class FxmlBinding extends FxmlControlString {

        FxmlBinding(String control, String name) {
            super(control, name);
        }

        static Object valueOf(String name) {
            final Character c0 = name.charAt(0);
            if (fxmlControls.get(c0)) {
                return new FxmlBinding(String.valueOf(c0), name.substring(1));
            }
            return name;
        }

    }

    private static final class FxmlSpecial extends FxmlControlString {

        FxmlSpecial(String control, String name) {
            super(control, name);
        }

        static Object valueOf(String name) {
            final Character c0 = name.charAt(0);
            if (fxmlControls.get(c0)) {
                return new FxmlBinding(String.valueOf(c0), name.substring(1));
            }
            return name;
        }

    }


    private static enum XmlSaveType {
        DONTSAVE,

    }

    private abstract static class CallableXmlValue implements Callable<XmlValue> {

        /**
         * NONAME is compared by reference in call(), not with equals, so only this exact string
         * object means no property name was set.
         */
        private static final String NONAME = UUID.randomUUID().toString();
        private static final XmlValue NOVALUE =  new XmlNamedAttribute("foo", NONAME);
        String name = NONAME;
        /**
         * NOVALUE marks a result not yet computed; any other value, including null, is cached and
         * returned on later calls.
         */
        private XmlValue res = NOVALUE;

        private void setPropName(String name) {
            this.name = name;
        }

        abstract XmlValue get();

        /**
         * get() runs at most once per instance. If a name was set, get() must not return null,
         * because the name is copied onto the result.
         */
        @Override
        public final XmlValue call() {
            if (res != NOVALUE) {
                return res;
            }
            res = get();
            if (name != NONAME) {
                res.setPropName(name);
            }
            assert res != NOVALUE;
            return res;
        }
    }

    private boolean commenting = false;

    public static abstract class XmlPreservedElement {

        public XmlPreservedElement() {
        }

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

    private static class XmlPreservedValue extends XmlPreservedElement {
        final XmlValue value;

        public XmlPreservedValue(XmlValue value) {
            this.value = value;
        }

        @Override
        public CallableXmlValue get(XmlContext context) {
            // The context is not used. Each call wraps the same value in a new XmlKnownValue.
            return value.callable();
        }

        @Override
        public boolean isScript() {
            return value instanceof XmlScriptElement;
        }
    }

    private static class FxDefine extends XmlPreservedElement {
        private final FxDefineElement define;

        private FxDefine(FxDefineElement define) {
            this.define = define;
        }

        @Override
        CallableXmlValue get(XmlContext context) {
            // The define's persistent content is read on the first call(), not when get(context)
            // runs, and the same element is returned afterwards.
            return new CallableXmlValue() {
                @Override
                XmlValue get() {
                    return new XmlDefineElement(Collections.<XmlAttribute>emptyList(), define.getPersistentContent(), context);
                }
            };
        }
    }

    public static XmlPreservedElement createFxDefine(FxDefineElement define) {
        return new FxDefine(define);
    }

    public static XmlPreservedElement createScriptElement(List<FxmlAstLoadListener.XmlAstAttribute> attrs, String script) {
        return new XmlPreservedValue(new XmlScriptElement(attrs, script));
    }

    public static XmlPreservedElement createComment(String comment) {
        return new XmlPreservedValue(new XmlComment(comment));
    }

    private static abstract class XmlValue {

        abstract void setPropName(String name);

        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue obj);

        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }

    }

    private abstract static class XmlAttribute extends XmlValue {

        final Object value;
        final int precision;

        XmlAttribute(Object value) {
            this(value, Integer.MAX_VALUE);
        }

        XmlAttribute(Object value, int precision) {
            this.value = value;
            this.precision = precision;
        }

        String escapeValue(String valueString) {
            String escapedValue;
            final String name = getName();
            // Names starting with "fx:" get only escapeSpecials; all other names get escapeAll.
            if (name != null && name.startsWith("fx:")) {
                escapedValue = escapeSpecials(valueString);
            } else {
                escapedValue = escapeAll(valueString);
            }
            return escapedValue;
        }

        /**
         * Color is tested before Paint because Color is a Paint and gets its own string form.
         * Control strings keep their prefix unescaped.
         */
        FxmlStream writeValue(FxmlStream sb) {
            if (value == null) {
                // Null is written as "$null", the same form FxmlControlString.isNull recognises.
                sb.append("$null");
            } else if (value instanceof Color) {
                sb.append(saveColorAsString((Color)value));
            } else if (value instanceof Paint) {
                sb.append(escapeValue(((Paint)value).toString()));
            } else if (value instanceof Number) {
                sb.append(saveNumberAsString((Number)value, precision));
            } else if (value instanceof Duration) {
                sb.append(saveDurationAsString((Duration)value));
            } else if (value instanceof FxmlControlString) {
                ((FxmlControlString)value).appendTo(sb);
            } else if (value instanceof double[]) {
                sb.append(saveDoubleArrayAsString((double[])value, precision));
            } else {
                // Insets values must be converted before they get here; with assertions off, they
                // fall through to String.valueOf.
                assert ! (value instanceof Insets);
                sb.append(escapeValue(String.valueOf(value)));
            }
            return sb;

        }

        FxmlStream writeAttribute(FxmlStream sb, String attributeName) {
            // The output has a leading space and double quotes, e.g. ` fx:id="b1"` for name fx:id
            // and value b1.
            sb.append(' ').append(attributeName).append('=').append('"');
            return writeValue(sb).append('"');
        }

        FxmlStream writeAttribute(FxmlStream sb) {
            return writeAttribute(sb, getName());
        }

        abstract String getName();

        @Override
        boolean valueEquals(XmlValue obj) {
            if (!(obj instanceof XmlAttribute)) {
                return false;
            }
            final XmlAttribute attr = (XmlAttribute)obj;
            if (value == attr.value) {
                return true;
            }
            if (value == null || attr.value == null) {
                return false;
            }
            return value.equals(attr.value);
        }

        @Override
        public String toString() {
            return writeAttribute(new FxmlStream()).toString();
        }

        private static final XmlAttribute XMLNS = new XmlNamedAttribute("xmlns:fx", "http://javafx.com/fxml");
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
        void setPropName(String name) {
            this.propName = name;
        }

        @Override
        String getPropName() {
            // Falls back to the attribute name until a property name is set.
            return propName == null ? name : propName;
        }

        @Override
        List<String> getPackageNames() {
            return Collections.emptyList();
        }
    }

    private static class XmlUnknownAttribute extends XmlNamedAttribute {

        public XmlUnknownAttribute(FxmlAstLoadListener.XmlAstAttribute attr) {
            super(attr.name, attr.value);
        }

        /**
         * Values of attributes kept from the loaded file get only escapeSpecials, whatever their
         * name.
         */
        @Override
        String escapeValue(String valueString) {
            return escapeSpecials(valueString);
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
         * The Prop defines the property name, so setting one is ignored.
         */
        @Override
        void setPropName(String propName) {
            // no propName, since prop is propName
        }

        @Override
        String getPropName() {
            return prop.toString();
        }

        @Override
        FxmlStream writeAttribute(FxmlStream sb, String attributeName) {
            // The attribute name is decapitalized before writing, unlike in the base
            // writeAttribute.
            sb.append(' ').append(decapitalize(attributeName)).append('=').append('"');
            return writeValue(sb).append('"');
        }

        static int precision(Prop prop) {
            // Red, green, blue and opacity are written with precision 3. Every other property gets
            // Integer.MAX_VALUE, the same as the constructors without a precision.
            if (colorProps.contains(prop)) {
                return 3;
            }
            return Integer.MAX_VALUE;
        }
    }

    private static final class XmlConstraintAttribute extends XmlNamedAttribute {
        final PropUtils.StaticProperty<?, ?, ?> staticProp;

        XmlConstraintAttribute(PropUtils.StaticProperty<?, ?, ?> staticProp, Object value) {
            super(staticProp.getFxmlName(), value);
            this.staticProp = staticProp;
        }

        @Override
        void setPropName(String propName) {
            // no propName, since staticProp is propName
        }

        @Override
        String getPropName() {
            return staticProp.getFxmlName();
        }

        /**
         * For a nested type, the enclosing class name is returned in place of the package name. A
         * null type or a type with no package gives null, and getPackageNames then gives an empty
         * list.
         */
        static String getOwnerPackageName(Class<?> type) {
            if (type == null) {
                return null;
            }
            final Class<?> enclosing = type.getEnclosingClass();
            if (enclosing != null) {
                return enclosing.getName();
            }
            if (type.getPackage() == null) {
                return null;
            }
            return type.getPackage().getName();
        }

        @Override
        List<String> getPackageNames() {
            final String packageName = getOwnerPackageName(staticProp.getOwnerType());
            if (packageName == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(packageName);
        }

    }

    private static final class XmlHandleAttribute extends XmlNamedAttribute {
        /**
         * The attribute is written as "HandleMap.ref", and its package is reported so the owner
         * can be resolved.
         */
        private static final String HANDLE_ATTR = HandleMap.class.getSimpleName() + ".ref";

        XmlHandleAttribute(String handleId) {
            super(HANDLE_ATTR, handleId);
        }

        @Override
        List<String> getPackageNames() {
            return Collections.singletonList(HandleMap.class.getPackage().getName());
        }
    }

    private static class XmlMetaComment extends XmlValue {

        private final XmlAttribute metaValue;

        XmlMetaComment(XmlAttribute metaValue) {
            this.metaValue = metaValue;
        }

        @Override
        void setPropName(String name) {
            metaValue.setPropName(name);
        }

        @Override
        String getPropName() {
            return metaValue.getPropName();
        }

        @Override
        List<String> getPackageNames() {
            return Collections.emptyList();
        }

        private FxmlStream writeMetaComment(FxmlStream sb) {
            // With the locked meta value this gives `<!-- SceneBuilder: Selection.locked="true"
            // -->`, assuming escapeAll leaves "true" unchanged.
            sb.append(' ').append("SceneBuilder: ");
            return metaValue.writeAttribute(sb);
        }

        /**
         * When commenting is true, the delimiters are spaced out so they contain no "--". XML
         * forbids "--" inside a comment, so the text can sit inside an enclosing comment.
         */
        FxmlStream writeMetaComment(FxmlStream sb, boolean commenting) {
            if (commenting) {
                sb.append("< ! - - ");
            } else {
                sb.append("<!--");
            }
            writeMetaComment(sb);
            if (commenting) {
                sb.append(" - - >\n");
            } else {
                sb.append(" -->\n");
            }
            return sb;
        }

        @Override
        boolean valueEquals(XmlValue obj) {
            return obj != null &&  obj.getClass().equals(getClass()) && (((XmlMetaComment)obj).metaValue == metaValue || (metaValue != null && metaValue.equals(((XmlMetaComment)obj).metaValue)));
        }

    }

    private static abstract class XmlContent extends XmlValue {
        String propName;

        private XmlContent() {
        }

        @Override
        void setPropName(String name) {
            this.propName = name;
        }

        @Override
        String getPropName() {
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
         * The comment text is written verbatim between the delimiters, with no added spaces.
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
            if ((this.comment == null) ? (other.comment != null) : !this.comment.equals(other.comment)) {
                return false;
            }
            return true;
        }

    }

    private static List<String> toList(List<FxmlAstLoadListener.XmlAstAttribute> list) {
        // An empty input gives the shared immutable empty list. Otherwise each attribute becomes
        // name="value", with only escapeSpecials applied to the value.
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> res = Utils.newList();
        for (FxmlAstLoadListener.XmlAstAttribute attr : list) {
            res.add(attr.name+"="+"\""+escapeSpecials(attr.value)+"\"");
        }
        return res;
    }

    private static class XmlScriptElement extends XmlContent {
        final List<String> attributes;
        final String content;

        public XmlScriptElement(FxmlAstLoadListener.XmlAstScript script) {
            this(script.attributes, script.script);
        }

        public XmlScriptElement(List<FxmlAstLoadListener.XmlAstAttribute> attributes, String script) {
            this.attributes = toList(attributes);
            this.content = script;
        }

        private FxmlStream writeScriptElement(FxmlStream sb) {
            sb.append('<').append(FX_SCRIPT);
            for (String attr : attributes) {
                sb.append(' ').append(attr);
            }
            // An empty script is written as a self-closing element; otherwise the content goes
            // inside a CDATA section unescaped. The content must not be null.
            if (content.isEmpty()) {
                sb.append("/>");
            } else {
                sb.append('>')
                        .append("<![CDATA[").append(content).append("]]>")
                        .append("</").append(FX_SCRIPT).append('>');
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
            final XmlScriptElement other = (XmlScriptElement) obj;
            // The attribute strings are compared in order, as built by toList.
            if (this.attributes != other.attributes
                    && (this.attributes == null || !this.attributes.equals(other.attributes))) {
                return false;
            }
            if ((this.content == null) ? (other.content != null) : !this.content.equals(other.content)) {
                return false;
            }
            return true;
        }
    }

    private static class XmlMetaLocked extends XmlMetaComment {
        static final String TYPE_PART = "Selection";
        static final String PROP_PART = "locked";

        private XmlMetaLocked() {
            // Writes a meta comment whose attribute is "Selection.locked" with the value
            // Boolean.TRUE.
            super(new XmlNamedAttribute(TYPE_PART + "." + PROP_PART, Boolean.TRUE));
        }
    }
}
