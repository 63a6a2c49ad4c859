/*
 * Defines the library of placeable items and the groups they are shown in. A static initializer
 * builds every item, each with a display name, an icon and a builder that makes a fresh JavaFX
 * node, component or effect. Node and component builders take their ids from Utils.getUniqueID
 * against the given Project. Composite builders wrap each child in an Element before returning the
 * parent. The items are grouped into LibraryCategory lists, and the main ones are collected in
 * CATEGORIES. PrefSizedLibraryItem swaps in PrefSizedTransferable, whose transfer visual is a
 * beige box sized by getPrefSize. Test-only items are appended to the public lists only when
 * assertions or unit tests are on.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.persist.Template;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.TabElement;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.BubbleChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.CategoryAxisBuilder;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.NumberAxisBuilder;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.StackedAreaChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.AccordionBuilder;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CheckMenuItemBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBuilder;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.CustomMenuItemBuilder;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.HyperlinkBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.ListView;
import javafx.scene.control.ListViewBuilder;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuBarBuilder;
import javafx.scene.control.MenuBuilder;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuButtonBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.PasswordField;
import javafx.scene.control.PasswordFieldBuilder;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressBarBuilder;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ProgressIndicatorBuilder;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioButtonBuilder;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.RadioMenuItemBuilder;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollBarBuilder;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPaneBuilder;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorBuilder;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SeparatorMenuItemBuilder;
import javafx.scene.control.Slider;
import javafx.scene.control.SliderBuilder;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitMenuButtonBuilder;
import javafx.scene.control.SplitPane;
import javafx.scene.control.SplitPaneBuilder;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPaneBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextAreaBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TitledPaneBuilder;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleButtonBuilder;
import javafx.scene.control.ToolBar;
import javafx.scene.control.ToolBarBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TooltipBuilder;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.TreeViewBuilder;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.Blend;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.ColorInput;
import javafx.scene.effect.ColorInputBuilder;
import javafx.scene.effect.DisplacementMap;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.DropShadowBuilder;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.effect.Glow;
import javafx.scene.effect.ImageInput;
import javafx.scene.effect.ImageInputBuilder;
import javafx.scene.effect.InnerShadow;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.effect.LightingBuilder;
import javafx.scene.effect.MotionBlur;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.effect.Reflection;
import javafx.scene.effect.SepiaTone;
import javafx.scene.effect.Shadow;
import javafx.scene.effect.ShadowBuilder;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.AnchorPaneBuilder;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderPaneBuilder;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.ColumnConstraintsBuilder;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.FlowPaneBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneBuilder;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Pane;
import javafx.scene.layout.PaneBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RegionBuilder;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.RowConstraintsBuilder;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.TilePaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.media.MediaViewBuilder;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcBuilder;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.CircleBuilder;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.CubicCurveBuilder;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.EllipseBuilder;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineBuilder;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.PolygonBuilder;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.PolylineBuilder;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.QuadCurveBuilder;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;
import javafx.scene.text.TextBuilder;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.HTMLEditorBuilder;
import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;
import javafx.util.Builder;

/**
 * A category is itself a LibraryItem with a display name, icon factory and hint, plus an ordered
 * item list. Every category and item constant is assigned once, inside the single static
 * initializer below, so no category exists before class initialization finishes.
 */
public class LibraryCategory extends LibraryItem {

    /**
     * Passed to every control and menu item built here that takes a mnemonicParsing setting. With
     * parsing off, an underscore in a label such as "Save_As" is shown as typed instead of marking
     * a keyboard mnemonic.
     */
    private static final boolean DEFAULT_MNEMONIC_PARSING = false;

    private static final ElementLibraryItem anchorPaneItem;

    /**
     * Both split pane items are kept in fields because getSplitPaneItem hands them out by
     * orientation, besides their use in CONTAINERS.
     */
    private static final ElementLibraryItem splitPaneHorizontalItem;
    private static final ElementLibraryItem splitPaneVerticalItem;
    /**
     * A field rather than a local: the accordion builder calls this item's builder twice to make
     * its panes. The accordion item is declared earlier in the initializer, but its builder only
     * reads the field when build runs, after initialization has assigned it.
     */
    private static final ElementLibraryItem titledPaneItem;

    /**
     * A component item: its builder returns a Tab, which is not a Node. It carries its own mime
     * type so a transfer of a tab can be told apart from a node transfer.
     */
    @KeepUnused
    public static final ComponentLibraryItem tabItem;

    /**
     * The category constants below are filled in the static block in source order. CATEGORIES
     * lists only some of them; the others are reached through their own fields.
     */
    public static final LibraryCategory CONTAINERS;
    public static final LibraryCategory MISCELLANEOUS;
    public static final LibraryCategory SHAPES;
    public static final LibraryCategory CONTROLS;

    /**
     * Kept as a field because the tool bar builder creates its single button through this item's
     * builder.
     */
    private static final ElementLibraryItem buttonItem;

    /**
     * Table columns are components, not nodes, so they are built by a ComponentBuilder with a
     * dedicated mime type. Table views are ordinary node items.
     */
    @KeepUnused
    public static final ComponentLibraryItem tableColumnItem;
    @KeepUnused
    public static final ComponentLibraryItem tableViewItem;

    /**
     * Filled with one item per template that applies to the object context. It is never added to
     * CATEGORIES directly; its items reach the visible list only when P2_COMPONENTS is shown in
     * test mode.
     */
    @KeepUnused
    public static final LibraryCategory TEMPLATES;

    /**
     * Chart items are package-visible fields so other classes in this package can reach a specific
     * chart item directly. The bar and pie chart items are locals that exist only inside CHARTS.
     */
    public static final LibraryCategory CHARTS;
    static final ElementLibraryItem areaChartItem;
    static final ElementLibraryItem areaChartItemXY;
    static final ElementLibraryItem bubbleChartItem;
    static final ElementLibraryItem lineChartItem;
    static final ElementLibraryItem lineChartItemXY;
    static final ElementLibraryItem scatterChartItem;
    static final ElementLibraryItem scatterChartItemXY;
    static final ElementLibraryItem stackedAreaChartItem;
    static final ElementLibraryItem stackedBarChartItem;

    /**
     * Holds the context menu and tooltip component items, in that order.
     */
    public static final LibraryCategory POPUP_CONTROLS;
    @KeepUnused
    public static final ComponentLibraryItem tooltipItem;
    @KeepUnused
    public static final ComponentLibraryItem contextMenuItem;

    /**
     * Holds the menu-related component items. Five of the six share one mime type; the Menu item
     * uses its own.
     */
    public static final LibraryCategory MENU_CONTENT;
    @KeepUnused
    public static final ComponentLibraryItem menuItemItem;
    @KeepUnused
    public static final ComponentLibraryItem separatorMenuItemItem;
    @KeepUnused
    public static final ComponentLibraryItem checkMenuItemItem;
    @KeepUnused
    public static final ComponentLibraryItem radioMenuItemItem;
    @KeepUnused
    public static final ComponentLibraryItem customMenuItemItem;
    @KeepUnused
    public static final ComponentLibraryItem menuItem;

    // Items for test
    @KeepUnused
    public static final LibraryCategory P2_COMPONENTS;
    /**
     * Effect items carry an effect class name, and some carry a builder that presets effect
     * values. This category is filled but not placed in CATEGORIES.
     */
    public static final LibraryCategory EFFECTS;
    /**
     * Holds only the Blend item; in test mode its items are appended to EFFECTS, otherwise Blend
     * is never offered.
     */
    private static final LibraryCategory EFFECTS_TEST;
    /**
     * Axis items are standalone items kept outside every category; they have no icon set, unlike
     * the categorized items.
     */
    @KeepUnused
    public static final ElementLibraryItem NUMBER_AXIS;
    @KeepUnused
    public static final ElementLibraryItem CATEGORY_AXIS;

    /**
     * A standalone item outside every category, built without an icon or an id.
     */
    @KeepUnused
    public static final ElementLibraryItem MEDIA_VIEW;
    
    /**
     * The ordered, observable list of categories for display: containers, controls, popup
     * controls, menu content, miscellaneous, shapes, charts. The static block may append the test
     * category at the end, and any listener will see that change.
     */
    public static final ObservableList<LibraryCategory> CATEGORIES;

    static {
        // <editor-fold defaultstate="collapsed" desc="containers">
        final ElementLibraryItem accordionItem
                = ElementLibraryItem.create()
                .displayName("Accordion")
                .iconImage(NodeIcons.getImage(Accordion.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Each pane comes from titledPaneItem's own builder, so it already holds
                        // an anchor-pane content and untitled text. A separate Element is made for
                        // each pane because the accordion holds them as children.
                        TitledPane pane1 = (TitledPane) titledPaneItem.getBuilder().build(project);
                        Element.create(pane1);
                        TitledPane pane2 = (TitledPane) titledPaneItem.getBuilder().build(project);
                        Element.create(pane2);
                        // The ids titledPaneItem assigned are replaced here: neither pane is in
                        // the project yet, so both builds would draw the same free id. The second
                        // call excludes pane1's id; if the project has no titled panes, pane1
                        // takes the first free titledPane id and pane2 the next one.
                        pane1.setId(Utils.getUniqueID(project, "titledPane"));
                        pane2.setId(Utils.getUniqueID(project, "titledPane", pane1.getId()));
                        // pane2 is set as the expanded pane, so the accordion opens with its
                        // second pane showing and the first collapsed.
                        return AccordionBuilder.create()
                                .id(Utils.getUniqueID(project, "accordion"))
                                .panes(pane1, pane2)
                                .expandedPane(pane2)
                                .build();
                    }
                }).build();

        // A PrefSizedLibraryItem, so a transfer of this item shows a beige 200 by 200 box from
        // getPrefSize instead of the live pane.
        anchorPaneItem = PrefSizedLibraryItem.create()
                .displayName("Anchor Pane")
                .iconImage(NodeIcons.getImage(AnchorPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return AnchorPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "anchorPane"))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem flowPaneItem
                = PrefSizedLibraryItem.create()
                .displayName("Flow Pane")
                .iconImage(NodeIcons.getImage(FlowPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Only id and preferred size are set; the flow pane starts empty and lays
                        // out children added later with FlowPane defaults.
                        FlowPane pane = FlowPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "flowPane"))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();

                        return pane;
                    }
                }).build();

        final ElementLibraryItem gridPaneItem
                = ElementLibraryItem.create()
                .displayName("Grid Pane 2x3")
                .iconImage(NodeIcons.getImage(GridPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // Cell sizing for the starter grid: 2 columns of 100 px and 3 rows of 30
                        // px prefer about 200 by 90 in total. The item is a plain
                        // ElementLibraryItem, so its transfer visual comes from createVisual below
                        // rather than getPrefSize.
                        final int COLUMNS = 2;
                        final int ROWS = 3;
                        final double CPIXS = 100.0;
                        final double RPIXS = 30.0;

                        final GridPane gridPane
                                = GridPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "gridPane"))
                                .alignment(Pos.TOP_LEFT)
                                .build();

                        // The loop adds COLUMNS - 1 constraints and the statement after it adds
                        // the last, so the grid ends with exactly COLUMNS column constraints. With
                        // COLUMNS = 2 the loop runs once. Every column has the same settings, a 10
                        // px floor and SOMETIMES growth.
                        for (int i = 0; i < COLUMNS - 1; ++i) {
                            final ColumnConstraints col = ColumnConstraintsBuilder.create()
                                    .minWidth(10.0)
                                    .prefWidth(CPIXS)
                                    .hgrow(Priority.SOMETIMES)
                                    .build();
                            gridPane.getColumnConstraints().add(col);
                        }
                        final ColumnConstraints col = ColumnConstraintsBuilder.create()
                                .minWidth(10.0)
                                .prefWidth(CPIXS)
                                .hgrow(Priority.SOMETIMES)
                                .build();
                        gridPane.getColumnConstraints().add(col);

                        // Same pattern for rows: ROWS - 1 constraints from the loop and one after,
                        // 3 in total, each preferring 30 px with a 10 px minimum.
                        for (int j = 0; j < ROWS - 1; ++j) {
                            final RowConstraints row = RowConstraintsBuilder.create()
                                    .minHeight(10.0)
                                    .prefHeight(RPIXS)
                                    .vgrow(Priority.SOMETIMES)
                                    .build();
                            gridPane.getRowConstraints().add(row);
                        }
                        final RowConstraints row = RowConstraintsBuilder.create()
                                .minHeight(10.0)
                                .prefHeight(RPIXS)
                                .vgrow(Priority.SOMETIMES)
                                .build();
                        gridPane.getRowConstraints().add(row);

                        return gridPane;
                    }

                    // The transfer visual is a second, separate grid from build() with grid lines
                    // switched on, so its empty cells are outlined. The grid returned by build()
                    // keeps lines off.
                    @Override
                    public Node createVisual(Project project) {
                        final Node node = build(project);
                        ((GridPane) node).setGridLinesVisible(true);
                        return node;
                    }
                }).build();

        final ElementLibraryItem hboxItem
                = PrefSizedLibraryItem.create()
                .displayName("HBox")
                .iconImage(NodeIcons.getImage(HBox.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final HBox hbox = HBoxBuilder.create()
                                .id(Utils.getUniqueID(project, "hBox"))
                                .prefWidth(200.0)
                                .prefHeight(100.0)
                                .build();
                        return hbox;
                    }
                }).build();

        final ElementLibraryItem paneItem
                = PrefSizedLibraryItem.create()
                .displayName("Pane")
                .iconImage(NodeIcons.getImage(Pane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return PaneBuilder.create()
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .id(Utils.getUniqueID(project, "pane"))
                                .build();
                    }
                }).build();

        final ElementLibraryItem scrollPaneItem = ElementLibraryItem.create()
                .displayName("Scroll Pane")
                .iconImage(NodeIcons.getImage(ScrollPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // The scroll pane id comes from the project. Its content pane gets the
                        // fixed id "Content" instead of one from getUniqueID, the same literal the
                        // tab and titled pane builders use.
                        final String id = Utils.getUniqueID(project, "scrollPane");
                        final String idc = "Content";

                        // The 200 by 200 content matches the scroll pane's own preferred size, so
                        // no scroll bars are needed at first.
                        return ScrollPaneBuilder.create()
                                .id(id)
                                .content(getAnchorPane(idc, 200.0, 200.0))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        splitPaneHorizontalItem = ElementLibraryItem.create()
                .displayName("Split Pane (Horizontal Flow)")
                .iconImage(NodeIcons.getImage("SplitPane_v"))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Two anchor pane ids are drawn before either pane exists, so id2 must
                        // exclude id1 to avoid a clash.
                        final String id1 = Utils.getUniqueID(project, "anchorPane");
                        final String id2 = Utils.getUniqueID(project, "anchorPane", id1);

                        // The two 100 by 160 panes sit side by side. The divider at 0.3 of the 200
                        // px preferred width starts near x = 60, so the first pane shows narrower
                        // than the second.
                        return SplitPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "splitPaneHorizontal"))
                                .orientation(Orientation.HORIZONTAL)
                                .items(
                                        getAnchorPane(id1, 100.0, 160.0),
                                        getAnchorPane(id2, 100.0, 160.0))
                                .focusTraversable(true)
                                .prefHeight(160.0)
                                .prefWidth(200.0)
                                .dividerPositions(0.3)
                                .build();
                    }
                }).build();

        splitPaneVerticalItem = ElementLibraryItem.create()
                .displayName("Split Pane (Vertical Flow)")
                .iconImage(NodeIcons.getImage("SplitPane_h"))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final String id1 = Utils.getUniqueID(project, "anchorPane");
                        final String id2 = Utils.getUniqueID(project, "anchorPane", id1);

                        // The vertical version swaps the sizes: panes of 160 by 100 are stacked,
                        // and the divider at 0.5 of the 200 px preferred height starts at the
                        // midpoint, about y = 100.
                        return SplitPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "splitPaneVertical"))
                                .orientation(Orientation.VERTICAL)
                                .items(
                                        getAnchorPane(id1, 160.0, 100.0),
                                        getAnchorPane(id2, 160.0, 100.0))
                                .focusTraversable(true)
                                .prefHeight(200.0)
                                .prefWidth(160.0)
                                .dividerPositions(0.5)
                                .build();
                    }
                }).build();

        final ElementLibraryItem stackPaneItem
                = PrefSizedLibraryItem.create()
                .displayName("Stack Pane")
                .iconImage(NodeIcons.getImage(StackPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final StackPane stackPane
                                = StackPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "stackPane"))
                                .prefWidth(200.0)
                                .prefHeight(150.0)
                                .build();
                        return stackPane;
                    }
                }).build();

        final ElementLibraryItem tabPaneItem
                = PrefSizedLibraryItem.create()
                .displayName("Tab Pane")
                .iconImage(NodeIcons.getImage(TabPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Ids for both tabs and the pane are drawn before anything is built;
                        // tabid2 excludes tabid1 because neither tab is in the project yet.
                        final String tabid1 = Utils.getUniqueID(project, "tab");
                        final String tabid2 = Utils.getUniqueID(project, "tab", tabid1);
                        final String id = Utils.getUniqueID(project, "tabPane");
                        final String idc1 = "Content";
                        final String idc2 = "Content";

                        final AnchorPane ap1 = getAnchorPane(idc1, 200.0, 180.0);
                        final AnchorPane ap2 = getAnchorPane(idc2, 200.0, 180.0);
                        // Tab titles come from the I18N resource bundle. Each tab gets a
                        // TabElement rather than an Element, because a Tab is not a Node.
                        final Tab tab1 = new Tab(Utils.getI18N().getString("library.untitled.tab.1"));
                        tab1.setContent(ap1);
                        tab1.setId(tabid1);
                        TabElement.create(tab1);
                        final Tab tab2 = new Tab(Utils.getI18N().getString("library.untitled.tab.2"));
                        tab2.setContent(ap2);
                        tab2.setId(tabid2);
                        TabElement.create(tab2);

                        // With the UNAVAILABLE policy the tabs show no close button.
                        return TabPaneBuilder.create()
                                .id(id)
                                .tabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE)
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .tabs(tab1, tab2)
                                .build();
                    }

                }).build();

        tabItem
                = ComponentLibraryItem.create()
                .displayName("Tab")
                .iconImage(NodeIcons.getImage(Tab.class))
                .builder(new ComponentBuilder() {

                    // Returns a Tab, not a Node. The tab follows the same steps as in the tab pane
                    // builder: anchor pane content, project id, TabElement.
                    @Override
                    public Tab build(Project project) {
                        final String id = Utils.getUniqueID(project, "tab");
                        final String idc = "Content";

                        final AnchorPane ap = getAnchorPane(idc, 200.0, 180.0);
                        final Tab tab = new Tab(Utils.getI18N().getString("library.untitled.tab"));
                        tab.setContent(ap);
                        tab.setId(id);

                        TabElement.create(tab);

                        return tab;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        // A Tab cannot be drawn by itself, so the transfer visual is the item's
                        // icon next to a "Tab" label. tabItem is read when this runs, after the
                        // static block has assigned it.
                        return HBoxBuilder.create()
                                .spacing(10)
                                .children(tabItem.getIcon(), TextBuilder.create().text("Tab").build())
                                .build();
                    }
                })
                .mimeType("application/fx-tab")
                .build();

        final ElementLibraryItem tilePaneItem
                = PrefSizedLibraryItem.create()
                .displayName("Tile Pane")
                .iconImage(NodeIcons.getImage(TilePane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return TilePaneBuilder.create()
                                .id(Utils.getUniqueID(project, "tilePane"))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        // Titled pane with an anchor-pane body 200 by 180. animated is false, so expanding or
        // collapsing takes effect at once, without the slide.
        titledPaneItem = ElementLibraryItem.create()
                .displayName("Titled Pane")
                .iconImage(NodeIcons.getImage(TitledPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final String id = Utils.getUniqueID(project, "titledPane");
                        final String idc = "Content";
                        final AnchorPane ap = getAnchorPane(idc, 200.0, 180.0);

                        return TitledPaneBuilder.create()
                                .id(id)
                                .text(Utils.getI18N().getString("library.untitled"))
                                .content(ap)
                                .animated(false)
                                .build();
                    }
                }).build();

        final ElementLibraryItem toolBarItem
                = ElementLibraryItem.create()
                .displayName("Tool Bar")
                .iconImage(NodeIcons.getImage(ToolBar.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // The only item is a button made by buttonItem's builder and wrapped in an
                        // Element. The element's node is what goes into the tool bar.
                        final Element button = Element.create(buttonItem.getBuilder().build(project));
                        return ToolBarBuilder.create()
                                .id(Utils.getUniqueID(project, "toolBar"))
                                .items(button.getNode())
                                .build();
                    }
                }).build();

        final ElementLibraryItem vboxItem
                = PrefSizedLibraryItem.create()
                .displayName("VBox")
                .iconImage(NodeIcons.getImage(VBox.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return VBoxBuilder.create()
                                .id(Utils.getUniqueID(project, "vBox"))
                                .prefWidth(100.0)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem borderPaneItem = PrefSizedLibraryItem.create()
                .displayName("BorderPane")
                .iconImage(NodeIcons.getImage(BorderPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        final BorderPane pane = BorderPaneBuilder.create()
                                .id(Utils.getUniqueID(project, "borderPane"))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();

                        return pane;
                    }
                }).build();

        // Listed alphabetically by display name with a few exceptions. The list mixes node items
        // with tabItem, a component item whose builder returns a Tab.
        CONTAINERS = LibraryCategory.create()
                .displayName("Containers")
                .items(
                        accordionItem,
                        anchorPaneItem,
                        borderPaneItem,
                        flowPaneItem,
                        gridPaneItem,
                        hboxItem,
                        paneItem,
                        scrollPaneItem,
                        splitPaneHorizontalItem,
                        splitPaneVerticalItem,
                        stackPaneItem,
                        tabPaneItem,
                        tabItem,
                        tilePaneItem,
                        titledPaneItem,
                        toolBarItem,
                        vboxItem)
                .build();
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="miscellaneous">
        final ElementLibraryItem regionItem
                = PrefSizedLibraryItem.create()
                .displayName("Region")
                .iconImage(NodeIcons.getImage(Region.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // A bare region of 200 by 200; it is the only item in MISCELLANEOUS.
                        return RegionBuilder.create()
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .id(Utils.getUniqueID(project, "region"))
                                .build();
                    }
                }).build();

        MISCELLANEOUS = LibraryCategory.create()
                .displayName("Miscellaneous")
                .items(regionItem)
                .build();

// </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="shapes">
        final ElementLibraryItem arcItem
                = ElementLibraryItem.create()
                .displayName("Arc")
                .iconImage(NodeIcons.getImage(Arc.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Fill and stroke colors are read from the project's screen data at build
                        // time, so shapes follow the project settings when they are created.
                        // INSIDE stroke keeps the outline within the geometry, so a shape's outer
                        // size equals its nominal size.
                        final ScreenData screen = project.getScreenData();
                        // The arc starts at 45 degrees and sweeps 270, ending at 315. That leaves
                        // a 90 degree opening centered on 0 degrees, and ROUND closes the shape
                        // through the center.
                        return ArcBuilder.create()
                                .id(Utils.getUniqueID(project, "arc"))
                                .radiusX(100.0)
                                .radiusY(100.0)
                                .startAngle(45.0)
                                .length(270.0)
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .type(ArcType.ROUND)
                                .build();
                    }
                }).build();

        final ElementLibraryItem circleItem
                = ElementLibraryItem.create()
                .displayName("Circle")
                .iconImage(NodeIcons.getImage(Circle.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // Radius 100 with INSIDE stroke gives a circle whose bounds are exactly
                        // 200 by 200.
                        return CircleBuilder.create()
                                .radius(100.0)
                                .id(Utils.getUniqueID(project, "circle"))
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .build();
                    }
                }).build();

        final ElementLibraryItem cubicCurveItem
                = ElementLibraryItem.create()
                .displayName("Cubic Curve")
                .iconImage(NodeIcons.getImage(CubicCurve.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // The curve runs 300 px from (-150, 0) to (150, 0). Control points at
                        // (-50, -100) and (50, 100) pull it up, then down, into an S. No stroke
                        // type is set, so the default applies.
                        return CubicCurveBuilder.create()
                                .id(Utils.getUniqueID(project, "cubicCurve"))
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .startX(-150.0)
                                .startY(0.0)
                                .controlX1(-50.0)
                                .controlY1(-100.0)
                                .controlX2(50.0)
                                .controlY2(100.0)
                                .endX(150.0)
                                .endY(0.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem ellipseItem
                = ElementLibraryItem.create()
                .displayName("Ellipse")
                .iconImage(NodeIcons.getImage(Ellipse.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // Radii 100 and 80 give an ellipse 200 wide and 160 tall.
                        return EllipseBuilder.create()
                                .id(Utils.getUniqueID(project, "ellipse"))
                                .radiusX(100.0)
                                .radiusY(80.0)
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .build();
                    }
                }).build();

        final ElementLibraryItem lineItem
                = ElementLibraryItem.create()
                .displayName("Line")
                .iconImage(NodeIcons.getImage(Line.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // A 200 px horizontal segment from (-100, 0) to (100, 0). Only the stroke
                        // color is set, since a line has no interior to fill.
                        return LineBuilder.create()
                                .id(Utils.getUniqueID(project, "line"))
                                .startX(-100.0)
                                .startY(0.0)
                                .endX(100.0)
                                .endY(0.0)
                                .stroke(screen.getForegroundColor())
                                .build();
                    }
                }).build();

        final ElementLibraryItem polygonItem
                = ElementLibraryItem.create()
                .displayName("Polygon")
                .iconImage(NodeIcons.getImage(Polygon.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // Three points make a triangle with a 100 px base on y = +40 and its apex
                        // at (0, -60). It is 100 by 100, and because y grows downward the apex
                        // points up.
                        return PolygonBuilder.create()
                                .id(Utils.getUniqueID(project, "polygon"))
                                .points(
                                        -50.0, +40.0,
                                        +50.0, +40.0,
                                        +0.0, -60.0)
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .build();
                    }
                }).build();

        final ElementLibraryItem rectangleItem
                = ElementLibraryItem.create()
                .displayName("Rectangle")
                .iconImage(NodeIcons.getImage(Rectangle.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // A 200 by 200 square with corners rounded by 5 px arcs.
                        return RectangleBuilder.create()
                                .id(Utils.getUniqueID(project, "rectangle"))
                                .width(200.0)
                                .height(200.0)
                                .arcWidth(5.0)
                                .arcHeight(5.0)
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .build();
                    }
                }).build();

        final ElementLibraryItem textItem
                = ElementLibraryItem.create()
                .displayName("Text")
                .iconImage(NodeIcons.getImage(Text.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // The font also comes from the screen data. A zero-width OUTSIDE stroke
                        // leaves the glyphs with fill only and no outline.
                        return TextBuilder.create()
                                .id(Utils.getUniqueID(project, "text"))
                                .text("Text")
                                .font(screen.getFont())
                                .fill(screen.getForegroundColor())
                                .strokeWidth(0.0)
                                .strokeType(StrokeType.OUTSIDE)
                                .build();
                    }
                }).build();

        SHAPES = LibraryCategory.create()
                .displayName("Shapes")
                .items(
                        arcItem,
                        circleItem,
                        cubicCurveItem,
                        ellipseItem,
                        lineItem,
                        polygonItem,
                        rectangleItem,
                        textItem)
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="controls">
        buttonItem = ElementLibraryItem.create()
                .displayName("Button")
                .iconImage(NodeIcons.getImage(Button.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return ButtonBuilder.create()
                                .text("Button")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(Utils.getUniqueID(project, "button"))
                                .build();
                    }
                }).build();

        final ElementLibraryItem checkBoxItem
                = ElementLibraryItem.create()
                .displayName("Check Box")
                .iconImage(NodeIcons.getImage(CheckBox.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return CheckBoxBuilder.create()
                                .text("CheckBox")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(Utils.getUniqueID(project, "checkBox"))
                                .build();
                    }
                }).build();

        final ElementLibraryItem choiceBoxItem
                = ElementLibraryItem.create()
                .displayName("Choice Box")
                .iconImage(NodeIcons.getImage(ChoiceBox.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // The three choices are resource-bundle strings, so their text follows the
                        // active locale.
                        final ObservableList<String> items
                                = FXCollections.observableArrayList(
                                        Utils.getI18N().getString("library.item1"),
                                        Utils.getI18N().getString("library.item2"),
                                        Utils.getI18N().getString("library.item3"));

                        return ChoiceBoxBuilder.<String>create()
                                .items(items)
                                .id(Utils.getUniqueID(project, "choiceBox"))
                                .build();
                    }
                }).build();

        final ElementLibraryItem colorPickerItem
                = ElementLibraryItem.create()
                .displayName("ColorPicker")
                .iconImage(NodeIcons.getImage(ColorPicker.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        project.getScreenData();
                        // Unlike the other controls, the picker is created with its defaults and
                        // gets no id from the project.
                        return new ColorPicker();
                    }
                }).build();

        final ElementLibraryItem htmlEditorItem
                = ElementLibraryItem.create()
                .displayName("HTML Editor")
                .iconImage(NodeIcons.getImage(HTMLEditor.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final HTMLEditor editor
                                = HTMLEditorBuilder.create()
                                .id(Utils.getUniqueID(project, "htmlEditor"))
                                .build();
                        // The preferred size is set after build, giving the editor a 500 by 200
                        // area.
                        editor.setPrefSize(500.0, 200.0);
                        return editor;
                    }
                }).build();

        final ElementLibraryItem hyperlinkItem
                = ElementLibraryItem.create()
                .displayName("Hyperlink")
                .iconImage(NodeIcons.getImage(Hyperlink.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return HyperlinkBuilder.create()
                                .text("Hyperlink")
                                .id(Utils.getUniqueID(project, "hyperlink"))
                                .build();
                    }
                }).build();

        final ElementLibraryItem imageViewItem
                = ElementLibraryItem.create()
                .displayName("ImageView")
                .iconImage(NodeIcons.getImage(ImageView.class))
                .builder(new NodeElementBuilder() {

                    // Shared by build and createVisual, so the transfer placeholder has the same
                    // 200 by 150 size as the view's fit box.
                    private final double PREF_IMAGE_WIDTH = 200.0;
                    private final double PREF_IMAGE_HEIGHT = 150.0;

                    @Override
                    public Node build(Project project) {
                        // The view starts with no image. preserveRatio makes a later image scale
                        // to fit the box with its aspect kept; a 400 by 400 image, for instance,
                        // shows at 150 by 150. pickOnBounds lets clicks hit the whole bounds, not
                        // only painted pixels.
                        return ImageViewBuilder.create()
                                .id(Utils.getUniqueID(project, "emptyImageView"))
                                .fitWidth(PREF_IMAGE_WIDTH)
                                .fitHeight(PREF_IMAGE_HEIGHT)
                                .preserveRatio(true)
                                .pickOnBounds(true)
                                .build();
                    }

                    @Override
                    public Node createVisual(Project project) {
                        // Since the built view has no image to show, the visual is a light grey,
                        // black-outlined 200 by 150 rectangle at 0.8 opacity.
                        return RectangleBuilder.create()
                                .width(PREF_IMAGE_WIDTH)
                                .height(PREF_IMAGE_HEIGHT)
                                .strokeWidth(1.0)
                                .stroke(Color.BLACK)
                                .fill(Color.LIGHTGREY)
                                .opacity(0.8)
                                .build();
                    }
                }).build();

        final ElementLibraryItem labelItem
                = ElementLibraryItem.create()
                .displayName("Label")
                .iconImage(NodeIcons.getImage(Label.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return LabelBuilder.create()
                                .text("Label")
                                .id(Utils.getUniqueID(project, "label"))
                                .build();
                    }
                }).build();

        final ElementLibraryItem listViewItem
                = ElementLibraryItem.create()
                .displayName("List View")
                .iconImage(NodeIcons.getImage(ListView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return ListViewBuilder.create()
                                .id(Utils.getUniqueID(project, "listView"))
                                .orientation(Orientation.VERTICAL)
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem menuButtonItem
                = ElementLibraryItem.create()
                .displayName("Menu Button")
                .iconImage(NodeIcons.getImage(MenuButton.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // One exclusion list for this build. The local getUniqueID adds each id it
                        // returns, so mi1, mi2 and the button cannot collide even though none of
                        // them is in the project yet.
                        final List<String> exclude = Utils.newList();
                        final MenuItem mi1
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("library.action1"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "menuItem", exclude))
                                .build();
                        final MenuItem mi2
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("library.action2"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "menuItem", exclude))
                                .build();

                        // The button's id also goes through the exclusion list, although its base
                        // differs from the menu items' base.
                        return MenuButtonBuilder.create()
                                .id(getUniqueID(project, "menuButton", exclude))
                                .text("MenuButton")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .items(mi1, mi2)
                                .build();
                    }
                }).build();

        final ElementLibraryItem passwordFieldItem
                = ElementLibraryItem.create()
                .displayName("Password Field")
                .iconImage(NodeIcons.getImage(PasswordField.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return PasswordFieldBuilder.create()
                                .id(Utils.getUniqueID(project, "passwordField"))
                                .prefWidth(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem progressBarItem
                = ElementLibraryItem.create()
                .displayName("Progress Bar")
                .iconImage(NodeIcons.getImage(ProgressBar.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Progress 0 shows an empty bar rather than the indeterminate default
                        // animation.
                        return ProgressBarBuilder.create()
                                .id(Utils.getUniqueID(project, "progressBar"))
                                .progress(0.0)
                                .prefWidth(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem progressIndicatorItem
                = ElementLibraryItem.create()
                .displayName("Progress Indicator")
                .iconImage(NodeIcons.getImage(ProgressIndicator.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Same as the bar: progress 0 gives a determinate indicator at zero
                        // instead of the spinning default.
                        return ProgressIndicatorBuilder.create()
                                .id(Utils.getUniqueID(project, "progressIndicator"))
                                .progress(0.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem radioButtonItem
                = ElementLibraryItem.create()
                .displayName("Radio Button")
                .iconImage(NodeIcons.getImage(RadioButton.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return RadioButtonBuilder.create()
                                .id(Utils.getUniqueID(project, "radioButton"))
                                .text("RadioButton")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .build();
                    }
                }).build();

        final ElementLibraryItem scrollBarHorizontalItem
                = ElementLibraryItem.create()
                .displayName("Scroll Bar (Horizontal)")
                .iconImage(NodeIcons.getImage(ScrollBar.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScrollBar sb
                                = ScrollBarBuilder.create()
                                .id(Utils.getUniqueID(project, "scrollBarHorizontal"))
                                .orientation(Orientation.HORIZONTAL)
                                .build();
                        return sb;
                    }
                }).build();

        final ElementLibraryItem scrollBarVerticalItem
                = ElementLibraryItem.create()
                .displayName("Scroll Bar (Vertical)")
                .iconImage(NodeIcons.getImage(ScrollBar.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return ScrollBarBuilder.create()
                                .id(Utils.getUniqueID(project, "scrollBarVertical"))
                                .orientation(Orientation.VERTICAL)
                                .build();
                    }
                }).build();

        final ElementLibraryItem separatorHorizontalItem
                = ElementLibraryItem.create()
                .displayName("Separator (Horizontal)")
                .iconImage(NodeIcons.getImage(Separator.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Each separator gets its 200 px preferred length along its own
                        // orientation: width for horizontal, height for vertical.
                        return SeparatorBuilder.create()
                                .id(Utils.getUniqueID(project, "separatorHorizontal"))
                                .orientation(Orientation.HORIZONTAL)
                                .prefWidth(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem separatorVerticalItem
                = ElementLibraryItem.create()
                .displayName("Separator (Vertical)")
                .iconImage(NodeIcons.getImage(Separator.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return SeparatorBuilder.create()
                                .id(Utils.getUniqueID(project, "separatorVertical"))
                                .orientation(Orientation.VERTICAL)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem sliderHorizontalItem
                = ElementLibraryItem.create()
                .displayName("Slider (Horizontal)")
                .iconImage(NodeIcons.getImage(Slider.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Only orientation is set; range and value keep the Slider defaults.
                        return SliderBuilder.create()
                                .id(Utils.getUniqueID(project, "sliderHorizontal"))
                                .orientation(Orientation.HORIZONTAL)
                                .build();
                    }
                }).build();

        final ElementLibraryItem sliderVerticalItem
                = ElementLibraryItem.create()
                .displayName("Slider (Vertical)")
                .iconImage(NodeIcons.getImage(Slider.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return SliderBuilder.create()
                                .id(Utils.getUniqueID(project, "sliderVertical"))
                                .orientation(Orientation.VERTICAL)
                                .build();
                    }
                }).build();

        final ElementLibraryItem splitMenuButtonItem
                = ElementLibraryItem.create()
                .displayName("Split Menu Button")
                .iconImage(NodeIcons.getImage(SplitMenuButton.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // Same exclusion-list pattern as the menu button, so the two menu items
                        // and the button get three distinct ids.
                        final List<String> exclude = Utils.newList();
                        final MenuItem mi1
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("library.action1"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "menuItem", exclude))
                                .build();
                        final MenuItem mi2
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("library.action2"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "menuItem", exclude))
                                .build();

                        return SplitMenuButtonBuilder.create()
                                .id(getUniqueID(project, "splitMenuButton", exclude))
                                .text("SplitMenuButton")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .items(mi1, mi2)
                                .build();
                    }
                }).build();

        tableColumnItem
                = ComponentLibraryItem.create()
                .displayName("Table Column")
                .iconImage(NodeIcons.getImage(TableColumn.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public TableColumn build(Project project) {
                        final String id = Utils.getUniqueID(project, "tableColumn");
                        return TableColumnBuilder.create()
                                .text(Utils.getI18N().getString("library.table.column.x"))
                                .id(id)
                                .prefWidth(75.0)
                                .build();
                    }

                    @Override
                    public Node createVisual(Project project) {
                        // The visual is only a "Table Column" label with no icon, unlike the tab
                        // and tooltip visuals.
                        return HBoxBuilder.create()
                                .spacing(10.0)
                                .children(TextBuilder.create().text("Table Column").build()).build();
                    }
                })
                .mimeType("application/fx-table-column")
                .build();

        tableViewItem = ElementLibraryItem.create()
                .displayName("Table View")
                .iconImage(NodeIcons.getImage(TableView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final String id1 = Utils.getUniqueID(project, "tableColumn");
                        // The second id excludes the first, since neither column is in the
                        // project yet.
                        final String id2 = Utils.getUniqueID(project, "tableColumn", id1);
                        final TableColumn<Object, Object> col1
                                = TableColumnBuilder.create()
                                .text(Utils.getI18N().getString("library.table.column.x"))
                                .prefWidth(75.0)
                                .id(id1)
                                .build();
                        final TableColumn<Object, Object> col2
                                = TableColumnBuilder.create()
                                .text(Utils.getI18N().getString("library.table.column.x"))
                                .prefWidth(75.0)
                                .id(id2)
                                .build();
                        
                        // Both 75 px columns fill 150 of the table's 200 px preferred width. The
                        // table's id base differs from the columns', so no exclusion is needed for
                        // it.
                        Node table = TableViewBuilder.create()
                                .id(Utils.getUniqueID(project, "tableView"))
                                .columns(col1, col2)
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                        return table;
                    }
                }).build();

        final ElementLibraryItem textAreaItem
                = ElementLibraryItem.create()
                .displayName("Text Area")
                .iconImage(NodeIcons.getImage(TextArea.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // wrapText makes long lines wrap at the 200 px width instead of scrolling
                        // sideways.
                        return TextAreaBuilder.create()
                                .id(Utils.getUniqueID(project, "textArea"))
                                .wrapText(true)
                                .prefWidth(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem textFieldItem
                = ElementLibraryItem.create()
                .displayName("Text Field")
                .iconImage(NodeIcons.getImage(TextField.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return TextFieldBuilder.create()
                                .id(Utils.getUniqueID(project, "textField"))
                                .prefWidth(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem toggleButtonItem
                = ElementLibraryItem.create()
                .displayName("Toggle Button")
                .iconImage(NodeIcons.getImage(ToggleButton.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        return ToggleButtonBuilder.create()
                                .id(Utils.getUniqueID(project, "toggleButton"))
                                .text("ToggleButton")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .build();
                    }
                }).build();

        final ElementLibraryItem treeViewItem
                = ElementLibraryItem.create()
                .displayName("Tree View")
                .iconImage(NodeIcons.getImage(TreeView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // The tree view has no root, so it starts empty.
                        final TreeView<?> treeView =
                            TreeViewBuilder.create()
                                .id(Utils.getUniqueID(project, "treeView"))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                        return treeView;
                    }
                }).build();

        final ElementLibraryItem webViewItem
                = PrefSizedLibraryItem.create()
                .displayName("Web View")
                .iconImage(NodeIcons.getImage(WebView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // A PrefSizedLibraryItem, so its transfer visual comes from getPrefSize's
                        // WebView branch: 200 by 200 from the values set here.
                        return WebViewBuilder.create()
                                .id(Utils.getUniqueID(project, "webView"))
                                .prefWidth(200.0)
                                .prefHeight(200.0)
                                .build();
                    }
                }).build();

        final ElementLibraryItem comboBoxItem
                = ElementLibraryItem.create()
                .displayName("Combo Box")
                .iconImage(NodeIcons.getImage(ComboBox.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Same three resource-bundle items as the choice box, given inline.
                        return ComboBoxBuilder.create()
                                .items(
                                        FXCollections.observableArrayList(
                                                Utils.getI18N().getString("library.item1"),
                                                Utils.getI18N().getString("library.item2"),
                                                Utils.getI18N().getString("library.item3")))
                                .id(Utils.getUniqueID(project, "comboBox"))
                                .build();
                    }
                }).build();
        final ElementLibraryItem menuBarItem
                = ElementLibraryItem.create()
                .displayName("MenuBar")
                .iconImage(NodeIcons.getImage(MenuBar.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // Seven ids (three items, three menus, the bar) share one exclusion list,
                        // so none collides with another even before the menu bar enters the
                        // project.
                        final List<String> exclude = Utils.newList();
                        final MenuItem close
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("menu.file.close"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "close", exclude))
                                .build();
                        final MenuItem delete
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("menu.edit.delete"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "delete", exclude))
                                .build();
                        final MenuItem about
                                = MenuItemBuilder.create()
                                .text(Utils.getI18N().getString("library.menubar.about"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "about", exclude))
                                .build();

                        // Each menu holds exactly one item: File has Close, Edit has Delete, Help
                        // has About. The labels reuse the application's own menu resource keys.
                        final Menu file = MenuBuilder.create()
                                .text(Utils.getI18N().getString("menu.file"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "fileMenu", exclude))
                                .items(close)
                                .build();
                        final Menu edit = MenuBuilder.create()
                                .text(Utils.getI18N().getString("menu.edit"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "editMenu", exclude))
                                .items(delete)
                                .build();
                        final Menu help = MenuBuilder.create()
                                .text(Utils.getI18N().getString("menu.help"))
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id(getUniqueID(project, "helpMenu", exclude))
                                .items(about)
                                .build();

                        return MenuBarBuilder.create()
                                .id(getUniqueID(project, "menuBar", exclude))
                                .menus(file, edit, help)
                                .build();
                    }
                }).build();

        // Mostly alphabetical by display name; tableColumnItem is a component item sitting among
        // the node items.
        CONTROLS = LibraryCategory.create()
                .displayName("Controls")
                .items(
                        buttonItem,
                        checkBoxItem,
                        choiceBoxItem,
                        colorPickerItem,
                        comboBoxItem,
                        htmlEditorItem,
                        hyperlinkItem,
                        imageViewItem,
                        labelItem,
                        listViewItem,
                        menuBarItem,
                        menuButtonItem,
                        passwordFieldItem,
                        progressBarItem,
                        progressIndicatorItem,
                        radioButtonItem,
                        scrollBarHorizontalItem,
                        scrollBarVerticalItem,
                        separatorHorizontalItem,
                        separatorVerticalItem,
                        sliderHorizontalItem,
                        sliderVerticalItem,
                        splitMenuButtonItem,
                        tableColumnItem,
                        tableViewItem,
                        textFieldItem,
                        textAreaItem,
                        treeViewItem,
                        toggleButtonItem,
                        webViewItem
                )
                .build();

        // <editor-fold defaultstate="collapsed" desc="Templates enabled for object context">
        final List<LibraryItem> templateItems = Utils.newList();
        // One candidate item per Template constant, in declaration order.
        for (final Template template : Template.values()) {

            // Templates that do not apply to the OBJECT context are skipped, so TEMPLATES may hold
            // fewer items than there are templates.
            if (!template.appliesToContext(Template.Context.OBJECT)) {
                continue;
            }

            // The icon is requested at 16 by 16, and the captured loop variable is final so the
            // anonymous builder can use it.
            final ElementLibraryItem templateItem
                    = ElementLibraryItem.create()
                    .displayName(template.toString())
                    .iconImage(template.getIcon(16.0, 16.0))
                    .builder(new NodeElementBuilder() {

                        @Override
                        public Node build(Project project) {
                            // The project argument is not used: the node comes straight from the
                            // template for the OBJECT context, with no ids drawn from the project.
                            return template.loadNode(Template.Context.OBJECT);
                        }
                    }).build();

            templateItems.add(templateItem);
        }

        TEMPLATES
                = LibraryCategory
                .create()
                .displayName("Templates")
                .items(templateItems)
                .build();
// </editor-fold>

        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="Charts">

        areaChartItem = ElementLibraryItem.create()
                .displayName("Area Chart")
                .iconImage(NodeIcons.getImage(AreaChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // An empty category list; it is set on the x axis after the axis is
                        // wrapped, so the chart starts with no categories.
                        final ObservableList<String> cat = FXCollections.observableArrayList();

                        final CategoryAxis xaxis
                                = CategoryAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        // Both axes are wrapped in Elements because they belong to the chart as
                        // separate parts. The chart itself is returned unwrapped, like every other
                        // built node.
                        Element.create(xaxis);
                        xaxis.setCategories(cat);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<String, Number>> nodata
                                = FXCollections.<XYChart.Series<String, Number>>observableArrayList();
                        // The raw constructor takes the string-category x axis and number y axis
                        // with an empty series list. The chart gets the fixed id "AreaChart", not
                        // one from the project.
                        final AreaChart<?, ?> areachart = new AreaChart(xaxis, yaxis, nodata);
                        areachart.setId("AreaChart");

                        return areachart;
                    }
                }).build();

        areaChartItemXY = ElementLibraryItem.create()
                .displayName("Area Chart (NxN)")
                .iconImage(NodeIcons.getImage(AreaChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // The NxN variant uses number axes on both sides, so data pairs two
                        // numbers instead of a category and a number.
                        final NumberAxis xaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<Number, Number>> nodata
                                = FXCollections.<XYChart.Series<Number, Number>>observableArrayList();
                        // Empty series list again; the fixed id is "AreaChartNxN".
                        final AreaChart<?, ?> areachart = new AreaChart(xaxis, yaxis, nodata);
                        areachart.setId("AreaChartNxN");

                        return areachart;
                    }
                }).build();

        bubbleChartItem = ElementLibraryItem.create()
                .displayName("Bubble Chart")
                .iconImage(NodeIcons.getImage(BubbleChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<XYChart.Series<Number, Number>> bubbleData = FXCollections.observableArrayList();

                        final NumberAxis xaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<Number, Number>> nodata
                                = FXCollections.<XYChart.Series<Number, Number>>observableArrayList();
                        // A bubble chart always takes two number axes, so this item has no
                        // category-axis variant. The fixed id is "BubbleChart".
                        final BubbleChart<?, ?> bubbleChart = new BubbleChart(xaxis, yaxis, nodata);
                        bubbleChart.setId("BubbleChart");

                        return bubbleChart;
                    }
                }).build();

        lineChartItem = ElementLibraryItem.create()
                .displayName("Line Chart")
                .iconImage(NodeIcons.getImage(LineChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<String> cat = FXCollections.observableArrayList();

                        final CategoryAxis xaxis
                                = CategoryAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);
                        xaxis.setCategories(cat);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<String, Number>> nodata
                                = FXCollections.<XYChart.Series<String, Number>>observableArrayList();
                        // Category-axis line chart with the fixed id "LineChart".
                        final LineChart<?, ?> linechart = new LineChart(xaxis, yaxis, nodata);
                        linechart.setId("LineChart");

                        return linechart;
                    }
                }).build();

        lineChartItemXY = ElementLibraryItem.create()
                .displayName("Line Chart (NxN)")
                .iconImage(NodeIcons.getImage(LineChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final NumberAxis xaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<Number, Number>> nodata
                                = FXCollections.<XYChart.Series<Number, Number>>observableArrayList();
                        // Number-axis line chart with the fixed id "LineChartNxN".
                        final LineChart<?, ?> linechart = new LineChart(xaxis, yaxis, nodata);
                        linechart.setId("LineChartNxN");

                        return linechart;
                    }
                }).build();

        scatterChartItem = ElementLibraryItem.create()
                .displayName("Scatter Chart")
                .iconImage(NodeIcons.getImage(ScatterChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<String> cat = FXCollections.observableArrayList();

                        final CategoryAxis xaxis
                                = CategoryAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);
                        xaxis.setCategories(cat);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<String, Number>> nodata
                                = FXCollections.<XYChart.Series<String, Number>>observableArrayList();
                        // Category-axis scatter chart with the fixed id "ScatterChart".
                        final ScatterChart<?, ?> scatterchart = new ScatterChart(xaxis, yaxis, nodata);
                        scatterchart.setId("ScatterChart");

                        return scatterchart;
                    }
                }).build();

        scatterChartItemXY = ElementLibraryItem.create()
                .displayName("Scatter Chart (NxN)")
                .iconImage(NodeIcons.getImage(ScatterChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final NumberAxis xaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<Number, Number>> nodata
                                = FXCollections.<XYChart.Series<Number, Number>>observableArrayList();
                        // Number-axis scatter chart with the fixed id "ScatterChartNxN".
                        final ScatterChart<?, ?> scatterchart = new ScatterChart(xaxis, yaxis, nodata);
                        scatterchart.setId("ScatterChartNxN");

                        return scatterchart;
                    }
                }).build();

        final ElementLibraryItem barChartItem = ElementLibraryItem.create()
                .displayName("Bar Chart")
                .iconImage(NodeIcons.getImage(BarChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<String> cat = FXCollections.observableArrayList();

                        final CategoryAxis xaxis
                                = CategoryAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);
                        xaxis.setCategories(cat);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<String, Number>> nodata
                                = FXCollections.<XYChart.Series<String, Number>>observableArrayList();
                        // Empty bar chart on a category axis. Its id comes from the project with
                        // base "barChart", unlike the fixed ids of the area, line and scatter
                        // charts.
                        final BarChart<?, ?> barchart = new BarChart(xaxis, yaxis, nodata);
                        barchart.setId(Utils.getUniqueID(project, "barChart"));

                        return barchart;
                    }
                }).build();

        stackedAreaChartItem = ElementLibraryItem.create()
                .displayName("Stacked Area Chart")
                .iconImage(NodeIcons.getImage(StackedAreaChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<XYChart.Series<Number, Number>> areaChartData = FXCollections.observableArrayList();

                        final NumberAxis xaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<Number, Number>> nodata
                                = FXCollections.<XYChart.Series<Number, Number>>observableArrayList();
                        // Stacked area chart on two number axes, with a project id from base
                        // "stackedAreaChart".
                        final StackedAreaChart<?, ?> barchart = new StackedAreaChart(xaxis, yaxis, nodata);
                        barchart.setId(Utils.getUniqueID(project, "stackedAreaChart"));

                        return barchart;
                    }
                }).build();

        stackedBarChartItem = ElementLibraryItem.create()
                .displayName("Stacked Bar Chart")
                .iconImage(NodeIcons.getImage(StackedBarChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<String> cat = FXCollections.observableArrayList();

                        final CategoryAxis xaxis
                                = CategoryAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "xAxis"))
                                .build();
                        Element.create(xaxis);
                        xaxis.setCategories(cat);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create()
                                .id(Utils.getUniqueID(project, "yAxis"))
                                .build();
                        Element.create(yaxis);

                        final ObservableList<XYChart.Series<String, Number>> nodata
                                = FXCollections.<XYChart.Series<String, Number>>observableArrayList();
                        // Stacked bar chart on a category x axis, with a project id from base
                        // "stackedBarChart".
                        final StackedBarChart<?, ?> barchart = new StackedBarChart(xaxis, yaxis, nodata);
                        barchart.setId(Utils.getUniqueID(project, "stackedBarChart"));

                        return barchart;
                    }
                }).build();

        final ElementLibraryItem pieChartItem = ElementLibraryItem.create()
                .displayName("Pie Chart")
                .iconImage(NodeIcons.getImage(PieChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<PieChart.Data> data = FXCollections.observableArrayList();

                        // A pie chart has no axes; it starts with an empty data list and the fixed
                        // id "PieChart".
                        final PieChart piechart = new PieChart(data);
                        piechart.setId("PieChart");

                        return piechart;
                    }
                }).build();

        // Alphabetical by display name, with each NxN variant after its category-axis version.
        CHARTS = LibraryCategory.create()
                .displayName("Charts")
                .items(
                        areaChartItem,
                        areaChartItemXY,
                        barChartItem,
                        bubbleChartItem,
                        lineChartItem,
                        lineChartItemXY,
                        pieChartItem,
                        scatterChartItem,
                        scatterChartItemXY,
                        stackedAreaChartItem,
                        stackedBarChartItem
                ).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="popup controls">
        // <editor-fold defaultstate="collapsed" desc="tooltip">
        tooltipItem =
                ComponentLibraryItem.create()
                .displayName("Tooltip")
                .iconImage(NodeIcons.getImage(Tooltip.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public Tooltip build(Project project) {
                        final String id = Utils.getUniqueID(project, "tooltip");
                        final Tooltip tip = new Tooltip(Utils.getI18N().getString("library.tooltip.empty"));
                        tip.setId(id);
                        return tip;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        // The visual pairs the icon with the same empty-tooltip text the built
                        // tooltip shows. tooltipItem is read at call time, after it is assigned.
                        return HBoxBuilder.create()
                                .spacing(10.0)
                                .children(tooltipItem.getIcon(),
                                        TextBuilder.create().text(Utils.getI18N().getString("library.tooltip.empty")).build()).build();
                    }
                })
                .mimeType("application/fx-tooltip")
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="context menu">
        contextMenuItem =
                ComponentLibraryItem.create()
                .displayName("Context Menu")
                .iconImage(NodeIcons.getImage(ContextMenu.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public ContextMenu build(Project project) {
                        // The two ids use different bases, contextMenu and menuItem, so they
                        // cannot clash and no exclusion list is needed.
                        final String id = Utils.getUniqueID(project, "contextMenu");
                        final String mid = Utils.getUniqueID(project, "menuItem");
                        final ContextMenu menu = new ContextMenu();
                        menu.setId(id);
                        // The menu gets one unspecified-action item so it is not empty when shown.
                        menu.getItems().add(MenuItemBuilder.create().id(mid).mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                text(Utils.getI18N().getString("library.unspecified.action")).build());
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        return HBoxBuilder.create()
                                .spacing(10.0)
                                .children(contextMenuItem.getIcon(),
                                        TextBuilder.create().text("Context Menu").build()).build();
                    }
                })
                .mimeType("application/fx-context-menu")
                .build();
        // </editor-fold>
        POPUP_CONTROLS =
                LibraryCategory.create()
                .displayName("Popup Controls")
                .items(
                        contextMenuItem,
                        tooltipItem
                )
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="menu content">
        // <editor-fold defaultstate="collapsed" desc="menu item">
        menuItemItem =
                ComponentLibraryItem.create()
                .displayName("Menu Item")
                .iconImage(NodeIcons.getImage(MenuItem.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public MenuItem build(Project project) {
                        // The menu item is returned bare, with no parent menu; where it ends up is
                        // left to whatever receives the transfer.
                        final String mid = Utils.getUniqueID(project, "menuItem");
                        final MenuItem menu = MenuItemBuilder.create().id(mid).mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                text(Utils.getI18N().getString("library.unspecified.action")).build();
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        return TextBuilder.create().text("Menu Item").build();
                    }
                })
                .mimeType("application/fx-menu-item")
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="separator menu item">
        separatorMenuItemItem =
                ComponentLibraryItem.create()
                .displayName("Separator Menu Item")
                .iconImage(NodeIcons.getImage(SeparatorMenuItem.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public MenuItem build(Project project) {
                        // A separator has no text and gets no id from the project.
                        final SeparatorMenuItem menu = SeparatorMenuItemBuilder.create().mnemonicParsing(DEFAULT_MNEMONIC_PARSING). build();
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        return TextBuilder.create().text("Separator Menu Item").build();
                    }
                })
                .mimeType("application/fx-menu-item")
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="check menu item">
        checkMenuItemItem =
                ComponentLibraryItem.create()
                .displayName("Check Menu Item")
                .iconImage(NodeIcons.getImage(CheckMenuItem.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public MenuItem build(Project project) {
                        // The check menu item keeps the default unselected state.
                        final String mid = Utils.getUniqueID(project, "checkMenuItem");
                        final MenuItem menu = CheckMenuItemBuilder.create().
                                text(Utils.getI18N(). getString("library.unspecified.action")).mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                id(mid).
                                build();
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        return TextBuilder.create().text("Check Menu Item").build();
                    }
                })
                .mimeType("application/fx-menu-item")
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="radio menu item">
        radioMenuItemItem =
                ComponentLibraryItem.create()
                .displayName("Radio Menu Item")
                .iconImage(NodeIcons.getImage(RadioMenuItem.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public MenuItem build(Project project) {
                        final String mid = Utils.getUniqueID(project, "radioMenuItem");
                        final MenuItem menu = RadioMenuItemBuilder.create().
                                text(Utils.getI18N().getString("library.unspecified.action")).
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                id(mid).
                                build();
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        return TextBuilder.create().text("Radio Menu Item").build();
                    }
                })
                .mimeType("application/fx-menu-item")
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="custom menu item">
        customMenuItemItem =
                ComponentLibraryItem.create()
                .displayName("Custom Menu Item")
                .iconImage(NodeIcons.getImage(CustomMenuItem.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public MenuItem build(Project project) {
                        // The custom item's content is a "Click Me" check box wrapped in an
                        // Element. The element's node, not the raw builder result, is used as
                        // content.
                        final Element e = Element.create(
                                CheckBoxBuilder.create().
                                id(Utils.getUniqueID(project, "checkBox")).
                                text("Click Me").
                                build());
                        final String mid = Utils.getUniqueID(project, "customMenuItem");
                        final MenuItem menu =
                                CustomMenuItemBuilder.create().
                                content(e.getNode()).
                                text (Utils.getI18N().getString("library.unspecified.action")).
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                id(mid).
                                build();
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        return TextBuilder.create().text("Custom Menu Item").build();
                    }
                })
                .mimeType("application/fx-menu-item")
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="menu">
        menuItem =
                ComponentLibraryItem.create()
                .displayName("Menu")
                .iconImage(NodeIcons.getImage(Menu.class))
                .builder(new ComponentBuilder() {

                    @Override
                    public Menu build(Project project) {
                        // The inner item (base menuItem) and the menu (base menu) use different
                        // bases, so two independent getUniqueID calls cannot collide.
                        final String mid = Utils.getUniqueID(project, "menuItem");
                        final MenuItem i =
                                MenuItemBuilder.create().id(mid).mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                text(Utils.getI18N().getString("library.action1")).
                                build();

                        final String id = Utils.getUniqueID(project, "menu");
                        final Menu menu =
                                MenuBuilder.create().
                                id(id).
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                text(Utils.getI18N().getString("library.unspecified.menu")).
                                items(i).
                                build();
                        return menu;
                    }

                    @Override
                    public Node createVisual(Project project) {
                        // As with the tab and tooltip items, the visual is the icon next to a text
                        // label, and menuItem is read at call time.
                        return HBoxBuilder.create()
                                .spacing(10.0)
                                .children(menuItem.getIcon(),
                                        TextBuilder.create().text("Menu").build()).build();
                    }
                })
                .mimeType("application/fx-menu")
                .build();
        // </editor-fold>
        MENU_CONTENT =
                LibraryCategory.create()
                .displayName("Menu Content")
                .items(
                        checkMenuItemItem,
                        customMenuItemItem,
                        menuItem,
                        menuItemItem,
                        radioMenuItemItem,
                        separatorMenuItemItem
                )
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="polyline">
        final ElementLibraryItem polylineItem
                = ElementLibraryItem.create()
                .displayName("Polyline")
                .iconImage(NodeIcons.getImage(Polyline.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // Four points with the last equal to the first draw a closed triangle
                        // outline: top edge at y = -40 from x = -50 to 50, apex at (0, +60) below
                        // it. A polyline is not closed by itself, hence the repeated point.
                        return PolylineBuilder.create()
                                .id(Utils.getUniqueID(project, "polyline"))
                                .points(
                                        -50.0, -40.0,
                                        +50.0, -40.0,
                                        +0.0, +60.0,
                                        -50.0, -40.0)
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .build();
                    }
                }).build();

        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="quad curve">
        final ElementLibraryItem quadCurveItem
                = ElementLibraryItem.create()
                .displayName("Quadratic Curve")
                .iconImage(NodeIcons.getImage(QuadCurve.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ScreenData screen = project.getScreenData();
                        // From (-50, 0) to (50, 0), the control point at (-50, -100) pulls the
                        // curve up and toward the left end.
                        return QuadCurveBuilder.create()
                                .id(Utils.getUniqueID(project, "quadCurve"))
                                .startX(-50.0)
                                .startY(0.0)
                                .controlX(-50.0)
                                .controlY(-100.0)
                                .endX(50.0)
                                .endY(0.0)
                                .fill(screen.getFillColor())
                                .stroke(screen.getForegroundColor())
                                .strokeType(StrokeType.INSIDE)
                                .build();
                    }
                }).build();

        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="bar chart">
        final ElementLibraryItem sampleBarChartItem = ElementLibraryItem.create()
                .displayName("Sample Bar Chart")
                .iconImage(NodeIcons.getImage(BarChart.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final ObservableList<String> cat = FXCollections.observableArrayList();

                        // The empty category list set on the x axis here is replaced by
                        // createChart with the three year categories.
                        final CategoryAxis xaxis
                                = CategoryAxisBuilder.create().
                                id(Utils.getUniqueID(project, "xAxis")).
                                build();
                        Element.create(xaxis);
                        xaxis.setCategories(cat);

                        final NumberAxis yaxis
                                = NumberAxisBuilder.create().
                                id(Utils.getUniqueID(project, "yAxis")).
                                build();
                        Element.create(yaxis);

                        // createChart receives the axes already wrapped in Elements and fills the
                        // chart with three sample series before the id is set.
                        final BarChart<?, ?> barchart = createChart(xaxis, yaxis);
                        barchart.setId(Utils.getUniqueID(project, "barChart"));

                        return barchart;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="menu bar">
        final ElementLibraryItem testMenuBarItem
                = ElementLibraryItem.create()
                .displayName("MenuBar Sample")
                .iconImage(NodeIcons.getImage(MenuBar.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // These menus get fixed ids ("fileMenu", "editMenu", "helpMenu") instead
                        // of ids from the project.
                        final Menu fileMenu
                                =
                                MenuBuilder.create().
                                text("File").
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                id("fileMenu").
                                build();

                        final Menu editMenu
                                =
                                MenuBuilder.create().
                                text("Edit").
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                id("editMenu").
                                build();

                        final Menu helpMenu
                                =
                                MenuBuilder.create().
                                text("Help").
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                id("helpMenu").
                                build();

                        fileMenu.getItems().add(
                                new MenuItem("Open...")
                        );

                        // A nested Open Recent submenu with two entries, followed by Save, Save As
                        // and a selected Automatic Save check item between separators.
                        fileMenu.getItems().add(
                                MenuBuilder.create()
                                .text("Open Recent...")
                                .items(
                                        MenuItemBuilder.create().text("File1").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build(),
                                        MenuItemBuilder.create().text("File2").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build()
                                )
                                .build()
                        );
                        fileMenu.getItems().add(SeparatorMenuItemBuilder.create().mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());

                        fileMenu.getItems().add(MenuItemBuilder.create().text("Save").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());

                        fileMenu.getItems().add(MenuItemBuilder.create().text("Save As...").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());
                        
                                

                        fileMenu.getItems().add(SeparatorMenuItemBuilder.create().mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());

                        fileMenu.getItems().add(
                                CheckMenuItemBuilder.create()
                                .text("Automatic Save")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .selected(true)
                                .build()
                        );
                        fileMenu.setMnemonicParsing(DEFAULT_MNEMONIC_PARSING);

                        // A 5 by 5 azure square used as the About item's graphic; it is wrapped in
                        // an Element because it is a node inside the menu.
                        final Node graphics = RectangleBuilder.create()
                                .width(5.0)
                                .height(5.0)
                                .stroke(Color.BLACK)
                                .strokeWidth(1.0)
                                .fill(Color.AZURE)
                                .build();
                        Element.create(graphics);

                        helpMenu.getItems().add(
                                MenuItemBuilder.create()
                                .graphic(graphics)
                                .text("About")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .id("about")
                                .build());
                        helpMenu.setMnemonicParsing(DEFAULT_MNEMONIC_PARSING);

                        editMenu.getItems().add(MenuItemBuilder.create().text("Copy").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());
                        editMenu.getItems().add(MenuItemBuilder.create().text("Paste").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());

                        editMenu.getItems().add(MenuItemBuilder.create().text("Delete").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build());

                        // Submenus three levels deep: Edit, then Select, then Table, with All
                        // Columns and All Rows at the bottom level.
                        editMenu.getItems().add(
                                MenuBuilder.create()
                                .text("Select")
                                .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                .items(
                                        MenuItemBuilder.create().text("All").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build(),
                                        MenuItemBuilder.create().text("None").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build(),
                                        MenuBuilder.create()
                                        .text("Table")
                                        .mnemonicParsing(DEFAULT_MNEMONIC_PARSING)
                                        .items(
                                                MenuItemBuilder.create().text("All Columns").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build(),
                                                MenuItemBuilder.create().text("All Rows").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build()
                                        )
                                        .build()
                                )
                                .build());
                        // The slider and its anchor pane are each wrapped in an Element, and the
                        // pane becomes the content of a custom menu item. hideOnClick closes the
                        // menu after a click on it.
                        final Node slider
                                = SliderBuilder.create().
                                id(Utils.getUniqueID(project, "slider")).
                                build();
                        Element.create(slider);
                        final Node node
                                = AnchorPaneBuilder.create().
                                id(Utils.getUniqueID(project, "anchorPane")).
                                children(slider).
                                build();
                        Element.create(node);
                        final CustomMenuItem customMenu =
                                CustomMenuItemBuilder.create().
                                mnemonicParsing(DEFAULT_MNEMONIC_PARSING).
                                content(node).
                                hideOnClick(true).
                                build();

                        helpMenu.getItems().add(customMenu);
                        // Only the menu bar itself takes an id from the project here.
                        return
                                MenuBarBuilder.create().
                                id(Utils.getUniqueID(project, "menuBar")).
                                menus(fileMenu, editMenu, helpMenu).
                                build();
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="shared context menus">
        final ElementLibraryItem sampleSharedContextMenu = ElementLibraryItem.create()
                .displayName("Shared Context Menu Sample")
                .iconImage(NodeIcons.getImage(ContextMenu.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // One context menu object is set on all three tool bars, so every bar
                        // offers the same red, green and blue actions. tp1 is likewise shared by
                        // the first two bars.
                        final ContextMenu context
                                = ContextMenuBuilder.create().items(
                                        MenuItemBuilder.create().text("red").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build(),
                                        MenuItemBuilder.create().text("green").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build(),
                                        MenuItemBuilder.create().text("blue").mnemonicParsing(DEFAULT_MNEMONIC_PARSING).build()
                                ).build();
                        final Tooltip tp1 = TooltipBuilder.create().text("Color Bar").build();
                        final Tooltip tp2 = TooltipBuilder.create().text("No Bar").build();
                        final Rectangle rect1 = RectangleBuilder.create().width(16.0).height(16.0).fill(Color.RED).build();
                        final Rectangle rect2 = RectangleBuilder.create().width(16.0).height(16.0).fill(Color.GREEN).build();
                        final Rectangle rect3 = RectangleBuilder.create().width(16.0).height(16.0).fill(Color.BLUE).build();
                        final ToolBar tb1 = ToolBarBuilder.create().items(rect1, rect2, rect3).contextMenu(context).tooltip(tp1).build();
                        final Circle circ1 = CircleBuilder.create().radius(8.0).fill(Color.RED).build();
                        final Circle circ2 = CircleBuilder.create().radius(8.0).fill(Color.GREEN).build();
                        final Circle circ3 = CircleBuilder.create().radius(8.0).fill(Color.BLUE).build();
                        final ToolBar tb2 = ToolBarBuilder.create().items(circ1, circ2, circ3).orientation(Orientation.VERTICAL).contextMenu(context).tooltip(tp1).build();
                        final ToolBar tb3 = ToolBarBuilder.create().contextMenu(context).tooltip(tp2).build();
                        final AnchorPane ap = new AnchorPane();

                        ap.getChildren().addAll(tb1, tb2, tb3);
                        // tb1 spans the top from x = 30 to 2 px from the right edge. tb2 runs down
                        // the left from y = 30 to 2 px above the bottom. That leaves a 30 by 30
                        // corner for tb3.
                        AnchorPane.setTopAnchor(tb1, 2.0);
                        AnchorPane.setRightAnchor(tb1, 2.0);
                        AnchorPane.setLeftAnchor(tb1, 30.0);
                        AnchorPane.setLeftAnchor(tb2, 2.0);
                        AnchorPane.setTopAnchor(tb2, 30.0);
                        AnchorPane.setBottomAnchor(tb2, 2.0);
                        AnchorPane.setTopAnchor(tb3, 2.0);
                        AnchorPane.setLeftAnchor(tb3, 2.0);
                        // tb3 sits at (2, 2) with a 26 by 26 size, so it ends at 28 and fits
                        // inside the 30 px corner without touching the other bars.
                        tb3.setPrefSize(26.0, 26.0);

                        ap.setPrefSize(200.0, 150.0);
                        ap.setId(Utils.getUniqueID(project, "sample"));

                        // Each bar and swatch gets an Element, and its id is set through the
                        // returned element using distinct bases (hbar, vbar, cbar, hred and so
                        // on).
                        Element.create(tb1).setId(Utils.getUniqueID(project, "hbar"));
                        Element.create(tb2).setId(Utils.getUniqueID(project, "vbar"));
                        Element.create(tb3).setId(Utils.getUniqueID(project, "cbar"));
                        Element.create(rect1).setId(Utils.getUniqueID(project, "hred"));
                        Element.create(rect2).setId(Utils.getUniqueID(project, "hgreen"));
                        Element.create(rect3).setId(Utils.getUniqueID(project, "hblue"));
                        Element.create(circ1).setId(Utils.getUniqueID(project, "vred"));
                        Element.create(circ2).setId(Utils.getUniqueID(project, "vgreen"));
                        Element.create(circ3).setId(Utils.getUniqueID(project, "vblue"));

                        return ap;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="list view item">
        final ElementLibraryItem sampleListViewItem = ElementLibraryItem.create()
                .displayName("List View Sample")
                .iconImage(NodeIcons.getImage(ListView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // The list holds nodes, not strings, so each row is a small HBox built by
                        // addListViewItem.
                        final ListView<Node> listView
                                = ListViewBuilder.<Node>create()
                                .id(Utils.getUniqueID(project, "listViewSample"))
                                .build();
                        // Three rows, each with a 16 px color swatch and a label. The last
                        // argument is the suffix for the row's id bases, for example "rectred" and
                        // "labelred".
                        addListViewItem(project, listView, Color.RED , "Red",     "red"  );
                        addListViewItem(project, listView, Color.GREEN , "Green", "green");
                        addListViewItem(project, listView, Color.BLUE , "Blue",   "blue" );
                        return listView;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="tree view item">
        final ElementLibraryItem sampleTreeViewItem = ElementLibraryItem.create()
                .displayName("Tree View Sample")
                .iconImage(NodeIcons.getImage(TreeView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final TreeView<Object> treeView
                                = TreeViewBuilder
                                .create()
                                .id(Utils.getUniqueID(project, "treeViewSample"))
                                .build();

                        // Three 16 px squares serve as the values of the branch items.
                        final Rectangle r = RectangleBuilder.create().width(16.0).height(16.0).fill(Color.RED  ).id(Utils.getUniqueID(project, "red"  )).build();
                        final Rectangle g = RectangleBuilder.create().width(16.0).height(16.0).fill(Color.GREEN).id(Utils.getUniqueID(project, "green")).build();
                        final Rectangle b = RectangleBuilder.create().width(16.0).height(16.0).fill(Color.BLUE ).id(Utils.getUniqueID(project, "blue" )).build();
                        
                        // Nine 8 px circles, one per leaf graphic, three of each color.
                        final Circle cr1 = CircleBuilder.create().radius(8.0).fill(Color.RED  ).id(Utils.getUniqueID(project, "red"  )).build();
                        final Circle cg1 = CircleBuilder.create().radius(8.0).fill(Color.GREEN).id(Utils.getUniqueID(project, "green")).build();
                        final Circle cb1 = CircleBuilder.create().radius(8.0).fill(Color.BLUE ).id(Utils.getUniqueID(project, "blue" )).build();
                        final Circle cr2 = CircleBuilder.create().radius(8.0).fill(Color.RED  ).id(Utils.getUniqueID(project, "red"  )).build();
                        final Circle cg2 = CircleBuilder.create().radius(8.0).fill(Color.GREEN).id(Utils.getUniqueID(project, "green")).build();
                        final Circle cb2 = CircleBuilder.create().radius(8.0).fill(Color.BLUE ).id(Utils.getUniqueID(project, "blue" )).build();
                        final Circle cr3 = CircleBuilder.create().radius(8.0).fill(Color.RED  ).id(Utils.getUniqueID(project, "red"  )).build();
                        final Circle cg3 = CircleBuilder.create().radius(8.0).fill(Color.GREEN).id(Utils.getUniqueID(project, "green")).build();
                        final Circle cb3 = CircleBuilder.create().radius(8.0).fill(Color.BLUE ).id(Utils.getUniqueID(project, "blue" )).build();

                        final TreeItem<Object> t11 = new TreeItem<Object>(r);
                        final TreeItem<Object> t12 = new TreeItem<Object>(g);
                        final TreeItem<Object> t13 = new TreeItem<Object>(b);
                        
                        // Each leaf shows its channel value as text with a circle graphic. Under
                        // the red square the leaves read red=255, green=0, blue=0; the green and
                        // blue branches follow the same pattern.
                        final TreeItem<Object> t111 = new TreeItem<Object>("red=255"  , cr1); 
                        final TreeItem<Object> t112 = new TreeItem<Object>("green=0"  , cg1); 
                        final TreeItem<Object> t113 = new TreeItem<Object>("blue=0"   , cb1); 

                        final TreeItem<Object> t121 = new TreeItem<Object>("red=0"    , cr2); 
                        final TreeItem<Object> t122 = new TreeItem<Object>("green=255", cg2); 
                        final TreeItem<Object> t123 = new TreeItem<Object>("blue=0"   , cb2); 

                        final TreeItem<Object> t131 = new TreeItem<Object>("red=0"    , cr3); 
                        final TreeItem<Object> t132 = new TreeItem<Object>("green=0"  , cg3); 
                        final TreeItem<Object> t133 = new TreeItem<Object>("blue=255" , cb3); 

                        // The root holds the three color branches, each with three leaves.
                        final TreeItem<Object> t1  = new TreeItem<Object>("colors");
                        
                        t11.getChildren().add(t111);
                        t11.getChildren().add(t112);
                        t11.getChildren().add(t113);
                        t12.getChildren().add(t121);
                        t12.getChildren().add(t122);
                        t12.getChildren().add(t123);
                        t13.getChildren().add(t131);
                        t13.getChildren().add(t132);
                        t13.getChildren().add(t133);
                                
                        t1.getChildren().add(t11);
                        t1.getChildren().add(t12);
                        t1.getChildren().add(t13);
                        
                        // Only the node graphics and values get Elements; the TreeItems are not
                        // nodes and are not wrapped.
                        Element.create(r  );
                        Element.create(g  );
                        Element.create(b  );
                        Element.create(cr1);
                        Element.create(cg1);
                        Element.create(cb1);
                        Element.create(cr2);
                        Element.create(cg2);
                        Element.create(cb2);
                        Element.create(cr3);
                        Element.create(cg3);
                        Element.create(cb3);
                        
                        // The root is set after the whole tree is assembled, so the view receives
                        // it complete.
                        treeView.setRoot(t1);
                        
                        return treeView;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="table view item">
        final ElementLibraryItem sampleTableViewItem = ElementLibraryItem.create()
                .displayName("Table View Sample")
                .iconImage(NodeIcons.getImage(TableView.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        final TableView<Object> table =
                                TableViewBuilder.create().
                                id(Utils.getUniqueID(project, "tableView")).
                                prefWidth(550.0).
                                prefHeight(200.0).
                                build();
                        // Name is a header over First Name and Last Name. Their cell value
                        // factories read the firstName and lastName properties of row items; the
                        // table has no items, so the cells stay empty.
                        final TableColumn<Object, Object> col1a  = new TableColumn<Object, Object>("First Name");
                        final TableColumn<Object, Object> col1b  = new TableColumn<Object, Object>("Last Name");
                        final TableColumn<Object, ?> col1    = new TableColumn<Object, Object>("Name");
                        col1a.setCellValueFactory(new PropertyValueFactory<Object, Object>("firstName"));
                        col1b.setCellValueFactory(new PropertyValueFactory<Object, Object>("lastName" ));
                        col1.getColumns().add(col1a);
                        col1.getColumns().add(col1b);
                        final TableColumn<Object, ?> col2    = new TableColumn<Object, Object>("Gender");
                        final TableColumn<Object, ?> col3    = new TableColumn<Object, Object>("Birth Date");
                        final TableColumn<Object, ?> col3a   = new TableColumn<Object, Object>("Day Of Week");
                        final TableColumn<Object, ?> col3b   = new TableColumn<Object, Object>("Date");
                        final TableColumn<Object, ?> col3b1  = new TableColumn<Object, Object>("YY");
                        final TableColumn<Object, ?> col3b2  = new TableColumn<Object, Object>("MM");
                        final TableColumn<Object, ?> col3b3  = new TableColumn<Object, Object>("DD");
                        // The YY column may only be resized between 20 and 100 px.
                        col3b1.setMaxWidth(100.0);
                        col3b1.setMinWidth(20.0);
                        col3b.getColumns().add(col3b1);
                        col3b.getColumns().add(col3b2);
                        col3b.getColumns().add(col3b3);
                        col3.getColumns().add(col3a);
                        col3.getColumns().add(col3b);
                        // Columns are added in the order Name, Birth Date, Gender, so Gender is
                        // last even though it is named col2. Birth Date nests Day Of Week and
                        // Date, and Date nests YY, MM and DD.
                        table.getColumns().add(col1);
                        table.getColumns().add(col3);
                        table.getColumns().add(col2);
                        return table;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="grid pane item">
        final ElementLibraryItem pixGridPaneItem
                = PrefSizedLibraryItem.create()
                .displayName("Grid Pane")
                .iconImage(NodeIcons.getImage(GridPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // Four columns and three rows of 50 px give 200 by 150, matching the
                        // grid's preferred size set just below.
                        final int COLUMNS = 4;
                        final int ROWS = 3;
                        final double PIXS = 50.0;

                        final GridPane gridPane
                                = GridPaneBuilder.create().
                                id(Utils.getUniqueID(project, "gridPane")).
                                alignment(Pos.TOP_LEFT).
                                prefWidth(200.0).
                                prefHeight(150.0).
                                build();

                        // Same loop-plus-one pattern as the 2x3 grid: COLUMNS column constraints
                        // in total, then ROWS row constraints.
                        for (int i = 0; i < COLUMNS - 1; ++i) {
                            final ColumnConstraints col = ColumnConstraintsBuilder.create()
                                    .prefWidth(PIXS)
                                    .minWidth(10.0)
                                    .hgrow(Priority.SOMETIMES)
                                    .build();
                            gridPane.getColumnConstraints().add(col);
                        }
                        final ColumnConstraints col = ColumnConstraintsBuilder.create()
                                .prefWidth(PIXS)
                                .minWidth(10.0)
                                .hgrow(Priority.SOMETIMES)
                                .build();
                        gridPane.getColumnConstraints().add(col);

                        for (int j = 0; j < ROWS - 1; ++j) {
                            final RowConstraints row = RowConstraintsBuilder.create()
                                    .prefHeight(PIXS)
                                    .minHeight(10.0)
                                    .vgrow(Priority.SOMETIMES)
                                    .build();
                            gridPane.getRowConstraints().add(row);
                        }
                        final RowConstraints row = RowConstraintsBuilder.create()
                                .prefHeight(PIXS)
                                .minHeight(10.0)
                                .vgrow(Priority.SOMETIMES)
                                .build();
                        gridPane.getRowConstraints().add(row);

                        return gridPane;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="percent grid pane item">
        final ElementLibraryItem percentGridPaneItem
                = PrefSizedLibraryItem.create()
                .displayName("Grid Pane (%)")
                .iconImage(NodeIcons.getImage(GridPane.class))
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {

                        // Same 4 by 3 layout, but sized by percentages: each column takes 100.0 /
                        // 4 = 25 percent of the width.
                        final int COLUMNS = 4;
                        final int ROWS = 3;
                        final double PIXS = 50.0;

                        final GridPane gridPane
                                = GridPaneBuilder.create().
                                id(Utils.getUniqueID(project, "gridPane")).
                                alignment(Pos.TOP_LEFT).
                                prefWidth(200.0).
                                prefHeight(150.0).
                                build();

                        for (int i = 0; i < COLUMNS - 1; ++i) {
                            final ColumnConstraints col = ColumnConstraintsBuilder.create()
                                    .percentWidth(100.0/COLUMNS)
                                    .minWidth(10.0)
                                    .hgrow(Priority.SOMETIMES)
                                    .build();
                            gridPane.getColumnConstraints().add(col);
                        }
                        final ColumnConstraints col = ColumnConstraintsBuilder.create()
                                .percentWidth(100.0/COLUMNS)
                                .minWidth(10.0)
                                .hgrow(Priority.SOMETIMES)
                                .build();
                        gridPane.getColumnConstraints().add(col);

                        // whole percents: all rows but the last get 100/ROWS, the last takes the remainder
                        for (int j = 0; j < ROWS - 1; ++j) {
                            final RowConstraints row = RowConstraintsBuilder.create()
                                    .percentHeight(100/ROWS)
                                    .minHeight(10.0)
                                    .vgrow(Priority.SOMETIMES)
                                    .build();
                            gridPane.getRowConstraints().add(row);
                        }
                        // With ROWS = 3 the first two rows take 100 / 3 = 33 each, and the last
                        // takes 100 - 33 * 2 = 34, so the rows add up to exactly 100 percent.
                        final RowConstraints row = RowConstraintsBuilder.create()
                                .percentHeight(100 - 100/ROWS * (ROWS-1))
                                .minHeight(10.0)
                                .vgrow(Priority.SOMETIMES)
                                .build();
                        gridPane.getRowConstraints().add(row);

                        return gridPane;
                    }
                }).build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="test gallery">
        P2_COMPONENTS = LibraryCategory.create()
                .displayName("Test")
                .items(
                        testMenuBarItem,
                        pixGridPaneItem,
                        percentGridPaneItem,
                        polylineItem,
                        quadCurveItem,
                        sampleBarChartItem,
                        sampleListViewItem,
                        sampleTableViewItem,
                        sampleTreeViewItem,
                        sampleSharedContextMenu
                )
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="effects">
        final FxLibraryItem blendItem
                = FxLibraryItem.create()
                .displayName("DEV Blend")
                .className(Blend.class.getName())
                .iconImage(EffectIcons.getImage(Blend.class))
                .build();

        // Items made with FxLibraryItem.create carry only the effect's class name and icon,
        // without a preset builder.
        final FxLibraryItem bloomItem
                = FxLibraryItem.create()
                .displayName("Bloom")
                .className(Bloom.class.getName())
                .iconImage(EffectIcons.getImage(Bloom.class))
                .build();

        final FxLibraryItem boxBlurItem
                = FxLibraryItem.create()
                .displayName("Box Blur")
                .className(BoxBlur.class.getName())
                .iconImage(EffectIcons.getImage(BoxBlur.class))
                .build();

        final FxLibraryItem colorAdjustItem
                = FxLibraryItem.create()
                .displayName("Color Adjust")
                .className(ColorAdjust.class.getName())
                .iconImage(EffectIcons.getImage(ColorAdjust.class))
                .build();

        // Factory items also carry a Builder that returns a preconfigured effect. Here it makes a
        // 100 by 100 color input.
        final FxLibraryItem.Factory<ColorInput> colorInputItem = FxLibraryItem.Factory.<ColorInput>create2()
                .displayName("Color Input")
                .iconImage(EffectIcons.getImage(ColorInput.class))
                .className(ColorInput.class.getName())
                .builder(new Builder<ColorInput>() {

                    @Override
                    public ColorInput build() {
                        return ColorInputBuilder.create()
                                .width(100.0)
                                .height(100.0)
                                .build();
                    }
                })
                .build();

        final FxLibraryItem.Factory<ImageInput> imageInputItem = FxLibraryItem.Factory.<ImageInput>create2()
                .displayName("Image Input")
                .iconImage(EffectIcons.getImage(ImageInput.class))
                .className(ImageInput.class.getName())
                .builder(new Builder<ImageInput>() {

                    @Override
                    public ImageInput build() {
                        // The image input is built with defaults and no image.
                        return ImageInputBuilder.create().build();
                    }
                })
                .build();

        final FxLibraryItem displacementMapItem = FxLibraryItem.create()
                .displayName("Displacement Map")
                .className(DisplacementMap.class.getName())
                .iconImage(EffectIcons.getImage(DisplacementMap.class))
                .build();

        final FxLibraryItem.Factory<DropShadow> dropShadowItem = FxLibraryItem.Factory.<DropShadow>create2()
                .displayName("Drop Shadow")
                .iconImage(EffectIcons.getImage(DropShadow.class))
                .className(DropShadow.class.getName())
                .builder(new Builder<DropShadow>() {

                    @Override
                    public DropShadow build() {
                        // Preset shadow offset 5 px right and 5 px down, in mid grey (100, 100,
                        // 100).
                        return DropShadowBuilder.create()
                                .offsetX(5)
                                .offsetY(5)
                                .color(Color.rgb(100, 100, 100))
                                .build();
                    }
                })
                .build();

        final FxLibraryItem gaussianBlurItem = FxLibraryItem.create()
                .displayName("Gaussian Blur")
                .className(GaussianBlur.class.getName())
                .iconImage(EffectIcons.getImage(GaussianBlur.class))
                .build();

        final FxLibraryItem glowItem = FxLibraryItem.create()
                .displayName("Glow")
                .className(Glow.class.getName())
                .iconImage(EffectIcons.getImage(Glow.class))
                .build();

        final FxLibraryItem innerShadowItem = FxLibraryItem.create()
                .displayName("Inner Shadow")
                .className(InnerShadow.class.getName())
                .iconImage(EffectIcons.getImage(InnerShadow.class))
                .build();

        final FxLibraryItem.Factory<Lighting> lightingItem = FxLibraryItem.Factory.<Lighting>create2()
                .displayName("Lighting")
                .iconImage(EffectIcons.getImage(Lighting.class))
                .className(Lighting.class.getName())
                .builder(new Builder<Lighting>() {

                    @Override
                    public Lighting build() {
                        // A distant light at azimuth -135 degrees with surface scale 5 gives the
                        // lighting a preset direction and bump depth.
                        final Light.Distant distantlight = new Light.Distant();
                        distantlight.setAzimuth(-135.0f);
                        return LightingBuilder.create()
                                .light(distantlight)
                                .surfaceScale(5.0)
                                .build();
                    }
                })
                .build();

        final FxLibraryItem motionBlurItem = FxLibraryItem.create()
                .displayName("Motion Blur")
                .className(MotionBlur.class.getName())
                .iconImage(EffectIcons.getImage(MotionBlur.class))
                .build();

        final FxLibraryItem.Factory<PerspectiveTransform> perspectiveTransformItem
                = FxLibraryItem.Factory.<PerspectiveTransform>create2()
                .displayName("Perspective Transform")
                .className(PerspectiveTransform.class.getName())
                .iconImage(EffectIcons.getImage(PerspectiveTransform.class))
                .builder(new Builder<PerspectiveTransform>() {

                    @Override
                    public PerspectiveTransform build() {
                        // The corners map the input onto a shape narrowing to the right. The left
                        // edge runs from y = 10 to 90 (80 px) and the right edge from 40 to 60 (20
                        // px), both 140 px apart in x.
                        PerspectiveTransform pt = new PerspectiveTransform();
                        pt.setUlx(10.0f);
                        pt.setUly(10.0f);
                        pt.setUrx(150.0f);
                        pt.setUry(40.0f);
                        pt.setLrx(150.0f);
                        pt.setLry(60.0f);
                        pt.setLlx(10.0f);
                        pt.setLly(90.0f);
                        return pt;
                    }
                })
                .build();

        final FxLibraryItem reflectionItem = FxLibraryItem.create()
                .displayName("Reflection")
                .className(Reflection.class.getName())
                .iconImage(EffectIcons.getImage(Reflection.class))
                .build();

        final FxLibraryItem sepiaToneItem = FxLibraryItem.create()
                .displayName("Sepia Tone")
                .className(SepiaTone.class.getName())
                .iconImage(EffectIcons.getImage(SepiaTone.class))
                .build();

        final FxLibraryItem.Factory<Shadow> shadowItem = FxLibraryItem.Factory.<Shadow>create2()
                .displayName("Shadow")
                .iconImage(EffectIcons.getImage(Shadow.class))
                .className(Shadow.class.getName())
                .builder(new Builder<Shadow>() {

                    @Override
                    public Shadow build() {
                        // Shadow preset to the same grey as the drop shadow.
                        return ShadowBuilder.create()
                                .color(Color.rgb(100, 100, 100))
                                .build();
                    }
                })
                .build();

        // Alphabetical by display name; the Blend item is absent here and only added in test mode.
        EFFECTS = LibraryCategory.create()
                .displayName("Effects")
                .items(
                        bloomItem,
                        boxBlurItem,
                        colorAdjustItem,
                        displacementMapItem,
                        dropShadowItem,
                        gaussianBlurItem,
                        glowItem,
                        innerShadowItem,
                        lightingItem,
                        motionBlurItem,
                        perspectiveTransformItem,
                        reflectionItem,
                        sepiaToneItem,
                        shadowItem
                )
                .build();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="effects test">
                EFFECTS_TEST = LibraryCategory.create()
                        .displayName("Effects_TEST")
                        .items(
                        blendItem
                        )
                        .build();
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="axis">
        NUMBER_AXIS = ElementLibraryItem.create()
                .displayName("NumberAxis")
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Builds a number axis with a project id from base numberAxis.
                        return NumberAxisBuilder.create().
                                id(Utils.getUniqueID(project, "numberAxis")).
                                build();
                    }
                })
                .build();

        
        CATEGORY_AXIS = ElementLibraryItem.create()
                .displayName("CategoryAxis")
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Builds a category axis with a project id from base categoryAxis.
                        return CategoryAxisBuilder.create().
                                id(Utils.getUniqueID(project, "categoryAxis")).
                                build();
                    }
                })
                .build();
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="media view">
        MEDIA_VIEW = ElementLibraryItem.create()
                .displayName("MediaView")
                .builder(new NodeElementBuilder() {

                    @Override
                    public Node build(Project project) {
                        // Built with builder defaults only: no media and no id.
                        return MediaViewBuilder.create().
                                build();
                    }
                })
                .build();
        // </editor-fold>

        CATEGORIES = FXCollections.observableArrayList(
                CONTAINERS,
                CONTROLS,
                POPUP_CONTROLS,
                MENU_CONTENT,
                MISCELLANEOUS,
                SHAPES,
                CHARTS
        );
        // The test category and the Blend effect are added only when assertions are enabled or
        // unit tests are running; otherwise CATEGORIES keeps its seven entries.
        if (Utils.assertionsEnabled || Utils.isRunningUnitTests()) {
            // Appending works because each category keeps the very list its builder was given.
            // P2_COMPONENTS's list is extended in place with the template items, after its ten
            // test items.
            P2_COMPONENTS.getItems().addAll(TEMPLATES.items);
            CATEGORIES.add(P2_COMPONENTS);
            // Blend is appended after the fourteen regular effects.
            EFFECTS.getItems().addAll(EFFECTS_TEST.getItems());
        }
    }
    /**
     * The list given at construction, stored without copying, so changes made through getItems are
     * seen by every holder of this category.
     */
    private final List<LibraryItem> items;

    /**
     * Returns the live list, not a copy; callers that add to it, as the static block does, change
     * the category itself.
     */
    public List<LibraryItem> getItems() {
        return items;
    }
    
    /**
     * Package-private; outside code gets categories through create() and the XBuilder.
     */
    LibraryCategory(IconFactory iconFactory, String displayName, String hint, final List<LibraryItem> items) {
        super(iconFactory, displayName, hint);
        this.items = items;
    }

    /**
     * The builder is generic over its own subtype so the chained setters inherited from
     * LibraryItem.XBuilder keep returning the subtype.
     */
    public static class XBuilder<B extends LibraryCategory.XBuilder<B>> extends LibraryItem.XBuilder<B> {

        private List<LibraryItem> items;

        private XBuilder() {
        }

        /**
         * The varargs form turns its array into a list through Utils.newList before storing it, so
         * the category gets a List rather than an array view.
         */
        public B items(final LibraryItem... items) {
            return items(Utils.newList(Arrays.asList(items)));
        }

        /**
         * The given list itself is stored; the TEMPLATES category keeps the same templateItems
         * list filled in the static block.
         */
        public B items(final List<LibraryItem> items) {
            this.items = items;
            return self();
        }

        /**
         * Builds with whatever fields were set; if items was never called, the category's list is
         * null.
         */
        public LibraryCategory build() {
            return new LibraryCategory(iconFactory, displayName, hint, items);
        }
    }

    /**
     * Returns a raw builder so callers can chain setters without naming a type argument.
     */
    public static LibraryCategory.XBuilder<?> create() {
        return new XBuilder();
    }

    /**
     * Draws an id that avoids both the project and the given list, then records it in the list.
     * Calls sharing one list within a build therefore never repeat: if base "menuItem" first
     * yields A, the next call excludes A and yields another id. The list must be mutable.
     */
    static String getUniqueID(Project project, String base, List<String> exclusion) {
        final String id = Utils.getUniqueID(project, base, exclusion);
        exclusion.add(id);
        return id;
    }

    /**
     * Builds one list row: an HBox holding a 16 by 16 swatch and a label. All three nodes get ids
     * from the project with the base suffix (for example "hboxred") and are wrapped in Elements
     * before the box is added to the view.
     */
    static void addListViewItem(Project project, ListView<Node> view, Paint color, String text, String base) {
        final Rectangle rect = RectangleBuilder.create().fill(color).width(16.0).height(16.0).id(Utils.getUniqueID(project, "rect"  + base)).build();
        final Label label    = LabelBuilder.create().text(text).id(Utils.getUniqueID(project, "label" + base)).build();
        final HBox hbox      = HBoxBuilder.create().id(Utils.getUniqueID(project, "hbox"  + base)).build();
        hbox.getChildren().add(rect );
        hbox.getChildren().add(label);
        Element.create(hbox );
        Element.create(rect );
        Element.create(label);
        view.getItems().add(hbox);
    }

    /**
     * Makes a child pane used as content by the scroll, split, tab and titled pane builders. The
     * pane is wrapped in an Element first, then given its size and id. Minimum size 0 lets a
     * parent such as a split pane make it smaller than its preferred size.
     */
    private static AnchorPane getAnchorPane(String id, double w, double h) {
        final AnchorPane ap = new AnchorPane();
        Element.create(ap);
        ap.setPrefHeight(h);
        ap.setPrefWidth(w);
        ap.setMinWidth(0.0);
        ap.setMinHeight(0.0);
        ap.setId(id);
        return ap;
    }

    /**
     * Works out a preferred width and height as a two-element array, index 0 width and index 1
     * height. Values of 0 or below mean "unknown" and are left for the caller to replace. The
     * branch order matters: SplitPane is also a Control, and Control is also a Region.
     */
    private static double[] getPrefSize(final Node node) {
        double prefWidth;
        double prefHeight;
        if (node instanceof SplitPane) {
            prefWidth  = ((SplitPane) node).getPrefWidth();
            prefHeight = ((SplitPane) node).getPrefHeight();
            // An unset preferred size (a negative sentinel) falls back to the split pane's current
            // width or height. That is 0 before the first layout, which leads to the computation
            // below.
            prefWidth  = prefWidth  <= 0.0 ? ((SplitPane) node).getWidth()  : prefWidth;
            prefHeight = prefHeight <= 0.0 ? ((SplitPane) node).getHeight() : prefHeight;
            final double[] computed = {0.0, 0.0};
            if (prefWidth <= 0.0 || prefHeight <= 0.0) {
                int accIndex = 0;
                int maxIndex = 1;
                // accIndex is the axis along which items are placed one after another, and
                // maxIndex the other axis. HORIZONTAL adds widths and takes the tallest height;
                // VERTICAL does the reverse.
                switch (((SplitPane) node).getOrientation()) {
                    case HORIZONTAL:
                        accIndex = 0;
                        maxIndex = 1;
                        break;
                    case VERTICAL:
                        accIndex = 1;
                        maxIndex = 0;
                        break;
                }
                // Recurses into each item. For two horizontal items of 100 by 160 with one
                // divider, computed becomes width 100 + 100 + 10 = 210 and height 160.
                for (Node n : ((SplitPane) node).getItems()) {
                    final double[] dd = getPrefSize(n);
                    computed[accIndex] += dd[accIndex];
                    computed[maxIndex] = Math.max(computed[maxIndex], dd[maxIndex]);
                }
                // Adds 10 px per divider along the placement axis.
                computed[accIndex] += (double) (10 * ((SplitPane) node).getDividers().size());
            }
            // A computed value only replaces a dimension that is still 0 or below; an explicit
            // preferred size wins.
            prefWidth  = prefWidth  <= 0.0 ? Math.max(prefWidth , computed[0]) : prefWidth;
            prefHeight = prefHeight <= 0.0 ? Math.max(prefHeight, computed[1]) : prefHeight;
            // Never below the minimum size set on the split pane.
            prefWidth  = Math.max(prefWidth , ((Control) node).getMinWidth ());
            prefHeight = Math.max(prefHeight, ((Control) node).getMinHeight());
        } else if (node instanceof Control) {
            prefWidth  = ((Control) node).getPrefWidth();
            prefHeight = ((Control) node).getPrefHeight();
            // For other controls an unset width is taken from the control's own computed preferred
            // width. That width is then passed into the height query, so the height can depend on
            // it.
            prefWidth  = prefWidth  <= 0.0 ? Math.max(prefWidth , ((Control) node).  prefWidth(-1.0 )) : prefWidth ;
            prefHeight = prefHeight <= 0.0 ? Math.max(prefHeight, ((Control) node). prefHeight(prefWidth)) : prefHeight;
            prefWidth  = Math.max(prefWidth , ((Control) node).getMinWidth ());
            prefHeight = Math.max(prefHeight, ((Control) node).getMinHeight());
        } else if (node instanceof Region) {
            // Regions (including panes) get no computed fallback. An unset size stays negative,
            // unless the minimum is larger, and the transfer visual then uses its default size.
            prefWidth  = ((Region) node).getPrefWidth();
            prefHeight = ((Region) node).getPrefHeight();
            prefWidth  = Math.max(prefWidth , ((Region) node).getMinWidth ());
            prefHeight = Math.max(prefHeight, ((Region) node).getMinHeight());
        } else if (node instanceof WebView) {
            // Reached only for a WebView that is not a Region. It takes the same
            // preferred-or-minimum rule as regions.
            prefWidth  = ((WebView) node).getPrefWidth();
            prefHeight = ((WebView) node).getPrefHeight();
            prefWidth  = Math.max(prefWidth , ((WebView) node).getMinWidth ());
            prefHeight = Math.max(prefHeight, ((WebView) node).getMinHeight());
        } else {
            // Any other node, such as a shape, uses its local bounds, which already include
            // geometry and stroke.
            prefWidth  = node.getBoundsInLocal().getWidth();
            prefHeight = node.getBoundsInLocal().getHeight();
        }
        return new double[]{prefWidth, prefHeight};
    }

    
    /**
     * Transfer object for PrefSizedLibraryItem. It builds the real node once, then shows a
     * translucent beige box of that node's preferred size instead of the node.
     */
    public static class PrefSizedTransferable extends ElementLibraryItem.ElementItemTransferable {

        /**
         * The built node, cached so createVisual and getData share one instance within a transfer.
         */
        Parent data;
        
        @Override
        public Node createVisual() {
            // createVisual may run first, so it makes sure the node is built before measuring it.
            if (data == null) {
                getData();
            }
            final double[] prefsize = getPrefSize(data);
            double prefWidth  = prefsize[0];
            double prefHeight = prefsize[1];

            // A dimension of 0 or below falls back to 100 wide or 80 tall, so a region with no
            // preferred size still gets a visible 100 by 80 box.
            prefWidth  = prefWidth  <= 0.0 ? 100.0 : prefWidth ;
            prefHeight = prefHeight <= 0.0 ?  80.0 : prefHeight; 

            final Rectangle visual = new Rectangle(prefWidth, prefHeight);

            // The box carries the built node's id and is drawn beige at 0.7 opacity.
            visual.setId(data.getId());
            visual.setFill(Color.BEIGE);
            visual.setOpacity(0.70f);

            return visual;
        }

        @Override
        public Object getData() {
            if (data == null) {
                // Built lazily from the owning item's builder and the transfer's project. The
                // builder must return a Parent; every PrefSizedLibraryItem here builds a pane,
                // region, tab pane or WebView.
                data = (Parent) ((ElementLibraryItem) getItem()).getBuilder().build(getProject());
            }
            return data;
        }    
    }
    
    /**
     * Element item whose transfers use PrefSizedTransferable, for containers and other nodes whose
     * live rendering would be empty or slow to show during a transfer.
     */
    public static class PrefSizedLibraryItem extends ElementLibraryItem {

        protected PrefSizedLibraryItem(IconFactory iconFactory, String displayName, String hint, String className, NodeElementBuilder builder, String mimeType) {
            super(iconFactory, displayName, hint, className, builder, mimeType);
        }

        public static class XBuilder extends ElementLibraryItem.XBuilder<XBuilder> {

            private XBuilder() {
            }

            @Override
            public PrefSizedLibraryItem build() {
                // Passes along the builder, class name and mime type collected by the inherited
                // builder setters.
                return new PrefSizedLibraryItem(iconFactory, displayName, hint, className, getBuilder(), mimeType);
            }
        }

        public static XBuilder create() {
            return new XBuilder();
        }

        @Override
        public Transferable createTransferable(Project project) {
            // A new transferable per call, so each transfer builds and caches its own node for the
            // given project.
            final ElementItemTransferable webViewTransferable = new PrefSizedTransferable(); 
            webViewTransferable.setProject(project);
            webViewTransferable.setItem(this);
            // Every prefsized transfer is labelled application/fx-actor, whatever mime type the
            // item itself was built with.
            webViewTransferable.setMimeType("application/fx-actor");
            return webViewTransferable;
        }

    };

    /**
     * Creates a bar chart with samples data
     *
     * @param xAxis instance of xAxis
     * @param yAxis instance of yAxis
     *
     * @return the sample bar chart
     */
    private static BarChart<String, Number> createChart(final CategoryAxis xAxis, final NumberAxis yAxis) {
        // The years serve both as the axis categories and as the x values of every data point, so
        // each value lands in a known category.
        final String[] years = {"2007", "2008", "2009"};
        final BarChart<String, Number> bc
            = new BarChart<String, Number>(xAxis, yAxis);
        bc.setTitle("Basic BarChart");

        xAxis.setLabel("Year");
        // Replaces any categories the caller set on the axis with the three years.
        xAxis.setCategories(FXCollections.<String>observableArrayList(Arrays.asList(years)));

        yAxis.setLabel("Price");

        final XYChart.Series<String, Number> series1 = new XYChart.Series<String, Number>();
        series1.setName("Data Series 1");
        final XYChart.Series<String, Number> series2 = new XYChart.Series<String, Number>();
        series2.setName("Data Series 2");
        final XYChart.Series<String, Number> series3 = new XYChart.Series<String, Number>();
        series3.setName("Data Series 3");

        // Three series of three values each. For 2009, for example, the bars are 2180, 2450 and
        // 2800, with series 3 highest.
        series1.getData().add(new XYChart.Data<String, Number>(years[0], 567));
        series1.getData().add(new XYChart.Data<String, Number>(years[1], 1292));
        series1.getData().add(new XYChart.Data<String, Number>(years[2], 2180));
        series2.getData().add(new XYChart.Data<String, Number>(years[0], 956));
        series2.getData().add(new XYChart.Data<String, Number>(years[1], 1665));
        series2.getData().add(new XYChart.Data<String, Number>(years[2], 2450));
        series3.getData().add(new XYChart.Data<String, Number>(years[0], 800));
        series3.getData().add(new XYChart.Data<String, Number>(years[1], 1000));
        series3.getData().add(new XYChart.Data<String, Number>(years[2], 2800));
        bc.getData().add(series1);
        bc.getData().add(series2);
        bc.getData().add(series3);

        return bc;
    }


    @KeepUnused
    public static ElementLibraryItem getSplitPaneItem(Orientation orientation) {
        // Both Orientation constants are handled by the switch. The code after it runs only if the
        // switch matches nothing; it then fails the assertion when assertions are on and otherwise
        // returns null.
        assert orientation != null;
        switch (orientation) {
            case HORIZONTAL:
                return splitPaneHorizontalItem;
            case VERTICAL:
                return splitPaneVerticalItem;
        }
        assert false : "unknown orientation: " + orientation;
        return null;
    }

    /**
     * The item's icon as an image, for views that show images rather than nodes: the image of an
     * image icon itself, otherwise a snapshot (transparent background) of the icon node. Null when
     * the item has no icon. Snapshots must be taken on the JavaFX application thread.
     */
    public static Image icon(LibraryItem item) {
        final Node icon = item.getIcon();
        if (icon == null) {
            return null;
        }
        // An ImageView icon whose image is set is returned directly. An ImageView without an image
        // falls through to the snapshot path.
        if (icon instanceof ImageView && ((ImageView) icon).getImage() != null) {
            return ((ImageView) icon).getImage();
        }
        final SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        // Passing null as the target image makes snapshot allocate a new image sized to the node.
        return icon.snapshot(params, null);
    }
}
