// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.PolylineBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class PolylineBuilder<B extends PolylineBuilder<B>> extends ShapeBuilder<B> implements Builder<Polyline> {
    protected PolylineBuilder() {
    }

    public static PolylineBuilder<?> create() {
        return new PolylineBuilder<>();
    }

    /**
     * Each call appends its points, while the JavaFX builder keeps only the last list.
     */
    public B points(Double... v) { return set((Polyline x) -> x.getPoints().addAll(v)); }

    @Override
    public Polyline build() {
        Polyline x = new Polyline();
        applyTo(x);
        return x;
    }
}
