// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ToolBarBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.util.Builder;

public class ToolBarBuilder<B extends ToolBarBuilder<B>> extends ControlBuilder<B> implements Builder<ToolBar> {
    protected ToolBarBuilder() {
    }

    public static ToolBarBuilder<?> create() {
        return new ToolBarBuilder<>();
    }

    public B orientation(Orientation v) { return set((ToolBar x) -> x.setOrientation(v)); }
    /**
     * Each call adds more items, unlike JavaFX 8, where only the last array given was applied.
     */
    public B items(Node... v) { return set((ToolBar x) -> x.getItems().addAll(v)); }

    @Override
    public ToolBar build() {
        ToolBar x = new ToolBar();
        applyTo(x);
        return x;
    }
}
