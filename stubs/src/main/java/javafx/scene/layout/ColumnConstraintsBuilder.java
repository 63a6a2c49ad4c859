// Stand-in for the JavaFX 2.x/8 builder javafx.scene.layout.ColumnConstraintsBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.layout;

import javafx.geometry.HPos;
import javafx.util.Builder;

public class ColumnConstraintsBuilder<B extends ColumnConstraintsBuilder<B>> extends ConstraintsBaseBuilder<B>
        implements Builder<ColumnConstraints> {
    protected ColumnConstraintsBuilder() {
    }

    public static ColumnConstraintsBuilder<?> create() {
        return new ColumnConstraintsBuilder<>();
    }

    /**
     * Each call records another setter, so a repeated call runs twice and the later value wins,
     * unlike JavaFX, whose builder keeps one value per property.
     */
    public B minWidth(double v) { return set((ColumnConstraints x) -> x.setMinWidth(v)); }
    public B prefWidth(double v) { return set((ColumnConstraints x) -> x.setPrefWidth(v)); }
    public B maxWidth(double v) { return set((ColumnConstraints x) -> x.setMaxWidth(v)); }
    public B percentWidth(double v) { return set((ColumnConstraints x) -> x.setPercentWidth(v)); }
    public B hgrow(Priority v) { return set((ColumnConstraints x) -> x.setHgrow(v)); }
    public B halignment(HPos v) { return set((ColumnConstraints x) -> x.setHalignment(v)); }
    public B fillWidth(boolean v) { return set((ColumnConstraints x) -> x.setFillWidth(v)); }

    @Override
    public ColumnConstraints build() {
        ColumnConstraints x = new ColumnConstraints();
        applyTo(x);
        return x;
    }
}
