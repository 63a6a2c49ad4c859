// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.HyperlinkBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class HyperlinkBuilder<B extends HyperlinkBuilder<B>> extends LabeledBuilder<B> implements Builder<Hyperlink> {
    protected HyperlinkBuilder() {
    }

    public static HyperlinkBuilder<?> create() {
        return new HyperlinkBuilder<>();
    }

    @Override
    public Hyperlink build() {
        Hyperlink x = new Hyperlink();
        applyTo(x);
        return x;
    }
}
