// Stand-in for the JavaFX 2.x/8 builder javafx.scene.chart.NumberAxisBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.chart;

import javafx.scene.layout.RegionBuilder;
import javafx.util.Builder;

public class NumberAxisBuilder<B extends NumberAxisBuilder<B>> extends RegionBuilder<B> implements Builder<NumberAxis> {
    protected NumberAxisBuilder() {
    }

    public static NumberAxisBuilder<?> create() {
        return new NumberAxisBuilder<>();
    }

    @Override
    public NumberAxis build() {
        NumberAxis x = new NumberAxis();
        applyTo(x);
        return x;
    }
}
