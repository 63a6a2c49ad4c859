/*
 * Checks Glisten controls that need no mobile application, placing each in one plain stage whose
 * root box a test fills through show. Start-up opens a 900 by 700 stage whose stylesheet gives
 * chip crosses a clickable size and progress indicators a radius of 30, and tests depend on both
 * values. Each test replaces the root's children, waits briefly, then clicks or changes the
 * controls and checks selection, layout, animation or property bindings; the settings test runs in
 * one block on the FX thread and uses no stage.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.charm.glisten.animation.FadeOutDownBigTransition;
import com.gluonhq.charm.glisten.animation.PulseTransition;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.AvatarPane;
import com.gluonhq.charm.glisten.control.BottomNavigation;
import com.gluonhq.charm.glisten.control.BottomNavigationButton;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.charm.glisten.control.Chip;
import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.control.ExpansionPanelContainer;
import com.gluonhq.charm.glisten.control.ProgressIndicator;
import com.gluonhq.charm.glisten.control.ToggleButtonGroup;
import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditor;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridRow;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridSpan;
import com.gluonhq.charm.glisten.layout.responsive.grid.Offset;
import com.gluonhq.charm.glisten.layout.responsive.grid.Span;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.impl.charm.settings.editor.OptionEditorFactory;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that work in any JavaFX scene. */
class ControlJobsTest extends FxSupport {

    /**
     * Shared by all tests; the grid test resizes it and puts the width back to 900 before it ends.
     */
    static Stage stage;
    /**
     * Holds the current test's controls; show replaces all of them.
     */
    static final VBox root = new VBox(10);

    @BeforeAll
    static void showStage() throws Exception {
        run(() -> {
            stage = new Stage();
            Scene scene = new Scene(root, 900, 700);
            // Without a minimum size and fill the delete cross would have no area to click, and
            // the radius of 30 gives the progress indicator a preferred width of 60.
            scene.getStylesheets().add("data:text/css,.chip .cross { -fx-min-width: 12; -fx-min-height: 12; -fx-background-color: gray; }"
                    + " .progress-indicator { -fx-radius: 30; }");
            stage.setScene(scene);
            stage.show();
        });
    }

    static void show(Node... nodes) throws Exception {
        run(() -> root.getChildren().setAll(nodes));
        // Gives the new nodes time to be laid out before the test measures or clicks them.
        Thread.sleep(200);
    }

    @Test
    void chipsDeleteAndAvatarsPickTheirItem() throws Exception {
        // true makes the chip deletable, and its handler removes it from the root.
        Chip deletable = new Chip("Tag", true);
        deletable.setOnDeleteAction(e -> root.getChildren().remove(deletable));
        WritableImage image = new WritableImage(10, 10);
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a", "b", "c"));
        pane.setAvatarFactory(item -> new Avatar(16, image));
        pane.setContentFactory(item -> new Label("card " + item));
        pane.setExpanded(true);
        show(deletable, new Chip("Fixed", false), new Avatar(20, image), pane);
        // An avatar of radius 20 is 40 wide.
        assertEquals(40.0, fx(() -> root.getChildren().get(2).prefWidth(-1)));
        // The chip made with false has no cross node.
        assertEquals(0L, fx(() -> nodes(root.getChildren().get(1)).filter(n -> n.getStyleClass().contains("cross")).count()));
        click(fx(() -> nodes(deletable).filter(n -> n.getStyleClass().contains("cross")).findFirst().get()));
        assertFalse(fx(() -> root.getChildren().contains(deletable)));

        // The second avatar holds "b"; clicking it selects that item, and the pane then shows its
        // card.
        click(fx(() -> nodes(pane).filter(n -> n instanceof Avatar).collect(Collectors.toList()).get(1)));
        assertEquals("b", fx(pane::getValue));
        waitUntil(() -> labeled(pane, "card b") != null);
    }

    @Test
    void barsKeepOneSelectionAndShowTheirParts() throws Exception {
        List<String> tabs = new ArrayList<>();
        BottomNavigation bottom = new BottomNavigation();
        for (String name : new String[] {"One", "Two", "Three"}) {
            bottom.getActionItems().add(new BottomNavigationButton(name, null, e -> tabs.add(name)));
        }
        ToggleButtonGroup group = new ToggleButtonGroup();
        AppBar bar = new AppBar();
        bar.setTitleText("Title");
        bar.getActionItems().add(new Button("Act"));
        bar.setProgress(-1);
        bar.setProgressBarVisible(true);
        show(bottom, group, bar, new ProgressIndicator());
        // Toggles added after the group is shown must still appear and act as one selection.
        run(() -> group.getToggles().addAll(new ToggleButton("Left"), new ToggleButton("Right")));
        // The first button starts selected without a click.
        assertTrue(fx(() -> bottom.getActionItems().get(0).isSelected()));
        click(labeled(bottom, "Two"));
        // Clicking Two selects only that button and runs only its handler, once.
        assertEquals(Arrays.asList(false, true, false), fx(() -> bottom.getActionItems().stream().map(b -> b.isSelected()).collect(Collectors.toList())));
        assertEquals(Arrays.asList("Two"), tabs);
        click(labeled(group, "Left"));
        click(labeled(group, "Right"));
        // Clicking Left and then Right leaves only Right selected.
        assertEquals(Arrays.asList(false, true), fx(() -> group.getToggles().stream().map(t -> t.isSelected()).collect(Collectors.toList())));
        run(() -> group.getToggles().clear());
        // Clearing the toggles also removes their buttons from the group.
        assertTrue(fx(() -> group.getChildrenUnmodifiable().isEmpty()));
        assertTrue(labeled(bar, "Title") != null && labeled(bar, "Act") != null);
        assertTrue(fx(() -> nodes(bar).anyMatch(n -> n instanceof com.gluonhq.charm.glisten.control.ProgressBar)));
        // The radius of 30 from the stylesheet gives a width of 60.
        assertEquals(60.0, fx(() -> root.getChildren().get(3).prefWidth(-1)));

        WeakReference<BottomNavigation> dropped = barShownAndDropped();
        // Up to 20 rounds of gc with 50 ms sleeps, about a second; once it has left the scene, the
        // bar must be collected, so nothing may still hold it.
        for (int i = 0; i < 20 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(dropped.get());
    }

    @Test
    void toggleGroupKeepsTogglesPutBackByAReplacedList() throws Exception {
        ToggleButtonGroup group = new ToggleButtonGroup();
        ToggleButton left = new ToggleButton("Left"), right = new ToggleButton("Right");
        show(group);
        run(() -> group.getToggles().setAll(left, right));
        // setAll with the old buttons plus a new one between them must keep all three, in the new
        // order.
        run(() -> group.getToggles().setAll(left, new ToggleButton("Mid"), right));
        assertEquals(Arrays.asList("Left", "Mid", "Right"), fx(() -> group.getChildrenUnmodifiable().stream().map(n -> ((ToggleButton) n).getText()).collect(Collectors.toList())));
        click(labeled(group, "Left"));
        // After a click one toggle is selected, so the group loses its no-selection style.
        assertFalse(fx(() -> group.getStyleClass().contains("no-selection")));
    }

    /** Shows a bottom bar with a button, takes it out of the scene again and answers a weak reference to it. */
    static WeakReference<BottomNavigation> barShownAndDropped() throws Exception {
        // Built in its own method so that no local in the calling test keeps a strong reference to
        // the bar.
        BottomNavigation bottom = new BottomNavigation();
        bottom.getActionItems().add(new BottomNavigationButton("Dropped", null, null));
        show(bottom);
        // Emptying the root takes the bar out of the scene.
        show();
        return new WeakReference<>(bottom);
    }

    /** The texts of the list's rows, top to bottom. */
    static List<String> rows(CharmListView<?, ?> list) throws Exception {
        // Cells without text are the empty cells past the end; sorting by index gives screen order
        // whatever order the node walk finds them in.
        return fx(() -> nodes(list).filter(n -> n instanceof ListCell && ((ListCell<?>) n).getText() != null)
                .map(n -> (ListCell<?>) n).sorted(Comparator.comparingInt(ListCell::getIndex))
                .map(ListCell::getText).collect(Collectors.toList()));
    }

    @Test
    void listPutsAHeaderBeforeEachGroup() throws Exception {
        ObservableList<String> names = FXCollections.observableArrayList("Bob", "Ann", "Amy", "Ben");
        CharmListView<String, String> list = new CharmListView<>(names);
        // Each name's header is its first letter; with natural ordering, Bob, Ann, Amy and Ben
        // become A, Amy, Ann, B, Ben, Bob.
        list.setHeadersFunction(name -> name.substring(0, 1));
        list.setComparator(Comparator.naturalOrder());
        show(list);
        waitUntil(() -> rows(list).equals(Arrays.asList("A", "Amy", "Ann", "B", "Ben", "Bob")));
        // A name with a new first letter gets its own header, C, after the B group.
        run(() -> names.add("Cid"));
        waitUntil(() -> rows(list).equals(Arrays.asList("A", "Amy", "Ann", "B", "Ben", "Bob", "C", "Cid")));
        click(labeled(list, "Ben"));
        assertEquals("Ben", fx(list::getSelectedItem));
        run(() -> list.setRefreshIndicatorVisible(true));
        waitUntil(() -> nodes(list).anyMatch(n -> n.getStyleClass().contains("refresh-indicator")));

        // With no headers function or comparator, the items show in the order given.
        CharmListView<String, String> plain = new CharmListView<>(FXCollections.observableArrayList("Bob", "Ann"));
        show(plain);
        waitUntil(() -> rows(plain).equals(Arrays.asList("Bob", "Ann")));
    }

    @Test
    void expansionPanelGrowsWhenExpandedAndPushesTheNextDown() throws Exception {
        ExpansionPanel.CollapsedPanel collapsed = new ExpansionPanel.CollapsedPanel();
        collapsed.getTitleNodes().add(new Label("Title"));
        ExpansionPanel.ExpandedPanel expanded = new ExpansionPanel.ExpandedPanel();
        expanded.setContent(new Rectangle(100, 150));
        ExpansionPanel panel = new ExpansionPanel(collapsed, expanded);
        ExpansionPanel next = new ExpansionPanel(new ExpansionPanel.CollapsedPanel(), new ExpansionPanel.ExpandedPanel());
        ExpansionPanelContainer container = new ExpansionPanelContainer();
        container.getItems().addAll(panel, next);
        show(container);
        // The height and the next panel's top are taken while collapsed, so the checks can compare
        // against them after expanding and after collapsing.
        double before = fx(panel::getHeight);
        double nextY = fx(() -> next.localToScene(0, 0).getY());
        // The down arrow in the title expands the panel; the 150 tall content must grow it by over
        // 100 and push the next panel down by as much.
        click(labeled(panel, MaterialDesignIcon.KEYBOARD_ARROW_DOWN.text));
        waitUntil(() -> panel.isExpanded() && panel.getHeight() > before + 100 && next.localToScene(0, 0).getY() > nextY + 100);
        click(labeled(panel, MaterialDesignIcon.KEYBOARD_ARROW_UP.text));
        // Collapsing must return both values exactly to what they were at first.
        waitUntil(() -> !panel.isExpanded() && panel.getHeight() == before && next.localToScene(0, 0).getY() == nextY);
    }

    @Test
    void gridStacksBelowItsBreakpointAndNeedsASpanAbove() throws Exception {
        Label left = new Label("left");
        Label right = new Label("right");
        // The outer span covers all 12 columns and each inner span of 6 takes half, so at 900 wide
        // the right label starts at or after 450.
        show(new GridSpan(Span.SPAN_12, Offset.OFFSET_0, null, new GridSpan(Span.SPAN_6, left), new GridSpan(Span.SPAN_6, right)));
        waitUntil(() -> left.localToScene(0, 0).getY() == right.localToScene(0, 0).getY()
                && right.localToScene(0, 0).getX() >= 450);
        // At 500 wide the spans stack: right sits below left at the same x.
        run(() -> stage.setWidth(500));
        waitUntil(() -> right.localToScene(0, 0).getY() > left.localToScene(0, 0).getY()
                && right.localToScene(0, 0).getX() == left.localToScene(0, 0).getX());
        // Restores the width for later tests.
        run(() -> stage.setWidth(900));

        GridRow row = new GridRow(new GridSpan(Span.SPAN_6, new Label("alone")));
        // Laying out a row that sits in no outer span fails with IllegalStateException; run hands
        // it back wrapped in an ExecutionException, whose cause is checked.
        ExecutionException e = assertThrows(ExecutionException.class, () -> run(row::layout));
        assertTrue(e.getCause() instanceof IllegalStateException);
    }

    /** Plays the transition and returns once it has stopped. */
    static void play(Transition transition) throws Exception {
        run(transition::play);
        // The status is polled because play returns before the animation has run.
        waitUntil(() -> transition.getStatus() == Animation.Status.STOPPED);
    }

    @Test
    void animationsMoveTheNodeAndEndInPlace() throws Exception {
        Rectangle node = new Rectangle(50, 50);
        show(node);
        List<Double> scales = new ArrayList<>();
        // Records every scale value so the peak during the pulse can be checked after it ends.
        node.scaleXProperty().addListener((o, a, b) -> scales.add(b.doubleValue()));
        play(new PulseTransition(node, Duration.millis(300)));
        // The pulse must grow the node by more than 5 percent and end at scale 1.
        assertTrue(scales.stream().anyMatch(s -> s > 1.05));
        assertEquals(1.0, node.getScaleX());

        play(new FadeOutDownBigTransition(node, false, Duration.millis(300)));
        // The node ends below the 700 tall scene, while its opacity is 1.0 at the end.
        assertTrue(node.getTranslateY() > 700);
        assertEquals(1.0, node.getOpacity());
    }

    static <T> OptionEditor<T> editor(Property<T> value) {
        // The factory picks an editor by the type of the property's current value.
        return new OptionEditorFactory<T>().call(new Option<>("caption", value));
    }

    enum Size { SMALL, LARGE }

    @Test
    void settingsEditorsFollowTheOptionType() throws Exception {
        run(() -> {
            Property<String> text = new SimpleObjectProperty<>("a");
            ((TextField) editor(text).getEditor()).setText("b");
            assertEquals("b", text.getValue());

            Property<Number> number = new SimpleObjectProperty<>(5);
            TextField field = (TextField) editor(number).getEditor();
            assertEquals("5", field.getText());
            field.setText("42");
            assertEquals(42, number.getValue());
            // Text that is not a number is refused, and the field keeps its last valid text.
            field.setText("4a");
            assertEquals("42", field.getText());

            Property<Boolean> flag = new SimpleObjectProperty<>(false);
            ((ToggleButton) editor(flag).getEditor()).fire();
            assertTrue(flag.getValue());

            Property<LocalDate> date = new SimpleObjectProperty<>(LocalDate.of(2024, 1, 1));
            ((DatePicker) editor(date).getEditor()).setValue(LocalDate.of(2024, 2, 2));
            assertEquals(LocalDate.of(2024, 2, 2), date.getValue());

            Property<Color> color = new SimpleObjectProperty<>(Color.RED);
            ((ColorPicker) editor(color).getEditor()).setValue(Color.BLUE);
            assertEquals(Color.BLUE, color.getValue());

            Property<Size> size = new SimpleObjectProperty<>(Size.SMALL);
            ComboBox<?> combo = (ComboBox<?>) editor(size).getEditor();
            // An enum value gets a combo box of all its constants; selecting index 1 sets LARGE.
            assertEquals(Arrays.asList(Size.values()), combo.getItems());
            combo.getSelectionModel().select(1);
            assertEquals(Size.LARGE, size.getValue());

            // A null value gives no type to choose by, so no editor is made.
            assertNull(editor(new SimpleObjectProperty<>(null)));
        });
    }
}
