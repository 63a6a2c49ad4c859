// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.ShapeBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.scene.NodeBuilder;
import javafx.scene.paint.Paint;

public class ShapeBuilder<B extends ShapeBuilder<B>> extends NodeBuilder<B> {
    protected ShapeBuilder() {
    }

    public B fill(Paint v) { return set((Shape x) -> x.setFill(v)); }
    public B stroke(Paint v) { return set((Shape x) -> x.setStroke(v)); }
    public B strokeType(StrokeType v) { return set((Shape x) -> x.setStrokeType(v)); }
    public B strokeWidth(double v) { return set((Shape x) -> x.setStrokeWidth(v)); }
    public B smooth(boolean v) { return set((Shape x) -> x.setSmooth(v)); }
}
