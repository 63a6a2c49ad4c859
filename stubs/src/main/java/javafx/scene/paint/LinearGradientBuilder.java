// Stand-in for the JavaFX 2.x/8 builder javafx.scene.paint.LinearGradientBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.paint;

import java.util.List;
import javafx.util.Builder;

public class LinearGradientBuilder<B extends LinearGradientBuilder<B>> implements Builder<LinearGradient> {
    // a LinearGradient is immutable: the stops go to the constructor, the other values keep their defaults
    private List<Stop> stops;

    protected LinearGradientBuilder() {
    }

    public static LinearGradientBuilder<?> create() {
        return new LinearGradientBuilder<>();
    }

    @SuppressWarnings("unchecked")
    public B stops(List<Stop> v) { stops = v; return (B) this; }

    @Override
    public LinearGradient build() {
        return new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE, stops);
    }
}
