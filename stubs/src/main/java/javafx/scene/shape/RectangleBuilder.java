// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.RectangleBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

/**
 * Each setter call is recorded and replayed in call order on a new Rectangle when build runs.
 */
public class RectangleBuilder<B extends RectangleBuilder<B>> extends ShapeBuilder<B> implements Builder<Rectangle> {
    protected RectangleBuilder() {
    }

    public static RectangleBuilder<?> create() {
        return new RectangleBuilder<>();
    }

    public B x(double v) { return set((Rectangle x) -> x.setX(v)); }
    public B y(double v) { return set((Rectangle x) -> x.setY(v)); }
    public B width(double v) { return set((Rectangle x) -> x.setWidth(v)); }
    public B height(double v) { return set((Rectangle x) -> x.setHeight(v)); }
    public B arcWidth(double v) { return set((Rectangle x) -> x.setArcWidth(v)); }
    public B arcHeight(double v) { return set((Rectangle x) -> x.setArcHeight(v)); }

    @Override
    public Rectangle build() {
        Rectangle x = new Rectangle();
        applyTo(x);
        return x;
    }
}
