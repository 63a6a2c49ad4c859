// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.CustomMenuItemBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.scene.Node;

public class CustomMenuItemBuilder<B extends CustomMenuItemBuilder<B>> extends MenuItemBuilder<B> {
    protected CustomMenuItemBuilder() {
    }

    public static CustomMenuItemBuilder<?> create() {
        return new CustomMenuItemBuilder<>();
    }

    public B content(Node v) { return set((CustomMenuItem x) -> x.setContent(v)); }
    public B hideOnClick(boolean v) { return set((CustomMenuItem x) -> x.setHideOnClick(v)); }

    @Override
    public CustomMenuItem build() {
        CustomMenuItem x = new CustomMenuItem();
        applyTo(x);
        return x;
    }
}
