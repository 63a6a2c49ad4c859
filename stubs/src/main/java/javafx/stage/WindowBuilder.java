// Stand-in for the JavaFX 2.x/8 builder javafx.stage.WindowBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.stage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javafx.event.EventHandler;

public class WindowBuilder<B extends WindowBuilder<B>> {
    private final List<Consumer<Window>> setters = new ArrayList<>();

    protected WindowBuilder() {
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends Window> B set(Consumer<X> setter) {
        setters.add((Consumer<Window>) setter);
        return (B) this;
    }

    public B width(double v) { return set((Window x) -> x.setWidth(v)); }
    public B height(double v) { return set((Window x) -> x.setHeight(v)); }
    public B onCloseRequest(EventHandler<WindowEvent> v) { return set((Window x) -> x.setOnCloseRequest(v)); }

    public void applyTo(Window x) {
        // JavaFX builders apply set properties in a fixed order, not in call order.
        setters.forEach(s -> s.accept(x));
    }
}
