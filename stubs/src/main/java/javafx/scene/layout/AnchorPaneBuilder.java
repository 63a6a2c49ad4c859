// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.AnchorPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.util.Builder;

public class AnchorPaneBuilder<B extends AnchorPaneBuilder<B>> extends PaneBuilder<B> implements Builder<AnchorPane> {
    protected AnchorPaneBuilder() {
    }

    public static AnchorPaneBuilder<?> create() {
        return new AnchorPaneBuilder<>();
    }

    @Override
    public AnchorPane build() {
        AnchorPane x = new AnchorPane();
        applyTo(x);
        return x;
    }
}
