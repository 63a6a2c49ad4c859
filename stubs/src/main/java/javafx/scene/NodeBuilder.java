// Stand-in for the JavaFX 2.x/8 builder javafx.scene.NodeBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class NodeBuilder<B extends NodeBuilder<B>> {
    private final List<Consumer<Node>> setters = new ArrayList<>();

    protected NodeBuilder() {
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends Node> B set(Consumer<X> setter) {
        // Repeated calls all run here; JavaFX builders kept only the last value.
        setters.add((Consumer<Node>) setter);
        return (B) this;
    }

    public B id(String v) { return set((Node x) -> x.setId(v)); }
    public B translateX(double v) { return set((Node x) -> x.setTranslateX(v)); }
    public B translateY(double v) { return set((Node x) -> x.setTranslateY(v)); }
    public B layoutX(double v) { return set((Node x) -> x.setLayoutX(v)); }
    public B layoutY(double v) { return set((Node x) -> x.setLayoutY(v)); }
    public B opacity(double v) { return set((Node x) -> x.setOpacity(v)); }
    public B focusTraversable(boolean v) { return set((Node x) -> x.setFocusTraversable(v)); }
    public B pickOnBounds(boolean v) { return set((Node x) -> x.setPickOnBounds(v)); }
    public B styleClass(String... v) { return set((Node x) -> x.getStyleClass().addAll(v)); }

    public void applyTo(Node x) {
        setters.forEach(s -> s.accept(x));
    }
}
