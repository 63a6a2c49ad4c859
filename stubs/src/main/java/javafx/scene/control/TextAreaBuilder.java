// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TextAreaBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class TextAreaBuilder<B extends TextAreaBuilder<B>> extends TextInputControlBuilder<B>
        implements Builder<TextArea> {
    protected TextAreaBuilder() {
    }

    public static TextAreaBuilder<?> create() {
        return new TextAreaBuilder<>();
    }

    public B prefColumnCount(int v) { return set((TextArea x) -> x.setPrefColumnCount(v)); }
    public B prefRowCount(int v) { return set((TextArea x) -> x.setPrefRowCount(v)); }
    public B wrapText(boolean v) { return set((TextArea x) -> x.setWrapText(v)); }

    @Override
    public TextArea build() {
        TextArea x = new TextArea();
        applyTo(x);
        return x;
    }
}
