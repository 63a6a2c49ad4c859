// Stand-in for the JavaFX 2.0-beta class javafx.scene.layout.LayoutInfoBase (the per-node layout settings object,
// gone from JavaFX 2.0 on, where layout settings became static constraints of the Pane classes). This program only
// uses it as the type of the layout a property set describes, so it holds no members.
package javafx.scene.layout;

public abstract class LayoutInfoBase {
}
