// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.PolygonBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class PolygonBuilder<B extends PolygonBuilder<B>> extends ShapeBuilder<B> implements Builder<Polygon> {
    protected PolygonBuilder() {
    }

    public static PolygonBuilder<?> create() {
        return new PolygonBuilder<>();
    }

    /**
     * Each call appends its points, while the JavaFX builder keeps only the last list.
     */
    public B points(Double... v) { return set((Polygon x) -> x.getPoints().addAll(v)); }

    @Override
    public Polygon build() {
        Polygon x = new Polygon();
        applyTo(x);
        return x;
    }
}
