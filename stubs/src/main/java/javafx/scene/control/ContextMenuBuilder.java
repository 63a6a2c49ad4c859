// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ContextMenuBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.stage.WindowBuilder;
import javafx.util.Builder;

public class ContextMenuBuilder<B extends ContextMenuBuilder<B>> extends WindowBuilder<B>
        implements Builder<ContextMenu> {
    protected ContextMenuBuilder() {
    }

    public static ContextMenuBuilder<?> create() {
        return new ContextMenuBuilder<>();
    }

    public B items(MenuItem... v) { return set((ContextMenu x) -> x.getItems().addAll(v)); }

    @Override
    public ContextMenu build() {
        ContextMenu x = new ContextMenu();
        applyTo(x);
        return x;
    }
}
