// Stand-in for the JavaFX 2.x/8 builder javafx.stage.DirectoryChooserBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.stage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javafx.util.Builder;

public class DirectoryChooserBuilder<B extends DirectoryChooserBuilder<B>> implements Builder<DirectoryChooser> {
    private final List<Consumer<DirectoryChooser>> setters = new ArrayList<>();

    protected DirectoryChooserBuilder() {
    }

    public static DirectoryChooserBuilder<?> create() {
        return new DirectoryChooserBuilder<>();
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends DirectoryChooser> B set(Consumer<X> setter) {
        setters.add((Consumer<DirectoryChooser>) setter);
        return (B) this;
    }

    public B title(String v) { return set((DirectoryChooser x) -> x.setTitle(v)); }
    public B initialDirectory(File v) { return set((DirectoryChooser x) -> x.setInitialDirectory(v)); }

    public void applyTo(DirectoryChooser x) {
        // JavaFX builders apply set properties in a fixed order, not in call order.
        setters.forEach(s -> s.accept(x));
    }

    @Override
    public DirectoryChooser build() {
        DirectoryChooser x = new DirectoryChooser();
        applyTo(x);
        return x;
    }
}
