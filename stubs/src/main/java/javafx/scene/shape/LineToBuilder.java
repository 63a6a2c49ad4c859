// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.LineToBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class LineToBuilder<B extends LineToBuilder<B>> extends PathElementBuilder<B> implements Builder<LineTo> {
    protected LineToBuilder() {
    }

    public static LineToBuilder<?> create() {
        return new LineToBuilder<>();
    }

    public B x(double v) { return set((LineTo x) -> x.setX(v)); }
    public B y(double v) { return set((LineTo x) -> x.setY(v)); }

    @Override
    public LineTo build() {
        LineTo x = new LineTo();
        applyTo(x);
        return x;
    }
}
