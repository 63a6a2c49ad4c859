// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.VBoxBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.Pos;
import javafx.util.Builder;

public class VBoxBuilder<B extends VBoxBuilder<B>> extends PaneBuilder<B> implements Builder<VBox> {
    protected VBoxBuilder() {
    }

    public static VBoxBuilder<?> create() {
        return new VBoxBuilder<>();
    }

    public B alignment(Pos v) { return set((VBox x) -> x.setAlignment(v)); }
    public B spacing(double v) { return set((VBox x) -> x.setSpacing(v)); }

    @Override
    public VBox build() {
        VBox x = new VBox();
        applyTo(x);
        return x;
    }
}
