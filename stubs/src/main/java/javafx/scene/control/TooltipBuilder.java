// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TooltipBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.stage.WindowBuilder;
import javafx.util.Builder;

public class TooltipBuilder<B extends TooltipBuilder<B>> extends WindowBuilder<B> implements Builder<Tooltip> {
    protected TooltipBuilder() {
    }

    public static TooltipBuilder<?> create() {
        return new TooltipBuilder<>();
    }

    public B text(String v) { return set((Tooltip x) -> x.setText(v)); }

    @Override
    public Tooltip build() {
        Tooltip x = new Tooltip();
        applyTo(x);
        return x;
    }
}
