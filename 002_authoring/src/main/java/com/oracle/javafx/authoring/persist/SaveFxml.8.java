package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.library.NodeIcons;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.CollectionBuilder;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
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
import javafx.scene.control.PasswordField;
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
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.LinearGradientBuilder;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.RadialGradientBuilder;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import javafx.util.Builder;
import javafx.util.Duration;

@CoverageCritical
public final class SaveFxml implements Persistable {
    // Markers around content that the indenter must leave untouched
    public static final String NOFORMATMARKER = "<!-- NOFORMAT:" + UUID.randomUUID() + " -->";
    public static final String REFORMATMARKER = "<!-- REFORMAT:" + UUID.randomUUID() + " -->";
    private static final Set<Prop> earlyProps = Utils.newSet(new Prop[]{PropUtils.Node_ID});
    /**
     * Filled from earlyProps in the static block. As a TreeSet it relies on ModelProperty's
     * natural ordering.
     */
    private static final Set<ModelProperty> earlyModelProp = new TreeSet<>();
    static final Comparator<Prop> propCompare;
    static final Comparator<ModelProperty> modelPropCompare;
    static final Map<Color, String> standardColors;
    static final Set<Class<?>> canonicalizedClasses;
    static final Set<Class<?>> immutableClasses;
    static final IgnoreProperties ignoreProperties;
    static final IgnoreProperties checkInstanceProperties;
    private static final Object noDefault;
    private static final Map<Class<?>, Object> defaultInstances;
    private static final Map<FactoryKey, Object> defaultFactoryInstances;
    private static final Map<Class<?>, BuilderInfo> builders;
    private static final Set<String> rgb;
    private static final Set<Class<?>> complainedMissingBuilder;
    private static final Map<Class<?>, Boolean> hasDefaultConstructor;
    static final List<String> NOFOOTER;
    private static final Deque<XmlComment> NOCOMMENTS;

    // Orders the "early" properties before all others
    private static final class PropComparator<T extends Comparable<T>> implements Comparator<T> {
        private final Set<T> early;

        PropComparator(Set<T> early) {
            this.early = early;
        }

        /**
         * Early properties sort before all others. Within the same group the natural order
         * decides. For example, with early {id}, compare(id, layoutX) is -1 and compare(layoutX,
         * id) is 1.
         */
        @Override
        public int compare(T p1, T p2) {
            boolean e1 = early.contains(p1);
            boolean e2 = early.contains(p2);
            if (e1 == e2) {
                return p1.compareTo(p2);
            }
            return e1 ? -1 : 1;
        }
    }

    private final Project project;
    private final Element rootElement;
    private final boolean migrating;
    private final File targetFxmlFile;
    private final boolean forceInlineCopy;
    private final Tab rootTab;

    public SaveFxml(Project project) {
        this(project, project.getScreenData().getRootElement());
    }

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
        // The root Tab replaces the root element as the saved root only when that tab's content is
        // exactly the root element's node (identity, not equality).
        this.rootTab = project != null && project.getScreenData().getRootTab() != null &&
                project.getScreenData().getRootTab().getContent()==rootElement.getNode() ? 
                    project.getScreenData().getRootTab() : null;
        // A null project always forces inline copying.
        this.forceInlineCopy = project == null || project.isInlineCopyForced();
    }
    
    /**
     * A TreeSet keeps the package names sorted and drops duplicates.
     */
    private final Set<String> packageNames = new TreeSet<String>();

    @Override
    public String save() {
        Object root = rootTab == null ? rootElement.getNode() : rootTab;
        int passCount = 0;
        FxmlStream sb = new FxmlStream();
        XmlContext context = new XmlContext();
        // The root is marked seen before the first pass, and the same is done in fillContext().
        context.seen(root);
        String rootTag = getRootTag();
        String controllerClass = project == null ? "" : project.getScreenData().getControllerClass();
        save(sb, new XmlRootElement(root, context, rootTag, controllerClass));

        while (context.needsNewPass()) {
            // The test runs before the increment, so passes continue while the count before the
            // pass is at most 15. That allows 16 repeat passes, 17 in all, and the message then
            // reports 17.
            if (passCount++ > 15) {
                throw new IllegalStateException("Maximum number of iterations while saving reached: " + passCount);
            }
            // Each pass rewrites the whole document from scratch, so only the text of the final
            // pass is kept.
            sb.setLength(0);
            context.resetForNewPass();
            save(sb, new XmlRootElement(root, context, rootTag, controllerClass));
        }

        return out(sb);
    }

    /**
     * Returns a new list, so callers may change it. An unknown fx:id gives an empty list, never
     * null. Each call reruns every save pass.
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
        Object root = rootTab == null ? rootElement.getNode() : rootTab;
        // A null builder discards all output. The passes run only for their effect on the context.
        FxmlStream sb = new FxmlStream(null);
        XmlContext context = new XmlContext();
        context.seen(root);
        String rootTag = getRootTag();
        String controllerClass = project == null ? "" : project.getScreenData().getControllerClass();
        save(sb, new XmlRootElement(root, context, rootTag, controllerClass));

        while (context.needsNewPass()) {
            sb.setLength(0);
            context.resetForNewPass();
            save(sb, new XmlRootElement(root, context, rootTag, controllerClass));
        }
        
        return context;
    }

    /**
     * The map is rebuilt on every call, and the unmodifiable view is over that fresh context.
     */
    public Map<String, List<Object>> getFxIdMap() {
        XmlContext context = fillContext();
        return Collections.unmodifiableMap(context.getFxIdMap());
    }
    
    private String getRootTag() {
        Object root = rootTab == null ? rootElement.getNode() : rootTab;
        // Only the simple class name is used.
        return root.getClass().getSimpleName();
    }

    // Output buffer; with a null builder every write is discarded
    private static class FxmlStream {

        private final StringBuilder sb;

        FxmlStream() {
            this(new StringBuilder());
        }

        FxmlStream(StringBuilder sb) {
            this.sb = sb;
        }

        public FxmlStream append(char c) {
            if ( sb != null) {
                sb.append(c);
            }
            return this;
        }

        public FxmlStream append(String tagName) {
            if ( sb != null) {
                sb.append(tagName);
            }
            return this;
        }

        public void setLength(int length) {
            if ( sb != null) {
                sb.setLength(length);
            }
        }

        /**
         * A stream without a builder always reports length 0.
         */
        public int length() {
            if ( sb != null) {
                return sb.length();
            }
            return 0;
        }

        public FxmlStream append(FxmlStream content) {
            if ( sb != null) {
                sb.append(content.toString());
            }
            return this;
        }

        public FxmlStream append(int i) {
            if ( sb != null) {
                sb.append(i);
            }
            return this;
        }
        
        @Override
        public String toString() {
            return this.sb != null ? sb.toString() : "";
        }
    }

    /**
     * The header and imports go in front of the finished body and are not passed through indent().
     */
    private String out(FxmlStream sb) {
        FxmlStream complete = new FxmlStream();
        insertHeaderAndImports(complete);
        complete.append(indent(sb.toString()));
        return complete.toString();
    }

    private static abstract class XmlContent extends XmlValue {
        String propName;
        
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
         * With commenting set, the spaced delimiters neither open nor close an XML comment. The
         * text can then sit inside an enclosing comment, where XML forbids a literal "--". The
         * comment text itself is written unescaped.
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

        /**
         * Two comments are equal only when their classes match exactly and their texts are equal.
         * The null text case is handled.
         */
        @Override
        public boolean valueEquals(XmlValue obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final XmlComment other = (XmlComment)obj;
            if ((this.comment == null) ? (other.comment != null) : !this.comment.equals(other.comment)) {
                return false;
            }
            return true;
        }
    }
    
    private final class XmlContext {
        
        /**
         * The key is read from the I18N bundle, and args fill its {0}, {1}... placeholders through
         * MessageFormat.
         */
        private void printI18NWarning(String key, Object... args) {
            String msg = Utils.getI18N().getString(key);
            Utils.printWarning(project, MessageFormat.format(msg, args));
        }
    }
    
    private static boolean isConnectable(Object bean) {
        return getConnectableId(bean) != null;
    }

    /**
     * A null bean has no id. AST items carry their own fx:id, and any other bean is looked up
     * through its Model.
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

    private boolean commenting = false;
    private static final char ESCAPE='\\';
    static private final BitSet specialChars;
    static private final BitSet fxmlControls;
    private static final String indentString = "  ";
    private static final Pattern closeTagPattern;

    static {
        // The comparators keep references to these sets, so every early property must be added
        // here during class initialisation.
        for (Prop p : earlyProps) {
            earlyModelProp.add(ModelProperty.of(p));
        }
        propCompare = new PropComparator<>(earlyProps);
        modelPropCompare = new PropComparator<>(earlyModelProp);
        // Map the predefined Color constants to their names
        Map<Color, String> standardColorsMap = new HashMap<>();
        // getFields() returns only public fields. Keeping those that are static and typed Color
        // leaves the named constants. Constants with equal values share one map key, and whichever
        // comes last in the field order keeps its name.
        Field[] fields = Color.class.getFields();
        for (Field f : fields) {
            if (f.getGenericType() == Color.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    standardColorsMap.put((Color) f.get(null), f.getName());
                } catch (Exception e) {}
            }
        }
        standardColors = Collections.unmodifiableMap(standardColorsMap);
        canonicalizedClasses = (Set) SetBuilder.make().add(Color.class).add(Font.class).buildUnmodifiable();
        immutableClasses = (Set) CollectionBuilder.make(new HashSet<>()).add(Byte.class).add(String.class)
                .add(Integer.class).add(Float.class).add(Double.class).add(Boolean.class).add(Duration.class)
                .add(Long.class).add(Character.class).add(Short.class).add(Insets.class).add(Font.class)
                .add(Media.class).add(Stop.class).add(Image.class).add(Point2D.class).add(Point3D.class).build();
        // Each class test in this array is followed by the property names listed under it.
        ignoreProperties = IgnoreProperties.make(new Object[]{IgnoreProperties.isClass(Object.class), "class",
                IgnoreProperties.isClass(Node.class), "cursor", "parent", "boundsInLocal", "boundsInParent",
                "layoutBounds", "inputMethodRequests", IgnoreProperties.isClass(Parent.class), "childrenUnmodifiable",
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
        // Laid out like ignoreProperties: each class test is followed by its property names.
        checkInstanceProperties = IgnoreProperties.make(new Object[]{IgnoreProperties.isClass(Node.class),
                "onMouseClicked", "onMousePressed", "onMouseReleased", "onMouseDragged", "onMouseMoved",
                "onMouseExited", "onMouseEntered", "onMouseExitedMe", "onMouseExitedChild", "onMouseEnteredMe",
                "onMouseEnteredChild", "onKeyPressed", "onKeyReleased", "onKeyTyped", "onMouseWheelRotated",
                "onInputMethodTextChanged", IgnoreProperties.isOneOfClasses(Node.class, Window.class),
                "eventDispatcher", IgnoreProperties.isOneOfClasses(Button.class, Hyperlink.class), "onAction",
                IgnoreProperties.isClass(TableColumn.class), "cellFactory", "cellValueFactory", "comparator",
                IgnoreProperties.isClass(TableView.class), "rowFactory", IgnoreProperties.isClass(TreeView.class),
                "root"});
        // A sentinel compared by identity. Classes mapped to it are recorded as having no usable
        // default instance, which differs from having no entry at all.
        noDefault = new Object();
        defaultInstances = Utils.newMap();
        // The FXML builder for Image is expected to be a Map of pending properties. Setting "url"
        // makes build() produce an Image of the missing-icon resource. If it is not a Map, the url
        // is never set and build() runs without it.
        Builder imageBuilder = new JavaFXBuilderFactory().getBuilder(Image.class);
        assert imageBuilder instanceof Map;
        if (imageBuilder instanceof Map) {
            Map<String, Object> map = (Map) imageBuilder;
            map.put("url", NodeIcons.getMissingIconURL());
        }
        // Gradients built with an empty stop list serve as the baseline instances.
        defaultInstances.put(LinearGradient.class,
                LinearGradientBuilder.create().stops(Collections.emptyList()).build());
        defaultInstances.put(RadialGradient.class,
                RadialGradientBuilder.create().stops(Collections.emptyList()).build());
        defaultInstances.put(Image.class, imageBuilder.build());
        defaultInstances.put(URL.class, makeDefaultURL());
        defaultInstances.put(BoundingBox.class, new BoundingBox(0.0, 0.0, 0.0, 0.0));
        // Chart constructors require both axes. Each chart gets a category x axis and a number y
        // axis.
        defaultInstances.put(BarChart.class, new BarChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(AreaChart.class, new AreaChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(StackedBarChart.class, new StackedBarChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(StackedAreaChart.class, new StackedAreaChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(BubbleChart.class, new BubbleChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(LineChart.class, new LineChart(new CategoryAxis(), new NumberAxis()));
        defaultInstances.put(ScatterChart.class, new ScatterChart(new CategoryAxis(), new NumberAxis()));
        // Keyed by the runtime class of what a fresh TableColumn returns, not by a public type.
        defaultInstances.put(new TableColumn().getCellFactory().getClass(), noDefault);
        defaultInstances.put(new TableColumn().getComparator().getClass(), noDefault);
        defaultInstances.put(Currency.class, noDefault);
        defaultFactoryInstances = Utils.newMap();
        // The null values still register their keys, so containsKey is true for these classes
        // while get returns null.
        builders = MapBuilder.make(Utils.newMap()).add(Image.class, null).add(XYChart.Series.class, null)
                .add(Light.Distant.class, null).build();
        rgb = (Set) SetBuilder.make().add("red").add("green").add("blue").buildUnmodifiable();
        complainedMissingBuilder = (Set) SetBuilder.make().add(Image.class).build();
        hasDefaultConstructor = Utils.newMap();
        NOFOOTER = Collections.emptyList();
        // Always-empty deque that rejects any addition
        NOCOMMENTS = new ArrayDeque<XmlComment>(0) {
            // ArrayDeque is Serializable, so the anonymous subclass declares its own version id.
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
        specialChars=new BitSet();
        // The end index is exclusive, so this marks control characters 0 to 31.
        specialChars.set(0, 32);
        // This marks the C1 range 128 to 159, leaving 160 unmarked.
        specialChars.set(128, 160);
        String special="&<>\"";
        for (int i = 0; i < special.length(); ++i) {
            specialChars.set(special.charAt(i));
        }
        // In FXML attribute values, "$" starts a variable reference, "%" a resource key and "@" a
        // relative location, and "\" escapes these prefixes.
        fxmlControls= new BitSet();
        String special1= "$%@\\";
        for (int i = 0; i < special1.length(); ++i) {
            fxmlControls.set(special1.charAt(i));
        }
        // Matches a string that ends in a closing tag, such as "  </VBox>" or "<Label></Label>".
        // It does not match "<Label/>".
        closeTagPattern = Pattern.compile(".*</.*>$"); //$NON-NLS-1$
    }

    /**
     * Scripts and comments are wrapped in the markers so the indenter keeps their text as written.
     * Elements go through save() and are indented with the rest. Any other content kind writes
     * nothing when assertions are disabled.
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
}
