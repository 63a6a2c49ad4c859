// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.MenuItemBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.util.Builder;

public class MenuItemBuilder<B extends MenuItemBuilder<B>> implements Builder<MenuItem> {
    private final List<Consumer<MenuItem>> setters = new ArrayList<>();

    protected MenuItemBuilder() {
    }

    public static MenuItemBuilder<?> create() {
        return new MenuItemBuilder<>();
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends MenuItem> B set(Consumer<X> setter) {
        // Repeated calls all run here; JavaFX builders kept only the last value.
        setters.add((Consumer<MenuItem>) setter);
        return (B) this;
    }

    public B id(String v) { return set((MenuItem x) -> x.setId(v)); }
    public B text(String v) { return set((MenuItem x) -> x.setText(v)); }
    public B mnemonicParsing(boolean v) { return set((MenuItem x) -> x.setMnemonicParsing(v)); }
    public B graphic(Node v) { return set((MenuItem x) -> x.setGraphic(v)); }
    public B onAction(EventHandler<ActionEvent> v) { return set((MenuItem x) -> x.setOnAction(v)); }

    public void applyTo(MenuItem x) {
        setters.forEach(s -> s.accept(x));
    }

    @Override
    public MenuItem build() {
        MenuItem x = new MenuItem();
        applyTo(x);
        return x;
    }
}
