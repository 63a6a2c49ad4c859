/*
 * Overlays a text field on a scene node so its text can be edited in place, and reports the result
 * through a Function3 callback. edit builds an editor, stores the old text and the callback, and
 * attach places the field over the node's scene bounds, adds it to the scene's children through
 * NodeSequence, focuses it and fades it in. Enter or commit commits; Escape, focus loss or cancel
 * aborts. Each path ends in detach, which calls the callback and then fades the field out and
 * removes it. A static counter tracks how many editors are open.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.NodeSequence;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

public class InlineEditor {

    private static final Duration FADE_DURATION = Duration.millis(100);

    /**
     * Shared by all editors: attach increments it and detach decrements it, so isEditing is true
     * while any editor is open.
     */
    static int editing = 0;
    private String oldText;
    private Function3<Void,Boolean,String,Bounds> onCommit;
    /**
     * Starts true so detach does nothing before attach. Attach clears it and detach sets it, so
     * the callback fires at most once per edit even when several triggers such as Enter and focus
     * loss arrive one after another.
     */
    private boolean done = true;
    private TextField textBox;

    {
        // Runs before any constructor body, so the text box exists by the time edit calls attach.
        textBox = createTextBox();
    }

    static class FocusLossNotifyingTextBox extends TextField {

        private Runnable onFocusLoss;
        /** Whether all the text is selected when the box gains the focus. */
        private boolean selectOnFocus;

        public void setOnFocusLoss(Runnable onFocusLoss) {
            this.onFocusLoss = onFocusLoss;
        }

        public void setSelectOnFocus(boolean selectOnFocus) {
            this.selectOnFocus = selectOnFocus;
        }

        FocusLossNotifyingTextBox() {
            // On gaining focus the text is selected if asked. On losing it, onFocusLoss runs, so
            // it must be set before the field can take focus; createTextBox sets it right after
            // construction.
            focusedProperty().addListener((o, wasFocused, focused) -> {
                if (focused && selectOnFocus) {
                    selectAll();
                }
                if (wasFocused && focused != true) {
                    onFocusLoss.run();
                }
            });
        }
    }

    /**
     * Generic three-argument callback returning A. Here it is used as Void with an abort flag, the
     * new text and bounds.
     */
    public static interface Function3<A,B,C,D> {

        public A invoke(B p1, C p2, D p3);
    }

    public static InlineEditor edit(Node node, String oldText,
            Function3<Void,Boolean,String,Bounds> onCommit) {
        InlineEditor editor = new InlineEditor();
        editor.onCommit = onCommit;
        editor.oldText = oldText;
        editor.attach(node);
        return editor;
    }

    public static boolean isEditing() {
        return editing > 0;
    }

    public boolean isModified() {
        // Compares the current text with the text passed to edit, not with the last committed
        // value.
        return !textBox.getText().equals(oldText);
    }

    public void commit() {
        detach(false);
    }

    public void cancel() {
        detach(true);
    }

    private TextField createTextBox() {
        TextField tb = new FocusLossNotifyingTextBox();
        ((FocusLossNotifyingTextBox)tb).setOnFocusLoss(new Runnable() {

            @Override
            public void run() {
                // Losing focus counts as a cancel, not a commit.
                detach(true);
            }
        });
        ((FocusLossNotifyingTextBox)tb).setSelectOnFocus(true);
        // Initial width of 12 columns; attach widens the field only for nodes wider than 40
        // pixels.
        tb.setPrefColumnCount(12);

        tb.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent e) {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    detach(true);
                }
            }
        });

        tb.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                detach(false);
            }
        });

        return tb;
    }

    private void attach(Node node) {
        done = false;
        textBox.setText(oldText);

        // Bounds are converted to scene coordinates because the field is added to the scene's own
        // children and placed there by translation.
        Bounds sceneBounds = node.localToScene(node.getBoundsInLocal());
        Bounds textBoxBounds = textBox.getBoundsInLocal();

        // Centers the field on the node vertically. For example, a field 26 high over a node 16
        // high gives deltaY 5, so the field's top sits 5 above the node's top.
        double deltaY = (textBoxBounds.getHeight() - sceneBounds.getHeight()) / 2;

        if (sceneBounds.getWidth() > 40) {
            // Narrow nodes keep the text box at its own width
            textBox.resize(sceneBounds.getWidth(), textBox.getHeight());
        }
        textBox.setTranslateX(sceneBounds.getMinX() - 3);
        textBox.setTranslateY(sceneBounds.getMinY() - deltaY);

        NodeSequence.getChildren(node.getScene())
            .add(textBox);
        editing++;

        // Focus is requested only after the field has been added to the scene.
        textBox.requestFocus();

        // Fades the field's opacity to 1 over 100 ms.
        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);

        ObservableList<KeyValue> keyvalues = FXCollections.observableArrayList();

        keyvalues.addAll(new KeyValue[]{
                new KeyValue(textBox.opacityProperty(), 1.0),
            });

        timeline.getKeyFrames().addAll(
            new KeyFrame(FADE_DURATION, keyvalues.toArray(new KeyValue[0])));

        timeline.play();
    }

    private void detach(boolean abort) {
        if (done) {
            return;
        }
        done = true;
        editing--;
        final String newText = textBox.getText();
        // The scene is captured now because the removal handler runs 100 ms later and needs it to
        // find the children list.
        final Scene scene = textBox.getScene();

        // Empty text is reported as aborted. For example, clearing the field and pressing Enter
        // calls invoke(true, "", null). The bounds argument is always null.
        onCommit.invoke(abort || newText.length() == 0, newText, null);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        ObservableList<KeyValue> keyvalues = FXCollections.observableArrayList();

        keyvalues.addAll(new KeyValue[]{
                new KeyValue(textBox.opacityProperty(), 0.0),
            });

        // Removal waits until the fade-out ends, so the field stays in the scene for 100 ms after
        // the callback has run.
        EventHandler<ActionEvent> action = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                NodeSequence.getChildren(scene).remove(textBox);
            }
        };


        timeline.getKeyFrames().addAll(
                new KeyFrame(FADE_DURATION, action, keyvalues.toArray(new KeyValue[0]))
            );
        timeline.play();
    }
}
