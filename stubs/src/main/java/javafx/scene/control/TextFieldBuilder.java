// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TextFieldBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Builder;

public class TextFieldBuilder<B extends TextFieldBuilder<B>> extends TextInputControlBuilder<B>
        implements Builder<TextField> {
    protected TextFieldBuilder() {
    }

    public static TextFieldBuilder<?> create() {
        return new TextFieldBuilder<>();
    }

    public B prefColumnCount(int v) { return set((TextField x) -> x.setPrefColumnCount(v)); }
    public B onAction(EventHandler<ActionEvent> v) { return set((TextField x) -> x.setOnAction(v)); }

    @Override
    public TextField build() {
        TextField x = new TextField();
        applyTo(x);
        return x;
    }
}
