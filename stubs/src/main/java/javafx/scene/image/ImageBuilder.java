// Stand-in for the JavaFX 2.x/8 builder javafx.scene.image.ImageBuilder (builders were removed in JavaFX 9):
// only the setters this program calls. Its constructor is public because the program makes it by
// reflection (Builders.builderFrom copies an Image's settings onto it).
package javafx.scene.image;

import javafx.util.Builder;

public class ImageBuilder<B extends ImageBuilder<B>> implements Builder<Image> {
    // an Image takes all of these at construction
    private String url;
    private double requestedWidth;
    private double requestedHeight;
    private boolean preserveRatio;
    private boolean smooth;
    private boolean backgroundLoading;

    public ImageBuilder() {
    }

    public static ImageBuilder<?> create() {
        return new ImageBuilder<>();
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B url(String v) { url = v; return self(); }
    public B requestedWidth(double v) { requestedWidth = v; return self(); }
    public B requestedHeight(double v) { requestedHeight = v; return self(); }
    public B preserveRatio(boolean v) { preserveRatio = v; return self(); }
    public B smooth(boolean v) { smooth = v; return self(); }
    public B backgroundLoading(boolean v) { backgroundLoading = v; return self(); }

    @Override
    public Image build() {
        return new Image(url, requestedWidth, requestedHeight, preserveRatio, smooth, backgroundLoading);
    }
}
