// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.SeparatorMenuItemBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class SeparatorMenuItemBuilder<B extends SeparatorMenuItemBuilder<B>> extends MenuItemBuilder<B> {
    protected SeparatorMenuItemBuilder() {
    }

    public static SeparatorMenuItemBuilder<?> create() {
        return new SeparatorMenuItemBuilder<>();
    }

    @Override
    public SeparatorMenuItem build() {
        SeparatorMenuItem x = new SeparatorMenuItem();
        applyTo(x);
        return x;
    }
}
