/*
 * Edits an enum-typed property as a row of toggle buttons in an HBox, one per constant, all in a
 * single ToggleGroup. setType must be called once; it creates the buttons through init. A change
 * of group selection pushes the value through updateValue. canBeNull decides whether a deselection
 * is pushed and whether clicking the selected button may leave nothing selected. TextAlignment
 * constants get an icon and a tooltip, and other constants get capitalised text.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;

public class SlotLimitedChoiceEditor extends SlotValueEditor {

    /**
     * Keyed by enum constant; an option without an entry falls back to a text label.
     */
    private static final Map<Object, String> iconsMap = MapBuilder.make(new HashMap<Object, String>())
            .add(TextAlignment.LEFT, "text-alignment-left.png")
            .add(TextAlignment.CENTER, "text-alignment-center.png")
            .add(TextAlignment.RIGHT, "text-alignment-right.png")
            .add(TextAlignment.JUSTIFY, "text-alignment-justify.png")
            .buildUnmodifiable();

    HBox hbox = new HBox();
    ToggleGroup group = new ToggleGroup();
    private Class<?> clazz;

    public SlotLimitedChoiceEditor(Frame frame, String slot) {
        super(frame, slot);
    }

    /**
     * The listener is attached before any button joins the group. The style classes mark the ends:
     * four constants give left, center, center, right, and a single constant gets only left,
     * because the ii == 0 case is tested first.
     */
    private void init(List<Object> options) {
        int ii = 0;
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
                // newToggle is null when the selected button is deselected; that null is pushed
                // only when canBeNull is set.
                if (canBeNull || newToggle != null) {
                    updateValue();
                }
            }
        });
        for (final Object option : options) {
            final ToggleButton tb = new ToggleButton();
            tb.setUserData(option);
            if (iconsMap.containsKey(option)) {
                tb.setGraphic(ImageViewBuilder.create().image(Utils.getImage(Frame.class, "images/ui/" + iconsMap.get(option))).build());
                tb.setTooltip(new Tooltip(option.toString()));
            } else {
                tb.setText(toLowerCase(option.toString()));
            }
            tb.getStyleClass().add("info");
            if (ii == 0) {
                tb.getStyleClass().add("toggle-button-left");
            } else if (ii == options.size() - 1) {
                tb.getStyleClass().add("toggle-button-right");
            } else {
                tb.getStyleClass().add("toggle-button-center");
            }
            tb.setMinWidth(20.0);
            tb.setToggleGroup(group);
            // Clicking the selected button deselects it before onMouseClicked fires. When null is
            // not allowed, this handler selects it again so the group is not left empty; the
            // listener above has already skipped the transient null.
            tb.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (canBeNull == false) {
                        if (!tb.isPressed()) {
                            tb.setSelected(true);
                            event.consume();
                        }
                    }
                }
            });

            hbox.getChildren().add(tb);
            ii++;
        }
    }
    /**
     * Read at event time by the listener and the click handlers, so changing it after setType
     * still takes effect; false by default.
     */
    private boolean canBeNull = false;

    /**
     * Sets whether deselecting every button is allowed and whether that empty state is pushed
     * through updateValue.
     */
    public void setCanBeNull(boolean canBeNull) {
        this.canBeNull = canBeNull;
    }

    /**
     * With a button selected: an equal value does nothing, and null clears the selection.
     * Otherwise an undeterminate value clears the selection, null does nothing, and any other
     * value selects the toggle whose user data equals it; with no match, the selection stays as it
     * was.
     */
    @Override
    public void setValue(Object value) {
        if (group.getSelectedToggle() != null) {
            if (group.getSelectedToggle().getUserData().equals(value)) {
                return;
            } else if (value == null) {
                group.selectToggle(null);
                return;
            }
        }

        if (isUndeterminate(value)) {
            group.selectToggle(null);
        } else if (value == null) {
            // do nothing if value is null
        } else {
            for (Toggle tb : group.getToggles()) {
                if (tb.getUserData().equals(value)) {
                    group.selectToggle(tb);
                }
            }
        }
    }

    /**
     * Returns the selected button's enum constant, or null when none is selected.
     */
    @Override
    public Object getValue() {
        if (group.getSelectedToggle() != null) {
            return group.getSelectedToggle().getUserData();
        } else {
            return null;
        }
    }

    @Override
    public Class<?> getValueType() {
        return clazz;
    }

    @Override
    public Node getNode() {
        return isBindingMode() ? super.getNode() : hbox;
    }

    /**
     * A second call throws IllegalArgumentException, because init would otherwise add another
     * listener and a duplicate set of buttons.
     */
    public void setType(Type clazz) {
        assert (clazz != null);
        if (this.clazz != null) {
            throw new IllegalArgumentException("Type already set to " + this.clazz);
        }
        this.clazz = (Class) clazz;
        assert (this.clazz.isEnum());
        List<Object> options = Arrays.asList(this.clazz.getEnumConstants());
        init(options);
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "JUSTIFY" becomes "Justify"; an
     * empty string gives "".
     */
    private String toLowerCase(String str) {
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < str.length(); ii++) {
            char c = str.charAt(ii);
            if (ii == 0) {
                sb.append(Character.toUpperCase(c));
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
