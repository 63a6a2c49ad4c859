package com.oracle.javafx.authoring.presenters;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.controls.Bun;
import com.oracle.javafx.authoring.controls.LabelValueBun;
import com.oracle.javafx.authoring.controls.LabelValueContainer;
import com.oracle.javafx.authoring.controls.LabelValuePane;
import com.oracle.javafx.authoring.controls.LabelValueSubSection;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.internal.TabPanel;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.panels.EditorInfo;
import com.oracle.javafx.authoring.panels.ElementPanel;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.panels.SubSectionPropertySet;
import com.oracle.javafx.authoring.panels.Tab;
import com.oracle.javafx.authoring.panels.TabContainer;
import com.oracle.javafx.authoring.panels.TabContentMaker;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Presents the properties of a list of elements with the main version's value editors: one
 * section per kind of panel (node properties, layout, behaviors), each filled with the editors
 * that {@link SlotEditorMaker} makes for the elements' property categories. The sections are held
 * both as the tabs of a {@link TabContainer} (looked up by panel type) and, in the view that
 * {@link #create} returns, as one bun each below a preview of the elements.
 */
public class SlotPresenter implements Presenter {

    /**
     * The kinds of sections, in the order they are shown, and the panel type each one's tab is
     * named after ({@link TabPanel}).
     */
    private static final TabContentMaker.TabType[] TAB_TYPES = {
        TabContentMaker.TabType.PROPERTIES, TabContentMaker.TabType.LAYOUT, TabContentMaker.TabType.CODE
    };
    /**
     * Parallel to TAB_TYPES: index i pairs a section kind with its panel name, so both arrays need
     * the same length and order.
     */
    private static final String[] TAB_NAMES = {
        TabPanel.NODE_PANEL, TabPanel.LAYOUT_PANEL, TabPanel.BEHAVIORS_PANEL
    };

    private final Frame frame;
    /**
     * Replaced on every create, as is preview.
     */
    private TabContainer tabContainer;
    private PreviewPresenter preview;
    /** Every editor maker used so far, so that the listeners of their editors can be removed. */
    private final List<SlotEditorMaker> slotMakers = new ArrayList<SlotEditorMaker>();

    public SlotPresenter(Frame frame) {
        this.frame = frame;
    }

    /**
     * Builds the preview, the tabs and the returned view for the given elements. The view is a
     * {@link MaxedVBox} whose first child is a VBox holding one {@link Bun} per section (the bun's
     * text is the section's panel type; its content is made when it is first opened), followed by
     * the preview. Elements that are not part of the current selection, or a selection of
     * different classes, give empty sections.
     */
    @Override
    public Node create(ObservableList<Element> elements, double width) throws Exception {
        // Detaches the editors made by the previous create before new ones are registered, so old
        // editors stop reacting to property changes.
        removeListeners();
        // Computed once and captured by each bun's content maker, so a bun opened later still
        // shows the paths selected at this call.
        final ComponentPath[] paths = pathsOf(elements);

        preview = new PreviewPresenter();
        preview.setElements(elements);
        preview.setPrefWidth(width);

        tabContainer = new TabContainer();
        ObservableList<Tab> tabs = FXCollections.observableArrayList();
        VBox buns = new VBox();
        buns.setFillWidth(true);
        for (int i = 0; i < TAB_TYPES.length; i++) {
            final TabContentMaker.TabType type = TAB_TYPES[i];
            Tab tab = tabContainer.newTab(TAB_NAMES[i]);
            // The tab and the bun each build their own pane. Each build registers another
            // SlotEditorMaker, so a section can have two sets of live editors.
            tab.setContent(makeContent(paths, type));
            tabs.add(tab);

            Bun bun = new Bun();
            bun.setText(TAB_NAMES[i]);
            // Every invoke builds a fresh pane and registers a new maker in slotMakers.
            bun.setContentMaker(new NodeSequence.Function1<Object, Bun>() {
                @Override
                public Object invoke(Bun b) {
                    return makeContent(paths, type);
                }
            });
            buns.getChildren().add(bun);
        }
        // Set after the loop, once all three tabs exist, in TAB_TYPES order.
        tabContainer.setTabs(tabs);

        MaxedVBox details = new MaxedVBox();
        details.setPrefWidth(width);
        // The buns come first and the preview below them.
        details.getChildren().addAll(buns, preview);
        return details;
    }

    /**
     * Returns the tab container made by the last {@link #create}, or null before it.
     */
    public TabContainer getTabContainer() {
        return tabContainer;
    }

    /**
     * Returns the preview made by the last {@link #create}, or null before it.
     */
    public Node getPreview() {
        return preview;
    }

    /**
     * Removes the listeners of every value editor this presenter has made, before the presenter
     * is replaced.
     */
    public void removeListeners() {
        for (SlotEditorMaker maker : slotMakers) {
            for (EditorInfo info : maker.getValueEditorMap().values()) {
                info.getSlotValueEditor().removeListeners();
            }
        }
        slotMakers.clear();
    }

    /**
     * The selection paths (in selection order) whose target is one of the elements.
     */
    private ComponentPath[] pathsOf(List<Element> elements) {
        List<ComponentPath> res = new ArrayList<ComponentPath>();
        for (ComponentPath path : frame.getProject().getSelection().getSelectionPaths()) {
            // contains uses equals on the elements, so a path matches any element equal to its
            // target's element.
            if (elements.contains(Element.forChildComponent(path.getTargetReference()))) {
                res.add(path);
            }
        }
        // Empty when no selection path targets one of the elements; makeContent then gives empty
        // panes.
        return res.toArray(new ComponentPath[res.size()]);
    }

    /**
     * Makes the editors of one kind of section for the given paths, one bun per top-level
     * category with its sub-sections inside, as the main version's tab panels lay them out.
     */
    private LabelValuePane makeContent(ComponentPath[] paths, TabContentMaker.TabType type) {
        LabelValuePane pane = new LabelValuePane();
        // Returns before any maker is made, so nothing is added to slotMakers for an empty or
        // mixed selection.
        if (paths.length == 0 || ElementPanel.isDifferentClasses(paths)) {
            return pane;
        }
        List<SlotEditorMaker.ObjectHolder> holders = new ArrayList<SlotEditorMaker.ObjectHolder>();
        for (ComponentPath path : paths) {
            SlotEditorMaker.ObjectHolder holder = new SlotEditorMaker.ObjectHolder(path);
            // Each path gets its own categories, which SlotEditorMaker then combines across
            // holders.
            holder.setCategories(new TabContentMaker(frame.getProject(), path.getTargetReference(), type)
                    .makeContent().getCategories());
            holders.add(holder);
        }
        SlotEditorMaker maker = new SlotEditorMaker(frame, holders);
        // Registered before its editors exist, so a later removeListeners reaches every editor
        // this maker makes.
        slotMakers.add(maker);
        List<PropertySet> categories = maker.getCategories();
        for (PropertySet ps : categories) {
            // Sub-sections are not top-level buns. The inner loop nests them under their source
            // category.
            if (ps instanceof SubSectionPropertySet) {
                continue;
            }
            // Relies on makeLabelValueContainer returning a LabelValueBun for a top-level
            // category. Any other type throws ClassCastException here.
            LabelValueBun bun = (LabelValueBun) widen(ps, maker.makeLabelValueContainer(ps));
            // Scans all categories for each top-level one, so sub-sections keep their order in the
            // category list. The source is matched by identity.
            for (PropertySet sub : categories) {
                if (sub instanceof SubSectionPropertySet && ((SubSectionPropertySet) sub).getSource() == ps) {
                    bun.add((LabelValueSubSection) widen(sub, maker.makeLabelValueContainer(sub)));
                }
            }
            pane.add(bun);
        }
        return pane;
    }

    /**
     * Grid row and column sections hold unlabelled editors, so they use the wide layout, as the
     * main version's layout panel sets them.
     */
    private static LabelValueContainer widen(PropertySet ps, LabelValueContainer container) {
        // Matches on the localized display text, so the comparison follows the current resource
        // bundle. A category whose text changes no longer gets the wide layout.
        String name = ps.getCategory().toString();
        if (name.equals(Utils.getI18N().getString("side.gridpane.rows"))
                || name.equals(Utils.getI18N().getString("side.gridpane.columns"))) {
            container.setType(LabelValueContainer.WidthType.WIDE);
        }
        return container;
    }

    /**
     * A VBox that takes all the width it is offered, so its rows stretch to the panel's width.
     */
    public static class MaxedVBox extends VBox {

        public MaxedVBox() {
            setFillWidth(true);
            // Without an unbounded max width the parent could not stretch the box past its
            // preferred width.
            setMaxWidth(Double.MAX_VALUE);
        }
    }

    /**
     * A row of a label, an editor and an optional trailing node; labels get one fixed width so
     * the editors of stacked rows line up in one column, and the editor takes the rest.
     */
    public static class AlignedHBox extends HBox {

        /** The width of the label column. */
        public static final double LABEL_WIDTH = 100;

        public AlignedHBox() {
            setAlignment(Pos.BASELINE_LEFT);
            setSpacing(4);
            setMaxWidth(Double.MAX_VALUE);
        }

        /**
         * Makes a row of the label, the editor and, when not null, the trailing node.
         */
        public static AlignedHBox newAlignedHBox(Node label, Node editor, Node trailing) {
            AlignedHBox hbox = new AlignedHBox();
            // Only a Region gets the fixed label width. A label of another kind keeps its own
            // width, so its row's editor does not line up with the others.
            if (label instanceof javafx.scene.layout.Region) {
                ((javafx.scene.layout.Region) label).setMinWidth(LABEL_WIDTH);
                ((javafx.scene.layout.Region) label).setPrefWidth(LABEL_WIDTH);
            }
            hbox.getChildren().add(label);
            hbox.getChildren().add(editor);
            // The editor takes all spare width, and the trailing node keeps its preferred width.
            HBox.setHgrow(editor, Priority.ALWAYS);
            if (trailing != null) {
                hbox.getChildren().add(trailing);
            }
            return hbox;
        }
    }
}
