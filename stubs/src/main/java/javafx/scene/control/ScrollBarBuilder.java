// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ScrollBarBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.geometry.Orientation;
import javafx.util.Builder;

public class ScrollBarBuilder<B extends ScrollBarBuilder<B>> extends ControlBuilder<B> implements Builder<ScrollBar> {
    protected ScrollBarBuilder() {
    }

    public static ScrollBarBuilder<?> create() {
        return new ScrollBarBuilder<>();
    }

    public B orientation(Orientation v) { return set((ScrollBar x) -> x.setOrientation(v)); }

    @Override
    public ScrollBar build() {
        ScrollBar x = new ScrollBar();
        applyTo(x);
        return x;
    }
}
