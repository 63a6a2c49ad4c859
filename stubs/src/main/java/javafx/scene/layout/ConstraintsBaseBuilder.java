// Shared base of the stand-ins for the JavaFX 2.x/8 builders javafx.scene.layout.ColumnConstraintsBuilder and
// RowConstraintsBuilder (builders were removed in JavaFX 9): records their setters.
package javafx.scene.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ConstraintsBaseBuilder<B extends ConstraintsBaseBuilder<B>> {
    private final List<Consumer<ConstraintsBase>> setters = new ArrayList<>();

    protected ConstraintsBaseBuilder() {
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends ConstraintsBase> B set(Consumer<X> setter) {
        setters.add((Consumer<ConstraintsBase>) setter);
        return (B) this;
    }

    /**
     * Replays every call in call order, unlike JavaFX 8, which applied each set property once in a
     * fixed order.
     */
    public void applyTo(ConstraintsBase x) {
        setters.forEach(s -> s.accept(x));
    }
}
