// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TableColumnBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class TableColumnBuilder<S, T, B extends TableColumnBuilder<S, T, B>> extends TableColumnBaseBuilder<S, T, B>
        implements Builder<TableColumn<S, T>> {
    protected TableColumnBuilder() {
    }

    public static <S, T> TableColumnBuilder<S, T, ?> create() {
        return new TableColumnBuilder<>();
    }

    @Override
    public TableColumn<S, T> build() {
        TableColumn<S, T> x = new TableColumn<>();
        applyTo(x);
        return x;
    }
}
