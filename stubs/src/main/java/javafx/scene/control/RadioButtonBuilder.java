// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.RadioButtonBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class RadioButtonBuilder<B extends RadioButtonBuilder<B>> extends ToggleButtonBuilder<B> {
    protected RadioButtonBuilder() {
    }

    public static RadioButtonBuilder<?> create() {
        return new RadioButtonBuilder<>();
    }

    @Override
    public RadioButton build() {
        RadioButton x = new RadioButton();
        applyTo(x);
        return x;
    }
}
