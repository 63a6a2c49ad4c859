/*
 * Edits a node's stylesheets list as file entries, with a file chooser limited to .css and .bss
 * files. The outer editor creates one SlotStyleSheets list lazily in getNode and sends each list
 * change to the model through updateValue. Values move between two forms: setValue shows each URI
 * relative to the project where it can, and getValue turns each shown entry back into an absolute
 * URI string through makeURI. An undeterminate selection shows only the "-" marker.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.list.ListController;
import com.oracle.javafx.authoring.controls.list.PathController;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SlotValueStyleSheetsEditor extends SlotValueEditor {

    public SlotValueStyleSheetsEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    /**
     * Shared chooser filter with a single entry; its description comes from the I18N bundle when
     * the class loads.
     */
    static Set<FileChooser.ExtensionFilter> SS_EXTENSIONS = Collections.singleton(new FileChooser.ExtensionFilter(
        Utils.getI18N().getString("popup.style.sheets"), "*.css", "*.bss"));

    public class SlotStyleSheets extends PathController<String> {

        public SlotStyleSheets(Project project, Window owner) {
            super(project, true, true, owner,
                    ListController.HeightType.SMALL);
        }

        @Override
        protected ObservableList<MenuItem> getActions(String selectedItem) {
            // Removes only the enableItem action, so moving items stays available and itemMoved
            // handles it.
            ObservableList<MenuItem> items = super.getActions(selectedItem);
            ObservableList<MenuItem> copy = FXCollections.observableArrayList();
            for (MenuItem i : items) {
                if (! "enableItem".equals(i.getId())) {
                    copy.add(i);
                }
            }
            return copy;
        }

        @Override
        public Collection<FileChooser.ExtensionFilter> getExtensions() {
            return SS_EXTENSIONS;
        }

        @Override
        public String getMessage() {
            return Utils.getI18N().getString("window.title.add.style.sheet");
        }

        @Override
        protected String createItem(File f) {
            // Files chosen in the chooser are stored as absolute URI strings.
            return f.toURI().toString();
        }

        @Override
        protected String typedInContent(String param, String selectedItem) {
            return param;
        }

        @Override
        protected boolean isEnabled(String item) {
            // Every stylesheet counts as applied, and typedInContent always returns the typed
            // text.
            return true;
        }

        @Override
        protected void itemMoved(List<String> absolutes) {
            // The reordered list goes through setValue, which rewrites entries relative to the
            // project.
            SlotValueStyleSheetsEditor.this.setValue(absolutes);
        }

        @Override
        protected File getPath(String css) {
            // Resolves a possibly relative entry against the project before building a File,
            // because new File(URI) accepts only an absolute hierarchical file URI.
            URI uri = Utils.makeAbsolute(SlotValueStyleSheetsEditor.this.getFrame().getProject(), css);
            return new File(uri);
        }

        @Override
        protected void doEdit(Project project, File file) {
            try {
                Utils.editCssFile(file);
            } catch (IOException e) {
                Frame.get(project).printWarning(e.getMessage(), e);
            }
        }

        @Override
        protected boolean isUndeterminatedItem(String item) {
            return "-".equals(item);
        }

    }

    /**
     * A string that is not a valid URI, or that has no scheme, such as "css/app.css", is resolved
     * against the project by Utils.makeAbsolute; one with a scheme, such as "file:/x/app.css", is
     * kept as parsed.
     */
    private URI makeURI(String path) {
        URI uri = null;
        try {
            uri = new URI(path);
        } catch (URISyntaxException ex) {
        }
        if (uri == null || uri.getScheme() == null) {
            uri = Utils.makeAbsolute(getFrame().getProject(), path);
        }
        return uri;
    }

    @Override
    public Object getValue() {
        // Reads the editor field directly, so getNode must have run before this.
        List<String> lst = editor.getObservableList();
        List<String> absolutes = new ArrayList<String>();
        for (String s : lst) {
            absolutes.add(makeURI(s).toString());
        }
        return absolutes;
    }

    private SlotStyleSheets editor;

    @Override
    public Node getNode() {
        if (editor == null) {
            editor = new SlotStyleSheets(getFrame().getProject(), getFrame().getStage());
            editor.getObservableList().addListener(new ListChangeListener<String>() {

                @Override
                public void onChanged(final ListChangeListener.Change<? extends String> c) {
                    updateValue();
                }
            });
        }

        if (isBindingMode()) {
            return super.getNode();
        }

        return editor;
    }

    private SlotStyleSheets getSlotStyleSheets() {
        getNode();
        return editor;
    }

    @Override
    public void setValue(Object value) {
        if (isUndeterminate(value)) {
            // For an undeterminate selection the list shows only the "-" marker and no stylesheet.
            getSlotStyleSheets().setUndeterminated(true);
            List<String> stylesheets = FXCollections.observableArrayList();
            stylesheets.add("-");
            getSlotStyleSheets().getObservableList().setAll(stylesheets);
        } else {
            List<String> lst = (List<String>) value;
            List<String> relatives = new ArrayList<String>();
            for (String s : lst) {
                // For an untitled project every entry is shown unchanged, with no relative
                // rewrite.
                if (getFrame().getProject().isUntitledProject()) {
                    relatives.add(s);
                    continue;
                }
                try {
                    // Entries that fail to parse as URIs, or for which makeRelativeToProject
                    // returns null, are shown in their original form.
                    String rel = Utils.makeRelativeToProject(getFrame().getProject(),
                            new URI(s), true);
                    if (rel == null) {
                        relatives.add(s);
                    } else {
                        relatives.add(rel);
                    }
                } catch (Exception ex) {
                    relatives.add(s);
                }
            }
            getSlotStyleSheets().getObservableList().setAll(relatives);
        }
    }

    @Override
    public Class<?> getValueType() {
        return List.class;
    }
}
