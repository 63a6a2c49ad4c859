// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.CheckMenuItemBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class CheckMenuItemBuilder<B extends CheckMenuItemBuilder<B>> extends MenuItemBuilder<B> {
    protected CheckMenuItemBuilder() {
    }

    public static CheckMenuItemBuilder<?> create() {
        return new CheckMenuItemBuilder<>();
    }

    public B selected(boolean v) { return set((CheckMenuItem x) -> x.setSelected(v)); }

    @Override
    public CheckMenuItem build() {
        CheckMenuItem x = new CheckMenuItem();
        applyTo(x);
        return x;
    }
}
