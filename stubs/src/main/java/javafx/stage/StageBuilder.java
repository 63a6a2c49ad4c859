// Stand-in for the JavaFX 2.x/8 builder javafx.stage.StageBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.stage;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.util.Builder;

/**
 * Setters replay in call order, so style must come before visible(true), because Stage.initStyle
 * throws once shown.
 */
public class StageBuilder<B extends StageBuilder<B>> extends WindowBuilder<B> implements Builder<Stage> {
    protected StageBuilder() {
    }

    public static StageBuilder<?> create() {
        return new StageBuilder<>();
    }

    public B title(String v) { return set((Stage x) -> x.setTitle(v)); }
    public B resizable(boolean v) { return set((Stage x) -> x.setResizable(v)); }
    public B scene(Scene v) { return set((Stage x) -> x.setScene(v)); }
    public B style(StageStyle v) { return set((Stage x) -> x.initStyle(v)); }
    public B icons(Image... v) { return set((Stage x) -> x.getIcons().addAll(v)); }
    public B visible(boolean v) { return set((Stage x) -> { if (v) x.show(); else x.hide(); }); }

    @Override
    public Stage build() {
        Stage x = new Stage();
        applyTo(x);
        return x;
    }
}
