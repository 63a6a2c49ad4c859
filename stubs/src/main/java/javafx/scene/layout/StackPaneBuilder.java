// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.StackPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.Pos;
import javafx.util.Builder;

public class StackPaneBuilder<B extends StackPaneBuilder<B>> extends PaneBuilder<B> implements Builder<StackPane> {
    protected StackPaneBuilder() {
    }

    public static StackPaneBuilder<?> create() {
        return new StackPaneBuilder<>();
    }

    public B alignment(Pos v) { return set((StackPane x) -> x.setAlignment(v)); }

    @Override
    public StackPane build() {
        StackPane x = new StackPane();
        applyTo(x);
        return x;
    }
}
