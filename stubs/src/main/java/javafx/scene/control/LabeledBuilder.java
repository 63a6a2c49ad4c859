// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.LabeledBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

public class LabeledBuilder<B extends LabeledBuilder<B>> extends ControlBuilder<B> {
    protected LabeledBuilder() {
    }

    public B text(String v) { return set((Labeled x) -> x.setText(v)); }
    public B mnemonicParsing(boolean v) { return set((Labeled x) -> x.setMnemonicParsing(v)); }
}
