package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.library.NodeIcons;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.HandleMap;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.CollectionModel;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.FxDefineElement;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.MapModel;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelPropertyList;
import com.oracle.javafx.authoring.runtime.PersistenceItem;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.runtime.XmlMapEntry;
import com.oracle.javafx.authoring.runtime.XmlNestedInstance;
import com.oracle.javafx.authoring.runtime.XmlPersistenceItem;
import com.oracle.javafx.authoring.runtime.XmlUnknownNestedInstance;
import com.oracle.javafx.authoring.util.CollectionBuilder;
import com.oracle.javafx.authoring.util.Fonts;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.BubbleChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.StackedAreaChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skinnable;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeView;
import javafx.scene.effect.Light;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.LinearGradientBuilder;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.RadialGradientBuilder;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import javafx.util.Builder;
import javafx.util.Duration;

/**
 * Each instance saves one root. packageNames and commenting are instance state changed while
 * writing, and packageNames is not cleared between calls, so imports gathered by an earlier save
 * or fillContext on the same instance stay in later output.
 */
@CoverageCritical
public final class SaveFxml implements Persistable {

    /**
     * Same text as the first header line that insertHeaderAndImports writes.
     */
    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //NOI18N
    /**
     * Namespace URI bound to the fx prefix; XmlAttribute.XMLNS writes this literal on the root
     * element.
     */
    public static final String XMLNS = "http://javafx.com/fxml"; //NOI18N
    /**
     * Prefix of design-only meta comments: XmlMetaComment writes it, and parseMetaComment expects
     * the comment text to start with it.
     */
    public static final String META_COMMENT_TAG = "SceneBuilder: "; //NOI18N
    public static final String FX_QUALIFIED_PREFIX = "fx:";//NOI18N
    /**
     * Qualified names built by FxmlData.qualified. The writers below use them as tag names for
     * include, define, copy, script, root and reference elements, and as attribute names for id,
     * factory, controller and value.
     */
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
     * A random UUID per run keeps the marker text from matching real content. writeInContent puts
     * it on its own line before preserved scripts and comments, and indent stops reindenting from
     * that point until the matching REFORMATMARKER, dropping both marker lines from the output.
     */
    public static final String NOFORMATMARKER = "<!-- NOFORMAT:" + UUID.randomUUID() + " -->";
    /**
     * Ends a block started by NOFORMATMARKER; indent decrements its nesting count here and resumes
     * normal indentation after it.
     */
    public static final String REFORMATMARKER = "<!-- REFORMAT:" + UUID.randomUUID() + " -->";
    /**
     * Same delimiters that writeScriptElement writes around script text, which is copied without
     * escaping.
     */
    public static final String CDATA_START = "<![CDATA[";
    public static final String CDATA_STOP = "]]>";
    public static final Set<String> FXML_RESERVED_KEYWORDS = Collections.unmodifiableSet(
            Utils.newSet("controller", "null")); //NOI18N

    /**
     * Content item holding the text of one XML comment, either loaded from the original document
     * or added for header, footer and copy notes. writeInContent writes it between formatting
     * markers so indent keeps its text unchanged.
     */
    private static class XmlComment extends XmlContent {

        private final String comment;

        XmlComment(FxmlAstLoadListener.XmlAstComment comment) {
            this(comment.comment);
        }

        XmlComment(String comment) {
            this.comment = comment;
        }

        /**
         * Inside an element that is itself commented out, a real comment would end the outer <!--
         * block early, and XML forbids -- inside a comment, so spaced markers are written instead.
         * The comment text itself is copied without escaping.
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

        /**
         * Equal only for the same runtime class with equal text; two null texts are equal.
         */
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
    
    /**
     * Maps each primitive class to its wrapper class. wrapper() uses it so a double property and a
     * Double value compare as the same type, and containsValue checks use it to spot boxed values.
     */
    private final static Map<Type, Class<?>> primitiveWrappers;
    /**
     * A property whose declared type or value class is in this set may be written as an attribute,
     * subject to isLiteralAsElement and propClassIsCompatible.
     */
    private static final Set<Type> saveAsAttribute;
    /**
     * Value classes written as an element carrying fx:value (see isFxmlElement): every wrapper
     * type plus String and Duration. E.g. a Double 1.5 becomes <Double fx:value="1.5"/>.
     */
    private static final Set<Type> saveAsFxmlValue;
    /**
     * Color component properties; XmlPropAttribute gives them precision 3, so their doubles are
     * written with three decimals.
     */
    private static final Set<Prop> colorProps;
    /**
     * Properties for which toBeSaved returns true before any comparison with the default instance:
     * gradient stops, image ratio and smoothing, and both chart axes.
     */
    private static final Set<Prop> mustSaveAlways;

    /**
     * Maps runtime classes of JDK and JavaFX collection wrappers to the class named in the tag.
     * getIterableType and getMapType return null for any class not listed here.
     */
    private static final Map<Class<?>, Class<?>> collectionAliases;

    static {
        // Keyed by primitive class, so a boxed class is found through containsValue rather than a
        // key lookup.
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
        
        // Keys are taken from the runtime class of a sample instance because these implementation
        // classes are not public. A value of any of these classes is then written under the listed
        // public type.
        collectionAliases = MapBuilder.make(new HashMap<Class<?>, Class<?>>())
            // Collections.unmodifiableList and Collections.singletonList are saved as ArrayList
            .add(Collections.unmodifiableList(new ArrayList<>()).getClass(), ArrayList.class)
            .add(Collections.singletonList("foo").getClass(), ArrayList.class)
            // FXCollections.observable* implementations
            .add(FXCollections.<String>observableList(new ArrayList<>()).getClass(), ObservableList.class)
            .add(FXCollections.<String, String>observableMap(new HashMap<>()).getClass(), ObservableMap.class)
            .build();
    }
    
    /**
     * Properties ordered ahead of all others by PropComparator, so the id attribute comes first in
     * the written tag.
     */
    private static final Set<Prop> earlyProps = Utils.newSet(
            PropUtils.Node_ID
    ); // id property is always the first, then sort
    /**
     * Filled from earlyProps in the second static block, which must run before modelPropCompare is
     * built from it.
     */
    private static final Set<ModelProperty> earlyModelProp = new TreeSet<>();

    /**
     * Orders members of the early set before all others and uses natural order inside each group.
     * E.g. with early = {id}, compare(id, layoutX) is -1, compare(layoutX, id) is 1, and two
     * non-early properties use compareTo.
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
    /**
     * These static finals are assigned in the static block that follows getConnectableId.
     */
    static final Comparator<Prop> propCompare;
    static final Comparator<ModelProperty> modelPropCompare;
    static final Map<Color, String> standardColors;
    static final Set<Class<?>> canonicalizedClasses;
    static final Set<Class<?>> immutableClasses;
    static final IgnoreProperties ignoreProperties;
    static final IgnoreProperties checkInstanceProperties;
    /**
     * Thin wrapper over a StringBuilder that may be null. With a null builder every append and
     * setLength does nothing, length is 0 and toString is empty; fillContext uses this to run all
     * passes without building text.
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
         * Appends the other stream's text; a stream with a null builder contributes nothing.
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

    /**
     * standardColors is keyed by Color equality, so any color equal to a named constant counts,
     * not only the constant instance itself.
     */
    private static boolean isStandardColor(Color c) {
        return standardColors.containsKey(c);
    }

    /**
     * True only when the value has a model with FxmlData that asks for element form; beans without
     * a model or without FxmlData get false.
     */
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

    /**
     * Writes '<' and the name but not '>', so attributes can be appended before closetag runs.
     */
    private static FxmlStream opentag(FxmlStream sb, String tagName) {
        return sb.append('<').append(tagName);
    }

    private static FxmlStream closetag(FxmlStream sb) {
        return sb.append('>');
    }

    private static FxmlStream close(FxmlStream sb, String tagName) {
        return sb.append("</").append(tagName).append('>');//NOI18N
    }

    /**
     * Name of the Color constant equal to c, or null when none is equal.
     */
    private static String saveStandardColorAsString(Color c) {
        return standardColors.get(c);
    }

    /**
     * Each channel is scaled to 0..255 and rounded, and alpha is left out when fully opaque. E.g.
     * red 1.0, green 0.5, blue 0.0 gives 255, 128, 0 and "#ff8000"; the same color with opacity
     * 0.5 gives "#ff800080".
     */
    private static String saveColorAsWebString(Color c) {
        final int red = (int) Math.round(c.getRed() * 255.0);
        final int green = (int) Math.round(c.getGreen() * 255.0);
        final int blue = (int) Math.round(c.getBlue() * 255.0);
        final int alpha = (int) Math.round(c.getOpacity() * 255.0);
        if (alpha == 255) {
            // A null Locale makes String.format apply no localization, so the output does not
            // depend on the default locale.
            return String.format((Locale) null, "#%02x%02x%02x", red, green, blue);//NOI18N
        } else {
            return String.format((Locale) null, "#%02x%02x%02x%02x", red, green, blue, alpha);//NOI18N
        }
    }

    /**
     * Prefers the constant's name, such as RED, and falls back to the hexadecimal form.
     */
    @KeepUnused
    public static String saveColorAsString(Color color) {
        if (isStandardColor(color)) {
            return saveStandardColorAsString(color);
        } else {
            return saveColorAsWebString(color);
        }
    }

    /**
     * Returns the FXML text for infinities and NaN, and null for finite values; d != d holds only
     * for NaN.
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
     * Special values are handled first. A precision from 0 up to, but not including,
     * Integer.MAX_VALUE formats with three decimals; otherwise String.valueOf keeps full
     * precision. E.g. 0.5 with precision 3 gives "0.500", 0.5 with Integer.MAX_VALUE gives "0.5",
     * and NaN gives "NaN" either way.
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
     * Floats are widened to double so they share the special-value and precision handling;
     * integral numbers and other Number types use toString.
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
     * Joins the formatted elements with ", ". E.g. {1.0, 2.5} at full precision gives "1.0, 2.5",
     * and an empty array gives an empty string.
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
     * Duration.INDEFINITE is written by name instead of in its toString form.
     */
    private static String saveDurationAsString(Duration d) {
        return d.equals(Duration.INDEFINITE)
                ? "INDEFINITE"
                : d.toString();
    }

    /**
     * A property needs a getter, must not be transient, and must have a way back in: a setter,
     * being filled in place as a list or map, or a constructor argument. ignoreProperties can
     * still exclude it by name. Constructor arguments are also looked up on the bean's own class,
     * since an inherited property (a chart's XAxis) is named only by the subclass constructors.
     */
    static boolean persistable(Prop prop, Object bean) {
        // The constructor-property lookup on the builder is reached only when none of the cheaper
        // tests passes, because || short-circuits.
        return (prop.isReadable()  && !prop.isTransient()
                && (prop.isWritable() || prop.isIterable() || prop.isMap() || prop.isConstructor()
                    || BuilderInfo.getConstructorPropertiesFor(bean.getClass()).contains(prop.name))
                && !ignoreProperties.ignore(bean, prop.name));
    }
    /**
     * False for null, primitives, immutable value classes, boxed values, enums and colors; true
     * for iterables, arrays and other objects. The immutable test runs first, so a String returns
     * false. E.g. an ArrayList returns true and Color.RED returns false.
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
     * A random file name gives a default URL that no real location equals. The checked exceptions
     * become ExceptionInInitializerError because this runs from the static initializer.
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
     * Cache key for default instances made through a factory method or constant. equals also
     * compares the runtime class, so a method key and a constant key with the same class and name
     * stay distinct.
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
            // deepEquals over the two-element arrays compares type and name with equals.
            return Arrays.deepEquals(thisprops, otherprops);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal keys land in the same
            // hash bucket.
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
     * Sentinel cached after a failed construction, so later lookups return null at once instead of
     * retrying and logging again.
     */
    private static final Object noDefault;
    private static final Map<Class<?>, Object> defaultInstances;
    private static final Map<FactoryKey, Object> defaultFactoryInstances;
    /**
     * Builds the default through the same route the bean came from. A bean created by a factory
     * method is compared with what that method returns, one created from a constant with that
     * constant, and any other bean with its class default.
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
        // Lookup order: a cache hit or cached failure, then the Media and MediaPlayer special
        // cases, then the public no-argument constructor, then, for javafx classes, the builder's
        // build(). Any failure is cached as noDefault; complains only controls logging.
        Object def = defaultInstances.get(c);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            return c.cast(def);
        } else if (c == Media.class) {
            // Media and MediaPlayer are built from a bundled clip on each call and are not put in
            // the cache.
            return c.cast(defaultMedia());
        } else if (c == MediaPlayer.class) {
            return c.cast(defaultMediaPlayer());
        } else {
            try {
                // The instance is cached and shared by every later lookup of c, so changing it
                // would change what later saves treat as default values.
                final T x = c.newInstance();
                defaultInstances.put(c, x);
                return x;
            } catch (Exception e) {
                // The builder fallback is tried only for class names starting with javafx., and a
                // builder failure is chained onto the constructor failure.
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
                // Both the constructor and any builder failed, so the failure is remembered for
                // this class.
                defaultInstances.put(c, noDefault);
                if(complains) {
                    Utils.println("Can't construct default " + //NOI18N
                            (prop == null ? "" : prop + ": ") + c.getName(), e);//NOI18N
                }
                return null;
            }
        }
    }

    static <T> T createFactoryInstance(
            Prop prop, Class<T> c, Class<?> factoryClass, String fxFactory, boolean complains) {
        // Results are cached per factory class and method name, and a failure is cached as
        // noDefault.
        final  FactoryKey key = FactoryMethodKey.valueOf(factoryClass, fxFactory);
        final Object def = defaultFactoryInstances.get(key);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            return c.cast(def);
        } else {
            try {
                // getMethod finds only a public method with no parameters. A non-static method is
                // rejected through the exception path below, so it ends up cached as noDefault.
                final Method m = factoryClass.getMethod(fxFactory);
                if (!Modifier.isStatic(m.getModifiers())) {
                    throw new IllegalArgumentException("Method " + fxFactory + " on class " + factoryClass + " is not static"); //NOI18N
                }
                // A static method is invoked with a null receiver.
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
    static <T> T getFactoryConstant(
            Prop prop, Class<T> c, Class<?> factoryClass, String fxConstant, boolean complains) {
        // Same caching as createFactoryInstance, but keyed separately by FactoryConstantKey.
        final  FactoryKey key = FactoryConstantKey.valueOf(factoryClass, fxConstant);
        final Object def = defaultFactoryInstances.get(key);
        if (def == noDefault) {
            return null;
        } else if (def != null) {
            return c.cast(def);
        } else {
            try {
                // getField finds only a public field; an instance field is rejected and cached as
                // noDefault.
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
    /**
     * A short silent clip in the class path, so making the default asks no network address.
     */
    private static Media defaultMedia() {
        // getResource resolves the clip relative to this class, and toExternalForm gives the URI
        // string that Media takes.
        return new Media(SaveFxml.class.getResource("DefaultMedia.wav").toExternalForm());
    }

    private static MediaPlayer defaultMediaPlayer() {
        return new MediaPlayer(defaultMedia());
    }
    /**
     * An entry mapping a class to null means no builder is used for that class; builderFor checks
     * containsKey so these nulls are not looked up again.
     */
    private static final Map<Class<?>, BuilderInfo> builders;
    /**
     * Color component names that toBeSaved always writes for a bean with a builder.
     */
    private static final Set<String> rgb;
    /**
     * Classes already warned about for lacking both constructor and builder; Image is pre-seeded,
     * so no warning is ever printed for it.
     */
    private static final Set<Class<?>> complainedMissingBuilder;
    /**
     * Cache for hasDefaultConstructor, holding true or false per class.
     */
    private static final Map<Class<?>, Boolean> hasDefaultConstructor;

    /**
     * containsKey separates an explicit null entry, meaning no builder, from a class that is not
     * listed, which is passed to BuilderInfo.
     */
    private static BuilderInfo builderFor(Class<?> c, boolean complains) {
        if(!builders.containsKey(c)) {
            return BuilderInfo.builderFor(c, complains);
        }
        return builders.get(c);
    }

    /**
     * Properties listed in checkInstanceProperties, and writable non-list properties, must hold
     * values whose class can be defaulted before they are saved.
     */
    static boolean needsSerializationChecks(Object bean, Prop prop) {
        return checkInstanceProperties.ignore(bean, prop.name)
                || (prop.isWritable() && !prop.isIterable());
    }
    /**
     * Null and literal values pass. Any other value that can carry model properties passes only
     * when a default instance of its class can be made, looked up without logging. E.g. the class
     * of a TableColumn's default cell factory is pre-cached as noDefault, so such a value fails.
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
    /**
     * True when the property needs the check and its value fails it, so the value is left out.
     */
    static boolean skipUnserializable(Object bean, Prop prop, Object valueInObject) {
        if (needsSerializationChecks(bean, prop)) {
            return !isSerializable(bean, prop, valueInObject);
        }
        return false;
    }
    /**
     * Starts the recursive comparison with an empty identity set of values already under
     * comparison.
     */
    static boolean propIsSameIn(Prop prop, Object bean, Object defaultBean) {
        return propIsSameIn(prop, bean, defaultBean, IdentitySet.empty());
    }

    static boolean propIsSame(Prop prop, Object valueInObject, Object defaultBean) {
        return propIsSame(prop, valueInObject, defaultBean, IdentitySet.empty());
    }
    /**
     * True when AbstractElement.mustIgnore rejects the value, or for a read-only list property
     * whose items are all ignored. E.g. a read-only children list holding only ignored items
     * writes nothing.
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
     * Each item is checked with a null prop, so only mustIgnore applies to it. An empty iterable
     * returns false through count > 0, and a non-iterable returns false; e.g. two ignored items
     * give true.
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
     * A property that throws on read is logged and reported as different, so it is not dropped
     * silently. A property skipped as unserializable is reported as equal, so it is not written.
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
     * Rules, in order: null matches only null; equal values match; arrays match only with the same
     * component type and both empty; unequal java.* values differ; a value already under
     * comparison counts as different, which stops cycles; anything else is compared property by
     * property through equivalent.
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
                return Array.getLength(valueInObject) == 0;
            } else {
                return false;
            }
        } else if (valueInObject.getClass().getName().startsWith("java.")) {
            return false;
        } else if (seen.contains(valueInObject)) {
            return false;
        } else {                // recursive call
            // A fresh set per branch keeps sibling comparisons from seeing each other's values,
            // and identity is used so equal but distinct objects are still visited.
            final IdentitySet<Object> newSeen = IdentitySet.make(seen);
            newSeen.add(valueInObject);
            return equivalent(valueInObject, valueInDefault, newSeen);
        }
    }

    /**
     * Shared empty list used wherever an element has no footer or header comments.
     */
    static final List<String> NOFOOTER;

    /**
     * Shared empty deque that throws on add. makeXmlCommentsFor returns it for empty input, so
     * callers must replace it before adding, as XmlBeanElement.getHeaderComments does.
     */
    private static final Deque<XmlComment> NOCOMMENTS;

    private final Project project;
    private final Element rootElement;
    private final boolean migrating;
    /**
     * File that URLs and include sources are made relative to, passed to
     * Utils.makeRelativeToProject; when it is null, the header uses the project's FXML file.
     */
    private final File targetFxmlFile;
    /**
     * When true, copies are always written in full and fx:copy is never produced.
     */
    private final boolean forceInlineCopy;
    /**
     * The screen's root tab when its content is the root element's node, in which case the Tab
     * itself becomes the saved root; otherwise null.
     */
    private final Tab rootTab;

    /**
     * A null default matches only a null bean, and beans of different classes never match.
     * Otherwise each property of the class is checked through propIsSame, stopping at the first
     * difference.
     */
    private static boolean equivalent(final Object bean, final Object defaultBean, final IdentitySet<Object> ids) {
        if (defaultBean == null) {
            return bean == null;
        }
        final Class<?> c = bean.getClass();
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
        // These properties skip every comparison and are always written.
        if (mustSaveAlways.contains(prop)) {
            return true;
        }
        boolean verbose = false;
        final Class<?> c = bean.getClass();
        // Looked up with complaints enabled, so a missing builder is reported through BuilderInfo.
        final BuilderInfo bi = builderFor(c, true);
        // With neither a builder nor a public no-argument constructor there is no way to rebuild
        // the bean, so nothing is saved and a warning is printed once per class.
        if (bi == null) {
            if (! hasDefaultConstructor(c)) {
                if (! complainedMissingBuilder.contains(c)) {
                    complainedMissingBuilder.add(c);
                    Utils.println("Found neither default constructor nor builder for " + c.getName());
                }
                return false;
            }
        } else if (bean instanceof Color && rgb.contains(prop.name)) {
            // For a Color with a builder, red, green and blue are always written.
            return true;
        }
        // A property is a candidate when it is persistable or when the builder takes it as an init
        // property. It is then dropped if ignored or if equal to the default bean's value.
        final boolean candidate = persistable(prop, bean) || bi != null && bi.initProperties.contains(prop.name);
        return candidate && ! ignoreProperties.ignore(bean, prop.name) && ! propIsSameIn(prop, bean, defaultBean);
    }

    // Looks up, and caches, whether the class has a public no-argument constructor.
    private static boolean hasDefaultConstructor(Class<?> c) {
        // The answer is computed once per class and reused.
        final Boolean b = hasDefaultConstructor.get(c);
        if (b != null) {
            return b;
        }
        try {
            c.getConstructor();
            hasDefaultConstructor.put(c, true);
        } catch (Exception e) {
            hasDefaultConstructor.put(c, false);
        }
        return hasDefaultConstructor.get(c).booleanValue();
    }

    /**
     * Attribute value made of an FXML control prefix and content. appendTo escapes only the
     * content, with escapeSpecials, so the prefix stays unescaped and is read back as a reference,
     * location, resource key or expression.
     */
    private static class FxmlControlString {
        final String control;
        final String content;

        FxmlControlString(String control, String content) {
            this.control = control;
            this.content = content;
        }

        FxmlStream appendTo(FxmlStream sb) {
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
            int hash = 7;
            return hash;
        }

        /**
         * The reference $null is the FXML spelling of a null value.
         */
        boolean isNull() {
            return "$".equals(control) && "null".equals(content);
        }

        /**
         * Both a Java null and a $null control string count as null.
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

    /**
     * Leading characters that give attribute text a special meaning in FXML; the static block
     * fills it with $, %, @ and backslash.
     */
    private static final BitSet fxmlControls;

    /**
     * Location relative to the document, written with the @ prefix.
     */
    private static final class FxmlRelativeURI extends FxmlControlString {

        FxmlRelativeURI(String uri) {
            super("@", uri);
        }
        }

    /**
     * Reference to another object's id, written with the $ prefix.
     */
    private static final class FxmlReferenceId extends FxmlControlString {

        FxmlReferenceId(String id) {
            super("$", id);
        }
        }

    /**
     * Resource bundle key, written with the % prefix.
     */
    private static final class FxmlKey extends FxmlControlString {

        FxmlKey(String key) {
            super("%", key);
        }
        }


    private static final class FxmlEventHandler extends FxmlControlString {

        FxmlEventHandler(String control, String name) {
            super(control, name);
        }

        /**
         * Splits a leading control character from the handler name. A name starting with any other
         * character, such as #handleClick, is returned as a plain string. Callers pass only
         * non-empty input, which isEventHandler checks.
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

        /**
         * Same split as FxmlEventHandler.valueOf; e.g. "$x" becomes control $ with content x.
         */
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


    /**
     * DONTSAVE is a sentinel meaning write nothing, which is distinct from null, written as $null.
     */
    private static enum XmlSaveType {
        DONTSAVE,

    }

    /**
     * Memoizes get(): the first call computes and caches the value, so nested elements are built
     * only when save reaches them, in output order. A name set through setPropName before that
     * first call is applied to the result; setting it afterwards has no effect.
     */
    private abstract static class CallableXmlValue implements Callable<XmlValue> {

        /**
         * Random sentinel compared by identity, so no real property name can be mistaken for it.
         */
        private static final String NONAME = UUID.randomUUID().toString();
        /**
         * Sentinel meaning not computed yet; a computed null is cached like any other result.
         */
        private static final XmlValue NOVALUE =  new XmlNamedAttribute("foo", NONAME);
        String name = NONAME;
        private XmlValue res = NOVALUE;

        private void setPropName(String name) {
            this.name = name;
        }

        abstract XmlValue get();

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

    /**
     * True while writing inside an element that is written commented out. save sets it for the
     * outermost commented element and restores the old value in its finally block.
     */
    private boolean commenting = false;

    /**
     * Content kept from a loaded document, such as comments, scripts and fx:define blocks, that is
     * written back in its original place. get builds the callable for the current pass's context.
     */
    public static abstract class XmlPreservedElement {

        public XmlPreservedElement() {
        }

        abstract CallableXmlValue get(XmlContext context);

        boolean isScript() {
            return false;
        }
        }

    /**
     * Callable around a value that is already built.
     */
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

    /**
     * Preserved comment or script; isScript lets ModelWrapper put scripts ahead of a collection's
     * items.
     */
    private static class XmlPreservedValue extends XmlPreservedElement {
        final XmlValue value;

        public XmlPreservedValue(XmlValue value) {
            this.value = value;
        }

        @Override
        public CallableXmlValue get(XmlContext context) {
            return value.callable();
        }

        @Override
        public boolean isScript() {
            return value instanceof XmlScriptElement;
        }
    }

    /**
     * fx:define block whose element is built only when evaluated, so its content is written with
     * the current pass's context.
     */
    private static class FxDefine extends XmlPreservedElement {
        private final FxDefineElement define;

        private FxDefine(FxDefineElement define) {
            this.define = define;
        }

        @Override
        CallableXmlValue get(XmlContext context) {
            return new CallableXmlValue() {
                @Override
                XmlValue get() {
                    // No header comments are written; the content comes from the define element's
                    // persistent items.
                    return new XmlDefineElement(Collections.<String>emptyList(), define.getPersistentContent(), context);
                }
            };
        }
    }

    /**
     * Wraps a loaded fx:define so its content is written back in place.
     */
    public static XmlPreservedElement createFxDefine(FxDefineElement define) {
        return new FxDefine(define);
    }

    /**
     * Wraps a loaded fx:script, with its attributes, so it is written back in place.
     */
    public static XmlPreservedElement createScriptElement(List<FxmlAstLoadListener.XmlAstAttribute> attrs, String script) {
        return new XmlPreservedValue(new XmlScriptElement(attrs, script));
    }

    /**
     * Wraps a loaded comment so it is written back in place.
     */
    public static XmlPreservedElement createComment(String comment) {
        return new XmlPreservedValue(new XmlComment(comment));
    }

    /**
     * Base of every writable value: attributes, meta comments and content. propName records the
     * property the value was produced for.
     */
    private static abstract class XmlValue {

        abstract void setPropName(String name);

        abstract String getPropName();

        abstract List<String> getPackageNames();

        abstract boolean valueEquals(XmlValue obj);

        /**
         * Wraps this value in a callable that returns it unchanged.
         */
        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }

        }

    /**
     * Attribute value plus the precision used for floating-point values; writeValue picks the text
     * format from the value's runtime type.
     */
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

        /**
         * Attributes named fx:* keep a leading control character as is. All others have it escaped
         * with a backslash by escapeAll, so text such as $5 is written as \$5 and read back
         * literally.
         */
        String escapeValue(String valueString) {
            String escapedValue;
            final String name = getName();
            if (name != null && name.startsWith("fx:")) {
                escapedValue = escapeSpecials(valueString);
            } else {
                escapedValue = escapeAll(valueString);
            }
            return escapedValue;
        }

        /**
         * Color is tested before Paint because a Color is also a Paint. Colors become a constant
         * name or hex code, other paints use toString, numbers honour the precision, null becomes
         * $null, and anything else is written as escaped text.
         */
        FxmlStream writeValue(FxmlStream sb) {
            if (value == null) {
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
                assert ! (value instanceof Insets);
                sb.append(escapeValue(String.valueOf(value)));
            }
            return sb;

        }

        /**
         * Writes a leading space, the name and the quoted value.
         */
        FxmlStream writeAttribute(FxmlStream sb, String attributeName) {
            sb.append(' ').append(attributeName).append('=').append('"');
            return writeValue(sb).append('"');
        }

        FxmlStream writeAttribute(FxmlStream sb) {
            return writeAttribute(sb, getName());
        }

        abstract String getName();

        /**
         * Compares only the values, not the attribute names. E.g. id="a" equals fx:id="a", which
         * computeXmlValues relies on to drop a redundant id.
         */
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

        /**
         * Declaration of the fx prefix, which XmlRootElement adds to the root.
         */
        private static final XmlAttribute XMLNS = new XmlNamedAttribute("xmlns:fx", "http://javafx.com/fxml");
    }

    /**
     * Attribute with a fixed name; getPropName falls back to that name when no property name was
     * set.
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
            return propName == null ? name : propName;
        }

        @Override
        List<String> getPackageNames() {
            return Collections.emptyList();
        }
        }

    /**
     * Loaded attribute of an element whose type was unknown. Its value is escaped only by
     * escapeSpecials, so references and expressions stay as they were loaded.
     */
    private static class XmlUnknownAttribute extends XmlNamedAttribute {

        public XmlUnknownAttribute(FxmlAstLoadListener.XmlAstAttribute attr) {
            super(attr.name, attr.value);
        }

        @Override
        String escapeValue(String valueString) {
            return escapeSpecials(valueString);
        }

        }

    /**
     * Attribute for a bean property. Its name comes from the property and is decapitalized on
     * output; e.g. LayoutX becomes layoutX.
     */
    private static final class XmlPropAttribute extends XmlNamedAttribute {
        final Prop prop;
        final Object owner;

        XmlPropAttribute(Prop prop, Object owner, Object value) {
            super(prop.getFxmlName(), value, precision(prop));
            this.owner = owner;
            this.prop = prop;
        }

        /**
         * Ignored, because getPropName always reports the property itself.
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
            sb.append(' ').append(decapitalize(attributeName)).append('=').append('"');
            return writeValue(sb).append('"');
        }

        /**
         * Three decimals for color components, full precision for everything else.
         */
        static int precision(Prop prop) {
            if (colorProps.contains(prop)) {
                return 3;
            }
            return Integer.MAX_VALUE;
        }
        }

    /**
     * Attribute for a static property or layout constraint; it reports its owner's package so the
     * owner can be imported.
     */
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
         * For a nested owner, returns the enclosing class's name instead of a package, so the
         * import ends in Enclosing.* and covers the nested type; e.g. owner p.Outer.Inner gives
         * p.Outer. Returns null when the type or its package is unknown.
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

    /**
     * Handle reference attribute, written only in migration mode. Its name is HandleMap's simple
     * name plus .ref, and HandleMap's package is imported for it.
     */
    private static final class XmlHandleAttribute extends XmlNamedAttribute {
        private static final String HANDLE_ATTR = HandleMap.class.getSimpleName() + ".ref";

        XmlHandleAttribute(String handleId) {
            super(HANDLE_ATTR, handleId);
        }

        @Override
        List<String> getPackageNames() {
            return Collections.singletonList(HandleMap.class.getPackage().getName());
        }
    }

    /**
     * Design-only value written inside the element body as a comment holding the meta prefix and
     * one attribute, e.g. Selection.locked="true". parseMetaComment reads it back.
     */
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
            sb.append(' ').append("SceneBuilder: ");
            return metaValue.writeAttribute(sb);
        }

        /**
         * Commenting mode uses spaced markers, for the same reason as XmlComment.writeComment.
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

    /**
     * Base of values written in the element body rather than on its tag.
     */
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

    /**
     * Renders each loaded attribute once as name="value", with specials escaped; an empty list
     * maps to the shared empty list.
     */
    private static List<String> toList(List<FxmlAstLoadListener.XmlAstAttribute> list) {
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> res = Utils.newList();
        for (FxmlAstLoadListener.XmlAstAttribute attr : list) {
            res.add(attr.name+"="+"\""+escapeSpecials(attr.value)+"\"");
        }
        return res;
    }

    /**
     * fx:script element kept from a loaded document. Its attributes are kept as pre-rendered text
     * and its content is wrapped in CDATA and copied without escaping; empty content gives a
     * self-closing tag.
     */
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

    /**
     * Meta comment marking a node as selection-locked in the design view.
     */
    private static class XmlMetaLocked extends XmlMetaComment {
        static final String TYPE_PART = "Selection";
        static final String PROP_PART = "locked";

        private XmlMetaLocked() {
            super(new XmlNamedAttribute(TYPE_PART + "." + PROP_PART, Boolean.TRUE));
        }
        }

    /**
     * Base of all elements. bean may be null for define and unknown-type elements, footer comments
     * are appended after the computed values, and commented marks the element to be written inside
     * <!-- -->.
     */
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
            // Null footer comments become the shared empty list, so getXmlValues can call isEmpty.
            this.footerComments = (footerComments == null) ? NOFOOTER : footerComments;
        }

        /**
         * Nested classes use their full name with $ turned into ., so no import is needed;
         * top-level classes use the simple name. E.g. javafx.scene.chart.XYChart$Series gives
         * javafx.scene.chart.XYChart.Series, and Button gives Button.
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

        /**
         * Only tags starting with an upper-case letter are simple class names that need an import.
         * A full name such as javafx.scene.chart.XYChart.Series, or an fx: tag, yields null.
         */
        String getPackageName() {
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

        /**
         * Footer comments come after the element's own values, so they are written at the end of
         * its body.
         */
        final Deque<CallableXmlValue> getXmlValues() {
            Deque<CallableXmlValue> values = computeXmlValues();
            if (!footerComments.isEmpty()) {
                for (XmlComment x : makeXmlCommentsFor(footerComments)) {
                    values.add(new XmlKnownValue(x));
                }
            }
            return values;
        }

        /**
         * Decided by the shared context, so the answer can change as the pass records more ids.
         */
        boolean isReferenced() { return context.isReferenced(bean); }

        boolean isCommented() { return commented; }

        void setCommented(boolean commented) { this.commented = commented; }

        /**
         * Defaults to the tag name when no property name was set.
         */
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

	/**
	 * Equal when both wrap the same bean or equal beans.
	 */
	@Override
        boolean valueEquals(XmlValue other) {
            if (!(other instanceof XmlElement)) {
                return false;
            }
            XmlElement elmt = (XmlElement) other;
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
        // Empty input returns NOCOMMENTS, which throws on add.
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
        // Header comments stored on the model; an empty list gives NOCOMMENTS.
        final List<String> comments = Model.getHeaderComments(model);
        return makeXmlCommentsFor(comments);
    }
    
   /**
     * Element written for a bean, with its properties and nested items.
     */
    private static class XmlBeanElement extends XmlElement {

        /**
         * Properties to consider, sorted with the id first so it is written ahead of the other
         * attributes.
         */
        final Set<ModelProperty> propSet = new TreeSet<>(modelPropCompare);
        final Model model;
        final ModelPropertyList modelProperties;
        final List<PersistenceItem> items;
        /**
         * Set when a persistence item targets the bean's default property; nested instances are
         * then written as direct children rather than inside a property element.
         */
        boolean hasDefaultValue;
        /**
         * isCopy writes fx:copy because the copy's source was already written. isCopyInlined means
         * the model records a copy that is written in full, so its values are read from the bean.
         */
        boolean isCopy;
        boolean isCopyInlined;
        final ComponentDefinition definition;

        XmlBeanElement(Object bean, List<String> footerComments, XmlContext context) {
            this(null, bean, footerComments, context);
        }

        XmlBeanElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);

            // Model, properties and items must be set before initPropSet reads them.
            model = Model.get(bean);
            modelProperties = ModelPropertyList.get(bean);
            items = Model.getPersistenceItemsFor(bean);
            isCopy = context.serializeAsFxCopy(model);
            isCopyInlined = !isCopy && Model.isCopy(model);
            definition = ComponentDictionary.lookupDefinition(bean.getClass(), false);

            // An inlined copy loses its fx:copy link, so the user is warned.
            if (isCopyInlined) {
                context.printI18NWarning("menu.file.save.inlined.copy",
                        Model.getCopySourceId(model));
            }

            initPropSet();
            
            // Container children are registered once the fields are ready, so children written
            // later find this bean in lookupConstrainingComponent.
            if (definition instanceof ContainerComponentDefinition) {
                context.registerChildren(bean, (ContainerComponentDefinition) definition);
            }

        }
        /**
         * Properties come from the bean's own persistence items. Beans that cannot carry model
         * properties, and inlined copies, also get every property of their class, and toBeSaved
         * later filters those against the default instance.
         */
        private void initPropSet() {
            boolean canHaveModel = canHaveModelProperties(bean);
            boolean addProps = !canHaveModel || isCopyInlined;
            if (canHaveModel) {
                for (PersistenceItem p : items) {
                    assert p.getBean() == bean || p.getBean() == null || p.getBean() instanceof FxmlObject;
                    // Items owned by other beans, such as nested objects, are not properties of
                    // this element.
                    if (p.getBean() != bean) {
                        continue;
                    }
                    final TargetPropertyValue tpv = p.getTargetPropertyValue();
                    if (tpv == null) {
                        continue;
                    }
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

        /**
         * A factory-made bean is tagged with its factory class, an included one with fx:include, a
         * copy with fx:copy, and any other bean with its class.
         */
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

        /**
         * NOCOMMENTS rejects add, so an empty deque is replaced before the copy note is appended.
         */
        @Override
        Deque<XmlComment> getHeaderComments() {
            Deque<XmlComment> comments = SaveFxml.getHeaderComments(model);
            if (isCopyInlined) {
                if (comments.isEmpty()) {
                    comments = Utils.newDeque(1);
                }
                comments.add(new XmlComment(" was originally fx:copy source=\""
                        + Model.getCopySourceId(model) + "\" "));
            }
            return comments;
        }
        /**
         * Builds this element's values in output order: factory, include or copy source; Font and
         * URL-like attributes; properties in propSet order, with preserved items and nested
         * children interleaved as loaded; leftover items; metadata; the handle reference. Last,
         * the id and fx:id are placed at the front, or fx:id at the end for beans that are neither
         * nodes nor tabs.
         */
        @Override
        Deque<CallableXmlValue> computeXmlValues() {

            final Class<Object> type = (Class<Object>) getBeanClass();
            // The default instance comes from the same factory or class as the bean and is used to
            // drop values equal to defaults.
            final Object defaultInstance = defaultInstanceForBean(null, bean, type, true);

            Deque<CallableXmlValue> toBeSaved = Utils.newDeque();

            // The attribute name and member name come from the model. For an fx:include the source
            // is made relative where possible; for a copy it is the source's id.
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
            // getXmlStyleValue returns null here, so a font is written by name, and only when that
            // name differs from the default font's name.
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
                // Image, WebView, URL and Media are written through their location. The pseudo
                // property name set on each lets the value be matched like a property.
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
            // Only layout constraints that the actual container supports are written; constraints
            // left from another container are skipped below.
            final Object containerComponent = context.lookupConstrainingComponent(bean);
            final Class<?> containerType = containerComponent == null
                    ? null : containerComponent.getClass();
            final Set<PropUtils.LayoutConstraint<?>> constraints
                    = containerType == null
                    ? Collections.<PropUtils.LayoutConstraint<?>>emptySet()
                    : PropUtils.LayoutConstraint.getContainerConstraintsFor(containerType);

            // Items are removed from remaining as they are written; an empty items list is used as
            // is, since nothing is ever removed from it.
            List<PersistenceItem> remaining = items.isEmpty() // frequent case
                    ? items : Utils.newList(items) ;

            // The id attribute is held back so it can be written first and merged with fx:id.
            CallableXmlValue id = null; /* defer */

            for (ModelProperty property : propSet) {
                final Prop prop = property.isProp() ? property.getProp() : null;
                final PropUtils.LayoutConstraint<?> constraint
                        = property.isLayoutConstraint() ? property.getLayoutConstraint() : null;
                // Font name and Media source were already written above from the bean itself, and
                // unsupported constraints are left out.
                if (PropUtils.Font_NAME.equals(prop)
                        || PropUtils.Media_SOURCE.equals(prop)
                        || (constraint != null && !constraints.contains(constraint))) {
                    continue;
                }
                TargetPropertyValue tpv = modelProperties == null ? null
                        : modelProperties.findTargetFor(bean, property);

                // Default property values are written as nested children by the item loops, not as
                // attributes.
                final boolean isDefault = (tpv != null
                        && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.AT_DEFAULT_PROPERTY);
                if (isDefault) {
                    continue;
                }

                // Walks remaining up to the item for this property, writing the preserved items
                // and nested children met on the way, so comments and scripts keep their loaded
                // position relative to the properties.
                for (Iterator<PersistenceItem> it2 = remaining.iterator(); it2.hasNext();) {
                    PersistenceItem p = it2.next();
                    final XmlPreservedElement e = p.getXmlPreservedElement();
                    if (e != null) {
                        toBeSaved.add(e.get(context));
                        it2.remove();
                        continue;
                    }
                    // Nested instance of the default property: written as a direct child element.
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
                    // Found this property's own item; it is dropped from remaining and the walk
                    // stops.
                    if (p.isFor(bean, property)) {
                        it2.remove();
                        break;
                    }
                }

                // an inlined copy has no model entries, so its changed values are taken from the bean
                if (isCopyInlined && tpv == null && prop != null) {
                    // A value is synthesized only when it differs from the default and is not an
                    // empty read-only list.
                    Object valInObject = prop.get(bean);
                    if (toBeSaved(prop, bean, defaultInstance)
                            && !hasNoElement(prop, valInObject)) {
                        tpv = new TargetPropertyValue(prop, bean, valInObject);
                    }
                }
                // Null when the property has nothing to write.
                CallableXmlValue xmlValue
                        = context.getXmlValue(property, tpv, bean, defaultInstance);
                if (xmlValue != null) {
                    // Node and Tab ids are deferred; all other values keep their order.
                    if (PropUtils.Node_ID.equals(prop)) {
                        id = xmlValue; // deferred
                    } else if (PropUtils.Tab_ID.equals(prop)) {
                        id = xmlValue; // defer
                    } else {
                        toBeSaved.add(xmlValue);
                    }
                    if (prop != null) {
                        // The name is stored on the callable and applied to the value when it is
                        // evaluated.
                        xmlValue.setPropName(prop.toString());
                    }
                }
            }
            // For the default property, contentType is the list's element type or else the
            // property type. uncoerce uses it to turn a persisted string into a URL when the
            // content type is String.
            final Prop defaultProp = hasDefaultValue ? Prop.getDefaultProperty(bean.getClass()) : null;
            final Type contentType = defaultProp != null ? (defaultProp.isIterable()
                            ? Prop.getListContentTypeFor(defaultProp) : defaultProp.getType())
                    : null ;
            
            // Items left after all properties, such as trailing comments, scripts and
            // default-property children, are written in their loaded order.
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

            // Design metadata: at most a lock meta comment, for a non-root node.
            final List<CallableXmlValue> metadata  = context.getDesignMetadata(bean);
            toBeSaved.addAll(metadata);

            // Only present in migration mode.
            final XmlAttribute handleRef =  context.getHandleRef(bean);
            if (handleRef != null) {
                toBeSaved.add(handleRef.callable());
            }

            XmlAttribute fxId = null;
            // A bean gets fx:id when it was already written with an id, was given a generated id
            // earlier, or carries a model fx:id. getReferenceId may generate a new id such as x1
            // and so force another pass.
            if (isReferenced()) {
                fxId =  new XmlNamedAttribute(FX_ID, context.getReferenceId(bean));
            }

            if (fxId != null) {

                // For nodes, an id equal to the fx:id is dropped; e.g. id="ok" with fx:id="ok"
                // writes only fx:id="ok". Nodes and tabs get fx:id first, other beans get it last.
                if (bean instanceof Node) {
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
            // addFirst after fx:id puts a differing id ahead of fx:id.
            if (id != null) {
               toBeSaved.addFirst(id);
            }
            return toBeSaved;
        }
    }

    /**
     * Element for a type that was unknown when the document was loaded, rewritten from the loaded
     * syntax tree: children first, in their loaded order, then the loaded attributes.
     */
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
            // There is no bean, so getBeanClass is null and no package is imported for this tag.
            super(tagName, null, footerComments, context);
            this.xmlAstValue = xmlAstValue;
        }

        @Override
        String getTagName() {
            return xmlAstValue.name;
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            Deque<XmlComment> comments = Utils.newDeque();
            return comments;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> toBeSaved = Utils.newDeque();
            // Each kind of loaded child maps to its writer; children of any other kind are
            // skipped.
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
            // When an attribute references an object by id and that object has not been written
            // yet in this pass, the object is written inline as a property element named after the
            // attribute. Otherwise the loaded attribute text is kept.
            for (FxmlAstLoadListener.XmlAstAttribute attr : xmlAstValue.attributes) {
                String ref = attr.getReferencedId();
                CallableXmlValue attrValue = null;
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
                            // Marked as written so later references to the object become
                            // references.
                            context.seen(referencedObj);
                        }
                    }
                }
                if (attrValue == null) {
                    attrValue = new XmlUnknownAttribute(attr).callable();
                }
                toBeSaved.add(attrValue);
            }
            return toBeSaved;
        }

    }

    /**
     * Root element, never written as fx:copy. Its tag is the factory class, fx:root, fx:include or
     * the given root class name, and it adds the type, xmlns:fx and fx:controller attributes.
     */
    private static final class XmlRootElement
            extends XmlBeanElement {

        private final String rootClassName;
        private final String controllerClass;

        XmlRootElement(Object bean, XmlContext context, String rootClassName,
                String controllerClass) {
            super(bean, NOFOOTER, context);
            this.rootClassName = rootClassName;
            this.controllerClass = controllerClass;
            // The root is always written in full; isCopyInlined follows the model's copy flag.
            this.isCopy = false;
            this.isCopyInlined = Model.isCopy(model);
        }

        @Override
        String getTagName() {
            if (Model.hasFactory(model)) {
                return getTagName(Model.getFactoryClass(model));
            }
            if (Model.isFxRoot(model)) {
                return FX_ROOT;
            }
            if (Model.isIncluded(model)) {
                return FX_INCLUDE;
            }
            // Nested class names use . instead of $; e.g. Outer$Inner becomes Outer.Inner.
            return rootClassName.contains("$")
                    ? rootClassName.replace("$", ".") : rootClassName;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            Deque<CallableXmlValue> values = super.computeXmlValues();
            if (Model.isFxRoot(model)) {
                // type goes first on fx:root.
                values.addFirst(new XmlNamedAttribute("type",
                        Model.getFxRootType(model)).callable());
            }
            // The namespace and controller attributes come after the bean's own values.
            values.add(XmlAttribute.XMLNS.callable());
            // A null or empty controller class writes no fx:controller.
            if (controllerClass != null && !controllerClass.isEmpty()) {
                values.add(new XmlNamedAttribute(FX_CONTROLLER, controllerClass)
                        .callable());
            }
            return values;
        }

    }

    /**
     * fx:define element whose body holds the define block's preserved items and nested objects,
     * evaluated in the current pass's context.
     */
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

    /**
     * Evaluates each callable while iterating; a null result is removed from the underlying deque
     * and skipped.
     */
    private static class XmlIterator<T extends XmlValue>
            extends Utils.SelectIterator<CallableXmlValue, XmlValue> {

        XmlIterator(final Iterator<CallableXmlValue> it) {
            super(it, XmlValue.class);
        }

        @Override
        protected boolean selected(final CallableXmlValue value) {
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

    /**
     * Iterates any array through reflection, boxing primitive elements. A null array yields
     * nothing, and remove is not supported.
     */
    static final class ArrayIterator
            implements Iterator<Object> {

        final Object array;
        int index = 0;
        final int length;

        ArrayIterator(Object array) {
            this.array = array;
            this.length = array == null ? 0 : Array.getLength(array);
        }

        @Override
        public boolean hasNext() {
            return index < length;
        }

        @Override
        public Object next() {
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
     * Iterables use their own iterator and arrays use an ArrayIterator. Anything else gives null,
     * or an IllegalArgumentException when fail is true.
     */
    public static Iterator<?> iterator(Object bean, boolean fail) {
        Iterator<?> it;
        if (bean instanceof Iterable) {
            it = ((Iterable) bean).iterator();
        } else if (bean != null && bean.getClass().isArray()) {
            it = new ArrayIterator(bean);
        } else {
            if (fail) {
                throw new IllegalArgumentException(bean == null ? ""
                        : bean.getClass() + ": " + String.valueOf(bean)
                        + " is not iterable - model: " + Model.get(bean));
            }
            it = null;
        }
        return it;
    }

    /**
     * Supplies the persistence items of a list or map value: the model's items when the value has
     * a collection or map model or comes from a property, otherwise items built from the value's
     * own elements.
     */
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
            // The items are fixed once, when the wrapper is built.
            this.iterable = iterable();
        }

        /**
         * True when at least one item exists.
         */
        public boolean hasItems() {
            return iterable.iterator().hasNext();
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        /**
         * A property gives its FXML name; otherwise the name set through setPropName is used.
         */
        public String getPropName() {
            return prop == null ? propName : prop.getFxmlName();
        }

        /**
         * With no property and no collection or map model, items are synthesized: preserved
         * scripts first, then one nested instance per element of the value, then the other
         * preserved items.
         */
        private Iterable<PersistenceItem> iterable() {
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
                    // The warning is printed only when assertions are enabled; done stops repeats
                    // once set.
                    assert done || (done = Utils.println(
                            "Warning: no model for iterable property " + getPropName()));
                    Object itemValue = it.next();
                    // Ignored elements are not written.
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
            assert model instanceof MapModel || SaveFxml.iterator(bean, true) != null;
            return iterable.iterator();
        }

        /**
         * The content type is computed once. SaveFxml.class marks it as not yet computed, because
         * null is a valid result.
         */
        private Object uncoerce(XmlContext context,
                XmlNestedInstance xmlNestedInstance) {
            if (contentType == SaveFxml.class) {
                if (prop != null) {
                    contentType = prop.isIterable()
                            ? Prop.getListContentTypeFor(prop) : prop.getType();
                } else if (bean instanceof Iterable) {
                    // Without a property, the element type is taken from the value's class.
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

        /**
         * Wraps a non-null value with its own model; null gives null.
         */
        static ModelWrapper getFor(Object value) {
            if (value == null) {
                return null;
            }
            Model model = Model.get(value);
            return new ModelWrapper(null, model, value);
        }

        public static ModelWrapper getFor(Object containingObj, Prop prop,
                Object valueInModel) {
            // A non-list property with a null value has no items, so it gets no wrapper; list
            // properties always get one.
            if (!prop.isIterable() && valueInModel == null) {
                return null;
            }
            return new ModelWrapper(prop,
                    Model.getModelForProp(containingObj, prop, valueInModel),
                    valueInModel);
        }

        private static Object uncoerce(ModelWrapper model, XmlContext context,
                XmlNestedInstance xmlNestedInstance) {
            // Without a wrapper, the persisted object is used unchanged.
            return model == null
                    ? xmlNestedInstance.getPersistedObject()
                    : model.uncoerce(context, xmlNestedInstance);
        }

    }

    /**
     * Element for a list or array value: one child per persistence item, optionally with
     * fx:factory first and fx:id last.
     */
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
            // The wrapper must be non-null and describe the same object as this element.
            assert model.bean == bean;
        }

        @Override
        Class<?> getBeanClass() {
            // An explicit class, such as FXCollections for a factory or an alias class, overrides
            // the value's runtime class in the tag.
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
            // fx:factory comes before any item.
            if (factory != null) {
                values.add(new XmlNamedAttribute(FX_FACTORY, factory).callable());
            }
            while (it.hasNext()) {
                PersistenceItem item = it.next();
                CallableXmlValue xmlItem = null;
                if (item.getXmlPreservedElement() != null) {
                    xmlItem = item.getXmlPreservedElement().get(context);
                } else if (item instanceof XmlNestedInstance) {
                    // Item values are uncoerced with the list's element type before being written.
                    Object itemValue = ModelWrapper.uncoerce(model, context,
                            (XmlNestedInstance) item);
                    xmlItem = context.getXmlItemValue(this, itemValue);
                    if (xmlItem != null) {
                        // Each item is named after this element.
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

        /**
         * The name is stored on the wrapper, which reports it when no property is set.
         */
        @Override
        void setPropName(String propName) {
            model.setPropName(propName);
        }

    }

    /**
     * Lazily built callable for one map entry. It yields the value's element wrapped in an element
     * named after the key, or a plain attribute when a valid identifier key holds a String.
     */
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
            // E.g. key "title" with value "Hello" first builds an fx:value element, then returns
            // the attribute title="Hello" below instead. The String value is literal, so marking
            // it seen changes nothing.
            final XmlValue value
                    = context
                    .getXmlItemValue(map2, obj);

            final XmlElement entry;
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
                // No element could be built, so the value is written as fx:value inside a
                // commented-out entry, and a warning is printed for String keys.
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
            // Only String keys that are valid identifiers can be written; the entry for any other
            // key is commented out.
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
            // Entries are named after the map element.
            entry.setPropName(map2.getPropName());
            return entry;
        }

    }

    /**
     * XmlElement used to serialize a map, optionally with an explicit base
     * class and an fx:factory attribute.
     */
    private final static class XmlMapElement extends XmlElement {

        /**
         * The map, its persistence items, an optional class for the tag and an optional fx:factory
         * method name.
         */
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
            this(tagName, value != null ? value.getClass() : null, null, value, modelIterator, footerComments, context);
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            return SaveFxml.getHeaderComments(Model.get(bean));
        }

        /**
         * Writes fx:factory first, one lazily built entry per map entry, preserved items in place
         * and fx:id last; any other item kind is unexpected.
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
                // Preserved items are taken only from XmlPersistenceItem instances.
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

        /**
         * An explicit class names the tag instead of the map's runtime class.
         */
        @Override
        Class<?> getBeanClass() {
            return baseClass != null ? baseClass : super.getBeanClass();
        }
    }

    /**
     * Property element <name> holding one value; its header comments are written inside it, before
     * the value.
     */
    private static class XmlWrapperElement extends XmlElement {

        final XmlValue wrappee;
        final List<String> headerComments;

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
            // Empty, because header comments are written as content in computeXmlValues.
            return NOCOMMENTS;
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            for (String c : headerComments) {
                values.add(new XmlKnownValue(new XmlComment(c)));
            }
            if (wrappee != null) {
                // The wrapped value takes the wrapper's name, so both report the same property.
                wrappee.setPropName(getPropName());
                values.add(new XmlKnownValue(wrappee));
            }
            return values;
        }
    }

    /**
     * Wrapper named after a bean property's FXML name.
     */
    final static class XmlPropWrapperElement extends XmlWrapperElement {

        final Prop prop;

        XmlPropWrapperElement(Prop prop, XmlElement wrappee, List<String> headerComments, List<String> footerComments) {
            super(prop.getFxmlName(), wrappee, headerComments, footerComments);
            this.prop = prop;
        }

        }

    /**
     * Wrapper for a static property or constraint; it also reports the owner's package so the
     * owner can be imported.
     */
    private static final class XmlConstraintWrapperElement extends XmlWrapperElement {

        final PropUtils.StaticProperty<?, ?, ?> constraint;

        XmlConstraintWrapperElement(PropUtils.StaticProperty<?, ?, ?> constraint, XmlElement wrappee, List<String> headerComments, List<String> footerComments) {
            super(constraint.getFxmlName(), wrappee, headerComments, footerComments);
            this.constraint = constraint;
        }

        @Override
        List<String> getPackageNames() {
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

        /**
         * Element that writes its bean as fx:value, e.g. <Double fx:value="1.5"/>. A null bean
         * with tag Object gives <Object fx:value="$null"/>.
         */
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
            values.addLast(new XmlNamedAttribute(FX_VALUE, bean).callable());
            // fx:id follows when other parts of the document reference this value.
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

        /**
         * <fx:reference source="id"/> pointing at an already written object; the id is made unique
         * first.
         */
        FxmlReferenceElement(String tagName, Object bean, List<String> footerComments, XmlContext context) {
            super(tagName, bean, footerComments, context);
        }

        @Override
        Deque<CallableXmlValue> computeXmlValues() {
            final Deque<CallableXmlValue> values = Utils.newDeque();
            values.add(new XmlNamedAttribute("source", context.getUniqueReferenceId(bean)).callable());
            return values;
        }

        @Override
        Deque<XmlComment> getHeaderComments() {
            // A reference carries no header comments of its own.
            return NOCOMMENTS;
        }

        @Override
        String getTagName() {
            return FX_REFERENCE;
        }
        }

    /**
     * Reference to an unknown-type element from the loaded syntax tree, by that element's id.
     */
    private static final class FxmlAstReferenceElement extends FxmlReferenceElement {

        final FxmlAstLoadListener.XmlAstItem xmlAstValue;

        FxmlAstReferenceElement(String tagName, FxmlAstLoadListener.XmlAstItem bean, List<String> footerComments, XmlContext context) {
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

    /**
     * Values written directly as attribute text: null, numbers, booleans, durations, strings,
     * enums, double arrays, boxed primitives and colors equal to a named constant. E.g. Color.RED
     * is literal, but a color equal to no constant is not.
     */
    public static boolean isLiteralValue(Object obj) {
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

        /**
         * Inputs for one property value: the context, the owning bean, the model entry (which may
         * be null), the property, the value and its list or map wrapper.
         */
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

        /**
         * Chooses the form in priority order. Loaded i18n key, handler, binding or special text
         * comes first. Then come a literal attribute, a $ reference to an object already written,
         * an inlined unknown-type element, an element for an object with an id, other
         * attribute-capable values, and finally a nested element. Header or footer comments force
         * element form, except for the first four cases.
         */
        @Override
        public XmlValue get() {
            Object value = val;

            // isReferenced means the value needs an fx:id; isReferencing means it was already
            // written in this pass, so a reference is enough; isSupported is false only for arrays
            // other than double[].
            boolean isReferenced = context.isReferenced(value);
            boolean isReferencing = context.isReferencing(value);
            boolean isSupported = context.isSupported(value);

            /*
             * Values with header or footer comments are saved as elements so
             * the comments can be kept, except for i18n keys, event handlers,
             * bindings and special values.
             */
            XmlValue xmlValue = null;
            // Comments attached to the model entry; a value without an entry has none.
            List<String> footerComments = tpv == null ? NOFOOTER : tpv.getFooterComments();
            List<String> headerComments = tpv == null ? NOFOOTER : tpv.getHeaderComments();
            if (context.isI18NKey(tpv)) {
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
                // E.g. a fill of Color.RED is literal and Paint accepts Color, so it becomes
                // fill="RED".
                xmlValue = new XmlPropAttribute(prop, containingObj, value);
            } else if (isReferencing && isSupported && footerComments.isEmpty() && headerComments.isEmpty()) {
                // A second occurrence of an object becomes prop="$x1" once an id exists;
                // getUniqueReferenceId may create that id and force another pass.
                String ref = context.getUniqueReferenceId(value);
                xmlValue = new XmlPropAttribute(prop, containingObj, new FxmlReferenceId(ref));
            } else if (value instanceof FxmlAstLoadListener.XmlAstElement) {
                xmlValue = new XmlWrapperElement(prop.getFxmlName(), new XmlAstBeanElement((FxmlAstLoadListener.XmlAstElement) value, NOFOOTER, context), headerComments, footerComments);
            } else if (isReferenced && isSupported) {
                // An object carrying an id is written as an element so its fx:id can be placed on
                // it.
                XmlElement referencedElement = context.createXmlElementForValue(modelWrapper, value, prop.getType());
                xmlValue = new XmlPropWrapperElement(prop, referencedElement, headerComments, footerComments);
            } else if (isSupported && context.isSavedAsAttribute(modelWrapper, containingObj, prop, value) && footerComments.isEmpty() && headerComments.isEmpty()) {
                if (prop.isIterable()) {
                    value = context.getStringListAttributeValue(ModelWrapper.getModel(modelWrapper));
                }

                xmlValue = new XmlPropAttribute(prop, containingObj, value);
            } else {
                xmlValue = context.createXmlElementForProp(prop, containingObj, value, modelWrapper, headerComments, footerComments);
            }
            // Marks the value as written so later occurrences become references; literals are not
            // tracked by seen.
            if (xmlValue != null) {
                context.seen(value);
            }
            // Elements for unsupported values are written commented out.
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

        /**
         * Same decision chain as CallableXmlPropValue, but for static properties and layout
         * constraints and without the handler and binding forms.
         */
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
            // Canonicalized so equal colors and fonts are tracked as one object.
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

        /**
         * Turns a list item, a loaded syntax-tree item or a define element into an element when
         * evaluated.
         */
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
            // Only unknown-type instance elements are marked as written.
            if (val instanceof FxmlAstLoadListener.XmlAstItem) {
                xmlValue = context.createXmlElementForUnknownValue((FxmlAstLoadListener.XmlAstItem) val);
                if (val instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement && xmlValue != null) {
                    context.seen(val);
                }
            } else {
                // Other values are canonicalized, wrapped with their own model and marked as
                // written; unsupported ones are commented out.
                Object value = context.canonicalize(val);
                xmlValue = context.createXmlElementForValue(ModelWrapper.getFor(value), value, null);
                if (xmlValue != null) {
                    context.seen(value);
                    xmlValue.setCommented(!context.isSupported(value));
                }
            }

            return xmlValue;
        }
        }

    /**
     * Per-run state shared by every element: objects written in this pass, ids generated so far,
     * children's containers and handler names. Ids survive resetForNewPass, which makes passes
     * converge. If pass one meets an object twice, getReferenceId generates x1 and sets newrefs.
     * In pass two the first occurrence finds x1 in ids and gets fx:id="x1", and the second writes
     * a reference without adding to newrefs. It is an inner class so it can read project,
     * targetFxmlFile, forceInlineCopy and migrating.
     */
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
        /**
         * Maps handler text to the property values that use it; kept across passes and read by
         * generateSkeleton.
         */
        private final Map<String, Set<TargetPropertyValue>> handlers = Utils.newMap();

        /**
         * Maps each child object, by identity, to its container bean; filled by registerChildren
         * when a container's element is built.
         */
        private final Map<Object, Object> parentMap = Utils.newIdentityMap();

        /*
         * Indicates that a new round must be generated.
         */
        private boolean forceNewPass = false;

        /**
         * ToggleGroups written so far; getFxIdMap gives generated ids back to those lacking an
         * fx:id.
         */
        private IdentitySet<ToggleGroup> tgset = IdentitySet.make();

        /**
         * Records the container of each child. Children come from the indexed child property, from
         * a single-valued property as a one-element list, or for a BorderPane from its five named
         * positions. A child already written under another container forces a new pass, because
         * its constraints were chosen before its real container was known.
         */
        void registerChildren(Object bean, ContainerComponentDefinition def) {

            Iterator<?> it;
            final Prop prop = def.getIndexedChildProp(bean);
            if (prop == null) {
                if (bean instanceof BorderPane) {
                    List<Object> list = Utils.newList();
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
                    // Other containers without an indexed child property register nothing.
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
                if (seen.containsKey(child) && parentMap.get(child) != bean) {
                    forceNewPass = true;
                }
                parentMap.put(child, bean);
            }
        }

        /**
         * Uses the registered container first, then, for nodes, the design element's container;
         * null when neither is known.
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

        /**
         * An unknown return type falls back to the plain literal test.
         */
        boolean isSavedAsLiteral(PropUtils.StaticProperty<?, ?, ?> staticProp, Object value) {
            Type type = staticProp.getReturnType();
            if (type == null) {
                return isLiteral(value);
            }
            return isSavedAsLiteral(type, value);
        }

        /**
         * The value must be literal and compatible with the declared type. E.g. a double property
         * with a Double value compares Double with Double after boxing, and a Paint property
         * accepts a standard Color.
         */
        boolean isSavedAsLiteral(Type propType, Object value) {
            if (isLiteral(value)) {
                if (value == null) {
                    return true;
                } else {
                    return propClassIsCompatible(propType, value.getClass(), value);
                }
            }
            return false;
        }

        /**
         * Records which property values use the handler text, so generateSkeleton writes each
         * handler method once, listing all its uses.
         */
        Object getHandler(TargetPropertyValue tpv) {
            Set<TargetPropertyValue> values = handlers.get(tpv.getFxmlInput());
            if (values == null) {
                values = Utils.newSet();
                handlers.put(tpv.getFxmlInput(), values);
            }
            values.add(tpv);
            return FxmlEventHandler.valueOf(tpv.getFxmlInput());
        }

        /**
         * fx:copy is written only when inline copies are not forced and the copy's source was
         * already written in this pass.
         */
        boolean serializeAsFxCopy(Model model) {
            return ! forceInlineCopy && Model.isCopy(model) && wasObjectSeen(Model.getCopySourceId(model));
        }

        /**
         * Joins the nested strings of a collection model with ", "; e.g. items a and b give "a,
         * b". Returns null for any other model.
         */
        private String getStringListAttributeValue(Model m) {
            assert m == null || m instanceof CollectionModel;
            if (!(m instanceof CollectionModel)) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            String sep = "";
            for (PersistenceItem item : Model.getPersistenceItems(m)) {
                assert item instanceof XmlNestedInstance;
                assert ((XmlNestedInstance) item).getNestedObject() != null;
                sb.append(sep).append(((XmlNestedInstance) item).getNestedObject());
                sep = ", ";
            }
            return sb.toString();
        }

        /**
         * A declared type or value suited to an attribute wins. Otherwise only a read-only
         * ObservableList<String> becomes one comma-joined attribute, and only when its items are
         * all plain nested strings without commas that do not parse as URLs. E.g. items a and b
         * give "a, b", while an item containing a comma forces element form.
         */
        boolean isSavedAsAttribute(ModelWrapper modelWrapper, Object owner, Prop prop, Object value) {
            if (isSavedAsAttribute(prop.getType(), value)) {
                return true;
            }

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
                        Utils.collection(Utils.filter(col, XmlNestedInstance.class));

                // Any preserved item among the strings forces element form.
                if (col.size() != content.size()) {
                    return false;
                }

                for (XmlNestedInstance xn : content) {
                    // Subclasses of XmlNestedInstance are not treated as plain strings.
                    if (xn.getClass() != XmlNestedInstance.class) {
                        return false;
                    }

                    try {
                        String s = xn.getNestedObject().toString();
                        if (s.contains(",")) {
                            return false;
                        }
                        new URI(s).toURL(); // a string that parses as a URL is not saved as an attribute
                        return false;
                    } catch (Exception x) {
                        // not a URL; keep checking
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * null is written as $null. Otherwise the property type or the value class must be in
         * saveAsAttribute, the value must not ask for element form, and the two types must be
         * compatible.
         */
        boolean isSavedAsAttribute(Type propClass, Object value) {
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

        /**
         * Boxes primitive types so int and Integer compare equal; other types are returned as they
         * are.
         */
        Type wrapper(Type type) {
            if (primitiveWrappers.containsKey(type)) {
                return primitiveWrappers.get(type);
            } else {
                return type;
            }
        }

        /**
         * Compatible when equal after boxing, when either side is String, or for a Color,
         * LinearGradient or RadialGradient value of a Paint property.
         */
        boolean propClassIsCompatible(Type propClass, Type valueClass, Object value) {
            if (value == null) {
                return true;
            }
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
         * Literal values are not tracked, so a repeated string or number is written again rather
         * than referenced. The null id means written but not yet named.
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

        /**
         * Records the id an object was written with; eqmap collects the objects recorded under the
         * same key, for refNotSame.
         */
        void ref(String ref, Object obj) {
            seen.put(obj, ref);
            if (obj instanceof ToggleGroup) {
                tgset.add((ToggleGroup) obj);
            }
            if (!eqmap.containsKey(obj)) {
                eqmap.put(obj, IdentitySet.make());
            }
            eqmap.get(obj).add(obj);
        }

        /**
         * Arrays other than double[] cannot be expressed and are commented out; null and non-array
         * values are supported.
         */
        private boolean isSupported(Object value) {
            return value == null || value instanceof double[] || !value.getClass().isArray();
        }

        <T> CallableXmlValue getXmlUrlValue(final T object, final T defaultInstance) {

            // Reads the location each type exposes, together with the attribute name it uses: url,
            // location, source or value.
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
                throw new AssertionError(object);
            }
            // No location means there is nothing to write.
            if (url == null || url.isEmpty()) {
                return null;
            } else {
                // When Utils.makeRelativeToProject returns a path, the value becomes @path,
                // relative to the document; otherwise the absolute text is kept.
                final boolean mustSaveAsRelative = true;
                URI uri = URI.create(url);
                Object value = url;
                String relative = Utils.makeRelativeToProject(project, uri, targetFxmlFile, mustSaveAsRelative);
                if (relative != null) {
                    value = new FxmlRelativeURI(relative);
                }
                return new XmlNamedAttribute(property, value).callable();
            }
        }

        /**
         * Relative form is forced only when the loaded source starts with ..; any parse failure
         * keeps the source as loaded.
         */
        String getXmlIncludeSource(Model model) {
            String source = Model.getSource(model);
            assert source != null && !source.isEmpty();

            try {
                URI uri = URI.create(source);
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

        /**
         * For String content, a string that parses as an absolute URL is returned as a URL. E.g.
         * "file:/a.png" becomes a URL, while "hello" stays a string because toURL rejects a
         * relative URI.
         */
        private Object uncoerce(XmlNestedInstance xmlNestedInstance, Type contentType) {
            Object obj = xmlNestedInstance.getPersistedObject();
            if (!(contentType instanceof Class<?>)) {
                return obj;
            }
            final Class<?> contentClass = (Class<?>) contentType;
            if (contentClass == String.class && obj instanceof String) {
                try {
                    return URI.create((String) obj).toURL();
                } catch (Exception x) {
                    // obj is not a valid URl; no problem here
                }
            }
            return obj;
        }

        /**
         * Returns null, so fonts are written by name in computeXmlValues.
         */
        XmlAttribute getXmlStyleValue(Font font, Font defaultInstance) {
            // fonts are not written as a style attribute
            return null;
        }

        /**
         * Handles classes and the raw class of parameterized types; wildcards, type variables and
         * generic arrays give null.
         */
        private Class<?> getRawTypeClass(Type type) {
            if (type instanceof Class<?>) {
                return (Class<?>) type;
            } else if (type instanceof ParameterizedType) {
                Type rawType = ((ParameterizedType) type).getRawType();
                if (rawType != type) {
                    return getRawTypeClass(rawType);
                }
            }
            return null; // other kinds of Type are not handled
        }

        /**
         * Each of these predicates requires a non-null model entry of the matching input kind with
         * non-empty input text.
         */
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

        /**
         * Special input starting with $ is handled as an ordinary value rather than kept as
         * special text.
         */
        public boolean isDollar(TargetPropertyValue tpv) {
            return isSpecial(tpv) && tpv.getFxmlInput().startsWith("$");
        }

        /**
         * tpv must not be null; callers check it first.
         */
        public boolean isValue(TargetPropertyValue tpv) {
            return tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.VALUE;
        }

        public boolean isHandledAsValue(TargetPropertyValue tpv) {
            return isValue(tpv) || (isSpecial(tpv) && isDollar(tpv));
        }

        public boolean isHandledAsSpecial(TargetPropertyValue tpv) {
            return isSpecial(tpv) && !isDollar(tpv);
        }

        /**
         * Values of unknown type are never empty, and a missing value model counts as empty.
         */
        public boolean isModelEmpty(TargetPropertyValue tpv) {
            if (tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.UNKNONW_TYPE_VALUE) {
                return false;
            }
            Model model = tpv.getValueModel();
            if (model == null) {
                return true;
            }
            return model.getPersistenceItems().isEmpty();
        }

        /**
         * Strips the leading %, which FxmlKey writes back; e.g. "%title" becomes content title and
         * is written as %title. Input starting with %% fails the assertion.
         */
        public XmlValue makeFxmlKey(Prop prop, Object containingObj, String key) {
            assert key.startsWith("%") && !key.startsWith("%%");
            return new XmlPropAttribute(prop, containingObj, new FxmlKey(key.substring(1)));
        }

        public XmlValue makeFxmlKey(PropUtils.StaticProperty<?, ?, ?> staticProp, String key) {
            assert key.startsWith("%") && !key.startsWith("%%");
            return new XmlConstraintAttribute(staticProp, new FxmlKey(key.substring(1)));
        }

        /**
         * Dispatches on the kind of model property: bean property, layout constraint or static
         * property.
         */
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

        /**
         * Decides whether to write and what. Ignored properties write nothing. With a model entry
         * its value is used, unless the value model is empty and the value equals the default,
         * cannot be defaulted, or is an empty read-only list. Without an entry, only beans lacking
         * model properties compare the live value with the default.
         */
        private CallableXmlValue getXmlValue(ModelProperty property, Prop prop, TargetPropertyValue tpv,
                                             Object containingObj, Object defaultInstance) {
            assert property.isProp();
            Object value = XmlSaveType.DONTSAVE;
            if (ignoreProperties.ignore(containingObj, prop.name)) {
                value = XmlSaveType.DONTSAVE;
            } else if (tpv != null) {
                value = tpv.getValue();
                final boolean isModelEmpty = isModelEmpty(tpv);
                // && binds tighter than ||, so the three conditions are alternatives, all guarded
                // by isModelEmpty.
                if (isModelEmpty && (isHandledAsValue(tpv) && propIsSame(prop, value, defaultInstance)
                        || skipUnserializable(containingObj, prop, value) || hasNoElement(prop, value))) {
                    value = XmlSaveType.DONTSAVE;
                }
            } else if (!canHaveModelProperties(containingObj) && toBeSaved(prop, containingObj, defaultInstance)) {
                // A bean with model properties but no entry for this property writes nothing for
                // it.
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

            // Canonicalized before the wrapper is built, so the wrapper and later seen checks use
            // the shared instance.
            value = canonicalize(value);

            ModelWrapper modelIterator = getModelIteratorFor(containingObj, prop, value);
            // A read-only list or map with nothing in its model is dropped.
            value = filterValueFor(prop, value, modelIterator);
            if (value == XmlSaveType.DONTSAVE) {
                return null;
            }

            final Object val = value;
            return new CallableXmlPropValue(this, containingObj, tpv, prop, val, modelIterator);
        }

        /**
         * The first value met of a canonicalized class becomes the representative of all equal
         * values, so the identity-based seen map treats equal colors and fonts as one object. E.g.
         * two separately made equal fonts both map to the first one met.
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

        /**
         * Returns the constraint value only when the container's definition lists this constraint;
         * a null value or a missing container means nothing is written.
         */
        private Object getModelValueFor(TargetPropertyValue tpv, Node bean, PropUtils.LayoutConstraint<?> constraint) {
            Object value = XmlSaveType.DONTSAVE;
            Object container = lookupConstrainingComponent(bean);
            if (container != null && tpv != null) {
                final ComponentDefinition def = ComponentDictionary.lookupDefinition(container.getClass());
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

        /**
         * Gets the Callable for the static property value of a node,
         * possibly null if the value is not saved.
         */
        CallableXmlValue getStaticPropXmlValue(PropUtils.StaticProperty<?,?,?> staticProp,
                TargetPropertyValue tpv, Object bean) {
            // Layout constraints need a container that supports them, and other static properties
            // use the model value; null or missing values write nothing.
            Object value = XmlSaveType.DONTSAVE;
            if (staticProp instanceof PropUtils.LayoutConstraint) {
                PropUtils.LayoutConstraint<?> constraint = (PropUtils.LayoutConstraint<?>)staticProp;
                value = getModelValueFor(tpv, (Node)bean, constraint);
            } else if (staticProp instanceof PropUtils.FxmlStaticProperty) {
                if (tpv != null) {
                    value = tpv.getValue();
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
            // Evaluated lazily, when save reaches the item.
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

        /**
         * Unlike the list version, this is evaluated at once, inside CallableXmlEntry.get.
         */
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
         * An ObservableList alias, or any custom ObservableList, keeps its alias class. Otherwise
         * an expected ObservableList type selects the factory form, and failing that the alias,
         * possibly null, is used.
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

        /**
         * Same choice as for lists, applied to maps.
         */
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
            // Picks the element form. null gives <Object fx:value="$null"/>, an object already
            // written gives fx:reference, and simple values give fx:value. Observable or
            // factory-made lists get a tag for the factory class with fx:factory (FXCollections
            // with observableArrayList by default), other lists their alias tag. Maps follow the
            // same pattern, with observable maps commented out. Arrays are commented out, and any
            // other value gets a bean element.
            final List<String> footerComments = NOFOOTER;
            final Model model = ModelWrapper.getModel(modelIterator);

            XmlElement xmlValue;
            if (value == null) {
                xmlValue = new FxmlValueElement("Object", null, footerComments, this);
            } else if (isReferencing(value)) {
                xmlValue = new FxmlReferenceElement(null, value, footerComments, this);
            } else if (isFxmlElement(value)) {
                xmlValue = new FxmlValueElement(value, footerComments, this);
            } else if (value instanceof Iterable) {
                Class<?> iterableClass = getAlternateIterableClassFor(value, expectedTypeIfKnown);
                if (Model.hasFactory(model) || iterableClass == ObservableList.class) {
                    // fx:constant is not expected for collections.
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
                    xmlValue.setCommented(true);
                } else {
                    xmlValue = new XmlMapElement((Class<?>) null, (Map)value, modelIterator, footerComments, this);
                }
            } else if (value.getClass().isArray()) {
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
            // An unknown instance already written becomes a reference; anything else is rewritten
            // from the tree.
            final List<String> footerComments = NOFOOTER;
            boolean isReferenced = (value instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement) &&
                    isReferenced(value);
            boolean isReferencing = (value instanceof FxmlAstLoadListener.XmlAstUnknownInstanceElement) &&
                    isReferencing(value);
            XmlElement xmlValue;
            if (isReferencing) {
                xmlValue = new FxmlAstReferenceElement(null, value, footerComments, this);
            } else {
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
                // A read-only list that has elements, none of them in the model, holds nothing set
                // by the user.
                return XmlSaveType.DONTSAVE;
            }
            // A read-only map with an empty or missing model writes nothing.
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
            // Builds the wrapper for the property's value, or null for a null non-list value.
            return ModelWrapper.getFor(containingObj, prop, valueInModel);
        }

        /**
         * Creates the XmlElement corresponding to a Prop, wrapping the
         * corresponding value.
         */
        private XmlElement createXmlElementForProp(
                Prop prop, Object containingObject, Object value, ModelWrapper model,
                List<String> headerComments, List<String> footerComments) {
            // Read-only lists become an element named after the property that holds the items
            // directly, since such a list is filled in place. Arrays cannot be built and are
            // commented out, read-only maps become a map element, and other values get a property
            // element wrapping their own element.
            XmlElement xmlValue;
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
                xmlValue = new XmlPropWrapperElement(prop, createXmlElementForValue(model, value, prop.getType()),
                        headerComments, footerComments);
            }
            return xmlValue;
        }

        /**
         * Null, primitives, wrapper classes, String, Duration, other numbers, and gradients that
         * do not ask for element form are written as fx:value elements.
         */
        private boolean isFxmlElement(Object value) {
            if (value == null) {
                return true;
            }

            if (value.getClass().isPrimitive()) {
                return true;
            }

            if (saveAsFxmlValue.contains(value.getClass())) {
                return true;
            }

            // Gradients are value elements unless they are written as literal elements.
            if (value instanceof LinearGradient || value instanceof RadialGradient) {
                if (! isLiteralAsElement(value)) {
                    return true;
                }

                return false;
            }

            if (value instanceof Number) {
                return true;
            }

            return false;
        }

        /**
         * A value needs an id when it was written with one in this pass, was given a generated id
         * earlier, or carries an fx:id in the model.
         */
        private boolean isReferenced(Object value) {
            return seen.get(value) != null || ids.get(value) != null ||
                    isConnectable(value);
        }

        /**
         * An object already written in this pass is referenced, unless it has its own fx:id and
         * refNotSame finds an equal object recorded under another id; then it is written again.
         */
        private boolean isReferencing(Object value) {
            boolean isReferencing;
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

        /**
         * duplicates holds fx:ids already reported as shared by different objects; generated holds
         * the ids made up in the xN form.
         */
        private Set<String> duplicates = Utils.newSet();
        private Set<String> generated = Utils.newSet();

        /**
         * Maps each fx:id to the objects carrying it; the one-element immutable list is replaced
         * by a growable one on the second add.
         */
        private final Map<String, List<Object>> connectable = Utils.newMap();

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
            // Objects that are neither referenced nor carry an fx:id get no id. Otherwise the id
            // recorded in this pass wins, then one from an earlier pass, else a new one: xN for
            // unnamed objects, skipping taken names, or the object's own fx:id. E.g. the first
            // unnamed object gets x1 and nextid becomes 2. A new id is added to newrefs, which
            // forces another pass.
            String connectableId = getConnectableId(value);
            if (! isReferencing(value) && connectableId == null) {
                return null;
            }
            String ref = seen.get(value);
            if (ref == null) {
                ref = ids.get(value);
                if (ref == null) {
                    // check if generated id is not already in use
                    if (connectableId == null) {
                        Collection<String> values = ids.values();
                        do {
                            ref = "x" + nextid++;
                        } while (values.contains(ref));
                        generated.add(ref);
                        assert ! ids.values().contains(ref);
                    } else {
                        ref = connectableId;
                        // The fx:id clashes with an id generated earlier, so the objects holding
                        // that generated id lose it and are given a new one on the next pass.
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
                    this.newrefs.add(ref);
                }
                // Records the id for this pass in seen and eqmap.
                ref(ref, value);
            }
            if (connectableId != null) {
                assert connectableId.equals(ref) || refNotSame(value, connectableId);
                return connectableId;
            }
            assert connectableId == null || connectableId.equals(ref);
            return ref;
        }

        /**
         * Appends _x and a counter starting at 0 until the name is unused; e.g. btn gives btn_x0,
         * or btn_x1 if btn_x0 is taken.
         */
        String makeUnique(String duplicate) {
            Collection<String> values = ids.values();
            String ref = duplicate;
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
            // When the id is shared by different objects, the equal objects written with it are
            // renamed to a unique id and their model fx:id is changed, so the reference points at
            // one object.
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
                    if (e.getKey().equals(value) && e.getValue().equals(ref)) {
                        toChange.add(e.getKey());
                    }
                }
                for (Object o : toChange) {
                    ref(newUniqueRef, o);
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
            // More passes are needed while a pass produces a new id or sees a child move between
            // containers.
            return ! newrefs.isEmpty() || forceNewPass;
        }

        /**
         * Clears only per-pass state. ids, canonicals, connectable, generated, duplicates,
         * handlers and parentMap survive, so the next pass reuses what was decided.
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
                // A written ToggleGroup without an fx:id that got a generated id has that id
                // stored in its model and added to the map.
                Model model = Model.get(tg);
                String id = Model.getFxId(model);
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
            return Collections.unmodifiableMap(this.connectable);
        }

        /**
         * Guarantees returns a TreeMap
         */
        Map<String, Object> modifiable(Map<String, Object> nodeMeta) {
            // Returns the map itself when it is a TreeMap, else a sorted copy.
            if (nodeMeta instanceof TreeMap) {
                return nodeMeta;
            }
            return new TreeMap<>(nodeMeta);
        }

        /**
         * Returns the design metadata.
         */
        List<CallableXmlValue> getDesignMetadata(Object bean) {
            // Only a selection-locked node that is not the root element gets metadata.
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
            if (lockSel && element.getRootElement() != element) {
                return Collections.<CallableXmlValue>singletonList(new XmlMetaLocked().callable());
            }
            return none;
        }

        /**
         * Alias class from collectionAliases, or null for any other collection and for
         * non-collections.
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

        /**
         * Handle references are written only while migrating.
         */
        XmlAttribute getHandleRef(Object bean) {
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
         * True when an equal but distinct object recorded for value was written with an id other
         * than connectableId; false when no such object is recorded.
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

        /**
         * Checks the objects known to carry the id first, then any written object whose model
         * fx:id matches.
         */
        private boolean wasObjectSeen(String sourceid) {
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
        
        /**
         * Looks up the message by key, fills in its arguments and reports it for the project.
         */
        private void printI18NWarning(String key, Object... args) {
            String msg = Utils.getI18N().getString(key);
            Utils.printWarning(project, MessageFormat.format(msg, args));
        }
        }

    /**
     * Saves the project's root element, not in migration mode.
     */
    public SaveFxml(Project project) {
        this(project, project.getScreenData().getRootElement());
    }

    /**
     * Migration mode also writes handle references.
     */
    public SaveFxml(Project project, boolean migrating) {
        this(project,project.getScreenData().getRootElement(),null, migrating);
    }

    public SaveFxml(Project project, Element rootElement) {
        this(project, rootElement, null, false);
    }

    public SaveFxml(Project project, Element rootElement, File targetFxmlFile) {
        this(project,rootElement,targetFxmlFile, false);
    }

    private SaveFxml(Project project, Element rootElement, File targetFxmlFile, boolean migrating) {
        this.project = project;
        this.rootElement = rootElement;
        this.targetFxmlFile = targetFxmlFile;
        this.migrating = migrating;
        // The Tab becomes the root only when its content is the root element's node.
        this.rootTab = project != null && project.getScreenData().getRootTab() != null &&
                project.getScreenData().getRootTab().getContent()==rootElement.getNode() ? 
                    project.getScreenData().getRootTab() : null;
        // Without a project, copies are always written inline.
        this.forceInlineCopy = project == null || project.isInlineCopyForced();
    }
    
    /**
     * Packages to import, gathered by save from elements and attributes, kept sorted.
     */
    private final Set<String> packageNames = new TreeSet<String>();

    @Override
    public String save() {
        // The root tab, when set, is saved instead of its content node.
        Object root = rootTab == null ? rootElement.getNode() : rootTab;
        int passCount = 0;
        FxmlStream sb = new FxmlStream();
        // A fresh context per call, so objects written by an earlier call do not turn into
        // references.
        XmlContext context = new XmlContext();
        // The root is marked as written first, so any other occurrence of it becomes a reference.
        context.seen(root);
        String rootTag = getRootTag();
        String controllerClass = project == null ? "" : project.getScreenData().getControllerClass();
        save(sb, new XmlRootElement(root, context, rootTag, controllerClass));

        // Each extra pass discards the text and rewrites it with the ids now known. The check runs
        // before each extra pass, so at most 17 passes are written before the exception, whose
        // message then shows 17.
        while (context.needsNewPass()) {
            if (passCount++ > 15) {
                throw new IllegalStateException("Maximum number of iterations while saving reached: " + passCount);
            }
            sb.setLength(0);
            context.resetForNewPass();
            save(sb, new XmlRootElement(root, context, rootTag, controllerClass));
        }

        // Only the final pass's text is kept.
        return out(sb);
    }

    /**
     * Returns a copy of the objects with that fx:id, or a new empty list; each call reruns all
     * passes.
     */
    public List<Object> lookup(String fxId) {
        Map<String, List<Object>> map = getFxIdMap();
        List<Object> list = map.get(fxId);
        if (list == null) {
            return Utils.newList();
        }
        return Utils.newList(list);
    }

    // Runs the save passes without producing text, only to fill the context
    private XmlContext fillContext() {
        // A stream with a null builder turns every write into a no-op while the context still
        // fills.
        Object root = rootTab == null ? rootElement.getNode() : rootTab;
        FxmlStream sb = new FxmlStream(null);
        int passCount = 0;
        XmlContext context = new XmlContext();
        context.seen(root);
        String rootTag = getRootTag();
        String controllerClass = project == null ? "" : project.getScreenData().getControllerClass();
        save(sb, new XmlRootElement(root, context, rootTag, controllerClass));

        while (context.needsNewPass()) {
            if (passCount++ > 15) {
                throw new IllegalStateException("Maximum number of iterations while saving reached: " + passCount);
            }
            sb.setLength(0);
            context.resetForNewPass();
            save(sb, new XmlRootElement(root, context, rootTag, controllerClass));
        }
        
        return context;
    }

    /**
     * Runs all passes on each call.
     */
    public Map<String, List<Object>> getFxIdMap() {
        XmlContext context = fillContext();
        return Collections.unmodifiableMap(context.getFxIdMap());
    }
    
    /**
     * Simple name of the root's class; e.g. Tab for a tab root.
     */
    private String getRootTag() {
        Object root = rootTab == null ? rootElement.getNode() : rootTab;
        return root.getClass().getSimpleName();
    }

    /**
     * The header and imports go before the indented body; the imports come from package names
     * gathered while writing.
     */
    private String out(FxmlStream sb) {
        FxmlStream complete = new FxmlStream();
        insertHeaderAndImports(complete);
        complete.append(indent(sb.toString()));
        return complete.toString();
    }
    
    private static boolean isConnectable(Object bean) {
        return getConnectableId(bean) != null;
    }

    /**
     * Syntax-tree items use their loaded fx:id and other objects their model's fx:id; null gives
     * null.
     */
    private static String getConnectableId(Object bean) {
        if (bean == null) {
            return null;
        }
        if (bean instanceof FxmlAstLoadListener.XmlAstItem) {
            return FxmlAstLoadListener.XmlAstItem.getFxId((FxmlAstLoadListener.XmlAstItem) bean);
        }
        return Model.getFxId(Model.get(bean));
    }
    private static final char ESCAPE='\\';
    /**
     * Characters escaped in attribute values: control codes 0-31 and 128-159, plus & < > and ".
     */
    static private final BitSet specialChars;
    private static final String indentString = "  ";
    /**
     * Matches a line that ends in a closing tag, e.g. <Label>Hi</Label>, so indent does not raise
     * the level for it.
     */
    private static final Pattern closeTagPattern;

    static {
        // Must run before the comparators below are built from these sets.
        for (Prop p : earlyProps) {
            earlyModelProp.add(ModelProperty.of(p));
        }
        propCompare = new PropComparator<>(earlyProps);
        modelPropCompare = new PropComparator<>(earlyModelProp);
        // Map the predefined Color constants to their names
        Map<Color, String> standardColorsMap = new HashMap<>();
        Field[] fields = Color.class.getFields();
        for (Field f : fields) {
            // Only static fields of type Color are named colors; failures reading a field are
            // ignored.
            if (f.getGenericType() == Color.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    standardColorsMap.put((Color) f.get(null), f.getName());
                } catch (Exception e) {}
            }
        }
        standardColors = Collections.unmodifiableMap(standardColorsMap);
        // Values of these classes are replaced by one shared equal instance while saving.
        canonicalizedClasses = (Set) SetBuilder.make().add(Color.class).add(Font.class).buildUnmodifiable();
        // Value classes that cannot carry model properties.
        immutableClasses = (Set) CollectionBuilder.make(new HashSet<>()).add(Byte.class).add(String.class)
                .add(Integer.class).add(Float.class).add(Double.class).add(Boolean.class).add(Duration.class)
                .add(Long.class).add(Character.class).add(Short.class).add(Insets.class).add(Font.class)
                .add(Media.class).add(Stop.class).add(Image.class).add(Point2D.class).add(Point3D.class).build();
        // Properties that are never saved, grouped after their class tests: derived bounds,
        // parents, skins, windows, internal impl_ members, selection state and similar runtime
        // values.
        ignoreProperties = IgnoreProperties.make(new Object[]{IgnoreProperties.isClass(Object.class), "class",
                IgnoreProperties.isClass(Node.class), "cursor", "parent", "boundsInLocal", "boundsInParent",
                "layoutBounds", "inputMethodRequests", "pseudoClassStates", IgnoreProperties.isClass(Parent.class), "childrenUnmodifiable",
                IgnoreProperties.isClass(KeyValue.class), "target", IgnoreProperties.isClass(ContextMenu.class),
                "impl_showRelativeToWindow", IgnoreProperties.isClass(KeyFrame.class), "action",
                IgnoreProperties.isClass(Skinnable.class), "skin", IgnoreProperties.isClass(PopupWindow.class),
                "ownerWindow", IgnoreProperties.isClass(Window.class), "scene",
                IgnoreProperties.isOneOfClasses(Control.class, BorderPane.class), "children",
                IgnoreProperties.isClass(Text.class),
                IgnoreProperties.varsStartingWith(Text.class, Node.class, "impl_"),
                IgnoreProperties.isClass(Text.class), "PGText", IgnoreProperties.isClass(Node.class),
                IgnoreProperties.varsStartingWith(Node.class, Object.class, "impl_"),
                IgnoreProperties.isClass(Parent.class),
                IgnoreProperties.varsStartingWith(Parent.class, Node.class, "impl_"),
                IgnoreProperties.isClass(Group.class),
                IgnoreProperties.varsStartingWith(Group.class, Parent.class, "impl_"),
                IgnoreProperties.isClass(Pane.class),
                IgnoreProperties.varsStartingWith(Pane.class, Parent.class, "impl_"),
                IgnoreProperties.isClass(GridPane.class),
                IgnoreProperties.varsStartingWith(GridPane.class, Pane.class, "impl_"), "gridLinesVisible",
                IgnoreProperties.isClass(SplitPane.class), "dividers", IgnoreProperties.isClass(Shape.class),
                IgnoreProperties.varsStartingWith(Shape.class, Node.class, "impl_"),
                IgnoreProperties.isClass(TableView.class), "visibleLeafColumns",
                IgnoreProperties.isClass(TextArea.class), "selectionStart", "selectionLength", "paragraphs",
                IgnoreProperties.isOneOfClasses(TextField.class, TextArea.class, PasswordField.class), "selection",
                IgnoreProperties.isClass(TextInputControl.class),
                IgnoreProperties.varsStartingWith(TextInputControl.class, Parent.class, "impl_"),
                IgnoreProperties.isClass(Media.class), "tracks", IgnoreProperties.isClass(Axis.class), "tickMarks",
                IgnoreProperties.isClass(ToggleGroup.class), "toggles"});
        // Properties saved only when their value's class can be defaulted (see
        // needsSerializationChecks): mouse and key handlers, event dispatchers, actions, table and
        // tree factories, and the tree root.
        checkInstanceProperties = IgnoreProperties.make(new Object[]{IgnoreProperties.isClass(Node.class),
                "onMouseClicked", "onMousePressed", "onMouseReleased", "onMouseDragged", "onMouseMoved",
                "onMouseExited", "onMouseEntered", "onMouseExitedMe", "onMouseExitedChild", "onMouseEnteredMe",
                "onMouseEnteredChild", "onKeyPressed", "onKeyReleased", "onKeyTyped", "onMouseWheelRotated",
                "onInputMethodTextChanged", IgnoreProperties.isOneOfClasses(Node.class, Window.class),
                "eventDispatcher", IgnoreProperties.isOneOfClasses(Button.class, Hyperlink.class), "onAction",
                IgnoreProperties.isClass(TableColumn.class), "cellFactory", "cellValueFactory", "comparator",
                IgnoreProperties.isClass(TableView.class), "rowFactory", IgnoreProperties.isClass(TreeView.class),
                "root"});
        // Created before the maps, which store it as the no-default marker.
        noDefault = new Object();
        defaultInstances = Utils.newMap();
        // Image has no public no-argument constructor, so its default comes from the FXML builder
        // with the missing-icon URL set.
        Builder imageBuilder = new JavaFXBuilderFactory().getBuilder(Image.class);
        assert imageBuilder instanceof Map;
        if (imageBuilder instanceof Map) {
            Map<String, Object> map = (Map) imageBuilder;
            map.put("url", NodeIcons.getMissingIconURL());
        }
        // Gradients default to empty stops, and mustSaveAlways then forces the stops to be
        // written.
        defaultInstances.put(LinearGradient.class,
                LinearGradientBuilder.create().stops(Collections.emptyList()).build());
        defaultInstances.put(RadialGradient.class,
                RadialGradientBuilder.create().stops(Collections.emptyList()).build());
        defaultInstances.put(Image.class, imageBuilder.build());
        defaultInstances.put(URL.class, makeDefaultURL());
        // An all-zero box serves as the default BoundingBox.
        defaultInstances.put(BoundingBox.class, new BoundingBox(0.0, 0.0, 0.0, 0.0));
        // Chart constructors require both axes. Each chart gets a category x axis and a number y
        // axis, except the bubble chart, which takes two number axes.
        defaultInstances.put(BarChart.class, new BarChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(AreaChart.class, new AreaChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(StackedBarChart.class, new StackedBarChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(StackedAreaChart.class, new StackedAreaChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(BubbleChart.class, new BubbleChart(new NumberAxis(), new NumberAxis()));
        defaultInstances.put(LineChart.class, new LineChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(ScatterChart.class, new ScatterChart(new CategoryAxis(), new NumberAxis()));
        // The classes of a TableColumn's default cell factory and comparator are marked as having
        // no default, so values of those classes fail isSerializable and are skipped; Currency is
        // treated the same way.
        defaultInstances.put(new TableColumn().getCellFactory().getClass(), noDefault);
        defaultInstances.put(new TableColumn().getComparator().getClass(), noDefault);
        defaultInstances.put(Currency.class, noDefault);
        defaultFactoryInstances = Utils.newMap();
        // Explicit null entries: no builder is used for these classes.
        builders = MapBuilder.make(Utils.<Class<?>, BuilderInfo>newMap()).add(Image.class, null).add(XYChart.Series.class, null)
                .add(Light.Distant.class, null).build();
        rgb = (Set) SetBuilder.make().add("red").add("green").add("blue").buildUnmodifiable();
        complainedMissingBuilder = (Set) SetBuilder.make().add(Image.class).build();
        hasDefaultConstructor = Utils.newMap();
        NOFOOTER = Collections.emptyList();
        // Always-empty deque that rejects any addition
        NOCOMMENTS = new ArrayDeque<XmlComment>(0) {
            private static final long serialVersionUID = 0L;

            @Override
            public boolean add(XmlComment e) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void addLast(XmlComment e) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void addFirst(XmlComment e) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void push(XmlComment e) {
                throw new UnsupportedOperationException();
            }
        };
        // Control characters and XML markup characters must be escaped in attribute values.
        specialChars=new BitSet();
        specialChars.set(0, 32);
        specialChars.set(128, 160);
        String special="&<>\"";
        for (int i = 0; i < special.length(); ++i) {
            specialChars.set(special.charAt(i));
        }
        // $, %, @ and backslash give attribute text a special meaning in FXML when they come
        // first.
        fxmlControls= new BitSet();
        String special1= "$%@\\";
        for (int i = 0; i < special1.length(); ++i) {
            fxmlControls.set(special1.charAt(i));
        }
        closeTagPattern = Pattern.compile(".*</.*>$"); //$NON-NLS-1$
    }

    /**
     * Elements are written recursively. Scripts and comments are wrapped in formatting markers on
     * their own lines, so indent leaves them untouched.
     */
    private FxmlStream writeInContent(FxmlStream content, XmlContent item, boolean commenting) {
        if (item instanceof XmlElement) {
            save(content, (XmlElement) item);
        } else if (item instanceof XmlScriptElement) {
            content.append(NOFORMATMARKER).append('\n');
            ((XmlScriptElement) item).writeScriptElement(content).append('\n');
            content.append(REFORMATMARKER).append('\n');
        } else if (item instanceof XmlComment) {
            content.append(NOFORMATMARKER).append('\n');
            ((XmlComment) item).writeComment(content, commenting).append('\n');
            content.append(REFORMATMARKER).append('\n');
        } else {
            assert false : "don't know how to write " + item;
        }
        return content;
    }

    /**
     * Writes one element. Header comments come first, then the open tag with its attributes
     * appended directly, while the body's meta comments and nested content go to separate buffers.
     * The element then ends with either a self-closing end or the body and a closing tag. The old
     * commenting state is restored in finally, even on failure.
     */
    private void save(FxmlStream sb, XmlElement bean) {
        // Packages are gathered as elements are written, so the imports match the written tags.
        packageNames.addAll(bean.getPackageNames());
        for (XmlComment com : bean.getHeaderComments()) {
            writeInContent(sb, com, commenting);
        }
        final boolean com = commenting;
        // Only the outermost commented element writes <!--; nested ones see commenting already
        // true and use spaced comment markers.
        if (!commenting && bean.isCommented()) {
            commenting = true;
            sb.append("<!--\n");
        }
        try {
            opentag(sb, bean.getTagName());
            // Nested elements are written into their own buffer, so this tag stays open on sb
            // while its remaining attributes are appended.
            final FxmlStream nested = new FxmlStream();
            final FxmlStream content = new FxmlStream();

            final Deque<CallableXmlValue> values = bean.getXmlValues();
            final XmlIterator<XmlValue> iterator = new XmlIterator<XmlValue>(values.iterator());
            while (iterator.hasNext()) {
                // popNext removes each value, so the deque must be empty at the end.
                final XmlValue value = iterator.popNext();
                if (value == null) continue;
                if (value instanceof XmlAttribute) {
                    final XmlAttribute attribute = (XmlAttribute) value;
                    packageNames.addAll(attribute.getPackageNames());
                    attribute.writeAttribute(sb);
                } else if (value instanceof XmlMetaComment) {
                    final XmlMetaComment meta = (XmlMetaComment) value;
                    meta.writeMetaComment(content, commenting);
                } else if (value instanceof XmlContent) {
                    writeInContent(nested, (XmlContent) value, commenting);
                } else {
                    assert false : "unexpected type " + value.getClass().getSimpleName();
                }

            }
            // Meta comments come before nested content in the body.
            content.append(nested);
            assert(values.isEmpty()) : "some stuff remains: "+values;
            // With no body the tag is closed as <Tag ... />.
            if (content.length() == 0) {
                closetag(sb.append(" /")).append('\n');
            } else {
                closetag(sb).append('\n');
                sb.append(content);
                close(sb, bean.getTagName()).append('\n');
            }
        } finally {
            if (!com && bean.isCommented()) {
                sb.append("-->\n");
            }
            commenting = com;
        }
    }

    /**
     * True for text starting with $, %, @ or backslash, or with #{. E.g. "$x" and "#{a}" give
     * true, while "#abc" and "" give false.
     */
    private static boolean hasControls(String value) {
        final int length = value.length();
        if (length == 0) return false;
        final char first = value.charAt(0);
        if (fxmlControls.get(first)) return true;
        return ('#' == first && length > 1 && '{' == value.charAt(1));
    }

    /**
     * Escapes markup characters and puts a backslash before a leading control character, so the
     * text reads back literally. E.g. $5 gives \$5, a<b gives a&lt;b, and text needing neither is
     * returned as is.
     */
    private static String escapeAll(String value) {
        if (value.isEmpty()) {
            return value;
        }
        boolean simple = true;
        for (int i = 0; i < value.length(); i++) {
            if (specialChars.get(value.charAt(i))) {
                simple = false;
                break;
            }
        }
        final boolean hasControls = hasControls(value);
        if (simple && !hasControls) {
            return value;
        }
        final FxmlStream sb = new FxmlStream();
        if (hasControls) {
            sb.append('\\');
            if (simple) {
                sb.append(value);
                return sb.toString();
            }
        }
        return escapeSpecials(sb, value).toString();
    }


    /**
     * &, <, > and " become entities; every other flagged character becomes a decimal character
     * reference.
     */
    private static FxmlStream escapeSpecials(FxmlStream sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (!specialChars.get(c)) {
                sb.append(c);
            } else {
                switch (c) {
                    case '"':
                        sb.append("&quot;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    // Any other special char becomes a decimal character reference of its UTF-16
                    // code, e.g. a char with code 9 becomes "&#9;".
                    default:
                        sb.append("&#").append((int) c).append(';');
                        break;
                }
            }
        }
        return sb;
    }


    /** Replaces special chars with &lt;, &gt;, &amp;, &quot; or numeric char references. */
    public static String escapeSpecials(String value) {
        // Leading control characters are left alone, and text with nothing to escape is returned
        // unchanged.
        if (value.isEmpty()) {
            return value;
        }
        boolean simple = true;
        for (int i = 0; i < value.length(); i++) {
            if (specialChars.get(value.charAt(i))) {
                simple = false;
                break;
            }
        }
        if (simple) {
            return value;
        }
        final FxmlStream sb = new FxmlStream();
        return escapeSpecials(sb,value).toString();
    }

    // This function insures that properties preceded by NOFORMATMARKER comment
    // will not be reformatted.
    public static String indent(String in) {
        // Indents two spaces per open element. Closing tags and --> lines step out before
        // printing, and opening tags not closed on the same line step in after. E.g. lines <A>,
        // <B/>, </A> become <A>, then <B/> preceded by two spaces, then </A>. After a NOFORMAT
        // marker, the next line gets the current indentation and later lines are copied as written
        // until the REFORMAT marker.
        final String[] lines = in.split("\n");
        int level = 0;
        boolean interrupted = false;
        int noformat = 0;
        int reformat = 0;
        final FxmlStream sb = new FxmlStream();
        for (String line : lines) {
            // Blank lines are dropped.
            if (line.equals("")) {
                continue;
            }
            if (line.trim().equals(NOFORMATMARKER)) {
                noformat++;
                continue;
            } else if (line.trim().equals(REFORMATMARKER)) {
                interrupted = false;
                noformat--;
                continue;
            }
            // Markers are expected to stand on a line of their own.
            assert(!line.contains(NOFORMATMARKER) && !line.contains(REFORMATMARKER));
            if (!interrupted && (line.startsWith("</") || line.startsWith("-->"))) level--;
            if (!interrupted) for (int i = 0; i < level; i++) sb.append("  ");
            sb.append(line).append("\n");
            if (noformat > 0) {
                interrupted = true;
            }
            // A <!-- line opening a commented-out element also raises the level, matching the -->
            // line that lowers it.
            if (!interrupted && line.startsWith("<")) {
                if (!line.endsWith("/>") && !line.startsWith("</")
                        // Don't increase level if tag opens and closes on the same line
                        && !SaveFxml.closeTagPattern.matcher(line).matches()
                        // Don't increase level if tag is comment
                        && (!line.startsWith("<!--") || !line.endsWith("-->"))
                        // Don't increase level if tag is a commented-out comment spanning one line
                        && (!line.startsWith("< ! - -") || !line.endsWith("- - >"))
                        ) level++;
            }
        }
        return sb.toString();
    }

    /**
     * Imports are every gathered package plus java.lang, each as pkg.*, sorted. Imports loaded
     * from the project's headers are kept too when the root tag contains no dot. The headers are
     * cloned so that setting the import instructions leaves the project's stored headers
     * unchanged.
     */
    private FxmlStream insertHeaderAndImports(FxmlStream sb) {
        // The XML declaration, then an empty line.
        final String[] headers = {"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", ""};
        final String[] staticimports = {"java.lang"};

        final Set<String> packageImports = new TreeSet<String>();
        packageImports.addAll(packageNames);
        packageImports.addAll(Arrays.asList(staticimports));

        final Set<String> imports = new TreeSet<String>();
        for (String s : packageImports) {
            imports.add(s + ".*");
        }

        for (String s : headers) {
            sb.append(s).append('\n');
        }

        final XmlHeaders xmlHeaders;
        if (project == null) {
            xmlHeaders = XmlHeaders.newXmlHeaders();
        } else {
            final ScreenData screenData = project.getScreenData();
            final File fxml = (targetFxmlFile != null)? targetFxmlFile : project.getProjectFxmlFile();
            xmlHeaders = screenData.getHeaders(project,fxml).clone();
            List<String> loadedImports = project.getScreenData().getHeaders().getPiData("import");

            boolean keepImports = !getRootTag().contains(".");

            if (keepImports && !loadedImports.isEmpty()) {
                imports.addAll(loadedImports);
            }
        }

        xmlHeaders.setAllPIsFor("import", Utils.newList(imports));
        sb.append(xmlHeaders.write());
        return sb.append('\n');
    }

    /**
     * Lower-cases the first character; e.g. Text gives text. An empty name throws.
     */
    static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Reads a meta comment's text back onto the bean. For Selection.locked, the text between the
     * first quote after = and the last quote is parsed as a boolean, and only true is stored.
     */
    static void parseMetaComment(Object obj, String str) {
        // Check keyword
        assert str.startsWith("SceneBuilder: ");
        final String meta = str.substring("SceneBuilder: ".length()).trim();
        assert(meta.startsWith("Selection."));
        // Inspect meta
        if (meta.startsWith("Selection.locked")) {
            assert(obj instanceof Node);
            if (!(obj instanceof Node)) {
                return;
            }
            int begin = meta.indexOf("=");
            begin = meta.indexOf("\"", begin);
            final int end   = meta.lastIndexOf("\"");
            assert(begin > -1 && end > -1 && end > begin);
            final boolean value = Boolean.parseBoolean(meta.substring(begin+1, end));
            if (value) {
                DesignData.LOCK_SEL.set(obj, value);
            }
        }
    }

    /**
     * True only for a parameterized ObservableList type, or subtype, with String as its single
     * argument. E.g. ObservableList<String> gives true, while List<String> and a raw
     * ObservableList give false.
     */
    public static boolean isListOfStrings(Prop prop) {
        return isListOfStrings(prop.getType());
    }

    public static boolean isListOfStrings(Type type) {
        if (type instanceof ParameterizedType) {
            final Type rawtype = ((ParameterizedType)type).getRawType();
            if (rawtype instanceof Class<?> &&
                    ObservableList.class.isAssignableFrom((Class<?>)rawtype)) {
                final Type[] arguments =
                        ((ParameterizedType)type).getActualTypeArguments();
                return (arguments != null && arguments.length == 1 &&
                        arguments[0] == String.class);
            }
        }
        return false;
    }

    /**
     * Formats a localized message from the bundle key with MessageFormat.
     */
    public String format(String key, Object... args) {
        return MessageFormat.format(Utils.getI18N().getString(key), args);
    }

    /**
     * Builds one comment line naming the handler's bean and property. It prefers the fx:id, then
     * the id of nodes, tabs, menu items and popup controls, then the bean's toString; e.g. //
     * Handler for Button[fx:id="ok"] onAction.
     */
    String describeHandler(TargetPropertyValue tpv) {
        final Object bean = tpv.getBean();
        final String fxId = Model.getFxId(Model.get(bean));
        final String typeName = bean.getClass().getSimpleName();
        final String pName = tpv.getProperty().getFxmlName();
        final String id = (bean instanceof Node)  ? ((Node)bean).getId() :
            (bean instanceof Tab) ? ((Tab)bean).getId() :
                (bean instanceof MenuItem) ? ((MenuItem)bean).getId() :
                    (bean instanceof PopupControl) ? ((PopupControl)bean).getId() :
                        null;
        final String desc = (fxId != null) ? "[fx:id=\""+fxId+"\"]" :
            (id != null) ? "[id=\""+id+"\"]" : "["+bean+"]";
        return "// Handler for "+typeName+desc+" " + pName +'\n';
    }

    /**
     * One import line per class, with $ replaced by . for nested classes; e.g. XYChart$Series
     * gives import javafx.scene.chart.XYChart.Series;.
     */
    private void addImportsFor(Set<String> imports, Class<?>... classes) {
        for (Class<?> c : classes) {
            final StringBuilder importb = new StringBuilder();
            importb.append("import ").append(c.getName().replace("$", ".")).append(";\n");
            imports.add(importb.toString());
        }
    }

    /**
     * Widens sofar to cover the event type a handler property accepts: the parameter of a handler
     * class's one-argument handle method, or EventHandler's type argument, preferring a wildcard's
     * lower bound over its upper bound. Once Event is reached, the result stays Event. Otherwise
     * the more general type wins, or a common superclass below Event, falling back to Event. E.g.
     * ActionEvent with ActionEvent stays ActionEvent; MouseEvent with InputEvent gives InputEvent.
     */
    private Class<?> commonEventClass(Class<?> sofar, Type handlerType) {
        if (sofar == Event.class)  {
            return sofar;
        }
        Class<?> eventClass = Event.class;
        if (handlerType instanceof Class<?>) {
            final Class<?> handlerClass = (Class<?>) handlerType;
            assert(EventHandler.class.isAssignableFrom(handlerClass));
            for (Method m : handlerClass.getMethods()) {
                if (m.getName().equals("handle")) {
                    final Class[] parameterClasses = m.getParameterTypes();
                    if (parameterClasses.length == 1) {
                        final Class<?> p = parameterClasses[0];
                        if (Event.class.isAssignableFrom(p)) {
                            eventClass = p;
                            break;
                        }
                    }
                }
            }
        } else if (handlerType instanceof ParameterizedType) {
            final Type raw = ((ParameterizedType)handlerType).getRawType();
            if (raw instanceof Class<?> &&
                    EventHandler.class.isAssignableFrom((Class<?>)raw)) {
                final Type[] types = ((ParameterizedType)handlerType).getActualTypeArguments();
                if (types.length == 1) {
                    if (types[0] instanceof Class<?>) {
                        if (Event.class.isAssignableFrom((Class<?>)types[0])) {
                            eventClass = (Class<?>)types[0];
                        }
                    } else if (types[0] instanceof WildcardType) {
                        final Type[] lower = ((WildcardType)(types[0])).getLowerBounds();
                        final Type[] upper = ((WildcardType)(types[0])).getUpperBounds();
                        if (lower.length == 1) {
                            if (lower[0] instanceof Class<?> &&
                                    Event.class.isAssignableFrom((Class<?>)lower[0])) {
                                eventClass = (Class<?>)(lower[0]);
                            }
                        } else {
                            if (upper.length == 1 && upper[0] instanceof Class<?> && Event.class.isAssignableFrom((Class<?>)upper[0])) {
                                eventClass = (Class<?>)(upper[0]);
                            }
                        }
                    }
                }
            }
        }
        if (sofar == null) {
            return eventClass;
        }
        if (sofar.isAssignableFrom(eventClass)) {
            return sofar;
        }
        if (eventClass.isAssignableFrom(sofar)) {
            return eventClass;
        }
        final Class<?> common = Utils.getCommonSuperClass(sofar, eventClass, Event.class);
        assert (common == null || Event.class.isAssignableFrom(common));
        if (common != null) return common;
        return Event.class;
    }

    public String generateSkeleton() {
        assert(project != null) : "Need project to generate skeleton";
        final String JINDENT = "    ";

        final XmlContext context = fillContext();

        final Map<String, List<Object>> fxids = Collections.unmodifiableMap(context.getFxIdMap());

        final Set<String> imports = new TreeSet<String>();
        final StringBuilder variables = new StringBuilder();

        final Set<String> ids = new TreeSet<String>(fxids.keySet());

        final StringBuilder asserts = new StringBuilder();

        for (String key : ids) {
            final List<Object> value = fxids.get(key);
            // An id shared by several objects cannot be injected into one field, so a warning is
            // written instead.
            if (value.isEmpty()) continue;
            if (value.size() > 1) {
                variables.append(JINDENT).append("// WARNING: fx:id=\"").append(key)
                        .append("\" cannot be injected: several objects share the same fx:id;\n\n");
                continue;
            }
            if (!Utils.isValidFxmlId(key)) {
                variables.append(JINDENT).append("// WARNING: fx:id=\"").append(key)
                        .append("\" cannot be injected: it is not a valid Java Identifier;\n\n");
                continue;
            }
            final Object obj = value.get(0);

            final Class<? extends Object> type = obj.getClass();
            // Classes without a component definition are skipped.
            if (ComponentDictionary.lookupDefinition(type, false) == null) {
                Utils.println("Class '" + type.getSimpleName()+"' has no definition: skipping fx:id=\""+key+"\"");
                continue;
            }
            addImportsFor(imports, FXML.class, type);

            variables.append(JINDENT).append("@FXML").append(" // ")
                    .append(" fx:id=\"").append(key).append("\"\n");
            variables.append(JINDENT).append("private ")
                    .append(type.getSimpleName());
            // Type parameters become wildcards; e.g. TableView<S> gives private TableView<?>
            // name;.
            final TypeVariable<? extends Class<?>>[] parameters = type.getTypeParameters();
            if (parameters.length > 0) {
                variables.append("<");
                String sep = ""; // no separator before first type param
                for (TypeVariable<?> t : parameters) {
                    variables.append(sep).append("?"); sep = ", ";
                }
                variables.append(">");
            }
            variables.append(" ").append(key).append("; // Value injected by FXMLLoader\n\n");

            asserts.append(JINDENT).append(JINDENT)
                    .append("assert ").append(key).append(" != null : ")
                    .append("\"fx:id=\\\"").append(key).append("\\\" was not injected: check your FXML file ")
                    .append("'").append(project.isUntitledProject() ? project.getProjectName() : project.getProjectFxmlFile().getName()).append("'.\";\n");
        }
        final Class<?> initializeClass = Initializable.class;
        addImportsFor(imports, initializeClass, URL.class, ResourceBundle.class);

        final StringBuilder handlerCode = new StringBuilder();

        final Map<String, Set<TargetPropertyValue>> handlers =
                Collections.unmodifiableMap(context.handlers);

        final TreeSet<String> handlerNames = new TreeSet<String>(handlers.keySet());
        for (String name : handlerNames) {
            // Only #name handlers become controller methods; names starting with ## are excluded.
            if (name.startsWith("#") && !name.startsWith("##")) {
                final String methodName = name.substring(1);
                if (!Utils.isValidFxmlId(methodName)) {
                    handlerCode.append(JINDENT).append("// WARNING: cannot create handler for '")
                            .append(name).append("': not a valid method name\n\n");
                    continue;
                }
                final TreeSet<String> comments = new TreeSet<String>();
                Class<?> eventClass = null;
                for (TargetPropertyValue tpv : handlers.get(name)) {
                    comments.add(describeHandler(tpv));
                    // Handlers that are not bean properties accept any Event.
                    if (!tpv.getProperty().isProp()) {
                        eventClass = Event.class;
                    } else {
                        eventClass = commonEventClass(eventClass, tpv.getProperty().getProp().getType());
                    }
                }
                for (String s : comments) handlerCode.append(JINDENT).append(s);
                handlerCode.append(JINDENT).append("public void ").append(methodName).append("(")
                        .append(eventClass.getSimpleName()).append(" event) {\n");
                handlerCode.append(JINDENT).append(JINDENT).append("// handle the event here\n");
                handlerCode.append(JINDENT).append("}\n\n");

                addImportsFor(imports, eventClass);
            }
        }

        final StringBuilder controller = new StringBuilder();

        String controllerName = project.getScreenData().getControllerClass();
        if (controllerName == null || controllerName.isEmpty()) {
            // Placeholder name used when the screen has no controller class.
            controllerName = "PleaseProvideControllerClassName";
        }
        // Takes the simple name after the last dot, reading $ as .; e.g. a.b.Outer$Inner gives
        // Inner.
        String simpleName = controllerName.replace("$", ".");
        int dot = simpleName.lastIndexOf('.');
        if (dot > -1) {
            simpleName = simpleName.substring(dot+1);
        }

        controller.append("/**\n");
        controller.append(" * ").append(format("menu.view.sample.controller.skeleton.header.line1", project.getProjectName())).append("\n");
        controller.append(" * ").append(format("menu.view.sample.controller.skeleton.header.line2")).append("\n");
        controller.append(" **/\n\n");
        // Only top-level controllers get a package line; a nested one is declared static below.
        if (!controllerName.contains("$")) {
            int lastdot = controllerName.lastIndexOf('.');
            if (lastdot > 0) {
                controller.append("package ").append(controllerName.substring(0,lastdot)).append(";\n\n");
            }
        }
        for (String imp : imports) {
            controller.append(imp);
        }
        controller.append("\n\n");
        controller.append("public ");
        if (controllerName.contains("$")) {
            controller.append("static ");
        }
        controller.append("class ").append(simpleName).append('\n')
                .append(JINDENT).append("implements ").append(initializeClass.getSimpleName())
                .append(" {\n\n");
        controller.append(variables);

        controller.append("\n");

        controller.append(handlerCode.toString());

        controller.append(JINDENT).append("@Override // This method is called by the FXMLLoader when initialization is complete\n")
                .append(JINDENT).append("public void initialize(URL fxmlFileLocation, ResourceBundle resources) {\n")
                .append(asserts.toString())
                .append("\n")
                .append(JINDENT).append(JINDENT).append("// initialize your logic here: all @FXML variables will have been injected\n")
                .append("\n")
                .append(JINDENT).append("}\n\n");

        controller.append("}\n");
        return controller.toString();
    }
}
