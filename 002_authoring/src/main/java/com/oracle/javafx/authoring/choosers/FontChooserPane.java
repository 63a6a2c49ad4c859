/*
 * Lets the user pick a font by family, style and size, and keeps the chosen Font in fontProperty.
 * The nested FontSpec holds a family/style/size triple copied from the current font and rebuilds a
 * Font through Fonts.getFont. Each control's handler edits fontspec, then update() passes the
 * rebuilt font to setFont. setFont stores the font and refreshes all three controls through
 * updateFields. The shared updating flag makes the handlers return early while updateFields
 * changes the controls, so those changes do not loop back into setFont.
 */
package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.util.Fonts;
import com.oracle.javafx.authoring.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;

public class FontChooserPane extends EditorPane {

    /**
     * Holds the current font and may hold null; setFont is the only writer in this class.
     */
    public ObjectProperty<Font> fontProperty = new SimpleObjectProperty<Font>();

    private final ComboBox<String> familyChoice;
    private final ComboBox<String> styleChoice;
    private final TextField sizeEditor;

    private Map<String,String> fontMap = new HashMap<String,String>();

    /**
     * True only while setFont runs updateFields; each control handler checks it first and returns,
     * so selections made in code are not treated as user edits.
     */
    private boolean updating = false;


    /**
     * Mutable family/style/size triple; update() with a null font copies the platform default font
     * instead.
     */
    private static final class FontSpec {

        public String family;
        public String style;
        public double size;

        private FontSpec(Font font) {
            update(font);
        }

        private FontSpec() {
            update(Font.getDefault());
        }

        private void update(Font font) {
            if (font == null) {
                font = Font.getDefault();
            }
            family = font.getFamily();
            style = font.getStyle();
            size = font.getSize();
        }

        /**
         * May return null when Fonts.getFont cannot resolve the combination; the pane's update()
         * and the family handler both check for that.
         */
        private Font getFont() {
            return Fonts.getFont(family, style, size, false);
        }

        @Override
        public String toString() {
            return "family=" + family + ", style=" + style + ", size=" + size + " font=" + Fonts.getFont(family, style, size, true);
        }
    }

    /**
     * Starts from the default font, so style and size already have values before the constructor's
     * setFont call.
     */
    private final FontSpec fontspec = new FontSpec();

    public FontChooserPane(Font initFont) {
        super(-1, -1, -1);

        // show the font family chooser
        familyChoice = new ComboBox<String>();
        familyChoice.setId("fontChooserFamily");

        familyChoice.getItems().setAll(Fonts.getFamilies());

        // Keeps the current size (or the default size when no font is set) and tries to keep the
        // current style under the new family. For example, switching from a Bold font to a family
        // with no Bold resolves to the first style that Fonts.getStyles lists for the new family.
        familyChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldFamily, String newFamily) {
                if (updating) return;
                final double size;
                if (getFont() == null) {
                    size = Font.getDefault().getSize();
                } else {
                    size = getFont().getSize();
                }
                if (newFamily != null) {
                    Font newFont = Fonts.getFont(newFamily, fontspec.style, size, false);
                    // fall back to the first style the new family offers
                    if (newFont == null) {
                        Set<String> availableStyles = Fonts.getStyles(newFamily, false);
                        newFont = Fonts.getFont(newFamily, availableStyles.iterator().next(), size, false);
                        assert newFont.getFamily().equals(newFamily);
                    }
                    assert newFont != null;
                    fontspec.update(newFont);
                }
                // Also runs when the selection becomes null; fontspec is then unchanged and the
                // existing spec is applied again.
                update();
            }
        });
        addEditingLine(Utils.getI18N().getString("side.fontchooser.family"), familyChoice);

        // show the font style chooser
        styleChoice = new ComboBox<String>();
        styleChoice.setId("fontChooserStyle");

        // fontProperty is still empty at this point in the constructor, so the style box always
        // starts disabled; updateFields enables it once a family is shown.
        if (fontProperty.getValue() == null) {
            styleChoice.setDisable(true);
        }

        styleChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldStyle, String newStyle) {
                if (updating) return;
                // After update(), fontspec is re-read from the stored font. If the new style
                // cannot be resolved, update() leaves fontProperty as it was, and the re-read puts
                // the old style back into fontspec (or the default font's style if no font is
                // set).
                fontspec.style = newStyle;
                update();
                fontspec.update(getFont());
            }
        });

        addEditingLine(Utils.getI18N().getString("side.fontchooser.style"), styleChoice);

        // show the font size chooser
        sizeEditor = new SmartTextField();
        sizeEditor.setId("fontChooserSize");
        sizeEditor.setMinWidth(38);
        sizeEditor.setMaxWidth(38);
        sizeEditor.setDisable(true);
        sizeEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent ae) {
                if (updating) return;

                // -1 marks "no usable value". Text that does not parse, such as "abc", and any
                // negative number both end in the reset branch, which shows the last size again
                // (for example "12.0"). Zero is accepted.
                double size = -1;
                try {
                    size = Double.valueOf(sizeEditor.getText());
                } catch (Exception ee) {
                    // this is ok, leave the value negative
                }

                if (size >= 0.0) {
                    fontspec.size = size;
                    try {
                        update();
                    } finally {
                        fontspec.update(getFont());
                    }
                } else {
                    // Reset the text
                    sizeEditor.setText(String.valueOf(fontspec.size));
                }
            }

        });
        addEditingLine(Utils.getI18N().getString("side.fontchooser.size"), sizeEditor);

        // Runs last, so every control exists before updateFields touches it.
        setFont(initFont);
    }

    public Font getFont() {
        return fontProperty.getValue();
    }

    /**
     * Stores the font even when it is null, and then fontspec takes the default font's values.
     * Controls are refreshed only for a non-null font and only when no refresh is already running,
     * so setFont(null) leaves the controls showing their old values.
     */
    public final void setFont(Font font) {
        fontProperty.setValue(font);

        fontspec.update(getFont());

        if (!updating && font != null){
            updating = true;

            try {
                updateFields();

            } finally {
                updating = false;
            }
        }
    }

    /**
     * Does nothing during a refresh or when the spec cannot be resolved to a Font, so fontProperty
     * never receives null from here.
     */
    private void update() {
        if (!updating && fontspec.getFont() != null) {
            setFont(fontspec.getFont());
        }
    }

    /**
     * Equality that accepts null: two nulls are equal, and one null is never equal to a non-null
     * value.
     */
    private boolean equals(Object o0, Object o1) {
        if (o0 == null) {
            return o1 == null;
        } else if (o1 == null) {
            return false;
        } else {
            return o0.equals(o1);
        }
    }

    private void select(ChoiceBox<String> choice, String item) {
        if (!equals(choice.getSelectionModel().getSelectedItem(), item)) {
            assert item == null || choice.getItems().contains(item);
            if (item != null && !choice.getItems().contains(item)){
                choice.getItems().add(item);
            }
            choice.getSelectionModel().select(item);
        }
    }

    /**
     * Changes the selection only when it differs, which avoids firing the listener for no reason.
     * An item missing from the list is appended before it is selected; the assert flags that case
     * when assertions are enabled.
     */
    private void select(ComboBox<String> choice, String item) {
        if (!equals(choice.getSelectionModel().getSelectedItem(), item)) {
            assert item == null || choice.getItems().contains(item);
            if (item != null && !choice.getItems().contains(item)){
                choice.getItems().add(item);
            }
            choice.getSelectionModel().select(item);
        }
    }

    /**
     * With a family known, enables the style and size controls and shows the spec in them.
     * Otherwise it empties the style box and the size field and disables both.
     */
    private void updateFields() {
        if (fontspec.family != null) {
            if (styleChoice.isDisable()) {
                styleChoice.setDisable(false);
            }

            if (sizeEditor.isDisable()) {
                sizeEditor.setDisable(false);
            }

            // select the family
            select(familyChoice, fontspec.family);

            // update the styles
            Set<String> styles = Fonts.getStyles(fontspec.family, true);
            // The check runs both ways, so order and duplicates do not count. For example, items
            // [Regular, Bold] against styles {Bold, Regular} keep the current list and its
            // selection.
            if (!styleChoice.getItems().containsAll(styles)
                || !styles.containsAll(styleChoice.getItems())) {
                // replace the list only when its contents differ
                 styleChoice.getItems().setAll(styles);
            }
            select(styleChoice, fontspec.style);

            // fill in the size
            sizeEditor.setText(String.valueOf(fontspec.size));

        } else {
            // clear the style chooser
            styleChoice.getSelectionModel().clearSelection();
            styleChoice.getItems().clear();
            styleChoice.setDisable(true);

            sizeEditor.clear();
            sizeEditor.setDisable(true);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "(Selected Font: " + fontspec + ")";
    }

    /**
     * Lets unit tests drive the pane's private controls; the constructor and most methods assert
     * that unit tests are running.
     */
    public static class TestFontChooserPane {

        private final FontChooserPane pane;

        public TestFontChooserPane(FontChooserPane pane) {
            assert Utils.isRunningUnitTests();
            this.pane = pane;
        }
        
        public void selectFamily(String family) {
            assert Utils.isRunningUnitTests();
            // Goes through select(), so the combo box listener fires just as it would for a user
            // pick.
            pane.select(pane.familyChoice, family);
        }
        
        public void selectStyle(String style) {
            assert Utils.isRunningUnitTests();
            pane.select(pane.styleChoice, style);
        }

        public void selectSize(double size) {
            assert Utils.isRunningUnitTests();
            pane.sizeEditor.setText(String.valueOf(size));
            // Calls the size action handler directly with a null event, which the handler never
            // reads.
            pane.sizeEditor.getOnAction().handle(null);
        }

        public ObservableList<String> getFamilies() {
            assert Utils.isRunningUnitTests();
            return pane.familyChoice.getItems();
        }
        
        public ObservableList<String> getStyles() {
            assert Utils.isRunningUnitTests();
            return pane.styleChoice.getItems();
        }
        
        public String getSizeString() {
            assert Utils.isRunningUnitTests();
            return pane.sizeEditor.getText();
        }
        
        public String getSelectedFamily() {
            return pane.familyChoice.getSelectionModel().getSelectedItem();
        }

        public String getSelectedStyle() {
            return pane.styleChoice.getSelectionModel().getSelectedItem();
        }
    }
}
