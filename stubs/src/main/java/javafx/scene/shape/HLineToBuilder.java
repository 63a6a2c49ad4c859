// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.HLineToBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class HLineToBuilder<B extends HLineToBuilder<B>> extends PathElementBuilder<B> implements Builder<HLineTo> {
    protected HLineToBuilder() {
    }

    public static HLineToBuilder<?> create() {
        return new HLineToBuilder<>();
    }

    public B x(double v) { return set((HLineTo x) -> x.setX(v)); }

    @Override
    public HLineTo build() {
        HLineTo x = new HLineTo();
        applyTo(x);
        return x;
    }
}
