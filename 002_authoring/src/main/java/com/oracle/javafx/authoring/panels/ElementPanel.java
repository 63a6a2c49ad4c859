package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.BunElement;
import com.oracle.javafx.authoring.controls.LabelValueBun;
import com.oracle.javafx.authoring.controls.LabelValueContainer;
import com.oracle.javafx.authoring.controls.LabelValuePane;
import com.oracle.javafx.authoring.controls.LabelValueSubSection;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.metadata.Category;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.presenters.valueeditors.SlotValueEditor;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * The ElementPanel provides an extra layer to the contents of the property/code
 * editing panels. The regular editor panels generally forward to this class.
 */
public class ElementPanel {

    private static final ComponentPath[] NONE = new ComponentPath[0];
    private SlotEditorMaker slotMaker;
    private ComponentPath[] selectedPaths;
    private LabelValuePane labelValuePane;

    /**
     * Listens for changes to the model to update the UI with the alterations.
     */
    private class Listener implements ObjectListener {

        Listener() {

        }

        @Override
        public void change(
                final AbstractAction action,
                final ObjectListener.ActionType type,
                final Object object,
                final Prop property,
                final Element actor) {
            // nothing to do here! This listener is about whole model changes, not specific actions

        }

        @Override
        public void unknownChangesStarting(final Project project) {
            // nothing to do here -- waiting for done
        }

        @Override
        public void unknownChanges(final Project project) {
            // Skip while the selection is mid-update; the next consistent notification will
            // refresh.
            if (!frame.getProject().getSelection().isConsistent()) {
                return;
            }
            // A null listener means the panel was closed after this event was dispatched.
            if (listener == null) {
                return;
            }
            selectedPaths = frame.getProject().getSelection().getSelectionPaths();
            // Capture the paths so the deferred refresh can tell whether a newer selection
            // replaced them.
            final ComponentPath[] safeRef = selectedPaths;
            if (ignore(safeRef)) {
                return;
            }
            // Deferred to the next frame so the refresh runs after the pending model changes have
            // settled.
            Utils.doNextFrame(new Runnable() {
                @Override
                public void run() {
                    refresh(safeRef);
                }
            });
        }

    }

    /**
     * True when a refresh should be skipped: the tab is hidden, the selection is empty or mixed, a
     * newer selection replaced safeRef, or the first selected node is detached from the scene.
     */
    private boolean ignore(final ComponentPath[] safeRef) {
        if (tabPanel.isOnShow() && !isDifferentClasses() && !isNoSelection()) {
            if (safeRef != selectedPaths) {
                return true;
            } else {
                if (safeRef.length != 0) {
                    final Node node = safeRef[0].getNearestParentNode();
                    assert node != null;
                    if (node.getParent() == null) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Called when the UI should update itself because of a data model change.
     *
     * @param safeRef Array of the currently selected component paths that are
     * being used as the basis for the refresh. This parameter is of particular
     * interest because the selected paths array could be replaced at any time
     * but in the case that the refresh was scheduled to run asynchronously,
     * the refresh needs to know what data it was scheduled for. If it has
     * changed then a different refresh action was scheduled for later; no need
     * to continue since it is not the latest data in "selectedPaths".
     */
    protected void refresh(final ComponentPath[] safeRef) {
        try {
            if (listener == null) {
                return;
            }
            // Checked again because the selection may have changed between scheduling and running.
            if (ignore(safeRef)) {
                return;
            }
            /*
             * Create container to hold the new content for each selected path,
             * in selection order.
             */
            final List<List<PropertySet>> multiSelNewProperties = new ArrayList<>();

            // Collect the categories of each selected path
            for (ComponentPath path : selectedPaths) {

                TabContentMaker contentMaker =
                        new TabContentMaker(frame.getProject(),
                        path.getTargetReference(), tab);
                multiSelNewProperties.add(contentMaker.makeContent().getCategories());

            }

            /*
             * To know if we need to refresh all the properties or not,
             * 1) check if the old list of buns matches the new one in ElementProperty panel
             * 2)then compare the metalists within the bun
             * If we refresh all properties,  the textfield will lose focus
             */
            if (!multiSelNewProperties.isEmpty()) {
                //then check old buns match the new one
                for (LabelValueBun b : labelValuePane.getBuns()) {
                    boolean found = false;
                    for (PropertySet ps : multiSelNewProperties.get(0)) {
                        // An untitled bun matches any category.
                        if (!b.hasTitle()) {
                            found = true;
                            break;
                        }
                        if (ps.getCategory().toString().equals(b.getTitle())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        tabPanel.refresh();
                        return;
                    }
                }
                // then check new buns match the old one
                for (PropertySet ps : multiSelNewProperties.get(0)) {
                    boolean found = false;
                    for (LabelValueBun b : labelValuePane.getBuns()) {
                        if (b.hasTitle()) {
                            if (b.getTitle().equals(ps.getCategory().toString())) {
                                found = true;
                            } else {
                                continue;
                            }
                        } else {
                            // An untitled bun only matches a category without a title, or a
                            // sub-section set.
                            if (ps.getCategory().hasTitle() && (!(ps instanceof SubSectionPropertySet))) {
                                continue;
                            } else {
                                found = true;
                            }
                        }
                        break;
                    }
                    if (!found) {
                        tabPanel.refresh();
                        return;
                    }
                }

            }

            // Iterate a copy because rebuilding editors below may change the editor map.
            final Map<String, EditorInfo> copy = new HashMap<>(slotMaker.getValueEditorMap());
            for (EditorInfo editorInfo : copy.values()) {
                final BunElement bunElement = editorInfo.getBunElement();
                assert bunElement != null;
                assert bunElement.getParent() != null;
                SlotValueEditor valueEditor = editorInfo.getSlotValueEditor();
                ObservableList<PropertyMeta> metaList = valueEditor.getPropertySeq();
                if (metaList != null && !metaList.isEmpty()) {
                    PropertyMeta currentMeta = metaList.get(0);
                    final List<PropertyMeta> multiSelNewProp;
                    multiSelNewProp = TabContentMaker.getNewMeta(multiSelNewProperties, currentMeta);

                    /* A component binding can come and take over the value of a
                     * property, which needs a different editor control; so check
                     * whether the binding state of the edited properties changed.
                     */
                    final boolean bindingChanged = isBindingChanged(valueEditor, metaList);
                    // there is a new metadata, picked up by multiple selection; or the binding context changed, so rebuild the editor.
                    boolean rebuilt = false;
                    // A binding change rebuilds with the old metadata; otherwise the newly found
                    // metadata is used. The element is re-added at the same index to keep its
                    // position.
                    if (!multiSelNewProp.isEmpty() || bindingChanged) {
                        LabelValueContainer parent = bunElement.getParent();
                        int index = parent.indexOf(bunElement);
                        parent.remove(bunElement);
                        slotMaker.addBunElement(parent, bindingChanged ? metaList : multiSelNewProp, index);
                        /**
                         * If the deleted BunElement is in LabelValueSubSection
                         * we should update the parent of it.
                         */
                        if (parent instanceof LabelValueSubSection) {
                            parent = ((LabelValueSubSection) parent).getParent();
                        }
                        // update the bun if the bunElement inside LabelValueContainer
                        if (parent instanceof LabelValueBun) {
                            labelValuePane.update((LabelValueBun) parent);
                        }
                        rebuilt = true;
                    }
                    if (!rebuilt) {
                        valueEditor.refresh();
                    }
                }

            }
        } catch (Exception ex) {
            Utils.println(ex.toString(), ex);
        }

    }

    /**
     * Compares the binding mode of the value editor with the binding state the
     * model now reports for each of the given properties.
     *
     * @param valueEditor the existing value editor
     * @param metaList the metadata the value editor was created for
     * @return true if for any property with a model property the binding state
     * differs from the editor's binding mode.
     */
    private boolean isBindingChanged(SlotValueEditor valueEditor, ObservableList<PropertyMeta> metaList) {
        for (PropertyMeta prop : metaList) {
            if (prop.getModelProperty() == null) {
                continue;
            }

            // think of old is true, new is false; binding is actually being used.
            // think of old is true, new is now also true; binding already being used previously.
            // think of old is false, new is now true; binding is now coming into play because of a change in **value**.
            // think of old is false, new is false again; binding has nothing to do with this
            final boolean wasBindingMode = valueEditor.isBindingMode();
            // Any one property whose binding state disagrees with the editor is enough to require
            // a new editor.
            final boolean isBindingMode = prop.getModelProperty().getModelPropertyType(prop.getInstance())
                    == ModelProperty.ModelPropertyType.BINDING;
            if (wasBindingMode != isBindingMode) {
                return true;
            }
        }
        return false;
    }

    private boolean multipleSelection = false;

    /** The parent frame instance. */
    Frame frame;
    private final TabContentMaker.TabType tab;
    private final TabPanel tabPanel;
    private Listener listener;

    /**
     * @param tabPanel the tab panel that provides the UI context for this
     * element; never null
     * @param tab Left, Middle, or Right panel and whether its Properties or
     * Code.
     * @param frame the parent frame instance
     */
    public ElementPanel(TabPanel tabPanel, TabContentMaker.TabType tab, Frame frame) {
        this.tabPanel = tabPanel;
        this.tab = tab;
        this.frame = frame;
    }

    protected void setLabelValuePane(LabelValuePane labelValuePane) {
        this.labelValuePane = labelValuePane;
    }

    /**
     * When the panel closes for a close-all operation, perform cleanup so that
     * the panel can be opened again later.
     */
    public void close() {
        if (listener != null) {
            frame.getProject().getTransactionManager().removeObjectListener(listener);
            listener = null;
        }
        // Reset to the shared empty array so isNoSelection and getSelectedPaths stay usable after
        // close.
        setSelectedPaths(NONE);
        setLabelValuePane(null);
    }

    /**
     * Initialize the panel to display the selected ComponentPaths given by the
     * model.
     *
     * @param filter inclusion/exclusion filter for the categories that have
     * been allowed past the cracks in the ceiling.
     */
    public void init(String filter) {

        selectedPaths = frame
                .getProject()
                .getSelection()
                .getSelectionPaths();

        multipleSelection = false;
        if (selectedPaths.length > 1) {
            multipleSelection = true;
        }

        // Nothing is built for an empty or mixed-class selection, so slotMaker keeps its previous
        // value; callers show addSelectionIssueMessage instead.
        if (isNoSelection() || isDifferentClasses()) {
            return;
        } else {
            /*
             * Create a holder with the content of each selected path,
             * in selection order.
             */
            List<SlotEditorMaker.ObjectHolder> objectHolders =
                    new ArrayList<>();

            for (ComponentPath path : selectedPaths) {
                final TabContentMaker contentMaker =
                        new TabContentMaker(frame.getProject(),
                                path.getTargetReference(), tab);

                SlotEditorMaker.ObjectHolder objectHolder = new SlotEditorMaker.ObjectHolder(path);
                objectHolder.setCategories(contentMaker.makeContent(filter).getCategories());
                objectHolders.add(objectHolder);

            }
            slotMaker = new SlotEditorMaker(frame, objectHolders);
            // Register only once, even when init runs again for a new selection.
            if (listener == null) {
                addObjectListener(frame);
            }
        }

    }

    protected LabelValuePane getLabelValuePane() {
        return labelValuePane;
    }

   

    /**
     * Checks whether the element panel is showing a selection of objects that
     * are different classes.
     *
     * @return boolean that if true, indicates that current selection cannot be
     * displayed in the UI properly
     */
    public boolean isDifferentClasses() {
        return isDifferentClasses(selectedPaths);
    }

    /**
     * Checks whether the provide selection of objects are of different classes. If true
     * the selection cannot be properly displayed in the UI.
     *
     * @param selected selected array of component paths; never null
     * @return boolean that if true, indicates that current selection cannot be
     * displayed in the UI properly
     */
    public static boolean isDifferentClasses(ComponentPath[] selected) {
        assert (selected != null);

        // Selected targets must share one exact class; a null target counts as its own class, so
        // null mixed with an object differs.
        if (selected.length != 0) {
            Class<?> clazz =
                    getClazz(selected[0]);
            for (int ii = 1; ii < selected.length; ii++) {
                Class<?> objClass =
                        getClazz(selected[ii]);
                if (objClass != clazz) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Class<?> getClazz(ComponentPath path) {
        Object targetComponent = path.getTargetChild();
        return targetComponent == null ? null : targetComponent.getClass();
    }

    /**
     * Add a listener to the model to monitor all changes to the node tree so
     * the UI can be updated.
     *
     * @param frame parent frame instance to access the model
     */
    private void addObjectListener(final Frame frame) {
        listener = new Listener();
        frame.getProject().getTransactionManager().addObjectListener(listener);
    }

    public LabelValueContainer makeLabelValueContainer(PropertySet category) {
        return slotMaker.makeLabelValueContainer(category);
    }

    public LabelValueContainer fillLabelValueContainer(LabelValueBun bun, PropertySet category) {
        return slotMaker.fillLabelValueContainer(bun, category);
    }

    /**
     * Called by property and code panels to create label-value structure.
     */
    public static LabelValueBun makeWideLabelValueBun(String title, Node node) {
        return SlotEditorMaker.makeWideLabelValueBun(title, node);
    }

    /**
     * Called by property and code panels to create label-value structure.
     */
    public static LabelValueBun makeWideLabelValueBun(String title, Node node, String label) {
        return SlotEditorMaker.makeWideLabelValueBun(title, node, label);
    }

    /**
     * Called by property and code panels to create label-value structure.
     */
    public static LabelValueBun makeWideLabelValueBun(Node node) {
        return SlotEditorMaker.makeWideLabelValueBun(node);
    }

    /**
     * @return List of all the properties for all the categories in the selected component.
     */
    public List<PropertySet> getCategories() {
        return slotMaker.getCategories();
    }

    /**
     * Get the specified category.
     * @param category the category to look up
     * @return the property set for the category
     */
    public PropertySet getCategory(Category category) {
        return slotMaker.getCategory(category);
    }

    /**
     * Adds an appropriate message to the UI for the selection when the panel is
     * one of the situations where it does not apply: nothing selected, or
     * objects of different classes selected.
     */
    public void addSelectionIssueMessage() {
        final String mess = isNoSelection()
                ? Utils.getI18N().getString("side.message.nothing")
                : Utils.getI18N().getString("side.message.different");
        // Requires setLabelValuePane to have been called with a pane first.
        labelValuePane.add(makeWideLabelValueBun(new Label(mess)));
    }

    /**
     * @return true if multiple items have been selected for this panel to reflect.
     */
    public boolean isMultipleSelection() {
        return multipleSelection;
    }

    /**
     * @return true if nothing is selected
     */
    public boolean isNoSelection() {
        return selectedPaths.length == 0;
    }

    /**
     * Return a copy of the selected component paths since no given callers are
     * allowed to fiddle with other peoples data, right?
     *
     * @return array of current selection object component paths, maybe empty
     */
    public ComponentPath[] getSelectedPaths() {
        int length = selectedPaths.length;
        ComponentPath[] copy = new ComponentPath[length];
        System.arraycopy(selectedPaths, 0, copy, 0, length);
        return copy;
    }

    /**
     *
     * @param selectedPaths never null
     */
    protected void setSelectedPaths(ComponentPath[] selectedPaths) {

        this.selectedPaths = selectedPaths;
    }

    /**
     * Convenience method.
     */
    public void printAllProperties() {
        slotMaker.printAllProperties();
    }

}
