// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.CubicCurveBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class CubicCurveBuilder<B extends CubicCurveBuilder<B>> extends ShapeBuilder<B> implements Builder<CubicCurve> {
    protected CubicCurveBuilder() {
    }

    public static CubicCurveBuilder<?> create() {
        return new CubicCurveBuilder<>();
    }

    /**
     * Calling the same setter twice keeps both calls, and each build replays both, while the
     * JavaFX builder stored only the last coordinate given.
     */
    public B startX(double v) { return set((CubicCurve x) -> x.setStartX(v)); }
    public B startY(double v) { return set((CubicCurve x) -> x.setStartY(v)); }
    public B controlX1(double v) { return set((CubicCurve x) -> x.setControlX1(v)); }
    public B controlY1(double v) { return set((CubicCurve x) -> x.setControlY1(v)); }
    public B controlX2(double v) { return set((CubicCurve x) -> x.setControlX2(v)); }
    public B controlY2(double v) { return set((CubicCurve x) -> x.setControlY2(v)); }
    public B endX(double v) { return set((CubicCurve x) -> x.setEndX(v)); }
    public B endY(double v) { return set((CubicCurve x) -> x.setEndY(v)); }

    @Override
    public CubicCurve build() {
        CubicCurve x = new CubicCurve();
        applyTo(x);
        return x;
    }
}
