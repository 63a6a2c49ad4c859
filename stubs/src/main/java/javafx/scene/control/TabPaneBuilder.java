// Stand-in for the JavaFX 2.x/8 builder javafx.scene.control.TabPaneBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.control;

import javafx.util.Builder;

public class TabPaneBuilder<B extends TabPaneBuilder<B>> extends ControlBuilder<B> implements Builder<TabPane> {
    protected TabPaneBuilder() {
    }

    public static TabPaneBuilder<?> create() {
        return new TabPaneBuilder<>();
    }

    public B tabClosingPolicy(TabPane.TabClosingPolicy v) { return set((TabPane x) -> x.setTabClosingPolicy(v)); }
    public B tabs(Tab... v) { return set((TabPane x) -> x.getTabs().addAll(v)); }

    @Override
    public TabPane build() {
        TabPane x = new TabPane();
        applyTo(x);
        return x;
    }
}
