/*
 * Edits which ToggleGroup a Toggle belongs to, through a text field for the group's fx:id and a
 * menu button that lists the groups found in the project. Entering an id picks the project group
 * with that id, or creates a new ToggleGroup with it, and writes the group to the model; choosing
 * a menu entry writes that entry's group. The text field follows the toggle's current group: when
 * the group changes, the editor finds its FxmlData, waiting first for the Model and then for the
 * FxmlData if they are not there yet, and then listens to its fx:id. getValue and setValue do
 * nothing, and the model is written only through setModelValue.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextFieldBuilder;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuButtonBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;

public class SlotValueToggleGroupEditor extends SlotValueEditor {
    /**
     * Menu of existing toggle group ids; its items are rebuilt each time it starts showing.
     */
    private final MenuButton toggleGroupIdChoice = MenuButtonBuilder.create().build();
    private Toggle toggle;
    private TextField textField;
    private FxmlData toggleGroupFxmlData;
    private HBox hBox;
    /**
     * Sorted map from fx:id to group; it is rebuilt from the project before each use and set to
     * null when the tracked group's id changes.
     */
    private Map<String, ToggleGroup> toggleGroupIdMap;
    private InvalidationListener toggleGroupListener;
    private InvalidationListener toggleGroupIdChoiceListener;
    /**
     * These fields hold the listeners strongly; the fx:id and FxmlData listeners are registered
     * through WeakChangeListener, which lets a listener be collected once nothing else refers to
     * it.
     */
    private ChangeListener<String> fxIdListener;
    private ChangeListener<FxmlData> fxmlDataListener;

    public SlotValueToggleGroupEditor(Frame frame, String slotName) {
        super(frame, slotName);
        List<String> actionStyleClasses = toggleGroupIdChoice.getStyleClass();
        actionStyleClasses.add("list-button");
        actionStyleClasses.add(Utils.IS_MAC ? "list-actions-button-mac" : "list-actions-button");
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Node getNode() {
        // Built on the first call from the first holder's object, which must be a Toggle; later
        // calls reuse it even if the holders change.
        if (toggle == null) {
            Object target = getObjectHolders().get(0).getFxObject();
            assert target instanceof Toggle;
            toggle = (Toggle) target;
            init();
            hBox = HBoxBuilder.create()
                    .children(textField, toggleGroupIdChoice)
                    .build();
            hBox.setAlignment(Pos.CENTER);
        }

        // In binding mode the inherited node is returned, after the controls above have been
        // built.
        if (isBindingMode()) {
            return super.getNode();
        }

        return hBox;
    }

    @Override
    public void setValue(Object value) {

    }

    private void init() {
        textField = SmartTextFieldBuilder.create()
                .promptText("ToggleGroup id")
                .build();
        textField.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                setToggleGroup(textField.getText());
            }
        });

        toggleGroupListener = new InvalidationListener() {

            @Override
            public void invalidated(Observable observable) {
                toggleGroupChanged();
            }

        };
        toggle.toggleGroupProperty().addListener(toggleGroupListener);
        // Run once here so the field shows the current group's id before any change.
        toggleGroupChanged();
        updateIdChoiceList();
        // The menu is refreshed each time it starts showing, so ids added since init appear.
        toggleGroupIdChoiceListener = new InvalidationListener() {

            @Override
            public void invalidated(Observable observable) {
                if (toggleGroupIdChoice.isShowing()) {
                    updateIdChoiceList();
                }
            }
        };

        toggleGroupIdChoice.showingProperty().addListener(toggleGroupIdChoiceListener);
    }

    private void setToggleGroup(String text) {
        updateToggleGroupIdMap();
        ToggleGroup toggleGroup = toggleGroupIdMap.get(text);
        // A non-empty id with no matching group creates a group only if it is a valid FXML id; an
        // invalid id prints a warning and leaves the model unchanged, and an id with no match and
        // no text writes null.
        if (toggleGroup == null && text != null && !text.isEmpty()) {
            // Create a new toggle group
            if (! Utils.isValidFxmlId(text)) {
                // Issue a warning
                getFrame().printWarning("messagebar.togglegroup.id.invalid");
                return;
            }
            toggleGroup = new ToggleGroup();
            Model.withFxId(toggleGroup, text);
            toggleGroupIdMap.put(text, toggleGroup);
        }
        setModelValue(toggleGroup, true);
    }

    private void updateToggleGroupIdMap() {
        // Scans every fx:id the project knows and keeps the objects that are ToggleGroups; if one
        // id maps to several groups, the last one in the list wins.
        Map<String, List<Object>> fxIdMap = getFrame().getProject().lookupAllFxIds();
        toggleGroupIdMap = Utils.newSortedMap();
        for (String fxId : fxIdMap.keySet()) {
            List<Object> objects = fxIdMap.get(fxId);
            for (Object object : objects) {
                if (object instanceof ToggleGroup) {
                    toggleGroupIdMap.put(fxId, (ToggleGroup) object);
                }
            }
        }
    }

    private void updateIdChoiceList() {
        updateToggleGroupIdMap();
        List<MenuItem> items = toggleGroupIdChoice.getItems();
        // Items are cleared and rebuilt in the map's sorted key order; each item writes its group
        // to the model with a transaction.
        items.clear();
        for (final Map.Entry<String, ToggleGroup> entry : toggleGroupIdMap.entrySet()) {
            MenuItem item = MenuItemBuilder.create()
                    .text(entry.getKey())
                    .onAction(new EventHandler<ActionEvent>() {

                        @Override
                        public void handle(ActionEvent event) {
                            setModelValue(entry.getValue(), true);
                        }

                    })
                    .build();
            items.add(item);
        }
    }

    private void toggleGroupChanged() {
        ToggleGroup toggleGroup = toggle.getToggleGroup();
        // With no group nothing is tracked, and the text field keeps its earlier text.
        if (toggleGroup != null) {
            // Track toggle group FxId
            Model model = Model.get(toggleGroup);
            toggleGroupFxmlData = Model.getFxmlData(model);
            // The FxmlData may not exist yet: with no Model the editor waits for one through
            // DesignData.MODEL, and otherwise it waits on the Model's fxmlData property.
            if (toggleGroupFxmlData == null) {
                // Wait for data
                if (model == null) {
                    waitForModel(toggleGroup);
                } else {
                    waitForFxmlData(model);
                }
            } else {
                trackFxId(toggleGroupFxmlData);
            }
        }
    }

    private void waitForModel(ToggleGroup toggleGroup) {
        DesignData.Observer observer = new DesignData.Observer() {

            @Override
            public void itemChanged(DesignData item, Object fxObject, String suffix, Object newValue) {
                if (newValue != null) {
                    Model model = (Model) newValue;
                    waitForFxmlData(model);
                }
            }
        };
        DesignData.MODEL.addObserver(toggleGroup, observer);
    }

    private void waitForFxmlData(final Model model) {
        assert model != null;
        // The group is captured now, so a later FxmlData change is ignored once the toggle has
        // moved to another group.
        final ToggleGroup currentToggleGroup = toggle.getToggleGroup();
        fxmlDataListener = new ChangeListener<FxmlData>() {

            @Override
            public void changed(ObservableValue<? extends FxmlData> arg0,
                    FxmlData oldValue, FxmlData newValue) {
                if (toggle.getToggleGroup() == currentToggleGroup) {
                    trackFxId(model.getFxmlData());
                }
            }
        };
        // Only the fxmlDataListener field holds this listener strongly, so replacing the field
        // lets the previous listener be collected.
        model.fxmlDataProperty().addListener(new WeakChangeListener(fxmlDataListener));

    }

    private void trackFxId(FxmlData fxmlData) {
        toggleGroupFxmlData = fxmlData;
        if (fxmlData == null) {
            return;
        }
        // Same capture as in waitForFxmlData: id changes are ignored once the toggle has a
        // different group.
        final ToggleGroup currentToggleGroup = toggle.getToggleGroup();
        fxIdListener = new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                if (toggle.getToggleGroup() == currentToggleGroup) {
                    textField.setText(newValue);
                    // Invalidate toggleGroupIdMap because the id has changed
                    toggleGroupIdMap = null;
                }
            }
        };
        toggleGroupFxmlData.fxIdProperty().addListener(new WeakChangeListener(fxIdListener));
        // Shows the current id at once, because the listener fires only on later changes.
        textField.setText(toggleGroupFxmlData.getFxId());
    }


    @Override
    public Class<?> getValueType() {
        return ToggleGroup.class;
    }

}
