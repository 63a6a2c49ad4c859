// Stand-in for the JavaFX 2.x/8 builder javafx.scene.media.MediaBuilder (builders were removed in JavaFX 9):
// only the setters this program calls. Its constructor is public because the program makes it by
// reflection (Builders.builderFrom copies a Media's settings onto it).
package javafx.scene.media;

import javafx.util.Builder;

public class MediaBuilder<B extends MediaBuilder<B>> implements Builder<Media> {
    // a Media takes its source at construction
    private String source;

    public MediaBuilder() {
    }

    public static MediaBuilder<?> create() {
        return new MediaBuilder<>();
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B source(String v) { source = v; return self(); }

    @Override
    public Media build() {
        return new Media(source);
    }
}
