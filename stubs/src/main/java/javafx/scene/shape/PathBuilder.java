// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.PathBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import javafx.util.Builder;

public class PathBuilder<B extends PathBuilder<B>> extends ShapeBuilder<B> implements Builder<Path> {
    protected PathBuilder() {
    }

    public static PathBuilder<?> create() {
        return new PathBuilder<>();
    }

    /**
     * Each call appends its elements, while the JavaFX builder keeps only the list from the last
     * call.
     */
    public B elements(PathElement... v) { return set((Path x) -> x.getElements().addAll(v)); }

    @Override
    public Path build() {
        Path x = new Path();
        applyTo(x);
        return x;
    }
}
