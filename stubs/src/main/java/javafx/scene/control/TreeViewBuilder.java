// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TreeViewBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class TreeViewBuilder<T, B extends TreeViewBuilder<T, B>> extends ControlBuilder<B>
        implements Builder<TreeView<T>> {
    protected TreeViewBuilder() {
    }

    public static <T> TreeViewBuilder<T, ?> create() {
        return new TreeViewBuilder<>();
    }

    @Override
    public TreeView<T> build() {
        TreeView<T> x = new TreeView<>();
        applyTo(x);
        return x;
    }
}
