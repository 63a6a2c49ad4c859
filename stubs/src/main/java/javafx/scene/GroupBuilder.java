// Stand-in for the JavaFX 2.x/8 builder javafx.scene.GroupBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene;

import javafx.util.Builder;

public class GroupBuilder<B extends GroupBuilder<B>> extends NodeBuilder<B> implements Builder<Group> {
    protected GroupBuilder() {
    }

    public static GroupBuilder<?> create() {
        return new GroupBuilder<>();
    }

    @Override
    public Group build() {
        Group x = new Group();
        applyTo(x);
        return x;
    }
}
