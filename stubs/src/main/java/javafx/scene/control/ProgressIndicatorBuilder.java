// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ProgressIndicatorBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class ProgressIndicatorBuilder<B extends ProgressIndicatorBuilder<B>> extends ControlBuilder<B>
        implements Builder<ProgressIndicator> {
    protected ProgressIndicatorBuilder() {
    }

    public static ProgressIndicatorBuilder<?> create() {
        return new ProgressIndicatorBuilder<>();
    }

    public B progress(double v) { return set((ProgressIndicator x) -> x.setProgress(v)); }

    @Override
    public ProgressIndicator build() {
        ProgressIndicator x = new ProgressIndicator();
        applyTo(x);
        return x;
    }
}
