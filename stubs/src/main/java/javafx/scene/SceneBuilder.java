// Stand-in for the JavaFX 2.x/8 builder javafx.scene.SceneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene;

import javafx.scene.paint.Paint;
import javafx.util.Builder;

public class SceneBuilder<B extends SceneBuilder<B>> implements Builder<Scene> {
    // root, width and height can only be given to the Scene constructor; -1 lets the scene size itself to its root
    private Parent root;
    private double width = -1;
    private double height = -1;
    private Paint fill;
    private String[] stylesheets;

    protected SceneBuilder() {
    }

    public static SceneBuilder<?> create() {
        return new SceneBuilder<>();
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B root(Parent v) { root = v; return self(); }
    public B width(double v) { width = v; return self(); }
    public B height(double v) { height = v; return self(); }
    public B fill(Paint v) { fill = v; return self(); }
    public B stylesheets(String... v) { stylesheets = v; return self(); }
    public B stylesheets(java.util.Collection<? extends String> v) { return stylesheets(v.toArray(new String[0])); }

    public void applyTo(Scene x) {
        if (fill != null) {
            x.setFill(fill);
        }
        if (stylesheets != null) {
            x.getStylesheets().addAll(stylesheets);
        }
    }

    @Override
    public Scene build() {
        Scene x = new Scene(root, width, height);
        applyTo(x);
        return x;
    }
}
