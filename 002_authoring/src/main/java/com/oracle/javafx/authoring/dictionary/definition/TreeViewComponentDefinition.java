package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;

import javafx.scene.control.TreeView;

/**
 * The component definition for <code>javafx.scene.control.TreeView</code>.
 * 
 * @see javafx.scene.control.TreeView
 */
public class TreeViewComponentDefinition extends BaseControlComponentDefinition {

    /**
     * Creates a new instance.
     */
    public TreeViewComponentDefinition() {
        super(TreeView.class);
    }

}
