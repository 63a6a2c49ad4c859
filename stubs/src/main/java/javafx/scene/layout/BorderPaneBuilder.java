// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.BorderPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.util.Builder;

public class BorderPaneBuilder<B extends BorderPaneBuilder<B>> extends PaneBuilder<B> implements Builder<BorderPane> {
    protected BorderPaneBuilder() {
    }

    public static BorderPaneBuilder<?> create() {
        return new BorderPaneBuilder<>();
    }

    @Override
    public BorderPane build() {
        BorderPane x = new BorderPane();
        applyTo(x);
        return x;
    }
}
