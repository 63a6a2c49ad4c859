// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.RegionBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.Insets;
import javafx.scene.NodeBuilder;

public class RegionBuilder<B extends RegionBuilder<B>> extends NodeBuilder<B> {
    protected RegionBuilder() {
    }

    /** Generic only so that the generic create() of the ListView, ComboBox ... builders below can hide it. */
    public static <T> RegionBuilder<?> create() {
        return new RegionBuilder<>();
    }

    public B prefWidth(double v) { return set((Region x) -> x.setPrefWidth(v)); }
    public B prefHeight(double v) { return set((Region x) -> x.setPrefHeight(v)); }
    public B minWidth(double v) { return set((Region x) -> x.setMinWidth(v)); }
    public B maxWidth(double v) { return set((Region x) -> x.setMaxWidth(v)); }
    public B padding(Insets v) { return set((Region x) -> x.setPadding(v)); }

    /**
     * Not a Builder<Region> here, unlike JavaFX 8, whose RegionBuilder implements it.
     */
    public Region build() {
        Region x = new Region();
        applyTo(x);
        return x;
    }
}
