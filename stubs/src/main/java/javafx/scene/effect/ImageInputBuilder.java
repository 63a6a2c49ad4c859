// Stand-in for the JavaFX 2.x/8 builder javafx.scene.effect.ImageInputBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.effect;

import javafx.util.Builder;

public class ImageInputBuilder<B extends ImageInputBuilder<B>> extends EffectBuilder<B> implements Builder<ImageInput> {
    protected ImageInputBuilder() {
    }

    public static ImageInputBuilder<?> create() {
        return new ImageInputBuilder<>();
    }

    @Override
    public ImageInput build() {
        ImageInput x = new ImageInput();
        applyTo(x);
        return x;
    }
}
