// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.SplitPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.util.Builder;

public class SplitPaneBuilder<B extends SplitPaneBuilder<B>> extends ControlBuilder<B> implements Builder<SplitPane> {
    protected SplitPaneBuilder() {
    }

    public static SplitPaneBuilder<?> create() {
        return new SplitPaneBuilder<>();
    }

    public B dividerPositions(double... v) { return set((SplitPane x) -> x.setDividerPositions(v)); }
    public B orientation(Orientation v) { return set((SplitPane x) -> x.setOrientation(v)); }
    public B items(Node... v) { return set((SplitPane x) -> x.getItems().addAll(v)); }

    @Override
    public SplitPane build() {
        SplitPane x = new SplitPane();
        applyTo(x);
        return x;
    }
}
