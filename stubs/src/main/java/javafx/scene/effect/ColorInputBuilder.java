// Stand-in for the JavaFX 2.x/8 builder javafx.scene.effect.ColorInputBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.effect;

import javafx.util.Builder;

public class ColorInputBuilder<B extends ColorInputBuilder<B>> extends EffectBuilder<B> implements Builder<ColorInput> {
    protected ColorInputBuilder() {
    }

    public static ColorInputBuilder<?> create() {
        return new ColorInputBuilder<>();
    }

    public B width(double v) { return set((ColorInput x) -> x.setWidth(v)); }
    public B height(double v) { return set((ColorInput x) -> x.setHeight(v)); }

    @Override
    public ColorInput build() {
        ColorInput x = new ColorInput();
        applyTo(x);
        return x;
    }
}
