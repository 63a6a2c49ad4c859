// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.HBoxBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.Pos;
import javafx.util.Builder;

public class HBoxBuilder<B extends HBoxBuilder<B>> extends PaneBuilder<B> implements Builder<HBox> {
    protected HBoxBuilder() {
    }

    public static HBoxBuilder<?> create() {
        return new HBoxBuilder<>();
    }

    public B alignment(Pos v) { return set((HBox x) -> x.setAlignment(v)); }
    public B spacing(double v) { return set((HBox x) -> x.setSpacing(v)); }

    @Override
    public HBox build() {
        HBox x = new HBox();
        applyTo(x);
        return x;
    }
}
