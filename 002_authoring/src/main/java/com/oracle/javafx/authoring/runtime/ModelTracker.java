package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.AddElementAction;
import com.oracle.javafx.authoring.model.transactions.AddWatchedFilesAction;
import com.oracle.javafx.authoring.model.transactions.CleanupPropertyTargets;
import com.oracle.javafx.authoring.model.transactions.RemoveElementAction;
import com.oracle.javafx.authoring.model.transactions.RemovePropertyTarget;
import com.oracle.javafx.authoring.model.transactions.RemoveWatchedFilesAction;
import com.oracle.javafx.authoring.model.transactions.SetConstraintAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.model.transactions.StorePropertyTarget;
import com.oracle.javafx.authoring.model.transactions.StorePropertyTargetValue;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.FXMLConnectableSupport;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener;
import com.oracle.javafx.authoring.persist.FxmlObject;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.ResetProperties;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.persist.XmlIncludes;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.util.Builder;

/**
 * 
 * Utility methods used for tracking the model. Changes to the scene graph are
 * tracked and collected by this class into a model. There is initialization
 * support here as well in createInitialTargetProperty, which collects initial
 * properties from the FXML when it is loaded.
 * 
 */
public class ModelTracker {

    /**
     * The class holds static methods only and is never instantiated. With assertions enabled,
     * reflective construction fails.
     */
    private ModelTracker(){
        assert false;
    }

    /**
     * The set is built with no entries, so in practice only ResetProperties decides which
     * properties are ignored.
     */
    private final static Set<Prop> ignoreSet = new SetBuilder<Prop>().buildUnmodifiable();
    private static boolean isIgnored(Object bean, Prop prop) {
        return ignoreSet.contains(prop) || ResetProperties.ignore(bean, prop.toString());
    }



    private static void storePropertyTargetsForValue(Transaction transaction, Element element, Object newValue){
        Set<Element> seen = new HashSet<Element>();
        seen.add(element);
        // A Node value that is not the element's own node is handled as a separate element, and
        // then this method returns. Its initial properties are stored under that element, and the
        // list branch below never runs for it.
        if (newValue instanceof Node && newValue != element.getNode()){
            element = Element.forNode((Node) newValue);
            if(element != null){
                storeInitialPropertiesFor(transaction, element, seen);
            }
            return;
        }
        // Only values whose model is not yet initialized get reset values stored. A value seen a
        // second time therefore adds no duplicate targets.
        if (newValue != null && !Model.isInitialilized(Model.get(newValue))){
            PersistenceItemList initial = getInitialPropertiesForNewValue(element, newValue);
            for(TargetPropertyValue t: initial.properties()){
                ModelProperty tprop = t.getProperty();
                Object tbean = t.getBean();
                Object val = t.getValue();
                AbstractAction initReset = new StorePropertyTargetValue(element, tbean, tprop, val);
                transaction.register(initReset);
                if (val instanceof Node){
                    Element a = Element.forNode((Node) val);
                    if(a != null){
                        storeInitialPropertiesFor(transaction, a, seen);
                    }
                }
                // When the bean is the new value itself, its own model is not marked here. Only
                // nested value models are marked. The caller marks the model for the property
                // value afterwards.
                if (tbean != newValue){
                    Model.markInitialized(t.getValueModel());
                }
            }
        }

    }


    private static void storePropertyValue(Transaction transaction, Element element, Prop property, Object bean,
                                           Utils.ValueChange changes) {
        AbstractAction storeInMaster = new StorePropertyTargetValue(element, bean, property,  changes.getNewValue());
        Object newValue = changes.getNewValue();
        Object oldValue = changes.getOldValue();
        transaction.register(storeInMaster);
        // The master value is registered even when the value is null or unchanged. Nested reset
        // values are only collected for a new, non-null value with a different identity.
        if(newValue == null || newValue == oldValue){
            return;
        }
        storePropertyTargetsForValue(transaction, element, newValue);
        // The property value's model is marked after its nested targets are stored, so
        // storePropertyTargetsForValue still sees it as uninitialized.
        Model.markInitialized(Model.getModelForProp(bean, property, newValue));
    }

    private static void storeNewList(SetPropertyAction action) {
        Element element = action.getElement();
        Object bean = action.getTarget();
        Prop property = action.getProperty();
        Transaction transaction = action.getTransaction();
        // Only items added by this action are examined. Items already in the list keep whatever
        // model state they have.
        Set<Object> added = Utils.newSet(action.getAddedItems());
        AbstractAction storeInMaster = new StorePropertyTargetValue(element, bean, property,  action.getNewValue());
        transaction.register(storeInMaster);
        for(Object a: added){
            // Node items are skipped here. Only non-Node list items get reset values and are
            // marked initialized.
            if (! (a instanceof Node)){
                storePropertyTargetsForValue(transaction, element, a);
                Model.markInitialized(Model.get(a));
            }
        }
    }

    private static void storeIdProperty(SetPropertyAction action) {
        Element element = action.getElement();
        Object bean = action.getTarget();
        assert(bean instanceof FxmlObject);
        Prop property = action.getProperty();
        Transaction transaction = action.getTransaction();
        storePropertyValue(transaction, element, property, bean, Utils.ValueChange.valueOf(action));
        FxmlObject cn = (FxmlObject) bean;
        if (cn.isConnectable()
                && !Utils.isValidFxmlId(cn.getFxId())) {
                    // prevent invalid fxid from introducing bad fxml
                    FXMLConnectableSupport.warnInvalidId(action.getProject(), element, cn.getFxId());
                    // The assertion that follows means control is not meant to come back from
                    // rollback on this path, so nothing after it runs for an invalid id.
                    transaction.rollback(); 
                    assert false : "should not come here!";
        } else {
            // being here means we've succeeded updating the ID
            FXMLConnectableSupport.clearWarnInvalidId(action.getProject(), element);
            if (cn.getObject() instanceof Node) {
                assert cn.getObject() == element.getNode();

                assert(action.getNewValue()== null || action.getNewValue() instanceof String);
                assert(PropUtils.FxmlObject_FX_ID.equals(action.getProperty()));

                // The fx:id is copied to the Node id only when it is non-empty and the node has no
                // id yet. An id the user already set is never overwritten. The copy is added to
                // the same transaction.
                if ( action.getNewValue() != null &&  !((String) action.getNewValue()).isEmpty()
                    && element.getNode().getId()==null) {
                    transaction.setProperty(element, element.getNode(),PropUtils.Node_ID, action.getNewValue(),null);
                }
            }
 
            // Ids are checked across the whole document in a later pulse, after the transaction
            // has been applied. A null fx:id schedules nothing.
            if(cn.getFxId() != null) {    // check all IDs in document since fx:id scope is the entire document
                Platform.runLater(new CheckIdsLater(action.getProject(), cn.getFxId()));
            }
        }
    }
  
    private static PersistenceItemList getInitialPropertiesForNewValue(Element e, Object obj){
        if (ResetProperties.mustAddResetValuesFor(obj)){
            return getResetValuesFor(e, obj, false);
        }else{
            return PersistenceItemList.EMPTY_LIST;
        }
    }

    private static  PersistenceItemList getInitialPropertiesForElement(Element e){
        return getResetValuesFor(e, null, false);
    }



    /**
     * Setup meta-information for a new empty node.
     * 
     * @param builder
     *            to build this object
     * @param id
     *            the id to assign to this object
     * @return the Element corresponding to the created node
     */
    
    public static Element createEmpty(Builder<? extends Node> builder, String id) {
        // The node is built before its id is set. A null id leaves any id that the builder
        // assigned.
        Node n = builder.build();
        if (id != null){
            n.setId(id);
        }
        // Reset values are added straight to the target list, not through a transaction. The node
        // is then marked initialized so later tracking does not collect them again.
        Element root = Element.create(n);
        PersistenceItemList list = root.getTargetPropertyList();
        for(TargetPropertyValue v: getInitialPropertiesForElement(root).properties()){
            list.add(v);
        }
        Model nodeModel = Model.get(n);
        Model.markInitialized(nodeModel);

        return root;
    }

    /**
     * Duplicate the given list of original objects.
     * 
     * @param source
     *            the project the objects belong to
     * @param originals
     *            to duplicate into a new set of objects
     * @return the new duplicated objects, one for each original
     */
    @KeepUnused
    public static List<Object> duplicateObjects(Project source, List<Object> originals) {
        assert (source != null);
        assert (originals != null);

        List<Object> copied = SerializedComponents.duplicateObjects(source, originals);

        // One copy must be produced for each original, in the same order, so callers can pair them
        // by index.
        assert (copied.size() == originals.size());
        return copied;
    }


    private static void initRootNodeModel(Element root) {
        // Test-only initialization. The root node must not be initialized yet, or its reset values
        // would be duplicated.
        assert(!Model.isInitialilized(Model.get(root.getNode())));
        assert(Utils.isRunningUnitTests());
        PersistenceItemList list = root.getTargetPropertyList();
        for(TargetPropertyValue v: getInitialPropertiesForElement(root).properties()){
            list.add(v);
        }
        Model.markInitialized(Model.get(root.getNode()));
    }


    private static void initRootTabModel(Tab rootTab) {
        // The tab must have no element yet. One is created here before its property list is
        // filled.
        assert(AbstractElement.forObj(rootTab) == null);
        assert(Utils.isRunningUnitTests());
        TabElement.createOrGet(rootTab);
        PersistenceItemList list = ModelPropertyList.createAndGet(rootTab);
        for(TargetPropertyValue v: getInitialPropertiesForNewValue(null, rootTab).properties()){
            list.add(v);
        }
        Model.markInitialized(Model.get(rootTab));
    }

    private static void initScreenDataModel(Project project) {
        assert(Utils.isRunningUnitTests());
        PersistenceItemList list = ModelPropertyList.createAndGet(project.getScreenData());
        // The screen data's reset values are added, but its model is not marked initialized here,
        // unlike the root node and the tab.
        for(TargetPropertyValue v: getInitialPropertiesForNewValue(null, project.getScreenData()).properties()){
            list.add(v);
        }
    }

    /**
     * Only used in tests where we set the root node of the project
     * @param project
     */

    @KeepUnused
    public static void initRootNodeModel(Project project) {
        assert Utils.isRunningUnitTests();
        initRootNodeModel(project.getScreenData().getRootElement());
        if(project.getScreenData().getRootTab() != null) {
            initRootTabModel(project.getScreenData().getRootTab());
        }
        initScreenDataModel(project);
    }


    /**
     * Test-only method to register an event handler on a node.
     * @param node
     * @param handlerName
     * @param handlerValue
     */
    @KeepUnused
    public static void putEventHandler(Node node, String handlerName, String handlerValue){
        assert Utils.isRunningUnitTests();
        assert Element.forNode(node) != null;
        Prop prop = Prop.of(node, handlerName);
        // The handler is recorded with the property's current value and the HANDLER input type,
        // and with no footer comments.
        createInitialTargetProperty(
                node, ModelProperty.of(prop), prop.get(node), TargetPropertyValue.FxmlInputType.HANDLER, handlerValue, null);
    }




    /**
     * Return the reset values for the given element and object
     *
     * @param e
     *            the element to check for reset values
     * @param obj
     *            to check for a reset value
     * @param inReset
     *            whether a reset is being made
     * @return the resulting reset values.
     */
    public static PersistenceItemList getResetValuesFor(Element e, Object obj, boolean inReset) {
        // inReset chooses whether the list starts out holding the element's current master values.
        return new ResetProperties(new ResetPropertyList(e, obj, inReset)).getResetValues();
    }

    
    private static void newElementAdded(AddElementAction action){
        List<Element> added = new ArrayList<Element>();
        Transaction transaction = action.getTransaction();
        added.add(action.getChild());
        // This uses an index loop because the list grows while it is walked, and an enhanced for
        // loop would throw ConcurrentModificationException. The result is a breadth-first
        // flattening. If A contains B and C, and B contains D, the order is A, B, C, D. Components
        // are not descended into, so their contents are not added.
        for(int i=0; i<added.size(); i++){
            Element e = added.get(i);
            if(! e.isComponent()){
                for(Element c : e.getContained()){
                    added.add(c);
                }
            }
        }
        @SuppressWarnings("unused")
        Project project = action.getProject();
        // One seen set is shared across every added element, so a node reachable from several of
        // them is initialized only once.
        Set<Element> seen = new HashSet<Element>();
        for(Element a: added){
            storeInitialPropertiesFor(transaction, a, seen);
        }
        // File watching is registered after the initial properties, and in the same transaction,
        // so undoing the add also undoes the watch.
        transaction.register(new AddWatchedFilesAction(action.getChild()));
    }


    
    private static void storeInitialPropertiesFor(Transaction transaction, Element a, Set<Element> seen){
        // The seen check comes before the initialized check. This stops the recursion on cyclic
        // references between nodes even while their models are still uninitialized.
        if (seen.contains(a)){
            return ;
        }
        seen.add(a);
        // Nodes whose model is already initialized keep their existing targets and get no new
        // reset values.
        if (Model.isInitialilized(Model.get(a.getNode()))){
            return;
        }
        PersistenceItemList list = getInitialPropertiesForElement(a);
        for (TargetPropertyValue tpv : list.properties()){
            Object value = tpv.getValue();
            AbstractAction initReset = new StorePropertyTargetValue(a, tpv.getBean(), tpv.getProperty(), value);
            transaction.register(initReset);
            if (value instanceof Node){
                Element sub = Element.forNode((Node) value);
                if (sub!=null && !seen.contains(sub)){
                    storeInitialPropertiesFor(transaction, sub, seen);
                }
            }else if(value == null){
                // A null value has no children to visit and no value model to mark, so the rest of
                // the iteration is skipped.
                continue;
            }else{
                // Non-Node values are walked as collections when SaveFxml gives an iterator. Only
                // Node items that have an element are followed.
                Iterator<?> it = SaveFxml.iterator(value, false);
                if (it != null){
                    while(it.hasNext()){
                        Object item = it.next();
                        if (!(item instanceof Node)){
                            continue;
                        }
                        Element sub = Element.forNode((Node) item);
                        if (sub!=null && !seen.contains(sub)){
                            storeInitialPropertiesFor(transaction, sub, seen);
                        }
                    }
                }
            }
            // Value models are marked only when the target belongs to a bean other than the node.
            // The node's own model is marked once, after the loop.
            if (tpv.getBean() != a.getNode()){
                Model.markInitialized(tpv.getValueModel());
            }

        }
        // The node is marked last, after all of its values are stored. A recursive visit that
        // reaches this node again stops at the seen check, not at this flag.
        Model.markInitialized(Model.get(a.getNode()));
    }


    private static void propertyModified(SetPropertyAction action) {
        Element element = action.getElement();
        Object bean = action.getTarget();
        Prop property = action.getProperty();
        Transaction transaction = action.getTransaction();
        if (property.isIterable()) {
            storeNewList(action);
        } else if (isIdProperty(element, bean, property)) {
            storeIdProperty(action);
        } else {
            storePropertyValue(transaction, element, property, bean, Utils.ValueChange.valueOf(action));
        }
        
        // Assigning a ToggleGroup re-checks that group's fx:id later, but only when the group has
        // a non-empty id.
        if (action.getNewValue() instanceof ToggleGroup) {
            // when toggle group is set on RadioButton, need to list again since
            // toggle group change
            String id = Model.getFxId(Model.get(action.getNewValue()));
            if (id != null && !id.isEmpty()) {
                Platform.runLater(new CheckIdsLater(action.getProject(), id));
            }
        }
        
        // A warning is added only when the property was bound before and the action asks for the
        // warning. The old FXML input is included in the message.
        if (action.wasBound() && action.warnBindingRemoved()) {
            final Project project = action.getProject();
            final Prop prop = action.getProperty();
            project.addWarningMessage(null, "transaction.binding.removed.warning",
                    action.getTarget().getClass(),
                    prop.getFxmlName(),
                    action.getOldFxmlInput());
        }
    }
    
    /**
     * This runs a document-wide lookup of the id on the FX thread after the current change
     * finishes.
     */
    private static class CheckIdsLater implements Runnable {
        private final Project project;
        private final String id;
        public CheckIdsLater(Project project, String id) {
            this.project = project;
            this.id = id;
        }
        @Override
        public void run() {
            new SaveFxml(project).lookup(id);
        }
        
    }
    
    private static void constraintModified(SetConstraintAction action) {
        Element element = action.getElement();
        Object bean = action.getTarget();
        PropUtils.LayoutConstraint<?> constraint = action.getAnchor();
        Transaction transaction = action.getTransaction();
        // Constraints are stored as ModelProperty targets directly. No reset values are gathered
        // for their values.
        StorePropertyTargetValue store = new StorePropertyTargetValue(element, bean, ModelProperty.of(constraint),
                                                action.getNewValue());
        transaction.register(store);
    }


    private static boolean isIdProperty(Element element, Object bean, Prop property) {
        // A null element, bean or property is never treated as an id property, so such actions
        // take the plain store path.
        if(element == null || property == null || bean == null){
            return false;
        }
        return (PropUtils.FxmlObject_FX_ID.equals(property));
    }

    /**
     * Dispatches a registered action to the matching model update.
     *
     * @param action
     *            that occurred in the model
     */
    public static void actionRegistered(AbstractAction action) {
        if(action instanceof SetPropertyAction){
            final SetPropertyAction setProperty =(SetPropertyAction) action;
            // Ignored properties change the scene but record nothing in the model.
            if(! isIgnored(setProperty.getTarget(), setProperty.getProperty())){
                propertyModified(setProperty);
            }
        }else if (action instanceof SetConstraintAction){
            final SetConstraintAction setConstraint=(SetConstraintAction) action;
            constraintModified(setConstraint);
        }

        // This chain is tested separately from the property and constraint chain above, not as an
        // else branch of it.
        if (action instanceof AddElementAction){
            final AddElementAction addElement =(AddElementAction) action;
            newElementAdded(addElement);
        } else if (action instanceof RemoveElementAction) {
            final RemoveElementAction removeElement = (RemoveElementAction) action;
            Element element = removeElement.getChild();
            // The order is: refresh the state, hide the sample data, then register the watcher
            // removal and stop CSS tracking. Sample data is always hidden on removal, whatever the
            // project's setting.
            ElementModel.refreshState(action.getProject(),element);
            showHideSampleDataRecursively(action.getProject(), element, false);
            elementRemoved(removeElement);
        }
    }

    private static void elementRemoved(RemoveElementAction action){
        Transaction transaction = action.getTransaction();
        transaction.register(new RemoveWatchedFilesAction(action.getChild()));
        CssUtils.stopTrackingNode(
                action.getChild().getNode());
    }


    // - Update model when containers and components are modified/removed/added
    private static final class ModelTransactionListener implements ObjectListener{

        private ModelTransactionListener(){
            // INSTANCE is still null while the static initializer runs, so only that first
            // construction passes the assertion.
            assert INSTANCE == null:  "This class is a singleton class. An instance already exists";
        }
        static final ModelTransactionListener INSTANCE = new ModelTransactionListener();

        /**
         * Elements are gathered here during a transaction and processed in unknownChanges.
         * Removals add nothing, because removed elements are not refreshed.
         */
        private final Set<Element> elements = new HashSet<Element>();
        private void trackAddElement(Element element){
            //refresh added element
            elements.add(element);
        }
        private void trackRemoveElement(Element element){
           // removed elements need no refresh
        }
        public void change(AbstractAction action, ActionType type,
                Object object, Prop property, Element source) {

            if (action instanceof AddElementAction) {
                AddElementAction addAction = (AddElementAction) action;
                switch (type) {
                    case APPLIED:trackAddElement(addAction.getChild());break;
                    case REVERSED:trackRemoveElement(addAction.getChild());break;
                }
            } 
            if (action instanceof RemoveElementAction) {
                RemoveElementAction removeAction = (RemoveElementAction) action;
                switch (type) {
                    case APPLIED:trackRemoveElement(removeAction.getChild());break;
                    case REVERSED:trackAddElement(removeAction.getChild());break;
                }
            }

            // The source null check covers both table branches, because && binds tighter than ||.
            // TableColumn columns match even when the source node is not a TableView.
            if (source != null && property != null && CssUtils.needPageRefresh(property)) {
                // Track element of this property
                trackAddElement(source);
                
            } else if (source!= null && (source.getNode() instanceof TableView && PropUtils.TableView_COLUMNS.equals(property)
                    || PropUtils.TableColumn_COLUMNS.equals(property))) {
                // - update table columns width after editing columns
                
                // source refer to TableView or TableColumn
                trackAddElement(source);
                
            }
        }

        public void unknownChangesStarting(@SuppressWarnings("unused") Project project) {
        }

        public void unknownChanges(Project project) {
            try {
                // Only the topmost tracked elements are refreshed. If container A and its child B
                // are both tracked, B is skipped and only A gets refreshState and the sample-data
                // update.
                for (Element element : elements) {
                    // check if parent is refreshed, if yes then skip
                    Element container = element.getContainer();
                    while (container != null && !elements.contains(container)) {
                        container = container.getContainer();
                    }
                    
                    // not refreshed, then...
                    if (container == null) {
                        ElementModel.refreshState(project, element);
                        showHideSampleDataRecursively(project, element, project.isShowSampleData());
                    }
                }
            } finally {
                // The set is cleared in a finally block, so a failing refresh does not leave stale
                // elements for the next batch.
                elements.clear();
            }
        }
    }


    public static void projectLoaded(Project project) {
        project.getTransactionManager().addObjectListener(ModelTransactionListener.INSTANCE);
        // The listener is registered before the sample data is applied. projectClosed must remove
        // the same shared INSTANCE.
        showHideSampleDataRecursively(project, project.getScreenData().getRootElement(), project.isShowSampleData());
    }

    public static void projectClosed(Project project) {
        project.getTransactionManager().removeObjectListener(ModelTransactionListener.INSTANCE);
    }


    /**
     * Shows or hides the sample data of the given element and its content.
     * 
     * @param project current page
     * @param root    element whose sample data is shown or hidden
     * @param showData true will show data, false will hide data
     */
    public static void showHideSampleDataRecursively(Project project, Element root, boolean showData) {
        // The project argument is not used here. Only the node of the root is passed on.
        SampleData.showHideSampleDataRecursively(root.getNode(), showData);
    }    
    
    /**
     * The actual code that does the add.
     *
     * @param action
     *            to apply
     * @return the new TargetPropertyValue generated by this action.
     */
    public static TargetPropertyValue impl_addTargetPropertyFor(StorePropertyTarget action) {
        TargetPropertyValue target = new TargetPropertyValue(action.getProperty(), action.getTarget(), action.getNewValue());
        target.setFxmlInput(action.getFxmlInputType(), action.getFxmlInput());
        ElementModel.addTargetProperty(action.getElement(), target);

        return target;
    }

    /**
     * The actual code that undoes the store.
     * @param action to undo
     * @param oldValue the value to restore
     * @param oldInputType
     * @param oldFxmlInput
     * @return the newly generated TargetPropertyValue
     */
    public static TargetPropertyValue impl_recreateTargetPropertyFor(
            StorePropertyTarget action, Object oldValue,
            TargetPropertyValue.FxmlInputType oldInputType, String oldFxmlInput) {
        TargetPropertyValue target = new TargetPropertyValue(action.getProperty(),
                action.getTarget(), oldValue);
        target.setFxmlInput(oldInputType, oldFxmlInput);
        ElementModel.addTargetProperty(action.getElement(), target);
        return target;
    }

    public static TargetPropertyValue impl_addTargetPropertyFor(
            RemovePropertyTarget action) {
        TargetPropertyValue target = new TargetPropertyValue(action.getProperty(),
                action.getTarget(), action.getOldValue());
        target.setFxmlInput(action.getOldFxmlInputType(),
                action.getOldFxmlInput());
        ElementModel.addTargetProperty(action.getElement(), target);
        // Undoing a removal also applies the recreated target to its bean. The other recreate
        // paths only add the target to the model.
        target.apply();
        return target;
    }

    public static boolean impl_removeTargetPropertyFor(StorePropertyTarget action, TargetPropertyValue propertyTarget) {
        return ElementModel.removeTargetProperty(action.getElement(), propertyTarget);
    }

    public static boolean impl_removeTargetPropertyFor(RemovePropertyTarget action, TargetPropertyValue propertyTarget) {
        return ElementModel.removeTargetProperty(action.getElement(), propertyTarget);
    }
    public static Object impl_changeTargetPropertyFor(
            StorePropertyTarget action, TargetPropertyValue propertyTarget,
            Object newValue) {
        return impl_changeTargetPropertyFor(action, propertyTarget, newValue,
                                TargetPropertyValue.FxmlInputType.VALUE, null);
    }

    /**
     * Change the target property to a new value.
     *
     * @param action
     *            which performed the modification
     * @param propertyTarget
     *            which is to be changed
     *
     * @param newValue
     *            the new value that should be set on the property target
     * @param type of the new value
     * @param fxmlInput of the new value
     * @return the result of changing the property target
     */
    public static Object impl_changeTargetPropertyFor(
            StorePropertyTarget action, TargetPropertyValue propertyTarget,
            Object newValue, TargetPropertyValue.FxmlInputType type, String fxmlInput) {
        return ElementModel.changeTargetPropertyValue(action.getElement(),
                propertyTarget, newValue, type, fxmlInput);
    }

    /**
     * Cleanup of multiple targets for the property of the action's bean.
     *
     * @see ModelProperty
     * @param action
     *            giving the element, the bean and the property
     * @return the removed PersistenceItem's
     */
    public static PersistenceItemList impl_cleanupPropertyTargets(CleanupPropertyTargets action) {
        ElementModel.PropertySelector selector = ElementModel.PropertySelector.valueOf(action.getBean(), action.getProperty());
        return ElementModel.cleanupPropertyTargets(action.getElement(), selector);
    }

    public static void impl_restorePropertyTargets(CleanupPropertyTargets action) {
        // Restore uses the ALL selector over the saved removed items, while cleanup used a bean
        // and property selector.
        ElementModel.restorePropertyTargets(action.getElement(), ElementModel.PropertySelector.ALL, action.getRemoved());
    }

    /**
     * Resets the model of the given element
     *
     * @param rootElement to be refreshed
     * @param project 
     */
    public static void refreshContained(Element rootElement, Project project) {
        ElementModel.reset(project, rootElement);
        showHideSampleDataRecursively(project, rootElement, project.isShowSampleData());
    }


    public static boolean isContainerControlled(Object owner, Prop prop) {

        assert owner != null;
        assert prop != null;
        if (! (owner instanceof Node)){
            return false;
        }
        Node node = (Node) owner;

        ComponentDefinition def = ComponentDictionary.lookupDefinition(node.getClass());
        // The definition returned by the lookup is used without a null check, so every Node class
        // reaching here must resolve to a definition.
        return def.isContainerControlled(node, prop, ComponentDefinition.PropertyLocation.IN_MODEL);
    }

    public static class ResetPropertyList extends PersistenceItemList {

        private final Element element;
        private final boolean forReset;
        private final Object forObj;

        ResetPropertyList(Element element, Object forObj, boolean forReset) {
            super();
            this.element = element;
            this.forReset = forReset;
            this.forObj = forObj;
            // Only a reset list starts out holding the element's current master values. These are
            // all of them when forObj is null, otherwise only those for forObj.
            if (forReset) {
                initWithMasterValues();
            }
        }

        @Override
        public void add(PersistenceItem... values) {
            super.add(values);
        }

        /**
         * @return the actual master property list that will be updated.
         */
        public PersistenceItemList getMasterValues() {
            return element.getTargetPropertyList();
        }

        /**
         * Return whether a reset is being made
         *
         * @return true if it is for a reset.
         */
        public boolean isForReset() {
            return forReset;
        }

        /**
         * Return the object for which this property list is made.
         *
         * @return the object for which this property list is made.
         */
        public Object getForObj() {
            return forObj;
        }

        /**
         * Return the corresponding element for this property list
         *
         * @return the associated Element
         */
        public Element getElement() {
            return element;
        }

        private void initWithMasterValues() {
            Collection<PersistenceItem> initial = lookupMasterPropertiesFor(element, forObj);
            super.addAll(initial);
        }

    }
    private static Collection<PersistenceItem> lookupMasterPropertiesFor(Element element, Object target) {
        PersistenceItemList master = element.getTargetPropertyList();
        Collection<PersistenceItem> initial;
        // A null target means every target property of the element. Otherwise only the targets for
        // that object are returned.
        if (target == null) {
            initial = master.getTargetProperties();
        } else {
            initial = master.findTargetFor(target);
        }
        return initial;
    }

    /**
     * Two nulls are equal, and a null and a non-null string are not.
     */
    private static boolean stringEquals(String s1, String s2) {
        if(s1 == s2){
            return true;
        }else if (s1 == null|| s2 == null){
            return false;
        }else{
            return s1.equals(s2);
        }
    }

    /**
     * This initiates a string property which doesn't have a direct mapping
     * in the node's properties but lists items of a collection property.
     * This method takes this string and adds its items to the CollectionModel.
     * 
     * Consider progressIndicator.styleClass = "abc,zxc,iop";
     * the above string will be added as three items to the model of styleClass.
     * 
     *  
     * @param tpv
     * @return true if the string was added to a collection model
     */
    private static boolean initStringListAttributeModel(TargetPropertyValue tpv) {
        if (tpv.getFxmlInput() != null
                && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.VALUE) {
            if ((tpv.getValue() instanceof Iterable<?> 
                    || (tpv.getProperty().isReadable() && tpv.getProperty().get(tpv.getBean()) instanceof Iterable))) {
                assert tpv.getProperty().isProp() && tpv.getProperty().getProp().isIterable();
                // The FXML text is split on commas and each item is trimmed. For "abc, zxc,iop"
                // the items are "abc", "zxc" and "iop". Each item is looked up in the live
                // collection, so the actual contained instance is added to the model, not the
                // parsed string.
                String[] items = tpv.getFxmlInput().split(",");
                // Each element of the live collection maps to itself, so a lookup by an equal
                // string returns the collection's own instance.
                Map<Object, Object> col = Utils.newMap();
                for(Object o: (Iterable<?>)tpv.getProperty().get(tpv.getBean())){
                    col.put(o, o);
                }

                Model model = CollectionModel.createOrGetModelForProp(
                        tpv.getBean(),
                        tpv.getProperty().getProp(),
                        tpv.getValue());
                assert model instanceof CollectionModel;

                for (String item: items) {
                    assert col.containsKey(item.trim());
                    ((CollectionModel) model).addContainedObject(col.get(item.trim()));
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Initially, a target value is created and added to the model using this method.
     *
     * @param target
     *            of the change
     * @param property
     *            that was changed
     * @param value
     *            the value of the change
     * @param type
     *            of the value of the change. This describes if this is a binding or plain
     * @param fxmlInput
     *            a string describing the 'value'. Some values cannot be used to re-generate the object
     *            thru a constructor (hence the need for fxmlInput). Like, a constructor may require
     *            a double but we may get a String which is correctly handled by the constructor but
     *            happens to be an illegal double representation.
     * @param footerComments
     *            comments to attach to the target value, may be null
     */
    public static void createInitialTargetProperty(
            Object target, ModelProperty property, Object value,
            TargetPropertyValue.FxmlInputType type, String fxmlInput, List<String> footerComments) {
        ModelPropertyList list = ModelPropertyList.createAndGet(target);
        TargetPropertyValue oldtpv =  list.findTargetFor(target, property);
        if (oldtpv != null){
            // Reloading the same value, equal by identity or equals, is a no-op. The asserts
            // require that the recorded input type and text also match.
            if(oldtpv.getValue() == value || (value != null && value.equals(oldtpv.getValue()))){
                assert oldtpv.getFxmlInputType()==type : String.valueOf(oldtpv);
                assert stringEquals(oldtpv.getFxmlInput(), fxmlInput) : String.valueOf(oldtpv);
                return;
            }
        }
        // A second, different value for the same target and property is unexpected. Without
        // assertions the existing target is overwritten in place, and the footer comments and the
        // string-list model are left unchanged.
        if (oldtpv != null){
            assert false: "There should not already be a target for " + property; 
            oldtpv.setValue(value);
            oldtpv.setFxmlInput(type, fxmlInput);
        }else{

            TargetPropertyValue tpv = new TargetPropertyValue(property, target, value);
            tpv.setFxmlInput(type, fxmlInput);
            if (footerComments != null) {
                tpv.setFooterComments(footerComments);
            }
            list.add(tpv);
            // This runs after the target is in the list. A comma-separated VALUE input for an
            // iterable property fills the CollectionModel.
            initStringListAttributeModel(tpv);
        }
    }

    /**
     * Initially, a persistable information object is created and added to the model
     * using this method. The persistable information is such kind of information
     * which gets written into the FXML file.
     *
     * @param target the owner of the item
     * @param value the preserved element to add
     */
    public static void createInitialPersistenceItem(Object target, SaveFxml.XmlPreservedElement value) {
        ModelPropertyList list = ModelPropertyList.createAndGet(target);
        list.add(new XmlPersistenceItem(target, value));
    }


    /**
     * For use when it is ok to add to the collection directly
     *
     * @param target
     * @param value
     */
    public static void addDefineElement(Object target, FxDefineElement value) {
        // A PersistenceItem must not become the owner of a define element.
        assert(! (target instanceof PersistenceItem));
        ModelPropertyList list = ModelPropertyList.createAndGet(target);
        list.add(value);
    }

    public static void addNestedObject(Object owner, Object nestedObject) {
        ModelPropertyList list = ModelPropertyList.createAndGet(owner);
        list.add(new XmlNestedInstance(owner, nestedObject));
    }
    public static void addUnknownNestedObject(Object owner,
            FxmlAstLoadListener.XmlAstItem nestedObject) {
        ModelPropertyList list = ModelPropertyList.createAndGet(owner);
        list.add(new XmlUnknownNestedInstance(owner, nestedObject));
    }
    
    

    /**
     * Adds a map entry to the model of the owning map.
     *
     * @param owner
     * @param key
     * @param value
     */
    public static void addMapEntry(Object owner, String key, Object value) {
        Model model = Model.createOrGet(owner);
        // The owner must be a Map whose model is a MapModel. The entry is stored under its key in
        // that model.
        assert(owner instanceof  Map && model instanceof MapModel);
        ((MapModel) model).putContainedObject(key, value);

    }

    /**
     * This is when a nested object gets coerced by the loader. The instance will not be 
     * inserted into the scenegraph so it must be added as an ID:d object in the fxml.
     */
    public static void addCoercedObject(Object owner, Object original, Object coerced){
        ModelPropertyList list = ModelPropertyList.createAndGet(owner);
        list.add(new XmlCoercedInstance(owner, original, coerced));
    }

    /**
     * Create an include element by loading the given file with an
     * {@link FXMLLoader}.
     * 
     * @param project
     * @param importFile
     *            to import
     * @return the corresponding nodes as an Element
     */
    public static Element createIncludeElement(Project project, File importFile) {
        assert(project != null);
        assert(importFile != null);
        assert(FileExtensions.isFxmlFile(importFile));
        Element res = null;
        // The import's include tree is read before loading, so an import cycle is reported instead
        // of loading files in a loop.
        try {
            //  first make sure we don't have a cycle in the imports that would make us go through a loop
            final List<File> imported = Utils.newList(
                    XmlIncludes.findAllIncludes(importFile,
                            new BufferedInputStream(new FileInputStream(importFile))));
            // The imported file itself is added, so importing the project's own file is caught as
            // a cycle too.
            imported.add(importFile);
            if (! project.isUntitledProject()) {
                // can't catch the import loop for untitled projects
                // cycle case: File "file1" imports "file2" and the current project mapped to "file1"
                final String projectFile = project.getProjectFxmlFile().getAbsolutePath();
                for (File f : imported) {
                    // Paths are compared by absolute path, and only for files that exist. Untitled
                    // projects have no project file, so they skip this check.
                    if (f.exists() && projectFile.equals(f.getAbsolutePath())) {
    
                        Utils.printWarning(project, MessageFormat.format(Utils.getI18N().getString("menu.file.import.error"), importFile.getName()) +
                                ": " + Utils.getI18N().getString("menu.file.import.cycle"));
                        return null;
                    }
                }
            }
            final FXMLLoader loader = new FXMLLoader();
            loader.setBuilderFactory(new JavaFXBuilderFactory());
            loader.setResources(project.getResourceBundle());
            // The file is loaded in static mode.
            Deprecation.setStaticLoad(loader, true);
            loader.setLocation(importFile.toURI().toURL());
            Object loaded = loader.load();
   
            // Only a Node root becomes an element. Any other root, including null, gives a warning
            // and returns null.
            if (loaded instanceof Node) {
                Model model = Model.createIncludeModel(loaded, importFile.toURI().toURL().toExternalForm());
                // The include model is marked initialized, so later reset collection leaves the
                // loaded content alone.
                Model.markInitialized(model);
                res = Element.create((Node) loaded);
            }
            else {
                Utils.printWarning(project, MessageFormat.format(Utils.getI18N().getString("menu.file.import.error"), importFile.getName()) +
                        ": " + MessageFormat.format(Utils.getI18N().getString("menu.file.import.class.unsupported"), loaded == null ? null : loaded.getClass()));
            }
        }
        catch (IOException io) {
            Utils.printWarning(project, MessageFormat.format(Utils.getI18N().getString("menu.file.import.error"), importFile.getName()) +
                    ": " + io.getLocalizedMessage());
        }
        return res;
    }

    public static boolean isUserDefined(Object owner, Prop prop, Object value){
        Model model = Model.get(owner);
        if (model == null){
            return false;
        }
        TargetPropertyValue tpv = model.list.findTargetFor(owner, prop);
        if (!prop.isIterable()){
            // Plain properties count as user defined only when the stored target holds this exact
            // instance. Iterable properties test membership in the target's collection model.
            return (tpv != null) && (tpv.getValue() == value);
        }else{
            return (tpv != null) && ((CollectionModel) tpv.getValueModel()).getContainedObjects().contains(value);
        }

    }
    public static boolean validate(Object owner, ModelProperty prop, ModelProperty.ModelPropertyType type, String fxmlString) {

        // This gate lets PLAIN through always. Other types pass only for writable or constructor
        // properties. Anything else is rejected before the switch.
        if(type == ModelProperty.ModelPropertyType.PLAIN || prop.isWritable() ||(prop.isProp() && prop.getProp().isConstructor())){
            // non-plain types can only be validated for writable or constructor properties
        }else{
            return false;
        }

        switch(type){
        case EXPRESSION:
            // Expressions are never accepted.
            return false;
        // "%title" is accepted for a String property. "%%title" is escaped literal text, so it is
        // rejected, and so is null.
        case I18N:
            // property must be a string and fxml value must begin with '%'
            // but not '%%'
            return prop.isProp() && prop.getProp().getType() == String.class &&  fxmlString != null && fxmlString.startsWith("%") &&  !fxmlString.startsWith("%%");
        // "${a.b}" and "#{x}" are accepted. "${a" without the closing brace is rejected.
        case BINDING:
            // fxmlValue must begin with "#{" or "${"
            return prop.isProp() && (fxmlString != null && (fxmlString.startsWith("#{") || fxmlString.startsWith("${")) && fxmlString.endsWith("}"));
        case HANDLER:
            return  prop.isProp() && Prop.isEventHandler(prop.getProp());
        // PLAIN is valid only when no FXML text is given.
        case PLAIN:
            // no type
            return fxmlString == null;
        default:
            return false;
        }
    }
}
