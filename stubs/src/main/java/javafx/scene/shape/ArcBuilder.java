// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.ArcBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class ArcBuilder<B extends ArcBuilder<B>> extends ShapeBuilder<B> implements Builder<Arc> {
    protected ArcBuilder() {
    }

    public static ArcBuilder<?> create() {
        return new ArcBuilder<>();
    }

    public B length(double v) { return set((Arc x) -> x.setLength(v)); }
    public B radiusX(double v) { return set((Arc x) -> x.setRadiusX(v)); }
    public B radiusY(double v) { return set((Arc x) -> x.setRadiusY(v)); }
    public B startAngle(double v) { return set((Arc x) -> x.setStartAngle(v)); }
    public B type(ArcType v) { return set((Arc x) -> x.setType(v)); }

    @Override
    public Arc build() {
        Arc x = new Arc();
        applyTo(x);
        return x;
    }
}
