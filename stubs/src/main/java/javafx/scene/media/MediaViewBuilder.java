// Stand-in for the JavaFX 2.x/8 builder javafx.scene.media.MediaViewBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.media;

import javafx.scene.NodeBuilder;
import javafx.util.Builder;

public class MediaViewBuilder<B extends MediaViewBuilder<B>> extends NodeBuilder<B> implements Builder<MediaView> {
    protected MediaViewBuilder() {
    }

    public static MediaViewBuilder<?> create() {
        return new MediaViewBuilder<>();
    }

    @Override
    public MediaView build() {
        MediaView x = new MediaView();
        applyTo(x);
        return x;
    }
}
