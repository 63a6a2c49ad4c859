package com.oracle.javafx.authoring.controls.list;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.files.FileChooserWrapper;

import java.io.File;
import java.util.Collection;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * A list whose items are created from files chosen by the user
 */
public abstract class PathController<T> extends InsertionListController<T> {    
    
    private Window owner;
    
    protected PathController(final Project project, final boolean editable, boolean needActions, Window owner, HeightType type) {
        super(project, editable, needActions, type);
        this.owner = owner;
    }    

    /**
     * Asks the user to select a file, then adds an item created from it
     */
    @Override
    protected void addingItem() {
        FileChooserWrapper fileChooser = FileChooserWrapper.create().
                extensionFilters(getExtensions()).
                title(getMessage()).build();
        // A cancelled dialog returns null, which fileChooserEndInteraction ignores.
        File file = fileChooser.showOpenDialog(owner);
        fileChooserEndInteraction(file);
    }
    
    /**
     * Subclasses can override this method to add some redirection
     * @param file 
     */
    protected void fileChooserEndInteraction(File file) {
        // Only a chosen file adds an item; the item goes at getAddIndex() and is selected.
        if (file != null) {
            addItem(createItem(file));
        }        
    }
    
    public abstract Collection<FileChooser.ExtensionFilter> getExtensions();
    
    /**
     * Provides a title to the open dialog
     * @return 
     */
    public abstract String getMessage();
    
    protected abstract T createItem(File file);
    
}
