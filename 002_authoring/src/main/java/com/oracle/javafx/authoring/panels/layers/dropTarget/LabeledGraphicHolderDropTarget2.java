/*
 * Lets a Labeled's graphic placeholder take a Node as its graphic, but only while the Labeled has
 * no graphic set.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;

import javafx.scene.Node;
import javafx.scene.control.Labeled;

/*
 * This class is used as the drag and drop target for the graphic placeholder of a Labeled.
 */
public class LabeledGraphicHolderDropTarget2 extends GraphicHolderDropTarget {

    /**
     * The Labeled whose graphic slot this placeholder stands for.
     */
    private final Labeled labeled;

    public LabeledGraphicHolderDropTarget2(ShyPlaceHolderItem graphicHolderItem,
            Labeled labeled) {
        super(graphicHolderItem);
        this.labeled = labeled;
    }

    @Override
    protected boolean acceptAsGraphic(Object obj) {
        // An existing graphic blocks every drop, and non-Node objects are refused.
        return labeled.getGraphic() == null && obj instanceof Node;
    }

    @Override
    protected void setGraphic(Object graphic, Transaction tran) {
        // The check is repeated at drop time; if it fails, nothing is set.
        if (acceptAsGraphic(graphic)) {
            LabeledComponentDefinition def = (LabeledComponentDefinition)
                    ComponentDictionary.lookupDefinition(Labeled.class);
            def.setNamedChild(labeled, ComponentDefinition.ChildName.GRAPHIC, graphic, tran);
        }
    }
}
