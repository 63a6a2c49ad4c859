// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.CheckBoxBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class CheckBoxBuilder<B extends CheckBoxBuilder<B>> extends LabeledBuilder<B> implements Builder<CheckBox> {
    protected CheckBoxBuilder() {
    }

    public static CheckBoxBuilder<?> create() {
        return new CheckBoxBuilder<>();
    }

    @Override
    public CheckBox build() {
        CheckBox x = new CheckBox();
        applyTo(x);
        return x;
    }
}
