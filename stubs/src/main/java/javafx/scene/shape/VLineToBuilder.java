// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.VLineToBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class VLineToBuilder<B extends VLineToBuilder<B>> extends PathElementBuilder<B> implements Builder<VLineTo> {
    protected VLineToBuilder() {
    }

    public static VLineToBuilder<?> create() {
        return new VLineToBuilder<>();
    }

    public B y(double v) { return set((VLineTo x) -> x.setY(v)); }

    @Override
    public VLineTo build() {
        VLineTo x = new VLineTo();
        applyTo(x);
        return x;
    }
}
