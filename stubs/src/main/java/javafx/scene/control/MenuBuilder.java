// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.MenuBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class MenuBuilder<B extends MenuBuilder<B>> extends MenuItemBuilder<B> {
    protected MenuBuilder() {
    }

    public static MenuBuilder<?> create() {
        return new MenuBuilder<>();
    }

    public B items(MenuItem... v) { return set((Menu x) -> x.getItems().addAll(v)); }

    @Override
    public Menu build() {
        Menu x = new Menu();
        applyTo(x);
        return x;
    }
}
