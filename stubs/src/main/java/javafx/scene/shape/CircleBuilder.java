// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.CircleBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class CircleBuilder<B extends CircleBuilder<B>> extends ShapeBuilder<B> implements Builder<Circle> {
    protected CircleBuilder() {
    }

    public static CircleBuilder<?> create() {
        return new CircleBuilder<>();
    }

    public B radius(double v) { return set((Circle x) -> x.setRadius(v)); }

    @Override
    public Circle build() {
        Circle x = new Circle();
        applyTo(x);
        return x;
    }
}
