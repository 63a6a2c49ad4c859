// Stand-in for the JavaFX 2.x/8 builder javafx.scene.image.ImageViewBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.image;

import javafx.scene.NodeBuilder;
import javafx.util.Builder;

public class ImageViewBuilder<B extends ImageViewBuilder<B>> extends NodeBuilder<B> implements Builder<ImageView> {
    protected ImageViewBuilder() {
    }

    public static ImageViewBuilder<?> create() {
        return new ImageViewBuilder<>();
    }

    public B fitHeight(double v) { return set((ImageView x) -> x.setFitHeight(v)); }
    public B fitWidth(double v) { return set((ImageView x) -> x.setFitWidth(v)); }
    public B image(Image v) { return set((ImageView x) -> x.setImage(v)); }
    public B preserveRatio(boolean v) { return set((ImageView x) -> x.setPreserveRatio(v)); }

    @Override
    public ImageView build() {
        ImageView x = new ImageView();
        applyTo(x);
        return x;
    }
}
