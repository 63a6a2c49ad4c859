// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TextInputControlBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class TextInputControlBuilder<B extends TextInputControlBuilder<B>> extends ControlBuilder<B> {
    protected TextInputControlBuilder() {
    }

    public B text(String v) { return set((TextInputControl x) -> x.setText(v)); }
    public B editable(boolean v) { return set((TextInputControl x) -> x.setEditable(v)); }
    public B promptText(String v) { return set((TextInputControl x) -> x.setPromptText(v)); }
}
