// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ProgressBarBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class ProgressBarBuilder<B extends ProgressBarBuilder<B>> extends ProgressIndicatorBuilder<B> {
    protected ProgressBarBuilder() {
    }

    public static ProgressBarBuilder<?> create() {
        return new ProgressBarBuilder<>();
    }

    @Override
    public ProgressBar build() {
        ProgressBar x = new ProgressBar();
        applyTo(x);
        return x;
    }
}
