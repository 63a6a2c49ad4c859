// Stand-in for the JavaFX 2.x/8 builder javafx.scene.chart.CategoryAxisBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.chart;

import javafx.scene.layout.RegionBuilder;
import javafx.util.Builder;

public class CategoryAxisBuilder<B extends CategoryAxisBuilder<B>> extends RegionBuilder<B>
        implements Builder<CategoryAxis> {
    protected CategoryAxisBuilder() {
    }

    public static CategoryAxisBuilder<?> create() {
        return new CategoryAxisBuilder<>();
    }

    @Override
    public CategoryAxis build() {
        CategoryAxis x = new CategoryAxis();
        applyTo(x);
        return x;
    }
}
