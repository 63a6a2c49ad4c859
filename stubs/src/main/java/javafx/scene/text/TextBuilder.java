// Stand-in for the JavaFX 2.x/8 builder javafx.scene.text.TextBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.text;

import javafx.scene.shape.ShapeBuilder;
import javafx.util.Builder;

public class TextBuilder<B extends TextBuilder<B>> extends ShapeBuilder<B> implements Builder<Text> {
    protected TextBuilder() {
    }

    public static TextBuilder<?> create() {
        return new TextBuilder<>();
    }

    public B font(Font v) { return set((Text x) -> x.setFont(v)); }
    public B text(String v) { return set((Text x) -> x.setText(v)); }

    @Override
    public Text build() {
        Text x = new Text();
        applyTo(x);
        return x;
    }
}
