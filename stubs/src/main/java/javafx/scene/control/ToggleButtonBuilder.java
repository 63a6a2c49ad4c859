// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ToggleButtonBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class ToggleButtonBuilder<B extends ToggleButtonBuilder<B>> extends LabeledBuilder<B>
        implements Builder<ToggleButton> {
    protected ToggleButtonBuilder() {
    }

    public static ToggleButtonBuilder<?> create() {
        return new ToggleButtonBuilder<>();
    }

    @Override
    public ToggleButton build() {
        ToggleButton x = new ToggleButton();
        applyTo(x);
        return x;
    }
}
