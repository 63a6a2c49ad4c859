// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ComboBoxBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.collections.ObservableList;
import javafx.util.Builder;

public class ComboBoxBuilder<T, B extends ComboBoxBuilder<T, B>> extends ComboBoxBaseBuilder<T, B>
        implements Builder<ComboBox<T>> {
    protected ComboBoxBuilder() {
    }

    public static <T> ComboBoxBuilder<T, ?> create() {
        return new ComboBoxBuilder<>();
    }

    public B items(ObservableList<T> v) { return set((ComboBox<T> x) -> x.setItems(v)); }

    @Override
    public ComboBox<T> build() {
        ComboBox<T> x = new ComboBox<>();
        applyTo(x);
        return x;
    }
}
