// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.LineBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class LineBuilder<B extends LineBuilder<B>> extends ShapeBuilder<B> implements Builder<Line> {
    protected LineBuilder() {
    }

    public static LineBuilder<?> create() {
        return new LineBuilder<>();
    }

    public B startX(double v) { return set((Line x) -> x.setStartX(v)); }
    public B startY(double v) { return set((Line x) -> x.setStartY(v)); }
    public B endX(double v) { return set((Line x) -> x.setEndX(v)); }
    public B endY(double v) { return set((Line x) -> x.setEndY(v)); }

    @Override
    public Line build() {
        Line x = new Line();
        applyTo(x);
        return x;
    }
}
