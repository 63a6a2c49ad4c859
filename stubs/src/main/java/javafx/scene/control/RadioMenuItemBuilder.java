// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.RadioMenuItemBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class RadioMenuItemBuilder<B extends RadioMenuItemBuilder<B>> extends MenuItemBuilder<B> {
    protected RadioMenuItemBuilder() {
    }

    public static RadioMenuItemBuilder<?> create() {
        return new RadioMenuItemBuilder<>();
    }

    @Override
    public RadioMenuItem build() {
        RadioMenuItem x = new RadioMenuItem();
        applyTo(x);
        return x;
    }
}
