// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ListViewBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.geometry.Orientation;
import javafx.util.Builder;

public class ListViewBuilder<T, B extends ListViewBuilder<T, B>> extends ControlBuilder<B>
        implements Builder<ListView<T>> {
    protected ListViewBuilder() {
    }

    public static <T> ListViewBuilder<T, ?> create() {
        return new ListViewBuilder<>();
    }

    public B orientation(Orientation v) { return set((ListView<T> x) -> x.setOrientation(v)); }

    @Override
    public ListView<T> build() {
        ListView<T> x = new ListView<>();
        applyTo(x);
        return x;
    }
}
