// Stand-in for the JavaFX 2.x/8 builder javafx.geometry.BoundingBoxBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.geometry;

import javafx.util.Builder;

public class BoundingBoxBuilder<B extends BoundingBoxBuilder<B>> implements Builder<BoundingBox> {
    // a BoundingBox is immutable: every value goes to the constructor
    private double minX, minY, minZ, width, height, depth;

    protected BoundingBoxBuilder() {
    }

    public static BoundingBoxBuilder<?> create() {
        return new BoundingBoxBuilder<>();
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B minX(double v) { minX = v; return self(); }
    public B minY(double v) { minY = v; return self(); }
    public B minZ(double v) { minZ = v; return self(); }
    public B width(double v) { width = v; return self(); }
    public B height(double v) { height = v; return self(); }
    public B depth(double v) { depth = v; return self(); }

    @Override
    public BoundingBox build() {
        return new BoundingBox(minX, minY, minZ, width, height, depth);
    }
}
