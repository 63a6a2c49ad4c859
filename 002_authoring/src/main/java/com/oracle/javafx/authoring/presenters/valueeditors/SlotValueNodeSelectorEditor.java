/*
 * Lets the user pick a Node in the document by its fx:id from a choice box. The list of ids is
 * rebuilt from the project each time the popup opens and on each setValue, keeping only ids that
 * name a Node. setValue and getValue translate between the Node held by the model and its fx:id
 * string.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

public class SlotValueNodeSelectorEditor extends SlotChoiceEditor {
    private ChoiceBox<Object> choiceBox;
    /**
     * Sorted map from fx:id to Node, built on the last refresh; getValue and setValue look nodes
     * up here.
     */
    private Map<String, Node> nodeFxIdMap;

    public SlotValueNodeSelectorEditor(Frame frame, String slotName) {
        super(frame, slotName);
        choiceBox = super.getChoiceBox();

        // Refreshing as the popup opens lets ids added since the last refresh appear in the list.
        choiceBox.showingProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                choiceBox.getSelectionModel().getSelectedItem();
                if (choiceBox.isShowing()) {
                    updateFxIds();
                }
            }
        });

        updateFxIds();
    }

    @Override
    public Node getNode() {
        if (isBindingMode()) {
            return super.getNode();
        } else {
            return choiceBox;
        }
    }

    private void updateFxIds() {
        Map<String, List<Object>> fxIdMap = getFrame().getProject().lookupAllFxIds();
        nodeFxIdMap = Utils.newSortedMap();

        // When several Nodes share an fx:id, the one met last in its list wins.
        for (String fxId : fxIdMap.keySet()) {
            List<Object> objects = fxIdMap.get(fxId);
            for (Object object : objects) {
                if (object instanceof Node) {
                    nodeFxIdMap.put(fxId, (Node)object);
                }
            }
        }

        Object sel = choiceBox.getSelectionModel().getSelectedItem();
        choiceBox.getItems().clear();

        // A selected id that no longer names a Node is kept as an extra first item, so the current
        // choice survives the refresh and can be selected again.
        if (sel != null) {
            assert sel instanceof String;
            if (nodeFxIdMap.get((String)sel) == null) {
                choiceBox.getItems().add((String)sel);
            }
        }
        
        if (!nodeFxIdMap.isEmpty()) {
            choiceBox.getItems().addAll(nodeFxIdMap.keySet());
        }
        if (sel != null) {
            choiceBox.getSelectionModel().select(sel);
        }
    }

    @Override
    public void setValue(Object value) {
        updateFxIds();
        // Nodes are matched by identity against the refreshed map; a Node without an fx:id matches
        // nothing, and super.setValue is then not called.
        if (value != null && !isUndeterminate(value)) {
            for (String fxId : nodeFxIdMap.keySet()) {
                if (nodeFxIdMap.get(fxId) == value) {
                    super.setValue(fxId);
                }
            }
        } else {
            super.setValue(value);
        }
    }

    @Override
    public Object getValue() {
        Object sel = choiceBox.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return null;
        }
        assert sel instanceof String;
        // A kept id that names no Node returns null.
        return nodeFxIdMap.get((String)sel);
    }

    @Override
    public Class<?> getValueType() {
        return Node.class;
    }
}
