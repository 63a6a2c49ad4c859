// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.GridPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.Pos;
import javafx.util.Builder;

public class GridPaneBuilder<B extends GridPaneBuilder<B>> extends PaneBuilder<B> implements Builder<GridPane> {
    protected GridPaneBuilder() {
    }

    public static GridPaneBuilder<?> create() {
        return new GridPaneBuilder<>();
    }

    public B alignment(Pos v) { return set((GridPane x) -> x.setAlignment(v)); }

    @Override
    public GridPane build() {
        GridPane x = new GridPane();
        applyTo(x);
        return x;
    }
}
