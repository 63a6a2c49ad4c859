// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ComboBoxBaseBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class ComboBoxBaseBuilder<T, B extends ComboBoxBaseBuilder<T, B>> extends ControlBuilder<B> {
    protected ComboBoxBaseBuilder() {
    }

    public B editable(boolean v) { return set((ComboBoxBase<T> x) -> x.setEditable(v)); }
}
