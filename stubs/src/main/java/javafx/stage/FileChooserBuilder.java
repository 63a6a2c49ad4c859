// Stand-in for the JavaFX 2.x/8 builder javafx.stage.FileChooserBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.stage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import javafx.util.Builder;

public class FileChooserBuilder<B extends FileChooserBuilder<B>> implements Builder<FileChooser> {
    private final List<Consumer<FileChooser>> setters = new ArrayList<>();

    protected FileChooserBuilder() {
    }

    public static FileChooserBuilder<?> create() {
        return new FileChooserBuilder<>();
    }

    /** Records a setter; applyTo runs the recorded setters in the order they were called. */
    @SuppressWarnings("unchecked")
    protected final <X extends FileChooser> B set(Consumer<X> setter) {
        setters.add((Consumer<FileChooser>) setter);
        return (B) this;
    }

    public B title(String v) { return set((FileChooser x) -> x.setTitle(v)); }
    public B initialDirectory(File v) { return set((FileChooser x) -> x.setInitialDirectory(v)); }
    public B extensionFilters(FileChooser.ExtensionFilter... v) { return extensionFilters(Arrays.asList(v)); }
    /**
     * Each call appends its filters, while the JavaFX builder keeps only the last collection.
     */
    public B extensionFilters(Collection<? extends FileChooser.ExtensionFilter> v) { return set((FileChooser x) -> x.getExtensionFilters().addAll(v)); }

    public void applyTo(FileChooser x) {
        setters.forEach(s -> s.accept(x));
    }

    @Override
    public FileChooser build() {
        FileChooser x = new FileChooser();
        applyTo(x);
        return x;
    }
}
