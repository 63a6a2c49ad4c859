// Stand-in for the JavaFX 2.x/8 builder javafx.scene.web.HTMLEditorBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.web;

import javafx.scene.control.ControlBuilder;
import javafx.util.Builder;

public class HTMLEditorBuilder<B extends HTMLEditorBuilder<B>> extends ControlBuilder<B>
        implements Builder<HTMLEditor> {
    protected HTMLEditorBuilder() {
    }

    public static HTMLEditorBuilder<?> create() {
        return new HTMLEditorBuilder<>();
    }

    @Override
    public HTMLEditor build() {
        HTMLEditor x = new HTMLEditor();
        applyTo(x);
        return x;
    }
}
