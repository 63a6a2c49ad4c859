// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.ControlBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.scene.layout.RegionBuilder;

public class ControlBuilder<B extends ControlBuilder<B>> extends RegionBuilder<B> {
    protected ControlBuilder() {
    }

    public B contextMenu(ContextMenu v) { return set((Control x) -> x.setContextMenu(v)); }
    public B tooltip(Tooltip v) { return set((Control x) -> x.setTooltip(v)); }
}
