// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TableColumnBaseBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TableColumnBaseBuilder<S, T, B extends TableColumnBaseBuilder<S, T, B>> {
    private final List<Consumer<TableColumnBase<S, T>>> setters = new ArrayList<>();

    protected TableColumnBaseBuilder() {
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends TableColumnBase<S, T>> B set(Consumer<X> setter) {
        // Repeated calls all run; JavaFX builders kept only the last.
        setters.add((Consumer<TableColumnBase<S, T>>) setter);
        return (B) this;
    }

    public B id(String v) { return set((TableColumnBase<S, T> x) -> x.setId(v)); }
    public B text(String v) { return set((TableColumnBase<S, T> x) -> x.setText(v)); }
    public B prefWidth(double v) { return set((TableColumnBase<S, T> x) -> x.setPrefWidth(v)); }

    public void applyTo(TableColumnBase<S, T> x) {
        setters.forEach(s -> s.accept(x));
    }
}
