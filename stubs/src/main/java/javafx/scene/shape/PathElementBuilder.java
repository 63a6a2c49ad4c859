// Stand-in for the JavaFX 2.x/8 builder javafx.scene.shape.PathElementBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PathElementBuilder<B extends PathElementBuilder<B>> {
    private final List<Consumer<PathElement>> setters = new ArrayList<>();

    protected PathElementBuilder() {
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends PathElement> B set(Consumer<X> setter) {
        setters.add((Consumer<PathElement>) setter);
        return (B) this;
    }

    public void applyTo(PathElement x) {
        // JavaFX builders apply set properties in a fixed order, not in call order.
        setters.forEach(s -> s.accept(x));
    }
}
