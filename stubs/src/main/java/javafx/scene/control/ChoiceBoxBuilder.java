// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ChoiceBoxBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.collections.ObservableList;
import javafx.util.Builder;

public class ChoiceBoxBuilder<T, B extends ChoiceBoxBuilder<T, B>> extends ControlBuilder<B>
        implements Builder<ChoiceBox<T>> {
    protected ChoiceBoxBuilder() {
    }

    public static <T> ChoiceBoxBuilder<T, ?> create() {
        return new ChoiceBoxBuilder<>();
    }

    public B items(ObservableList<T> v) { return set((ChoiceBox<T> x) -> x.setItems(v)); }

    @Override
    public ChoiceBox<T> build() {
        ChoiceBox<T> x = new ChoiceBox<>();
        applyTo(x);
        return x;
    }
}
