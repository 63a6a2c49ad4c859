// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.PaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import java.util.Arrays;
import java.util.Collection;
import javafx.scene.Node;

public class PaneBuilder<B extends PaneBuilder<B>> extends RegionBuilder<B> {
    protected PaneBuilder() {
    }

    public static PaneBuilder<?> create() {
        return new PaneBuilder<>();
    }

    public B children(Node... v) { return children(Arrays.asList(v)); }
    /**
     * Each call adds more children, unlike JavaFX 8, where only the last collection given was
     * applied.
     */
    public B children(Collection<? extends Node> v) { return set((Pane x) -> x.getChildren().addAll(v)); }

    @Override
    public Pane build() {
        Pane x = new Pane();
        applyTo(x);
        return x;
    }
}
