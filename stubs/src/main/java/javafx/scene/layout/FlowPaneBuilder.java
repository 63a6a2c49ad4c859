// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.FlowPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.util.Builder;

public class FlowPaneBuilder<B extends FlowPaneBuilder<B>> extends PaneBuilder<B> implements Builder<FlowPane> {
    protected FlowPaneBuilder() {
    }

    public static FlowPaneBuilder<?> create() {
        return new FlowPaneBuilder<>();
    }

    @Override
    public FlowPane build() {
        FlowPane x = new FlowPane();
        applyTo(x);
        return x;
    }
}
