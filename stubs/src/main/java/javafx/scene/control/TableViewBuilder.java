// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TableViewBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class TableViewBuilder<S, B extends TableViewBuilder<S, B>> extends ControlBuilder<B>
        implements Builder<TableView<S>> {
    protected TableViewBuilder() {
    }

    public static <S> TableViewBuilder<S, ?> create() {
        return new TableViewBuilder<>();
    }

    @SafeVarargs public final B columns(TableColumn<S, ?>... v) { return set((TableView<S> x) -> x.getColumns().addAll(v)); }

    @Override
    public TableView<S> build() {
        TableView<S> x = new TableView<>();
        applyTo(x);
        return x;
    }
}
