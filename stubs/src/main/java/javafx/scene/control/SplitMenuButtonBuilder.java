// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.SplitMenuButtonBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class SplitMenuButtonBuilder<B extends SplitMenuButtonBuilder<B>> extends MenuButtonBuilder<B> {
    protected SplitMenuButtonBuilder() {
    }

    public static SplitMenuButtonBuilder<?> create() {
        return new SplitMenuButtonBuilder<>();
    }

    @Override
    public SplitMenuButton build() {
        SplitMenuButton x = new SplitMenuButton();
        applyTo(x);
        return x;
    }
}
