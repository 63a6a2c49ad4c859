/*
 * Drives one running mobile application through jobs a user would do: switching views by splash,
 * drawer and back key, answering date and time dialogs, queuing toasts and snackbars, and showing
 * popups, menus, layers, the floating button and the home view's two pickers. The start-up hook
 * builds the application once, and every test then acts on that same application, its views and
 * the shared static controls, so a test that leaves another view showing switches back to home
 * before it ends. Views report each change into a shared list, and uncaught exceptions on the
 * start-up block's thread are gathered so tests can assert that none happened.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.AutoCompleteTextField;
import com.gluonhq.charm.glisten.control.DatePicker;
import com.gluonhq.charm.glisten.control.DropdownButton;
import com.gluonhq.charm.glisten.control.FloatingActionButton;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.control.Snackbar;
import com.gluonhq.charm.glisten.control.TimePicker;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.layout.layer.PopupView;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.mvc.SplashView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.DateCell;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that need the running application: views, drawer, dialogs, messages, popups, layers. */
class AppJobsTest extends FxSupport {

    /**
     * Set once at start-up and shared by all tests, which run against this single application.
     */
    static MobileApplication app;
    static NavigationDrawer drawer;
    /**
     * Id of every view that becomes current, in order; the first two entries come from start-up,
     * and later tests only append.
     */
    static final List<String> shown = new ArrayList<>();
    /**
     * Filled by the uncaught exception handler installed at start-up; tests assert it is still
     * empty after the steps that could throw.
     */
    static final List<Throwable> errors = new ArrayList<>();
    /**
     * Counts presses of the floating button; the test that presses it expects exactly 1, so no
     * other test may click it.
     */
    static int fabClicks;
    static FloatingActionButton fab;
    /**
     * Shared across views and tests because the home view factory wires these up and later tests
     * click them on the shown home view.
     */
    static final AutoCompleteTextField<String> search = new AutoCompleteTextField<>();
    static final DropdownButton dropdown = new DropdownButton();
    /**
     * Built inside the start-up block, before the application starts, to check that a toast made
     * that early still shows later.
     */
    static Toast saved;

    /**
     * Builds a view whose app bar has a menu icon that opens the drawer and the id in upper case
     * as its title, so "home" shows "HOME"; tests then find views by id.
     */
    static View view(String id, Node content) {
        View view = new View(content) {
            @Override
            protected void updateAppBar(AppBar appBar) {
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> drawer.open()));
                appBar.setTitleText(id.toUpperCase());
            }
        };
        view.setId(id);
        return view;
    }

    @BeforeAll
    static void startApp() throws Exception {
        run(() -> {
            // Errors thrown later by handlers on this thread land in errors instead of being lost.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            app = new MobileApplication();
            // made before the application starts, as an application's field would be
            saved = new Toast("Saved", Duration.millis(300));
            // Factories must be registered before start; the splash names "home" as the view it
            // hands over to after 300 ms.
            app.addViewFactory("splash", () -> {
                SplashView splash = new SplashView("home", new Label("splash"), Duration.millis(300));
                splash.setId("splash");
                return splash;
            });
            app.addViewFactory("home", () -> {
                dropdown.getItems().addAll(new MenuItem("By name"), new MenuItem("By date"));
                dropdown.setMinWidth(200);
                // The completer answers a prefix of the two names: "Gre" or longer gives both,
                // "Gr" gives only "Grace" because it starts with G but not Gre, and text not
                // starting with G, such as "X", gives an empty list.
                search.setCompleter(t -> Arrays.asList("Grace", "Greta").subList(0, t.startsWith("Gre") ? 2 : t.startsWith("G") ? 1 : 0));
                View home = view("home", new VBox(20, search, dropdown));
                fab = new FloatingActionButton(MaterialDesignIcon.ADD.text, e -> fabClicks++);
                // Tying the button to the home view is what lets the fab test see it vanish on the
                // list view.
                fab.showOn(home);
                return home;
            });
            app.addViewFactory("list", () -> view("list", new Label("list")));
            // Records every view change, the splash included, so the first test can check the
            // start order.
            app.viewProperty().addListener(o -> shown.add(app.getView().getId()));
            // Its items name view ids, so choosing one switches to that view.
            drawer = new NavigationDrawer(new Label("Drawer"), null, FXCollections.observableArrayList(
                    new NavigationDrawer.ViewItem("Home", "home"), new NavigationDrawer.ViewItem("List", "list")));
            app.start(new Stage());
        });
        // Start-up counts as finished only once the splash has handed over to home; tests assume
        // home is current when they begin.
        waitUntil(() -> "home".equals(app.getView().getId()));
    }

    static Node glass() {
        return app.getGlassPane();
    }

    /**
     * Fires an Escape key press on the glass pane, which tests use as the back action for views,
     * dialogs and popups.
     */
    static void back() throws Exception {
        run(() -> Event.fireEvent(glass(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
    }

    /** Shows a dialog as a button handler would, leaving the FX thread free while it waits. */
    static <T> AtomicReference<Optional<T>> showAndWait(Supplier<com.gluonhq.charm.glisten.control.Dialog<T>> dialog) {
        // Stays null until the dialog closes; tests poll for non-null, then read the answer, which
        // is empty when the dialog was cancelled.
        AtomicReference<Optional<T>> answer = new AtomicReference<>();
        // The dialog is built and shown later on the FX thread, so this call returns at once and
        // the test can click into the dialog while it waits.
        Platform.runLater(() -> answer.set(dialog.get().showAndWait()));
        return answer;
    }

    @Test
    void splashLeadsHomeAndUnknownViewsChangeNothing() throws Exception {
        // Only the first two entries are checked because other tests may already have switched
        // views.
        assertEquals(Arrays.asList("splash", "home"), shown.subList(0, 2));
        assertEquals("HOME", fx(() -> app.getAppBar().getTitleText()));
        assertTrue(fx(() -> app.getAppBar().isVisible()));
        // Switching to the splash again, or to an id with no factory, must leave home current.
        run(() -> app.switchView("splash"));
        run(() -> app.switchView("nowhere"));
        assertEquals("home", fx(() -> app.getView().getId()));
    }

    @Test
    void drawerItemSwitchesViewAndBackReturns() throws Exception {
        click(fx(() -> app.getAppBar().getNavIcon()));
        // The List row exists only once the drawer has opened and laid out its items.
        waitUntil(() -> drawer.isOpen() && labeled(drawer, "List") != null);
        click(labeled(drawer, "List"));
        waitUntil(() -> "list".equals(app.getView().getId()) && !drawer.isOpen());
        assertEquals("LIST", fx(() -> app.getAppBar().getTitleText()));
        back();
        waitUntil(() -> "home".equals(app.getView().getId()));
        // After going back, the drawer's selection follows the view, so Home is selected again.
        assertEquals("Home", fx(() -> ((NavigationDrawer.Item) drawer.getSelectedItem()).getTitle()));
    }

    @Test
    void datePickerAnswersPickedDateAndNothingWhenCancelled() throws Exception {
        AtomicReference<Optional<LocalDate>> answer = showAndWait(() -> new DatePicker(LocalDate.of(2024, 5, 10)));
        waitUntil(() -> labeled(glass(), "ACCEPT") != null);
        // Of all date cells whose item is the target day, the reduce keeps the last one found in
        // the node walk, and that is the cell clicked.
        click(fx(() -> nodes(glass()).filter(n -> n instanceof DateCell && LocalDate.of(2024, 5, 20).equals(((DateCell) n).getItem())).reduce((a, b) -> b).get()));
        click(labeled(glass(), "ACCEPT"));
        waitUntil(() -> answer.get() != null);
        assertEquals(Optional.of(LocalDate.of(2024, 5, 20)), answer.get());

        // Cancel and back must both close the dialog with an empty answer and leave home current.
        AtomicReference<Optional<LocalDate>> cancelled = showAndWait(() -> new DatePicker(LocalDate.of(2024, 5, 10)));
        waitUntil(() -> labeled(glass(), "CANCEL") != null);
        click(labeled(glass(), "CANCEL"));
        waitUntil(() -> cancelled.get() != null);
        assertFalse(cancelled.get().isPresent());

        AtomicReference<Optional<LocalDate>> backed = showAndWait(() -> new DatePicker(LocalDate.of(2024, 5, 10)));
        waitUntil(() -> labeled(glass(), "CANCEL") != null);
        back();
        waitUntil(() -> backed.get() != null);
        assertFalse(backed.get().isPresent());
        assertEquals("home", fx(() -> app.getView().getId()));
    }

    @Test
    void datePickerYearListPicksTheClickedYear() throws Exception {
        AtomicReference<Optional<LocalDate>> answer = showAndWait(() -> new DatePicker(LocalDate.of(2024, 5, 10)));
        waitUntil(() -> labeled(glass(), "ACCEPT") != null);
        // The header node styled "year" opens the year list.
        click(fx(() -> nodes(glass()).filter(n -> n.getStyleClass().contains("year")).findFirst().get()));
        // the year list fades in over a second before it takes clicks
        Thread.sleep(1200);
        // Picking the earlier year keeps the month and day of the start value.
        click(labeled(glass(), "2023"));
        click(labeled(glass(), "ACCEPT"));
        waitUntil(() -> answer.get() != null);
        assertEquals(Optional.of(LocalDate.of(2023, 5, 10)), answer.get());
    }

    @Test
    void timePickerAnswersPickedTimeAfterNoon() throws Exception {
        // Starting at half past twelve, P.M. keeps the afternoon and clicking 3 on the dial sets
        // the hour, so the answer is 15:30.
        AtomicReference<Optional<LocalTime>> answer = showAndWait(() -> new TimePicker(LocalTime.of(12, 30)));
        waitUntil(() -> labeled(glass(), "P.M.") != null);
        click(labeled(glass(), "P.M."));
        click(labeled(glass(), "3"));
        click(labeled(glass(), "OK"));
        waitUntil(() -> answer.get() != null);
        assertEquals(Optional.of(LocalTime.of(15, 30)), answer.get());
        // Switching to P.M. must have left no uncaught exception on the FX thread.
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    void timePickerKeepsAnAfternoonTime() throws Exception {
        // A time already in the afternoon comes back unchanged when accepted at once.
        AtomicReference<Optional<LocalTime>> answer = showAndWait(() -> new TimePicker(LocalTime.of(15, 30)));
        waitUntil(() -> labeled(glass(), "OK") != null);
        click(labeled(glass(), "OK"));
        waitUntil(() -> answer.get() != null);
        assertEquals(Optional.of(LocalTime.of(15, 30)), answer.get());
    }

    @Test
    void toastShowsAndGoesAndSnackbarRunsItsAction() throws Exception {
        // cancelled at once, before the popup's first show has been laid out
        run(() -> {
            // No duration is given, so the toast's default applies; it is cancelled before any
            // layout has happened.
            Toast first = new Toast("Gone");
            first.show();
            first.cancel();
        });
        // The shared toast lasts 300 ms, so it appears and is gone again without any action.
        run(saved::show);
        waitUntil(() -> labeled(glass(), "Saved") != null);
        waitUntil(() -> labeled(glass(), "Saved") == null);

        AtomicReference<String> undone = new AtomicReference<>();
        run(() -> new Snackbar("Deleted", "UNDO", e -> undone.set("undone")).show());
        waitUntil(() -> labeled(glass(), "UNDO") != null);
        // Clicking the action runs its handler at once, and the snackbar then hides.
        click(labeled(glass(), "UNDO"));
        assertEquals("undone", undone.get());
        waitUntil(() -> labeled(glass(), "Deleted") == null);
    }

    @Test
    void cancelledToastIsFollowedByTheNextQueuedOne() throws Exception {
        // The first lasts 5 s, so only the cancel can end it within the check; the second lasts 4
        // s, long enough to still show 1.6 s later, while the third waits behind it.
        Toast first = new Toast("First", Duration.seconds(5)), second = new Toast("Second", Duration.seconds(4)), third = new Toast("Third", Duration.seconds(1));
        run(() -> { first.show(); second.show(); third.show(); });
        waitUntil(() -> labeled(glass(), "First") != null);
        // Cancelling the shown toast must let the next queued one in rather than ending the whole
        // queue.
        run(first::cancel);
        // the first fades out over a second before the second shows
        Thread.sleep(1600);
        assertTrue(labeled(glass(), "Second") != null && labeled(glass(), "Third") == null);
        // Removes the queued third and then the shown second, so neither is left over for later
        // tests.
        run(() -> { third.cancel(); second.cancel(); });
        waitUntil(() -> labeled(glass(), "Second") == null && labeled(glass(), "Third") == null);
    }

    @Test
    void menuPopupDropsTheRowsOfItemsTakenOut() throws Exception {
        MenuItem a = new MenuItem("Item A"), b = new MenuItem("Item B");
        Menu items = new Menu("", null, a);
        // The menu is anchored on the shared dropdown, which is showing on home.
        MenuPopupView menu = fx(() -> new MenuPopupView(dropdown, items));
        run(menu::show);
        waitUntil(() -> labeled(glass(), "Item A") != null);
        // The rows change twice in a row: they first grow to two items, then drop the first, and
        // only Item B's row may remain.
        run(() -> items.getItems().setAll(a, b));
        run(() -> items.getItems().remove(a));
        assertTrue(labeled(glass(), "Item A") == null && labeled(glass(), "Item B") != null);
        // Lets layout finish so the click lands on the remaining row, which then runs and hides
        // the menu.
        settle();
        click(labeled(glass(), "Item B"));
        waitUntil(() -> !menu.isShowing());
    }

    @Test
    void popupsShowAndHideOnOutsideClickOrBack() throws Exception {
        Label owner = fx(() -> (Label) labeled(glass(), "HOME"));
        PopupView popup = fx(() -> new PopupView(owner, new Label("popup")));
        run(popup::show);
        waitUntil(() -> labeled(glass(), "popup") != null);
        settle();
        // The point 700, 400 from the owner label lies outside the small popup, so a click there
        // should hide it.
        run(() -> robot.mouseMove(owner.localToScreen(700, 400)));
        run(() -> robot.mouseClick(javafx.scene.input.MouseButton.PRIMARY));
        waitUntil(() -> !popup.isShowing());

        SidePopupView side = fx(() -> new SidePopupView(new Label("side"), Side.BOTTOM, true));
        run(side::show);
        waitUntil(() -> labeled(glass(), "side") != null);
        settle();
        // Escape closes the side popup without leaving the home view.
        back();
        waitUntil(() -> !side.isShowing());
        assertEquals("home", fx(() -> app.getView().getId()));

        // the item switches the view, taking the menu's owner out of the scene while the menu hides
        MenuItem list = new MenuItem("To list");
        // Runs from the menu's action, so the switch happens while the menu is still hiding.
        list.setOnAction(e -> app.switchView("list"));
        MenuPopupView menu = fx(() -> new MenuPopupView(dropdown, new Menu("", null, list)));
        run(menu::show);
        waitUntil(() -> labeled(glass(), "To list") != null);
        settle();
        click(labeled(glass(), "To list"));
        waitUntil(() -> !menu.isShowing() && "list".equals(app.getView().getId()));
        // Puts home back for the tests that follow.
        run(() -> app.switchView("home"));
    }

    @Test
    void fabShowsOnItsViewOnly() throws Exception {
        // The button shows its icon text, so it is found by that label in the glass pane.
        waitUntil(() -> labeled(glass(), MaterialDesignIcon.ADD.text) != null);
        click(labeled(glass(), MaterialDesignIcon.ADD.text));
        assertEquals(1, fabClicks);
        run(() -> app.switchView("list"));
        // On the list view the button is gone, and it comes back with home.
        waitUntil(() -> labeled(glass(), MaterialDesignIcon.ADD.text) == null);
        run(() -> app.switchView("home"));
        waitUntil(() -> labeled(glass(), MaterialDesignIcon.ADD.text) != null);

        // attached to a node already shown, the button moves onto its bottom edge and follows it
        Node button = labeled(glass(), MaterialDesignIcon.ADD.text);
        run(() -> {
            // Attaching moves the button from its view onto the dropdown; the handler then places
            // it at that node's bottom right.
            FloatingActionButton.attachTo(dropdown);
            fab.setFloatingActionButtonHandler(FloatingActionButton.BOTTOM_RIGHT);
        });
        settle();
        // Padding the parent moves the dropdown; the wait checks that the button's centre follows
        // the dropdown's bottom edge to within 1 pixel.
        run(() -> ((VBox) dropdown.getParent()).setPadding(new Insets(40)));
        waitUntil(() -> Math.abs(button.localToScene(button.getBoundsInLocal()).getCenterY() - dropdown.localToScene(dropdown.getBoundsInLocal()).getMaxY()) < 1);
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    void layerFiresLifecycleEachShowAndHidesOnOutsideClick() throws Exception {
        List<String> events = new ArrayList<>();
        Layer layer = fx(() -> {
            Layer l = new Layer();
            l.getChildren().add(new Label("layer"));
            l.setBackgroundFade(0.5);
            l.addEventHandler(LifecycleEvent.ANY, e -> events.add(e.getEventType().getName()));
            return l;
        });
        // Hiding a layer that was never shown must fire no lifecycle events.
        run(layer::hide);
        assertEquals(Arrays.asList(), events);
        // Two rounds check that the events repeat on every show, not only on the first.
        for (int i = 0; i < 2; i++) {
            run(layer::show);
            waitUntil(() -> events.contains("SHOWN") && labeled(glass(), "layer") != null);
            // A click on the app bar is outside the layer's content, which hides it.
            click(fx(() -> app.getAppBar()));
            waitUntil(() -> events.contains("HIDDEN"));
            // Each round fires these four events in this order; clearing the list lets the next
            // round be checked on its own.
            assertEquals(Arrays.asList("SHOWING", "SHOWN", "HIDING", "HIDDEN"), events);
            events.clear();
        }
    }

    @Test
    void autoCompleteAndDropdownPickFromTheirPopups() throws Exception {
        // Focusing the field first lets the typed text open the suggestion popup.
        click(search);
        // "Gr" matches only Grace under the completer set in the home view.
        run(() -> search.setText("Gr"));
        waitUntil(() -> labeled(glass(), "Grace") != null);
        click(labeled(glass(), "Grace"));
        assertEquals("Grace", fx(search::getValue));
        assertEquals("Grace", fx(search::getText));
        // "X" yields no suggestions, so after a short pause the popup must be gone.
        run(() -> search.setText("X"));
        Thread.sleep(600);
        assertNull(labeled(glass(), "Grace"));

        // Before any pick, the dropdown shows its first item as selected.
        assertEquals("By name", fx(() -> dropdown.getSelectedItem().getText()));
        click(dropdown);
        waitUntil(() -> labeled(glass(), "By date") != null);
        // Lets the popup finish showing before its row is clicked.
        settle();
        click(labeled(glass(), "By date"));
        assertEquals("By date", fx(() -> dropdown.getSelectedItem().getText()));
    }
}
