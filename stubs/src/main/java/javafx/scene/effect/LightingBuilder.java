// Stand-in for the JavaFX 2.x/8 builder javafx.scene.effect.LightingBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.effect;

import javafx.util.Builder;

public class LightingBuilder<B extends LightingBuilder<B>> extends EffectBuilder<B> implements Builder<Lighting> {
    protected LightingBuilder() {
    }

    public static LightingBuilder<?> create() {
        return new LightingBuilder<>();
    }

    public B light(Light v) { return set((Lighting x) -> x.setLight(v)); }
    public B surfaceScale(double v) { return set((Lighting x) -> x.setSurfaceScale(v)); }

    @Override
    public Lighting build() {
        Lighting x = new Lighting();
        applyTo(x);
        return x;
    }
}
