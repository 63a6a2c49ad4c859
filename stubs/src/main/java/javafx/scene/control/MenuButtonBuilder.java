// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.MenuButtonBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class MenuButtonBuilder<B extends MenuButtonBuilder<B>> extends LabeledBuilder<B>
        implements Builder<MenuButton> {
    protected MenuButtonBuilder() {
    }

    public static MenuButtonBuilder<?> create() {
        return new MenuButtonBuilder<>();
    }

    public B items(MenuItem... v) { return set((MenuButton x) -> x.getItems().addAll(v)); }

    @Override
    public MenuButton build() {
        MenuButton x = new MenuButton();
        applyTo(x);
        return x;
    }
}
