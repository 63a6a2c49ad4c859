// Stand-in for the JavaFX 2.x/8 builder javafx.scene.effect.ShadowBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.effect;

import javafx.scene.paint.Color;
import javafx.util.Builder;

public class ShadowBuilder<B extends ShadowBuilder<B>> extends EffectBuilder<B> implements Builder<Shadow> {
    protected ShadowBuilder() {
    }

    public static ShadowBuilder<?> create() {
        return new ShadowBuilder<>();
    }

    public B color(Color v) { return set((Shadow x) -> x.setColor(v)); }

    @Override
    public Shadow build() {
        Shadow x = new Shadow();
        applyTo(x);
        return x;
    }
}
