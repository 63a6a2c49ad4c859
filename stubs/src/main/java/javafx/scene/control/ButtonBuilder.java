// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ButtonBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class ButtonBuilder<B extends ButtonBuilder<B>> extends LabeledBuilder<B> implements Builder<Button> {
    protected ButtonBuilder() {
    }

    public static ButtonBuilder<?> create() {
        return new ButtonBuilder<>();
    }

    public B cancelButton(boolean v) { return set((Button x) -> x.setCancelButton(v)); }

    @Override
    public Button build() {
        Button x = new Button();
        applyTo(x);
        return x;
    }
}
