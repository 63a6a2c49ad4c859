/*
 * Edits a node's list of CSS style classes as an editable list in the property inspector. The
 * outer editor owns one SlotStyleClass list, created lazily by getNode and reached through
 * getSlotStyleClass, and each change to that list is sent to the model through updateValue.
 * setValue fills the list from a model value, or, for an undeterminate selection, builds a list
 * that ends with the "-" marker. The inner list asks the first selected object's styleClass model
 * whether an item is applied. It builds add menus from built-in alternates and from the classes
 * CssUtils finds, and it maps classes to CSS files for the edit and reveal actions.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.list.InsertionListController;
import com.oracle.javafx.authoring.controls.list.ListController;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.CollectionModel;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

public class SlotValueStyleClassEditor extends SlotValueEditor {

    /**
     * Ids of inherited list actions that getActions removes from the menu; the static block below
     * fills it once.
     */
    private static final List<String> UNWANTED_ACTIONS = Utils.newList();

    static {
        UNWANTED_ACTIONS.add("enableItem");
        UNWANTED_ACTIONS.add("moveItem");
    }

    /**
     * Placeholder row text for a class being typed in; typedInContent lets typed text replace it
     * just as it does for a class already in the model.
     */
    private static final String NEW_STYLE_CLASS = "newStyleClass";
    public SlotValueStyleClassEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    /**
     * List control for the style classes; its checks read the outer editor's first object holder,
     * so objects must be attached before it is queried.
     */
    public class SlotStyleClass extends InsertionListController<String> {

        public SlotStyleClass(Project project) {
            super(project, true, true,
                    ListController.HeightType.SMALL);
        }

        @Override
        protected String typedInContent(String param, String selectedItem) {
            // Typed text replaces the selection only when the selection is the placeholder or a
            // class the model already holds; e.g. editing "button" to "big" yields "big", while a
            // selection not found in the model is kept unchanged.
            if (NEW_STYLE_CLASS.equals(selectedItem) || isEnabled(selectedItem)) {
                // The new style class is still current, either not saved or already existing,
                // we return it
                // Or we allow changing already existing style class
                return param;
            }

            // The selected item is already modified, we do not restore it.
            return selectedItem;
        }

        @Override
        protected boolean isEnabled(String item) {
            boolean isEnabled = false;
            // Get model
            Class<?> clazz = SlotValueStyleClassEditor.this.getTarget().getClass();
            // Looks up the styleClass model of the first target; when it is not a CollectionModel,
            // every item counts as not applied.
            Model model = Model.getModelForProp(SlotValueStyleClassEditor.this.getTarget(), Prop.of(clazz, "styleClass"), null);
            if (model instanceof CollectionModel) {
                CollectionModel cm = (CollectionModel) model;
                List<Object> lst = cm.getContainedObjects();
                assert lst != null;
                isEnabled = lst.contains(item);
            }
            return isEnabled;
        }

        @Override
        protected boolean canRemove(String item) {
            // Rows not found in the model's styleClass collection get no remove action.
            return isEnabled(item);
        }

        @Override
        protected ObservableList<MenuItem> getAddActions(String selectedItem) {
            // The first entry starts an inline edit by adding the placeholder as a transient row.
            MenuItem menu1 = new MenuItem();
            menu1.setText(Utils.getI18N().getString("window.title.add.style.class"));
            menu1.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    addTransientItemFromEdition(NEW_STYLE_CLASS);
                }

            });
            ObservableList<MenuItem> items = FXCollections.observableArrayList(menu1);

            // Built-in alternate classes for the target's type go into a submenu, sorted by
            // TreeSet, and the submenu appears only when there are any.
            Set<String> alternates = CssUtils.retrieveAlternateStyleClasses(SlotValueStyleClassEditor.this.getTarget().getClass());
            if (!alternates.isEmpty()) {
                Menu menu = new Menu(Utils.getI18N().getString("window.title.add.style.class.builtin"));
                items.add(menu);
                SortedSet<String> sortedAlternates = new TreeSet<String>(alternates);
                menu.getItems().addAll(createItems(sortedAlternates));
            }
            // Classes CssUtils finds for the selected component are offered only if they are not
            // already in the current value, sorted and without duplicates; e.g. found {b, a, c}
            // with current [c] gives the items a, b.
            List<String> current = (List<String>)SlotValueStyleClassEditor.this.getModelValue();
            Set<String> styleClasses = CssUtils.retrieveStyleClasses(
                    SlotValueStyleClassEditor.this.getFrame(), SlotValueStyleClassEditor.this.getSelectionPath());
            SortedSet<String> sorted = new TreeSet<String>();
            for (String styleClass : styleClasses) {
                if (!current.contains(styleClass)) {
                    sorted.add(styleClass);
                }
            }
            items.addAll(createItems(sorted));
            return items;
        }

        /**
         * Builds one menu item per string, in the set's iteration order; each item's action adds
         * its string through addItem.
         */
        private ObservableList<MenuItem> createItems(Set<String> set) {
            ObservableList<MenuItem> items = FXCollections.observableArrayList();
            for (final String s : set) {
                MenuItem menu = new MenuItem();
                menu.setText(s);
                menu.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        addItem(s);
                    }

                });
                items.add(menu);
            }
            return items;
        }

        @Override
        protected ObservableList<MenuItem> getActions(String selectedItem) {
            // Copies the inherited actions except those whose id is in UNWANTED_ACTIONS, so
            // enabling and moving items are not offered.
            ObservableList<MenuItem> items = super.getActions(selectedItem);
            ObservableList<MenuItem> copy = FXCollections.observableArrayList();
            for (MenuItem i : items) {
                if (! UNWANTED_ACTIONS.contains(i.getId())) {
                    copy.add(i);
                }
            }
            return copy;
        }

        @Override
        protected void addingItem() {
            // Nothing
        }

        @Override
        protected File getPath(String styleclass) {
            // Maps a style class to the CSS file that CssUtils finds for it on the selected
            // component; null means no file, and the edit and reveal labels then use the inherited
            // text.
            return CssUtils.retrieveCssFile(SlotValueStyleClassEditor.this.getFrame(),
                    SlotValueStyleClassEditor.this.getSelectionPath(), styleclass);
        }

        @Override
        protected String getEditActionLabel(String selected) {
            // The file is looked up for getSelectedItem(); when one exists, the label is the
            // side.open.file message with the file name filled in.
            File path = getPath(getSelectedItem());
            String  text;
            if (path == null) {
                text = super.getEditActionLabel(selected);
            } else {
                text = MessageFormat.format(Utils.getI18N().getString("side.open.file"), path.getName());
            }
            return text;
        }

        @Override
        protected String getRevealActionLabel(String selected) {
            File path = getPath(getSelectedItem());
            if (path == null) {
                return super.getRevealActionLabel(selected);
            }
            // Uses the Finder message on macOS and the Explorer message elsewhere, each formatted
            // with the file name.
            String text = Utils.IS_MAC ? MessageFormat.format(Utils.getI18N().getString("side.reveal.finder.file"), path.getName()) :
                MessageFormat.format(Utils.getI18N().getString("side.reveal.explorer.file"), path.getName());
            return text;
        }

        @Override
        protected void doEdit(Project project, File file) {
            // An IOException while opening the file is reported as a warning on the project's
            // frame instead of being thrown.
            try {
                Utils.editCssFile(file);
            } catch (IOException e) {
                Frame.get(project).printWarning(e.getMessage(), e);
            }
        }

        @Override
        protected boolean canEdit(String item) {
            // Editing is offered only for classes that CssUtils reports as author style classes of
            // the selected component; canRevealInFinder applies the same test.
            return CssUtils.isAuthorStyleClass(SlotValueStyleClassEditor.this.getFrame(),
                    SlotValueStyleClassEditor.this.getSelectionPath(), item);
        }

        @Override
        protected boolean canRevealInFinder(String item) {
            return CssUtils.isAuthorStyleClass(SlotValueStyleClassEditor.this.getFrame(),
                    SlotValueStyleClassEditor.this.getSelectionPath(), item);
        }

        @Override
        protected boolean isUndeterminatedItem(String item) {
            // "-" is the marker that setValue appends for an undeterminate selection.
            return "-".equals(item);
        }
    }

    /**
     * Null until the first getNode call, then reused.
     */
    private SlotStyleClass editor;

    @Override
    public Object getValue() {
        // Returns the list control's observable list, creating the control first if needed.
        return getSlotStyleClass().getObservableList();
    }

    /*
     * Multivalued editor
     */
    @Override
    public Node getNode() {
        // The list and its listener are set up once, so every list change, including the setAll in
        // setValue, calls updateValue.
        if (editor == null) {
            editor = new SlotStyleClass(getFrame().getProject());
            editor.getObservableList().addListener(new ListChangeListener<String>() {

                @Override
                public void onChanged(final ListChangeListener.Change<? extends String> c) {
                    updateValue();
                }
            });
        }

        // In binding mode the inherited node is returned, but the list is still created above, so
        // getSlotStyleClass works in that mode too.
        if (isBindingMode()) {
            return super.getNode();
        }

        return editor;
    }

    @Override
    public void setValue(Object value) {
        // Undeterminate value: show the style classes that are not in the model,
        // followed by the undeterminate marker.
        if (isUndeterminate(value)) {
            // Reads the style classes of the first selected object only, keeps those that
            // isEnabled rejects, and appends the marker; e.g. a value [a, b] where the model holds
            // b gives [a, -].
            getSlotStyleClass().setUndeterminated(true);
            Object obj = getObjectHolders().get(0).getFxObject();
            List<String> modelValue = (List<String>)
                    getPropertySeq().get(0).getValue(obj);
            List<String> newList = FXCollections.observableArrayList();
            for (String val : modelValue) {
                if (! getSlotStyleClass().isEnabled(val)) {
                    newList.add(val);
                }
            }
            newList.add("-");
            value = FXCollections.observableList(newList);
        }
        // The value must be a List of strings; setAll replaces the whole contents of the list.
        List<String> lst = (List<String>)value;
        getSlotStyleClass().getObservableList().setAll(lst);
    }

    private SlotStyleClass getSlotStyleClass() {
        // getNode creates the list editor in every mode, binding mode included.
        getNode();
        return editor;
    }

    /**
     * FX object of the first holder, or null when there are no holders.
     */
    private Object getTarget() {
        if (getObjectHolders() == null || getObjectHolders().isEmpty()) {
            return null;
        }

        Object fxObject = getObjectHolders().get(0).getFxObject();

        return fxObject;
    }

    /**
     * Component path of the first holder, passed to the CssUtils lookups; null when there are no
     * holders.
     */
    private ComponentPath getSelectionPath() {
        if (getObjectHolders() == null || getObjectHolders().isEmpty()) {
            return null;
        }
        SlotEditorMaker.ObjectHolder obj = getObjectHolders().get(0);
        return obj.getComponentPath();
    }

    @Override
    public Class<?> getValueType() {
        return List.class;
    }

}
