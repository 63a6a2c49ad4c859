/*
 * Shows the completions for an AutoCompleteTextField in a popup under the field. In automatic mode
 * each text edit restarts a pause, and when the pause ends it calls search(). The resulting
 * ON_SEARCH event runs a CompletionTask on a new daemon thread. On success, each result becomes a
 * node from the field's result node factory and the popup is shown, or the popup is hidden when
 * the list is empty. Pressing a result writes its text into the field and stores the result object
 * under SET_VALUE_KEY. The updatingText flag is set only during that write and keeps it from
 * starting another search.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.AutoCompleteTextField;
import com.gluonhq.charm.glisten.layout.layer.PopupView;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class AutoCompletePopupSkin<T> extends FieldSkinBase {

    public static final String SET_VALUE_KEY = "setValue";
    public static final String DEFAULT_RESULT_NODE_FACTORY_KEY = "defaultResultNodeFactory";

    private final PopupView popup;
    private final VBox content;
    private boolean updatingText;

    @SuppressWarnings("unchecked")
    public AutoCompletePopupSkin(AutoCompleteTextField autoCompleteTextField) {
        super(autoCompleteTextField);
        // Debounce: every text change, except writing a clicked result, restarts the pause, so a
        // search runs only after typing stops for the wait duration. The duration is read once,
        // here.
        final PauseTransition wait = new PauseTransition(autoCompleteTextField.getCompleterWaitDuration());
        wait.setOnFinished(f -> autoCompleteTextField.search());

        content = new VBox();
        content.getStyleClass().add("popup-content");
        popup = new PopupView(autoCompleteTextField, content) {

            @Override
            protected final boolean useContentSize() {
                return false;
            }

        };
        popup.getStyleClass().add("auto-complete-popup");

        // The text may be cleared, or focus may leave, before the popup appears, so the popup
        // checks again and hides itself.
        popup.setOnShown(f -> {
            if (textField.getText().isEmpty() || !textField.isFocused()) {
                popup.hide();
            }
        });
        
        textField.textProperty().addListener((ChangeListener<String>)(o, oldValue, newValue) -> {
                if (!updatingText && autoCompleteTextField.getCompleterMode() == AutoCompleteTextField.CompleterMode.SEARCH_AUTOMATICALLY) {
                    wait.playFromStart();
                }
        });

        textField.focusedProperty().addListener((ChangeListener<Boolean>)(o, oldValue, newValue) -> {
            if (!newValue) {
                popup.hide();
            }

        });

        autoCompleteTextField.addEventHandler(AutoCompleteTextField.AutoCompleteEvent.ON_SEARCH, f
        -> {
            if (!updatingText) {
                final AutoCompleteTextField c = (AutoCompleteTextField)control;

                Task<List<T>> task = new CompletionTask<>(this, c);
                // Task runs this handler on the JavaFX application thread, so the scene graph can
                // be changed here; a failed task has no handler and leaves the popup as it was.
                task.setOnSucceeded((WorkerStateEvent wse) -> {
                    if (task.getValue().isEmpty()) {
                        popup.hide();
                    } else {
                        final List<T> value = task.getValue();
                        content.getChildren().clear();
                        // The popup sits one field height below the field and is as wide as the
                        // field; for example, a field 240 wide with a pref height of 36 gives an
                        // offset of 36 and a width of 240.
                        final double width = control.getBoundsInLocal().getWidth();
                        final double height = control.prefHeight(width);
                        popup.setVerticalOffset(height);
                        popup.setPrefWidth(width);
                        for (Object result : value) {
                            final Node node = (Node) c.getResultNodeFactory().apply(result);
                            if (DEFAULT_RESULT_NODE_FACTORY_KEY.equals(node.getUserData())) {
                                final Insets padding = textField.getPadding();
                                // Nodes from the default factory line their text up with the
                                // field's text; for example, right and left padding of 8 give
                                // "-fx-padding: 0 7.0 0 9.0;".
                                node.setStyle("-fx-padding: 0 " + (padding.getRight() - 1) + " 0 " + (padding.getLeft() + 1) + ";");
                            }
                            node.setOnMousePressed((MouseEvent p) -> {
                                updatingText = true;
                                Object userData = result;
                                final StringConverter<Object> converter = c.getConverter();
                                // Without a converter, the result's toString() becomes the field
                                // text.
                                String text = converter == null ? result.toString() : converter.toString(userData);
                                c.setText(text);
                                c.getProperties().put(SET_VALUE_KEY, userData);
                                popup.hide();
                                updatingText = false;
                            });
                            content.getChildren().add(node);
                        }
                        popup.show();
                    }
                });
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                thread.start();
            }
        });
    }

    @Override 
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return leftInset + textField.prefWidth(-1) + rightInset;
    }
}
