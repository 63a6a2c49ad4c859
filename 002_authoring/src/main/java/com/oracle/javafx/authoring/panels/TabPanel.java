/*
 * Shows the property editors of one inspector tab for the current project selection, and rebuilds
 * them when the selection changes or the frame gets a new project. The constructor hooks a
 * listener onto the selection's revision property. That listener and onShow lead to buildPane.
 * buildPane either reuses a cached ElementPanel keyed on the first selected path or makes a new
 * one, filling its LabelValuePane from the panel's property sets and nesting each sub-section set
 * under its source set. Selection changes rebuild the pane only while it is shown, but the tab
 * title is retitled on every rebuildPane call with a non-null selection.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.LabelValueBun;
import com.oracle.javafx.authoring.controls.LabelValueContainer;
import com.oracle.javafx.authoring.controls.LabelValuePane;
import com.oracle.javafx.authoring.controls.LabelValueSubSection;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.metadata.Category;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;

public class TabPanel extends StackPane implements ViewHandler {

    protected final Frame frame;
    private TabContentMaker.TabType tabType;
    private boolean panelShown = false;
    protected ElementPanel elementPanel;

    private static HashMap<Category, Boolean> sectionsState = new HashMap<Category, Boolean>();

    /**
     * The last selection
     */
    private ComponentPath[] lastSelection = null;

    /**
     * Cached panels for single selections, oldest first; buildPane caps the list at
     * ELEMENT_PANEL_MAX_CACHE_SIZE by evicting index 0.
     */
    private ArrayList<ElementPanelPathValue> elementPanelList = new ArrayList<ElementPanelPathValue>();
    
    /**
     * Defines the maximum elementPanelList size
     */
    private static final int ELEMENT_PANEL_MAX_CACHE_SIZE = 12;
    
    /**
     * checks to see if there is a new selection
     * 
     * @return true if this is the same selection as before
     */
    private boolean isSameSelection() {
        return frame.getProject().getSelection().isSameSelection(lastSelection);
    }

    /**
     * Updates the title of the section showing the selected element if they are
     * all of the same class type. A commom use case for this is a multiple
     * selection that includes only Circles.
     * 
     */
    private void updateClassNameInTitle() {

        // The search tab's title is never retitled.
        if (tabType.equals(TabContentMaker.TabType.SEARCH)) {
            return;
        }

        Node panel = frame.getRight().getPanel(tabType.toString());
        assert panel instanceof TitledPane;

        TitledPane tp = (TitledPane) panel;
        String title = tabType.toString();
        // The plain title is used when nothing is selected or the classes differ. Otherwise the
        // first path's child component names the class, e.g. three Circles give the graphic ":
        // Circle" shown right of the title.
        if (lastSelection.length == 0 || ElementPanel.isDifferentClasses(lastSelection)) {
            tp.setText(title);
            tp.setGraphic(null);
        } else {
            tp.setText(title);
            Label className = new Label(": " + lastSelection[0].getTargetReference().getChildComponent().getClass().getSimpleName());
            tp.setGraphic(className);
            tp.setContentDisplay(ContentDisplay.RIGHT);
            className.getStyleClass().add("accordion-title-classname");
        }
    }
    
    /**
     * Hooks the current project at once, and on each later project change moves the listener over
     * and rebuilds.
     */
    public TabPanel(final Frame theFrame, TabContentMaker.TabType tabType) {

        this.frame = theFrame;
        this.tabType = tabType;

        initProject(null, theFrame.getProject());

        theFrame.projectProperty().addListener(new ChangeListener<Project>() {

            @Override
            public void changed(ObservableValue<? extends Project> arg0, Project old, Project newValue) {

                // The listener is moved before the rebuild so the new project's selection changes
                // are heard from then on.
                initProject(old, newValue);

                rebuildPane(newValue);
            }
        });

    }

    /**
     * sets up a listener for when the selection changes
     */
    private InvalidationListener projectListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueProperty) {
            // A revision bump that leaves the same paths selected is ignored, so no rebuild runs.
            if (isSameSelection()) {
                return;
            }
            rebuildPane(frame.getProject());
        }
    };
    
    /**
     * builds a new element panel
     * 
     * @param project, the current active project
     */
    private void rebuildPane(Project project) {
        // Recorded even while hidden, so isSameSelection and the tab title follow every change.
        lastSelection = project.getSelection().getSelectionPaths();
        if (panelShown) {
            // Building waits a frame, and the filter is read from the inspector's search box when
            // that frame runs.
            Utils.doNextFrame(new Runnable() {
                @Override
                public void run() {
                    Node inspectorPanel = frame.getRight().getPanel(AreaPanel.INSPECTOR_PANEL);
                    assert inspectorPanel instanceof InspectorPanel;
                    String filter = ((InspectorPanel) inspectorPanel).getSearchPanel().getSearchBox().getFilter();
                    buildPane(filter);
                }
            });

        }
        // The title is updated immediately, whether or not the pane is shown.
        if (lastSelection != null) {
            updateClassNameInTitle();
        }
    }

    private void buildPane() {
        buildPane(null);
    }

    private void buildPane(String filter) {
        
        // Every tab except search may reuse cached panels.
        if (!tabType.equals(TabContentMaker.TabType.SEARCH)) {
            buildPane(filter, true);            
        } else {
            // In Search Pane don't use the element panel cache
            buildPane(filter, false);
        }
    }

    /**
     * Creates the element panel which contains the search tool and property fields for the selected controls
     * 
     * @param filter
     * @param cachingEnabled
     */
    private void buildPane(String filter ,boolean cachingEnabled) {
        
        // Read again because a deferred build can run after further selection changes.
        lastSelection = frame.getProject().getSelection().getSelectionPaths();
        // Cleared so the null check after the cache scan decides whether a fresh panel is built.
        elementPanel = null;
        
        if (useCache(cachingEnabled)) {
            // See if we have this element panel already loaded
            Iterator<ElementPanelPathValue> iterator = elementPanelList.iterator();
            while (iterator.hasNext()) {
                ElementPanelPathValue refValue = iterator.next();
                // On a hit, the cached panel is pointed at the new paths and refreshed rather than
                // rebuilt, and the scan stops.
                if (refValue.isFor(lastSelection[0])) {
                    elementPanel = refValue.value;
                    elementPanel.setSelectedPaths(lastSelection);
                    // We have to refresh it.
                    elementPanel.refresh(lastSelection);
                    break;
                }
                // Entries whose target object was collected are dropped and closed during the
                // scan, but only those passed before a hit.
                if (refValue.isStale()) {
                    iterator.remove();
                    refValue.value.close();
                }
            }
        }
        if (elementPanel == null) {
            elementPanel = new ElementPanel(this, tabType, frame);
            elementPanel.init(filter);
            LabelValuePane labelValuePane = doBuildLabelValuePane();
            elementPanel.setLabelValuePane(labelValuePane);
            // An empty pane gets a message about the selection instead of editors.
            if (labelValuePane.getChildren().isEmpty()) {
                elementPanel.addSelectionIssueMessage();
            }
            if (useCache(cachingEnabled)) {
                ElementPanelPathValue refValue = new ElementPanelPathValue(lastSelection[0], elementPanel);
                elementPanelList.add(refValue);

                // Check that we're not caching too much memory
                if (elementPanelList.size() > ELEMENT_PANEL_MAX_CACHE_SIZE) {
                    ElementPanelPathValue old = elementPanelList.remove(0);
                    old.value.close();
                }
            }
        }
        // The element panel's pane becomes this StackPane's only child.
        getChildren().setAll(elementPanel.getLabelValuePane());

    }

    /**
     * If more than one node is selected we skip the caching
     * 
     * @param cachingEnabled passed in from buildPane
     * @return true if using cache
     */
    private boolean useCache(boolean cachingEnabled) {
        // Caching needs exactly one selected path whose target child is non-null: an empty
        // selection or two paths give false. This also guards the lastSelection[0] reads in
        // buildPane.
        Object targetObject = null;
        if (lastSelection.length > 0)
            targetObject = lastSelection[0].getTargetChild();
        return cachingEnabled && targetObject != null && lastSelection.length < 2;
    }

    private void initProject(Project oldProject, Project newProject) {
        if (oldProject != null) {
            oldProject.getSelection().revisionProperty().removeListener(projectListener);
        }
        // The new project is dereferenced, so it must not be null.
        newProject.getSelection().revisionProperty().addListener(projectListener);
    }

    public void refresh() {
        buildPane();
    }

    private LabelValuePane doBuildLabelValuePane() {
        // Editors are built only for a non-empty selection of one class; otherwise an empty pane
        // is returned.
        if (isLabelValuePaneToBuild()) {
            return buildLabelValuePane();
        }
        return new LabelValuePane();
    }

    protected boolean isLabelValuePaneToBuild() {
        return !elementPanel.isNoSelection() && !elementPanel.isDifferentClasses();
    }

    protected LabelValuePane buildLabelValuePane() {

        LabelValuePane labelValuePane = new LabelValuePane();

        List<PropertySet> categories = elementPanel.getCategories();
        for (PropertySet ps : categories) {
            // A null bun marks a sub-section set, which is added inside its parent's bun instead.
            LabelValueBun bun = buildLabelValueBun(ps, categories);
            if (bun != null) {
                labelValuePane.add(bun);
            }
        }
        return labelValuePane;

    }

    protected LabelValueBun buildLabelValueBun(PropertySet ps, List<PropertySet> categories) {
        // Sub-section sets are skipped at top level because getSubPropertySets attaches them under
        // the set they name as source.
        if (ps instanceof SubSectionPropertySet) {
            return null;
        }
        List<PropertySet> children = getSubPropertySets(ps, categories);
        // The cast assumes the element panel makes a LabelValueBun for a top-level set, and the
        // loop assumes a LabelValueSubSection for each sub-section set.
        LabelValueBun bun = (LabelValueBun) buildLabelValueContainer(ps);
        if (!children.isEmpty()) {
            for (PropertySet subSectionPs : children) {
                LabelValueSubSection subSection = (LabelValueSubSection) buildLabelValueContainer(subSectionPs);
                bun.add(subSection);
            }
        }
        return bun;
    }

    private List<PropertySet> getSubPropertySets(PropertySet elem, List<PropertySet> list) {
        List<PropertySet> children = new ArrayList<PropertySet>();
        for (PropertySet ps : list) {
            if (ps instanceof SubSectionPropertySet) {
                SubSectionPropertySet subSectionPs = (SubSectionPropertySet) ps;
                // Matches by identity, so a sub-section joins only the exact PropertySet instance
                // it was made from.
                if (subSectionPs.getSource() == elem) {
                    children.add(ps);
                }
            }
        }
        return children;
    }

    protected LabelValueContainer buildLabelValueContainer(PropertySet ps) {

        LabelValueContainer lvContainer = elementPanel.makeLabelValueContainer(ps);
        return lvContainer;
    }

    protected TabContentMaker.TabType getTabType() {
        return tabType;
    }

    /*
     * ViewHandler methods
     */
    @Override
    public void onHide() {
        // Hiding stops selection-driven rebuilds but keeps cached panels and the recorded
        // selection.
        panelShown = false;
    }

    @Override
    public void onShow() {
        onShow(null);
    }
    
    public void onShow(String filter) {
        panelShown = true;
        // Unlike a selection change, showing builds immediately with the given filter.
        buildPane(filter);
    }

    @Override
    public boolean isOnShow() {
        return panelShown;
    }

    static private class ElementPanelPathValue {
        
        final ComponentPath path;
        final ElementPanel value;
        /**
         * Weakly held, so the cache does not keep the selected object alive; once it is collected
         * the entry is stale.
         */
        final Reference<Object> ref;
        
        public ElementPanelPathValue(ComponentPath path, ElementPanel value) {
            this.path = path;
            this.value = value;
            ref = new WeakReference<Object>(path.getTargetChild());
        }
        
        public boolean isFor(ComponentPath path) {
            Object myObj = ref.get();
            // A match needs the same live target object by identity and an equal path.
            return myObj != null && path.getTargetChild() == myObj && this.path.equals(path);
        }      
        
        public boolean isStale() {
            return ref.get() == null;
        }
    }    
}
