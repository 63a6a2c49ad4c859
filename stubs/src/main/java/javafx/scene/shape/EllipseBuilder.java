// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.EllipseBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class EllipseBuilder<B extends EllipseBuilder<B>> extends ShapeBuilder<B> implements Builder<Ellipse> {
    protected EllipseBuilder() {
    }

    public static EllipseBuilder<?> create() {
        return new EllipseBuilder<>();
    }

    public B radiusX(double v) { return set((Ellipse x) -> x.setRadiusX(v)); }
    public B radiusY(double v) { return set((Ellipse x) -> x.setRadiusY(v)); }

    @Override
    public Ellipse build() {
        Ellipse x = new Ellipse();
        applyTo(x);
        return x;
    }
}
