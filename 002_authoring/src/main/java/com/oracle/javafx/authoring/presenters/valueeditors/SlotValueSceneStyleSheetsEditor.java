/*
 * Edits a scene's list of style sheets as a list of Css entries, shown in a path-list control
 * whose own observable list is the editor's value. getNode builds that control on its first call
 * and adds a listener, so any change to the list calls updateValue. setValue goes through
 * getSlotStyleSheets so the control exists before its list is replaced. Toggling an entry flips
 * its active flag and reports the value again, while moving entries replaces the whole list. In
 * binding mode the superclass node is shown instead.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.list.ListController;
import com.oracle.javafx.authoring.controls.list.PathController;
import com.oracle.javafx.authoring.css.Css;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SlotValueSceneStyleSheetsEditor extends SlotValueEditor {

    //Main Editor
    private SlotStyleSheets editor;

    public SlotValueSceneStyleSheetsEditor(Frame m, String name) {
        super(m, name);
    }

    @Override
    public Object getValue() {
        // Returns the control's list itself rather than a copy, so the value follows later edits;
        // the control is created in getNode.
        return editor.getObservableList();
    }

    @Override
    public Node getNode() {
        // Built once, on the first call; later calls reuse the same control, so the change
        // listener is added only once.
        if (editor == null) {
            editor = new SlotStyleSheets(getFrame().getProject(),
                    getFrame().getStage());
            editor.getObservableList().addListener(new ListChangeListener<Css>() {
                @Override
                public void onChanged(ListChangeListener.Change<? extends Css> c) {
                    updateValue();
                }
            });
        }
        // The list control is still built in binding mode, so setValue can fill it even while it
        // is not shown.
        if (isBindingMode()) {
            return super.getNode();
        }
        return editor;
    }

    @Override
    public void setValue(Object value) {

        // The value must be a List of Css. setAll replaces the contents in one change, which fires
        // the listener and so calls updateValue.
        List<Css> lst = (List<Css>) value;
        getSlotStyleSheets().getObservableList().setAll(lst);
    }

    @Override
    public Class<?> getValueType() {
        return List.class;
    }

    private SlotStyleSheets getSlotStyleSheets() {
        // Called only for its side effect of creating the editor on first use.
        getNode();
        return editor;
    }

    //////////////////////
    //// Inner Classes
    //////////////////////
    public class SlotStyleSheets extends PathController<Css> {

        public SlotStyleSheets(Project project, Window owner) {
            super(project, true, true, owner, ListController.HeightType.DEFAULT);
        }

        @Override
        public Collection<FileChooser.ExtensionFilter> getExtensions() {
            return SlotValueStyleSheetsEditor.SS_EXTENSIONS;
        }

        @Override
        public String getMessage() {
            return Utils.getI18N().getString("window.title.add.style.sheet");
        }

        @Override
        protected Css createItem(File f) {
            return Css.of(f, true);
        }

        @Override
        protected Css typedInContent(String param, Css selectedItem) {
            // A path typed over an entry keeps that entry's active flag, so typing does not
            // re-enable a disabled sheet.
            return Css.of(new File(param), selectedItem.isActive());

        }

        @Override
        protected boolean isEnabled(Css item) {
            return item.isActive();
        }

        @Override
        protected void itemChangedState(Css css) {
            // Flips the flag, so each call toggles the entry between active and inactive.
            boolean active = !css.isActive();
            css.setActive(active);
            updateValue();
        }

        @Override
        protected boolean isUndeterminatedItem(Css item) {
            return false;
        }

        @Override
        protected void itemMoved(List<Css> items) {
            // Replaces the list in the new order; the list listener then reports the change.
            setValue(items);
        }

        @Override
        protected File getPath(Css css) {
            return css.getFile();
        }

        @Override
        protected void doEdit(Project project, File file) {
            try {
                Utils.editCssFile(file);
            } catch (IOException e) {
                // A file that cannot be opened is reported as a warning to the project's frame
                // instead of being thrown.
                Frame.get(project).printWarning(e.getMessage(), e);
            }
        }
    }
}
