/*
 * Edits a Font value through a family choice box, a face choice box, a size slider paired with a
 * text field, and a sample label that draws the current font in itself. Choosing a family refills
 * the face list from Font.getFontNames and keeps realFontNames in the same order, so a face index
 * maps straight to a real font name. Face choices, slider moves and typed sizes build a new Font
 * from realFontNames, fontNameIndex and sizeValue, while setValue runs the other way and pushes an
 * outside font into every control. createContent must run before any listener or setValue touches
 * the controls, and while the inherited initialized flag is false, selections only fill the lists
 * and write no value.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.presenters.SlotPresenter;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class SlotValueFontCustomizer extends SlotValueCustomizer {

    private static final int VALUE_WIDTH = 34;
    private static final int SAMPLE_WIDTH = 170;
    private static final int SLIDER_MAX_WIDTH = 130;
    private ChoiceBox<String> familyChoiceBox;
    private ChoiceBox<String> fontChoiceBox;
    private Slider sizeSlider;
    private TextField sizeTextBox;
    private Font font;
    private List<String> realFontNames;
    private double beforePressValue;
    private int fontNameIndex;
    private double sizeValue;
    private Label fontLabel;

    public SlotValueFontCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
        initialized = false;
    }

    class SizeSlider extends Slider {

        double min = 1;
        double max = 72;
        double translateY = -3;
        EventHandler<MouseEvent> onMouseReleased = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (oldValues.size() > 0) {
                    updateValue(true);
                }
            }
        };

        /**
         * Width is the parent HBox's width less the size text field and 16 pixels, so a 200-pixel
         * row gives 150; the parent must be an HBox or the cast fails.
         */
        public double computePrefWidth(double height) {
            return ((HBox) getParent()).getWidth() - VALUE_WIDTH - 16;
        }
    }

    /**
     * Throws NumberFormatException on text that is not a number; the size field's action handler
     * catches it and restores the shown size.
     */
    protected static double toNumber(String text) {
        return Double.parseDouble(text);
    }
    private final InvalidationListener familySelectionListener =
            new InvalidationListener() {

                @Override
                public void invalidated(Observable valueModel) {
                    familySelectionChanged();
                }
            };
    private final InvalidationListener fontSelectionListener =
            new InvalidationListener() {

                @Override
                public void invalidated(Observable valueModel) {
                    fontSelectionChanged();
                }
            };

    /**
     * Rebuilds the face list for the selected family. If every real name starts with the family
     * name, the family part is cut off: for family "Foo" with names "Foo", "Foo Bold" and
     * "Foo-Italic" the list shows "Regular", "Bold" and "Italic". If any name lacks the prefix,
     * all names are shown whole.
     */
    private void familySelectionChanged() {
        int index = familyChoiceBox.getSelectionModel().getSelectedIndex();
        // A cleared selection gives -1 and leaves the face list as it is.
        if (index < 0) {
            return;
        }
        String familyValue = familyChoiceBox.getSelectionModel().getSelectedItem();
        realFontNames = Font.getFontNames(familyValue);

        boolean fontNamesStartsWithFamilyName = true;
        for (String name : realFontNames) {
            if (!name.startsWith(familyValue)) {
                fontNamesStartsWithFamilyName = false;
                break;
            }
        }

        ObservableList<String> strings = FXCollections.<String>observableArrayList();
        for (String name : realFontNames) {
            String displayName;
            if (fontNamesStartsWithFamilyName) {
                if (name.equals(familyValue)) {
                    displayName = "Regular";
                } else {
                    String partialName = name.substring(familyValue.length()).trim();
                    // One leading dot or dash is dropped only when more text follows, so "-Italic"
                    // becomes "Italic" but a lone "-" stays.
                    if (partialName.length() > 1 && ".-".indexOf(partialName.charAt(0)) >= 0) {
                        partialName = partialName.substring(1);
                    }
                    displayName = partialName;
                }
            } else {
                displayName = name;
            }
            strings.add(displayName);
        }
        // Clearing the selection can fire the face listener with index -1, which
        // fontSelectionChanged ignores.
        fontChoiceBox.getSelectionModel().clearSelection();
        if (!fontChoiceBox.getItems().isEmpty()) {
            fontChoiceBox.getItems().clear();
        }
        if (strings.isEmpty()) {
            Logger.getLogger(SlotValueFontCustomizer.class.getName()).warning("No font found for family: " + familyValue);
        } else {
            fontChoiceBox.getItems().addAll(strings);
        }
        // After setup, a family change on its own sets the family's default font at the current
        // size and commits it.
        if (initialized) {
            Font f = Font.font(familyValue, sizeValue);
            setValue(f);
            updateValue();
        }
    }

    /**
     * The face index is valid for realFontNames because display names were added in the same
     * order; -1 from a cleared selection and indexes past the list are skipped.
     */
    private void fontSelectionChanged() {
        if (initialized) {
            fontNameIndex = fontChoiceBox.getSelectionModel().getSelectedIndex();
            if (fontNameIndex != -1 && realFontNames.size() > fontNameIndex) {
                String name = realFontNames.get(fontNameIndex);
                Font f = new Font(name, sizeValue);
                setValue(f);
                updateValue();
            }
        }
    }

    /**
     * Gives the font name and size, e.g. "Foo Bold 12.0".
     */
    @Override
    public String getPreviewString() {
        Font f = (Font) getModelValue();
        return f.getName() + " " + f.getSize();
    }

    @Override
    protected Node createContent() {
        initialized = false;

        SlotPresenter.MaxedVBox vbox = new SlotPresenter.MaxedVBox();

        familyChoiceBox = new ChoiceBox<String>();
        familyChoiceBox.getItems().addAll(Font.getFamilies());
        familyChoiceBox.getSelectionModel().selectedItemProperty().
                addListener(familySelectionListener);

        fontChoiceBox = new ChoiceBox<String>();
        fontChoiceBox.getSelectionModel().selectedItemProperty().
                addListener(fontSelectionListener);

        // select first family and first font to set the font list
        fontNameIndex = 0;
        // Selecting index 0 fires familySelectionChanged, which fills the face list; initialized
        // is false here, so no value is written.
        familyChoiceBox.getSelectionModel().select(fontNameIndex);

        realFontNames = Font.getFontNames(
                familyChoiceBox.getSelectionModel().getSelectedItem());

        HBox alignedFamilyBox = hbox(label("family:"), familyChoiceBox);
        HBox alignedFontBox = hbox(label("font:"), fontChoiceBox);

        sizeTextBox = new TextField();
        sizeTextBox.setPrefWidth(VALUE_WIDTH);
        sizeTextBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                try {
                    if (sizeTextBox.getText() != null) {
                        double val = toNumber(sizeTextBox.getText());
                        // A typed size above the slider's max raises the max first, since a Slider
                        // clamps its value to its range: typing 100 against a max of 72 would
                        // otherwise give 72.
                        if (val > sizeSlider.getMax()) {
                            sizeSlider.setMax(val);
                        }
                        sizeSlider.setValue(val);
                        updateValue(true);
                    } else {
                        sizeTextBox.setText("" + sizeValue);
                    }
                } catch (Throwable ex) {
                    // Unparsable text puts the last accepted size back into the field.
                    sizeTextBox.setText("" + sizeValue);
                }
            }
        });

        sizeSlider = new SizeSlider();
        sizeSlider.setMaxWidth(SLIDER_MAX_WIDTH);
        sizeSlider.valueProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // Sizes are rounded to whole points, so 12.6 becomes 13.0.
                sizeValue = Math.round(sizeSlider.getValue());
                String familyValue =
                        familyChoiceBox.getSelectionModel().getSelectedItem();
                // Dragging only refreshes the sample label and text field; the value is committed
                // by the pressed listener on release or by the text field's action.
                if (initialized && sizeValue > 0) {
                    if (familyValue != null && !familyValue.equals("")
                            && fontNameIndex >= 0 && realFontNames.size() > 0) {
                        String name = realFontNames.get(fontNameIndex);
                        Font f = new Font(name, sizeValue);
                        font = f;
                        fontLabel.setText(f.getName());
                        fontLabel.setFont(f);
                    }
                    sizeTextBox.setText("" + sizeValue);
                }
            }
        });

        sizeSlider.pressedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                if (initialized) {
                    if (sizeSlider.isPressed()) {
                        // The value at press is kept so that a release without movement commits
                        // nothing.
                        beforePressValue = sizeSlider.getValue();
                    } else if (beforePressValue != sizeSlider.getValue()) {
                        updateValue(true);
                    }
                }
            }
        });

        HBox hb = new HBox();
        hb.getChildren().addAll(sizeSlider, sizeTextBox);
        Utils.makeLayoutStretchable(sizeSlider);
        HBox alignedSizeBox = hbox(label("size:"), hb);

        fontLabel = new Label();
        Style.configure(fontLabel);
        // Long font names are cut off at the sample's 170-pixel width without an ellipsis.
        fontLabel.setTextOverrun(OverrunStyle.CLIP);
        fontLabel.setPrefWidth(SAMPLE_WIDTH);

        HBox alignedSampleBox = hbox(label("sample:"), fontLabel);


        vbox.getChildren().addAll(alignedFamilyBox,
                alignedFontBox, alignedSizeBox, alignedSampleBox);

        Style.configure(familyChoiceBox);
        Style.configure(fontChoiceBox);
        Style.configure(sizeTextBox, true);
        return vbox;
    }

    private Label label(String text) {
        Label l = new Label(text);
        Style.configure(l);
        return l;
    }

    private HBox hbox(Label l, Node node1) {
        SlotPresenter.AlignedHBox hbox = SlotPresenter.AlignedHBox.newAlignedHBox(l, node1, null);
        return hbox;
    }

    @Override
    public void setValue(Object value) {
        boolean bool;
        Font f = (Font) value;
        // Skips before setup, when the font equals the one shown, and while getModelChange() is
        // true with the slider held, so a drag in progress is not moved under the pointer.
        if (initialized && !(getModelChange() && sizeSlider.isPressed())
                && !f.equals(font)) {
            font = f;
            fontLabel.setText(font.getName());
            fontLabel.setFont(font);
            // sizeValue is set first so the nested family and face listeners build their fonts at
            // the new size.
            sizeValue = font.getSize();
            int index = familyChoiceBox.getItems().indexOf(font.getFamily());
            if (index > -1) {
                // When the family differs, selecting it runs familySelectionChanged, which
                // refreshes realFontNames and calls setValue with the family's default font; that
                // nested call can replace font, so the passed font and label are restored just
                // after.
                familyChoiceBox.getSelectionModel().select(index);
                font = f;
                fontLabel.setText(font.getName());
                fontLabel.setFont(font);
                // The face is looked up in realFontNames, which now holds this family's names; a
                // font whose name is not among them is only logged.
                int i = realFontNames.indexOf(font.getName());
                if (i > -1) {
                    fontChoiceBox.getSelectionModel().select(i);
                } else {
                    Logger.getLogger(SlotValueFontCustomizer.class.getName()).warning("No font found for selected family: " + font);
                }
            }
            // Moving the slider fires its value listener, which rounds the size and refreshes the
            // sample and text field.
            sizeSlider.setValue(font.getSize());
            bool = true;
        } else {
            bool = false;
        }
        return;
    }

    @Override
    public Object getValue() {
        // Null until setValue or a slider move assigns a font.
        return font;
    }

    @Override
    public Class<?> getValueType() {
        return Font.class;
    }
}
