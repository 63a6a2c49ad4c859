// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.MoveToBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class MoveToBuilder<B extends MoveToBuilder<B>> extends PathElementBuilder<B> implements Builder<MoveTo> {
    protected MoveToBuilder() {
    }

    public static MoveToBuilder<?> create() {
        return new MoveToBuilder<>();
    }

    public B x(double v) { return set((MoveTo x) -> x.setX(v)); }
    public B y(double v) { return set((MoveTo x) -> x.setY(v)); }

    @Override
    public MoveTo build() {
        MoveTo x = new MoveTo();
        applyTo(x);
        return x;
    }
}
