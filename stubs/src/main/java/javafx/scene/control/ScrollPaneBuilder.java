// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ScrollPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.scene.Node;
import javafx.util.Builder;

public class ScrollPaneBuilder<B extends ScrollPaneBuilder<B>> extends ControlBuilder<B>
        implements Builder<ScrollPane> {
    protected ScrollPaneBuilder() {
    }

    public static ScrollPaneBuilder<?> create() {
        return new ScrollPaneBuilder<>();
    }

    public B content(Node v) { return set((ScrollPane x) -> x.setContent(v)); }

    @Override
    public ScrollPane build() {
        ScrollPane x = new ScrollPane();
        applyTo(x);
        return x;
    }
}
