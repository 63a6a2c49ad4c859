// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.QuadCurveBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

/**
 * Each setter call is recorded and replayed in call order on a new QuadCurve when build runs.
 */
public class QuadCurveBuilder<B extends QuadCurveBuilder<B>> extends ShapeBuilder<B> implements Builder<QuadCurve> {
    protected QuadCurveBuilder() {
    }

    public static QuadCurveBuilder<?> create() {
        return new QuadCurveBuilder<>();
    }

    public B startX(double v) { return set((QuadCurve x) -> x.setStartX(v)); }
    public B startY(double v) { return set((QuadCurve x) -> x.setStartY(v)); }
    public B controlX(double v) { return set((QuadCurve x) -> x.setControlX(v)); }
    public B controlY(double v) { return set((QuadCurve x) -> x.setControlY(v)); }
    public B endX(double v) { return set((QuadCurve x) -> x.setEndX(v)); }
    public B endY(double v) { return set((QuadCurve x) -> x.setEndY(v)); }

    @Override
    public QuadCurve build() {
        QuadCurve x = new QuadCurve();
        applyTo(x);
        return x;
    }
}
