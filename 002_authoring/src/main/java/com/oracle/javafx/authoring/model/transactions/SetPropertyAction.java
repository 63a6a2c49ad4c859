/*
 * Records a property change on a target object that belongs to an element, and can apply it and
 * undo it later. The constructor keeps the element, target and values as handles. It also reads
 * any existing property target to set needsClearing, isBound and oldFxmlInput. apply() saves the
 * current value the first time if no old value was given, sets the new value, updates the
 * collection model for list properties and tells the project watcher. reverse() sets the old value
 * back, using the CSS path when there was no property target. The list helpers compare the old and
 * new lists to find items that were removed, added or moved.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.HandleOrConstant;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.CollectionModel;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementModel;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.List;

/**
 * Action that sets a property of an element.
 * <p>
 * To use this class, first construct it and then call apply() on it.
 * </p>
 * 
 */
public class SetPropertyAction extends AbstractAction {

    /**
     * The element, target and both values are stored as handles and read through get() each time
     * they are used, not kept as direct references.
     */
    private final Handle<Element> elementH;
    private final Prop property;
    private final Handle<Object> targetH;
    private final HandleOrConstant newValueH;
    /**
     * A null here means no old value has been saved yet. A null oldValue passed to the constructor
     * also leaves it null, so apply() will save whatever value is current at that time.
     */
    private HandleOrConstant oldValueH;

    /**
     * Set when the element had no property target for this property when the action was built.
     * reverse() then sets the old value back through CssUtils.setProperty and not through a plain
     * set.
     */
    private final boolean needsClearing;

    /**
     * True only when a property target existed and its input type was BINDINGS. wasBound() returns
     * it.
     */
    private final boolean isBound;
    /**
     * The FXML input of the property target as it was at construction, or null when there was
     * none.
     */
    private final String oldFxmlInput;

    private static Object value(Object val) {
        return val;
    }

    protected SetPropertyAction(Element element, Object target, Prop property, Object newValue, Object oldValue) {
        this.elementH = Handle.make(element);
        this.targetH = Handle.make(target);
        this.property = property;
        this.newValueH = HandleOrConstant.make(value(newValue));
        if (oldValue == null) {
            this.oldValueH = null;
        } else {
            this.oldValueH = HandleOrConstant.make(value(oldValue));
        }

        // This lookup runs once, here, so all three flags describe the element before any apply().
        TargetPropertyValue propertyTarget
                = ElementModel.findPropertyTarget(element, target, ModelProperty.of(property));

        needsClearing = (propertyTarget == null);
        isBound = (propertyTarget != null)
                  && (propertyTarget.getFxmlInputType() == TargetPropertyValue.FxmlInputType.BINDINGS);
        this.oldFxmlInput = (propertyTarget == null) ? null : propertyTarget.getFxmlInput();

        // warnCollection() always returns true, so this assertion never fails. The check and its
        // warning run only when assertions are enabled.
        assert warnCollection();
    }

    // this action remembers the oldValue, whether it's null or not, so
    // we need to know that.
    private boolean hasOldValue() {
        return oldValueH != null;
    }

    @Override
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        getTransactionManager().notifyChange(this, type, getElement(), getTarget(), getProperty());
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    @Override
    public void apply() throws Exception {

        // The old value is saved only on the first apply(). A redo after reverse() keeps that
        // first value instead of reading the value that reverse() just restored.
        if (!hasOldValue() && (getOldValue() == null)) {
            // only set the oldValue if it hasn't been set before.
            // that would happen in the constructor.
            Object current = getProperty().get(getTarget());
            if (isIterable() && !getProperty().isWritable() && (current != null)) {
                // keep a copy, since set() refills a read-only live list in place
                current = Utils.newList(iterable(current));
            }
            oldValueH = HandleOrConstant.make(current);
        }
        try {
            Object valueToSet = value(getNewValue());

            // For list properties, the collection model for this target and property is fetched or
            // created. It is then given an APPLIED change so it matches the new contents.
            getProperty().set(getTarget(), valueToSet);
            if (isIterable()) {
                Model model = Model.createOrGetModelForProp(getTarget(), getProperty(), null);
                assert (model instanceof CollectionModel);
                ((CollectionModel) model).update(Utils.ValueChange.valueOf(this, ObjectListener.ActionType.APPLIED));
            }

            // The watcher gets the value just set and the previous value. updateWatcher does
            // nothing if there is no transaction, manager or project.
            updateWatcher(valueToSet, value(getOldValue()));

        } catch (Exception x) {
            // The failure is logged with this action's toString() and then thrown again, so the
            // calling transaction still sees it.
            Utils.println(this + " failed", x);
            throw x;
        }
    }

    @Override
    public void reverse() throws Exception {
        Object val = value(getOldValue());
        if (needsClearing) {
            CssUtils.setProperty(getTarget(), getProperty(), val);
        } else {
            getProperty().set(getTarget(), val);
        }
        if (isIterable()) {
            Model model = Model.createOrGetModelForProp(getTarget(), getProperty(), null);
            assert model instanceof CollectionModel;
            ((CollectionModel) model).update(Utils.ValueChange.valueOf(this, ObjectListener.ActionType.REVERSED));
        }
        // The arguments are the reverse of apply(): the restored old value is now the new value,
        // and the undone value is reported as the old one.
        updateWatcher(val, value(getNewValue()));
    }

    public Object getNewValue() {
        return newValueH.get();
    }

    public Object getOldValue() {
        // Returns null both when nothing has been saved and when the saved value was itself null.
        if (oldValueH == null) {
            return null;
        }
        return oldValueH.get();
    }

    public boolean isIterable() {
        return getProperty().isIterable();
    }

    public boolean wasBound() {
        return isBound;
    }

    public String getOldFxmlInput() {
        return oldFxmlInput;
    }

    /**
     * Whether removing a binding with this action should be warned about. Subclasses may
     * override this.
     * 
     * @return true if a removed binding should be warned about
     */
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    public boolean warnBindingRemoved() {
        return true;
    }

    private static Iterable<Object> iterable(Object value) {
        // Collection extends Iterable
        assert value instanceof Iterable;
        //noinspection unchecked
        return (Iterable) value;
    }

    // return a list of items that will be 
    // removed from this list. This method diffs the old and new value lists.
    public List<?> getRemovedItems() {
        assert isIterable();

        if (!isIterable()) {
            return Collections.emptyList();
        }
        Object oldVal = getOldValue();
        Object newVal = getNewValue();
        assert oldVal instanceof Iterable;
        assert newVal instanceof Iterable;

        // Example: old [a,b,c] and new [b,d] give removed [a,c]. removeAll drops every equal
        // entry, so all duplicates of a removed item go.
        List<Object> removed = Utils.newList(iterable(getOldValue()));
        removed.removeAll(Utils.collection(iterable(newVal)));

        return removed;
    }

    public List<?> getAddedItems() {
        assert isIterable();

        if (!isIterable()) {
            return Collections.emptyList();
        }
        Object oldVal = getOldValue();
        Object newVal = getNewValue();
        assert oldVal instanceof Iterable;
        assert newVal instanceof Iterable;

        // Same example: added is [d], the new items that have no equal in the old list.
        List<Object> added = Utils.newList(iterable(getNewValue()));
        added.removeAll(Utils.collection(iterable(oldVal)));

        return added;
    }

    public List<?> getMovedItems() {

        assert isIterable();

        if (!isIterable()) {
            return Collections.emptyList();
        }
        // Builds the old order with removed items taken out and added items put in. Comparing it
        // with the new list then shows only the items that changed position.
        List<Object> reconstructed = Utils.newList(iterable(getOldValue()));
        reconstructed.removeAll(getRemovedItems());

        List<?> added = getAddedItems();
        List<Object> newList = Utils.newList(iterable(getNewValue()));
        // Each added item goes in at its index in the new list. Example: old [a,b,c], new [c,a,d]
        // gives [a,c], then d at index 2 gives [a,c,d].
        for (Object a : added) {
            int index = newList.indexOf(a);
            reconstructed.add(index, a);
        }

        List<Object> moved = Utils.newList();
        int index = 0;
        for (Object o : reconstructed) {
            // Continuing the example: a is at 0 here but at 1 in the new list, and c is at 1 but
            // at 0, so both count as moved. d is added, so it is skipped.
            int indexo = index++;
            int indexn = newList.indexOf(o);
            if (! added.contains(o)) {
                // skip over added items, since they could fool us before.
                if (indexo != indexn) {
                    moved.add(o);
                }
            }
        }

        return moved;
    }

    public Prop getProperty() {
        return property;
    }

    @Override
    public Object getTarget() {
        return targetH.get();
    }

    @Override
    public boolean needsSelectionCleared() {
        // Only the tabs of a tab pane and the column lists of table views and table columns ask
        // for the selection to be cleared.
        Prop prop = getProperty();
        return PropUtils.TabPane_TABS.equals(prop)
                || PropUtils.TableColumn_COLUMNS.equals(prop)
                || PropUtils.TableView_COLUMNS.equals(prop);
    }

    @Override
    public String toString() {
        return "SetPropertyAction(Element=" + this.getElement()
                + ", target=" + this.getTarget()
                + ", property=" + this.getProperty() + ")";
    }

    // only for debugging
    private boolean warnCollection() {

        // only check for warning when assertions are enabled
        final Prop prop = getProperty();
        // GridPane row and column constraints are list properties that are left out of the
        // warning.
        if (PropUtils.GridPane_COLUMN_CONSTRAINTS.equals(prop)
                || PropUtils.GridPane_ROW_CONSTRAINTS.equals(prop)) {
            return true;
        }

        // The warning is printed only when the runtime class is exactly SetPropertyAction, so
        // subclasses never print it.
        if (prop.isIterable()
                && !getProperty().isWritable()
                && getClass() == SetPropertyAction.class) {
            Utils.println("Warning: using " + this.getClass().getSimpleName()
                    + " to set an iterable property (" + getProperty() + ")."
                    + " Consider using " + AddItemToListAction.class.getSimpleName()
                    + " or " + RemoveItemFromListAction.class.getSimpleName()
                    + " instead.");
        }
        return true;
    }

    private void updateWatcher(Object newVal, Object oldVal) {
        // Each step from transaction to manager to project is checked for null. An action that is
        // not yet in a transaction sends no watcher notification.
        Transaction t = getTransaction();
        if (t != null) {
            TransactionManager mgr = t.getTransactionManager();
            if (mgr != null) {
                Project proj = mgr.getProject();
                if (proj != null) {
                    proj.getWatcher().propertyChanged(getTarget(), property, newVal, oldVal);
                }
            }
        }
    }

}
