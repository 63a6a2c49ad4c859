/*
 * Builds, once when the class is initialized, a static table that maps JavaFX classes to property
 * metadata for an authoring tool. Each entry groups properties into categories, and each property
 * carries a localized hint, an optional constraint and a resolved Prop. A chain of builder objects
 * turns the hand-written declarations into ExtensibleInfo entries. Entries marked tbd then get
 * more properties generated by reflection, and finally every entry copies the missing properties
 * of its nearest ancestor that has an entry. A lookup through find returns the stored entry or,
 * when asked, synthesizes, fills and stores one for an unknown class by the same
 * generate-then-inherit steps, so entries keep changing after construction.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.beans.metadata.ConstraintMetaData;
import com.sun.javafx.beans.metadata.PropertyMetaData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.BubbleChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.StackedAreaChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Cell;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.PasswordField;
import javafx.scene.control.PopupControl;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.ChoiceBoxListCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTreeCell;
import javafx.scene.control.cell.ComboBoxListCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.ComboBoxTreeCell;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.effect.Blend;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.ColorInput;
import javafx.scene.effect.DisplacementMap;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.effect.Glow;
import javafx.scene.effect.ImageInput;
import javafx.scene.effect.InnerShadow;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.effect.MotionBlur;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.effect.Reflection;
import javafx.scene.effect.SepiaTone;
import javafx.scene.effect.Shadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

/**
 * Provides convenient access to Info objects for most JavaFX platform classes.
 */
public class PlatformInfoFactory extends ClassInfoFactory {

    /**
     * Delegates with createIfAbsent set to true, so this overload never returns null. A class
     * without an entry gets one synthesized and stored, and any later call for that class returns
     * that same stored object.
     */
    @Override
    public Info find(Class<?> c) {
        return find(c, true);
    }

    // Gets information associated with class c. If createIfAbsent then always
    // returns a non-null object. Else returns a non-null object if we have
    // information about c else null.
    //
    // If c is absent, a new Info is synthesized from the properties of c and
    // the inherited metadata of its nearest ancestor class with an entry.
    public Info find(Class<?> c, boolean createIfAbsent) {
        // The private field infoMap holds ExtensibleInfo instances, a subclass
        // of Info that can have categories and properties added to it.
        Info info = infoMap.get(c);
        // Hand-declared entries and entries synthesized by earlier calls are both found here. The
        // stored object itself is returned, so every caller that asks for the same class shares
        // one Info.
        if (info != null) {
            return info;
        }
        // With createIfAbsent false, an unknown class yields null and the map is left unchanged,
        // so this form can test for existing metadata without adding anything.
        if (!createIfAbsent) {
            return null;
        }
        // Synthesize an Info for class c, fill it from the class itself and
        // its nearest ancestor's info, then store it in the map.
        ExtensibleInfo clone = synthesizeInfo(c);
        // Generation has to come before inheritInfo. A synthesized info is always incomplete, so
        // completeCategories acts on it, and it drops every name that the nearest ancestor's class
        // also has, which leaves those names to be copied from that ancestor's entry in the next
        // step. Example: for a subclass of Button that adds one readable property, only that one
        // property is generated here, and everything Button's entry holds arrives next.
        completeCategories(clone, c);
        // Copies from the nearest ancestor entry as that entry stands now, including whatever it
        // inherited earlier, so a single copy pass is enough. Entries already stored for
        // subclasses of c are not revisited, so they keep what they inherited before c had an
        // entry.
        inheritInfo(c, clone);
        // The entry is stored only after it has been filled, so lookups never see a half-built
        // entry. From now on it can also serve as the nearest ancestor entry for classes
        // synthesized later.
        infoMap.put(c, clone);
        return clone;
    }

    /**
     * @return the set of all classes we have metadata for.
     */
    Set<Class<?>> classes() {
        // Returns a read-only view of the key set rather than a snapshot, so classes that find
        // synthesizes later also appear in it. Iteration follows the ordering infoMap was created
        // with, Utils.ANCESTOR_ORDER.
        return Collections.unmodifiableSet(infoMap.keySet());
    }

    /**
     * Map from JavaFX classes to their associated ExtensibleInfo instances.
     */
    private static final Map<Class<?>, ExtensibleInfo> infoMap = Utils.newSortedMap(Utils.ANCESTOR_ORDER);

    static {
        // The main map of information is initialized in a helper method.
        makeMap1();
    }

    /**
     * Creates the data that is loaded into the private static field infoMap.
     */
    private static void makeMap1() {
        // Each declaration below follows one pattern: beginInfo(class), then zero or more
        // beginCategory, prop and endCategory groups or a tbd call, then endInfo. An entry reaches
        // the builder's map only at endInfo. Each prop name is resolved against its class with
        // Prop.of as soon as it is declared, and each hint string is looked up once, here during
        // class initialization, so the stored hints keep the text they had at that moment.
        InfoMapBuilder builder = beginInfos();
        // tbd marks the entry incomplete and declares nothing. completeCategories later fills a
        // PROPERTIES category by reflection with Accordion's own readable properties, and
        // propagateInherits adds those of the nearest ancestor entry.
        builder.beginInfo(Accordion.class).tbd().endInfo();
        // Like Accordion, AnchorPane starts as an empty incomplete entry, and all of its
        // properties come from generation and inheritance.
        builder.beginInfo(AnchorPane.class).tbd().endInfo();
        // Constraints are an optional third argument. length and startAngle share
        // FlexibleRangeConstraint.ANGLE and both radii share RADIUS, while centerX, centerY and
        // type are stored with a null constraint. Fill and stroke are not listed because Arc takes
        // them from the Shape entry during inheritance.
        builder.beginInfo(Arc.class).beginCategory(StandardCategory.PROPERTIES).prop("centerX", Utils.getI18N().getString("side.tip.centerX.arc")).prop("centerY", Utils.getI18N().getString("side.tip.centerY.arc")).prop("length", Utils.getI18N().getString("side.tip.length"), FlexibleRangeConstraint.ANGLE).prop("radiusX", Utils.getI18N().getString("side.tip.radiusX.arc"), FlexibleRangeConstraint.RADIUS).prop("radiusY", Utils.getI18N().getString("side.tip.radiusY.arc"), FlexibleRangeConstraint.RADIUS).prop("startAngle", Utils.getI18N().getString("side.tip.startAngle"), FlexibleRangeConstraint.ANGLE).prop("type", Utils.getI18N().getString("side.tip.type")).endCategory().endInfo();
        // An incomplete chart entry. Its nearest ancestor entry is XYChart, whose grid-line flags,
        // along with whatever XYChart took from Chart, are copied in after generation.
        builder.beginInfo(AreaChart.class).tbd().endInfo();
        // The .axis suffix on these hint keys lets same-named properties on other classes, such as
        // the animated entry of Chart below, show different text. tickLength is the only entry
        // here bounded by a constraint, RangeConstraint.NON_NEGATIVE.
        builder.beginInfo(Axis.class).beginCategory(StandardCategory.PROPERTIES).prop("animated", Utils.getI18N().getString("side.tip.animated.axis")).prop("autoRanging", Utils.getI18N().getString("side.tip.autoRanging.axis")).prop("side", Utils.getI18N().getString("side.tip.side.axis")).prop("label", Utils.getI18N().getString("side.tip.label.axis")).prop("tickLabelFill", Utils.getI18N().getString("side.tip.tickLabelFill.axis")).prop("tickLabelFont", Utils.getI18N().getString("side.tip.tickLabelFont.axis")).prop("tickLabelGap", Utils.getI18N().getString("side.tip.tickLabelGap.axis")).prop("tickLabelRotation", Utils.getI18N().getString("side.tip.tickLabelRotation.axis")).prop("tickLabelsVisible", Utils.getI18N().getString("side.tip.tickLabelsVisible.axis")).prop("tickLength", Utils.getI18N().getString("side.tip.tickLength.axis"), RangeConstraint.NON_NEGATIVE)

        .prop("tickMarkVisible", Utils.getI18N().getString("side.tip.tickMarkVisible.axis")).prop("zeroPosition", Utils.getI18N().getString("side.tip.zeroPosition.axis")).endCategory().endInfo();
        // BarChart declares only its two gap properties. StackedBarChart further down reuses the
        // same side.tip.categoryGap key, so both classes show identical hint text for categoryGap.
        builder.beginInfo(BarChart.class).beginCategory(StandardCategory.PROPERTIES).prop("barGap", Utils.getI18N().getString("side.tip.barGap")).prop("categoryGap", Utils.getI18N().getString("side.tip.categoryGap")).endCategory().endInfo();
        // Blend's opacity is its own entry with its own hint key and is separate from Node's
        // opacity. It uses the same RANGE_0_TO_1 constraint object that Node's opacity uses.
        builder.beginInfo(Blend.class).beginCategory(StandardCategory.PROPERTIES).prop("mode", Utils.getI18N().getString("side.tip.mode")).prop("opacity", Utils.getI18N().getString("side.tip.opacity.blend"), RangeConstraint.RANGE_0_TO_1).endCategory().endInfo();
        // Bloom's nearest ancestor entry is Effect, which has no categories, so inheritance adds
        // nothing and Bloom's entry holds only threshold.
        builder.beginInfo(Bloom.class).beginCategory(StandardCategory.PROPERTIES).prop("threshold", Utils.getI18N().getString("side.tip.threshold"), RangeConstraint.RANGE_0_TO_1).endCategory().endInfo();
        // An incomplete layout entry. Its generated properties exclude every name that Pane's
        // class has, and Pane's inherited entries are then copied in.
        builder.beginInfo(BorderPane.class).tbd().endInfo();
        // iterations uses RANGE_0_TO_3 while width and height share RANGE_0_TO_255. The builder
        // stores each constraint exactly as given and does not compare it with the property's
        // type.
        builder.beginInfo(BoxBlur.class).beginCategory(StandardCategory.PROPERTIES).prop("height", Utils.getI18N().getString("side.tip.height.boxBlur"), RangeConstraint.RANGE_0_TO_255).prop("iterations", Utils.getI18N().getString("side.tip.iterations"), RangeConstraint.RANGE_0_TO_3).prop("width", Utils.getI18N().getString("side.tip.width.boxBlur"), RangeConstraint.RANGE_0_TO_255).endCategory().endInfo();
        // An incomplete chart entry, filled like AreaChart from generation and from the XYChart
        // entry.
        builder.beginInfo(BubbleChart.class).tbd().endInfo();
        // ButtonBase declares only an EVENT category. Because Button below declares only
        // PROPERTIES, inheritInfo creates an EVENT set in Button's entry to hold the onAction
        // entry copied from here.
        builder.beginInfo(ButtonBase.class).beginCategory(StandardCategory.EVENT).prop("onAction", Utils.getI18N().getString("side.tip.onAction.button")).endCategory().endInfo();
        // Button's nearest ancestor entry is ButtonBase, so after inheritance its PROPERTIES set
        // also holds what ButtonBase gained from Labeled and Control. cancelButton and
        // defaultButton stay at the front because inherited entries are appended.
        builder.beginInfo(Button.class).beginCategory(StandardCategory.PROPERTIES).prop("cancelButton", Utils.getI18N().getString("side.tip.cancelButton")).prop("defaultButton", Utils.getI18N().getString("side.tip.defaultButton")).endCategory().endInfo();
        // Canvas is incomplete, so its properties are generated from the class apart from names
        // its superclass entry's class already has.
        builder.beginInfo(Canvas.class).tbd().endInfo();
        // The four declared properties sit in front of the entries copied from Axis, because
        // inheritInfo appends to the PROPERTIES list that already exists.
        builder.beginInfo(CategoryAxis.class).beginCategory(StandardCategory.PROPERTIES).prop("categorySpacing", Utils.getI18N().getString("side.tip.categorySpacing.categoryAxis")).prop("startMargin", Utils.getI18N().getString("side.tip.startMargin.categoryAxis")).prop("endMargin", Utils.getI18N().getString("side.tip.endMargin.categoryAxis")).prop("gapStartAndEnd", Utils.getI18N().getString("side.tip.gapStartAndEnd.categoryAxis")).endCategory()

        .endInfo();
        // An empty incomplete entry for the cell base class. The incomplete cell subclasses
        // further down can reach it, directly or through IndexedCell, as their nearest ancestor
        // entry.
        builder.beginInfo(Cell.class).tbd().endInfo();
        // Chart's animated uses the .chart hint key. Subclasses such as PieChart and XYChart take
        // these five properties by inheritance unless they declare the same name themselves.
        builder.beginInfo(Chart.class).beginCategory(StandardCategory.PROPERTIES).prop("animated", Utils.getI18N().getString("side.tip.animated.chart")).prop("legendSide", Utils.getI18N().getString("side.tip.legendSide.chart")).prop("legendVisible", Utils.getI18N().getString("side.tip.legendVisible.chart")).prop("title", Utils.getI18N().getString("side.tip.title.chart")).prop("titleSide", Utils.getI18N().getString("side.tip.titleSide.chart")).endCategory().endInfo();
        // These three entries end up in the same entry as the onAction event that CheckBox
        // receives through ButtonBase's EVENT category.
        builder.beginInfo(CheckBox.class).beginCategory(StandardCategory.PROPERTIES).prop("selected", Utils.getI18N().getString("side.tip.selected.checkbox")).prop("allowIndeterminate", Utils.getI18N().getString("side.tip.allowIndeterminate")).prop("indeterminate", Utils.getI18N().getString("side.tip.indeterminate")).endCategory().endInfo();
        // Each cell variant gets its own empty incomplete entry, so its properties are generated
        // during static setup and find does not need to synthesize one at lookup time.
        builder.beginInfo(CheckBoxListCell.class).tbd().endInfo();
        // Same as CheckBoxListCell: generated from the class and completed from its nearest
        // ancestor entry.
        builder.beginInfo(CheckBoxTableCell.class).tbd().endInfo();
        // Same as the other CheckBox cell variants, an incomplete entry with no declared
        // categories.
        builder.beginInfo(CheckBoxTreeCell.class).tbd().endInfo();
        // The nearest ancestor entry is MenuItem, so once inheritance runs this single selected
        // property sits beside the ten properties MenuItem declares.
        builder.beginInfo(CheckMenuItem.class).beginCategory(StandardCategory.PROPERTIES).prop("selected", Utils.getI18N().getString("side.tip.selected.checkMenuItem")).endCategory().endInfo();
        // converter is ChoiceBox's only declared entry. The rest of its entry comes from Control
        // through inheritance.
        builder.beginInfo(ChoiceBox.class).beginCategory(StandardCategory.PROPERTIES).prop("converter", Utils.getI18N().getString("side.tip.converter")).endCategory()

        .endInfo();
        // An incomplete entry for this cell, generated by reflection like the other cell variants.
        builder.beginInfo(ChoiceBoxListCell.class).tbd().endInfo();
        // Same as ChoiceBoxListCell, generated and then inherited.
        builder.beginInfo(ChoiceBoxTableCell.class).tbd().endInfo();
        // Same as the other ChoiceBox cell variants.
        builder.beginInfo(ChoiceBoxTreeCell.class).tbd().endInfo();
        // radius uses FlexibleRangeConstraint.RADIUS, the same object used by the Arc and Ellipse
        // radii. Fill and stroke come from the Shape entry.
        builder.beginInfo(Circle.class).beginCategory(StandardCategory.PROPERTIES).prop("centerX", Utils.getI18N().getString("side.tip.centerX.circle")).prop("centerY", Utils.getI18N().getString("side.tip.centerY.circle")).prop("radius", Utils.getI18N().getString("side.tip.radius"), FlexibleRangeConstraint.RADIUS).endCategory().endInfo();
        // ColorPicker is marked incomplete even though ComboBoxBase has an entry. Generation adds
        // only the ColorPicker properties whose names ComboBoxBase's class lacks, and both
        // ComboBoxBase categories arrive by inheritance.
        builder.beginInfo(ColorPicker.class).tbd().endInfo();
        // All of these entries go into LAYOUT. halignment and hgrow use the generic side.tip.hpos
        // and side.tip.hgrow keys, which RowConstraints mirrors with side.tip.vpos and
        // side.tip.vgrow.
        builder.beginInfo(ColumnConstraints.class).beginCategory(StandardCategory.LAYOUT).prop("fillWidth", Utils.getI18N().getString("side.tip.fillWidth.column")).prop("halignment", Utils.getI18N().getString("side.tip.hpos")).prop("hgrow", Utils.getI18N().getString("side.tip.hgrow")).prop("maxWidth", Utils.getI18N().getString("side.tip.maxWidth.column")).prop("minWidth", Utils.getI18N().getString("side.tip.minWidth.column")).prop("percentWidth", Utils.getI18N().getString("side.tip.percentWidth.column")).prop("prefWidth", Utils.getI18N().getString("side.tip.prefWidth.column")).endCategory()

        .endInfo();
        // The four colour adjustments share RANGE_N1_TO_P1, which ProgressIndicator's progress
        // also uses.
        builder.beginInfo(ColorAdjust.class).beginCategory(StandardCategory.PROPERTIES).prop("brightness", Utils.getI18N().getString("side.tip.brightness"), RangeConstraint.RANGE_N1_TO_P1).prop("contrast", Utils.getI18N().getString("side.tip.contrast"), RangeConstraint.RANGE_N1_TO_P1).prop("hue", Utils.getI18N().getString("side.tip.hue"), RangeConstraint.RANGE_N1_TO_P1).prop("saturation", Utils.getI18N().getString("side.tip.saturation"), RangeConstraint.RANGE_N1_TO_P1).endCategory().endInfo();
        // ColorInput has no ancestor entry other than Effect, which is empty, so these five
        // entries are all it ends up with.
        builder.beginInfo(ColorInput.class).beginCategory(StandardCategory.PROPERTIES).prop("height", Utils.getI18N().getString("side.tip.height.colorInput")).prop("paint", Utils.getI18N().getString("side.tip.paint")).prop("width", Utils.getI18N().getString("side.tip.width.colorInput")).prop("x", Utils.getI18N().getString("side.tip.x.colorInput")).prop("y", Utils.getI18N().getString("side.tip.y.colorInput")).endCategory().endInfo();
        // ComboBoxBase declares two categories, with onAction under PROPERTIES and the show and
        // hide handlers under EVENT. A category can appear only once per class, because
        // beginCategory rejects a category that has already been ended.
        builder.beginInfo(ComboBoxBase.class).beginCategory(StandardCategory.PROPERTIES).prop("editable", Utils.getI18N().getString("side.tip.editable.comboboxbase")).prop("onAction", Utils.getI18N().getString("side.tip.onAction.comboboxbase")).prop("promptText", Utils.getI18N().getString("side.tip.promptText.comboboxbase")).prop("value", Utils.getI18N().getString("side.tip.value.comboboxbase")).endCategory().beginCategory(StandardCategory.EVENT).prop("onHiding", Utils.getI18N().getString("side.tip.onHiding.comboBox")).prop("onHidden", Utils.getI18N().getString("side.tip.onHidden.comboBox")).prop("onShowing", Utils.getI18N().getString("side.tip.onShowing.comboBox")).prop("onShown", Utils.getI18N().getString("side.tip.onShown.comboBox")).endCategory()

        .endInfo();
        // The nearest ancestor entry is ComboBoxBase. ComboBox has no EVENT category of its own,
        // so inheritInfo creates one to hold the four show and hide handlers.
        builder.beginInfo(ComboBox.class).beginCategory(StandardCategory.PROPERTIES).prop("converter", Utils.getI18N().getString("side.tip.converter.combobox")).prop("selectionModel", Utils.getI18N().getString("side.tip.selectionModel.combobox")).prop("visibleRowCount", Utils.getI18N().getString("side.tip.visibleRowCount.combobox")).endCategory().endInfo();
        // Incomplete ComboBox cell entry, filled the same way as the other cell variants.
        builder.beginInfo(ComboBoxListCell.class).tbd().endInfo();
        // Same as ComboBoxListCell.
        builder.beginInfo(ComboBoxTableCell.class).tbd().endInfo();
        // Same as the other ComboBox cell variants.
        builder.beginInfo(ComboBoxTreeCell.class).tbd().endInfo();
        // ContextMenu's onAction uses its own .contextmenu hint key. Its nearest ancestor entry is
        // PopupControl, whose LAYOUT entries are copied in.
        builder.beginInfo(ContextMenu.class).beginCategory(StandardCategory.EVENT).prop("onAction", Utils.getI18N().getString("side.tip.onAction.contextmenu")).endCategory().endInfo();
        // The PROPERTIES category is opened and closed with no properties, which leaves an empty
        // PROPERTIES set that later receives inherited entries. width and height are marked
        // Constraint.READ_ONLY, as Region's are.
        builder.beginInfo(Control.class).beginCategory(StandardCategory.LAYOUT).prop("prefWidth", Utils.getI18N().getString("side.tip.prefWidth.control")).prop("prefHeight", Utils.getI18N().getString("side.tip.prefHeight.control")).prop("minWidth", Utils.getI18N().getString("side.tip.minWidth.control")).prop("minHeight", Utils.getI18N().getString("side.tip.minHeight.control")).prop("maxWidth", Utils.getI18N().getString("side.tip.maxWidth.control")).prop("maxHeight", Utils.getI18N().getString("side.tip.maxHeight.control")).prop("contextMenu", Utils.getI18N().getString("side.tip.contextMenu")).prop("tooltip", Utils.getI18N().getString("side.tip.tooltip")).prop("width", Utils.getI18N().getString("side.tip.width.control"), Constraint.READ_ONLY).prop("height", Utils.getI18N().getString("side.tip.height.control"), Constraint.READ_ONLY).endCategory().beginCategory(StandardCategory.PROPERTIES).endCategory().endInfo();
        // The control points and end points go under LAYOUT rather than PROPERTIES, so the fill
        // and stroke entries that CubicCurve inherits from Shape land in a separate PROPERTIES set
        // of the same entry.
        builder.beginInfo(CubicCurve.class).beginCategory(StandardCategory.LAYOUT).prop("controlX1", Utils.getI18N().getString("side.tip.controlX1")).prop("controlX2", Utils.getI18N().getString("side.tip.controlX2")).prop("controlY1", Utils.getI18N().getString("side.tip.controlY1")).prop("controlY2", Utils.getI18N().getString("side.tip.controlY2")).prop("startX", Utils.getI18N().getString("side.tip.startX.cubic.curve")).prop("startY", Utils.getI18N().getString("side.tip.startY.cubic.curve")).prop("endX", Utils.getI18N().getString("side.tip.endX.cubic.curve")).prop("endY", Utils.getI18N().getString("side.tip.endY.cubic.curve")).endCategory().endInfo();
        // hideOnClick sits beside the MenuItem entries that CustomMenuItem inherits.
        builder.beginInfo(CustomMenuItem.class).beginCategory(StandardCategory.PROPERTIES).prop("hideOnClick", Utils.getI18N().getString("side.tip.hideOnClick.customMenuItem")).endCategory().endInfo();
        // offsetX and offsetY use FlexibleRangeConstraint.OFFSET, while the scales and wrap are
        // unconstrained.
        builder.beginInfo(DisplacementMap.class).beginCategory(StandardCategory.PROPERTIES).prop("offsetX", Utils.getI18N().getString("side.tip.offsetX"), FlexibleRangeConstraint.OFFSET).prop("offsetY", Utils.getI18N().getString("side.tip.offsetY"), FlexibleRangeConstraint.OFFSET).prop("scaleX", Utils.getI18N().getString("side.tip.scaleX.displacementMap")).prop("scaleY", Utils.getI18N().getString("side.tip.scaleY.displacementMap")).prop("wrap", Utils.getI18N().getString("side.tip.wrap")).endCategory().endInfo();
        // height and width share RANGE_0_TO_255 and spread uses RANGE_0_TO_1, but DropShadow's
        // radius has no constraint, unlike the radius of InnerShadow and Shadow.
        builder.beginInfo(DropShadow.class).beginCategory(StandardCategory.PROPERTIES).prop("blurType", Utils.getI18N().getString("side.tip.blurType")).prop("color", Utils.getI18N().getString("side.tip.color")).prop("height", Utils.getI18N().getString("side.tip.height.dropShadow"), RangeConstraint.RANGE_0_TO_255).prop("offsetX", Utils.getI18N().getString("side.tip.offsetX.dropShadow")).prop("offsetY", Utils.getI18N().getString("side.tip.offsetY.dropShadow")).prop("radius", Utils.getI18N().getString("side.tip.radius.dropShadow")).prop("spread", Utils.getI18N().getString("side.tip.spread"), RangeConstraint.RANGE_0_TO_1).prop("width", Utils.getI18N().getString("side.tip.width.dropShadow"), RangeConstraint.RANGE_0_TO_255).endCategory().endInfo();
        // Effect is neither tbd nor given any category, and it has no ancestor entry, so its info
        // stays without categories. Every effect entry therefore gets nothing through inheritance.
        builder.beginInfo(Effect.class).endInfo();
        // The two radii share FlexibleRangeConstraint.RADIUS. The shape styling entries are
        // inherited from Shape.
        builder.beginInfo(Ellipse.class).beginCategory(StandardCategory.PROPERTIES).prop("centerX", Utils.getI18N().getString("side.tip.centerX.ellipse")).prop("centerY", Utils.getI18N().getString("side.tip.centerY.ellipse")).prop("radiusX", Utils.getI18N().getString("side.tip.radiusX"), FlexibleRangeConstraint.RADIUS).prop("radiusY", Utils.getI18N().getString("side.tip.radiusY"), FlexibleRangeConstraint.RADIUS).endCategory().endInfo();
        // The flow layout properties use .flowpane hint keys, keeping them apart from the
        // same-named alignment and gap entries of other panes.
        builder.beginInfo(FlowPane.class).beginCategory(StandardCategory.PROPERTIES).prop("alignment", Utils.getI18N().getString("side.tip.alignment.flowpane")).prop("columnHalignment", Utils.getI18N().getString("side.tip.columnHalignment.flowpane")).prop("hgap", Utils.getI18N().getString("side.tip.hgap.flowpane")).prop("orientation", Utils.getI18N().getString("side.tip.orientation.flowpane")).prop("prefWrapLength", Utils.getI18N().getString("side.tip.prefWrapLength.flowpane")).prop("rowValignment", Utils.getI18N().getString("side.tip.rowValignment.flowpane")).prop("vgap", Utils.getI18N().getString("side.tip.vgap.flowpane")).endCategory().endInfo();
        // radius uses RANGE_0_TO_63, the same constraint as MotionBlur's radius.
        builder.beginInfo(GaussianBlur.class).beginCategory(StandardCategory.PROPERTIES).prop("radius", Utils.getI18N().getString("side.tip.radius.gaussianBlur"), RangeConstraint.RANGE_0_TO_63).endCategory().endInfo();
        // level is bounded by RANGE_0_TO_1, like SepiaTone's level, but it uses its own hint key.
        builder.beginInfo(Glow.class).beginCategory(StandardCategory.PROPERTIES).prop("level", Utils.getI18N().getString("side.tip.level"), RangeConstraint.RANGE_0_TO_1).endCategory().endInfo();
        // hgap and vgap here use the unsuffixed side.tip.hgap and side.tip.vgap keys, while
        // FlowPane and TilePane use suffixed ones.
        builder.beginInfo(GridPane.class).beginCategory(StandardCategory.PROPERTIES).prop("gridLinesVisible", Utils.getI18N().getString("side.tip.font.gridLinesVisible")).prop("alignment", Utils.getI18N().getString("side.tip.alignment.grid")).prop("hgap", Utils.getI18N().getString("side.tip.hgap")).prop("vgap", Utils.getI18N().getString("side.tip.vgap")).endCategory().endInfo();
        // Group is complete and declares nothing, so it ends up with only what it copies from its
        // nearest ancestor entry, Parent. No properties are generated for it.
        builder.beginInfo(Group.class).endInfo();
        // Declared under PROPERTIES, so HBox's alignment and spacing appear next to the PROPERTIES
        // entries copied from Pane's ancestors.
        builder.beginInfo(HBox.class).beginCategory(StandardCategory.PROPERTIES).prop("alignment", Utils.getI18N().getString("side.tip.alignment.hbox")).prop("fillHeight", Utils.getI18N().getString("side.tip.fillHeight.hbox")).prop("spacing", Utils.getI18N().getString("side.tip.spacing.hbox")).endCategory().endInfo();
        // HTMLEditor's nearest ancestor entry is Control, so htmlText joins Control's layout
        // entries and the Node entries that Control carries.
        builder.beginInfo(HTMLEditor.class).beginCategory(StandardCategory.PROPERTIES).prop("htmlText", Utils.getI18N().getString("side.tip.htmlText")).endCategory().endInfo();
        // Hyperlink gets ButtonBase's onAction and the Labeled entries through inheritance, and
        // adds only visited.
        builder.beginInfo(Hyperlink.class).beginCategory(StandardCategory.PROPERTIES).prop("visited", Utils.getI18N().getString("side.tip.visited")).endCategory().endInfo();
        // None of these three is constrained. Effect contributes nothing, so this is ImageInput's
        // whole entry.
        builder.beginInfo(ImageInput.class).beginCategory(StandardCategory.PROPERTIES).prop("source", Utils.getI18N().getString("side.tip.source")).prop("x", Utils.getI18N().getString("side.tip.x.imageInput")).prop("y", Utils.getI18N().getString("side.tip.y.imageInput")).endCategory().endInfo();
        // ImageView's nearest ancestor entry is Node, so these eight properties are followed by
        // all of Node's PROPERTIES, LAYOUT, EVENT and empty ID categories.
        builder.beginInfo(ImageView.class).beginCategory(StandardCategory.PROPERTIES).prop("fitWidth", Utils.getI18N().getString("side.tip.fitWidth")).prop("fitHeight", Utils.getI18N().getString("side.tip.fitHeight")).prop("preserveRatio", Utils.getI18N().getString("side.tip.preserveRatio")).prop("smooth", Utils.getI18N().getString("side.tip.smooth.image.view")).prop("x", Utils.getI18N().getString("side.tip.imageView.x")).prop("y", Utils.getI18N().getString("side.tip.imageView.y")).prop("image", Utils.getI18N().getString("side.tip.image")).prop("viewport", Utils.getI18N().getString("side.tip.viewport")).endCategory().endInfo();
        // An incomplete intermediate cell entry. Its nearest ancestor entry is Cell, and it sits
        // between Cell and the list, table and tree cells.
        builder.beginInfo(IndexedCell.class).tbd().endInfo();
        // Unlike DropShadow, InnerShadow bounds its radius with RANGE_0_TO_127, the same
        // constraint Shadow uses.
        builder.beginInfo(InnerShadow.class).beginCategory(StandardCategory.PROPERTIES).prop("blurType", Utils.getI18N().getString("side.tip.blurType.innerShadow")).prop("choke", Utils.getI18N().getString("side.tip.choke"), RangeConstraint.RANGE_0_TO_1).prop("height", Utils.getI18N().getString("side.tip.height.innerShadow"), RangeConstraint.RANGE_0_TO_255).prop("offsetX", Utils.getI18N().getString("side.tip.offsetX.innerShadow")).prop("offsetY", Utils.getI18N().getString("side.tip.offsetY.innerShadow")).prop("radius", Utils.getI18N().getString("side.tip.radius.innerShadow"), RangeConstraint.RANGE_0_TO_127).prop("width", Utils.getI18N().getString("side.tip.width.innerShadow"), RangeConstraint.RANGE_0_TO_255).endCategory().endInfo();
        // labelFor carries EnumConstraint.CAN_BE_NULL, the constraint also used for the id entries
        // of Node, MenuItem, Tab, TableColumn and PopupControl.
        builder.beginInfo(Label.class).beginCategory(StandardCategory.PROPERTIES).prop("labelFor", Utils.getI18N().getString("side.tip.labelFor"), EnumConstraint.CAN_BE_NULL).endCategory().endInfo();
        // These fourteen entries reach Label, the buttons and the cells through inheritance.
        // textAlignment and mnemonicParsing reuse keys that Text and MenuItem also use, so those
        // pairs show identical hints.
        builder.beginInfo(Labeled.class).beginCategory(StandardCategory.PROPERTIES).prop("text", Utils.getI18N().getString("side.tip.text.labeled")).prop("font", Utils.getI18N().getString("side.tip.font.labeled")).prop("textOverrun", Utils.getI18N().getString("side.tip.textOverrun")).prop("wrapText", Utils.getI18N().getString("side.tip.wrapText.labeled")).prop("alignment", Utils.getI18N().getString("side.tip.alignment.labeled")).prop("textAlignment", Utils.getI18N().getString("side.tip.textAlignment")).prop("textFill", Utils.getI18N().getString("side.tip.textFill")).prop("mnemonicParsing", Utils.getI18N().getString("side.tip.mnemonicParsing")).prop("underline", Utils.getI18N().getString("side.tip.underline.labeled")).prop("graphic", Utils.getI18N().getString("side.tip.graphic")).prop("contentDisplay", Utils.getI18N().getString("side.tip.contentDisplay")).prop("graphicTextGap", Utils.getI18N().getString("side.tip.graphicTextGap")).prop("labelPadding", Utils.getI18N().getString("side.tip.labelPadding")).prop("ellipsisString", Utils.getI18N().getString("side.tip.ellipsisString")).endCategory().endInfo();
        // The numeric lighting parameters carry RANGE_0_TO_2, RANGE_0_TO_40 and RANGE_0_TO_10,
        // while bumpInput and light are unconstrained.
        builder.beginInfo(Lighting.class).beginCategory(StandardCategory.PROPERTIES).prop("bumpInput", Utils.getI18N().getString("side.tip.bumpInput")).prop("diffuseConstant", Utils.getI18N().getString("side.tip.diffuseConstant"), RangeConstraint.RANGE_0_TO_2).prop("light", Utils.getI18N().getString("side.tip.light")).prop("specularConstant", Utils.getI18N().getString("side.tip.specularConstant"), RangeConstraint.RANGE_0_TO_2).prop("specularExponent", Utils.getI18N().getString("side.tip.specularExponent"), RangeConstraint.RANGE_0_TO_40).prop("surfaceScale", Utils.getI18N().getString("side.tip.surfaceScale"), RangeConstraint.RANGE_0_TO_10).endCategory().endInfo();
        // The base light entry. Its color property is copied into Light.Distant and Light.Point,
        // and through Point into Light.Spot.
        builder.beginInfo(Light.class).beginCategory(StandardCategory.PROPERTIES).prop("color", Utils.getI18N().getString("side.tip.color.light")).endCategory().endInfo();
        // The nested class passes beginInfo's check because its binary name still starts with
        // javafx. Its nearest ancestor entry is Light, so color is inherited.
        builder.beginInfo(Light.Distant.class).beginCategory(StandardCategory.PROPERTIES).prop("azimuth", Utils.getI18N().getString("side.tip.azimuth")).prop("elevation", Utils.getI18N().getString("side.tip.elevation")).endCategory().endInfo();
        // x, y and z are declared here and later copied into Light.Spot, whose nearest ancestor
        // entry is this one.
        builder.beginInfo(Light.Point.class).beginCategory(StandardCategory.PROPERTIES).prop("x", Utils.getI18N().getString("side.tip.x.lightPoint")).prop("y", Utils.getI18N().getString("side.tip.y.lightPoint")).prop("z", Utils.getI18N().getString("side.tip.z.lightPoint")).endCategory().endInfo();
        // Spot takes x, y and z from Point and takes color from Light through Point. Its
        // specularExponent uses RANGE_0_TO_4, not the RANGE_0_TO_40 used by Lighting's property of
        // the same name.
        builder.beginInfo(Light.Spot.class).beginCategory(StandardCategory.PROPERTIES).prop("pointsAtX", Utils.getI18N().getString("side.tip.pointsAtX")).prop("pointsAtY", Utils.getI18N().getString("side.tip.pointsAtY")).prop("pointsAtZ", Utils.getI18N().getString("side.tip.pointsAtZ")).prop("specularExponent", Utils.getI18N().getString("side.tip.specularExponent.lightSpot"), RangeConstraint.RANGE_0_TO_4).endCategory().endInfo();
        // Like CubicCurve, Line puts its coordinates under LAYOUT. Its fill and stroke entries
        // come from Shape under PROPERTIES.
        builder.beginInfo(Line.class).beginCategory(StandardCategory.LAYOUT).prop("startX", Utils.getI18N().getString("side.tip.startX.line")).prop("startY", Utils.getI18N().getString("side.tip.startY.line")).prop("endX", Utils.getI18N().getString("side.tip.endX.line")).prop("endY", Utils.getI18N().getString("side.tip.endY.line")).endCategory().endInfo();
        // createSymbols is LineChart's only declared property, and XYChart supplies the rest.
        builder.beginInfo(LineChart.class).beginCategory(StandardCategory.PROPERTIES).prop("createSymbols", Utils.getI18N().getString("side.tip.createSymbols.linechart")).endCategory().endInfo();
        // Incomplete, so its properties are generated beyond those of IndexedCell's class and it
        // then inherits the IndexedCell entry.
        builder.beginInfo(ListCell.class).tbd().endInfo();
        // ListView declares both PROPERTIES and EVENT. TreeView further down reuses the same three
        // edit-handler hint keys.
        builder.beginInfo(ListView.class).beginCategory(StandardCategory.PROPERTIES).prop("editable", Utils.getI18N().getString("side.tip.editable.listview")).prop("items", Utils.getI18N().getString("side.tip.items.listView")).prop("selectionModel", Utils.getI18N().getString("side.tip.selectionModel.listView")).prop("orientation", Utils.getI18N().getString("side.tip.orientation.listview")).endCategory().beginCategory(StandardCategory.EVENT).prop("onEditCancel", Utils.getI18N().getString("side.tip.onEditCancel")).prop("onEditCommit", Utils.getI18N().getString("side.tip.onEditCommit")).prop("onEditStart", Utils.getI18N().getString("side.tip.onEditStart")).endCategory()

        .endInfo();
        // MediaView keeps its one handler, onError, in its own EVENT category. Inheritance then
        // appends Node's event handlers to that same set.
        builder.beginInfo(MediaView.class).beginCategory(StandardCategory.PROPERTIES).prop("fitWidth", Utils.getI18N().getString("side.tip.fitWidth.mediaview")).prop("fitHeight", Utils.getI18N().getString("side.tip.fitHeight.mediaview")).prop("x", Utils.getI18N().getString("side.tip.x.mediaview")).prop("y", Utils.getI18N().getString("side.tip.y.mediaview")).prop("smooth", Utils.getI18N().getString("side.tip.smooth.mediaview")).prop("preserveRatio", Utils.getI18N().getString("side.tip.preserveRatio.mediaview")).endCategory().beginCategory(StandardCategory.EVENT).prop("onError", Utils.getI18N().getString("side.tip.onError")).endCategory().endInfo();
        // Menu lists its show and hide handlers under PROPERTIES. onHidden and onHiding use
        // unsuffixed keys, while onShowing and onShown use .menu keys.
        builder.beginInfo(Menu.class).beginCategory(StandardCategory.PROPERTIES).prop("items", Utils.getI18N().getString("side.tip.items.menu")).prop("onHidden", Utils.getI18N().getString("side.tip.onHidden")).prop("onHiding", Utils.getI18N().getString("side.tip.onHiding")).prop("onShowing", Utils.getI18N().getString("side.tip.onShowing.menu")).prop("onShown", Utils.getI18N().getString("side.tip.onShown.menu")).endCategory().endInfo();
        // useSystemMenuBar is MenuBar's only declared entry, and Control supplies the rest.
        builder.beginInfo(MenuBar.class).beginCategory(StandardCategory.PROPERTIES).prop("useSystemMenuBar", Utils.getI18N().getString("side.tip.useSystemMenuBar")).endCategory().endInfo();
        // MenuButton's items come before the ButtonBase and Labeled entries it inherits.
        builder.beginInfo(MenuButton.class).beginCategory(StandardCategory.PROPERTIES).prop("popupSide", Utils.getI18N().getString("side.tip.popupSide")).prop("items", Utils.getI18N().getString("side.tip.items.menuButton")).endCategory().endInfo();
        // MenuItem has no ancestor entry, so it declares the id, style and visibility entries
        // itself. id uses EnumConstraint.CAN_BE_NULL, as Node's id does.
        builder.beginInfo(MenuItem.class).beginCategory(StandardCategory.PROPERTIES).prop("disable", Utils.getI18N().getString("side.tip.disable.menuItem")).prop("graphic", Utils.getI18N().getString("side.tip.graphic.menuItem")).prop("id", Utils.getI18N().getString("side.tip.id.menuItem"), EnumConstraint.CAN_BE_NULL).prop("mnemonicParsing", Utils.getI18N().getString("side.tip.mnemonicParsing")).prop("onAction", Utils.getI18N().getString("side.tip.onAction.menuItem")).prop("onMenuValidation", Utils.getI18N().getString("side.tip.onMenuValidation.menuItem")).prop("style", Utils.getI18N().getString("side.tip.style.menuItem")).prop("styleClass", Utils.getI18N().getString("side.tip.styleClass.menuItem")).prop("text", Utils.getI18N().getString("side.tip.text.menuItem")).prop("visible", Utils.getI18N().getString("side.tip.visible.menuItem")).endCategory().endInfo();
        // angle uses FlexibleRangeConstraint.ANGLE, the same object used by Arc's angles and
        // Node's rotate.
        builder.beginInfo(MotionBlur.class).beginCategory(StandardCategory.PROPERTIES).prop("angle", Utils.getI18N().getString("side.tip.angle"), FlexibleRangeConstraint.ANGLE).prop("radius", Utils.getI18N().getString("side.tip.radius.motionBlur"), RangeConstraint.RANGE_0_TO_63).endCategory().endInfo();

        // Properties for javafx.scene.Node.
        builder.beginInfo(Node.class).beginCategory(StandardCategory.ID).endCategory()

        .beginCategory(StandardCategory.PROPERTIES).prop("cache", Utils.getI18N().getString("side.tip.cache")).prop("cacheHint", Utils.getI18N().getString("side.tip.cacheHint")).prop("clip", Utils.getI18N().getString("side.tip.clip")).prop("depthTest", Utils.getI18N().getString("side.tip.depthTest")).prop("disable", Utils.getI18N().getString("side.tip.disable")).prop("effect", Utils.getI18N().getString("side.tip.effect")).prop("eventDispatcher", Utils.getI18N().getString("side.tip.eventDispatcher")).prop("visible", Utils.getI18N().getString("side.tip.visible")).prop("opacity", Utils.getI18N().getString("side.tip.opacity"), RangeConstraint.RANGE_0_TO_1).prop("blendMode", Utils.getI18N().getString("side.tip.blendMode"), EnumConstraint.CAN_BE_NULL).prop("cursor", Utils.getI18N().getString("side.tip.cursor")).prop("focusTraversable", Utils.getI18N().getString("side.tip.focusTraversable")).prop("pickOnBounds", Utils.getI18N().getString("side.tip.pickOnBounds")).prop("id", Utils.getI18N().getString("side.tip.id"), EnumConstraint.CAN_BE_NULL).prop("styleClass", Utils.getI18N().getString("side.tip.styleClass")).prop("style", Utils.getI18N().getString("side.tip.style")).prop("transforms", Utils.getI18N().getString("side.tip.transforms")).prop("localToParentTransform", Utils.getI18N().getString("side.tip.localtoparent.transform")).prop("localToSceneTransform", Utils.getI18N().getString("side.tip.localtoscene.transform")).prop("mouseTransparent", Utils.getI18N().getString("side.tip.mouseTransparent")).endCategory().beginCategory(StandardCategory.LAYOUT).prop("managed", Utils.getI18N().getString("side.tip.managed")).prop("resizable", Utils.getI18N().getString("side.tip.resizable")).prop("baselineOffset", Utils.getI18N().getString("side.tip.baselineOffset"), Constraint.READ_ONLY).prop("layoutBounds", Utils.getI18N().getString("side.tip.layoutBounds")).prop("boundsInLocal", Utils.getI18N().getString("side.tip.boundsInLocal")).prop("layoutX", Utils.getI18N().getString("side.tip.layoutX")).prop("layoutY", Utils.getI18N().getString("side.tip.layoutY")).prop("translateX", Utils.getI18N().getString("side.tip.translateX")).prop("translateY", Utils.getI18N().getString("side.tip.translateY")).prop("translateZ", Utils.getI18N().getString("side.tip.translateZ")).prop("rotate", Utils.getI18N().getString("side.tip.rotate"), FlexibleRangeConstraint.ANGLE).prop("rotationAxis", Utils.getI18N().getString("side.tip.rotationAxis")).prop("scaleX", Utils.getI18N().getString("side.tip.scaleX")).prop("scaleY", Utils.getI18N().getString("side.tip.scaleY")).prop("scaleZ", Utils.getI18N().getString("side.tip.scaleZ")).endCategory().beginCategory(StandardCategory.EVENT).prop("onContextMenuRequested", Utils.getI18N().getString("side.tip.onContextMenuRequested")).prop("onMouseClicked", Utils.getI18N().getString("side.tip.onMouseClicked")).prop("onMouseDragged", Utils.getI18N().getString("side.tip.onMouseDragged")).prop("onMouseEntered", Utils.getI18N().getString("side.tip.onMouseEntered")).prop("onMouseExited", Utils.getI18N().getString("side.tip.onMouseExited")).prop("onMouseMoved", Utils.getI18N().getString("side.tip.onMouseMoved")).prop("onMousePressed", Utils.getI18N().getString("side.tip.onMousePressed")).prop("onMouseReleased", Utils.getI18N().getString("side.tip.onMouseReleased")).prop("onScroll", Utils.getI18N().getString("side.tip.onScroll")).prop("onInputMethodTextChanged", Utils.getI18N().getString("side.tip.onInputMethodTextChanged")).prop("onKeyPressed", Utils.getI18N().getString("side.tip.onKeyPressed")).prop("onKeyReleased", Utils.getI18N().getString("side.tip.onKeyReleased")).prop("onKeyTyped", Utils.getI18N().getString("side.tip.onKeyTyped")).prop("onDragDetected", Utils.getI18N().getString("side.tip.onDragDetected")).prop("onDragDone", Utils.getI18N().getString("side.tip.onDragDone")).prop("onDragDropped", Utils.getI18N().getString("side.tip.onDragDropped")).prop("onDragEntered", Utils.getI18N().getString("side.tip.onDragEntered")).prop("onDragExited", Utils.getI18N().getString("side.tip.onDragExited")).prop("onDragOver", Utils.getI18N().getString("side.tip.onDragOver")).prop("onMouseDragEntered", Utils.getI18N().getString("side.tip.onMouseDragEntered")).prop("onMouseDragExited", Utils.getI18N().getString("side.tip.onMouseDragExited")).prop("onMouseDragOver", Utils.getI18N().getString("side.tip.onMouseDragOver")).prop("onMouseDragReleased", Utils.getI18N().getString("side.tip.onMouseDragReleased")).prop("onScrollStarted", Utils.getI18N().getString("side.tip.onScrollStarted")).prop("onScrollFinished", Utils.getI18N().getString("side.tip.onScrollFinished")).prop("onSwipeLeft", Utils.getI18N().getString("side.tip.onSwipeLeft")).prop("onSwipeRight", Utils.getI18N().getString("side.tip.onSwipeRight")).prop("onSwipeUp", Utils.getI18N().getString("side.tip.onSwipeUp")).prop("onSwipeDown", Utils.getI18N().getString("side.tip.onSwipeDown")).prop("onTouchMoved", Utils.getI18N().getString("side.tip.onTouchMoved")).prop("onTouchPressed", Utils.getI18N().getString("side.tip.onTouchPressed")).prop("onTouchReleased", Utils.getI18N().getString("side.tip.onTouchReleased")).prop("onTouchStationary", Utils.getI18N().getString("side.tip.onTouchStationary")).prop("onZoom", Utils.getI18N().getString("side.tip.onZoom")).prop("onZoomStarted", Utils.getI18N().getString("side.tip.onZoomStarted")).prop("onZoomFinished", Utils.getI18N().getString("side.tip.onZoomFinished")).prop("onRotate", Utils.getI18N().getString("side.tip.onRotate")).prop("onRotationStarted", Utils.getI18N().getString("side.tip.onRotationStarted")).prop("onRotationFinished", Utils.getI18N().getString("side.tip.onRotationFinished")).endCategory().endInfo();

        // The nearest ancestor entry is ValueAxis, which itself inherits from Axis, so tickUnit
        // and forceZeroInRange sit beside the tick and label entries of both.
        builder.beginInfo(NumberAxis.class).beginCategory(StandardCategory.PROPERTIES).prop("tickUnit", Utils.getI18N().getString("side.tip.tickUnit.numberAxis")).prop("forceZeroInRange", Utils.getI18N().getString("side.tip.forceZeroInRange.numberAxis")).endCategory().endInfo();
        // An incomplete control entry, generated from the class and then completed from Control.
        builder.beginInfo(Pagination.class).tbd().endInfo();
        // Pane is complete and empty, so it holds only what it copies from Region. It still acts
        // as the nearest ancestor entry for the layout panes above.
        builder.beginInfo(Pane.class).endInfo();
        // stylesheets is Parent's only declared entry. Parent in turn inherits from Node, and its
        // entry is copied into Group, Region and WebView.
        builder.beginInfo(Parent.class).beginCategory(StandardCategory.PROPERTIES).prop("stylesheets", Utils.getI18N().getString("side.tip.stylesheets.parent")).endCategory().endInfo();
        // PasswordField is complete and declares nothing, so its entry is exactly what inheritInfo
        // copies from TextField, whose three categories are recreated here.
        builder.beginInfo(PasswordField.class).endInfo();
        // Incomplete shape entry, filled like the other tbd shapes from generation and the Shape
        // entry.
        builder.beginInfo(Path.class).tbd().endInfo();
        // The eight corner coordinates are declared without constraints.
        builder.beginInfo(PerspectiveTransform.class).beginCategory(StandardCategory.PROPERTIES).prop("llx", Utils.getI18N().getString("side.tip.llx")).prop("lly", Utils.getI18N().getString("side.tip.lly")).prop("lrx", Utils.getI18N().getString("side.tip.lrx")).prop("lry", Utils.getI18N().getString("side.tip.lry")).prop("ulx", Utils.getI18N().getString("side.tip.ulx")).prop("uly", Utils.getI18N().getString("side.tip.uly")).prop("urx", Utils.getI18N().getString("side.tip.urx")).prop("ury", Utils.getI18N().getString("side.tip.ury")).endCategory().endInfo();
        // PieChart's nearest ancestor entry is Chart, so these five entries are followed by
        // Chart's five.
        builder.beginInfo(PieChart.class).beginCategory(StandardCategory.PROPERTIES).prop("data", Utils.getI18N().getString("side.tip.data")).prop("startAngle", Utils.getI18N().getString("side.tip.startAngle.pieChart")).prop("clockwise", Utils.getI18N().getString("side.tip.clockwise")).prop("labelLineLength", Utils.getI18N().getString("side.tip.labelLineLength")).prop("labelsVisible", Utils.getI18N().getString("side.tip.labelsVisible")).endCategory().endInfo();
        // points is Polygon's only declared entry, and Shape supplies the styling entries.
        builder.beginInfo(Polygon.class).beginCategory(StandardCategory.PROPERTIES).prop("points", Utils.getI18N().getString("side.tip.points")).endCategory().endInfo();
        // Incomplete shape entry, generated and then filled from Shape.
        builder.beginInfo(Polyline.class).tbd().endInfo();
        // PopupControl declares id, style and styleClass under LAYOUT. Its nearest ancestor entry
        // is PopupWindow, whose PROPERTIES set is copied in as a separate category.
        builder.beginInfo(PopupControl.class).beginCategory(StandardCategory.LAYOUT).prop("id", Utils.getI18N().getString("side.tip.id.popupcontrol"), EnumConstraint.CAN_BE_NULL).prop("prefWidth", Utils.getI18N().getString("side.tip.prefWidth.popupcontrol")).prop("prefHeight", Utils.getI18N().getString("side.tip.prefHeight.popupcontrol")).prop("minWidth", Utils.getI18N().getString("side.tip.minWidth.popupcontrol")).prop("minHeight", Utils.getI18N().getString("side.tip.minHeight.popupcontrol")).prop("maxWidth", Utils.getI18N().getString("side.tip.maxWidth.popupcontrol")).prop("maxHeight", Utils.getI18N().getString("side.tip.maxHeight.popupcontrol")).prop("style", Utils.getI18N().getString("side.tip.style.popupcontrol")).prop("styleClass", Utils.getI18N().getString("side.tip.styleClass.popupcontrol")).endCategory()

        .endInfo();
        // The auto-hide flags are copied into PopupControl and, through it, into ContextMenu and
        // Tooltip.
        builder.beginInfo(PopupWindow.class).beginCategory(StandardCategory.PROPERTIES).prop("autoFix", Utils.getI18N().getString("side.tip.autoFix.popupwindow")).prop("autoHide", Utils.getI18N().getString("side.tip.autoHide.popupwindow")).prop("consumeAutoHidingEvents", Utils.getI18N().getString("side.tip.consumeAutoHidingEvents.popupwindow")).prop("hideOnEscape", Utils.getI18N().getString("side.tip.hideOnEscape.popupwindow")).prop("onAutoHide", Utils.getI18N().getString("side.tip.onAutoHide.popupwindow")).endCategory().endInfo();
        // Incomplete entry. Its nearest ancestor entry is ProgressIndicator, whose indeterminate
        // and progress entries are inherited.
        builder.beginInfo(ProgressBar.class).tbd().endInfo();
        // Incomplete table cell variant, generated by reflection like the other cells.
        builder.beginInfo(ProgressBarTableCell.class).tbd().endInfo();
        // progress uses RANGE_N1_TO_P1, the same constraint as the ColorAdjust properties.
        builder.beginInfo(ProgressIndicator.class).beginCategory(StandardCategory.PROPERTIES).prop("indeterminate", Utils.getI18N().getString("side.tip.indeterminate.progressindicator")).prop("progress", Utils.getI18N().getString("side.tip.progress"), RangeConstraint.RANGE_N1_TO_P1).endCategory().endInfo();
        // Incomplete shape entry, filled from generation and from Shape.
        builder.beginInfo(QuadCurve.class).tbd().endInfo();
        // Incomplete entry. Its nearest ancestor entry is ToggleButton, so selected and
        // toggleGroup arrive by inheritance.
        builder.beginInfo(RadioButton.class).tbd().endInfo();
        // RadioMenuItem declares its own selected and toggleGroup with .radioMenuItem keys and
        // inherits the MenuItem entries.
        builder.beginInfo(RadioMenuItem.class).beginCategory(StandardCategory.PROPERTIES).prop("selected", Utils.getI18N().getString("side.tip.selected.radioMenuItem")).prop("toggleGroup", Utils.getI18N().getString("side.tip.toggleGroup.radioMenuItem")).endCategory().endInfo();
        // Rectangle spreads its properties over two categories. height and width use
        // RangeConstraint.NON_NEGATIVE, while the arc sizes use the flexible RADIUS range.
        builder.beginInfo(Rectangle.class).beginCategory(StandardCategory.PROPERTIES).prop("x", Utils.getI18N().getString("side.tip.x.rectangle")).prop("y", Utils.getI18N().getString("side.tip.y.rectangle")).prop("arcWidth", Utils.getI18N().getString("side.tip.arcWidth"), FlexibleRangeConstraint.RADIUS).prop("arcHeight", Utils.getI18N().getString("side.tip.arcHeight"), FlexibleRangeConstraint.RADIUS).endCategory().beginCategory(StandardCategory.LAYOUT).prop("height", Utils.getI18N().getString("side.tip.height.rectangle"), RangeConstraint.NON_NEGATIVE).prop("width", Utils.getI18N().getString("side.tip.width.rectangle"), RangeConstraint.NON_NEGATIVE).endCategory().endInfo();
        // Three of the four reflection settings are bounded by RANGE_0_TO_1, and topOffset is
        // unconstrained.
        builder.beginInfo(Reflection.class).beginCategory(StandardCategory.PROPERTIES).prop("bottomOpacity", Utils.getI18N().getString("side.tip.bottomOpacity"), RangeConstraint.RANGE_0_TO_1).prop("fraction", Utils.getI18N().getString("side.tip.fraction"), RangeConstraint.RANGE_0_TO_1).prop("topOffset", Utils.getI18N().getString("side.tip.topOffset")).prop("topOpacity", Utils.getI18N().getString("side.tip.topOpacity"), RangeConstraint.RANGE_0_TO_1).endCategory().endInfo();
        // width and height are Constraint.READ_ONLY, while the size limits, padding, snapToPixel
        // and insets are plain entries. Pane and the panes below Pane receive all eleven through
        // inheritance.
        builder.beginInfo(Region.class).beginCategory(StandardCategory.LAYOUT).prop("prefWidth", Utils.getI18N().getString("side.tip.prefWidth.region")).prop("prefHeight", Utils.getI18N().getString("side.tip.prefHeight.region")).prop("maxWidth", Utils.getI18N().getString("side.tip.maxWidth.region")).prop("maxHeight", Utils.getI18N().getString("side.tip.maxHeight.region")).prop("minWidth", Utils.getI18N().getString("side.tip.minWidth.region")).prop("minHeight", Utils.getI18N().getString("side.tip.minHeight.region")).prop("padding", Utils.getI18N().getString("side.tip.padding")).prop("snapToPixel", Utils.getI18N().getString("side.tip.snapToPixel")).prop("insets", Utils.getI18N().getString("side.tip.insets")).prop("width", Utils.getI18N().getString("side.tip.width.region"), Constraint.READ_ONLY).prop("height", Utils.getI18N().getString("side.tip.height.region"), Constraint.READ_ONLY).endCategory().endInfo();
        // Every entry is under LAYOUT and mirrors ColumnConstraints with height-based names and
        // the vpos and vgrow keys.
        builder.beginInfo(RowConstraints.class).beginCategory(StandardCategory.LAYOUT).prop("fillHeight", Utils.getI18N().getString("side.tip.fillHeight.row")).prop("maxHeight", Utils.getI18N().getString("side.tip.maxHeight.row")).prop("minHeight", Utils.getI18N().getString("side.tip.minHeight.row")).prop("percentHeight", Utils.getI18N().getString("side.tip.percentHeight.row")).prop("prefHeight", Utils.getI18N().getString("side.tip.prefHeight.row")).prop("valignment", Utils.getI18N().getString("side.tip.vpos")).prop("vgrow", Utils.getI18N().getString("side.tip.vgrow")).endCategory().endInfo();
        // Incomplete chart entry, generated and then filled from XYChart.
        builder.beginInfo(ScatterChart.class).tbd().endInfo();
        // ScrollBar's min, max and value use .scrollbar keys, so they do not share hint text with
        // Slider's properties of the same names.
        builder.beginInfo(ScrollBar.class).beginCategory(StandardCategory.PROPERTIES).prop("blockIncrement", Utils.getI18N().getString("side.tip.blockIncrement.scrollbar")).prop("max", Utils.getI18N().getString("side.tip.max.scrollbar")).prop("min", Utils.getI18N().getString("side.tip.min.scrollbar")).prop("orientation", Utils.getI18N().getString("side.tip.orientation.scrollbar")).prop("unitIncrement", Utils.getI18N().getString("side.tip.unitIncrement")).prop("value", Utils.getI18N().getString("side.tip.value.scrollbar")).prop("visibleAmount", Utils.getI18N().getString("side.tip.visibleAmount")).endCategory()

        .endInfo();
        // ScrollPane declares fourteen properties without constraints. viewportBounds, hvalue and
        // vvalue use unsuffixed keys.
        builder.beginInfo(ScrollPane.class).beginCategory(StandardCategory.PROPERTIES).prop("fitToHeight", Utils.getI18N().getString("side.tip.fitToHeight.scrollpane")).prop("fitToWidth", Utils.getI18N().getString("side.tip.fitToWidth.scrollpane")).prop("hbarPolicy", Utils.getI18N().getString("side.tip.hbarPolicy.scrollpane")).prop("hmax", Utils.getI18N().getString("side.tip.hmax.scrollpane")).prop("hmin", Utils.getI18N().getString("side.tip.hmin.scrollpane")).prop("pannable", Utils.getI18N().getString("side.tip.pannable.scrollpane")).prop("prefViewportHeight", Utils.getI18N().getString("side.tip.prefViewportHeight.scrollpane")).prop("prefViewportWidth", Utils.getI18N().getString("side.tip.prefViewportWidth.scrollpane")).prop("vbarPolicy", Utils.getI18N().getString("side.tip.vbarPolicy.scrollpane")).prop("vmax", Utils.getI18N().getString("side.tip.vmax.scrollpane")).prop("vmin", Utils.getI18N().getString("side.tip.vmin.scrollpane")).prop("viewportBounds", Utils.getI18N().getString("side.tip.viewportBounds")).prop("hvalue", Utils.getI18N().getString("side.tip.hvalue")).prop("vvalue", Utils.getI18N().getString("side.tip.vvalue")).endCategory()

        .endInfo();
        // orientation uses a .separator key, while halignment and valignment use unsuffixed keys.
        builder.beginInfo(Separator.class).beginCategory(StandardCategory.PROPERTIES).prop("halignment", Utils.getI18N().getString("side.tip.halignment")).prop("valignment", Utils.getI18N().getString("side.tip.valignment")).prop("orientation", Utils.getI18N().getString("side.tip.orientation.separator")).endCategory()

        .endInfo();
        // level is bounded by RANGE_0_TO_1 but uses the .sepiaTone key, unlike Glow's level.
        builder.beginInfo(SepiaTone.class).beginCategory(StandardCategory.PROPERTIES).prop("level", Utils.getI18N().getString("side.tip.level.sepiaTone"), RangeConstraint.RANGE_0_TO_1).endCategory().endInfo();
        // Shadow bounds radius with RANGE_0_TO_127 and height and width with RANGE_0_TO_255, the
        // same constraints InnerShadow uses.
        builder.beginInfo(Shadow.class).beginCategory(StandardCategory.PROPERTIES).prop("blurType", Utils.getI18N().getString("side.tip.blurType.shadow")).prop("color", Utils.getI18N().getString("side.tip.color.shadow")).prop("height", Utils.getI18N().getString("side.tip.height.shadow"), RangeConstraint.RANGE_0_TO_255).prop("radius", Utils.getI18N().getString("side.tip.radius.shadow"), RangeConstraint.RANGE_0_TO_127).prop("width", Utils.getI18N().getString("side.tip.width.shadow"), RangeConstraint.RANGE_0_TO_255).endCategory().endInfo();
        // The styling entries here are copied into every shape entry and into Text.
        // strokeMiterLimit and strokeWidth use dedicated flexible constraints.
        builder.beginInfo(Shape.class).beginCategory(StandardCategory.PROPERTIES).prop("fill", Utils.getI18N().getString("side.tip.fill")).prop("stroke", Utils.getI18N().getString("side.tip.stroke")).prop("strokeType", Utils.getI18N().getString("side.tip.strokeType")).prop("strokeLineCap", Utils.getI18N().getString("side.tip.strokeLineCap")).prop("strokeLineJoin", Utils.getI18N().getString("side.tip.strokeLineJoin")).prop("strokeMiterLimit", Utils.getI18N().getString("side.tip.strokeMiterLimit"), FlexibleRangeConstraint.MITER_LIMIT)

        .prop("strokeWidth", Utils.getI18N().getString("side.tip.strokeWidth"), FlexibleRangeConstraint.STROKE_WIDTH).prop("smooth", Utils.getI18N().getString("side.tip.smooth.shape")).prop("strokeDashArray", Utils.getI18N().getString("side.tip.strokeDashArray")).prop("strokeDashOffset", Utils.getI18N().getString("side.tip.strokeDashOffset")).endCategory().endInfo();
        // Slider declares eleven entries with .slider keys on the properties that ScrollBar also
        // has.
        builder.beginInfo(Slider.class).beginCategory(StandardCategory.PROPERTIES).prop("blockIncrement", Utils.getI18N().getString("side.tip.blockIncrement.slider")).prop("labelFormatter", Utils.getI18N().getString("side.tip.labelFormatter")).prop("majorTickUnit", Utils.getI18N().getString("side.tip.majorTickUnit")).prop("max", Utils.getI18N().getString("side.tip.max.slider")).prop("minorTickCount", Utils.getI18N().getString("side.tip.minorTickCount")).prop("min", Utils.getI18N().getString("side.tip.min.slider")).prop("orientation", Utils.getI18N().getString("side.tip.orientation.slider")).prop("showTickLabels", Utils.getI18N().getString("side.tip.showTickLabels")).prop("showTickMarks", Utils.getI18N().getString("side.tip.showTickMarks")).prop("snapToTicks", Utils.getI18N().getString("side.tip.snapToTicks")).prop("value", Utils.getI18N().getString("side.tip.value.slider")).endCategory().endInfo();
        // Incomplete entry. Its nearest ancestor entry is MenuButton, whose popupSide and items
        // are inherited.
        builder.beginInfo(SplitMenuButton.class).tbd().endInfo();
        // Only orientation and dividerPositions are declared, and Control supplies the layout
        // entries.
        builder.beginInfo(SplitPane.class).beginCategory(StandardCategory.PROPERTIES).prop("orientation", Utils.getI18N().getString("side.tip.orientation.split")).prop("dividerPositions", Utils.getI18N().getString("side.tip.dividerPositions")).endCategory().endInfo();
        // alignment uses the .stackpane key, and the rest is copied from Pane's chain.
        builder.beginInfo(StackPane.class).beginCategory(StandardCategory.PROPERTIES).prop("alignment", Utils.getI18N().getString("side.tip.alignment.stackpane")).endCategory().endInfo();
        // Incomplete chart entry, filled from generation and XYChart.
        builder.beginInfo(StackedAreaChart.class).tbd().endInfo();
        // categoryGap reuses BarChart's hint key, so the two charts show the same text for it.
        builder.beginInfo(StackedBarChart.class).beginCategory(StandardCategory.PROPERTIES).prop("categoryGap", Utils.getI18N().getString("side.tip.categoryGap")).endCategory().endInfo();
        // Incomplete shape entry, generated and filled from Shape.
        builder.beginInfo(SVGPath.class).tbd().endInfo();
        // Like Node, Tab opens an empty ID category. It also declares id, style and styleClass
        // under PROPERTIES and reuses Node's side.tip.disable key for disable.
        builder.beginInfo(Tab.class).beginCategory(StandardCategory.ID).endCategory().beginCategory(StandardCategory.PROPERTIES).prop("id", Utils.getI18N().getString("side.tip.id.tab"), EnumConstraint.CAN_BE_NULL).prop("styleClass", Utils.getI18N().getString("side.tip.styleClass.tab")).prop("style", Utils.getI18N().getString("side.tip.style.tab")).prop("text", Utils.getI18N().getString("side.tip.text.tab")).prop("closable", Utils.getI18N().getString("side.tip.closable")).prop("disable", Utils.getI18N().getString("side.tip.disable")).prop("graphic", Utils.getI18N().getString("side.tip.graphic.tab")).prop("tooltip", Utils.getI18N().getString("side.tip.tooltip.tab")).prop("contextMenu", Utils.getI18N().getString("side.tip.contextMenu.tab")).endCategory().beginCategory(StandardCategory.EVENT).prop("onClosed", Utils.getI18N().getString("side.tip.onClosed.tab")).prop("onSelectionChanged", Utils.getI18N().getString("side.tip.onSelectionChanged.tab")).endCategory()

        .endInfo();
        // TabPane declares its tab size limits as plain properties with no constraint.
        builder.beginInfo(TabPane.class).beginCategory(StandardCategory.PROPERTIES).prop("rotateGraphic", Utils.getI18N().getString("side.tip.rotateGraphic")).prop("side", Utils.getI18N().getString("side.tip.side")).prop("tabClosingPolicy", Utils.getI18N().getString("side.tip.tabClosingPolicy")).prop("selectionModel", Utils.getI18N().getString("side.tip.selectionModel.tabPane")).prop("tabMinWidth", Utils.getI18N().getString("side.tip.tabMinWidth")).prop("tabMinHeight", Utils.getI18N().getString("side.tip.tabMinHeight")).prop("tabMaxWidth", Utils.getI18N().getString("side.tip.tabMaxWidth")).prop("tabMaxHeight", Utils.getI18N().getString("side.tip.tabMaxHeight")).endCategory().endInfo();
        // TableColumn declares its sizes, edit handlers and style entries itself under PROPERTIES,
        // and id carries CAN_BE_NULL.
        builder.beginInfo(TableColumn.class).beginCategory(StandardCategory.PROPERTIES).prop("cellFactory", Utils.getI18N().getString("side.tip.cellFactory.tableColumn")).prop("cellValueFactory", Utils.getI18N().getString("side.tip.cellValueFactory.tableColumn")).prop("comparator", Utils.getI18N().getString("side.tip.comparator.tableColumn")).prop("text", Utils.getI18N().getString("side.tip.text.tableColumn")).prop("sortable", Utils.getI18N().getString("side.tip.sortable.tableColumn")).prop("sortNode", Utils.getI18N().getString("side.tip.sortNode.tableColumn")).prop("sortType", Utils.getI18N().getString("side.tip.sortType.tableColumn")).prop("editable", Utils.getI18N().getString("side.tip.editable.tableColumn")).prop("visible", Utils.getI18N().getString("side.tip.visible.tableColumn")).prop("contextMenu", Utils.getI18N().getString("side.tip.contextMenu.tableColumn")).prop("resizable", Utils.getI18N().getString("side.tip.resizable.tableColumn")).prop("width", Utils.getI18N().getString("side.tip.width.tableColumn")).prop("minWidth", Utils.getI18N().getString("side.tip.minWidth.tableColumn")).prop("maxWidth", Utils.getI18N().getString("side.tip.maxWidth.tableColumn")).prop("prefWidth", Utils.getI18N().getString("side.tip.prefWidth.tableColumn")).prop("onEditStart", Utils.getI18N().getString("side.tip.onEditStart.tableColumn")).prop("onEditCommit", Utils.getI18N().getString("side.tip.onEditCommit.tableColumn")).prop("onEditCancel", Utils.getI18N().getString("side.tip.onEditCancel.tableColumn")).prop("style", Utils.getI18N().getString("side.tip.style.tableColumn")).prop("styleClass", Utils.getI18N().getString("side.tip.styleClass.tableColumn")).prop("id", Utils.getI18N().getString("side.tip.id.tableColumn"), EnumConstraint.CAN_BE_NULL).prop("graphic", Utils.getI18N().getString("side.tip.graphic.tableColumn")).endCategory()

        .endInfo();
        // Incomplete table cell entry, generated and then filled from IndexedCell.
        builder.beginInfo(TableCell.class).tbd().endInfo();
        // Incomplete row entry, generated and then filled from IndexedCell.
        builder.beginInfo(TableRow.class).tbd().endInfo();
        // The placeholder entry is looked up under side.tip.placeHolder, which has a capital H.
        builder.beginInfo(TableView.class).beginCategory(StandardCategory.PROPERTIES).prop("items", Utils.getI18N().getString("side.tip.items.tableView")).prop("selectionModel", Utils.getI18N().getString("side.tip.selectionModel.tableView")).prop("tableMenuButtonVisible", Utils.getI18N().getString("side.tip.tableMenuButtonVisible")).prop("placeholder", Utils.getI18N().getString("side.tip.placeHolder")).prop("focusModel", Utils.getI18N().getString("side.tip.focusModel.tableView")).prop("editable", Utils.getI18N().getString("side.tip.editable.tableView")).prop("sortOrder", Utils.getI18N().getString("side.tip.sortOrder")).endCategory()

        .endInfo();
        // textAlignment and fontSmoothingType reuse keys that Labeled and WebView also use.
        // wrappingWidth is bounded by NON_NEGATIVE.
        builder.beginInfo(Text.class).beginCategory(StandardCategory.PROPERTIES).prop("boundsType", Utils.getI18N().getString("side.tip.boundsType")).prop("font", Utils.getI18N().getString("side.tip.font.text")).prop("fontSmoothingType", Utils.getI18N().getString("side.tip.fontsmoothingtype")).prop("strikethrough", Utils.getI18N().getString("side.tip.strikethrough")).prop("textAlignment", Utils.getI18N().getString("side.tip.textAlignment")).prop("textOrigin", Utils.getI18N().getString("side.tip.textOrigin")).prop("text", Utils.getI18N().getString("side.tip.text.text")).prop("underline", Utils.getI18N().getString("side.tip.underline.text")).prop("wrappingWidth", Utils.getI18N().getString("side.tip.wrappingWidth"), RangeConstraint.NON_NEGATIVE).prop("x", Utils.getI18N().getString("side.tip.x.text")).prop("y", Utils.getI18N().getString("side.tip.y.text")).endCategory().endInfo();
        // TextArea puts prefColumnCount and prefRowCount under LAYOUT and keeps wrapText and the
        // scroll positions under PROPERTIES.
        builder.beginInfo(TextArea.class).beginCategory(StandardCategory.PROPERTIES).prop("wrapText", Utils.getI18N().getString("side.tip.wrapText.textarea")).prop("scrollTop", Utils.getI18N().getString("side.tip.scrollTop")).prop("scrollLeft", Utils.getI18N().getString("side.tip.scrollLeft")).endCategory().beginCategory(StandardCategory.LAYOUT).prop("prefColumnCount", Utils.getI18N().getString("side.tip.prefColumnCount.textarea")).prop("prefRowCount", Utils.getI18N().getString("side.tip.prefRowCount.textarea")).endCategory()

        .endInfo();
        // TextField declares three categories. PasswordField, which has no categories of its own,
        // receives all three from here.
        builder.beginInfo(TextField.class).beginCategory(StandardCategory.PROPERTIES).prop("alignment", Utils.getI18N().getString("side.tip.alignment.textfield")).endCategory().beginCategory(StandardCategory.LAYOUT).prop("prefColumnCount", Utils.getI18N().getString("side.tip.prefColumnCount.textfield")).endCategory().beginCategory(StandardCategory.EVENT).prop("onAction", Utils.getI18N().getString("side.tip.onAction.textfield")).endCategory()

        .endInfo();
        // Incomplete text field cell entry, generated by reflection.
        builder.beginInfo(TextFieldListCell.class).tbd().endInfo();
        // Same as TextFieldListCell.
        builder.beginInfo(TextFieldTableCell.class).tbd().endInfo();
        // Same as the other TextField cell variants.
        builder.beginInfo(TextFieldTreeCell.class).tbd().endInfo();
        // These four entries reach TextField, TextArea and PasswordField by inheritance.
        builder.beginInfo(TextInputControl.class).beginCategory(StandardCategory.PROPERTIES).prop("text", Utils.getI18N().getString("side.tip.text.textinputcontrol")).prop("editable", Utils.getI18N().getString("side.tip.editable")).prop("length", Utils.getI18N().getString("side.tip.length.textinputcontrol")).prop("promptText", Utils.getI18N().getString("side.tip.promptText.textinputcontrol")).endCategory()

        .endInfo();
        // tileHeight and tileWidth are Constraint.READ_ONLY, and the preferred tile sizes and
        // counts are plain entries.
        builder.beginInfo(TilePane.class).beginCategory(StandardCategory.PROPERTIES).prop("alignment", Utils.getI18N().getString("side.tip.alignment.tilepane")).prop("hgap", Utils.getI18N().getString("side.tip.hgap.tilepane")).prop("orientation", Utils.getI18N().getString("side.tip.orientation.tilepane")).prop("prefColumns", Utils.getI18N().getString("side.tip.prefColumns.tilepane")).prop("prefRows", Utils.getI18N().getString("side.tip.prefRows.tilepane")).prop("prefTileHeight", Utils.getI18N().getString("side.tip.prefTileHeight.tilepane")).prop("prefTileWidth", Utils.getI18N().getString("side.tip.prefTileWidth.tilepane")).prop("tileAlignment", Utils.getI18N().getString("side.tip.tileAlignment.tilepane")).prop("tileHeight", Utils.getI18N().getString("side.tip.tileHeight.tilepane"), Constraint.READ_ONLY).prop("tileWidth", Utils.getI18N().getString("side.tip.tileWidth.tilepane"), Constraint.READ_ONLY).prop("vgap", Utils.getI18N().getString("side.tip.vgap.tilepane")).endCategory()

        .endInfo();
        // TitledPane declares three booleans, and Labeled supplies the text entries.
        builder.beginInfo(TitledPane.class).beginCategory(StandardCategory.PROPERTIES).prop("animated", Utils.getI18N().getString("side.tip.animated.titledpane")).prop("collapsible", Utils.getI18N().getString("side.tip.collapsible.titledpane")).prop("expanded", Utils.getI18N().getString("side.tip.expanded.titledpane")).endCategory()

        .endInfo();
        // ToggleButton's toggleGroup uses the unsuffixed side.tip.toggleGroup key, while
        // RadioMenuItem uses a suffixed one.
        builder.beginInfo(ToggleButton.class).beginCategory(StandardCategory.PROPERTIES).prop("selected", Utils.getI18N().getString("side.tip.selected.togglebutton")).prop("toggleGroup", Utils.getI18N().getString("side.tip.toggleGroup")).endCategory()

        .endInfo();
        // orientation is ToolBar's only declared entry.
        builder.beginInfo(ToolBar.class).beginCategory(StandardCategory.PROPERTIES).prop("orientation", Utils.getI18N().getString("side.tip.orientation.toolbar")).endCategory().endInfo();
        // Tooltip declares its text entries itself with .tooltip keys. Its nearest ancestor entry
        // is PopupControl, so it also gets PopupControl's LAYOUT set and the popup window flags.
        builder.beginInfo(Tooltip.class).beginCategory(StandardCategory.PROPERTIES).prop("contentDisplay", Utils.getI18N().getString("side.tip.contentDisplay.tooltip")).prop("font", Utils.getI18N().getString("side.tip.font.tooltip")).prop("graphic", Utils.getI18N().getString("side.tip.graphic.tooltip")).prop("graphicTextGap", Utils.getI18N().getString("side.tip.graphicTextGap.tooltip")).prop("textAlignment", Utils.getI18N().getString("side.tip.textAlignment.tooltip")).prop("textOverrun", Utils.getI18N().getString("side.tip.textOverrun.tooltip")).prop("text", Utils.getI18N().getString("side.tip.text.tooltip")).prop("wrapText", Utils.getI18N().getString("side.tip.wrapText.tooltip")).endCategory()

        .endInfo();
        // Incomplete tree cell entry, generated and then filled from IndexedCell.
        builder.beginInfo(TreeCell.class).tbd().endInfo();
        // The EVENT entries reuse the three edit-handler keys that ListView uses, so both classes
        // show the same hint text.
        builder.beginInfo(TreeView.class).beginCategory(StandardCategory.PROPERTIES).prop("editable", Utils.getI18N().getString("side.tip.editable.treeview")).prop("showRoot", Utils.getI18N().getString("side.tip.showroot.treeview")).prop("root", Utils.getI18N().getString("side.tip.root")).prop("selectionModel", Utils.getI18N().getString("side.tip.selectionModel.treeView")).prop("focusModel", Utils.getI18N().getString("side.tip.focusModel")).endCategory().beginCategory(StandardCategory.EVENT).prop("onEditCancel", Utils.getI18N().getString("side.tip.onEditCancel")).prop("onEditCommit", Utils.getI18N().getString("side.tip.onEditCommit")).prop("onEditStart", Utils.getI18N().getString("side.tip.onEditStart")).endCategory()

        .endInfo();
        // minorTickCount and minorTickLength are bounded by NON_NEGATIVE. The entry is copied into
        // NumberAxis.
        builder.beginInfo(ValueAxis.class).beginCategory(StandardCategory.PROPERTIES).prop("scale", Utils.getI18N().getString("side.tip.scale.valueAxis")).prop("lowerBound", Utils.getI18N().getString("side.tip.lowerBound.valueAxis")).prop("upperBound", Utils.getI18N().getString("side.tip.upperBound.valueAxis")).prop("tickLabelFormatter", Utils.getI18N().getString("side.tip.tickLabelFormatter.valueAxis")).prop("minorTickCount", Utils.getI18N().getString("side.tip.minorTickCount.valueAxis"), RangeConstraint.NON_NEGATIVE).prop("minorTickLength", Utils.getI18N().getString("side.tip.minorTickLength.valueAxis"), RangeConstraint.NON_NEGATIVE).prop("minorTickVisible", Utils.getI18N().getString("side.tip.minorTickVisible.valueAxis")).endCategory().endInfo();
        // VBox uses .vbox keys for its three properties, mirroring HBox.
        builder.beginInfo(VBox.class).beginCategory(StandardCategory.PROPERTIES).prop("alignment", Utils.getI18N().getString("side.tip.alignment.vbox")).prop("fillWidth", Utils.getI18N().getString("side.tip.fillWidth.vbox")).prop("spacing", Utils.getI18N().getString("side.tip.spacing.vbox")).endCategory().endInfo();
        // WebView declares its own size entries, with height and width read-only, because its
        // nearest ancestor entry is Parent, not Control.
        builder.beginInfo(WebView.class).beginCategory(StandardCategory.PROPERTIES).prop("contextMenuEnabled", Utils.getI18N().getString("side.tip.contextMenuEnabled.webview")).prop("fontScale", Utils.getI18N().getString("side.tip.fontScale.webview")).prop("fontSmoothingType", Utils.getI18N().getString("side.tip.fontsmoothingtype")).prop("height", Utils.getI18N().getString("side.tip.height.webview"), Constraint.READ_ONLY).prop("maxHeight", Utils.getI18N().getString("side.tip.maxHeight.webview")).prop("maxWidth", Utils.getI18N().getString("side.tip.maxWidth.webview")).prop("minHeight", Utils.getI18N().getString("side.tip.minHeight.webview")).prop("minWidth", Utils.getI18N().getString("side.tip.minWidth.webview")).prop("prefHeight", Utils.getI18N().getString("side.tip.prefHeight.webview")).prop("prefWidth", Utils.getI18N().getString("side.tip.prefWidth.webview")).prop("engine", Utils.getI18N().getString("side.tip.engine")).prop("width", Utils.getI18N().getString("side.tip.width.webview"), Constraint.READ_ONLY).endCategory().endInfo();
        // Window has no ancestor entry, so it declares its own eventDispatcher and opacity,
        // reusing Node's eventDispatcher key. The entry is copied into PopupWindow and everything
        // below it.
        builder.beginInfo(Window.class).beginCategory(StandardCategory.PROPERTIES).prop("onCloseRequest", Utils.getI18N().getString("side.tip.onCloseRequest.window")).prop("onHidden", Utils.getI18N().getString("side.tip.onHidden.window")).prop("onHiding", Utils.getI18N().getString("side.tip.onHiding.window")).prop("onShowing", Utils.getI18N().getString("side.tip.onShowing.window")).prop("onShown", Utils.getI18N().getString("side.tip.onShown.window")).prop("opacity", Utils.getI18N().getString("side.tip.opacity.window"), RangeConstraint.RANGE_0_TO_1).prop("eventDispatcher", Utils.getI18N().getString("side.tip.eventDispatcher")).endCategory().beginCategory(StandardCategory.LAYOUT).prop("x", Utils.getI18N().getString("side.tip.x.window")).prop("y", Utils.getI18N().getString("side.tip.y.window")).prop("width", Utils.getI18N().getString("side.tip.width.window")).prop("height", Utils.getI18N().getString("side.tip.height.window")).endCategory()

        .endInfo();
        // The six grid-line and fill flags are copied into every XYChart subclass entry.
        builder.beginInfo(XYChart.class).beginCategory(StandardCategory.PROPERTIES).prop("alternativeColumnFillVisible", Utils.getI18N().getString("side.tip.alternativeColumnFillVisible.xychart")).prop("alternativeRowFillVisible", Utils.getI18N().getString("side.tip.alternativeRowFillVisible.xychart")).prop("horizontalGridLinesVisible", Utils.getI18N().getString("side.tip.horizontalGridLinesVisible.xychart")).prop("horizontalZeroLineVisible", Utils.getI18N().getString("side.tip.horizontalZeroLineVisible.xychart")).prop("verticalGridLinesVisible", Utils.getI18N().getString("side.tip.verticalGridLinesVisible.xychart")).prop("verticalZeroLineVisible", Utils.getI18N().getString("side.tip.verticalZeroLineVisible.xychart")).endCategory()

        .endInfo();
        // endInfos returns the builder's own map, which holds every entry declared above.
        Map<Class<?>, ExtensibleInfo> map = builder.endInfos();
        // Entries must be in infoMap before the next two steps, because nearestAncestorWithInfo
        // searches infoMap and not the builder's map.
        infoMap.putAll(map);
        // Generation runs before inheritance so that an incomplete entry already holds its
        // generated properties when inheritInfo decides which inherited names to skip.
        completeCategories();
        // Runs last so every entry, declared or generated, takes part. Each entry copies its
        // nearest ancestor entry as it is at that moment, so whether a class also gets a
        // grandparent's properties depends on its ancestor having been visited earlier in this
        // loop.
        propagateInherits();
    }

    /**
     * Complete all missing metadata in the (incomplete) map of metadata.
     */
    private static void completeCategories() {
        // Only the infos are changed, never the map's keys, so walking the key set while the
        // helper adds property sets is allowed. Complete entries return from the helper at once.
        for (Class<?> c : infoMap.keySet()) {
            ExtensibleInfo info = infoMap.get(c);
            completeCategories(info, c);
        }
    }

    // For an incomplete info, generates property metadata for the readable
    // properties of class c that are not already present, not excluded and
    // not declared by the nearest ancestor class with an entry. Generated
    // properties go into the PROPERTIES category.
    private static void completeCategories(ExtensibleInfo info, Class<?> c) {
        // Entries declared without tbd never get generated properties, even if their class has
        // readable properties that nobody listed.
        if (!info.incomplete) {
            return;
        }
        // Generated properties always go into PROPERTIES, never into LAYOUT or EVENT.
        Category category = StandardCategory.PROPERTIES;
        // The cast relies on every category in these infos being an ExtensiblePropertySet, which
        // holds for all the sets the builders and this class create.
        ExtensiblePropertySet properties = (ExtensiblePropertySet) info.findCategory(category);
        // A synthesized info or a tbd entry starts with no categories, so the set is created here
        // on first use. addPropertySet asserts that the category was absent.
        if (properties == null) {
            properties = new ExtensiblePropertySet(category, Utils.newList());
            info.addPropertySet(properties);
        }
        // A sorted map keeps the generated properties in a stable order.
        Map<String, Prop> map = Utils.newSortedMap(Prop.propsInClass(c));
        // Remove any properties also in superclass
        Class<?> sup = nearestAncestorWithInfo(c);
        // With no ancestor entry, for example for a class that extends Object directly, nothing is
        // removed and every readable property of c is a candidate.
        if (sup != null) {
            // The comparison is against the ancestor class's properties, not its entry, so a name
            // that the ancestor class has is dropped even if the ancestor's entry never listed it.
            // Example: if c has x, y and z and the ancestor class has y, only x and z are
            // considered.
            Set<String> inheritedProps = Prop.propsInClass(sup).keySet();
            map.keySet().removeAll(inheritedProps);
        }
        // Goes through the remaining names in the sorted map's order, so generated properties are
        // appended to PROPERTIES in that order.
        for (Map.Entry<String, Prop> entry : map.entrySet()) {
            Prop prop = entry.getValue();
            String name = prop.name;
            // Ignore write-only Props.
            if (!prop.isReadable()) {
                continue;
            }
            // Skips any name info.findProperty already finds, so a declared entry, or one
            // generated earlier, takes precedence over a new generated one.
            if (info.findProperty(name) != null) {
                continue;
            }
            // A name excluded through dontInherit is kept out of generation as well as
            // inheritance. A synthesized info has an empty set here.
            if (info.dontInherit.contains(name)) {
                continue;
            }
            // A Prop that is neither writable nor an observable list gets Constraint.READ_ONLY.
            // Otherwise the constraint is null, as it is for a declared prop given no constraint.
            boolean readonly = !prop.isWritableOrObservableList();
            ConstraintMetaData constraint = readonly ? Constraint.READ_ONLY : null;
            // A generated entry has no localized hint: its display name is the raw property name
            // and its hint is set to that same string, so a property named x shows x for both.
            PropertyMeta p = new PropertyMeta(prop.name, prop.getType(), constraint);
            p.setProp(prop);
            p.setDisplayName(prop.name);
            p.setHint(p.getDisplayName());
            // addProperty asserts that the display name is unique in this set, and the
            // findProperty check above keeps generated names from colliding with existing ones.
            properties.addProperty(p);
        }
    }

    // Creates an empty, incomplete Info for class c; it is filled in later by
    // completeCategories and inheritInfo.
    private static ExtensibleInfo synthesizeInfo(Class<?> c) {
        // The parameter c is not read. The info starts with an empty list, incomplete set to true
        // so that completeCategories acts on it, and no excluded names.
        return new ExtensibleInfo(Utils.newList(), true, Collections.<String>emptySet());
    }

    // Copies inherited metadata into every entry of the map.
    private static void propagateInherits() {
        // Each entry reads only its nearest ancestor entry's current contents, so no step here
        // reaches a grandparent entry directly.
        for (Map.Entry<Class<?>, ExtensibleInfo> entry : infoMap.entrySet()) {
            Class<?> c = entry.getKey();
            ExtensibleInfo info = entry.getValue();
            inheritInfo(c, info);
        }
    }

    // Returns the closest superclass of c that has an entry in the map, or null.
    private static Class<?> nearestAncestorWithInfo(Class<?> c) {
        // The search starts at the superclass, never at c itself, and ends when getSuperclass
        // returns null beyond Object. For PasswordField the first match is TextField, and for
        // Label it is Labeled. An interface has no superclass and gets null.
        while ((c = c.getSuperclass()) != null) {
            if (infoMap.containsKey(c)) {
                return c;
            }
        }
        // null means that no superclass of c has an entry, as for Effect, MenuItem or Window.
        return null;
    }

    // Adds to info every property of the nearest ancestor's info that info
    // does not already have and does not exclude.
    private static void inheritInfo(Class<?> c, ExtensibleInfo info) {
        // Only the single nearest ancestor entry is read. Properties further up arrive only if
        // that entry already copied them.
        Class<?> sup = nearestAncestorWithInfo(c);
        if (sup != null) {
            Info inheritedInfo = infoMap.get(sup);
            // Categories are visited in the ancestor's order, and any category missing from info
            // is appended after info's own, so info's declared categories keep their positions.
            for (PropertySet inheritedProperties : inheritedInfo.getCategories()) {
                Category cat = inheritedProperties.getCategory();
                ExtensiblePropertySet properties = (ExtensiblePropertySet) info.findCategory(cat);
                // A category is created even when the ancestor's set is empty, so Node's empty ID
                // category appears in every entry whose chain of copies reaches Node.
                if (properties == null) {
                    properties = new ExtensiblePropertySet(cat, Utils.newList());
                    info.addPropertySet(properties);
                }
                // The same PropertyMeta object is added rather than a new one, so hint, display
                // name, constraint and Prop are shared by the ancestor and every entry that
                // inherits it.
                for (PropertyMeta inheritedProperty : inheritedProperties.getProperties()) {
                    String name = inheritedProperty.getName();
                    // A name the info already has blocks the copy. Example: if a class declares x
                    // and its ancestor entry has x and y, the class keeps its own x and only y is
                    // appended.
                    if (!info.dontInherit.contains(name) && info.findProperty(inheritedProperty.getName()) == null) {
                        properties.addProperty(inheritedProperty);
                    }
                }
            }
        }
    }

    /*
     * An Info to which property sets can be added after construction.
     */
    private static class ExtensibleInfo extends Info {
        /**
         * This is the same list that the FutureCategories callback returns to Info, so sets
         * appended through addPropertySet are part of what that callback yields.
         */
        private final List<PropertySet> propertySets;
        /**
         * True for tbd entries and synthesized infos. completeCategories reads it to decide
         * whether to generate properties.
         */
        final boolean incomplete;
        /**
         * Names kept out of both generation and inheritance. It is never null and is at least an
         * empty set.
         */
        final Set<String> dontInherit;

        ExtensibleInfo(final List<PropertySet> propertySets, boolean incomplete, Set<String> dontInherit) {
            // The callback returns the captured list itself on every call and never builds the
            // categories anew.
            super(new FutureCategories() {
                @Override
                public List<PropertySet> call() throws RuntimeException {
                    return propertySets;
                }
            });
            this.propertySets = propertySets;
            this.incomplete = incomplete;
            this.dontInherit = dontInherit;
        }

        void addPropertySet(PropertySet propertySet) {
            // The assertion forbids a second set for a category the info already has. Callers
            // check findCategory first and reuse the existing set.
            assert findCategory(propertySet.getCategory()) == null;
            propertySets.add(propertySet);
        }
    }

    /*
     * Similar to an ExtensibleInfo, but for a category.
     */
    private static class ExtensiblePropertySet extends PropertySet {
        /**
         * Shared with the callback below and, for sets made by a builder, with the
         * CategoryBuilder's list.
         */
        private final List<PropertyMeta> properties;

        ExtensiblePropertySet(Category category, final List<PropertyMeta> properties) {
            // Returns the captured list on each call, so properties added later through
            // addProperty are part of it.
            super(category, new FuturePropertySet() {
                @Override
                public List<PropertyMeta> call() {
                    return properties;
                }
            });
            this.properties = properties;
        }

        void addProperty(PropertyMeta property) {
            // Uniqueness is checked by display name, not by property name. The scan is skipped
            // unless Utils.assertionsEnabled, and a duplicate then fails the assert.
            assert property.getDisplayName() != null;
            if (Utils.assertionsEnabled) {
                for (PropertyMeta p : properties) {
                    assert !p.getDisplayName().equals(property.getDisplayName());
                }
            }
            // The property is appended at the end, so declared entries come before inherited or
            // generated ones.
            properties.add(property);
        }
    }

    /**
     * Entry point of the builder chain. Each call starts a separate, empty map.
     */
    private static InfoMapBuilder beginInfos() {
        return new InfoMapBuilder();
    }

    /**
     * A little support to make it easier to modify the map of Info objects
     */
    private static class InfoMapBuilder {
        /**
         * Filled only by InfoBuilder.endInfo, so a class counts as declared only once its info has
         * been ended.
         */
        private final Map<Class<?>, ExtensibleInfo> map = Utils.newMap();

        InfoBuilder beginInfo(Class<?> c) {
            // A class declared twice throws IllegalArgumentException at the second beginInfo.
            // Since makeMap1 runs from the static initializer, that stops this class from
            // initializing.
            if (map.containsKey(c)) {
                throw new IllegalArgumentException("Two Info entries for " + c.getName());
            }
            // The check is a plain startsWith("javafx."), so nested classes such as Light.Distant
            // pass and anything else is rejected. Other classes get entries only through synthesis
            // in find.
            if (!c.getName().startsWith("javafx.")) {
                throw new IllegalArgumentException("Class is not a JavaFX class: " + c.getName());
            }
            return new InfoBuilder(this, c);
        }

        /**
         * Returns the builder's live map, which makeMap1 then copies into infoMap.
         */
        Map<Class<?>, ExtensibleInfo> endInfos() {
            return map;
        }
    }

    /**
     * A little support to make it easier to modify a Info
     */
    private static class InfoBuilder {
        private final InfoMapBuilder infoMapBuilder;
        private final Class<?> c;
        /**
         * Keyed by category so that beginCategory can spot a repeat. Its values become the info's
         * property sets at endInfo.
         */
        private final Map<Category, PropertySet> categories = Utils.newInOrderMap();
        /**
         * Stays false unless tbd is called, which makes the entry complete by default.
         */
        private boolean incomplete;
        /**
         * Stays empty unless dontInherit is called, and a later call replaces the earlier set
         * instead of adding to it.
         */
        private Set<String> dontInherit = Collections.emptySet();

        InfoBuilder(InfoMapBuilder infoMapBuilder, Class<?> c) {
            this.infoMapBuilder = infoMapBuilder;
            this.c = c;
        }

        InfoMapBuilder endInfo() {
            // The info's list is built by Utils.newList from the ended categories, and the
            // incomplete flag and excluded names are passed on as they stand.
            ExtensibleInfo info = new ExtensibleInfo(Utils.newList(categories.values()), incomplete, dontInherit);
            // The entry is registered here, which is why beginInfo only spots a duplicate class
            // after the first declaration has been ended.
            infoMapBuilder.map.put(c, info);
            return infoMapBuilder;
        }

        InfoBuilder tbd() {
            // Marks the entry for reflection-based generation in completeCategories.
            incomplete = true;
            return this;
        }

        InfoBuilder dontInherit(String... properties) {
            // Replaces the excluded names with the given ones. Those names are then neither
            // generated nor inherited for this class.
            dontInherit = Utils.newSet(properties);
            return this;
        }

        CategoryBuilder beginCategory(Category category) {
            // A repeat is caught only after the first occurrence was ended, because categories is
            // filled at endCategory.
            if (categories.containsKey(category)) {
                throw new IllegalArgumentException("Category " + category + " appears twice in Info for " + c.getName());
            }
            return new CategoryBuilder(this, category);
        }
    }

    /**
     * A little support to make it easier to modify a PropertySet
     */
    private static class CategoryBuilder {
        private final InfoBuilder infoBuilder;
        private final Category category;
        /**
         * Filled by prop in call order, which becomes the display order of the declared entries.
         */
        private final List<PropertyMeta> properties = Utils.newList();

        CategoryBuilder(InfoBuilder infoBuilder, Category category) {
            this.infoBuilder = infoBuilder;
            this.category = category;
        }

        InfoBuilder endCategory() {
            // Names come from non-null arguments given to prop, and this loop only has an effect
            // when Java assertions are on.
            for (PropertyMeta p : properties) {
                assert p.getName() != null;
            }
            // The set keeps this very list, so properties later inherited into the category are
            // appended to it.
            ExtensiblePropertySet ps = new ExtensiblePropertySet(category, properties);
            // Registering the set is what makes a second beginCategory for the same category
            // throw.
            infoBuilder.categories.put(category, ps);
            return infoBuilder;
        }

        InfoMapBuilder endInfo() {
            // Closes this category and then the whole info in one call.
            return endCategory().endInfo();
        }

        CategoryBuilder prop(String name, String hint) {
            // The two-argument form stores a null constraint.
            return prop(name, hint, null);
        }

        CategoryBuilder prop(String name, String hint, ConstraintMetaData constraint) {
            // Passes an empty prefix, so the display name equals the property name.
            return prop(name, hint, constraint, "");
        }

        private CategoryBuilder prop(String name, String hint, ConstraintMetaData constraint, String namePrefix) {
            // The duplicate scan runs only when Utils.assertionsEnabled and then throws
            // IllegalArgumentException rather than an AssertionError. It only checks names within
            // this one category.
            if (Utils.assertionsEnabled) {
                // Verify there there are no duplicates already in this category
                for (PropertyMeta prop : properties) {
                    if (prop.getName().equals(name)) {
                        Class<?> c = infoBuilder.c;
                        throw new IllegalArgumentException("Two entries for property " + name + " in Info for " + c.getName());
                    }
                }
            }
            // A null prefix is treated as empty, and through the public overloads the prefix is
            // always empty.
            namePrefix = namePrefix == null ? "" : namePrefix;
            // Resolves the Prop against the class being declared, and the stored property type
            // comes from it.
            Prop prop = Prop.of(infoBuilder.c, name);
            PropertyMeta property = new PropertyMeta(name, prop.getType(), constraint);
            property.setHint(hint);
            // The display name is the prefix followed by the name, so an empty prefix and the name
            // radius give radius. The hint is the localized text passed in.
            property.setDisplayName(namePrefix + name);
            property.setProp(prop);
            properties.add(property);
            return this;
        }
    }

    /**
     * Looks for the given property in the inheritance hierarchy of clazz,
     * starting at clazz itself, and returns the first matching PropertyMeta.
     *
     * @param clazz the class to start searching from
     * @param pm the property to look for
     * @return the matching PropertyMeta, or null if none is found
     */
    public PropertyMeta getDeprecatedMeta(Class<?> clazz, PropertyMetaData pm) {
        // The walk starts at clazz itself and stops before Object, so a null or Object argument
        // returns null at once. Each find call stores a synthesized entry for any class that has
        // none.
        for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            // find's entry for clazz already carries what it inherited, so the walk goes further
            // up only when the name is missing from it.
            Info i = find(clazz);
            for (PropertySet ps : i.getCategories()) {
                // Matches on pm.getName() alone and returns the first hit in category order.
                PropertyMeta p = ps.findProperty(pm.getName());
                if (p != null) {
                    return p;
                }
            }
        }
        // Reached when no entry from clazz up to, but not including, Object has a property with
        // that name.
        return null;
    }
}
