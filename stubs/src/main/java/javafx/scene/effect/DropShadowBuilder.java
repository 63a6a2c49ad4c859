// Stand-in for the JavaFX 2.x/8 builder javafx.scene.effect.DropShadowBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.effect;

import javafx.scene.paint.Color;
import javafx.util.Builder;

public class DropShadowBuilder<B extends DropShadowBuilder<B>> extends EffectBuilder<B> implements Builder<DropShadow> {
    protected DropShadowBuilder() {
    }

    public static DropShadowBuilder<?> create() {
        return new DropShadowBuilder<>();
    }

    public B color(Color v) { return set((DropShadow x) -> x.setColor(v)); }
    public B offsetX(double v) { return set((DropShadow x) -> x.setOffsetX(v)); }
    public B offsetY(double v) { return set((DropShadow x) -> x.setOffsetY(v)); }

    @Override
    public DropShadow build() {
        DropShadow x = new DropShadow();
        applyTo(x);
        return x;
    }
}
