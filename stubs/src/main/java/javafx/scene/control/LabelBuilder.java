// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.LabelBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class LabelBuilder<B extends LabelBuilder<B>> extends LabeledBuilder<B> implements Builder<Label> {
    protected LabelBuilder() {
    }

    public static LabelBuilder<?> create() {
        return new LabelBuilder<>();
    }

    @Override
    public Label build() {
        Label x = new Label();
        applyTo(x);
        return x;
    }
}
