/*
 * Builds one of the window's areas as a StackPane holding either a single panel or, when there are
 * several, a vertical SplitPane of them, and lets menus query, select, show and hide panels by
 * their localized titles. Each Panel pairs a title with a root node; an InspectorPanel root also
 * exposes accordion sections, which count as panels under their own titles. Visibility changes
 * reach any ViewHandler content as onShow or onHide, after unwrapping a ScrollPane; for an
 * inspector they reach only the expanded section, which is tracked per accordion in
 * lastExpandedTitledPanes. The split-pane methods save divider positions on hide and restore them
 * on show, so they need an area built from more than one panel.
 */
package com.oracle.javafx.authoring.internal;

import com.oracle.javafx.authoring.ConsolePanel;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.panels.InspectorPanel;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.panels.library.LibraryPanel;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;

public class AreaPanel extends StackPane implements ViewHandler {
    /**
     * Titles come from the localized bundle, so panels are matched by display text; names passed
     * to contains, getPanel, selectPanel and the split methods must come from these constants.
     */
    public static final String LIBRARY_PANEL = Utils.getI18N().getString("menu.view.library");
    public static final String HIERARCHY_PANEL = Utils.getI18N().getString("menu.view.hierarchy");
    public static final String INSPECTOR_PANEL = Utils.getI18N().getString("menu.view.inspector");
    public static final String PROPERTIES_PANEL = Utils.getI18N().getString("menu.view.properties");
    public static final String LAYOUT_PANEL = Utils.getI18N().getString("menu.view.layout");
    public static final String CODE_PANEL = Utils.getI18N().getString("menu.view.code");

    private final Frame frame;
    private final List<Panel> panels;
    /**
     * Stays null unless a panel is an inspector; changePanelState reads it only for inspector
     * panels, the only case that creates it.
     */
    private Map<Accordion, TitledPane> lastExpandedTitledPanes = null;
    private SplitPane splitPane;
    /**
     * The divider positions to reapply whenever panels are put back into the split pane; set only
     * in the multi-panel case.
     */
    private double[] splitPaneDividerPosition;

    private AreaPanel(final Frame frame, List<Panel> panels) {
        this.frame = frame;
        this.panels = panels;
        assert(panels.size() >= 1);
        for (final Panel panel : panels) {
            // Plain panels start shown. An inspector starts with only its expanded section shown
            // and every other section hidden, which matches what the accordion displays.
            if (!panel.isInspectorPanel()) {
                showContent(panel.getNode(), true);
            }
            else {
                lastExpandedTitledPanes = new HashMap<Accordion, TitledPane>();
                final Accordion accordion = panel.getAccordion();
                final TitledPane expandedTitledPane = panel.getExpandedTitledPane();
                lastExpandedTitledPanes.put(accordion, expandedTitledPane);
                for (final TitledPane tp : panel.getTitledPanes()) {
                    if (tp == expandedTitledPane) {
                        showContent(tp.getContent(), true);
                    } else {
                        showContent(tp.getContent(), false);
                    }
                }

                // Keeps show/hide in step with the accordion: the section recorded in the map gets
                // onHide and the newly expanded one gets onShow. Collapsing every section gives
                // expanded null, so only the hide happens and null is recorded.
                accordion.expandedPaneProperty().addListener(new ChangeListener<TitledPane>() {
                    @Override
                    public void changed(ObservableValue<? extends TitledPane> observable, TitledPane oldExpanded,
                            TitledPane expanded) {
                        final TitledPane lastExpanded = AreaPanel.this.lastExpandedTitledPanes.get(accordion);
                        if (lastExpanded != expanded) {
                            if (lastExpanded != null) {
                                AreaPanel.this.showContent(lastExpanded.getContent(), false);
                            }
                            if (expanded != null) {
                                AreaPanel.this.showContent(expanded.getContent(), true);
                            }
                            AreaPanel.this.lastExpandedTitledPanes.put(accordion, expanded);
                        }
                    }
                });
            }
        }

        if (panels.size() > 1) {
            // We only store the dividerPositions of the SplitPane when more than
            // one panel is used in this AreaPanel

            splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (final Panel panel : panels) {
                splitPane.getItems().add(panel.getNode());
            }
            // Captured right after the items are added, so the first restore reuses the
            // SplitPane's initial layout; with two panels this holds one position.
            splitPaneDividerPosition = splitPane.getDividerPositions();
            getChildren().add(splitPane);
        }
        else {
            // A single panel is added directly, and splitPane stays null.
            getChildren().add(panels.get(0).getNode());
        }
    }

    /**
     * Multi-panel areas only; with assertions disabled, a single-panel area throws
     * NullPointerException here.
     */
    public double[] getDividerPositions() {
        assert(splitPane!=null);
        return splitPane.getDividerPositions();
    }

    public void setDividerPositions(double... pos) {
        assert(splitPane!=null);
        splitPane.setDividerPositions(pos);
    }

    /**
     * True when any panel's own title, or for an inspector one of its section titles, equals name.
     */
    public boolean contains(String name) {
        for (final Panel panel : panels) {
            if (panel.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the root of the first panel that matches, or the matching accordion section for an
     * inspector; null when no panel has that title.
     */
    public Node getPanel(String name) {
        for (final Panel panel : panels) {
            if (panel.contains(name)) {
                return panel.getNode(name);
            }
        }
        return null;
    }

    /**
     * Roots only, in construction order; inspector sections are not listed on their own.
     */
    public Node[] getPanels() {
        final ArrayList<Node> panelList = new ArrayList<Node>();
        for (final Panel panel : panels) {
            panelList.add(panel.getNode());
        }
        return panelList.toArray(new Node[0]);
    }

    /**
     * Only inspector sections can be selected. Expanding one fires the accordion listener, which
     * does the onHide/onShow swap; a title that belongs to no inspector does nothing.
     */
    public void selectPanel(String title) {
        TitledPane expandedPane = null;

        for (final Panel panel : panels) {
            if (panel.isInspectorPanel() && panel.contains(title)) {
                final Accordion accordion = panel.getAccordion();
                expandedPane = panel.getTitledPane(title);
                accordion.setExpandedPane(expandedPane);
                break;
            }
        }
    }

    /**
     * True only while the area is visible and the named panel is currently one of the split items.
     */
    public boolean isSplitPanePanelShown(String name) {
        assert(splitPane!=null);
        final Node item = getPanel(name);
        return isVisible() && splitPane.getItems().contains(item);
    }

    /**
     * If the area was hidden, it is shown and the split pane is cut down to just the named panel.
     * If it was already visible, the name is not used and both the library and hierarchy panels
     * are put back. Either way the saved dividers are then reapplied.
     */
    public void showSplitPanePanel(String name) {
        assert(splitPane!=null);
        final Node item = getPanel(name);

        if (!isVisible()) {
            // onShow notifies every panel of this area, not only the named one, and makes the area
            // visible.
            onShow();
            // Replace all splitPane items so that
            // only the desired item will be shown
            splitPane.getItems().setAll(item);
        }
        else {
            splitPane.getItems().setAll(getPanel(LIBRARY_PANEL), getPanel(HIERARCHY_PANEL));
        }

        // Restore the saved divider positions
        splitPane.setDividerPositions(splitPaneDividerPosition);
    }

    /**
     * Example: with library and hierarchy shown at [0.4], hiding hierarchy saves [0.4]. Hiding
     * library next finds no dividers, keeps [0.4], empties the pane and hides the whole area
     * through onHide.
     */
    public void hideSplitPanePanel(String name) {
        assert(splitPane!=null);
        final Node item = getPanel(name);

        if (splitPane.getDividerPositions().length > 0) {
            // dividerPosition is cleared when the last item is removed
            // from splitPane
            splitPaneDividerPosition = splitPane.getDividerPositions();
        }
        splitPane.getItems().remove(item);
        if(splitPane.getItems().isEmpty()) {
            onHide();
        }
    }

    /**
     * Needs a split pane like the other split methods; on a single-panel area splitPane is null.
     */
    public boolean isSplitPaneEmpty() {
        return splitPane.getItems().isEmpty();
    }

    /**
     * Shows the area if needed, then puts library and hierarchy back together with the saved
     * dividers, whatever was hidden before.
     */
    public void showAllSplitPanePanels() {
        assert(splitPane!=null);
        if(!isVisible()) {
            onShow();
        }

        splitPane.getItems().setAll(getPanel(LIBRARY_PANEL), getPanel(HIERARCHY_PANEL));
        splitPane.setDividerPositions(splitPaneDividerPosition);
    }

    /**
     * Returns the currently selected, ie expanded, panel
     */
    public String getSelectedTitle() {
        // For an inspector, returns the expanded section's text, or null when every section is
        // collapsed; otherwise returns the panel's own title.
        assert(panels.size()==1);

        final Panel panel = panels.get(0);

        if (panel.isInspectorPanel()) {
            TitledPane expanded = panel.getExpandedTitledPane();
            if (expanded != null) {
                return expanded.getText();
            }
            return null;
        }

        return panel.getName();
    }

    /**
     * Works for any area: true when a plain panel's title, or an inspector's expanded section
     * title, equals title. A collapsed inspector matches nothing, and an inspector's own title is
     * never compared.
     */
    public boolean isSelected(final String title) {
        boolean found = false;

        for (final Panel panel : panels) {
            if (panel.isInspectorPanel()) {
                final TitledPane expanded = panel.getExpandedTitledPane();
                if (expanded == null) {
                    continue;
                }
                if (expanded.getText().equals(title)) {
                    found = true;
                    break;
                }
            }
            else {
                if (panel.getName().equals(title)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private enum PanelState {
        SHOW, HIDE
    };

    @Override
    public void onShow() {
        changePanelState(PanelState.SHOW);
    }

    @Override
    public void onHide() {
        changePanelState(PanelState.HIDE);
    }

    /**
     * An inspector passes the state only to the section last recorded as expanded, so collapsed
     * sections stay hidden through a show. setVisible runs once per panel, each time with the same
     * value.
     */
    private void changePanelState(PanelState state) {
        final boolean state_b = (state == PanelState.SHOW) ? true : false;
        for (final Panel panel : panels) {
            if (panel.isInspectorPanel()) {
                final TitledPane tp = lastExpandedTitledPanes.get(panel.getAccordion());
                if (tp != null) {
                    showContent(tp.getContent(), state_b);
                }
            }
            else {
                showContent(panel.getNode(), state_b);
            }
            setVisible(state_b);
        }
    }

    @Override
    public boolean isOnShow() {
        return isVisible();
    }

    /**
     * Only one ScrollPane level is unwrapped, and a node that is not a ViewHandler is skipped
     * without notice.
     */
    private void showContent(Node node, boolean show) {
        // Unwrap scroll panes to reach the view handler
        if (node instanceof ScrollPane) {
            node = ((ScrollPane) node).getContent();
        }
        if (!(node instanceof ViewHandler)) {
            return;
        }

        if (show) {
            ((ViewHandler) node).onShow();
        } else {
            ((ViewHandler) node).onHide();
        }
    }

    /**
     * Fitted to width with no horizontal bar, so wide content is narrowed rather than scrolled;
     * the vertical bar appears only as needed.
     */
    public static ScrollPane createScrollablePanel(final Node contentNode) {
        final ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("info");
        scrollPane.setContent(contentNode);
        scrollPane.setVisible(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);
        scrollPane.setFitToWidth(true);
        return scrollPane;
    }

    /**
     * Two panels, library above hierarchy, so this area gets a split pane, and its titles are the
     * ones the split methods put back.
     */
    public static AreaPanel getLeftArea(Frame frame) {
        final List<Panel> panels = new ArrayList<Panel>();
        final LibraryPanel libraryPanel = new LibraryPanel(frame);
        libraryPanel.setId("leftTabPaneTop");
        libraryPanel.getStyleClass().addAll("SCENE_BUILDER_THEME", "library");
        libraryPanel.getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.LIBRARY_CSS);

        final Panel panelTop = new Panel(LIBRARY_PANEL, libraryPanel);
        panels.add(panelTop);

        HierarchyPanel layerPanel = new HierarchyPanel(frame);
        layerPanel.setId("leftTabPaneBottom");
        layerPanel.getStyleClass().addAll("SCENE_BUILDER_THEME", "hierarchy");
        layerPanel.getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.HIERARCHY_CSS);

        final Panel panelBottom = new Panel(HIERARCHY_PANEL, layerPanel);
        panels.add(panelBottom);

        return new AreaPanel(frame, panels);
    }

    /**
     * A single inspector panel, so there is no split pane; its sections drive show and hide
     * through the accordion listener.
     */
    public static AreaPanel getRightArea(Frame frame) {
        final List<Panel> panels = new ArrayList<Panel>();

        final InspectorPanel inspectorPanel = new InspectorPanel(frame);
        inspectorPanel.setId("rightTabPane");
        inspectorPanel.getStyleClass().addAll("SCENE_BUILDER_THEME","info");
        inspectorPanel.getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.INSPECTOR_CSS);

        CssUtils.workaroundForRT23223(inspectorPanel);


        final Panel panelRight = new Panel(INSPECTOR_PANEL, inspectorPanel);
        panels.add(panelRight);

        return new AreaPanel(frame, panels);
    }

    /**
     * Title of the console panel that the bottom area holds.
     */
    public static final String CONSOLE_PANEL = "Console";

    /**
     * A single panel, the console of the program's output with its command bar, so no split pane
     * is created and the split-pane methods must not be called on this area.
     */
    public static AreaPanel getBottomArea(Frame frame) {
        final List<Panel> panels = new ArrayList<Panel>();

        final ConsolePanel consolePanel = new ConsolePanel(frame);
        consolePanel.setId("bottomTabPane");

        final Panel panelBottom = new Panel(CONSOLE_PANEL, consolePanel);
        panels.add(panelBottom);

        return new AreaPanel(frame, panels);
    }

    /**
     * Created on first use; follows getSelectedTitle, so like it it is meant for a single-panel
     * area. For an inspector it changes whenever another section is expanded.
     */
    private ReadOnlyStringWrapper selectedTitle;

    /**
     * Made lazily with the current title, so the first call carries getSelectedTitle's
     * single-panel assertion. An invalidation listener on each inspector accordion keeps the title
     * current; a plain panel's title never changes, so it gets no listener.
     */
    public ReadOnlyStringProperty selectedTitleProperty() {
        if (selectedTitle == null) {
            selectedTitle = new ReadOnlyStringWrapper(this, "selectedTitle", getSelectedTitle());
            for (final Panel panel : panels) {
                if (panel.isInspectorPanel()) {
                    panel.getAccordion().expandedPaneProperty().addListener(new InvalidationListener() {
                        @Override
                        public void invalidated(Observable observable) {
                            selectedTitle.set(getSelectedTitle());
                        }
                    });
                }
            }
        }
        return selectedTitle.getReadOnlyProperty();
    }

    /**
     * Pairs a title with a root node and tags the root with the panel style class. The inspector
     * accessors assert isInspectorPanel and then cast, so callers must check it first.
     */
    private static class Panel {
        private Node rootPanel;
        private String rootPanelName;

        public Panel(String name, Node panel) {
            this.rootPanelName = name;
            this.rootPanel = panel;

            panel.getStyleClass().add("panel");
        }

        public String getName() {
            return rootPanelName;
        }

        public Node getNode() {
            return rootPanel;
        }

        /**
         * Reached from getPanel only after contains(name) is true, so for a plain panel the root
         * title has matched and the section lookup is never taken.
         */
        public Node getNode(String name) {
            if (rootPanelName.equals(name)) {
                return getNode();
            }
            else {
                // let's assume it is a titledPane.
                return getTitledPane(name);
            }
        }

        public ObservableList<TitledPane> getTitledPanes() {
            assert(isInspectorPanel());
            return ((InspectorPanel) rootPanel).getTitledPanes();
        }

        public TitledPane getTitledPane(String name) {
            assert(isInspectorPanel());
            return ((InspectorPanel) rootPanel).getTitledPane(name);
        }

        public TitledPane getExpandedTitledPane() {
            assert(isInspectorPanel());
            return ((InspectorPanel) rootPanel).getExpandedTitledPane();
        }

        public Accordion getAccordion() {
            assert(isInspectorPanel());
            return ((InspectorPanel) rootPanel).getAccordion();
        }

        public boolean isInspectorPanel() {
            return (rootPanel instanceof InspectorPanel) ? true : false;
        }

        /**
         * The root title is checked first, so a section with the same title as its inspector
         * resolves to the root in getNode.
         */
        public boolean contains(String name) {
            return rootPanelName.equals(name) || (isInspectorPanel() && ((InspectorPanel)rootPanel).containsTitledPane(name));
        }
    }
}
