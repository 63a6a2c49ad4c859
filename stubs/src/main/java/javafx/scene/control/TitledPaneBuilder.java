// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TitledPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.scene.Node;
import javafx.util.Builder;

public class TitledPaneBuilder<B extends TitledPaneBuilder<B>> extends LabeledBuilder<B>
        implements Builder<TitledPane> {
    protected TitledPaneBuilder() {
    }

    public static TitledPaneBuilder<?> create() {
        return new TitledPaneBuilder<>();
    }

    public B animated(boolean v) { return set((TitledPane x) -> x.setAnimated(v)); }
    public B content(Node v) { return set((TitledPane x) -> x.setContent(v)); }

    @Override
    public TitledPane build() {
        TitledPane x = new TitledPane();
        applyTo(x);
        return x;
    }
}
