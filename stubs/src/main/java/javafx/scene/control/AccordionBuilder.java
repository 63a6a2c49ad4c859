// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.AccordionBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class AccordionBuilder<B extends AccordionBuilder<B>> extends ControlBuilder<B> implements Builder<Accordion> {
    protected AccordionBuilder() {
    }

    public static AccordionBuilder<?> create() {
        return new AccordionBuilder<>();
    }

    public B expandedPane(TitledPane v) { return set((Accordion x) -> x.setExpandedPane(v)); }
    public B panes(TitledPane... v) { return set((Accordion x) -> x.getPanes().addAll(v)); }

    @Override
    public Accordion build() {
        Accordion x = new Accordion();
        applyTo(x);
        return x;
    }
}
