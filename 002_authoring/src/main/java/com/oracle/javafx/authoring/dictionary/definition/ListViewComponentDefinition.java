/*
 * Registers ListView as a control component with no behaviour beyond what
 * BaseControlComponentDefinition provides.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;

import javafx.scene.control.ListView;

public class ListViewComponentDefinition extends BaseControlComponentDefinition {

    public ListViewComponentDefinition() {
        super(ListView.class);
    }

}
