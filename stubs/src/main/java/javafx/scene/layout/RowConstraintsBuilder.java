// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.RowConstraintsBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.VPos;
import javafx.util.Builder;

public class RowConstraintsBuilder<B extends RowConstraintsBuilder<B>> extends ConstraintsBaseBuilder<B>
        implements Builder<RowConstraints> {
    protected RowConstraintsBuilder() {
    }

    public static RowConstraintsBuilder<?> create() {
        return new RowConstraintsBuilder<>();
    }

    /**
     * Setters replay in the order they were called, unlike the JavaFX builder, which applies the
     * properties it has set in its own fixed order.
     */
    public B minHeight(double v) { return set((RowConstraints x) -> x.setMinHeight(v)); }
    public B prefHeight(double v) { return set((RowConstraints x) -> x.setPrefHeight(v)); }
    public B maxHeight(double v) { return set((RowConstraints x) -> x.setMaxHeight(v)); }
    public B percentHeight(double v) { return set((RowConstraints x) -> x.setPercentHeight(v)); }
    public B vgrow(Priority v) { return set((RowConstraints x) -> x.setVgrow(v)); }
    public B valignment(VPos v) { return set((RowConstraints x) -> x.setValignment(v)); }
    public B fillHeight(boolean v) { return set((RowConstraints x) -> x.setFillHeight(v)); }

    @Override
    public RowConstraints build() {
        RowConstraints x = new RowConstraints();
        applyTo(x);
        return x;
    }
}
