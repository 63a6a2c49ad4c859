/*
 * Text editor for one fixed kind of gradient, either linear or radial, with Apply, Example and a
 * third button that switches the owning chooser to its colour tab. setPaintGradien loads a paint
 * by reformatting its string form with one part per line. Apply reverses that formatting with
 * filter, parses the text with LinearGradient.valueOf or RadialGradient.valueOf, and stores the
 * result in the chooser's paintProperty. A parse failure is reported in red in the label.
 * disableButtons keeps the enabled state of Apply and Example in step with the text.
 */
package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.util.Utils;

import java.util.StringTokenizer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;

public class PaintGradientEditor extends VBox {

    public static enum TYPE {

        LINEAR, RADIAL
    };
    /**
     * Owning tab pane; Apply writes its paintProperty and the third button selects its colorTab.
     */
    final PaintChooserPane2 chooser;
    private final TYPE type;
    /**
     * Last text loaded by setPaintGradien or accepted by Apply.
     */
    private String validatedText;
    private final TextArea textEditor = new TextArea();
    private final Button applyButton = new Button(Utils.getI18N().getString("popup.gradient.editor.apply"));
    private final Button exampleButton = new Button(Utils.getI18N().getString("popup.gradient.editor.example"));
    private final Button removeButton = new Button(Utils.getI18N().getString("popup.gradient.editor.cancel"));
    private final Label label = new Label();
    private final HBox buttonBox = new HBox(5);

    public PaintGradientEditor(Paint paint, final PaintChooserPane2 chooser, TYPE type) {
        super(3);
        this.chooser = chooser;
        this.type = type;

        buttonBox.getChildren().addAll(applyButton, removeButton, exampleButton);
        getChildren().addAll(textEditor, label, buttonBox);
        HBox.setHgrow(label, Priority.ALWAYS);
        // Apply stays disabled until the text is edited or the example is inserted.
        disableButtons(true);

        textEditor.addEventHandler(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {
                // Any typed key enables Apply, except when the text is blank, where disableButtons
                // returns early.
                PaintGradientEditor.this.disableButtons(false);
            }
        });

        textEditor.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {
                // Clicking into the text clears the previous status or error message.
                if (label.getParent() != null) {
                    label.setText("");
                }
            }
        });

        applyButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent ae) {
                try {
                    // Parsing comes first, so a failure leaves validatedText and the chooser's
                    // paint untouched and only the label changes.
                    Paint paint = getGradientValue();
                    validatedText = textEditor.getText();
                    PaintGradientEditor.this.chooser.paintProperty.setValue(paint);
                    label.setText("Applied the new gradient value");
                    label.setTextFill(Color.BLACK);
                    // Apply is disabled again after a successful apply, until the next edit.
                    PaintGradientEditor.this.disableButtons(true);
                } catch (Exception e) {
                    label.setText(e.getMessage());
                    label.setTextFill(Color.RED);
                }
            }
        });

        exampleButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                String example;
                if (TYPE.LINEAR.equals(PaintGradientEditor.this.type)) {
                    example = LINEAR_EXAMPLE;
                } else {
                    example = RADIAL_EXAMPLE;
                }

                // setText fires no KEY_TYPED event, so the buttons are refreshed here; because the
                // text now equals the example, disableButtons also disables Example.
                PaintGradientEditor.this.textEditor.setText(example);
                PaintGradientEditor.this.disableButtons(false);
            }
        });

        removeButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Only switches tabs; the colour tab's listener then re-commits the colour
                // editor's paint if the tab was not already selected.
                chooser.getSelectionModel().select(chooser.colorTab);
            }
        });

        setPaintGradien(paint);
    }
    /**
     * Sample text in the multi-line form that Apply accepts after filter has joined it into one
     * line.
     */
    private final static String LINEAR_EXAMPLE = "from 0% 0% to 100% 100%,\nred  0%, \nblue 30%, \nblack 100%";
    private final static String RADIAL_EXAMPLE = "center 100px 100px, \nradius 200px, \nred  0%, \nblue 30%, \nblack 100%";

    public final boolean setPaintGradien(Paint paint) {
        boolean validated = true;
        if (paint == null) {
            if (TYPE.LINEAR.equals(type)) {
                validatedText = LINEAR_EXAMPLE;
            } else {
                validatedText = RADIAL_EXAMPLE;
            }
            textEditor.setText(validatedText);
        } else if (paint instanceof LinearGradient && TYPE.LINEAR.equals(type)) {
            validatedText = ((LinearGradient) paint).toString();
        } else if (paint instanceof RadialGradient && TYPE.RADIAL.equals(type)) {
            validatedText = ((RadialGradient) paint).toString();
        } else {
            validated = false;
        }

        if (validated) {
            textEditor.setText(multiLines(validatedText));
        } else {
            textEditor.setText("");
        }
        return validated;
    }

    private Paint getGradientValue() throws Exception {
        // Any exception from filter or valueOf propagates to the Apply handler, which shows its
        // message.
        String newText = filter(textEditor.getText());

        Paint ret;
        if (TYPE.LINEAR.equals(type)) {
            LinearGradient tmp = LinearGradient.valueOf(newText);
            ret = tmp;
        } else {
            RadialGradient tmp = RadialGradient.valueOf(newText);
            ret = tmp;
        }

        return ret;
    }

    /**
     * Enabling with blank text is ignored entirely, so Apply cannot be enabled for empty text.
     * Example is updated on every other call, whatever b is.
     */
    void disableButtons(boolean b) {
        if (!b) {
            String t = this.textEditor.getText().trim();
            if ("".equals(t)) {
                return;
            }
        }
        applyButton.setDisable(b);
        if (!b) {
            label.setText("");
        }

        String ex;
        if (TYPE.LINEAR.equals(type)) {
            ex = LINEAR_EXAMPLE;
        } else {
            ex = RADIAL_EXAMPLE;
        }
        // Example is disabled exactly when the text equals this type's example, ignoring case, as
        // it does right after a null paint is loaded or Example is pressed.
        if (ex.equalsIgnoreCase(textEditor.getText())) {
            exampleButton.setDisable(true);
        } else {
            exampleButton.setDisable(false);
        }
    }

    /**
     * Trims the text and strips trailing semicolons recursively, so "a;;" becomes "a". If "to"
     * occurs past the start, the first comma is replaced only when it comes before "to", and the
     * first newline anywhere is replaced. Finally every run of whitespace collapses to one space.
     * For LINEAR_EXAMPLE the first comma follows "to" and stays, giving "from 0% 0% to 100% 100%,
     * red 0%, blue 30%, black 100%". For RADIAL_EXAMPLE there is no "to", so only the whitespace
     * collapsing applies.
     */
    private static String filter(String text) {
        String filtered;
        filtered = text.trim();

        //remove final ';' that it may appear
        if (filtered.endsWith(";")) {
            return filter(filtered.substring(0, filtered.length() - 1));
        }

        int ind = filtered.indexOf("to");

        if (ind > 0) {
            filtered = replace(filtered, ",", " ", ind);

            // Setting the limit to the full length lets the first newline anywhere in the text be
            // replaced.
            ind = filtered.length();
            filtered = replace(filtered, "\n", " ", ind);
        }

        filtered = deleteSpaces(filtered);

        return filtered;
    }

    /**
     * Replaces only the first occurrence of toRemove, and only when it lies before the index
     * before. The substring step skips a single character, so toRemove must be one character long,
     * as both callers pass.
     */
    private static String replace(String text, String toRemove, String replacing, int before) {
        String ret = text;
        int ind = 0;

        ind = text.indexOf(toRemove);
        if (ind >= 0 && ind < before) {
            ret = text.substring(0, ind) + replacing + text.substring(ind + 1, text.length());
        }
        return ret;
    }

    /**
     * StringTokenizer splits on spaces, tabs, newlines, carriage returns and form feeds, and the
     * tokens are rejoined with single spaces. Blank text makes the first nextToken throw, and
     * Apply's handler catches that exception.
     */
    private static String deleteSpaces(String text) {
        StringTokenizer st = new StringTokenizer(text);
        String ret = st.nextToken();
        while (st.hasMoreTokens()) {
            ret += " " + st.nextToken();
        }
        return ret;
    }

    /**
     * Null, blank or already multi-line text is returned as is. Otherwise, any text up to and
     * including "-gradient(" is dropped, together with one trailing ")", and a newline is put
     * after each comma. For example, "linear-gradient(from 0% 0% to 100% 100%, red 0%, blue 100%)"
     * has begin 6, so cutting at 16 gives "from 0% 0% to 100% 100%,\n red 0%,\n blue 100%".
     */
    private static String multiLines(String text) {
        if (text == null || "".equals(text.trim()) || text.contains("\n")) {
            return text;
        }

        String working = text.trim();

        int begin = text.indexOf("-gradient(");
        if (begin > 0) {
            //there is a gradient(
            working = working.substring(begin + 10);
            if (working.endsWith(")")) {
                working = working.substring(0, working.length() - 1);
            }
        }

        working = working.replaceAll(",", ",\n");

        return working;
    }
}
