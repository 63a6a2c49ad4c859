// Shared base of the stand-ins for the JavaFX 2.x/8 effect builders javafx.scene.effect.*Builder (builders were
// removed in JavaFX 9): records their setters.
package javafx.scene.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EffectBuilder<B extends EffectBuilder<B>> {
    private final List<Consumer<Effect>> setters = new ArrayList<>();

    protected EffectBuilder() {
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends Effect> B set(Consumer<X> setter) {
        setters.add((Consumer<Effect>) setter);
        return (B) this;
    }

    /**
     * Replays every call in call order, unlike JavaFX 8, which applied each set property once in a
     * fixed order.
     */
    public void applyTo(Effect x) {
        setters.forEach(s -> s.accept(x));
    }
}
