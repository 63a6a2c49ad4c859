// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.SliderBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.geometry.Orientation;
import javafx.util.Builder;

public class SliderBuilder<B extends SliderBuilder<B>> extends ControlBuilder<B> implements Builder<Slider> {
    protected SliderBuilder() {
    }

    public static SliderBuilder<?> create() {
        return new SliderBuilder<>();
    }

    public B max(double v) { return set((Slider x) -> x.setMax(v)); }
    public B min(double v) { return set((Slider x) -> x.setMin(v)); }
    public B orientation(Orientation v) { return set((Slider x) -> x.setOrientation(v)); }

    @Override
    public Slider build() {
        Slider x = new Slider();
        applyTo(x);
        return x;
    }
}
