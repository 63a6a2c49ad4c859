/*
 * Provides reflective property handles and per-child layout-constraint helpers for JavaFX scene
 * types. Named Prop constants are built once from an owner class and a property name, and
 * LayoutProperties groups the min, pref and max size properties of the Control, Region and WebView
 * families. LayoutConstraintTypes holds, for each per-child constraint such as an anchor, margin
 * or grid index, which pane classes support it and how it is read and written through those panes'
 * static getters and setters. LayoutConstraint and FxmlStaticProperty put those operations behind
 * the StaticProperty API, named as "Container.attribute", and there is one shared LayoutConstraint
 * constant per supported container and constraint pair. Static fields initialize in textual order,
 * so any field read by a later initializer has to stay above it.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PopupControl;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.scene.web.WebView;

/**
 * Static and dynamic property helpers
 * 
 */
@SuppressWarnings("unchecked")
public class PropUtils {

    /**
     * Private, so the class cannot be instantiated from outside; the assert also makes a
     * reflective construction fail when assertions are enabled.
     */
    private PropUtils() {
        assert false; // do not instantiate
    }
    /**
     * One shared LayoutProperties instance per size family, handed out by LayoutProperties.of.
     * These must stay above Control_MAX_HEIGHT and Control_MAX_WIDTH, which read control during
     * class initialization; declared below them, control would still be null there and
     * initialization would fail with a NullPointerException.
     */
    private static final LayoutProperties control = new LayoutProperties(Control.class);
    private static final LayoutProperties region = new LayoutProperties(Region.class);
    private static final LayoutProperties webview = new LayoutProperties(WebView.class);
    /**
     * Each constant below is a Prop built once from an owner class and a property name string. The
     * string goes to Prop.of unchanged, so editing it changes which property the constant refers
     * to.
     */
    public static final Prop MenuItem_STYLE_CLASS = Prop.of(MenuItem.class, "styleClass");
    public static final Prop Accordion_PANES = Prop.of(Accordion.class, "panes");
    public static final Prop Accordion_EXPANDED_PANE = Prop.of(Accordion.class, "expandedPane");
    public static final Prop BorderPane_TOP = Prop.of(BorderPane.class, "top");
    public static final Prop BorderPane_BOTTOM = Prop.of(BorderPane.class, "bottom");
    public static final Prop BorderPane_LEFT = Prop.of(BorderPane.class, "left");
    public static final Prop BorderPane_RIGHT = Prop.of(BorderPane.class, "right");
    public static final Prop BorderPane_CENTER = Prop.of(BorderPane.class, "center");
    public static final Prop Circle_RADIUS = Prop.of(Circle.class, "radius");
    public static final Prop Color_BLUE = Prop.of(Color.class, "blue");
    public static final Prop Color_GREEN = Prop.of(Color.class, "green");
    public static final Prop Color_OPACITY = Prop.of(Color.class, "opacity");
    public static final Prop Color_RED = Prop.of(Color.class, "red");
    public static final Prop ContextMenu_ITEMS = Prop.of(ContextMenu.class, "items");
    /**
     * These are not new Props: they reuse the instances held by the Control LayoutProperties, so
     * they are the same objects stored in that instance's name map.
     */
    public static final Prop Control_MAX_HEIGHT = PropUtils.control.MAX_HEIGHT;
    public static final Prop Control_MAX_WIDTH = PropUtils.control.MAX_WIDTH;
    public static final Prop Control_TOOLTIP = Prop.of(Control.class, "tooltip");
    public static final Prop Control_CONTEXT_MENU = Prop.of(Control.class, "contextMenu");
    public static final Prop CustomMenuItem_CONTENT = Prop.of(CustomMenuItem.class, "content");
    public static final Prop Ellipse_RADIUS_X = Prop.of(Ellipse.class, "radiusX");
    public static final Prop Ellipse_RADIUS_Y = Prop.of(Ellipse.class, "radiusY");
    public static final Prop FxmlObject_FX_ID = Prop.of(FxmlObject.class, "fxId");
    public static final Prop Font_NAME = Prop.of(Font.class, "name");
    public static final Prop GridPane_COLUMN_CONSTRAINTS = Prop.of(GridPane.class, "columnConstraints");
    public static final Prop GridPane_HGAP = Prop.of(GridPane.class, "hgap");
    public static final Prop GridPane_ROW_CONSTRAINTS = Prop.of(GridPane.class, "rowConstraints");
    public static final Prop GridPane_VGAP = Prop.of(GridPane.class, "vgap");
    public static final Prop Group_CHILDREN = Prop.of(Group.class, "children");
    public static final Prop ImageView_FIT_HEIGHT = Prop.of(ImageView.class, "fitHeight");
    public static final Prop ImageView_FIT_WIDTH = Prop.of(ImageView.class, "fitWidth");
    public static final Prop ImageView_IMAGE = Prop.of(ImageView.class, "image");
    public static final Prop Image_PRESERVE_RATIO = Prop.of(Image.class, "preserveRatio");
    public static final Prop Image_SMOOTH = Prop.of(Image.class, "smooth");
    public static final Prop Labeled_GRAPHIC = Prop.of(Labeled.class, "graphic");
    public static final Prop Line_END_X = Prop.of(Line.class, "endX");
    public static final Prop Line_END_Y = Prop.of(Line.class, "endY");
    public static final Prop LinearGradient_STOPS = Prop.of(LinearGradient.class, "stops");
    public static final Prop Media_SOURCE = Prop.of(Media.class, "source");
    public static final Prop MediaView_FIT_HEIGHT = Prop.of(MediaView.class, "fitHeight");
    public static final Prop MediaView_FIT_WIDTH = Prop.of(MediaView.class, "fitWidth");
    public static final Prop MediaView_MEDIA_PLAYER = Prop.of(MediaView.class, "mediaPlayer");
    public static final Prop Menu_ITEMS = Prop.of(Menu.class, "items");
    public static final Prop MenuBar_MENUS = Prop.of(MenuBar.class, "menus");
    public static final Prop MenuButton_ITEMS = Prop.of(MenuButton.class, "items");
    public static final Prop MenuItem_GRAPHIC = Prop.of(MenuItem.class, "graphic");
    public static final Prop Node_EFFECT = Prop.of(Node.class, "effect");
    public static final Prop Node_ID = Prop.of(Node.class, "id");
    /**
     * Node_LAYOUT_X and Node_LAYOUT_Y are read by isLayoutPosition and by the XPROP, YPROP and
     * XYPROP collections of LayoutConstraintTypes. When PropUtils initializes first, building the
     * LayoutConstraint constants near the end of the class initializes that enum, so these two
     * fields must stay declared above those constants or the enum would capture null.
     */
    public static final Prop Node_LAYOUT_X = Prop.of(Node.class, "layoutX");
    public static final Prop Node_LAYOUT_Y = Prop.of(Node.class, "layoutY");
    public static final Prop Node_PROPERTIES = Prop.of(Node.class, "properties");
    public static final Prop Node_SCALE_X = Prop.of(Node.class, "scaleX");
    public static final Prop Node_SCALE_Y = Prop.of(Node.class, "scaleY");
    public static final Prop Node_STYLE_CLASS = Prop.of(Node.class, "styleClass");
    public static final Prop Node_STYLE = Prop.of(Node.class, "style");
    public static final Prop Node_TRANSFORMS = Prop.of(Node.class, "transforms");
    // Node properties of the state model (runtime/ComponentState, ElementStates, StateValues).
    public static final Prop VISIBLE = Prop.of(Node.class, "visible");
    public static final Prop OPACITY = Prop.of(Node.class, "opacity");
    public static final Prop PARENT = Prop.of(Node.class, "parent");
    public static final Prop Pane_CHILDREN = Prop.of(Pane.class, "children");
    public static final Prop Parent_STYLESHEETS = Prop.of(Parent.class, "stylesheets");
    /**
     * PopupControl, Tab and MenuItem get their own id, style and styleClass handles because in
     * JavaFX they are not Node subclasses, so the Node_ constants above do not apply to them.
     */
    public static final Prop PopupControl_ID = Prop.of(PopupControl.class, "id");
    public static final Prop PopupControl_STYLE = Prop.of(PopupControl.class, "style");
    public static final Prop PopupControl_STYLE_CLASS = Prop.of(PopupControl.class, "styleClass");
    public static final Prop RadialGradient_STOPS = Prop.of(RadialGradient.class, "stops");
    public static final Prop Rectangle_HEIGHT = Prop.of(Rectangle.class, "height");
    public static final Prop Rectangle_WIDTH = Prop.of(Rectangle.class, "width");
    public static final Prop Rotate_ANGLE = Prop.of(Rotate.class, "angle");
    public static final Prop Rotate_PIVOT_X = Prop.of(Rotate.class, "pivotX");
    public static final Prop Rotate_PIVOT_Y = Prop.of(Rotate.class, "pivotY");
    public static final Prop Scale_PIVOT_X = Prop.of(Scale.class, "pivotX");
    public static final Prop Scale_PIVOT_Y = Prop.of(Scale.class, "pivotY");
    public static final Prop Scale_X = Prop.of(Scale.class, "x");
    public static final Prop Scale_Y = Prop.of(Scale.class, "y");
    public static final Prop Scale_Z = Prop.of(Scale.class, "z");
    public static final Prop ScreenData_BACKGROUND_COLOR = Prop.of(ScreenData.class, "backgroundColor");
    public static final Prop ScreenData_CONTROLLER_CLASS = Prop.of(ScreenData.class, "controllerClass");
    public static final Prop ScrollPane_CONTENT = Prop.of(ScrollPane.class, "content");
    public static final Prop ScrollPane_PREF_VIEWPORT_HEIGHT = Prop.of(ScrollPane.class, "prefViewportHeight");
    public static final Prop ScrollPane_PREF_VIEWPORT_WIDTH = Prop.of(ScrollPane.class, "prefViewportWidth");
    public static final Prop SplitPane_DIVIDER_POSITIONS = Prop.of(SplitPane.class, "dividerPositions");
    public static final Prop SplitPane_ITEMS = Prop.of(SplitPane.class, "items");
    public static final Prop Tab_CONTENT = Prop.of(Tab.class, "content");
    public static final Prop Tab_TOOLTIP = Prop.of(Tab.class, "tooltip");
    public static final Prop Tab_CONTEXT_MENU = Prop.of(Tab.class, "contextMenu");
    public static final Prop Tab_ID = Prop.of(Tab.class, "id");
    public static final Prop Tab_STYLE = Prop.of(Tab.class, "style");
    public static final Prop Tab_STYLE_CLASS = Prop.of(Tab.class, "styleClass");
    public static final Prop TableColumn_CONTEXT_MENU = Prop.of(TableColumn.class, "contextMenu");
    public static final Prop TableColumn_COLUMNS = Prop.of(TableColumn.class, "columns");
    public static final Prop TableColumn_GRAPHIC = Prop.of(TableColumn.class, "graphic");
    public static final Prop TableView_COLUMNS = Prop.of(TableView.class, "columns");
    public static final Prop TableView_PLACEHOLDER = Prop.of(TableView.class, "placeholder");
    public static final Prop TabPane_TABS = Prop.of(TabPane.class, "tabs");
    public static final Prop TitledPane_CONTENT = Prop.of(TitledPane.class, "content");
    public static final Prop TitledPane_EXPANDED = Prop.of(TitledPane.class, "expanded");
    public static final Prop Toggle_SELECTED = Prop.of(Toggle.class, "selected");
    public static final Prop ToolBar_ITEMS = Prop.of(ToolBar.class, "items");
    public static final Prop Tooltip_GRAPHIC = Prop.of(Tooltip.class, "graphic");
    public static final Prop Translate_X = Prop.of(Translate.class, "x");
    public static final Prop Translate_Y = Prop.of(Translate.class, "y");
    public static final Prop Translate_Z = Prop.of(Translate.class, "z");
    public static final Prop XYChart_X_AXIS = Prop.of(XYChart.class, "XAxis");
    public static final Prop XYChart_Y_AXIS = Prop.of(XYChart.class, "YAxis");

    /**
     * Resolves the property against the target's runtime class, so a subclass instance is handled
     * by its own class rather than a declared base type; a null target fails with
     * NullPointerException at getClass(). A Prop is requested on every call rather than taken from
     * the constants above.
     */
    public static void set(Object target, String name, Object value) {
        Prop.of(target.getClass(), name).set(target, value);
    }

    /**
     * True only for the two layout-position handles, compared with Prop.equals, so a layoutX Prop
     * obtained some other way counts only if Prop.equals treats it as equal to Node_LAYOUT_X.
     */
    public static boolean isLayoutPosition(Prop prop) {
        return Node_LAYOUT_X.equals(prop) || Node_LAYOUT_Y.equals(prop);
    }

    // size properties shared by Control, Region and WebView
    public static final class LayoutProperties {

        /**
         * Public handles for direct use; each is also stored in map under the Prop's own name, so
         * string lookups through valueOf return these same instances.
         */
        public final Prop PREF_HEIGHT, PREF_WIDTH;
        public final Prop MAX_WIDTH, MIN_WIDTH;
        public final Prop MAX_HEIGHT, MIN_HEIGHT;
        /**
         * Unmodifiable name-to-Prop index; allOf hands this exact map to callers, so they share it
         * and cannot change it.
         */
        private final Map<String, Prop> map;

        /**
         * Private, so only the three instances at the top of PropUtils exist. All six Props are
         * built against the same container class, so a Button still gets Props owned by
         * Control.class. Each field is assigned through add, which records the Prop in the local
         * map and returns it, and the map is wrapped as unmodifiable only after all six are in.
         */
        private LayoutProperties(Class<?> container) {

            Map<String, Prop> map = new HashMap<String, Prop>();
            PREF_HEIGHT = add(Prop.of(container, "prefHeight"), map);
            PREF_WIDTH = add(Prop.of(container, "prefWidth"), map);
            MAX_WIDTH = add(Prop.of(container, "maxWidth"), map);
            MIN_WIDTH = add(Prop.of(container, "minWidth"), map);
            MAX_HEIGHT = add(Prop.of(container, "maxHeight"), map);
            MIN_HEIGHT = add(Prop.of(container, "minHeight"), map);
            this.map = Collections.unmodifiableMap(map);
        }

        /**
         * Keys the map by prop.name; two Props with the same name would leave only the later one
         * in the map, while both fields would still hold their own Prop.
         */
        private static Prop add(Prop prop, Map<String, Prop> map) {
            map.put(prop.name, prop);
            return prop;
        }

        /**
         * Returns null when name is not one of the six keys entered by the constructor.
         */
        public Prop valueOf(String name) {
            return map.get(name);
        }

        /**
         * Order matters: in JavaFX Control is itself a Region subclass, so testing Region first
         * would give every control the Region instance, with Props owned by Region.class instead
         * of Control.class. Classes outside the three families, such as a Shape or a Group, yield
         * null.
         */
        public static LayoutProperties of(Class<?> cls) {
            if (Control.class.isAssignableFrom(cls)) {
                return control;
            } else if (Region.class.isAssignableFrom(cls)) {
                return region;
            } else if (WebView.class.isAssignableFrom(cls)) {
                return webview;
            } else {
                return null;
            }
        }

        /**
         * Returns a {@link Prop} for this class for a given layout property name, or <code>null</code>.
         * 
         * @param name a layout property name, e.g. <code>prefWidth</code>.
         */
        public static Prop valueOf(Class<?> cls, String name) {
            // Example: Button.class resolves to the Control instance, whose map is then searched
            // for name; Rectangle.class resolves to no instance, so the result is null with no
            // lookup and no exception.
            LayoutProperties inst = of(cls);
            Prop res = inst == null ? null : inst.valueOf(name);
            return res;
        }

        /**
         * Never returns null: classes outside the three families get an immutable empty map, so
         * callers can iterate the result directly.
         */
        public static Map<String, Prop> allOf(Class<?> cls) {
            LayoutProperties inst = of(cls);
            if (inst == null) {
                return Collections.emptyMap();
            }
            return inst.map;
        }
    }

    // layout constraints
    enum LayoutConstraintTypes {

        /**
         * The fourteen per-child constraints. Adding a constant means extending every switch
         * below; otherwise getImpactedProperties, getTestValue, getSetterName and getFxmlName
         * reach their IllegalArgumentException for it, and getFor, setFor and appliesTo treat it
         * as unsupported. The values() order drives the scans in getAppliedConstraints and
         * getApplicableConstraints.
         */
        LEFT_ANCHOR, RIGHT_ANCHOR, TOP_ANCHOR, BOTTOM_ANCHOR, MARGIN, HALIGNMENT,
        VALIGNMENT, ALIGNMENT, VGROW, HGROW, COLUMN_INDEX, COLUMN_SPAN, ROW_INDEX, ROW_SPAN;
        /**
         * Immutable position-property collections shared by every caller of getImpactedProperties,
         * so no caller can alter them.
         */
        private static final Collection<Prop> XYPROP = Collections.unmodifiableList(Arrays.asList(new Prop[]{Node_LAYOUT_X, Node_LAYOUT_Y}));
        private static final Collection<Prop> XPROP = Collections.singleton(Node_LAYOUT_X);
        private static final Collection<Prop> YPROP = Collections.singleton(Node_LAYOUT_Y);

        /**
         *
         * @param containerType the Pane class
         * @param child the node whose constraint is read
         * @param fails if false, fails silently, if true, throws an IllegalArgumentException
         * @return the constraint value, or null
         */
        public final Object getFor(Class<? extends Parent> containerType, Node child, boolean fails) {

            // Anchor Panes
            if (AnchorPane.class.isAssignableFrom(containerType)) {
                // Container families are tested with isAssignableFrom in a fixed order, so a
                // subclass of a pane, such as a custom GridPane, uses its base pane's table. The
                // AnchorPane getters return null for an anchor that was never set. An unsupported
                // constraint hits default: with fails false it returns null at once, with fails
                // true it drops out of the switch and the if-else chain to the throw at the end.
                switch (this) {
                    case LEFT_ANCHOR:
                        return AnchorPane.getLeftAnchor(child);
                    case RIGHT_ANCHOR:
                        return AnchorPane.getRightAnchor(child);
                    case TOP_ANCHOR:
                        return AnchorPane.getTopAnchor(child);
                    case BOTTOM_ANCHOR:
                        return AnchorPane.getBottomAnchor(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }

            // Flow Panes
            else if (FlowPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return FlowPane.getMargin(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }

            // Border Panes
            else if (BorderPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return BorderPane.getMargin(child);
                    case ALIGNMENT:
                        return BorderPane.getAlignment(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }

            // Stack Panes
            else if (StackPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return StackPane.getMargin(child);
                    case ALIGNMENT:
                        return StackPane.getAlignment(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            } // Tile Panes
            else if (TilePane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return TilePane.getMargin(child);
                    case ALIGNMENT:
                        return TilePane.getAlignment(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            } // HBox
            else if (HBox.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return HBox.getMargin(child);
                    case HGROW:
                        return HBox.getHgrow(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            } // VBox
            else if (VBox.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return VBox.getMargin(child);
                    case VGROW:
                        return VBox.getVgrow(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }

            } // GridPane
            else if (GridPane.class.isAssignableFrom(containerType)) {
                // GridPane supports nine of the fourteen constraints; only the four anchors and
                // plain ALIGNMENT are missing, ALIGNMENT being replaced by the separate HALIGNMENT
                // and VALIGNMENT.
                switch (this) {
                    case MARGIN:
                        return GridPane.getMargin(child);
                    case HGROW:
                        return GridPane.getHgrow(child);
                    case VGROW:
                        return GridPane.getVgrow(child);
                    case HALIGNMENT:
                        return GridPane.getHalignment(child);
                    case VALIGNMENT:
                        return GridPane.getValignment(child);
                    case COLUMN_INDEX:
                        // The GridPane index and span getters return a boxed Integer that is null
                        // when unset, which is what isSetFor relies on to report an unset
                        // constraint.
                        return GridPane.getColumnIndex(child);
                    case COLUMN_SPAN:
                        return GridPane.getColumnSpan(child);
                    case ROW_INDEX:
                        return GridPane.getRowIndex(child);
                    case ROW_SPAN:
                        return GridPane.getRowSpan(child);
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }
            // Reached for a container outside the eight pane families, or with fails true for an
            // unsupported pair. Example: ROW_INDEX on HBox.class returns null with fails false,
            // and with fails true throws IllegalArgumentException whose message joins the class
            // and ROW_INDEX.
            if (!fails) {
                return null;
            }
            throw new IllegalArgumentException(containerType + "." + this);
        }

        /**
         * Mirrors getFor's table without reading any node, so the two have to change together: a
         * pair answered true here is exactly one that getFor, setFor and LayoutConstraint.of can
         * handle. Containers outside the eight families answer false for every constraint.
         */
        public final boolean appliesTo(Class<? extends Parent> containerType) {
            // AnchorPane
            if (AnchorPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case LEFT_ANCHOR:
                    case RIGHT_ANCHOR:
                    case TOP_ANCHOR:
                    case BOTTOM_ANCHOR:
                        return true;
                    default:
                        return false;
                }
            } // Flow Panes
            else if (FlowPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        return true;
                    default:
                        return false;
                }
            } // Border Panes
            else if (BorderPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                    case ALIGNMENT:
                        return true;
                    default:
                        return false;
                }
            } // Stack Pane
            else if (StackPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                    case ALIGNMENT:
                        return true;
                    default:
                        return false;
                }
            } // Tile Pane
            else if (TilePane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                    case ALIGNMENT:
                        return true;
                    default:
                        return false;
                }
            } // HBox
            else if (HBox.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                    case HGROW:
                        return true;
                    default:
                        return false;
                }
            } // VBox
            else if (VBox.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                    case VGROW:
                        return true;
                    default:
                        return false;
                }

            } // GridPane
            else if (GridPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                    case HGROW:
                    case VGROW:
                    case HALIGNMENT:
                    case VALIGNMENT:
                    case COLUMN_INDEX:
                    case COLUMN_SPAN:
                    case ROW_INDEX:
                    case ROW_SPAN:
                        return true;
                    default:
                        return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Tells which of the node's layoutX and layoutY a constraint can move: the left and right
         * anchors and HALIGNMENT touch X, the top and bottom anchors and VALIGNMENT touch Y,
         * ALIGNMENT touches both, and margins, grow priorities, grid indices and spans report
         * none. The answer does not depend on the container type.
         */
        public final Collection<Prop> getImpactedProperties() {
            switch (this) {
                case LEFT_ANCHOR:
                    return XPROP;
                case RIGHT_ANCHOR:
                    return XPROP;
                case TOP_ANCHOR:
                    return YPROP;
                case BOTTOM_ANCHOR:
                    return YPROP;
                case MARGIN:
                    return Collections.emptyList();
                case ALIGNMENT:
                    return XYPROP;
                case HGROW:
                    return Collections.emptyList();
                case VGROW:
                    return Collections.emptyList();
                case HALIGNMENT:
                    return XPROP;
                case VALIGNMENT:
                    return YPROP;
                case COLUMN_INDEX:
                    return Collections.emptyList();
                case COLUMN_SPAN:
                    return Collections.emptyList();
                case ROW_INDEX:
                    return Collections.emptyList();
                case ROW_SPAN:
                    return Collections.emptyList();
            }
            // Every constant has a case above, so this throw is reached only when a constant is
            // added without extending the switch; Java still requires a return or throw after the
            // switch.
            throw new IllegalArgumentException(this + "");
        }

        /**
         * Gives one sample value per constraint, typed as the setters and the matching
         * LayoutConstraint.returnType expect: literals like 1.0 box to Double and 5 to Integer, so
         * the cast in LayoutConstraint.getTestValue succeeds. Values of the same type differ
         * between constraints, for example HGROW gives ALWAYS and VGROW gives SOMETIMES, so a
         * value read back can only have come from one constraint.
         */
        public final Object getTestValue() {

            switch (this) {
                case LEFT_ANCHOR:
                    return 1.0;
                case RIGHT_ANCHOR:
                    return 2.0;
                case TOP_ANCHOR:
                    return 3.0;
                case BOTTOM_ANCHOR:
                    return 4.0;
                case MARGIN:
                    return new Insets(9, 10, 11, 12);
                case ALIGNMENT:
                    return Pos.CENTER;
                case HGROW:
                    return Priority.ALWAYS;
                case VGROW:
                    return Priority.SOMETIMES;
                case HALIGNMENT:
                    return HPos.LEFT;
                case VALIGNMENT:
                    return VPos.TOP;
                case COLUMN_INDEX:
                    return 5;
                case COLUMN_SPAN:
                    return 7;
                case ROW_INDEX:
                    return 6;
                case ROW_SPAN:
                    return 8;

            }
            // As in getImpactedProperties, every constant is covered, so the throw only catches a
            // constant added without a case.
            throw new IllegalArgumentException(this + "");
        }

        /**
         * Reads with fails false, so an unsupported pair or unknown container reports false
         * instead of throwing, and a supported constraint never set on node also reads null and
         * reports false. Example: LEFT_ANCHOR.isSetFor(GridPane.class, n) is false whatever n
         * holds.
         */
        public final boolean isSetFor(Class<? extends Parent> containerClass, Node node) {
            return getFor(containerClass, node, false) != null;
        }

        /**
         * Unlike getFor, each container check here is a separate if with a switch that has no
         * default, so an unsupported constraint falls through the remaining checks to the final
         * throw. value is cast to the setter's parameter type, so a value of the wrong type fails
         * with ClassCastException; null passes the cast and reaches the JavaFX setter, which
         * removes the constraint, and StaticProperty.unsetFor depends on that.
         */
        public final void setFor(Class<? extends Parent> containerType, Node child, Object value) {

            // AnchorPane
            if (AnchorPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case LEFT_ANCHOR:
                        AnchorPane.setLeftAnchor(child, (Double) value);
                        return;
                    case RIGHT_ANCHOR:
                        AnchorPane.setRightAnchor(child, (Double) value);
                        return;
                    case TOP_ANCHOR:
                        AnchorPane.setTopAnchor(child, (Double) value);
                        return;
                    case BOTTOM_ANCHOR:
                        AnchorPane.setBottomAnchor(child, (Double) value);
                        return;
                }
            } // Flow Panes
            if (FlowPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        FlowPane.setMargin(child, (Insets) value);
                        return;
                }
            } // Border Panes
            if (BorderPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        BorderPane.setMargin(child, (Insets) value);
                        return;
                    case ALIGNMENT:
                        BorderPane.setAlignment(child, (Pos) value);
                        return;
                }
            } // Stack Panes
            if (StackPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        StackPane.setMargin(child, (Insets) value);
                        return;
                    case ALIGNMENT:
                        StackPane.setAlignment(child, (Pos) value);
                        return;
                }
            } // Tile Panes
            if (TilePane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        TilePane.setMargin(child, (Insets) value);
                        return;
                    case ALIGNMENT:
                        TilePane.setAlignment(child, (Pos) value);
                        return;
                }
            } //HBox
            if (HBox.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        HBox.setMargin(child, (Insets) value);
                        return;
                    case HGROW:
                        HBox.setHgrow(child, (Priority) value);
                        return;
                }
            } //VBox
            if (VBox.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        VBox.setMargin(child, (Insets) value);
                        return;
                    case VGROW:
                        VBox.setVgrow(child, (Priority) value);
                        return;
                }
            }
            // GridPane
            if (GridPane.class.isAssignableFrom(containerType)) {
                switch (this) {
                    case MARGIN:
                        GridPane.setMargin(child, (Insets) value);
                        return;
                    case HGROW:
                        GridPane.setHgrow(child, (Priority) value);
                        return;
                    case VGROW:
                        GridPane.setVgrow(child, (Priority) value);
                        return;
                    case HALIGNMENT:
                        GridPane.setHalignment(child, (HPos) value);
                        return;
                    case VALIGNMENT:
                        GridPane.setValignment(child, (VPos) value);
                        return;
                    case COLUMN_INDEX:
                        GridPane.setColumnIndex(child, (Integer) value);
                        return;
                    case COLUMN_SPAN:
                        GridPane.setColumnSpan(child, (Integer) value);
                        return;
                    case ROW_INDEX:
                        GridPane.setRowIndex(child, (Integer) value);
                        return;
                    case ROW_SPAN:
                        GridPane.setRowSpan(child, (Integer) value);
                        return;
                }
            }
            // Reached for an unsupported pair or a container outside the eight families; unlike
            // getFor's message, this one names only the constraint, not the container class.
            throw new IllegalArgumentException(this + "");
        }

        /**
         * Bare static setter names; LayoutConstraint.getSetterName prefixes the container's simple
         * name, so GridPane with ROW_INDEX gives "GridPane.setRowIndex".
         */
        public final String getSetterName() {
            switch (this) {
                case LEFT_ANCHOR:
                    return "setLeftAnchor";
                case RIGHT_ANCHOR:
                    return "setRightAnchor";
                case TOP_ANCHOR:
                    return "setTopAnchor";
                case BOTTOM_ANCHOR:
                    return "setBottomAnchor";
                case MARGIN:
                    return "setMargin";
                case ALIGNMENT:
                    return "setAlignment";
                case HGROW:
                    return "setHgrow";
                case VGROW:
                    return "setVgrow";
                case HALIGNMENT:
                    return "setHalignment";
                case VALIGNMENT:
                    return "setValignment";
                case COLUMN_INDEX:
                    return "setColumnIndex";
                case COLUMN_SPAN:
                    return "setColumnSpan";
                case ROW_INDEX:
                    return "setRowIndex";
                case ROW_SPAN:
                    return "setRowSpan";

            }
            throw new IllegalArgumentException(this + "");
        }

        /**
         * Attribute names as written after the container name; LayoutConstraint builds its
         * fxmlName from these, and of(Class, String) matches input against them with a
         * case-sensitive equals.
         */
        public final String getFxmlName() {
            switch (this) {
                case LEFT_ANCHOR:
                    return "leftAnchor";
                case RIGHT_ANCHOR:
                    return "rightAnchor";
                case TOP_ANCHOR:
                    return "topAnchor";
                case BOTTOM_ANCHOR:
                    return "bottomAnchor";
                case MARGIN:
                    return "margin";
                case ALIGNMENT:
                    return "alignment";
                case HGROW:
                    return "hgrow";
                case VGROW:
                    return "vgrow";
                case HALIGNMENT:
                    return "halignment";
                case VALIGNMENT:
                    return "valignment";
                case COLUMN_INDEX:
                    return "columnIndex";
                case COLUMN_SPAN:
                    return "columnSpan";
                case ROW_INDEX:
                    return "rowIndex";
                case ROW_SPAN:
                    return "rowSpan";
            }
            throw new IllegalArgumentException(this + "");
        }

        /**
         * Collects the constraints that read non-null on node for containerClass by calling
         * isSetFor for every constant in enum order; unsupported pairs simply drop out instead of
         * throwing. A new EnumSet is built on each call, so the caller may modify it.
         */
        public static EnumSet<LayoutConstraintTypes> getAppliedConstraints(
            Class<? extends Parent> containerClass, Node node) {
            EnumSet<LayoutConstraintTypes> res = EnumSet.noneOf(LayoutConstraintTypes.class);
            for (LayoutConstraintTypes c : values()) {
                if (c.isSetFor(containerClass, node)) {
                    res.add(c);
                }
            }
            return res;
        }

        /**
         * Like getAppliedConstraints but decided by appliesTo alone, with no node involved.
         * Example: HBox.class yields MARGIN and HGROW; a class outside the eight families yields
         * an empty set.
         */
        public static EnumSet<LayoutConstraintTypes> getApplicableConstraints(
            Class<? extends Parent> containerClass) {
            EnumSet<LayoutConstraintTypes> res = EnumSet.noneOf(LayoutConstraintTypes.class);
            for (LayoutConstraintTypes c : values()) {
                if (c.appliesTo(containerClass)) {
                    res.add(c);
                }
            }
            return res;
        }

        /**
         * Searches only the constraints applicable to containerClass, so a name that exists for
         * another pane still gives null. Example: "margin" with AnchorPane.class returns null and
         * with HBox.class returns MARGIN; "Margin" returns null for both because the match is
         * case-sensitive.
         */
        public static LayoutConstraintTypes of(Class<? extends Parent> containerClass, String fxmlName) {
            Collection<LayoutConstraintTypes> allApplicables = getApplicableConstraints(containerClass);
            for (LayoutConstraintTypes t : allApplicables) {
                if (t.getFxmlName().equals(fxmlName)) {
                    return t;
                }
            }
            return null;
        }
    }
    
    /**
     * Abstract view of a property that is read and written for a target object through code
     * belonging to another type, named in the "Type.attribute" form. Subclasses supply owner,
     * type, access and naming; the base class derives isSetFor, unsetFor, ordering and toString
     * from getFor, setFor and getFxmlName.
     */
    public static abstract class StaticProperty<C,T, O> implements Comparable<StaticProperty<?, ?,?>> {
        public abstract Class<?> getOwnerType();

        public abstract Type getReturnType();

        public abstract String getDisplayName();
        
        public abstract boolean isReadable();

        public abstract boolean isWritable();

        public abstract T getFor(O target);

        public abstract void setFor(O target, T value);

        public abstract String getSetterName();

        public abstract String getFxmlName();

        /**
         * A null read counts as unset, so a property whose stored value is null cannot be told
         * apart from one that was never set.
         */
        public boolean isSetFor(O target) {
            return getFor(target) != null;
        }

        /**
         * Clears by writing null; for LayoutConstraint this reaches the JavaFX static setter,
         * which removes the constraint from the node.
         */
        public void unsetFor(O target) {
            setFor(target, null);
        }

        /**
         * Orders by FXML name alone, e.g. "AnchorPane.bottomAnchor" before "GridPane.columnIndex",
         * and a null argument compares as greater than this. The TreeSets built by
         * LayoutConstraint use this ordering, so two properties with equal FXML names count as one
         * element there and only the first added is kept.
         */
        public int compareTo(StaticProperty<?, ?, ?> t) {
            if (t == null) {
                return -1;
            }
            return getFxmlName().compareTo(t.getFxmlName());
        }

        @Override
        public String toString() {
            return getFxmlName();
        }
    }

    /**
     * Describes a "Type.attribute" FXML attribute that may or may not be backed by a static Prop.
     * Without a Prop it still carries the names used for display and for the setter and getter
     * strings, but it is neither readable nor writable and has no owner or return type.
     */
    public static final class FxmlStaticProperty extends StaticProperty<Object, Object, Object> {

        /**
         * typeName is the text before the dot, fxmlAttributeName the text after it; both take part
         * in equals and hashCode.
         */
        final String typeName, fxmlAttributeName;
        final Prop staticProp;
        final String fxmlName;

        private FxmlStaticProperty(Prop staticProp, String typeName, String fxmlAttributeName) {
            assert typeName != null;
            assert fxmlAttributeName != null;
            this.typeName = typeName;
            this.fxmlAttributeName = fxmlAttributeName;
            this.staticProp = staticProp;
            // Computed once; typeName "GridPane" with attribute "rowIndex" gives
            // "GridPane.rowIndex", which also serves as toString and as the sort key.
            this.fxmlName = typeName + "." + fxmlAttributeName;
        }

        public boolean isWritable() {
            // False whenever no Prop backs the attribute; otherwise the Prop decides, and the same
            // holds for isReadable.
            return this.staticProp != null && this.staticProp.isWritable();
        }

        public boolean isReadable() {
            return this.staticProp != null && this.staticProp.isReadable();
        }

        /**
         * Returns null without a backing Prop, as getReturnType does.
         */
        public Class<?> getOwnerType() {
            return staticProp != null ? staticProp.owner : null;
        }

        public Type getReturnType() {
            return staticProp != null ? staticProp.getType() : null;
        }

        public String getDisplayName() {
            return fxmlAttributeName;
        }

        /**
         * Any failure of the underlying read, including the NullPointerException raised when
         * staticProp is null, is rethrown as UnsupportedOperationException carrying the FXML name
         * and the original cause.
         */
        public Object getFor(Object target) {
            try {
                return this.staticProp.get(target);
            } catch (Exception ex) {
                throw new UnsupportedOperationException(getFxmlName(), ex);
            }
        }

        @Override
        public void setFor(Object target, Object value) {
            // Wrapped like getFor, but the exception message is the setter string from
            // getSetterName.
            try {
                this.staticProp.set(target, value);
            } catch (Exception ex) {
                throw new UnsupportedOperationException(getSetterName(), ex);
            }
        }

        @Override
        public String getSetterName() {
            // Uses the Prop's own name when a Prop is present and the attribute name otherwise,
            // passed through Prop.capitalize after typeName and ".set"; the result is a
            // descriptive string, not a resolved method.
            return this.typeName + ".set" + Prop.capitalize(staticProp == null ? fxmlAttributeName : staticProp.name);
        }

        /**
         * Built like getSetterName with ".get" in place of ".set".
         */
        public String getGetterName() {
            return this.typeName + ".get" + Prop.capitalize(staticProp == null ? fxmlAttributeName : staticProp.name);
        }

        @Override
        public String getFxmlName() {
            return fxmlName;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when type name, attribute name and backing Prop all match, with two null Props
            // counting as a match.
            if (obj == null) {
                return false;
            }
            // Exact class comparison; as the class is final, this agrees with instanceof for
            // non-null arguments and makes the cast below succeed.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FxmlStaticProperty other = (FxmlStaticProperty)obj;
            if (!this.typeName.equals(other.typeName)) {
                return false;
            }
            if (!this.fxmlAttributeName.equals(other.fxmlAttributeName)) {
                return false;
            }
            // Skipped when both sides hold the same reference, including both null; otherwise a
            // null Prop on this side or a false Prop.equals makes the two unequal.
            if (this.staticProp != other.staticProp && (this.staticProp == null || !this.staticProp.equals(
                other.staticProp))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Leaves staticProp out; equal objects still hash alike because equals also requires
            // both name strings to match. The null checks keep hashing working if the
            // constructor's asserts were disabled and a null name got in.
            int hash = 7;
            hash = 13 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
            hash = 13 * hash + (this.fxmlAttributeName != null ? this.fxmlAttributeName.hashCode() : 0);
            return hash;
        }

        /**
         * The asserts, active only with assertions enabled, demand a static Prop when one is given
         * and explicit type and attribute names when none is.
         */
        public static FxmlStaticProperty of(Prop staticProp, String typeName,
                                            String fxmlAttributeName) {
            assert staticProp == null || staticProp.isStatic();
            assert staticProp != null || (typeName != null && fxmlAttributeName != null);
            return new FxmlStaticProperty(staticProp, typeName, fxmlAttributeName);
        }

        /**
         * Resolves the backing Prop through Prop.staticPropOf and takes the class's simple name as
         * typeName, so classes with the same simple name in different packages share the prefix.
         */
        public static FxmlStaticProperty of(Class<?> type, String fxmlAttributeName) {
            return FxmlStaticProperty.of(Prop.staticPropOf(type, fxmlAttributeName),
                                         type.getSimpleName(), fxmlAttributeName);
        }

        /**
         * Takes both names from the Prop itself: its owner's simple name and its own FXML name.
         */
        public static FxmlStaticProperty of(Prop staticProp) {
            assert staticProp.isStatic();
            return of(staticProp, staticProp.owner.getSimpleName(), staticProp.getFxmlName());
        }
    }

    /**
     * One pane class's per-child layout constraint, typed by the Java value it holds; reads and
     * writes go through LayoutConstraintTypes with the fixed containerType. The instances returned
     * by the lookups here are the shared constants near the end of PropUtils, one per supported
     * pair, each with an optional localized hint.
     */
    public static final class LayoutConstraint<T>
        extends StaticProperty<Parent, T, Node> {

        /**
         * Used to cast values read through the untyped LayoutConstraintTypes calls; it has to
         * match what those calls return and what setFor casts to, or getFor and getTestValue throw
         * ClassCastException.
         */
        public final Class<? extends Parent> containerType;
        public final Class<T> returnType;
        final LayoutConstraintTypes constraintType;
        final String fxmlName, hint;

        // CONTAINERS
        static final Set<Class<? extends Parent>> CONTAINER_CLASSES;

        static {
            // The eight pane base classes the constraint tables know; getConstraints(Node) and
            // getAllApplicableConstraints scan exactly these. A HashSet gives no defined iteration
            // order, but the TreeSets built from it sort by FXML name regardless.
            Set<Class<? extends Parent>> tmp_containerClasses = new HashSet<Class<? extends Parent>>();
            tmp_containerClasses.add(AnchorPane.class);
            tmp_containerClasses.add(FlowPane.class);
            tmp_containerClasses.add(StackPane.class);
            tmp_containerClasses.add(TilePane.class);
            tmp_containerClasses.add(BorderPane.class);
            tmp_containerClasses.add(GridPane.class);
            tmp_containerClasses.add(HBox.class);
            tmp_containerClasses.add(VBox.class);

            CONTAINER_CLASSES = Collections.unmodifiableSet(tmp_containerClasses);

        }

        /**
         * fxmlName joins the container's simple name and the constraint's FXML name, e.g.
         * GridPane.class with COLUMN_INDEX gives "GridPane.columnIndex". The getFxmlName call here
         * is what initializes LayoutConstraintTypes when the constants are built. hint may be
         * null.
         */
        LayoutConstraint(Class<? extends Parent> containerType, LayoutConstraintTypes constraint,
                         Class<T> returnType, String hint) {
            this.constraintType = constraint;
            this.containerType = containerType;
            this.returnType = returnType;
            this.fxmlName = this.containerType.getSimpleName() + "." + this.constraintType.getFxmlName();
            this.hint = hint;
        }

        public Class<? extends Parent> getOwnerType() {
            return containerType;
        }

        public Class<T> getReturnType() {
            return returnType;
        }

        /**
         * Always true for readability and writability, since each constant pairs a constraint with
         * a container that supports it.
         */
        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        /**
         * Reads with fails true, so an unsupported pair throws IllegalArgumentException rather
         * than returning null; an unset supported constraint returns null, which Class.cast passes
         * through.
         */
        public T getFor(Node target) {
            return returnType.cast(this.constraintType.getFor(this.containerType, target, true));
        }

        /**
         * Same answer as the underlying constraint type, independent of containerType.
         */
        public Collection<Prop> getImpactedProperties() {
            return this.constraintType.getImpactedProperties();
        }

        /**
         * Writes through the same containerType used for reading, so a value set here is read back
         * by getFor.
         */
        public void setFor(Node target, T value) {
            this.constraintType.setFor(containerType, target, value);
        }

        @Override
        public String getSetterName() {
            // Gives strings such as "AnchorPane.setTopAnchor".
            return this.containerType.getSimpleName() + "." + this.constraintType.getSetterName();
        }

        @Override
        public String getFxmlName() {
            return this.fxmlName;
        }

        /**
         * The bare attribute name, e.g. "topAnchor", without the container prefix that getFxmlName
         * carries.
         */
        public String getDisplayName() {
            return this.constraintType.getFxmlName();
        }

        /**
         * Localized tip text read when the constants were created; null for the BorderPane and
         * TilePane alignment constraints.
         */
        public String getHint() {
            return hint;
        }

        /**
         * Casts the enum's sample value to returnType, so GRID_ROW_INDEX yields the Integer 6 and
         * TOP_ANCHOR the Double 3.0.
         */
        public T getTestValue() {
            return returnType.cast(this.constraintType.getTestValue());
        }

        /**
         * Maps a container class and constraint type to the shared constant of the first matching
         * base pane, so a GridPane subclass gets GRID_* constants whose containerType is
         * GridPane.class and whose names say "GridPane". As in LayoutConstraintTypes.setFor, each
         * container check is a separate if; with fails true an unsupported constraint falls
         * through the remaining checks to the throw.
         */
        static LayoutConstraint<?> of(Class<? extends Parent> containerClass,
                                      LayoutConstraintTypes constraint, boolean fails) {

            // AnchorPane
            if (AnchorPane.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case LEFT_ANCHOR:
                        return LEFT_ANCHOR;
                    case RIGHT_ANCHOR:
                        return RIGHT_ANCHOR;
                    case TOP_ANCHOR:
                        return TOP_ANCHOR;
                    case BOTTOM_ANCHOR:
                        return BOTTOM_ANCHOR;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }
            if (FlowPane.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return FLOW_MARGIN;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }
            if (BorderPane.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return BORDER_MARGIN;
                    case ALIGNMENT:
                        return BORDER_ALIGNMENT;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }
            if (StackPane.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return STACK_MARGIN;
                    case ALIGNMENT:
                        return STACK_ALIGNMENT;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }

            if (TilePane.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return TILE_MARGIN;
                    case ALIGNMENT:
                        return TILE_ALIGNMENT;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }

            if (HBox.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return HBOX_MARGIN;
                    case HGROW:
                        return HBOX_HGROW;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }
            if (VBox.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return VBOX_MARGIN;
                    case VGROW:
                        return VBOX_VGROW;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }

            if (GridPane.class.isAssignableFrom(containerClass)) {
                switch (constraint) {
                    case MARGIN:
                        return GRID_MARGIN;
                    case HGROW:
                        return GRID_HGROW;
                    case VGROW:
                        return GRID_VGROW;
                    case HALIGNMENT:
                        return GRID_HALIGNMENT;
                    case VALIGNMENT:
                        return GRID_VALIGNMENT;
                    case COLUMN_INDEX:
                        return GRID_COLUMN_INDEX;
                    case COLUMN_SPAN:
                        return GRID_COLUMN_SPAN;
                    case ROW_INDEX:
                        return GRID_ROW_INDEX;
                    case ROW_SPAN:
                        return GRID_ROW_SPAN;
                    default:
                        if (!fails) {
                            return null;
                        }
                }
            }
            // Thrown for any container outside the eight pane families even when fails is false,
            // because only the per-switch defaults look at fails; of(Class, String) avoids this by
            // first finding an applicable constraint type.
            throw new IllegalArgumentException(containerClass + "." + constraint);
        }

        /**
         * Builds a sorted union of the constraints set on node across the given container types.
         * getAppliedConstraints reports only supported pairs, so the of call with fails true does
         * not throw here. With nothing set the caller gets an immutable empty set; otherwise a new
         * mutable TreeSet ordered by FXML name.
         */
        public static Set<LayoutConstraint<?>> getConstraints(Node node,
                                                              Collection<Class<? extends Parent>> types) {
            Set<LayoutConstraint<?>> allValues = null;
            for (Class<? extends Parent> cls : types) {
                EnumSet<LayoutConstraintTypes> values = LayoutConstraintTypes.getAppliedConstraints(cls, node);
                // Skipping empty results keeps allValues null until a constraint turns up, which
                // is what decides between the empty set and a TreeSet at the end.
                if (values.isEmpty()) {
                    continue;
                }
                if (allValues == null) {
                    allValues = new TreeSet<LayoutConstraint<?>>();
                }
                for (LayoutConstraintTypes t : values) {
                    allValues.add(of(cls, t, true));
                }
            }
            if (allValues == null) {
                allValues = Collections.emptySet();
            }
            return allValues;
        }

        /**
         * Same shape as getConstraints but driven by appliesTo, so it lists what the types offer
         * rather than what a node has set. Example: HBox.class and VBox.class give HBox.hgrow,
         * HBox.margin, VBox.margin and VBox.vgrow, in that order.
         */
        public static Set<LayoutConstraint<?>> getApplicableConstraints(Collection<Class<? extends Parent>> types) {
            Set<LayoutConstraint<?>> allValues = null;
            for (Class<? extends Parent> cls : types) {
                EnumSet<LayoutConstraintTypes> values = LayoutConstraintTypes.getApplicableConstraints(cls);
                if (values.isEmpty()) {
                    continue;
                }
                if (allValues == null) {
                    allValues = new TreeSet<LayoutConstraint<?>>();
                }
                for (LayoutConstraintTypes t : values) {
                    allValues.add(of(cls, t, true));
                }
            }
            if (allValues == null) {
                allValues = Collections.emptySet();
            }
            return allValues;
        }

        /**
         * Checks node against all eight pane families, not only against the type of the pane it
         * currently sits in.
         */
        public static Set<LayoutConstraint<?>> getConstraints(Node node) {
            return getConstraints(node, CONTAINER_CLASSES);
        }

        public static Set<LayoutConstraint<?>> getAllApplicableConstraints() {
            return getApplicableConstraints(CONTAINER_CLASSES);
        }

        /**
         * Resolves the attribute part of a container constraint for a given container class.
         * Non-Parent classes and names not applicable to the class give null; otherwise the of
         * call with fails false finds a constant, since an applicable type implies one of the
         * eight families.
         */
        public static LayoutConstraint<?> of(Class<?> containerClass, String fxmlName) {
            if (Parent.class.isAssignableFrom(containerClass)) {
                @SuppressWarnings("unchecked")
                Class<? extends Parent> paneClass = (Class<? extends Parent>)containerClass;
                LayoutConstraintTypes type = LayoutConstraintTypes.of(paneClass, fxmlName);
                if (type == null) {
                    return null;
                }
                return of(paneClass, type, false);
            }
            return null;
        }


        /**
         * Cache for getContainerConstraintsFor keyed by the requested class; as a WeakHashMap it
         * drops an entry once its class key is no longer strongly reachable.
         */
        private static final Map<Class<?>, Set<LayoutConstraint<?>>> applicable = new WeakHashMap<Class<?>, Set<LayoutConstraint<?>>>();

        /**
         * Returns all layout constraints that a container class offers to its children.
         *
         * @param containerType the container type whose constraints are wanted
         * @return the applicable layout constraints, cached per type.
         */
        public static Set<LayoutConstraint<?>> getContainerConstraintsFor(Class<?> containerType) {
            // Results are cached per requested class, not per base pane, so a GridPane subclass
            // and GridPane.class get separate but equal sets, and each caller for a class receives
            // the same set instance. A Parent with no applicable constraints, such as Group,
            // caches an empty immutable set; non-Parent classes are never cached and just get an
            // empty set.
            Set<LayoutConstraint<?>> res = applicable.get(containerType);
            if (res != null) {
                return res;
            }
            if (Parent.class.isAssignableFrom(containerType)) {
                // Class.class.cast only checks that the argument is a Class; the narrowing to
                // Class<? extends Parent> rests on the isAssignableFrom test above, and the
                // class-level SuppressWarnings covers the unchecked assignment.
                Class<? extends Parent> paneType = Class.class.cast(containerType);
                res = LayoutConstraint.getApplicableConstraints(Collections.<Class<? extends Parent>>singleton(
                    paneType));
                applicable.put(paneType, res);
                return res;
            }
            return Collections.emptySet();
        }
    }

    static {
        // Runs during class initialization and only when assertions are enabled, so a run without
        // assertions skips this check.
        assert Prop.of(Node.class, "transforms").isObservableList()
            : "Node.transforms should be assignable to ObservableList";
    }

    /**
     * Shared LayoutConstraint constants, one per supported container and constraint pair;
     * LayoutConstraint.of hands out these exact instances. Each hint is read from Utils.getI18N()
     * once, while PropUtils initializes.
     */
    public static final LayoutConstraint<Double> TOP_ANCHOR = new LayoutConstraint<Double>(AnchorPane.class,
                                                                                          LayoutConstraintTypes.TOP_ANCHOR,
                                                                                          Double.class,
                                                                                          Utils.getI18N().getString("side.tip.anchor.top"));
    public static final LayoutConstraint<Double> BOTTOM_ANCHOR = new LayoutConstraint<Double>(AnchorPane.class,
                                                                                             LayoutConstraintTypes.BOTTOM_ANCHOR,
                                                                                             Double.class,
                                                                                             Utils.getI18N().getString("side.tip.anchor.bottom"));
    public static final LayoutConstraint<Double> LEFT_ANCHOR = new LayoutConstraint<Double>(AnchorPane.class,
                                                                                            LayoutConstraintTypes.LEFT_ANCHOR,
                                                                                            Double.class,
                                                                                            Utils.getI18N().getString("side.tip.anchor.left"));
    public static final LayoutConstraint<Double> RIGHT_ANCHOR = new LayoutConstraint<Double>(AnchorPane.class,
                                                                                             LayoutConstraintTypes.RIGHT_ANCHOR,
                                                                                             Double.class,
                                                                                             Utils.getI18N().getString("side.tip.anchor.right"));
    static final LayoutConstraint<Insets> FLOW_MARGIN = new LayoutConstraint<Insets>(FlowPane.class,
                                                                                     LayoutConstraintTypes.MARGIN,
                                                                                     Insets.class,
                                                                                     Utils.getI18N().getString("side.tip.insets"));
    private static final LayoutConstraint<Insets> BORDER_MARGIN = new LayoutConstraint<Insets>(BorderPane.class,
                                                                                               LayoutConstraintTypes.MARGIN,
                                                                                               Insets.class,
                                                                                               Utils.getI18N().getString("side.tip.insets"));
    /**
     * BORDER_ALIGNMENT and TILE_ALIGNMENT carry no hint, so getHint returns null for them.
     */
    private static final LayoutConstraint<Pos> BORDER_ALIGNMENT = new LayoutConstraint<Pos>(BorderPane.class,
                                                                                            LayoutConstraintTypes.ALIGNMENT,
                                                                                            Pos.class, null);
    
    private static final LayoutConstraint<Insets> STACK_MARGIN = new LayoutConstraint<Insets>(StackPane.class,
                                                                                              LayoutConstraintTypes.MARGIN,
                                                                                              Insets.class,
                                                                                              Utils.getI18N().getString("side.tip.insets"));
    static final LayoutConstraint<Pos> STACK_ALIGNMENT = new LayoutConstraint<Pos>(StackPane.class,
                                                                                    LayoutConstraintTypes.ALIGNMENT,
                                                                                    Pos.class, Utils.getI18N().getString("side.tip.pos"));
    
    private static final LayoutConstraint<Insets> TILE_MARGIN = new LayoutConstraint<Insets>(TilePane.class,
                                                                                              LayoutConstraintTypes.MARGIN,
                                                                                              Insets.class,
                                                                                              Utils.getI18N().getString("side.tip.insets"));
    private static final LayoutConstraint<Pos> TILE_ALIGNMENT = new LayoutConstraint<Pos>(TilePane.class,
                                                                                          LayoutConstraintTypes.ALIGNMENT,
                                                                                          Pos.class, null);
    /**
     * The nine GridPane constraints; GRID_VALIGNMENT holds a VPos and GRID_HALIGNMENT an HPos,
     * matching the casts in LayoutConstraintTypes.setFor.
     */
    public static final LayoutConstraint<Insets> GRID_MARGIN = new LayoutConstraint<Insets>(GridPane.class,
                                                                                            LayoutConstraintTypes.MARGIN,
                                                                                            Insets.class,
                                                                                            Utils.getI18N().getString("side.tip.insets"));
    public static final LayoutConstraint<VPos> GRID_VALIGNMENT = new LayoutConstraint<VPos>(GridPane.class,
                                                                                            LayoutConstraintTypes.VALIGNMENT,
                                                                                            VPos.class, Utils.getI18N().getString("side.tip.vpos"));
    public static final LayoutConstraint<HPos> GRID_HALIGNMENT = new LayoutConstraint<HPos>(GridPane.class,
                                                                                            LayoutConstraintTypes.HALIGNMENT,
                                                                                            HPos.class, Utils.getI18N().getString("side.tip.hpos"));
    public static final LayoutConstraint<Priority> GRID_HGROW = new LayoutConstraint<Priority>(GridPane.class,
                                                                                               LayoutConstraintTypes.HGROW,
                                                                                               Priority.class,
                                                                                               Utils.getI18N().getString("side.tip.hgrow"));
    public static final LayoutConstraint<Priority> GRID_VGROW = new LayoutConstraint<Priority>(GridPane.class,
                                                                                               LayoutConstraintTypes.VGROW,
                                                                                               Priority.class,
                                                                                               Utils.getI18N().getString("side.tip.vgrow"));
    public static final LayoutConstraint<Integer> GRID_COLUMN_INDEX = new LayoutConstraint<Integer>(GridPane.class,
                                                                                                    LayoutConstraintTypes.COLUMN_INDEX,
                                                                                                    Integer.class,
                                                                                                    Utils.getI18N().getString("side.tip.gridpane.columnindex"));
    public static final LayoutConstraint<Integer> GRID_COLUMN_SPAN = new LayoutConstraint<Integer>(GridPane.class,
                                                                                                   LayoutConstraintTypes.COLUMN_SPAN,
                                                                                                   Integer.class,
                                                                                                   Utils.getI18N().getString("side.tip.gridpane.columnspan"));
    public static final LayoutConstraint<Integer> GRID_ROW_INDEX = new LayoutConstraint<Integer>(GridPane.class,
                                                                                                 LayoutConstraintTypes.ROW_INDEX,
                                                                                                 Integer.class,
                                                                                                 Utils.getI18N().getString("side.tip.gridpane.rowindex"));
    public static final LayoutConstraint<Integer> GRID_ROW_SPAN = new LayoutConstraint<Integer>(GridPane.class,
                                                                                                LayoutConstraintTypes.ROW_SPAN,
                                                                                                Integer.class,
                                                                                                Utils.getI18N().getString("side.tip.gridpane.rowspan"));
    /**
     * HBox pairs MARGIN with HGROW and VBox pairs MARGIN with VGROW, as in the
     * LayoutConstraintTypes tables.
     */
    static final LayoutConstraint<Insets> HBOX_MARGIN = new LayoutConstraint<Insets>(HBox.class,
                                                                                     LayoutConstraintTypes.MARGIN,
                                                                                     Insets.class,
                                                                                     Utils.getI18N().getString("side.tip.insets"));
    private static final LayoutConstraint<Priority> HBOX_HGROW = new LayoutConstraint<Priority>(HBox.class,
                                                                                                LayoutConstraintTypes.HGROW,
                                                                                                Priority.class,
                                                                                                Utils.getI18N().getString("side.tip.hgrow"));
    private static final LayoutConstraint<Insets> VBOX_MARGIN = new LayoutConstraint<Insets>(VBox.class,
                                                                                              LayoutConstraintTypes.MARGIN,
                                                                                              Insets.class,
                                                                                              Utils.getI18N().getString("side.tip.insets"));
    private static final LayoutConstraint<Priority> VBOX_VGROW = new LayoutConstraint<Priority>(VBox.class,
                                                                                              LayoutConstraintTypes.VGROW,
                                                                                              Priority.class,
                                                                                              Utils.getI18N().getString("side.tip.vgrow"));

    /**
     * True when ref's owner belongs to the Control, Region or WebView family and its name is one
     * of that family's size keys; a Prop owned by Rectangle is never a layout property, whatever
     * its name.
     */
    public static boolean isLayoutProperty(Prop ref) {
        return LayoutProperties.valueOf(ref.owner, ref.name) != null;
    }

    // The url of the image an ImageView shows (persist/SaveFxd). Since JavaFX 2.0 the url is no
    // property of the ImageView but of its Image, where it is read-only.
    public static final Prop ImageView_URL = Prop.of(Image.class, "url");
}
