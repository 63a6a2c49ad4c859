package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.Tab;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.util.Duration;

@CoverageCritical
public final class SaveFxml implements Persistable {

    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //NOI18N
    public static final String XMLNS = "http://javafx.com/fxml"; //NOI18N
    public static final String META_COMMENT_TAG = "SceneBuilder: "; //NOI18N
    public static final String FX_QUALIFIED_PREFIX = "fx:";//NOI18N
    public static final String FX_ID = FxmlData.qualified("id");//NOI18N
    public static final String FX_FACTORY = FxmlData.qualified("factory");//NOI18N
    public static final String FX_CONSTANT = FxmlData.qualified("constant");//NOI18N
    public static final String FX_CONTROLLER = FxmlData.qualified("controller");//NOI18N
    public static final String FX_VALUE = FxmlData.qualified("value");//NOI18N
    public static final String FX_REFERENCE = FxmlData.qualified("reference");//NOI18N
    public static final String FX_INCLUDE = FxmlData.qualified("include");//NOI18N
    public static final String FX_DEFINE = FxmlData.qualified("define");//NOI18N
    public static final String FX_COPY = FxmlData.qualified("copy");//NOI18N
    public static final String FX_SCRIPT = FxmlData.qualified("script");//NOI18N
    public static final String FX_ROOT = FxmlData.qualified("root");//NOI18N
    /**
     * A random UUID makes each marker text unique per run, so it is unlikely to match text that is
     * being saved and can be found reliably in the output.
     */
    public static final String NOFORMATMARKER = "<!-- NOFORMAT:" + UUID.randomUUID() + " -->";
    public static final String REFORMATMARKER = "<!-- REFORMAT:" + UUID.randomUUID() + " -->";
    public static final String CDATA_START = "<![CDATA[";
    public static final String CDATA_STOP = "]]>";
    public static final Set<String> FXML_RESERVED_KEYWORDS = Collections.unmodifiableSet(
            Utils.newSet("controller", "null")); //NOI18N

    private static class XmlComment extends XmlContent {

        private final String comment;

        XmlComment(FxmlAstLoadListener.XmlAstComment comment) {
            this(comment.comment);
        }

        XmlComment(String comment) {
            this.comment = comment;
        }

        /**
         * With commenting set, the delimiters are spaced out so they do not open or close an XML
         * comment; this lets the text sit inside an enclosing comment, where XML forbids "--",
         * without ending it early.
         */
        FxmlStream writeComment(FxmlStream sb, boolean commenting) {
            if (commenting) {
                sb.append("< ! - -");
            } else {
                sb.append("<!--"); //NOI18N
            }
            sb.append(comment);
            if (commenting) {
                sb.append("- - >\n");
            } else {
                sb.append("-->\n"); //NOI18N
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
    
    private final static Map<Type, Class<?>> primitiveWrappers;
    private static final Set<Type> saveAsAttribute;
    private static final Set<Type> saveAsFxmlValue;
    private static final Set<Prop> colorProps;
    private static final Set<Prop> mustSaveAlways;

    private static final Map<Class<?>, Class<?>> collectionAliases;

    static {
        primitiveWrappers = MapBuilder.<Type,Class<?>>make()
                .add(boolean.class, Boolean.class)
                .add(char.class, Character.class)
                .add(byte.class, Byte.class)
                .add(short.class, Short.class)
                .add(int.class, Integer.class)
                .add(long.class, Long.class)
                .add(float.class, Float.class)
                .add(double.class, Double.class)
                .build();
        
        saveAsAttribute = Utils.newSet(
                Color.class, Duration.class, LinearGradient.class, RadialGradient.class);

        saveAsFxmlValue = (Set) SetBuilder.make().addAll(primitiveWrappers.values())
                .add(String.class)
                .add(Duration.class)
                .buildUnmodifiable();

        colorProps = Utils.newSet(
                PropUtils.Color_RED, PropUtils.Color_GREEN,
                PropUtils.Color_BLUE, PropUtils.Color_OPACITY);

        mustSaveAlways = Utils.newSet(
                PropUtils.LinearGradient_STOPS, PropUtils.RadialGradient_STOPS,
                PropUtils.Image_PRESERVE_RATIO,
                PropUtils.Image_SMOOTH,
                PropUtils.XYChart_X_AXIS, PropUtils.XYChart_Y_AXIS);
        
        // The keys come from sample instances because these implementation classes are not public.
        // Each key maps a runtime class to the public type that is saved.
        collectionAliases = MapBuilder.make(new HashMap<Class<?>, Class<?>>())
            // Collections.unmodifiableList and Collections.singletonList are saved as ArrayList
            .add(Collections.unmodifiableList(new ArrayList<>()).getClass(), ArrayList.class)
            .add(Collections.singletonList("foo").getClass(), ArrayList.class)
            // FXCollections.observable* implementations
            .add(FXCollections.<String>observableList(new ArrayList<>()).getClass(), ObservableList.class)
            .add(FXCollections.<String, String>observableMap(new HashMap<>()).getClass(), ObservableMap.class)
            .build();
    }
    
    private static final Set<Prop> earlyProps = Utils.newSet(
            PropUtils.Node_ID
    ); // id property is always the first, then sort
    /**
     * Starts empty, so a PropComparator over it orders by natural order alone.
     */
    private static final Set<ModelProperty> earlyModelProp = new TreeSet<>();

    /**
     * Members of early sort before all others, and each group keeps natural order. Example: with
     * early = {id}, (layoutX, id, style) sorts to (id, layoutX, style).
     */
    private static final class PropComparator<T extends Comparable<T>> implements Comparator<T> {

        private final Set<T> early;

        PropComparator(Set<T> early) {
            this.early = early;
        }

        @Override
        public int compare(T p1, T p2) {
            final boolean e1 = early.contains(p1);
            final boolean e2 = early.contains(p2);
            if (e1 == e2) {
                return p1.compareTo(p2);
            } else {
                return e1 ? -1 : 1;
            }
        }
    }
    static final Comparator<Prop> propCompare;
    static final Comparator<ModelProperty> modelPropCompare;
    static final Map<Color, String> standardColors;
    static final Set<Class<?>> canonicalizedClasses;
    static final Set<Class<?>> immutableClasses;
    static final IgnoreProperties ignoreProperties;
    static final IgnoreProperties checkInstanceProperties;
    /**
     * A null builder turns every append into a no-op, length() returns 0 and toString() returns
     * "". The same writing code can therefore run without collecting output.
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
                this.sb.append(c);
            }
            return this;
        }

        public FxmlStream append(String tagName) {
            if (sb != null) {
                this.sb.append(tagName);
            }
            return this;
        }

        public void setLength(int length) {
            if (sb != null) {
                this.sb.setLength(length);
            }
        }

        public int length() {
            if (sb != null) {
                return this.sb.length();
            }
            return 0;
        }

        /**
         * Content backed by a null builder appends "".
         */
        public FxmlStream append(FxmlStream content) {
            if (sb != null) {
                this.sb.append(content.toString());
            }
            return this;
        }

        public FxmlStream append(int i) {
            if (sb != null) {
                this.sb.append(i);
            }
            return this;
        }

        @Override
        public String toString() {
            return sb != null ? this.sb.toString() : "";
        }
    }

    private static boolean isStandardColor(Color c) {
        return standardColors.containsKey(c);
    }

    private static boolean isLiteralAsElement(Object obj) {
        final Model model = Model.get(obj);
        if (model == null) {
            return false;
        }
        final FxmlData data = model.getFxmlData();
        if (data == null) {
            return false;
        }
        return data.isLiteralAsElement();
    }

    private static FxmlStream opentag(FxmlStream sb, String tagName) {
        return sb.append('<').append(tagName);
    }

    private static FxmlStream closetag(FxmlStream sb) {
        return sb.append('>');
    }

    private static FxmlStream close(FxmlStream sb, String tagName) {
        return sb.append("</").append(tagName).append('>');//NOI18N
    }

    private static String saveStandardColorAsString(Color c) {
        return standardColors.get(c);
    }

    /**
     * Each component is scaled to 0..255 and rounded, and alpha is dropped when fully opaque.
     * Example: (1, 0.5, 0, 1) becomes "#ff8000", since 127.5 rounds to 128; with opacity 0.5 it
     * becomes "#ff800080".
     */
    private static String saveColorAsWebString(Color c) {
        final int red = (int) Math.round(c.getRed() * 255.0);
        final int green = (int) Math.round(c.getGreen() * 255.0);
        final int blue = (int) Math.round(c.getBlue() * 255.0);
        final int alpha = (int) Math.round(c.getOpacity() * 255.0);
        if (alpha == 255) {
            return String.format((Locale) null, "#%02x%02x%02x", red, green, blue);//NOI18N
        } else {
            return String.format((Locale) null, "#%02x%02x%02x%02x", red, green, blue, alpha);//NOI18N
        }
    }

    @KeepUnused
    public static String saveColorAsString(Color color) {
        // The named form is used only when the color equals an entry in standardColors exactly.
        if (isStandardColor(color)) {
            return saveStandardColorAsString(color);
        } else {
            return saveColorAsWebString(color);
        }
    }

    /**
     * d != d holds only for NaN. Finite values return null, which tells callers to format
     * normally.
     */
    private static String specialDoubleString(double d) {

        if (d == Double.POSITIVE_INFINITY) {
            return "+Infinity";
        } else if (d == Double.NEGATIVE_INFINITY) {
            return "-Infinity";
        } else if (d != d) {
            return "NaN";
        } else {
            return null;
        }

    }

    /**
     * The null Locale keeps '.' as the decimal separator. Example: 1.23456 gives "1.235" for
     * precision 2, and "1.23456" for a negative precision or Integer.MAX_VALUE.
     */
    private static String saveDoubleAsString(double d, int precision) {
        final String special = specialDoubleString(d);
        if (special != null) {
            return special;
        } else if (precision >= 0 && precision != Integer.MAX_VALUE) {
            return String.format((Locale) null, "%.3f", d);//NOI18N
        } else {
            return String.valueOf(d);
        }
    }

    /**
     * Floats are widened to double so they follow the same special-value and precision path. Other
     * Numbers use toString.
     */
    private static String saveNumberAsString(Number n, int precision) {
        if (n instanceof Double) {
            return saveDoubleAsString(n.doubleValue(), precision);
        } else if (n instanceof Float) {
            return saveDoubleAsString(n.doubleValue(), precision);
        } else {
            return n.toString();
        }
    }

    /**
     * Values are joined with ", ". An empty array gives "".
     */
    private static String saveDoubleArrayAsString(double[] array, int precision) {
        final FxmlStream sb = new FxmlStream();
        String sep = "";//NOI18N
        for (final double d : array) {
            sb.append(sep).append(saveDoubleAsString(d, precision));
            sep = ", ";//NOI18N
        }
        return sb.toString();
    }

    /**
     * INDEFINITE is written as the keyword rather than through Duration.toString.
     */
    private static String saveDurationAsString(Duration d) {
        return d.equals(Duration.INDEFINITE)
                ? "INDEFINITE"
                : d.toString();
    }

    /**
     * A property needs a getter, must not be transient, and must have a way back in: a setter,
     * being filled in place as a list or map, or a constructor argument. ignoreProperties can
     * still exclude it by name.
     */
    static boolean persistable(Prop prop, Object bean) {
        return (prop.isReadable()  && !prop.isTransient()
                && (prop.isWritable() || prop.isIterable() || prop.isMap() || prop.isConstructor())
                && !ignoreProperties.ignore(bean, prop.name));
    }
    /**
     * The immutability test runs first, so an immutable class returns false even if it is
     * Iterable. Iterables and arrays are accepted before the Enum and Color checks.
     */
    public static boolean canHaveModelProperties(Object obj) {
        if (obj == null) {
            return false;
        }
        final Class<?> c = obj.getClass();
        
        final boolean isImmutable = 
                c.isPrimitive() ||
                immutableClasses.contains(c) ||
                primitiveWrappers.containsValue(c);

        if (isImmutable) {
            return false;
        }
        if (obj instanceof Iterable) {
            return true;
        }
        if (obj.getClass().isArray()) {
            return true;
        }
        if (obj instanceof Enum) {
            return false;
        }
        if (obj instanceof Color) {
            return false;
        }
        return true;
    }

    /**
     * Each call yields a distinct file URL. Syntax failures are rethrown as
     * ExceptionInInitializerError.
     */
    private static URL makeDefaultURL() {
        try {
            return new URI("file:none-" + UUID.randomUUID()).toURL();
        } catch (URISyntaxException ex) {
            throw new ExceptionInInitializerError(ex);
        } catch (MalformedURLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Equality also requires the same concrete subclass, so a method key and a constant key with
     * equal class and name stay separate cache entries.
     */
    private static abstract class FactoryKey {
        final Class<?> type;
        final String methodOrFieldName;

        private FactoryKey(Class<?> type, String methodOrFieldName) {
            assert type != null;
            assert methodOrFieldName != null;
            this.type = type;
            this.methodOrFieldName = methodOrFieldName;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }
            if(getClass() != obj.getClass()) {
                return false;
            }
            final FactoryKey other = (FactoryKey) obj;
            final Object[] thisprops = {type, methodOrFieldName};
            final Object[] otherprops = {other.type, other.methodOrFieldName};
            return Arrays.deepEquals(thisprops, otherprops);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 53 * hash + (this.type != null ? this.type.hashCode() : 0);
            hash = 53 * hash + (this.methodOrFieldName != null ? this.methodOrFieldName.hashCode() : 0);
            return hash;
        }


    }
    private static final class FactoryConstantKey extends FactoryKey {

        private FactoryConstantKey(Class<?> type, String constantName) {
            super(type, constantName);
        }

        public static FactoryKey valueOf(Class<?> type, String constantName) {
            assert type != null;
            assert constantName != null;
            return new FactoryConstantKey(type, constantName);
        }
    }
    private static final class FactoryMethodKey extends FactoryKey {

        private FactoryMethodKey(Class<?> type, String constantName) {
            super(type, constantName);
        }

        public static FactoryKey valueOf(Class<?> type, String constantName) {
            assert type != null;
            assert constantName != null;
            return new FactoryMethodKey(type, constantName);
        }
    }
    /**
     * Sentinel for a failed construction. It differs from null, which Map.get returns for a key
     * that was never tried.
     */
    private static final Object noDefault;
    private static final Map<Class<?>, Object> defaultInstances;
    private static final Map<FactoryKey, Object> defaultFactoryInstances;
    /**
     * The bean's model picks the source: an fx:factory method, an fx:constant field, or else the
     * class default. When complains is false, failures are not logged.
     */
    static <T> T defaultInstanceForBean(Prop prop, T bean, Class<? extends T> c, boolean complains) {
        final Model model = Model.get(bean);
        if (Model.isFactoryMethod(model)) {
            return createFactoryInstance(prop, c, Model.getFactoryClass(model),  Model.getFactoryName(model), complains);
        } else if (Model.isFactoryConstant(model)) {
            return getFactoryConstant(prop, c, Model.getFactoryClass(model),  Model.getFactoryName(model), complains);
        } else {
            return defaultInstanceForClass(prop, c, complains);
        }
    }

    static <T> T defaultInstanceForClass(Prop prop, Class<T> c) {
        return defaultInstanceForClass(prop, c, true);
    }
    /**
     * try to return a T with a no-argument constructor ("a naked T")
     * @param c required class of T
     * @return null if naked T unavailable
     */
    static <T> T defaultInstanceForClass(Prop prop, Class<T> c, boolean complains) {
        // Results, including failures, are cached per class. The lookup order is cache, Media and
        // MediaPlayer, the no-argument constructor, and then a builder for javafx.* classes.
        Object def = defaultInstances.get(c);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            return c.cast(def);
        } else if (c == Media.class) {
            return c.cast(defaultMedia());
        } else if (c == MediaPlayer.class) {
            return c.cast(defaultMediaPlayer());
        } else {
            try {
                final T x = c.newInstance();
                defaultInstances.put(c, x);
                return x;
            } catch (Exception e) {
                // The builder fallback is tried only for javafx.* classes. A builder failure is
                // passed to Utils.chainException together with the constructor failure.
                if (c.getName().startsWith("javafx.")) {//NOI18N
                    try {
                        final BuilderInfo bi = builderFor(c, complains);
                        if (bi != null) {
                            final Object builder = bi.newInstance();
                            final Method build = bi.builder.getMethod("build"); //NOI18N
                            final T x = c.cast(build.invoke(builder));
                            defaultInstances.put(c, x);
                            return x;
                        }
                    } catch (Exception e1) {
                        Utils.chainException(e, e1);
                    }
                }
                // Once recorded as noDefault, a class returns null on later calls without retrying
                // or logging again.
                defaultInstances.put(c, noDefault);
                if(complains) {
                    Utils.println("Can't construct default " + //NOI18N
                            (prop == null ? "" : prop + ": ") + c.getName(), e);//NOI18N
                }
                return null;
            }
        }
    }

    /**
     * The factory must be a public, static, no-argument method. Results and failures are both
     * cached per (class, name) key. A non-static method, or a result that c cannot cast, is caught
     * and recorded as noDefault.
     */
    static <T> T createFactoryInstance(
            Prop prop, Class<T> c, Class<?> factoryClass, String fxFactory, boolean complains) {
        final  FactoryKey key = FactoryMethodKey.valueOf(factoryClass, fxFactory);
        final Object def = defaultFactoryInstances.get(key);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            return c.cast(def);
        } else {
            try {
                final Method m = factoryClass.getMethod(fxFactory);
                if (!Modifier.isStatic(m.getModifiers())) {
                    throw new IllegalArgumentException("Method " + fxFactory + " on class " + factoryClass + " is not static"); //NOI18N
                }
                final Object x = m.invoke(null);
                defaultFactoryInstances.put(key, x);
                return c.cast(x);
            } catch (Exception e) {
                defaultFactoryInstances.put(key, noDefault);
                if(complains) {
                    Utils.println("Can't construct default " + //NOI18N
                            (prop == null ? "" : prop + ": ") + c.getName()
                            + " with " + factoryClass + "." + fxFactory + "(): ", e);//NOI18N
                }
                return null;
            }
        }

    }
    /**
     * Same caching rules as createFactoryInstance, applied to a public static field.
     */
    static <T> T getFactoryConstant(
            Prop prop, Class<T> c, Class<?> factoryClass, String fxConstant, boolean complains) {
        final  FactoryKey key = FactoryConstantKey.valueOf(factoryClass, fxConstant);
        final Object def = defaultFactoryInstances.get(key);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            return c.cast(def);
        } else {
            try {
                final Field m = factoryClass.getField(fxConstant);
                if (!Modifier.isStatic(m.getModifiers())) {
                    throw new IllegalArgumentException("Field " + fxConstant + " on class " + factoryClass + " is not static"); //NOI18N
                }
                final Object x = m.get(null);
                defaultFactoryInstances.put(key, x);
                return c.cast(x);
            } catch (Exception e) {
                defaultFactoryInstances.put(key, noDefault);
                if(complains) {
                    Utils.println("Can't construct default " + //NOI18N
                            (prop == null ? "" : prop + " = ") + c.getName()
                            + " = " + factoryClass + "." + fxConstant + ": ", e);//NOI18N
                }
                return null;
            }
        }
    }
    private static Media defaultMedia() {
        return new Media("http://localhost/ignore");
    }

    private static MediaPlayer defaultMediaPlayer() {
        return new MediaPlayer(defaultMedia());
    }
    private static final Map<Class<?>, BuilderInfo> builders;
    private static final Set<String> rgb;
    private static final Set<Class<?>> complainedMissingBuilder;
    private static final Map<Class<?>, Boolean> hasDefaultConstructor;

    /**
     * containsKey is used so that a class mapped to null returns null without a fresh BuilderInfo
     * lookup.
     */
    private static BuilderInfo builderFor(Class<?> c, boolean complains) {
        if(!builders.containsKey(c)) {
            return BuilderInfo.builderFor(c, complains);
        }
        return builders.get(c);
    }

    /**
     * Checks apply when the property's name is listed in checkInstanceProperties, or when the
     * property is writable and not iterable.
     */
    static boolean needsSerializationChecks(Object bean, Prop prop) {
        return checkInstanceProperties.ignore(bean, prop.name)
                || (prop.isWritable() && !prop.isIterable());
    }
    /**
     * Null and literal values always pass. Any other value that can have model properties passes
     * only if a default instance can be built for it, which is tried quietly.
     */
    static boolean isSerializable(Object bean, Prop prop, Object valueInObject) {
        if(valueInObject != null) {
            if (!isLiteralValue(valueInObject) && canHaveModelProperties(valueInObject)){
                final Object defaultInstance = defaultInstanceForBean(prop, valueInObject, valueInObject.getClass(), false);
                return defaultInstance != null;
            }
        }
        return true;
    }
    static boolean skipUnserializable(Object bean, Prop prop, Object valueInObject) {
        if (needsSerializationChecks(bean, prop)) {
            return !isSerializable(bean, prop, valueInObject);
        }
        return false;
    }
    /**
     * These overloads start cycle tracking with an empty identity set.
     */
    static boolean propIsSameIn(Prop prop, Object bean, Object defaultBean) {
        return propIsSameIn(prop, bean, defaultBean, IdentitySet.empty());
    }

    static boolean propIsSame(Prop prop, Object valueInObject, Object defaultBean) {
        return propIsSame(prop, valueInObject, defaultBean, IdentitySet.empty());
    }
    /**
     * True when the value is ignored, or when it is a read-only list property whose items all have
     * no element. Items are checked with a null prop, so a nested item counts only through
     * AbstractElement.mustIgnore.
     */
    public static boolean hasNoElement(Prop prop, Object value) {
        return AbstractElement.mustIgnore(value) ||
                (prop != null
                    && prop.isReadable()
                    && !prop.isWritable()
                    && prop.isIterable()
                    && iterableHasNoElement(value));
    }

    /**
     * Empty iterables and non-iterables return false. The loop stops at the first item that has an
     * element.
     */
    private static boolean iterableHasNoElement(Object value) {
        if(value instanceof Iterable) {
            final Iterator<?> iter = ((Iterable<?>) value).iterator();
            int count = 0;
            int size = 0;
            while(iter.hasNext()) {
                if (!hasNoElement(null, iter.next())) {
                    return false;
                }
                count += 1;
                size += 1;
            }
            return count > 0 && count == size;
        }
        return false;
    }

    /**
     * A getter that throws is logged and treated as different. A property that skipProperty
     * accepts counts as unchanged.
     */
    private static boolean propIsSameIn(Prop prop, Object bean, Object defaultBean, IdentitySet<Object> seen) {
        final Object valueInObject;
        try {
            valueInObject = prop.get(bean);
        } catch (RuntimeException x) {
            Utils.println("Property " + prop + " of " + bean.getClass().getName() + " is readable but cannot be read", x); //NOI18N
            return false;
        }
        if (skipProperty(bean, prop, valueInObject)) {
            return true;
        }
        return propIsSame(prop, valueInObject, defaultBean, seen);
    }

    /**
     * Checks run in order: null, equals, arrays, java.* classes, cycle guard, then recursion
     * through equivalent with valueInObject added to the tracked set. An object already in the set
     * counts as different, which ends reference cycles.
     */
    private static boolean propIsSame(Prop prop, Object valueInObject, Object defaultBean, IdentitySet<Object> seen) {
        final Object valueInDefault = defaultBean == null ? null : prop.get(defaultBean);
        if (valueInObject == null) {
            return valueInDefault == null;
        } else if (valueInObject.equals(valueInDefault)) {
            return true;
        } else if (valueInObject.getClass().isArray()) {
            if (valueInDefault != null && valueInDefault.getClass().isArray()) {
                if (valueInObject.getClass().getComponentType() != valueInDefault.getClass().getComponentType()) {
                    return false;
                }
                if (Array.getLength(valueInObject) != Array.getLength(valueInDefault)) {
                    return false;
                }
                // Arrays use identity equals, so two distinct arrays with the same type and length
                // count as the same only when both are empty. Example: two new int[0] match, but
                // two separate {1} arrays do not.
                return Array.getLength(valueInObject) == 0;
            } else {
                return false;
            }
        } else if (valueInObject.getClass().getName().startsWith("java.")) {
            return false;
        } else if (seen.contains(valueInObject)) {
            return false;
        } else {                // recursive call
            final IdentitySet<Object> newSeen = IdentitySet.make(seen);
            newSeen.add(valueInObject);
            return equivalent(valueInObject, valueInDefault, newSeen);
        }
    }

    static final List<String> NOFOOTER;

    private static final Deque<XmlComment> NOCOMMENTS;

    private final Project project;
    private final Element rootElement;
    private final boolean migrating;
    private final File targetFxmlFile;
    private final boolean forceInlineCopy;
    private final Tab rootTab;
}
