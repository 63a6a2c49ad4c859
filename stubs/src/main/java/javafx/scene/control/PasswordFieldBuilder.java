// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.PasswordFieldBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class PasswordFieldBuilder<B extends PasswordFieldBuilder<B>> extends TextFieldBuilder<B> {
    protected PasswordFieldBuilder() {
    }

    public static PasswordFieldBuilder<?> create() {
        return new PasswordFieldBuilder<>();
    }

    @Override
    public PasswordField build() {
        PasswordField x = new PasswordField();
        applyTo(x);
        return x;
    }
}
