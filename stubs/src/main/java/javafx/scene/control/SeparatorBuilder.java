// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.SeparatorBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.geometry.Orientation;
import javafx.util.Builder;

public class SeparatorBuilder<B extends SeparatorBuilder<B>> extends ControlBuilder<B> implements Builder<Separator> {
    protected SeparatorBuilder() {
    }

    public static SeparatorBuilder<?> create() {
        return new SeparatorBuilder<>();
    }

    public B orientation(Orientation v) { return set((Separator x) -> x.setOrientation(v)); }

    @Override
    public Separator build() {
        Separator x = new Separator();
        applyTo(x);
        return x;
    }
}
