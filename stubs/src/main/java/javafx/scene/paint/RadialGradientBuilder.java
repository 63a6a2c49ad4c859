// Stand-in for the JavaFX 2.x/8 builder javafx.scene.paint.RadialGradientBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.paint;

import java.util.List;
import javafx.util.Builder;

public class RadialGradientBuilder<B extends RadialGradientBuilder<B>> implements Builder<RadialGradient> {
    // a RadialGradient is immutable: the stops go to the constructor, the other values keep their defaults
    private List<Stop> stops;

    protected RadialGradientBuilder() {
    }

    public static RadialGradientBuilder<?> create() {
        return new RadialGradientBuilder<>();
    }

    @SuppressWarnings("unchecked")
    public B stops(List<Stop> v) { stops = v; return (B) this; }

    @Override
    public RadialGradient build() {
        return new RadialGradient(0, 0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);
    }
}
