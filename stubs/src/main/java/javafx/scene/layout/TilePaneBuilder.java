// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.TilePaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.util.Builder;

public class TilePaneBuilder<B extends TilePaneBuilder<B>> extends PaneBuilder<B> implements Builder<TilePane> {
    protected TilePaneBuilder() {
    }

    public static TilePaneBuilder<?> create() {
        return new TilePaneBuilder<>();
    }

    @Override
    public TilePane build() {
        TilePane x = new TilePane();
        applyTo(x);
        return x;
    }
}
