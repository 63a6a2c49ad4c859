// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.MenuBarBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class MenuBarBuilder<B extends MenuBarBuilder<B>> extends ControlBuilder<B> implements Builder<MenuBar> {
    protected MenuBarBuilder() {
    }

    public static MenuBarBuilder<?> create() {
        return new MenuBarBuilder<>();
    }

    public B menus(Menu... v) { return set((MenuBar x) -> x.getMenus().addAll(v)); }

    @Override
    public MenuBar build() {
        MenuBar x = new MenuBar();
        applyTo(x);
        return x;
    }
}
